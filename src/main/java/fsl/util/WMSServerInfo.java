/*
 * Loads the list of WMS servers and their base URLs from a config file once, when the lazily
 * created singleton is first requested. Each server's GetCapabilities document is then fed to
 * updateServerInformation, which walks the DOM to record its maximum image width and height, a
 * preferred image format and a tree of layers built recursively by parseLayerInformation. Child
 * layers take their styles, CRSes and bounding box from their parent as they are built. The small
 * extraction helpers log any missing or malformed element, call removeInfoForServer and return
 * null or false, so each caller just stops and reports failure.
 */
package fsl.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used to maintain information about WMS servers. The list of servers
 * and their base URLs is read from a config file, while the additional
 * information about their capabilities (layers, maximum width/height, image
 * type) is supplied from their GetCapabilities responses. This is a singleton.
 */
public class WMSServerInfo {

    // statics + inner statics

    protected static WMSServerInfo wmsServerInfo = null;

    /** Convenience struct for maintaining information about layer that supports
     data access. */
    public static class Layer implements Comparable<Layer> {
        /**
         * A style's name and title, both required by parseLayerInformation when the layer lists a
         * Style element.
         */
        public static class Style {
            public String name;
            public String title;

            public Style(String newName, String newTitle) {
                name = newName;
                title = newTitle;
            }
        }

        /**
         * The four edges are kept exactly as read from the EX_GeographicBoundingBox children, with
         * no range or ordering check.
         */
        public static class GeographicBoundingBox {
            public double westBoundLongitude;
            public double eastBoundLongitude;
            public double southBoundLatitude;
            public double northBoundLatitude;

            public GeographicBoundingBox(double newWestBoundLongitude,
                    double newEastBoundLongitude,
                    double newSouthBoundLatitude,
                    double newNorthBoundLatitude) {
                westBoundLongitude = newWestBoundLongitude;
                eastBoundLongitude = newEastBoundLongitude;
                southBoundLatitude = newSouthBoundLatitude;
                northBoundLatitude = newNorthBoundLatitude;
            }
        }

        /**
         * Null only for the top layer of a server's tree.
         */
        protected Layer parent;
        protected String name;
        protected String title;
        /**
         * May be the same set object as the parent's when this layer declares no styles of its
         * own.
         */
        protected HashSet<Style> styles;
        protected HashSet<String> crses;
        protected GeographicBoundingBox geoBoundingBox;
        protected ArrayList<Layer> children;

        /**
         * Builds the layer with inheritance already applied. Example: parent styles {A} and new
         * styles {B} give a fresh set {A, B}. Null new styles give the parent's own set object.
         * Null on both sides gives null. CRSes follow the same three cases.
         */
        public Layer(Layer newParent, String newName, String newTitle,
                HashSet<Style> newStyles, HashSet<String> newCRSes,
                GeographicBoundingBox newGeoBoundingBox) {
            parent = newParent;
            name = newName;
            title = newTitle;
            // styles and CRSes are inherited from the parent layer and added
            // to, never replaced
            if (newStyles != null || (parent != null && parent.styles != null)) {
                if (newStyles == null)
                    styles = parent.styles;
                else if (parent == null || parent.styles == null)
                    styles = newStyles;
                else {
                    // A copy is made so that adding the parent's entries does not change the
                    // caller's set.
                    styles = new HashSet<Style>(newStyles);
                    styles.addAll(parent.styles);
                }
            } else
                styles = null;
            // CRSes are merged by the same rules as styles above.
            if (newCRSes != null || (parent != null && parent.crses != null)) {
                if (newCRSes == null)
                    crses = parent.crses;
                else if (parent == null || parent.crses == null)
                    crses = newCRSes;
                else {
                    crses = new HashSet<String>(newCRSes);
                    crses.addAll(parent.crses);
                }
            } else
                crses = null;
            // A bounding box is replaced as a whole, never merged: a child's own box overrides the
            // parent's completely.
            if (newGeoBoundingBox != null)
                geoBoundingBox = newGeoBoundingBox;
            else if (parent != null)
                geoBoundingBox = parent.geoBoundingBox;
            else
                geoBoundingBox = null;
        }

        /**
         * Only layers with a Name element can be requested. Layers with just a title act as
         * groupings in the tree.
         */
        public boolean canBeLoaded() {
            return (name != null);
        }

        public Layer getParent() {
            return parent;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public HashSet<Style> getStyles() {
            return styles;
        }

        public HashSet<String> getCRSes() {
            return crses;
        }

        public GeographicBoundingBox getGeographicBoundingBox() {
            return geoBoundingBox;
        }

        public ArrayList<Layer> getChildren() {
            return children;
        }

        /**
         * Orders sibling layers by title. parseLayerInformation never builds a layer without a
         * title, so sorting its children cannot meet a null title.
         */
        @Override
        public int compareTo(Layer other) {
            return title.compareTo(other.title);
        }

        @Override
        public String toString() {
            return title;
        }
    }

    // fields

    // The servers.
    protected ArrayList<String> servers;
    // Each server's base URL.
    protected HashMap<String, URL> serverURLs;
    // Each server's max width that it supports. This field does not include
    // entries for servers that do not indicate any such max.
    protected HashMap<String, Integer> serverMaxWidths;
    // Each server's max height that it supports. This field does not include
    // entries for servers that do not indicate any such max.
    protected HashMap<String, Integer> serverMaxHeights;
    // The type of images that each server returns (PNG if offered, or
    // failing that, GIF, or failing that, JPEG).
    protected HashMap<String, String> serverImageTypes;
    // Each server's layer information.
    protected HashMap<String, Layer> serverLayers;

    // constructors + singleton creator

    public static synchronized WMSServerInfo getWMSServerInfo() {
        // if not created yet, create it
        if (wmsServerInfo == null)
            wmsServerInfo = new WMSServerInfo();
        return wmsServerInfo;
    }

    protected static void printErrorMessage(int lineIndex, String message) {
        Logger.logProblem("line " + (lineIndex + 1) + ": " + message);
    }

    /**
     * Reads one server per config line as "name URL". Lines with a bad token count, a repeated
     * name or an unparseable URL are logged and skipped, and reading continues.
     */
    protected WMSServerInfo() {
        // initialize data fields
        servers = new ArrayList<String>();
        serverURLs = new HashMap<String, URL>();
        serverMaxWidths = new HashMap<String, Integer>();
        serverMaxHeights = new HashMap<String, Integer>();
        serverImageTypes = new HashMap<String, String>();
        serverLayers = new HashMap<String, Layer>();
        // read the data in from the config file and stick it into the data
        // fields
        File theFile = new File(System.getProperty("fxc.home", "../..")
                + "/fsl/data/config/WMSServers.txt");
        // Lines for which the table returns no tokens are passed over without a message.
        ConfigTable configTable = new ConfigTable(theFile);
        int lineCount = configTable.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            String[] tokens = configTable.getLine(i);
            if (tokens == null)
                continue;
            // Exactly two tokens are required, so a URL containing unquoted whitespace is
            // rejected.
            if (tokens.length != 2) {
                printErrorMessage(i, "syntax error: "
                        + "should be \"name URL\".");
                continue;
            }
            String name = tokens[0];
            // The first line using a name wins; later lines with the same name are reported and
            // ignored.
            if (servers.contains(name)) {
                printErrorMessage(i, "illegal duplicate use of name");
                continue;
            }
            String urlString = tokens[1];
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (Exception e) {
                printErrorMessage(i, "syntax error: should be "
                        + "\"name URL\".");
                continue;
            }
            // Servers are kept in config-file order, which is the order getServer(i) exposes.
            servers.add(name);
            serverURLs.put(name, url);
        }
    }

    // getters for external consumption of data

    public int getServerCount() {
        return servers.size();
    }

    public String getServer(int i) {
        return servers.get(i);
    }

    public URL getServerURL(String name) {
        return serverURLs.get(name);
    }

    public Integer getServerMaxWidth(String name) {
        return serverMaxWidths.get(name);
    }

    public Integer getServerMaxHeight(String name) {
        return serverMaxHeights.get(name);
    }

    public String getServerImageType(String name) {
        return serverImageTypes.get(name);
    }

    public Layer getServerLayer(String name) {
        return serverLayers.get(name);
    }

    // public methods

    /** Provides this class with the data fetched from a server via a
        GetCapabilities request. The given server's existing data is updated.
        Assumes this is called by a single thread at a time. */
    public boolean updateServerInformation(String name, Document capabilities) {
        Element wmsSecondLevelNode = null;
        Element capabilityElement = null;

        Element wmsElement = null;
        ArrayList<Node> nodes = null;

        // verify that the necessary nodes are there
        nodes = getElementsByTagName(capabilities, "WMS_Capabilities");
        // The root must be a direct child of the document named WMS_Capabilities or
        // wms:WMS_Capabilities.
        if (!ensureNodeListNotEmpty(name, "WMS_Capabilities", nodes))
            return false;
        wmsElement = (Element) nodes.get(0);

        // get two optional information elements --- maximum width/height
        nodes = getElementsByTagName(wmsElement, "MaxWidth");
        // MaxWidth is optional, but if present its text must parse as an integer, or the whole
        // update fails. Only direct children of the root are searched.
        if (nodes != null && nodes.size() > 0) {
            Integer maxWidth = getIntegerFromString(name, "MaxWidth", nodes
                    .get(0).getTextContent());
            if (maxWidth == null)
                return false;
            // Stored before the later checks run. A later failure that goes through the helpers
            // removes it again through removeInfoForServer.
            serverMaxWidths.put(name, maxWidth);
        }
        nodes = getElementsByTagName(wmsElement, "MaxHeight");
        if (nodes != null && nodes.size() > 0) {
            Integer maxHeight = getIntegerFromString(name, "MaxHeight", nodes
                    .get(0).getTextContent());
            if (maxHeight == null)
                return false;
            serverMaxHeights.put(name, maxHeight);
        }

        // find the image formats offered for GetMap
        capabilityElement = getChildElement(name, wmsElement, "Capability");
        // The path Capability, then Request, then GetMap is followed through the first match at
        // each level. Any missing step has already been logged by getChildElement.
        if (capabilityElement == null)
            return false;

        wmsSecondLevelNode = getChildElement(name, capabilityElement, "Request");
        if (wmsSecondLevelNode == null)
            return false;

        wmsSecondLevelNode = getChildElement(name, wmsSecondLevelNode, "GetMap");
        if (wmsSecondLevelNode == null)
            return false;

        nodes = getElementsByTagName(wmsSecondLevelNode, "Format");
        if (!ensureNodeListNotEmpty(name, "Format", nodes))
            return false;

        // Collects the raw text of every Format element under GetMap. An exact string match is
        // needed below, so surrounding whitespace makes a format not match.
        ArrayList<String> imageTypesList = new ArrayList<String>();
        for (int i = 0; i < nodes.size(); i++)
            imageTypesList.add(nodes.get(i).getTextContent());

        String imageType = null;
        // Preference is PNG, then GIF, then JPEG, whatever order the server lists them in.
        // Example: a list of image/jpeg and image/gif yields image/gif.
        if (imageTypesList.contains("image/png"))
            imageType = "image/png";
        else if (imageTypesList.contains("image/gif"))
            imageType = "image/gif";
        else if (imageTypesList.contains("image/jpeg"))
            imageType = "image/jpeg";
        else {
            // None of the three formats is offered, so the server cannot be used for maps.
            Logger.logProblem("Content error: server " + name + " "
                    + "GetCapabilities response does not "
                    + "include legal image type.");
            removeInfoForServer(name);
            return false;
        }
        serverImageTypes.put(name, imageType);

        // get the layer information
        wmsSecondLevelNode = getChildElement(name, capabilityElement, "Layer");
        if (wmsSecondLevelNode == null)
            return false;

        Layer serverLayer = null;
        // Null means some layer anywhere in the tree was invalid. In that case the server's
        // previous layer entry is left as it was.
        serverLayer = parseLayerInformation(name, null, wmsSecondLevelNode);
        if (serverLayer == null)
            return false;
        serverLayers.put(name, serverLayer);

        return true;
    }

    /**
     * Builds one layer, then recurses into its Layer children. The recursion depth follows the XML
     * nesting. Parsing is all or nothing: any invalid descendant makes the whole call return null.
     */
    protected Layer parseLayerInformation(String name, Layer parent,
            Element element) {
        // obtain necessary data for individual Layer
        String layerName = getChildText(name, element, "Name", true);
        // Title is required on every layer.
        String layerTitle = getChildText(name, element, "Title", false);
        if (layerTitle == null)
            return null;
        HashSet<Layer.Style> layerStyles = null;
        ArrayList<Node> nodes = getElementsByTagName(element, "Style");
        if (nodes != null && nodes.size() > 0) {
            layerStyles = new HashSet<Layer.Style>();
            for (int j = 0; j < nodes.size(); j++) {
                Element styleElement = (Element) nodes.get(j);
                // Each Style must have both a Name and a Title, or the layer fails.
                String styleName = getChildText(name, styleElement, "Name",
                        false);
                if (styleName == null)
                    return null;
                String styleTitle = getChildText(name, styleElement, "Title",
                        false);
                if (styleTitle == null)
                    return null;
                layerStyles.add(new Layer.Style(styleName, styleTitle));
            }
        }
        HashSet<String> layerCRSes = null;
        nodes = getElementsByTagName(element, "CRS");
        // Only the top layer must list at least one CRS. Nested layers may omit CRS and take their
        // parent's set in the constructor.
        if (parent == null && !ensureNodeListNotEmpty(name, "CRS", nodes))
            return null;
        if (nodes != null && nodes.size() > 0) {
            layerCRSes = new HashSet<String>();
            for (int j = 0; j < nodes.size(); j++)
                layerCRSes.add(nodes.get(j).getTextContent());
        }
        // optional element --- Geographic bounding box
        Layer.GeographicBoundingBox layerGeoBoundingBox = null;
        // The bounding box is optional, but if present all four edges must be valid numbers.
        nodes = getElementsByTagName(element, "EX_GeographicBoundingBox");
        if (nodes != null && nodes.size() > 0) {
            Element geoBBoxElem = (Element) nodes.get(0);
            Double westBoundLongitude = getChildDouble(name, geoBBoxElem,
                    "westBoundLongitude");
            if (westBoundLongitude == null)
                return null;
            Double eastBoundLongitude = getChildDouble(name, geoBBoxElem,
                    "eastBoundLongitude");
            if (eastBoundLongitude == null)
                return null;
            Double southBoundLatitude = getChildDouble(name, geoBBoxElem,
                    "southBoundLatitude");
            if (southBoundLatitude == null)
                return null;
            Double northBoundLatitude = getChildDouble(name, geoBBoxElem,
                    "northBoundLatitude");
            if (northBoundLatitude == null)
                return null;
            // The Double values are auto-unboxed; they cannot be null here because each was
            // checked above.
            layerGeoBoundingBox = new Layer.GeographicBoundingBox(westBoundLongitude,
                    eastBoundLongitude, southBoundLatitude, northBoundLatitude);
        }
        // create Layer
        Layer serverLayer = new Layer(parent, layerName, layerTitle,
                layerStyles, layerCRSes, layerGeoBoundingBox);
        // parse children
        nodes = getElementsByTagName(element, "Layer");
        // iterate through "Layer" children of this "Layer", parsing each
        if (nodes != null && nodes.size() > 0) {
            ArrayList<Layer> serverLayers = new ArrayList<Layer>();
            for (int i = 0; i < nodes.size(); i++) {
                Layer serverLayer2 = parseLayerInformation(name, serverLayer,
                        (Element) nodes.get(i));
                if (serverLayer2 == null)
                    return null;
                serverLayers.add(serverLayer2);
            }
            // Children are sorted by title, so the tree's order does not depend on document order.
            Collections.sort(serverLayers);
            serverLayer.children = serverLayers;
        }
        return serverLayer;
    }

    // utility functions for extracting data from DOM nodes
    // return null if the content is illegal; any errors are written to log file
    // and the given server's info is removed

    protected String getChildText(String name, Element element,
            String tagName, boolean optional) {
        // A missing optional element returns null silently. A missing required element is logged
        // through ensureNodeListNotEmpty first. Callers therefore cannot tell absence from error
        // by the return value alone.
        ArrayList<Node> nodes = getElementsByTagName(element, tagName);
        if ((optional && (nodes == null || nodes.size() == 0))
                || (!optional && !ensureNodeListNotEmpty(name, tagName, nodes)))
            return null;
        // Takes the first match only. getTextContent includes the text of any descendants too.
        return nodes.get(0).getTextContent();
    }

    /**
     * Required element whose text must parse as a double. Either failure has been logged before
     * null is returned.
     */
    protected Double getChildDouble(String name, Element element,
            String tagName) {
        String textString = getChildText(name, element, tagName, false);
        if (textString == null)
            return null;
        Double result = getDoubleFromString(name, tagName, textString);
        if (result == null)
            return null;
        return result;
    }

    /**
     * Returns the first direct child with the given tag; later matches are ignored.
     */
    protected Element getChildElement(String name, Element element,
            String tagName) {
        ArrayList<Node> nodes = getElementsByTagName(element, tagName);
        if (!ensureNodeListNotEmpty(name, tagName, nodes))
            return null;
        return (Element) nodes.get(0);
    }

    protected boolean ensureNodeListNotEmpty(String name, String tagName,
            ArrayList<Node> nodes) {
        // Treats both a null list (no child nodes at all) and an empty list (no matching child) as
        // missing.
        if (nodes == null || nodes.size() < 1) {
            Logger.logProblem("Syntax error: server " + name + " "
                    + "GetCapabilities response does not "
                    + "include the " + tagName + " node.");
            removeInfoForServer(name);
            return false;
        }
        return true;
    }

    protected Integer getIntegerFromString(String name, String what,
            String string) {
        Integer result = null;
        try {
            // Integer.valueOf rejects surrounding whitespace, so text such as " 2048" fails here,
            // while Double.valueOf below trims whitespace before parsing.
            result = Integer.valueOf(string);
        } catch (Exception e) {
            Logger.logProblem("Syntax error: server " + name + " "
                    + "GetCapabilities response includes " + "illegal " + what
                    + " of " + string + ".");
            removeInfoForServer(name);
            return null;
        }
        return result;
    }

    protected Double getDoubleFromString(String name, String what, String string) {
        Double result = null;
        try {
            result = Double.valueOf(string);
        } catch (Exception e) {
            Logger.logProblem("Syntax error: server " + name + " "
                    + "GetCapabilities response includes " + "illegal " + what
                    + " of " + string + ".");
            removeInfoForServer(name);
            return null;
        }
        return result;
    }

    /**
     * Clears only the max width and height entries. The URL, image type and any earlier layer tree
     * for the server stay in their maps.
     */
    protected void removeInfoForServer(String name) {
        serverMaxWidths.remove(name);
        serverMaxHeights.remove(name);
    }

    /**
     * Searches direct children only, matching either the bare tag or the "wms:" prefixed tag. It
     * returns null when the parent has no child nodes at all and an empty list when it has
     * children but none match, so callers check both.
     */
    protected ArrayList<Node> getElementsByTagName(Node parent, String tagName) {
        NodeList subNodeList = parent.getChildNodes();
        if (subNodeList == null || subNodeList.getLength() == 0)
            return null;
        ArrayList<Node> result = new ArrayList<Node>();
        for (int i = 0; i < subNodeList.getLength(); i++) {
            Node subNode = subNodeList.item(i);
            if (subNode.getNodeName().equals(tagName)
                    || subNode.getNodeName().equals("wms:" + tagName))
                result.add(subNode);
        }
        return result;
    }
}
