/*
 * Watches a state file and forwards each new version to every configured Reverse 911 database over
 * HTTP(S), then records plan IDs and rings a sound trigger when any database accepts it. main
 * polls the file's modification time every three seconds. In direct mode it builds an INS-NOAA
 * polygon document from the LAT...LON coordinates of a warning text; otherwise it parses a
 * prepared XML document as is. For each database it sets that database's customer and user IDs
 * (direct mode only) and SSL store properties, posts the document through a socket factory built
 * by createSocketFactory and loadStore, and reads the RESULT code from the reply.
 */
package fsl.support;

import fsl.util.LatLong;
import fsl.util.Logger;
import fsl.util.Reverse911SubmitInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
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

public class Reverse911Forwarder {

    /**
     * Runs forever once started and exits with status 1 only when no database addresses are
     * configured.
     */
    public static void
    main (String[] args) {
        Logger.initialize("reverse911forwarder");

        Logger.logVerbose("Starting Reverse 911 forwarder.");

        // Direct mode is chosen when this system property, trimmed and compared without case,
        // equals "yes"; an absent property or any other value selects XML mode.
        String direct = System.getProperty("fxc.intrado.direct");
        boolean sendDirect =
            (direct != null) && direct.toLowerCase().trim().equals("yes");

        Reverse911SubmitInfo submitInfo =
            Reverse911SubmitInfo.getReverse911SubmitInfo();

        URL[] databaseAddresses = submitInfo.getDatabaseAddresses();

        if(databaseAddresses == null || databaseAddresses.length == 0) {
            Logger.logProblem(
                "No databases to which to submit Reverse 911 information have been " +
                "found; this must be rectified before submissions can be made.");

            System.exit(1);
        }

        // The watched file depends on the mode: the warning text in direct mode or a ready-made
        // XML document otherwise, both under fxc.home, which defaults to "../..".
        File f = new File(
                     System.getProperty("fxc.home", "../..") +
                     "/fsl/data/state/" +
                     (sendDirect ? "watchWarning.txt" : "Reverse911.xml"));

        // The timestamp is taken before the loop, so a file already present at start-up is not
        // sent until it changes again; File.lastModified returns 0 for a missing file, so a file
        // created later is picked up.
        long lastModified = 0;

        try {
            lastModified = f.lastModified();

        } catch (Exception e) { }

        while(true) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
                Logger.logBug("Sleep interrupted.", e);
            }

            long nowLastModified = lastModified;

            try {
                nowLastModified = f.lastModified();

            } catch (Exception e) { }

            // Only a strictly newer timestamp triggers a submission; an unchanged or older
            // timestamp, or a file that has vanished (timestamp 0), is skipped.
            if(nowLastModified <= lastModified)
                continue;

            // It has changed.

            lastModified = nowLastModified;

            // lastModified has already been advanced, so any failure below that leads to continue
            // drops this version, which is tried again only after the file is next modified.
            DocumentBuilder db = null;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            try {
                // Don't resolve external entities in parsed documents.

                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch(Exception e) { }

            // These stay null in XML mode; only direct mode fills them, and only then are
            // CUSTOMERID and USERID swapped for each database.
            Element insNoaa = null;
            Element customerID = null;
            Element userID = null;
            Document document = null;

            if(sendDirect) {
                ArrayList coords = new ArrayList();

                try {
                    BufferedReader br =
                        new BufferedReader(
                            new FileReader(f));

                    String line = null;

                    // True while the current line belongs to the coordinate block, so the marker
                    // line and the all-digit lines after it are read as one list.
                    boolean inLatLon = false;

                    while((line = br.readLine()) != null) {
                        // Once a coordinate block has been read and has ended, the remaining lines
                        // are skipped, so only the first LAT...LON block in the file is used.
                        if(coords.size() > 0 && !inLatLon)
                            continue;

                        line = line.trim();

                        String LAT_LON_MARKER = "LAT...LON ";

                        // The coordinates wrap onto lines of numbers alone.
                        inLatLon = line.startsWith(LAT_LON_MARKER)
                            || (inLatLon && line.matches("[0-9 ]+"));

                        if(inLatLon) {
                            StringTokenizer st =
                                new StringTokenizer(line.replace(LAT_LON_MARKER, ""), " ");

                            int coordCount = 0;

                            // coordCount and lastLat restart on every line, so latitude and
                            // longitude are paired by their position within the line.
                            float lastLat = 0.0f;

                            while(st.hasMoreTokens()) {
                                String nextCoord = st.nextToken();

                                if(nextCoord.trim().equals(""))
                                    continue;

                                // Each token is an integer in hundredths of a degree; e.g.
                                // "LAT...LON 3950 10525 3940 10510" yields (39.5, -105.25) and
                                // (39.4, -105.1). A non-numeric token throws and the whole version
                                // is dropped by the catch below.
                                float nextNum =
                                    Integer.parseInt(nextCoord) / 100.0f;

                                ++coordCount;

                                if(coordCount % 2 == 1) {
                                    // This is a latitude.
                                    lastLat = nextNum;
                                }
                                else {
                                    // This is a longitude; west longitudes are
                                    // explicitly negative.

                                    coords.add(new LatLong(lastLat, -nextNum));
                                }
                            }
                        }
                    }

                    br.close();

                    // A polygon needs at least three vertices; with fewer, the problem is logged
                    // and this version is skipped.
                    if(coords.size() < 3)
                        throw new Exception(
                            "too few coordinates (" + coords.size() + ") found");
                }
                catch(Exception e) {
                    Logger.logProblem("Error while reading TXT data: " + e);

                    continue;
                }

                try {
                    db = dbf.newDocumentBuilder();

                    document = db.newDocument();
                }
                catch(Exception e) {
                    Logger.logProblem("XML document creation error: " + e);

                    continue;
                }

                insNoaa = document.createElement("INS-NOAA");

                // The document is first built with the first database's customer and user IDs, and
                // the submission loop replaces them for each database.
                String cid =
                    submitInfo.getCustomerID(databaseAddresses[0]);

                customerID = createElement(document, "CUSTOMERID", cid);

                insNoaa.appendChild(customerID);

                SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyyMMddHHmmss");

                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

                String dateString = sdf.format(new Date());

                // PLANID is the first two characters of the customer ID followed by a 14-digit GMT
                // timestamp running from year to second. It is built once, so every database
                // receives the same plan ID.
                insNoaa.appendChild(
                    createElement(
                        document,
                        "PLANID",
                        cid.substring(0, 2) + dateString));

                userID =
                    createElement(
                        document,
                        "USERID",
                        submitInfo.getUserID(databaseAddresses[0]));

                insNoaa.appendChild(userID);

                Element features = document.createElement("FEATURES");

                Element polygon = document.createElement("POLYGON");

                polygon.setAttribute("PRIORITY", "1");
                polygon.setAttribute("PRIORITY_POINT", "Center");
                polygon.setAttribute("RING_COUNT", "1");

                Element ring = document.createElement("RING");

                // The count is one more than the parsed points because the ring is closed by
                // repeating the first point; four parsed points give a POINT_COUNT of 5.
                ring.setAttribute("POINT_COUNT", Integer.toString(coords.size() + 1));

                for(int ii = 0; ii < coords.size(); ++ii) {
                    ring.appendChild(
                        createPointElement(document, (LatLong)(coords.get(ii))));
                }

                // Finally close the ring, by adding the first point again,
                // at the end.

                ring.appendChild(
                    createPointElement(document, (LatLong)(coords.get(0))));

                polygon.appendChild(ring);

                features.appendChild(polygon);

                insNoaa.appendChild(features);

                document.appendChild(insNoaa);

                // A copy of the built document is written to the logs directory as a record; a
                // failure here is only logged, and the submission still goes ahead.
                try {
                    Transformer transformer =
                        TransformerFactory.newInstance().newTransformer();

                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                    FileOutputStream fos = 
                        new FileOutputStream(
                            System.getProperty("fxc.home", "../..") +
                            "/fsl/data/logs/" +
                            "Reverse911.xml");

                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    DOMSource source = new DOMSource(document);
                    StreamResult result = new StreamResult(bos);

                    transformer.transform(source, result);

                    bos.close();
                }
                catch(Exception e) {
                    Logger.logProblem(
                        "Unable to output XML document to file for " +
                        "record purposes: " + e);
                }
            }
            else {
                try {
                    db = dbf.newDocumentBuilder();
                    // In XML mode the file must already be a complete INS-NOAA document; a parse
                    // failure skips this version.
                    document = db.parse(f);
                }
                catch(Exception e) {
                    Logger.logProblem("Error while reading XML data: " + e);
                    continue;
                }
            }

            // Collects the PLANID of each database send that got as far as writing the document;
            // they are written out together if any database succeeds.
            ArrayList planIDs = new ArrayList();

            // Becomes true once any database answers with a 2xx code; failures at other databases
            // don't clear it.
            boolean overallSuccess = false;

            for(int dbNum = 0; dbNum < databaseAddresses.length; ++dbNum) {
                StringBuffer resultInfo = new StringBuffer();

                if(sendDirect) {
                    Element c =
                        createElement(
                            document,
                            "CUSTOMERID",
                            submitInfo.getCustomerID(databaseAddresses[dbNum]));

                    // replaceChild needs the node that is currently in the tree, so the field is
                    // updated after each swap to let the next database replace it in turn.
                    insNoaa.replaceChild(c, customerID);

                    customerID = c;

                    Element u =
                        createElement(
                            document,
                            "USERID",
                            submitInfo.getUserID(databaseAddresses[dbNum]));

                    insNoaa.replaceChild(u, userID);

                    userID = u;
                }

                // These JVM-wide properties are set or cleared on every pass, so one database's
                // stores don't carry over to the next.
                if(submitInfo.getKeyStoreFile(databaseAddresses[dbNum]) != null) {
                    // Use a customer-specific key store.

                    System.setProperty(
                        "javax.net.ssl.keyStore",
                        submitInfo.getKeyStoreFile(
                            databaseAddresses[dbNum]).getPath());

                    System.setProperty(
                        "javax.net.ssl.keyStoreType",
                        submitInfo.getKeyStoreType(
                            databaseAddresses[dbNum]));

                    System.setProperty(
                        "javax.net.ssl.keyStorePassword",
                        submitInfo.getKeyStorePassword(
                            databaseAddresses[dbNum]));
                }
                else {
                    // Don't set any customer-specific key store.

                    System.clearProperty("javax.net.ssl.keyStore");
                    System.clearProperty("javax.net.ssl.keyStoreType");
                    System.clearProperty("javax.net.ssl.keyStorePassword");
                }

                if(submitInfo.getTrustStoreFile(databaseAddresses[dbNum]) != null) {
                    // Use a customer-specific trust store.

                    System.setProperty(
                        "javax.net.ssl.trustStore",
                        submitInfo.getTrustStoreFile(
                            databaseAddresses[dbNum]).getPath());

                    System.setProperty(
                        "javax.net.ssl.trustStoreType",
                        submitInfo.getTrustStoreType(
                            databaseAddresses[dbNum]));

                    System.setProperty(
                        "javax.net.ssl.trustStorePassword",
                        submitInfo.getTrustStorePassword(
                            databaseAddresses[dbNum]));
                }
                else {
                    // Don't set any customer-specific trust store.

                    System.clearProperty("javax.net.ssl.trustStore");
                    System.clearProperty("javax.net.ssl.trustStoreType");
                    System.clearProperty("javax.net.ssl.trustStorePassword");
                }

                HttpURLConnection connection;
                int responseCode;

                URL dbAddress = null;

                try {
                    // dbAddress is assigned inside the try so that the error message below can
                    // name the database that failed.
                    dbAddress = databaseAddresses[dbNum];

                    connection =
                        (HttpURLConnection)(dbAddress.openConnection());

                    // The default SSL context is made once, from the stores
                    // of the first database; each database gets its own.

                    if(connection instanceof HttpsURLConnection)
                        ((HttpsURLConnection)connection).setSSLSocketFactory(
                            createSocketFactory(submitInfo, dbAddress));

                    connection.setRequestProperty("CONTENT-TYPE", "text/xml");

                    // Enabling output and then asking for the output stream makes
                    // HttpURLConnection send the body as a POST.
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();

                    Transformer transformer =
                        TransformerFactory.newInstance().newTransformer();

                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");

                    DOMSource source = new DOMSource(document);
                    StreamResult result = new StreamResult(os);

                    // The document is serialised, indented, straight onto the request body.
                    transformer.transform(source, result);

                    NodeList nl = document.getElementsByTagName("INS-NOAA");

                    if(nl == null || nl.getLength() < 1) {
                        throw new Exception(
                            "Unexpected XML file; no elements match tag" +
                            " \"INS-NOAA\".");
                    }

                    // The plan ID is read back from the document that was sent, so XML mode, where
                    // the document came from the file, is handled the same way; the expected shape
                    // is INS-NOAA, then PLANID, then its text.
                    nl = ((Element)(nl.item(0))).getElementsByTagName("PLANID");

                    if(nl == null || nl.getLength() < 1) {
                        throw new Exception(
                            "Unexpected XML file; no elements match tag" +
                            " \"PLANID\".");
                    }

                    nl = ((Element)(nl.item(0))).getChildNodes();

                    if(nl == null || nl.getLength() < 1) {
                        throw new Exception(
                            "Unexpected XML file; no value for tag" +
                            " \"PLANID\".");
                    }

                    // The plan ID is recorded after the request body is written but before the
                    // reply is read, so a later failure still leaves it in the list.
                    planIDs.add(((Text)(nl.item(0))).getNodeValue());

                    // Getting the input stream completes the request and waits for the reply; an
                    // HTTP error status raises an IOException that lands in the catch below.
                    InputStream is = connection.getInputStream();

                    Document response = dbf.newDocumentBuilder().parse(is);

                    os.close();

                    is.close();

                    NodeList responseList =
                        response.getElementsByTagName("INS-NOAA");

                    if(responseList == null || responseList.getLength() < 1) {
                        throw new Exception(
                            "Unexpected result received from server; no " +
                            "elements match tag \"INS-NOAA\".");
                    }

                    NodeList results =
                        ((Element)(responseList.item(0))).
                        getElementsByTagName("RESULT");

                    if(results == null || results.getLength() < 1) {
                        throw new Exception(
                            "Unexpected result received from server; no " +
                            "elements match tag \"RESULT\".");
                    }

                    Element result_ = (Element)(results.item(0));

                    // CODE must be an integer attribute; a missing or non-numeric value throws
                    // NumberFormatException, and the database counts as failed.
                    responseCode = Integer.parseInt(result_.getAttribute("CODE"));

                    NodeList resultChildren = result_.getChildNodes();

                    // The RESULT element's child node values are joined into the message; e.g. the
                    // text "Accepted" with CODE 200 gives "Accepted (code 200)".
                    for(int ii = 0; ii < resultChildren.getLength(); ++ii)
                        resultInfo.append(resultChildren.item(ii).getNodeValue());

                    resultInfo.append(" (code ");
                    resultInfo.append(responseCode);
                    resultInfo.append(")");
                }
                catch(Exception e) {
                    Logger.logProblem(
                        "Error while trying to send document to Reverse-911 " +
                        "database at " + dbAddress + ".  This probably means " +
                        "that the database server regards this client as " +
                        "unauthorized.  The error that occurred was: " + e);

                    // A failed database leaves overallSuccess unchanged, and the remaining
                    // databases are still tried.
                    continue;
                }

                Logger.logVerbose(
                    "The result of the database submission attempt to " +
                    dbAddress + " was: " + resultInfo.toString());

                // Only codes from 200 to 299 count as success.
                overallSuccess |= (responseCode >= 200 && responseCode < 300);
            }

            if(overallSuccess) {
                try {
                    // Write out the plan ID file, to indicate success.

                    File stateFile =
                        new File(
                            System.getProperty("fxc.home", "../..") +
                            "/fsl/data/state/" +
                            "Reverse911PlanID.txt");

                    // The plan ID file is overwritten with one ID per line, in database order.
                    FileWriter fw = new FileWriter(stateFile);

                    for(int ii = 0; ii < planIDs.size(); ++ii)
                        fw.write((String)planIDs.get(ii) + "\n");
                        
                    fw.flush();
                    fw.close();
                }
                catch(Exception e) {
                    Logger.logProblem(
                        "Unable to write out plan ID file to " +
                        "indicate success of submission: " + e);
                }

                try {
                    // Write out the sound trigger file.

                    File soundFile =
                        new File(
                            System.getProperty("fxc.home", "../..") +
                            "/fsl/linux/soundTrigger");

                    // The trigger file holding "Bell" is written only when at least one database
                    // succeeded.
                    FileWriter fw = new FileWriter(soundFile);
                    fw.write("Bell\n");
                    fw.flush();
                    fw.close();
                }
                catch(Exception e) {
                    Logger.logBug("Error writing sound trigger file.", e);
                }
            }
        }
    }

    /**
     * Returns a socket factory that uses the key and trust stores of the
     * database, or the default trust where the database names none.
     */
    private static SSLSocketFactory
    createSocketFactory(Reverse911SubmitInfo submitInfo, URL database)
        throws Exception {
        // The same key store password is used both to load the key store and to unlock the keys
        // inside it.
        String password = submitInfo.getKeyStorePassword(database);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());

        // When no key store file is configured, loadStore returns null, and that null is passed on
        // as the key store.
        keyManagers.init(
            loadStore(submitInfo.getKeyStoreFile(database),
                      submitInfo.getKeyStoreType(database), password),
            password == null ? null : password.toCharArray());

        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());

        // Trust material comes from the database's own trust store when one is configured.
        trustManagers.init(
            loadStore(submitInfo.getTrustStoreFile(database),
                      submitInfo.getTrustStoreType(database),
                      submitInfo.getTrustStorePassword(database)));

        // A new TLS context is made for each database, so each connection carries only that
        // database's credentials; the null third argument selects the default source of
        // randomness.
        SSLContext context = SSLContext.getInstance("TLS");

        context.init(keyManagers.getKeyManagers(),
                     trustManagers.getTrustManagers(), null);

        return context.getSocketFactory();
    }

    private static KeyStore
    loadStore(File file, String type, String password) throws Exception {
        // A null file means the database names no store, which is signalled by returning null
        // rather than an empty store.
        if(file == null)
            return null;

        KeyStore store = KeyStore.getInstance(type);
        FileInputStream in = new FileInputStream(file);

        // A null password loads the store without checking its integrity; the stream is closed
        // only after a successful load.
        store.load(in, password == null ? null : password.toCharArray());
        in.close();

        return store;
    }

    private static Element
    createElement(Document doc, String elementName, String value) {
        // The value becomes a single text child, so special characters are escaped on output
        // rather than read as markup.
        Element result = doc.createElement(elementName);
        result.appendChild(doc.createTextNode(value));

        return result;
    }

    private static Element
    createPointElement(Document doc, LatLong latLong) {
        Element point = doc.createElement("POINT");

        // X carries the longitude and Y the latitude, each with six decimals; lat 39.5 and lon
        // -105.25 give Y "39.500000" and X "-105.250000".
        DecimalFormat latLonFormat = new DecimalFormat("0.000000");

        point.setAttribute("X", latLonFormat.format(latLong.lon));
        point.setAttribute("Y", latLonFormat.format(latLong.lat));

        return point;
    }
}
