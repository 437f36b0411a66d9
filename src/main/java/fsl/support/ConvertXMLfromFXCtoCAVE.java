package fsl.support;

import fsl.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Converts XML format drawings from FXC format to CAVE format.</p>
 * <p>Wherever a class in the 'fsl' package is referenced, it is replaced with a class
 * referenced by a 'gov.noaa.gsd' package path.</p>
 * <p>Each coordinate's lon, lat and z nodes are replaced by x, y and z nodes.</p>
 */
public class ConvertXMLfromFXCtoCAVE {

    public static void main(final String[] args) {

        // Initialize the logging system.
        Logger.initialize("ConvertXMLfromFXCtoCAVE");

        // File name must be supplied.
        if (args.length < 1) {
            Logger.logProblem("No file name specified.");
            System.exit(1);
        }

        // Read the .xml file and convert it into CAVE format.

        // - Read the drawing file.
        File xmlFile = new File(args[0] + ".xml");
        String fxcXMLtext = null;
        try {
            StringBuffer buffer = new StringBuffer((int) xmlFile.length());
            BufferedReader reader = new BufferedReader(new FileReader(xmlFile));
            char[] readBuffer = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(readBuffer)) != -1) {
                buffer.append(readBuffer, 0, numRead);
            }
            reader.close();
            // Get the entire file as a string.
            fxcXMLtext = buffer.toString();
        } catch (Exception e) {
            Logger.logProblem("Error while reading in XML file as text: " + e);
            System.exit(1);
        }

        // - Convert data as text.
        fxcXMLtext = fxcXMLtext.replace( // Convert glyph package.
                "fsl.tools.glyph.",
                "gov.noaa.gsd.tools.glyph."
        )
                .replace( // Convert Coord class.
                        "fsl.tools.scribble.ScribbleCoordinate",
                        "gov.noaa.gsd.viz.common.AnnoCoordinate"
                )
        ;

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(xmlFile));
            writer.write(fxcXMLtext);
            writer.close();
        } catch (Exception e) {
            Logger.logProblem("Error while writing out XML file as text: " + e);
            System.exit(1);
        }

        // Re-read the XML file and save it again as XML.
        // This will process entity references, so buffered text above will be stored
        // with literals after processing.
        System.gc();
        Document document = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            document = docBuilder.parse(xmlFile);
        } catch (Exception e) {
            Logger.logProblem("Error while reading XML data: " + e);
            System.exit(1);
        }

        NodeList coordElements = document.getElementsByTagName("lat");
        boolean documentChanged = false;
        String xmlElX = "x", xmlElY = "y", xmlElZ = "z";
        String[] fxcCoordElements = new String[]{xmlElX, xmlElY, xmlElZ};
        Node[] oldNodes = new Node[coordElements.getLength()],
                newNodes = new Node[coordElements.getLength()];

        // Replace each coordinate's lon, lat and z nodes with x, y and z nodes.
        for (int c = 0; c < coordElements.getLength(); c++) {
            documentChanged = true;
            // Get the coordinates node.
            Element coordsNode = (Element) coordElements.item(c).getParentNode();
            NodeList coordNodeList = coordsNode.getChildNodes();
            // Store the values.
            String[] coordValues = new String[]{null, null, null};
            for (int i = 0; i < coordNodeList.getLength(); i++) {
                Node coordNode = coordNodeList.item(i);
                if (coordNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String nodeName = coordNode.getNodeName();
                if (nodeName.equals("lon")) {
                    coordValues[0] = getChildTextNodeValue(coordNode);
                } else if (nodeName.equals("lat")) {
                    coordValues[1] = getChildTextNodeValue(coordNode);
                } else if (nodeName.equals("z")) {
                    coordValues[2] = getChildTextNodeValue(coordNode);
                } else {
                    System.err.println("Problem: found node \"" + nodeName + "\", expected \"lat\", \"lon\", or \"z\".");
                    System.exit(-1);
                }
            }
            // Validate values.
            if ((coordValues[0] == null || coordValues[1] == null || coordValues[2] == null)) {
                System.err.println("Problem: coordinates node does not include \"lat\", \"lon\", and \"z\" values.");
                System.exit(-1);
            }
            // Create the new node.
            Element newElement = document.createElement(coordsNode.getNodeName());
            // - Set 'class' attribute.
            if (coordsNode.getAttribute("class") != null && coordsNode.getAttribute("class").length() > 0) {
                newElement.setAttribute("class", coordsNode.getAttribute("class"));
            }
            // Add each subnode.
            for (int n = 0; n < coordValues.length; n++) {
                Element subNode = document.createElement(fxcCoordElements[n]);
                subNode.appendChild(document.createTextNode(coordValues[n]));
                newElement.appendChild(subNode);
            }
            // Mark for replacement but don't do now since it will screw up nodelist and loop.
            oldNodes[c] = coordsNode;
            newNodes[c] = newElement;
        }
        // Perform deferred node replacement.
        for (int i = 0; i < oldNodes.length; i++) {
            ((Element) ((oldNodes[i]).getParentNode())).replaceChild(newNodes[i], oldNodes[i]);
        }

        if (documentChanged) {
            // Output the XML.
            try {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(xmlFile));
                StreamResult sr = new StreamResult(fos);
                transformer.transform(new DOMSource(document), sr);
                fos.close();
            } catch (Exception error) {
                Logger.logProblem("Unable to output drawing XML document to file: " + error);
            }
        }
    }

    /**
     * Gets a text node's data value.
     */
    protected static String getChildTextNodeValue(final Node parent) {
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                return n.getNodeValue();
            }
        }
        System.err.println("Could not find text node to extract value from.");
        System.exit(-1);
        return null;
    }

}
