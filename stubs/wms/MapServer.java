package wms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the internet WMS (Web Map Service 1.3.0) servers that
 * fsl.main.WMSBrowser asks: an HTTP server on 127.0.0.1 that answers
 * GetCapabilities with one layer per local image and GetMap with the part of
 * that image in the box asked for, scaled to the size and in the format asked
 * for.  Each image covers the whole earth in latitude/longitude (CRS:84).
 *
 * Usage: java wms.MapServer PORT IMAGE...   (the service is at
 * http://127.0.0.1:PORT/wms; a layer is named after its image file without
 * extension).  Ends when its standard input closes.
 */
public class MapServer {

	private static final int MAX_SIZE = 2048;

	private final Map<String, File> layers = new LinkedHashMap<String, File>();

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java wms.MapServer PORT IMAGE...");
			System.exit(2);
		}
		MapServer server = new MapServer();
		for (int i = 1; i < args.length; i++) {
			File file = new File(args[i]);
			String name = file.getName().replaceFirst("\\.[^.]*$", "");
			server.layers.put(name, file);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		http.createContext("/wms", server::handle);
		http.start();
		System.out.println("WMS on http://127.0.0.1:" + args[0] + "/wms serving " + server.layers.keySet());
		while (System.in.read() >= 0) {
		}
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int at = pair.indexOf('=');
				if (at > 0) {
					query.put(pair.substring(0, at).toUpperCase(), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
				}
			}
		}
		String request = query.get("REQUEST");
		try {
			if ("GetCapabilities".equalsIgnoreCase(request)) {
				send(exchange, 200, "text/xml", capabilities().getBytes("UTF-8"));
			} else if ("GetMap".equalsIgnoreCase(request)) {
				getMap(exchange, query);
			} else {
				exception(exchange, "OperationNotSupported", "Request " + request + " is not supported.");
			}
		} catch (IllegalArgumentException e) {
			exception(exchange, "InvalidParameterValue", e.getMessage());
		}
	}

	private String capabilities() {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\">\n");
		xml.append("<Service><Name>WMS</Name><Title>Local images</Title>");
		xml.append("<MaxWidth>" + MAX_SIZE + "</MaxWidth><MaxHeight>" + MAX_SIZE + "</MaxHeight></Service>\n");
		xml.append("<Capability><Request>\n");
		xml.append("<GetCapabilities><Format>text/xml</Format></GetCapabilities>\n");
		xml.append("<GetMap><Format>image/png</Format><Format>image/gif</Format><Format>image/jpeg</Format></GetMap>\n");
		xml.append("</Request>\n");
		xml.append("<Layer><Title>Local images</Title><CRS>CRS:84</CRS>\n");
		xml.append("<EX_GeographicBoundingBox><westBoundLongitude>-180</westBoundLongitude>"
			+ "<eastBoundLongitude>180</eastBoundLongitude><southBoundLatitude>-90</southBoundLatitude>"
			+ "<northBoundLatitude>90</northBoundLatitude></EX_GeographicBoundingBox>\n");
		for (String name : layers.keySet()) {
			xml.append("<Layer><Name>" + name + "</Name><Title>" + name + "</Title>"
				+ "<Style><Name>default</Name><Title>As the image is</Title></Style></Layer>\n");
		}
		xml.append("</Layer></Capability></WMS_Capabilities>\n");
		return xml.toString();
	}

	private void getMap(HttpExchange exchange, Map<String, String> query) throws IOException {
		// Only one layer is looked up, by its exact name. A WMS 1.3.0 server takes a
		// comma-separated LAYERS list and answers an unknown layer with the code LayerNotDefined,
		// not InvalidParameterValue.
		File file = layers.get(query.get("LAYERS"));
		if (file == null) {
			throw new IllegalArgumentException("No layer " + query.get("LAYERS") + ".");
		}
		// A missing CRS is accepted here. WMS 1.3.0 makes CRS required for GetMap and answers a
		// CRS it does not offer with the code InvalidCRS.
		String crs = query.get("CRS");
		if (crs != null && !crs.equals("CRS:84")) {
			throw new IllegalArgumentException("CRS " + crs + " is not offered.");
		}
		// A missing FORMAT falls back to image/png, though WMS 1.3.0 requires it. The standard
		// answers a format it does not offer with the code InvalidFormat.
		String format = query.getOrDefault("FORMAT", "image/png");
		if (!format.startsWith("image/")) {
			throw new IllegalArgumentException("Format " + format + " is not offered.");
		}
		// VERSION and STYLES, which WMS 1.3.0 requires in GetMap, are never read or checked here.
		int width = parseSize(query.get("WIDTH"));
		int height = parseSize(query.get("HEIGHT"));
		String[] box = String.valueOf(query.get("BBOX")).split(",");
		if (box.length != 4) {
			throw new IllegalArgumentException("BBOX must be west,south,east,north.");
		}
		double west = Double.parseDouble(box[0]), south = Double.parseDouble(box[1]);
		double east = Double.parseDouble(box[2]), north = Double.parseDouble(box[3]);
		if (west >= east || south >= north) {
			throw new IllegalArgumentException("BBOX is empty.");
		}
		BufferedImage source = ImageIO.read(file);
		if (source == null) {
			throw new IOException("Cannot read " + file);
		}
		// the source spans -180..180 by 90..-90; take the part in the box
		double sx1 = (west + 180) / 360 * source.getWidth();
		double sx2 = (east + 180) / 360 * source.getWidth();
		double sy1 = (90 - north) / 180 * source.getHeight();
		double sy2 = (90 - south) / 180 * source.getHeight();
		BufferedImage map = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = map.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, (int)Math.round(sx1), (int)Math.round(sy1),
			(int)Math.round(sx2), (int)Math.round(sy2), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(map, format.substring(6), out)) {
			throw new IllegalArgumentException("Format " + format + " is not offered.");
		}
		send(exchange, 200, format, out.toByteArray());
	}

	private static int parseSize(String value) {
		int size = Integer.parseInt(String.valueOf(value));
		if (size < 1 || size > MAX_SIZE) {
			throw new IllegalArgumentException("Size " + size + " is out of 1.." + MAX_SIZE + ".");
		}
		return size;
	}

	private static void exception(HttpExchange exchange, String code, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<ServiceExceptionReport version=\"1.3.0\" xmlns=\"http://www.opengis.net/ogc\">"
			+ "<ServiceException code=\"" + code + "\">" + message + "</ServiceException></ServiceExceptionReport>\n";
		send(exchange, 400, "text/xml", xml.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
