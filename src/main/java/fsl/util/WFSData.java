package fsl.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The features of a Web Feature Service GetFeature response (GML), translated
 * into DGM: lines and polygon rings become lines in latitude/longitude, points
 * become a small cross.
 */
public class WFSData {

	/** Cross drawn at each point, in pixels around it. */
	private static final short CROSS_X[] = {-2, 0, 2, 0, -2, 2, 0, 0},
		CROSS_Y[] = {0, 2, 0, -2, 0, 0, 2, -2};

	/** Units of four-byte DGM coordinates per degree. */
	private static final double UNITS_PER_DEGREE = 3.6E06;

	private Document document = null;
	private ArrayList<Element> features = new ArrayList<Element>();

	/**
	 * Parses the GetFeature response.
	 */
	public WFSData(byte[] wfsGetFeatureXml) {
		if (wfsGetFeatureXml == null)
			return;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser is told not to load external entities or DTDs, so it reads only the bytes
			// given.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// Namespace awareness is needed for getLocalName() and the "*" namespace lookups.
			// Without it getLocalName() returns null and the name comparisons below would throw.
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(wfsGetFeatureXml));
		} catch (Exception e) {
			Logger.logProblem("Cannot parse WFS response: " + e);
			return;
		}

		// A featureMember or member holds one feature, featureMembers several.
		NodeList members = document.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < members.getLength(); i++) {
			Element member = (Element)members.item(i);
			String name = member.getLocalName();
			// Every child element of these members is taken as one feature.
			if (name.equals("featureMember") || name.equals("member") || name.equals("featureMembers")) {
				for (Node child = member.getFirstChild(); child != null; child = child.getNextSibling())
					if (child instanceof Element)
						features.add((Element)child);
			}
		}
	}

	/**
	 * Returns the number of features in the response.
	 */
	public int getNumberOfFeatures() {
		return features.size();
	}

	/**
	 * Translates the geometries of the features into DGM; returns the DGM
	 * bytes, or null if the response could not be parsed.
	 */
	public byte[] translate_wfsxmltodgm() {
		if (document == null)
			return null;
		DGMArray dgm = new DGMArray();
		for (Element feature : features) {
			// This lookup returns all descendant elements. As a result, every Point, LineString
			// and LinearRing nested in a feature, at any depth, is converted on its own.
			NodeList nodes = feature.getElementsByTagNameNS("*", "*");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element geometry = (Element)nodes.item(i);
				String name = geometry.getLocalName();
				if (!name.equals("Point") && !name.equals("LineString") && !name.equals("LinearRing"))
					continue;
				double[] lonLats = getLonLats(geometry);
				int count = lonLats.length / 2;
				if (count == 0)
					continue;
				int[] xs = new int[count];
				int[] ys = new int[count];
				for (int j = 0; j < count; j++) {
					// Degrees are scaled by 3.6E06; for example, lon -105.25 gives -378900000.
					// Latitude is negated so that y grows southward: lat 40 gives -144000000.
					// Values up to 180 degrees (648000000) fit in an int.
					xs[j] = (int)Math.round(lonLats[2 * j] * UNITS_PER_DEGREE);
					ys[j] = (int)Math.round(-lonLats[2 * j + 1] * UNITS_PER_DEGREE);
				}
				if (name.equals("Point")) {
					// The point becomes the origin, the cross is drawn in pixels relative to it,
					// and addressing is then set back to absolute before the next geometry.
					dgm.setHighResRelativeAddressingEx(DGMConstants.RELATIVE_ADDRESSING_NORMAL, xs[0], ys[0]);
					dgm.addLinkedVectors((short)CROSS_X.length, CROSS_X, CROSS_Y);
					dgm.setAbsoluteAddressing(DGMConstants.ABSOLUTE_ADDRESSING_NORMAL);
				} else if (count > 1)
					dgm.addHighResLinkedVectorsEx((short)count, xs, ys);
			}
		}
		// The DGM is terminated, and only the bytes actually used are copied out.
		dgm.addNull();
		byte[] bytes = new byte[dgm.used];
		System.arraycopy(dgm.data, 0, bytes, 0, dgm.used);
		return bytes;
	}

	/**
	 * Returns the longitude, latitude pairs of a geometry, read from its
	 * coordinates (x,y tuples) or its pos/posList (latitude first when the
	 * reference system is EPSG 4326 given as a URN or URI).
	 */
	private double[] getLonLats(Element geometry) {
		ArrayList<Double> values = new ArrayList<Double>();
		boolean latFirst = false;
		NodeList nodes = geometry.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element)nodes.item(i);
			String name = element.getLocalName();
			String text = element.getTextContent().trim();
			if (name.equals("coordinates")) {
				String cs = element.hasAttribute("cs") ? element.getAttribute("cs") : ",";
				String ts = element.hasAttribute("ts") ? element.getAttribute("ts") : " ";
				String decimal = element.hasAttribute("decimal") ? element.getAttribute("decimal") : ".";
				// Tuples are split on ts or whitespace; for example, "1,2 3,4" gives (1,2) and
				// (3,4). Within a tuple the order is always x,y, that is lon,lat.
				for (String tuple : text.split("[" + ts + "\\s]+")) {
					String[] xy = tuple.split(java.util.regex.Pattern.quote(cs));
					if (xy.length < 2)
						continue;
					values.add(Double.valueOf(xy[0].replace(decimal, ".")));
					values.add(Double.valueOf(xy[1].replace(decimal, ".")));
				}
			} else if (name.equals("pos") || name.equals("posList")) {
				String srs = getSrsName(element);
				// latFirst is decided separately for each pos or posList. For example, "40 -105"
				// under an EPSG 4326 URN gives lon -105, lat 40. A name such as "EPSG:4326" is
				// read lon first.
				latFirst = srs.startsWith("urn:") && srs.endsWith(":4326") ||
					srs.equals("http://www.opengis.net/def/crs/EPSG/0/4326");
				int dimension = 2;
				if (element.hasAttribute("srsDimension"))
					dimension = Integer.parseInt(element.getAttribute("srsDimension"));
				String[] numbers = text.split("\\s+");
				// The loop steps by srsDimension and keeps the first two values of each tuple; for
				// example, with dimension 3, "40 -105 1600" reads 40 and -105.
				for (int j = 0; j + 1 < numbers.length; j += dimension) {
					double first = Double.parseDouble(numbers[j]);
					double second = Double.parseDouble(numbers[j + 1]);
					values.add(latFirst ? second : first);
					values.add(latFirst ? first : second);
				}
			}
		}
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}

	/**
	 * Returns the srsName of the element or its nearest ancestor having one.
	 */
	private String getSrsName(Element element) {
		for (Node node = element; node instanceof Element; node = node.getParentNode())
			if (((Element)node).hasAttribute("srsName"))
				return ((Element)node).getAttribute("srsName");
		// With no srsName anywhere up the tree, coordinates are read lon first.
		return "";
	}
}
