/*
 * Builds XML documents from the glyphs of a scribble drawing and writes them out in four ways: a
 * KMZ archive, a CAP record, a plain polygon file, and a submission to one or more remote
 * databases. Every entry point first takes the drawing's lock and picks the glyphs that
 * isGlyphShowingInFrame accepts for a frame, so the rest of the work runs outside the lock. The
 * KMZ path works on every frame and lets each glyph add its own KML elements. The other paths work
 * only on closed Path glyphs in one frame, and each closed path becomes a point ring through
 * createPointElement. Failures are logged through Logger and reported to the ScribbleClientUser as
 * a dialog or status text, and the method then returns or skips to the next step.
 */
package fsl.tools.scribble;

import fsl.broadcast.BroadcastItem;
import fsl.gui.ChoiceContent;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.Path;
import fsl.util.Logger;
import fsl.util.Reverse911SubmitInfo;

import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Facilitates saving polygons as XML data.
 *
 */
public class XMLWriter {


    /**
     * The namespace for KML output.
     */
    private static final String KML_NAMESPACE = "http://www.opengis.net/kml/2.2";



    
    /**
     * Saves the drawing as a KMZ file.
     *
     * @param availableKMZFile  A file selected by the user in which to
     *                          put the KMZ data.  If null, the KMZ data
     *                          will be put in a preset location on disk.
     * @param drawing           The list of items to convert to KMZ.
     * @param numFrames         The maximum frame number.
     */
    public static void saveAsKMZ(File availableKMZFile,
            ArrayList<BroadcastItem> drawing, int numFrames,
            Graphics coordinateSystem, ScribbleCoordConverter converter,
            ScribbleClientUser user) {
        
        // The DOM document is created first, because every glyph's toKMZ call below needs it to
        // create its elements; if this fails there is nothing to write, so the method ends here.
        DocumentBuilderFactory documentBuilderFactory
                = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        Document document = null;
        try {
            document = documentBuilderFactory.newDocumentBuilder()
                    .newDocument();
        }
        catch (Exception e) {
            Logger.logProblem("XML document creation error: " + e);
            user.showMessageDialog("The KML data could not be created; "
                    + "see the log for details.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        //
        // Create an ArrayList for each frame on which glyphs will
        // reside.
        //
        ArrayList<Element> elements;
        // Index n of this list holds the elements for frame n, and folders are later emitted in
        // the same order; with numFrames of 0 the list stays empty, so no folders and no glyphs
        // are exported.
        ArrayList<ArrayList<Element>> framedElements
                = new ArrayList<ArrayList<Element>>();
        for (int frame = 0; frame < numFrames; frame++) {
            elements = new ArrayList<Element>();
            framedElements.add(elements);
        }

        //
        // Put all of the glyphs into the appropriate ArrayLists.
        //
        HashMap<String, Element> styleElements
                = new HashMap<String, Element>();
        // Shared with every toKMZ call: glyphs add their style elements to the map under a string
        // key, so glyphs that produce the same key share one style entry, and they add any files
        // they need to the set so those files can be zipped with the KML.
        HashSet<File> filePaths = new HashSet<File>();
        // The lock is held for the whole scan so the drawing cannot change while glyphs are read;
        // toKMZ is called under this lock as well.
        synchronized (drawing) {
            for (int g = 0; g < drawing.size(); g++) {
                // A glyph assigned to ALL_FRAMES passes the check for every frame, so toKMZ runs
                // once per frame and the glyph appears in each frame's folder.
                for (int frame = 0; frame < numFrames; frame++)
                    if (isGlyphShowingInFrame((Glyph)drawing.get(g), frame))
                        ((Glyph)drawing.get(g)).toKMZ(document,
                                framedElements.get(frame), styleElements,
                                filePaths, coordinateSystem, converter);
            }
        }

        //
        // Create basic structure of KML document.
        //
        Element rootElement = document.createElement("kml");
        // The namespace is set as a plain xmlns attribute on the root, so every KML element
        // created without a namespace still lands in the KML namespace when serialized.
        rootElement.setAttribute("xmlns", KML_NAMESPACE);
        Element documentElement = document.createElement("Document");
        rootElement.appendChild(documentElement);

        //
        // Create styles.
        //
        Object thisKey;
        // Styles are appended before the folders so they appear at the top of the Document
        // element; their order follows the HashMap and is not defined.
        Iterator itor = styleElements.keySet().iterator();
        while (itor.hasNext()) {
            thisKey = itor.next();
            documentElement.appendChild(styleElements.get(thisKey));
        }

        //
        // Create the folders.
        //
        for (int n = 0; n < framedElements.size(); n++) {
            // Each frame becomes one Folder, including frames that received no glyph elements, so
            // every frame keeps a folder even when it is empty.
            Element child = document.createElement("Folder");
            // Folder names count from one, so frame index 0 is named "Frame 1".
            child.appendChild(createElement(document,
                    "name", new String("Frame " + (n + 1))));
            elements = framedElements.get(n);
            for (int g = 0; g < elements.size(); g++) {
                child.appendChild(elements.get(g));
            }
            documentElement.appendChild(child);
        }

        //
        // Finish putting together the XML structure.
        //
        document.appendChild(rootElement);

        //
        // Write the KML file.
        //
        File kmlFile = null;
        try {
            Transformer transformer = javax.xml.transform.TransformerFactory
                    .newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The KML is first written to a temporary file, so it can be added to the archive by
            // file path like any other entry in filePaths.
            kmlFile = File.createTempFile("FXCDrawing", ".kml");
            BufferedOutputStream outputStream = new BufferedOutputStream(
                    new java.io.FileOutputStream(kmlFile));
            transformer.transform(new DOMSource(document),
                    new StreamResult(outputStream));
            outputStream.close();

            //
            // Also write out a copy of what was produced.
            //
            File kmzFile = availableKMZFile;
            // With no file chosen by the user, the archive goes to a fixed path under the fxc.home
            // property, which defaults to three directories up.
            if (kmzFile == null) {
                kmzFile = new File(System.getProperty("fxc.home",
                        "../../..") + "/fsl/data/depictables/dgm/"
                        + "GraphiCast.kmz");
            }
            // The KML copy takes the archive path with its extension swapped, so a chosen file
            // ".../storm.kmz" also gets ".../storm.kml" beside it.
            String gcStartPath = kmzFile.toString().substring(0,
                    (kmzFile.toString().lastIndexOf(".")));
            File kmlCopyFile = new File(gcStartPath + ".kml");
            outputStream = new BufferedOutputStream(
                    new java.io.FileOutputStream(kmlCopyFile));
            transformer.transform(new DOMSource(document),
                    new StreamResult(outputStream));
            outputStream.close();

            // The temporary KML is added only after both writes succeed, so the zip loop below
            // packs it together with the files the glyphs registered.
            filePaths.add(kmlFile);
        }
        catch (Exception e) {
            Logger.logProblem("Unable to output KML document to file in the "
                    + "process of creating the KMZ file: " + e);
            user.displayStatusText(
                    "Unable to save drawing as KMZ", 15);
            return;
        }

        //
        // Now create a KMZ file which contains the KML file.
        //
        try {
            FileOutputStream outputStream;
            // The target is resolved again the same way as in the block above, so the archive
            // lands beside the KML copy.
            File kmzFile = availableKMZFile;
            if (kmzFile == null) {
                kmzFile = new File(System.getProperty("fxc.home",
                        "../../..") + "/fsl/data/depictables/dgm/"
                        + "GraphiCast.kmz");
            }
            outputStream = new FileOutputStream(kmzFile);
            ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(outputStream));
            // Files are copied in 2048-byte chunks, and each read writes only the count it
            // returned, so the last partial chunk is not padded.
            byte[] buffer = new byte[2048];
            FileInputStream inputStream;
            BufferedInputStream source;
            int count;
            File thisFile;
            // Entries come out in HashSet order, which is not defined, so the KML is not
            // guaranteed to be the first entry in the archive.
            Iterator fileItor = filePaths.iterator();
            while (fileItor.hasNext()) {
                thisFile = (File)fileItor.next();
                inputStream = new FileInputStream(thisFile);
                source = new BufferedInputStream(inputStream, 2048);
                // Entries are named by bare file name with no directories, so every file sits at
                // the top level of the archive; two files sharing a name make putNextEntry throw,
                // which ends up in the catch below.
                zip.putNextEntry(new ZipEntry(thisFile.getName()));
                while ((count = source.read(buffer, 0, 2048)) != -1) {
                    zip.write(buffer, 0, count);
                }
                source.close();
            }
            // Closing the zip stream writes the archive's central directory and closes the file
            // stream beneath it; without this the KMZ would be unreadable.
            zip.close();
            user.displayStatusText(
                    "KMZ file stored in " + kmzFile.getParent(), 10);
        }
        catch (Exception e) {
            Logger.logProblem("Unable to output KMZ file: " + e);
            user.displayStatusText(
                    "Unable to save drawing as KMZ", 15);
        }

        //
        // Finally, clean up temp files produced during the creation of the
        // KMZ file.
        //
        try {
            // kmlFile is never null here, because a failed KML write returns before this point;
            // its parent folder identifies which entries were temporary files.
            File tempDirectory = kmlFile.getParentFile();
            Iterator fileItor = filePaths.iterator();
            Object thisFile;
            while (fileItor.hasNext()) {
                thisFile = fileItor.next();
                // Only files in the temp folder are deleted, so files that glyphs registered from
                // other places on disk stay where they are.
                if (tempDirectory.equals(((File)thisFile).getParentFile())) {
                    try {
                        ((File)thisFile).delete();
                    }
                    catch (Exception e) {
                        Logger.logProblem("Unable to delete temp file "
                                + thisFile + ": " + e);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.logProblem("Unable to delete temporary files used in the "
                    + "process of creating the KMZ file: " + e);
        }
    }



    /**
     * Outputs the polygons in the current temporary drawing to
     * a CAP XML file for record purposes.
     *
     * @param drawing           The drawing at hand.
     * @param currentFrame      The current frame.
     */
    public static void saveAsCAP(ArrayList<BroadcastItem> drawing,
            int currentFrame, ScribbleClientUser user) {
        
        //
        // Get the polygons in the drawing and see how many we have.
        //
        boolean warningIssued = false;
        // Polygons are cloned while the lock is held, so the dialog and document building below
        // use copies that later edits to the drawing cannot change.
        ArrayList<Path> polygons = new ArrayList<Path>();
        int numPolygons = 0;
        synchronized (drawing) {
            for (int g = 0; g < drawing.size(); g++) {
                if (isGlyphShowingInFrame((Glyph)drawing.get(g), currentFrame)
                        && (drawing.get(g) instanceof Path) && (
                        ((Path)drawing.get(g)).isClosed())) {
                    // A closed path with fewer than three points cannot enclose an area, so it is
                    // left out and only flagged for the warning shown after the scan.
                    if (((Path)drawing.get(g)).getPoints().size() < 3) {
                        warningIssued = true;
                    }
                    else {
                        polygons.add(
                                (Path)((Path)drawing.get(g)).clone());
                        numPolygons++;
                    }
                }
            }
        }

        //
        // Make sure there are enough polygons to write out.
        //
        if (polygons.size() == 0) {
            // This check runs before the warning, so a drawing whose only closed paths are too
            // short gets this message alone and not the warning as well.
            user.showMessageDialog("The current drawing does not contain a "
                    + "polygon with three or more points; there is nothing "
                    + "to be saved.", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (warningIssued) {
            user.showMessageDialog("The current drawing contains at least one "
                    + "polygon with less than three points, which will be "
                    + "ignored for the generation of this message.",
                    JOptionPane.WARNING_MESSAGE);
        }

        //
        // Prompt the user for information needed to complete the message.
        //
        CAPContent contentPanel = new CAPContent(polygons, user);
        // CAPContent receives the polygon copies and the user, and builds the document from what
        // the user enters; cancelling the dialog ends the save with nothing written.
        if (!user.getUserInputViaDialog("Create CAP Message", contentPanel)) {
            return;
        }
        // The finished document is taken from the panel only after the dialog returns true, so it
        // reflects the user's final input.
        Document document = contentPanel.getDocument();

        //
        // Writing out the CAP XML message for record purposes.
        //
        try {
            Transformer transformer = javax.xml.transform.TransformerFactory
                    .newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount", "2");
            // The file name comes from Date.toString with spaces and colons turned into hyphens,
            // so the name holds no characters that are invalid on common file systems; two saves
            // within the same second write to the same file.
            BufferedOutputStream outputStream = new BufferedOutputStream(
                    new java.io.FileOutputStream(
                    System.getProperty("fxc.home", "../..") + "/fsl/data/logs/"
                    + "CAP_" + new Date().toString().replace(" ", "-").replace(
                    ":", "-") + ".xml"));
            transformer.transform(new DOMSource(document),
                                  new StreamResult(outputStream));
            outputStream.close();
        }
        catch (Exception e) {
            Logger.logProblem("Unable to output XML document to file for "
                    + "record purposes: " + e);
            user.showMessageDialog("The XML data could not be created; "
                    + "see the log for details.", JOptionPane.ERROR_MESSAGE);
        }
    }



    /**
     * Outputs the polygons in the current temporary drawing to
     * an XML file, adhering as closely as possible to the ENSCO
     * standard.
     *
     * @param drawing           The drawing at hand.
     * @param currentFrame      The current frame.
     */
    public static void saveAsENSCO(ArrayList<BroadcastItem> drawing,
            int currentFrame, ScribbleClientUser user) {
        
        //
        // Get the polygons in the drawing and see how many we have.
        //
        ArrayList<Path> enscoPolygons = new ArrayList<Path>();
        // Unlike the CAP path, closed paths are kept whatever their point count, so a ring can
        // hold only one or two points.
        int numEnscoPolygons = 0;
        synchronized (drawing) {
            for (int g = 0; g < drawing.size(); g++) {
                if (isGlyphShowingInFrame((Glyph)drawing.get(g), currentFrame)
                        && (drawing.get(g) instanceof Path) && (
                        ((Path)drawing.get(g)).isClosed())) {
                    // Clones are taken under the lock, so the color and points read below cannot
                    // change while the document is built.
                    enscoPolygons.add((Path)((Path)drawing.get(g)).clone());
                    numEnscoPolygons++;
                }
            }
        }

        //
        // Make sure there are enough polygons to write out.
        //
        if (enscoPolygons.size() == 0) {
            // Only closed paths showing in currentFrame count here, so open lines or shapes in
            // other frames still lead to this message.
            user.showMessageDialog("The current drawing does not contain a "
                    + "polygon; there is nothing to be saved.",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        //
        // Create a Document for the output.
        //
        DocumentBuilderFactory documentBuilderFactory
                = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        Document document = null;
        try {
            document = documentBuilderFactory.newDocumentBuilder()
                    .newDocument();
        }
        catch (Exception e) {
            Logger.logProblem("XML document creation error: " + e);
            user.showMessageDialog("The XML data could not be created; "
                    + "see the log for details.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        //
        // Begin putting together the XML structure.  First, write the
        // "general" portion of the message.
        //
        Element rootElement = document.createElement("GENERAL");
        String thisString;
        // The customer ID is a fixed value here, while the database submission path reads it per
        // database from its submit info.
        thisString = "NOAA";
        rootElement.appendChild(createElement(document, "CUSTOMERID",
                thisString));
        thisString = "ID";
        SimpleDateFormat dateFormat
                = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The plan ID is the first two characters of the prefix followed by the current GMT time
        // as 14 digits, giving a 16-character ID that is unique per second.
        thisString = thisString.substring(0, 2) + dateFormat.format(
                new Date());
        rootElement.appendChild(createElement(document, "PLANID",
                thisString));
        thisString = "FXC";
        rootElement.appendChild(createElement(document, "USERID",
                thisString));

        //
        // Next, write the features.
        //
        Element branchElement;
        Element sibling;
        // All rings are grouped under a single FEATURES element, which becomes a child of the
        // root.
        Element thirdGeneration = document.createElement("FEATURES");
        sibling = null;
        int colorVal1;
        int colorVal2;
        int colorVal3;
        // The loop covers only the polygons that passed the scan above, since numEnscoPolygons
        // counts exactly what was added to the list.
        for (int p = 0; p < numEnscoPolygons; p++) {
            branchElement = document.createElement("RING");
            colorVal1 = enscoPolygons.get(p).getColor().getRed();
            colorVal2 = enscoPolygons.get(p).getColor().getGreen();
            colorVal3 = enscoPolygons.get(p).getColor().getBlue();
            // Exact RGB matches map to names, and the order of the tests matters: (255,255,255)
            // must be tested as WHITE before the equal-channel GRAY test catches it, and (0,0,0)
            // falls through to GRAY.
            if (colorVal1 == 255 && colorVal2 == 0 && colorVal3 == 0) {
                thisString = "RED";
            }
            else if (colorVal1 == 255 && colorVal2 == 255
                    && colorVal3 == 0) {
                thisString = "YELLOW";
            }
            else if (colorVal1 == 0 && colorVal2 == 255
                    && colorVal3 == 0) {
                thisString = "GREEN (TRUE)";
            }
            else if (colorVal1 == 101 && colorVal2 == 167
                    && colorVal3 == 50) {
                thisString = "GREEN";
            }
            else if (colorVal1 == 0 && colorVal2 == 0
                    && colorVal3 == 255) {
                thisString = "BLUE";
            }
            else if (colorVal1 == 255 && colorVal2 == 255
                    && colorVal3 == 255) {
                thisString = "WHITE";
            }
            else if (colorVal1 == colorVal2
                    && colorVal2 == colorVal3) {
                // Any other color whose three channels are equal, such as (128,128,128), is
                // reported as GRAY.
                thisString = "GRAY";
            }
            else {
                // Colors without a name are written as their raw channels, for example (10,20,30)
                // gives "10:20:30".
                thisString = colorVal1 + ":" + colorVal2 + ":"
                        + colorVal3;
            }
            branchElement.setAttribute("PRIORITY", thisString);
            branchElement.setAttribute("PRIORITY_POINT", "NONE");
            branchElement.setAttribute("RING_COUNT", "1");
            sibling = document.createElement("POLYGON");
            // The count includes the first point repeated at the end to close the ring, so a
            // 4-point path reports 5 POINT children.
            sibling.setAttribute("POINT_COUNT", Integer.toString(
                    enscoPolygons.get(p).getNumPoints() + 1));
            for (int i = 0; i < enscoPolygons.get(p)
                    .getNumPoints(); i++) {
                sibling.appendChild(createPointElement(document,
                        enscoPolygons.get(p).getPoint(i)));
            }
            // Appending point 0 again makes the ring's last point equal its first, which is how
            // the ring is closed in this output.
            sibling.appendChild(createPointElement(document,
                    enscoPolygons.get(p).getPoint(0)));
            branchElement.appendChild(sibling);
            thirdGeneration.appendChild(branchElement);
        }
        rootElement.appendChild(thirdGeneration);

        //
        // Finish putting together the XML structure.
        //
        document.appendChild(rootElement);

        //
        // Write the XML file.
        //
        try {
            Transformer transformer = javax.xml.transform.TransformerFactory
                    .newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The file name is asked for only after the document is complete; the name is put
            // under the logs folder with ".xml" added.
            thisString = user.getUserString("Save As",
                    "Specify file name:", "");
            // A null answer, as when the prompt is cancelled, skips the write silently with no
            // status message.
            if (thisString != null) {
                BufferedOutputStream outputStream
                        = new BufferedOutputStream(
                        new java.io.FileOutputStream(
                        System.getProperty("fxc.home", "../..")
                        + "/fsl/data/logs/" + thisString + ".xml"));
                transformer.transform(new DOMSource(document),
                                      new StreamResult(outputStream));
                outputStream.close();
                user.displayStatusText("Polygons saved as XML", 15);
            }
        }
        catch (Exception e) {
            Logger.logProblem("Unable to output XML document to file for "
                    + "record purposes: " + e);
            user.displayStatusText(
                    "Unable to save polygons as XML", 15);
        }
    }



    /**
     * Outputs the polygons in the current temporary drawing to
     * the Reverse911 database(s).
     *
     * @param drawing           The drawing at hand.
     * @param currentFrame      The current frame.
     */
    public static void saveAsReverse911XML(ArrayList<BroadcastItem> drawing,
            int currentFrame, ScribbleClientUser user) {

        //
        // See whether we are indeed going to submit data.
        //
        String temp = System.getProperty("fxc.reverse911.submit");
        // Submission is on unless the property is set to "no", ignoring case and surrounding
        // spaces, so " No " disables it while an unset property enables it.
        boolean actuallySubmit = (temp == null
                || !temp.trim().toLowerCase().equals("no"));

        //
        // See whether we will actually be able to submit anywhere.
        //
        Reverse911SubmitInfo submitInfo
                = Reverse911SubmitInfo.getReverse911SubmitInfo();
        // The database list is checked even when submission is disabled, because the first
        // database's IDs are needed to build the document in either mode.
        URL[] databaseURLs = submitInfo.getDatabaseAddresses();
        if (databaseURLs == null || databaseURLs.length == 0) {
            Logger.logProblem("No databases to which to submit Reverse 911 "
                    + "information have been found; because of this, no XML "
                    + "document will be created.");
            user.showMessageDialog("The Reverse-911 data could not be updated; "
                    + "see the log for details.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        //
        // Get the first polygon in the drawing.
        //
        String thisString;
        Path thisPolygon = null;
        synchronized (drawing) {
            // The loop stops at the first closed path showing in the frame, so only one polygon is
            // ever sent, no matter how many the drawing holds.
            for (int g = 0; g < drawing.size(); g++) {
                if (isGlyphShowingInFrame((Glyph)drawing.get(g), currentFrame)
                        && (drawing.get(g) instanceof Path) && (
                        ((Path)drawing.get(g)).isClosed())) {
                    // A clone is kept so the rest of the method, including the long wait for
                    // responses, does not depend on the live drawing or hold its lock.
                    thisPolygon = (Path)((Path)drawing.get(g)).clone();
                    break;
                }
            }
        }

        //
        // Make sure there is a polygon to write out.
        //
        if (thisPolygon == null) {
            user.showMessageDialog("The current drawing does not contain a "
                    + "polygon; there is nothing to be saved.",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        //
        // Prompt the user for information needed to complete the message.
        //
        String[] priorityPointOptions = {"Middle of North", "Middle of South",
                "Middle of East", "Middle of West", "Northeast Corner",
                "Northwest Corner", "Southeast Corner", "Southwest Corner",
                "Center", "Inverse Center"};
        // The default has to be one of the options listed above so that the choice panel can
        // preselect it.
        String defaultPriorityPoint = "Center";
        ChoiceContent contentPanel
                     = new ChoiceContent(priorityPointOptions,
                defaultPriorityPoint, false);
        // Cancelling the choice ends the method before any document or file is produced.
        if (!user.getUserInputViaDialog("Choose Priority Point", contentPanel)) {
            return;
        }
        String priorityPoint = contentPanel.getChoice();

        //
        // Determine how many times we should check for a response, and how
        // frequenty (if response verification is enabled).  This takes a
        // bit over 15 seconds.
        //
        final int SUBMISSION_CHECKS = 15;
        final int SUBMISSION_WAIT = 1000;
        String planID;
        // Zero is used when the response file cannot be read; since File.lastModified returns 0
        // for a missing file, a file that is still missing never counts as newer.
        long lastTimeStamp = 0;
        File responseFile = new File(System.getProperty("fxc.home", "../..")
                + "/fsl/data/state/Reverse911PlanID.txt");
        if (!actuallySubmit) {
            try {
                // The timestamp is taken before the request file is written, so any later update
                // to the response file counts as a reply to this request.
                lastTimeStamp = responseFile.lastModified();
            }
            catch (Exception e) {
            }
        }

        //
        // Create a Document for which we can write out the data as XML.
        //
        DocumentBuilderFactory documentBuilderFactory
                = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        Document document = null;
        try {
            document = documentBuilderFactory.newDocumentBuilder()
                    .newDocument();
        }
        catch (Exception e) {
            Logger.logProblem("XML document creation error: " + e);
            user.showMessageDialog("The Reverse-911 data could not be updated; "
                    + "see the log for details.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        //
        // Begin putting together the XML structure.  First, write the
        // rootElement of the message.
        //
        Element rootElement = document.createElement("INS-NOAA");

        Element customerElement;
        // Both IDs come from the first database to start with; the submit loop replaces them for
        // each database in turn.
        thisString = submitInfo.getCustomerID(databaseURLs[0]);
        customerElement = createElement(document, "CUSTOMERID", thisString);
        rootElement.appendChild(customerElement);

        SimpleDateFormat dateFormat
                = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The plan ID joins the first two characters of that customer ID with the GMT time as 14
        // digits; in the disabled mode it is the value the response file must match.
        planID = thisString.substring(0, 2) + dateFormat.format(
                new Date());
        rootElement.appendChild(createElement(document, "PLANID",
                planID));

        Element userElement;
        thisString = submitInfo.getUserID(databaseURLs[0]);
        userElement = createElement(document, "USERID",
                thisString);
        rootElement.appendChild(userElement);

        //
        // Next, write the features.
        //
        Element thirdGeneration = document.createElement("FEATURES");
        Element branchElement = document.createElement("POLYGON");
        // Unlike the plain polygon output, here POLYGON wraps RING, the priority is fixed at "1"
        // and the priority point is the user's choice.
        branchElement.setAttribute("PRIORITY", "1");
        branchElement.setAttribute("PRIORITY_POINT", priorityPoint);
        branchElement.setAttribute("RING_COUNT", "1");
        Element sibling = document.createElement("RING");
        // As in the other polygon output, the count adds one for the first point repeated below to
        // close the ring.
        sibling.setAttribute("POINT_COUNT", Integer.toString(
                thisPolygon.getNumPoints() + 1));
        for (int i = 0; i < thisPolygon.getNumPoints(); i++) {
            sibling.appendChild(createPointElement(document,
                    thisPolygon.getPoint(i)));
        }
        sibling.appendChild(createPointElement(document,
                thisPolygon.getPoint(0)));
        branchElement.appendChild(sibling);
        thirdGeneration.appendChild(branchElement);
        rootElement.appendChild(thirdGeneration);

        //
        // Finish putting together the XML structure.
        //
        document.appendChild(rootElement);

        //
        // If we will not actually be submitting, write out an XML file to
        // the state directory, where the Reverse-911 forwarder watches for it.
        //
        if (!actuallySubmit) {
            try {
                Transformer transformer
                        = javax.xml.transform.TransformerFactory.newInstance()
                        .newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                BufferedOutputStream outputStream
                        = new BufferedOutputStream(
                        new java.io.FileOutputStream(
                        System.getProperty("fxc.home", "../..") + "/fsl/data/"
                        + "state" + "/" + "Reverse911.xml"));
                transformer.transform(new DOMSource(document),
                                      new StreamResult(outputStream));
                outputStream.close();
            }
            catch (Exception e) {
                Logger.logProblem("Unable to output XML document to file for "
                        + "record purposes: " + e);
            }
        }

        //
        // Prepare to collect the results of the submission.
        //
        StringBuffer resultMessage = new StringBuffer();
        ArrayList<String> resultStrings = new ArrayList<String>();

        //
        // If actual submission is disabled, give it a short time in
        // which to write out the file with verification information,
        // and then read in that value to report success or failure.
        //
        if (!actuallySubmit) {
            // The response code is only ever 0 or 200: 200 means a response file with a matching
            // plan ID was found within the wait.
            int responseCode = 0;
            for (int d = 0; d < SUBMISSION_CHECKS; d++) {
                try {
                    Thread.currentThread().sleep(SUBMISSION_WAIT);
                }
                catch (Exception e) {
                    Logger.logBug("Sleep interrupted.", e);
                }
                // Starting from the old timestamp means a failed lastModified call leaves the file
                // looking unchanged, so no read is attempted in that round.
                long newTimeStamp = lastTimeStamp;
                try {
                    newTimeStamp = responseFile.lastModified();
                }
                catch (Exception e) {
                    //
                    // This probably just means it does not exist.
                    //
                }
                // A newer timestamp alone is not enough, because the first line must also match
                // this plan ID, so an update written for an older request is ignored and polling
                // goes on.
                if (newTimeStamp > lastTimeStamp) {
                    try {
                        BufferedReader reader = new BufferedReader(
                                new java.io.FileReader(responseFile));
                        // Only the first line is compared; an empty file makes readLine return
                        // null, which is caught and logged below, and polling then continues.
                        thisString = reader.readLine().trim();
                        reader.close();
                        if (thisString.equals(planID)) {
                            responseCode = 200;
                            break;
                        }
                    }
                    catch (Exception e) {
                        Logger.logBug("Unable to read file.", e);
                    }
                }
            }
            // After 15 one-second checks with no match, the submission is reported as failed, even
            // if the reply comes later.
            if (responseCode == 200) {
                resultMessage.append(
                        "Submission appears to have executed successfully.");
            }
            else {
                resultMessage.append(
                        "Submission appears to have encountered an error "
                        + "and did not complete successfully.");
            }
            user.displayStatusText(resultMessage.toString(), 10);
        }

        //
        // Otherwise, write the XML to a file and submit it to each
        // database.
        //
        else {
            Process auxProcess;
            BufferedReader processReader;
            // Each database is handled on its own: a failure writing the file or running the
            // process logs the problem and moves on to the next database.
            for (int d = 0; d < databaseURLs.length; d++) {

                //
                // Adjust the customer ID and user ID according to which
                // database will get this data.
                //
                Element newCustomerElement = createElement(document,
                        "CUSTOMERID", submitInfo.getCustomerID(databaseURLs[d]));
                // replaceChild needs the element that is currently attached, so the reference is
                // updated after each swap; otherwise the second database's replacement would fail
                // to find the old node.
                rootElement.replaceChild(newCustomerElement, customerElement);
                customerElement = newCustomerElement;
                Element newUserElement = createElement(document, "USERID",
                        submitInfo.getUserID(databaseURLs[d]));
                rootElement.replaceChild(newUserElement, userElement);
                userElement = newUserElement;

                //
                // Write the file.
                //
                String tempFile = System.getProperty("fxc.home", "../..")
                        + "/fsl/data/logs/Reverse911.xml";
                // The same file is overwritten for each database, which works only because the
                // process below has been waited for before the next pass rewrites it.
                try {
                    Transformer transformer
                            = javax.xml.transform.TransformerFactory
                            .newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    BufferedOutputStream outputStream
                            = new BufferedOutputStream(
                            new FileOutputStream(tempFile));
                    transformer.transform(new DOMSource(document),
                                          new StreamResult(outputStream));
                    outputStream.close();
                }
                catch (Exception e) {
                    Logger.logProblem("Unable to output XML document to file "
                            + "for submission to " + databaseURLs[d] + ": "
                            + e);
                    continue;
                }

                //
                // Execute the submission process.
                //
                StringBuffer commandLine = new StringBuffer("java "
                        + "-Dfxc.home=" + System.getProperty("fxc.home", "../..")
                        + " -Dfxc.log.stderr="
                        + " -Djavax.protocol.handler=com.sun.net.ssl."
                        + "internal.www.protocol");
                // The store passwords go in the process's environment, as
                // its command line is shown to every local user.
                ProcessBuilder submission = new ProcessBuilder();
                // Key store settings are added only when this database has a key store file; the
                // same holds for the trust store below, so either or both may be missing.
                if (submitInfo.getKeyStoreFile(databaseURLs[d]) != null) {
                    commandLine.append(" -Djavax.net.ssl.keyStore="
                            + submitInfo.getKeyStoreFile(databaseURLs[d])
                            .getPath()
                            + " -Djavax.net.ssl.keyStoreType="
                            + submitInfo.getKeyStoreType(databaseURLs[d]));
                    submission.environment().put(
                            "javax.net.ssl.keyStorePassword", String.valueOf(
                            submitInfo.getKeyStorePassword(databaseURLs[d])));
                }
                if (submitInfo.getTrustStoreFile(databaseURLs[d]) != null) {
                    commandLine.append(" -Djavax.net.ssl.trustStore="
                            + submitInfo.getTrustStoreFile(databaseURLs[d])
                            .getPath()
                            + " -Djavax.net.ssl.trustStoreType="
                            + submitInfo.getTrustStoreType(databaseURLs[d]));
                    submission.environment().put(
                            "javax.net.ssl.trustStorePassword", String.valueOf(
                            submitInfo.getTrustStorePassword(databaseURLs[d])));
                }
                // The main class name, the request file path and the database address come last,
                // as the arguments of the child process.
                commandLine.append(" fsl.support.SubmitReverse911Data "
                        + tempFile + " " + databaseURLs[d]);
                StringBuffer submissionResult;
                try {
                    // The command is split on single spaces into arguments, so each part built
                    // above becomes one argument.
                    auxProcess = submission.command(
                            commandLine.toString().split(" ")).start();
                    processReader = new BufferedReader(
                            new InputStreamReader(auxProcess.getInputStream()));
                    // Only the first line of the process output is read, and the stream is closed
                    // before waitFor so the process is allowed to finish.
                    thisString = processReader.readLine();
                    processReader.close();
                    // Waiting before parsing means the process has ended before the loop moves on
                    // to the next database, which rewrites the shared request file.
                    auxProcess.waitFor();
                    auxProcess.exitValue();
                    // The line is expected as a code, a space, then a message; for "200 ABC" the
                    // plan ID "ABC" is kept and logged as "ABC (code 200)".
                    int responseSeparatorIndex = thisString.indexOf(" ");
                    if (responseSeparatorIndex == -1) {
                        submissionResult = new StringBuffer(
                                "failure (code " + thisString + ")");
                        throw new Exception("Unexpected result while trying "
                                + "to submit data, resulting in code "
                                + thisString + ".");
                    }
                    else {
                        // Only replies in the expected form add a plan ID, so the state file
                        // written later lists one line per database that answered in that form.
                        resultStrings.add(thisString.substring(
                                (responseSeparatorIndex + 1)));
                        submissionResult = new StringBuffer(thisString.substring(
                                (responseSeparatorIndex + 1)));
                        submissionResult.append(" (code ");
                        submissionResult.append(thisString.substring(0,
                                responseSeparatorIndex));
                        submissionResult.append(")");
                    }
                }
                catch (Exception e) {
                    // A null output line also lands here, because indexOf on it throws, so a
                    // process that prints nothing is handled as a failed submission.
                    Logger.logProblem("Error while trying to send document to "
                            + "Reverse-911 database at " + databaseURLs[d]
                            + ".  " + (actuallySubmit ? "This probably means "
                            + "that the database server regards this client as "
                            + "unauthorized.  " : "") + "The error that "
                            + "occurred was: " + e);
                    user.showMessageDialog(
                            "A Reverse-911 database could not be updated; "
                            + "see the log for details.", JOptionPane.ERROR_MESSAGE);
                    continue;
                }
                Logger.logVerbose("The result of the database submission "
                        + "attempt to " + databaseURLs[d] + " was: "
                        + submissionResult.toString());
            }

            //
            // Write out the file that will contain the returned response
            // values (these are plan ID's).
            //
            try {
                // This is the same response file that the disabled-submission branch polls, so it
                // is rewritten after every real run, even when no database answered.
                File stateFile = new File(System.getProperty("fxc.home", "../..")
                        + "/fsl/data/state/Reverse911PlanID.txt");
                FileWriter writer = new FileWriter(stateFile);
                // Plan IDs are written one per line in database order, skipping databases whose
                // submission failed.
                for (int r = 0; r < resultStrings.size(); r++) {
                    writer.write(resultStrings.get(r) + "\n");
                }
                writer.flush();
                writer.close();
            }
            catch (Exception e) {
                Logger.logProblem("Unable to write out plan ID file to indicate "
                        + "success of submission: " + e);
            }
        }
    }



    /**
     * Determines whether a given glyph should be showing in the
     * given frame, depending on that glyph's frame assignment (it
     * could be assigned to a particular frame, or assigned to show
     * in all frames, with a frame assignment of -1000).
     *
     * @param glyph             The glyph to evaluate.
     * @param frame             The frame being checked.
     * @return                  True if the glyph should show; false
     *                          if not.
     */
    protected static boolean isGlyphShowingInFrame(Glyph glyph,
            int frame) {
        
        // Frame numbers must match exactly, so a glyph assigned to frame 2 is hidden in frame 3,
        // while ALL_FRAMES passes for every frame.
        return (glyph.getFrame() == Glyph.ALL_FRAMES
                || glyph.getFrame() == frame);
    }



    /**
     * Creates an Element with the given name (tag) and value.
     *
     * @param document      The current XML Document object.
     * @param tag           The name (tag) to use for the new Element.
     * @param value         The value to write into the Element between
     *                      the start and end tags (leaves element empty
     *                      is null).
     */
    protected static Element createElement(Document document, String tag,
            String value) {

        // The element belongs to the given document but is not attached to anything; the caller
        // must append it where it belongs.
        Element element = document.createElement(tag);
        // A null value, such as a missing ID from the submit info, gives an empty element, where
        // passing null to createTextNode would not be safe to rely on.
        if (value != null) {
            element.appendChild(document.createTextNode(value));
        }
        return element;
    }



    /**
     * Creates an Element to reflect a point specified in the given
     * Coordinate object.
     *
     * @param document     The current XML Document object.
     * @param p            The coordinate for which to create an Element.
     */
    protected static Element createPointElement(Document document,
            Coordinate p) {
        
        Element point = document.createElement("POINT");
        // Coordinates are written with exactly six decimal places, so 12.5 becomes "12.500000" and
        // longer values are rounded to that precision.
        DecimalFormat format = new DecimalFormat("0.000000");
        point.setAttribute("X", format.format(p.getX()));
        point.setAttribute("Y", format.format(p.getY()));
        return point;
    }
}
