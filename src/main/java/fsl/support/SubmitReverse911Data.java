package fsl.support;

import fsl.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 ***********************************************************************
 * This is a quick-and-dirty Java "script" to submit Reverse-911 data
 * to the Reverse-911 server.
 *
 * This code takes two command-line arguments: A filename containing
 * the XML document, and the full URL to which the document is to be
 * submitted.
 *
 * If the attempt to submit the message succeeds, the return code from
 * the server is printed to standard output followed by a space followed
 * by the plan id value from the request.   If the attempt to submit the
 * message fails, an appropriate return code is printed to standard output.
 ***********************************************************************
 */

public class SubmitReverse911Data {

    /**
     * Submit the data to the Reverse-911 server.
     * @param args the command-line arguments.
     */
    public static void main(String[] args){

	// initialize logging.

	Logger.initialize("submitReverse911DataScript");

	// The store passwords come in the environment, not on the command line.
	for (String password : new String[] {"javax.net.ssl.keyStorePassword",
					     "javax.net.ssl.trustStorePassword"}) {
	    if (System.getenv(password) != null) {
		System.setProperty(password, System.getenv(password));
	    }
	}

	// check the command-line arguments.

	if (args.length != 2) {
	    Logger.logProblem("wrong # args: should be \"xmlFile url\".");
	    System.out.println("-1");
	    System.exit(-1);
	}

	// Extract XML file contents and URL from command-line args.

	Document doc = null;
	URL url = null;
	DocumentBuilder dbd = null;
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	try {
	    // Do not resolve external entities in the parsed documents.
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    dbd = dbf.newDocumentBuilder();
	    doc = dbd.parse(new File(args[0]));
	    url = new URL(args[1]);
	}
	catch (Exception e) {
            if (doc == null) {
		Logger.logProblem("Error while reading XML data: " + e);
            }
            else {
		Logger.logProblem("Error while parsing URL: " + e);
            }
	    System.out.println("-1");
	    System.exit(-1);
        }

	// Send the document and read the reply, to get the result status.

	int code = 0;
	String plan = null;
	StringBuffer sb = new StringBuffer();
	try {
	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    conn.setRequestProperty("CONTENT-TYPE", "text/xml");
	    conn.setDoOutput(true);
	    OutputStream ostream = conn.getOutputStream();
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    transformer.transform(new DOMSource(doc), new StreamResult(ostream));
	    // Extract the plan id from the submitted document.
	    NodeList nodelist = doc.getElementsByTagName("INS-NOAA");
	    if (nodelist != null && nodelist.getLength() >= 1) {
		Element element = (Element)nodelist.item(0);
		nodelist = element.getElementsByTagName("PLANID");
		if (nodelist != null && nodelist.getLength() >= 1) {
		    NodeList nodes = ((Element)nodelist.item(0)).getChildNodes();
		    if (nodes != null && nodes.getLength() >= 1) {
			plan = ((Text)nodes.item(0)).getNodeValue();
		    }
		    else {
			throw new Exception("Unexpected XML file; no value for tag \"PLANID\".");
	            }
		}
		else {
		    throw new Exception("Unexpected XML file; no elements match tag \"PLANID\".");
	        }
	    }
	    else {
		throw new Exception("Unexpected XML file; no elements match tag \"INS-NOAA\".");
	    }
	    // Get result from server to find out whether data were accepted.
	    InputStream istream = conn.getInputStream();
	    doc = dbf.newDocumentBuilder().parse(istream);
	    ostream.close();
	    istream.close();
	    nodelist = doc.getElementsByTagName("INS-NOAA");
	    if (nodelist != null && nodelist.getLength() >= 1) {
		Element element = (Element)nodelist.item(0);
		nodelist = element.getElementsByTagName("RESULT");
		if (nodelist != null && nodelist.getLength() >= 1) {
		    element = (Element)nodelist.item(0);
		    code = Integer.parseInt(element.getAttribute("CODE"));
		    NodeList nodes = element.getChildNodes();
		    for (int i = 0; i < nodes.getLength(); i++) {
			sb.append(nodes.item(i).getNodeValue());
		    }
		    sb.append(" (code ");
		    sb.append(code);
		    sb.append(")");
		}
		else {
		    throw new Exception("Unexpected result received from server; no elements match tag \"RESULT\".");
	        }
	    }
	    else {
		throw new Exception("Unexpected result received from server; no elements match tag \"INS-NOAA\".");
	    }
        }
	catch (final Exception e) {
	    Logger.logProblem("Error while trying to send document to Reverse-911 database " +
			      "at " + url + ".  This probably means that the " +
			      "database server regards this client " +
			      "as unauthorized.  The error that " +
			      "occurred was: " + e);
	    System.out.println("-1");
	    System.exit(1);
	}
	if (code < 200 || code > 299) {
	    Logger.logProblem("The database submission attempt to " + url +
			      " failed; the result was: " + sb.toString());
	    System.out.println(code);
	}
	else {
	    Logger.logVerbose("The result of the database submission " +
			      "attempt to " + url +
	            	      " was: " + sb.toString());
	    System.out.println(code + " " + plan);
	}
	System.exit((code < 200 || code > 299) ? 1 : 0);
    }
}
