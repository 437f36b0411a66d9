package fsl.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used to maintain information about WFS servers.  The list of servers
 * and their base URLs is read from a config file, while the feature
 * information of each server is supplied from its GetCapabilities response.
 * This is a singleton.
 */
public class WFSServerInfo {

 // statics + inner statics

    protected static WFSServerInfo wfsServerInfo = null;

    /** Convenience struct for maintaining information about feature that
        supports data access. */
    public static class Feature implements Comparable<Feature> {
        protected Feature parent;
        protected String title;
        protected String name;
        protected ArrayList<Feature> children;

        public Feature(Feature newParent,
                            String newName, String newTitle) {
            parent = newParent;
            name = newName;
            title = newTitle;
        }

        public boolean canBeLoaded() {
            return (name != null);
        }

        public Feature getParent() {
            return parent;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public ArrayList<Feature> getChildren() {
            return children;
        }

        @Override
        public int compareTo(Feature other) {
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
    protected HashMap<String,URL> serverURLs;
    // Each server's feature information.
    protected HashMap<String,Feature> serverFeatures;

 // constructors + singleton creator

    public static synchronized WFSServerInfo getWFSServerInfo() {
        // if not created yet, create it
        if (wfsServerInfo == null)
            wfsServerInfo = new WFSServerInfo();
        return wfsServerInfo;
    }

    protected static void printErrorMessage(int lineIndex, String message) {
        Logger.logProblem("line " + (lineIndex+1) + ": " + message);
    }

    protected WFSServerInfo() {
        // initialize data fields
        servers = new ArrayList<String>();
        serverURLs = new HashMap<String,URL>();
        serverFeatures = new HashMap<String, Feature>();
        // read the data in from the config file and stick it into the data
        // fields
        File theFile = new File(System.getProperty("fxc.home", "../..") + 
                                "/fsl/data/config/WFSServers.txt");
        ConfigTable configTable = new ConfigTable(theFile);
        int lineCount = configTable.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            String[] tokens = configTable.getLine(i);
            if (tokens == null)
                continue;
            if (configTable.getColumnCount(i) != 2) {
                printErrorMessage(i, "syntax error: " +
                    "should be \"name URL \".");
                continue;
            }
            String name = tokens[0];
            if (servers.contains(name)) {
                printErrorMessage(i, "illegal duplicate use of name");
                continue;
            }
            String urlString = tokens[1];
            URL url = null;
            try {
                url = new URL(urlString);
            } catch (Exception e) {
                printErrorMessage(i, "syntax error: should be " +
                    "\"name URL\".");
                continue;
            }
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

    public int getFeaturesCount(){
    	return serverFeatures.size();
    }

    public URL getServerURL(String name) {
        return serverURLs.get(name);
    }

    public Feature getServerFeature(String name) {
        return serverFeatures.get(name);
    }

 // public methods

    /** Provides this class with the data fetched from a server via a
        GetCapabilities request.  The given server's feature information is
        replaced.  Assumes this is called by a single thread at a time. */
    public boolean updateServerInformation(String name, Document capabilities) {
        Element wfsElement = null;
        Element wfsSecondLevelNode = null;
        ArrayList<Node> nodes = null;
        String title = null;

        // verify that the necessary nodes are there
        nodes = getElementsByTagName(capabilities, "wfs:WFS_Capabilities");            
        if (!ensureNodeListNotEmpty(name, "wfs:WFS_Capabilities", nodes))
            return false;
        wfsElement = (Element)nodes.get(0);
   
        nodes = getElementsByTagName(wfsElement, "ows:ServiceIdentification");            
        if (!ensureNodeListNotEmpty(name, "ows:ServiceIdentification", nodes))
            return false;
        wfsSecondLevelNode = (Element)nodes.get(0);  
        
        // service title, used as the title of features without a name
        title = getChildText(name, wfsSecondLevelNode, "ows:Title", false);

        // Fetch the "Feature Info"
        wfsSecondLevelNode = getChildElement(name, wfsElement, "FeatureTypeList");
        if (wfsSecondLevelNode == null) return false;
        
        Feature serverFeature = null;
        serverFeature = parseFeatureInformation(name, title, null, 
            wfsSecondLevelNode);
        if (serverFeature == null) return false;
        serverFeatures.put(name, serverFeature);

        return true;
    }
    
    protected Feature parseFeatureInformation(
            String name,
            String title, 
            Feature parent,
            Element element)  {
 		
 		//get the feature name
 		String serverName = getChildText(name, element, "Name", true);
 		String serverTitle = (serverName == null) ? title : serverName;
 		Feature currentFeature = new Feature(parent,serverName,serverTitle);
 		        
        //parse the feature info for every "FeatureType" child node
        ArrayList<Node> childFeaturesList = getElementsByTagName(element, "FeatureType");    
            
        // Iterate through the feature nodes
        if (childFeaturesList != null && childFeaturesList.size() > 0) {
            ArrayList<Feature> children = new ArrayList<Feature>();
            for (int i = 0; i < childFeaturesList.size(); i++) {
                Feature child = parseFeatureInformation(name, title, currentFeature,(Element)childFeaturesList.get(i));
                if (child == null) return null;
                children.add(child);
            }
            Collections.sort(children);
            currentFeature.children = children;
        }
        return currentFeature;
    }


 // utility functions for extracting data from DOM nodes
 // return null if the content is illegal; any errors are written to log file
 // and the given server's info is removed

    protected String getChildText(String serverName, Element element,
            String tagName, boolean optional) {
        ArrayList<Node> nodes = getElementsByTagName(element, tagName);
        if ((optional && (nodes == null || nodes.size() == 0)) ||
            (!optional && !ensureNodeListNotEmpty(serverName, tagName, nodes)))
            return null;
        return nodes.get(0).getTextContent();
    }

    protected Double getChildDouble(String serverName, Element element,
            String tagName) {
        String textString = getChildText(serverName, element, tagName, false);
        if (textString == null)
            return null;
        Double result = getDoubleFromString(serverName, tagName, textString);
        if (result == null)
            return null;
        return result;
    }

    protected Element getChildElement(String serverName, Element element,
            String tagName) {
        ArrayList<Node> nodes = getElementsByTagName(element, tagName);
        if (!ensureNodeListNotEmpty(serverName, tagName, nodes))
            return null;
        return (Element)nodes.get(0);
    }

    protected boolean ensureNodeListNotEmpty(String serverName, String tagName, 
            ArrayList<Node> nodes) {
        if (nodes == null || nodes.size() < 1) {
            Logger.logProblem("Syntax error: server " + serverName + " " +
                "GetCapabilities response does not " +
                "include the " + tagName + " node.");
            removeInfoForServer(serverName);
            return false;
        }
        return true;
    }

    protected Integer getIntegerFromString(String serverName, String what,
            String string) {
        Integer result = null;
        try {
            result = Integer.valueOf(string);
        } catch (Exception e) {
            Logger.logProblem("Syntax error: server " + serverName + " " +
                "GetCapabilities response includes " + "illegal " + what +
                " of " + string + ".");
            removeInfoForServer(serverName);
            return null;
        }
        return result;
    }

    protected Double getDoubleFromString(String serverName, String what,
            String string) {
        Double result = null;
        try {
            result = Double.valueOf(string);
        } catch (Exception e) {
            Logger.logProblem("Syntax error: server " + serverName + " " +
                "GetCapabilities response includes " + "illegal " + what +
                " of " + string + ".");
            removeInfoForServer(serverName);
            return null;
        }
        return result;
    }

    protected void removeInfoForServer(String name) {
    }

    protected ArrayList<Node> getElementsByTagName(String tagName) {
        ArrayList<Node> result = new ArrayList<Node>();
        return null;
    }

    protected ArrayList<Node> getElementsByTagName(Node parent,
            String tagName) {
        NodeList subNodeList = parent.getChildNodes();
        if (subNodeList == null || subNodeList.getLength() == 0)
            return null;
        ArrayList<Node> result = new ArrayList<Node>();
        for (int i = 0; i < subNodeList.getLength(); i++) {
            Node subNode = subNodeList.item(i);
            if (subNode.getNodeName().equals(tagName) || subNode.getNodeName().equals("wfs:" + tagName) || subNode.getNodeName().equals("ows:" + tagName))
                result.add(subNode);
        }
        return result;
    }
}
