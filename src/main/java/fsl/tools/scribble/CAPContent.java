/*
 * Builds a five-tab Swing panel (Message, Event, Times, Description, Area) whose parameter widgets
 * collect the fields of a Common Alerting Protocol alert, then turns them and the supplied
 * polygons into a DOM document tagged with the CAP 1.2 namespace. The constructor reads a
 * state/county code table from a config file to drive an optional geocode picker, and sets up a
 * class-wide StateHolder that remembers previously entered SAME codes. Each widget is registered
 * in the attributes map under a key that getDocument later uses to read it back. Each tab's
 * widgets are also kept in a per-tab set, so parameterValidityChanged can switch that tab's icon
 * between red and green LEDs. validateInput must be called before getDocument, and any resize
 * after that withdraws the permission; getDocument also saves the state holder.
 */
package fsl.tools.scribble;

import fsl.gui.ChoiceDetailPanel;
import fsl.gui.ChoiceExtraPanel;
import fsl.gui.ChoicePanel;
import fsl.gui.ContainerPanel;
import fsl.gui.DataSetListPanel;
import fsl.gui.DatePanel;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.MultiChoicePanel;
import fsl.gui.NumberPanel;
import fsl.gui.NumberRangePanel;
import fsl.gui.ParameterComponent;
import fsl.gui.ParameterUser;
import fsl.gui.TextPanel;
import fsl.gui.ToggleDetailPanel;
import fsl.net.URL;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.Path;
import fsl.util.ConfigTable;
import fsl.util.Logger;
import fsl.util.StateHolder;
import fsl.util.SystemProperties;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents the contents of the dialog window used for user
 * input of Common Alerting Protocol (CAP)-formatted alert content.
 */
public class CAPContent extends DialogContent implements ParameterUser,
        DataSetListPanel.User {
    /**
     * Table of codes, located under the directory named by the fxc.home system property (or the
     * relative "../.." when it is unset); every non-blank line needs at least four columns: state,
     * county and two pieces that are joined into the code.
     */
    private static final File USA_FIPS_CODES_FILE = new File(
            System.getProperty("fxc.home", "../..")
                    + "/fsl/data/config", "USAFIPSCodes.txt");
    /**
     * Written as the xmlns attribute of the root alert element that getDocument builds.
     */
    private static final String CAP_XML_SCHEMA = "urn:oasis:names:tc:emergency:cap:1.2";
    /**
     * Directory holding the LED images, built from the same fxc.home base as the data files; it
     * ends in a slash so image names can be appended directly.
     */
    private static final String IMAGE_DIRECTORY = System
            .getProperty("fxc.home", "../..") + "/fsl/data/config/buttons/";
    /**
     * Tab icons: green when every parameter component in that tab's set reports valid parameters,
     * red otherwise; chosen at tab creation and again in parameterValidityChanged.
     */
    private static final ImageIcon RED_LED = new ImageIcon(IMAGE_DIRECTORY
            + "redLED.png"), GREEN_LED = new ImageIcon(IMAGE_DIRECTORY
            + "greenLED.png");
    /**
     * Preferred state file; the constructor uses it when the StateHolder reports that it found a
     * valid file there.
     */
    private static final File XML_STATE_FILE = new File(
            System.getProperty("fxc.home", "../..")
                    + "/fsl/data/state", "cap.xml");
    /**
     * Fallback state file, used whenever the XML state file is missing or not valid.
     */
    private static final File BINARY_STATE_FILE = new File(
            System.getProperty("fxc.home", "../..")
                    + "/fsl/data/state", "cap.state");
    /**
     * Sender rule: one or more characters (the + forbids an empty value), none of them whitespace,
     * a comma, '<' or '&'; "ops.center" passes, "ops center" and "a,b" fail.
     */
    private static final Pattern SENDER_REGEXP_PATTERN = Pattern
            .compile("^[^\\s,<&]+$");
    /**
     * SAME code suggestions used and stored only when the state holder has no "sameCode" entry
     * yet; getDocument later prepends any new code to whatever list is stored.
     */
    private static final String[] DEFAULT_SAME_CODES = new String[] { "EAS",
            "CIV", "WXR", "PEP" };
    /**
     * Static, so every dialog instance shares one holder; the first constructor call creates it
     * and later calls reuse it, which keeps remembered SAME codes across dialogs within the same
     * run.
     */
    private static StateHolder stateHolder = null;
    private ScribbleClientUser user;
    /**
     * Tabs are added in the same order as their sets go into paramComponentsPerTab, so tab index n
     * and set index n always describe the same tab.
     */
    JTabbedPane tabbedPane;
    /**
     * Keyed mostly by CAP element name; the extra keys effectiveUse, onsetUse, altitudeCeilingUse
     * and geocodes hold the toggles, the altitude chooser and the geocode list that steer which
     * elements getDocument writes.
     */
    private HashMap<String, ParameterComponent> attributes = new HashMap<String, ParameterComponent>();
    private ArrayList<Path> polygons;
    /**
     * Set only by validateInput and cleared on every resize; getDocument returns null while it is
     * false.
     */
    private boolean validated = false;
    /**
     * One set per tab, holding every component whose validity should colour that tab's LED,
     * including the hidden detail panels.
     */
    private ArrayList<HashSet<ParameterComponent>> paramComponentsPerTab = new ArrayList<HashSet<ParameterComponent>>();
    /**
     * Resize state: -1 means the tab page position has not been measured yet, -2 means no further
     * resize adjustment will be made, and a value of zero or more is the recorded y position of
     * the first tab page while the tab titles wrapped onto several rows.
     */
    private int startingTabPageYPos = -1;
    /**
     * The enclosing ModalDialog, found lazily during the widening steps of the resize handler and
     * dropped again once the height correction is done.
     */
    private Container parent = null;
    /**
     * State name to (county name to code); stays null when the code file yields no lines, which
     * removes the geocode section from the Area tab and the geocode elements from the document.
     */
    private HashMap<String, HashMap<String, String>> fipsCodesForCountiesForStates = null;
    /**
     * State name to that state's county chooser; createDataSet uses it to read the county picked
     * for the selected state.
     */
    private HashMap<String, ChoicePanel> fipsCountyPanelsForStates = null;
    /**
     * State chooser of the geocode section; null whenever the code table was not loaded.
     */
    private ChoiceDetailPanel fipsPanel = null;

    /**
     * Data set holding a single FIPS code entry with its state and county.
     */
    private class FIPSCodeDataSet implements DataSetListPanel.DataSet {
        /**
         * A null state means the entry covers the whole country: column 0 then shows "All of USA"
         * and column 1 is blank.
         */
        private String state, county, fipsCode;

        /**
         * Construct the data set.
         * 
         * @param state
         * @param county
         * @param fipsCode
         */
        public FIPSCodeDataSet(String state, String county, String fipsCode) {
            this.state = state;
            this.county = county;
            this.fipsCode = fipsCode;
        }

        /**
         * Return true if the given object is the same as this one.
         * 
         * @param obj
         *            the object to test
         * @return as indicated
         */
        public boolean equals(Object obj) {
            // Equality looks only at the code: two entries with the same code but different state
            // or county text count as equal, and objects of any other type never do.
            return ((obj instanceof FIPSCodeDataSet) && (this.fipsCode
                    .equals(((FIPSCodeDataSet) obj).fipsCode)));
        }

        /**
         * Return the associated FIPS code.
         * 
         * @return as indicated
         */
        public String getFIPSCode() {
            return (this.fipsCode);
        }

        /**
         * Return the number of columns specified by this data set.
         * 
         * @return as indicated
         */
        public int getColumnCount() {
            // Three columns, matching the State, County and Code headings and the three sample
            // widths given to the list panel in the constructor.
            return (3);
        }

        /**
         * Return the given column of text.
         * 
         * @param col
         *            the requested column
         * @return the associated text
         */
        public Object getDisplayableElementForColumn(int col) {
            // Column 0 is the state, column 1 the county, and any other index, not only 2, returns
            // the code.
            if (col == 0)
                return ((this.state == null) ? "All of USA" : this.state);
            else if (col == 1)
                return ((this.state == null) ? "" : this.county);
            else
                return (this.fipsCode);
        }
    }

    /**
     * Construct a panel for the input for a CAP alert.
     * 
     * @param polygons
     *            the array of polygons the make up the areal extent description
     *            of the alert
     * @param user
     *            the user controlling the dialog
     */
    public CAPContent(ArrayList<Path> polygons, ScribbleClientUser user) {
        super();
        this.user = user;
        this.polygons = polygons;
        // Loads the code file; a missing or unreadable file shows up as a table with no lines,
        // which is handled just below.
        ConfigTable table = new ConfigTable(USA_FIPS_CODES_FILE);
        // With no lines the county map stays null, so the geocode picker is never built and only a
        // problem is logged.
        if (table.getLineCount() == 0)
            Logger.logProblem("Could not read in FIPS codes; no geocodes will be able to be added to the CAPS message.");
        else {
            this.fipsCodesForCountiesForStates = new HashMap<String, HashMap<String, String>>();
            // Lines with no columns are skipped silently; lines with one to three columns are
            // logged with their 1-based line number and ignored.
            for (int n = 0; n < table.getLineCount(); n++)
                if (table.getColumnCount(n) != 0) {
                    if (table.getColumnCount(n) < 4)
                        Logger.logProblem("Line " + (n + 1)
                                + " of FIPS codes file: illegal specification.");
                    else {
                        // Groups the rows by state (column 0), creating the county map the first
                        // time a state appears.
                        HashMap<String, String> map = this.fipsCodesForCountiesForStates
                                .get(table.getCell(n, 0));
                        if (map == null) {
                            map = new HashMap<String, String>();
                            this.fipsCodesForCountiesForStates.put(table
                                    .getCell(n, 0), map);
                        }
                        // The stored code is "0" followed by columns 2 and 3 with no separator, so
                        // columns "12" and "086" give "012086"; a county repeated within a state
                        // keeps the value from its last line.
                        map.put(table.getCell(n, 1), "0" + table.getCell(n, 2)
                                + table.getCell(n, 3));
                    }
                }
        }
        // Only the first construction picks the state file; the savexml flag comes from the
        // fxc.cap.savexml property and is on when that value is greater than 0.
        if (CAPContent.stateHolder == null) {
            CAPContent.stateHolder = new StateHolder(XML_STATE_FILE);
            boolean savexml = (SystemProperties.getPropertyAsInteger(
                    "fxc.cap.savexml", 0) > 0);
            // A valid XML state is kept and converted to binary unless savexml is on; otherwise
            // the binary file is used and converted to XML when savexml is on.
            if (CAPContent.stateHolder.foundValidStateFile()) {
                if (!savexml)
                    CAPContent.stateHolder.convertToBinary();
            } else {
                CAPContent.stateHolder = new StateHolder(BINARY_STATE_FILE);
                if (savexml)
                    CAPContent.stateHolder.convertToXML();
            }
        }
        // Resizing matters for two reasons: it invalidates any earlier validateInput, and it lets
        // the dialog grow wide enough for the tab titles to fit on one row.
        this.addComponentListener(new ComponentListener() {
            // Show, hide and move events need no handling.
            public void componentShown(ComponentEvent evt) {
            }

            public void componentHidden(ComponentEvent evt) {
            }

            public void componentMoved(ComponentEvent evt) {
            }

            // Each resize withdraws the validation flag, so getDocument cannot run on input
            // checked before a layout change.
            public void componentResized(ComponentEvent evt) {
                validated = false;
                // Once the adjustment is finished or was never needed, later resizes only clear
                // the flag.
                if (startingTabPageYPos == -2)
                    return;
                else {
                    // The number of rows the tab titles occupy decides the branch: one row on the
                    // very first resize means nothing needs adjusting.
                    int n = tabbedPane.getTabRunCount();
                    if ((n == 1) && (startingTabPageYPos == -1))
                        startingTabPageYPos = -2;
                    else if ((n != 1) && (startingTabPageYPos != -2)) {
                        // The first resize that finds several rows records where the first tab
                        // page starts, so the height saved later can be measured.
                        if (startingTabPageYPos == -1)
                            startingTabPageYPos = tabbedPane
                                    .getComponentAt(0).getBounds().y;
                        // Walks up the container chain to the ModalDialog and caches it; the loop
                        // assumes such an ancestor exists.
                        if (parent == null) {
                            parent = getParent();
                            while (parent instanceof ModalDialog == false)
                                parent = parent.getParent();
                        }
                        // Widens the dialog by 10 pixels and relayouts it, which fires another
                        // resize; this repeats until the titles fit on one row.
                        Dimension size = parent.getSize();
                        size.width += 10;
                        parent.setSize(size);
                        parent.validate();
                    } else if (startingTabPageYPos > -1) {
                        n = startingTabPageYPos
                                - tabbedPane.getComponentAt(0).getBounds().y;
                        startingTabPageYPos = -2;
                        Dimension size = tabbedPane.getSize();
                        size.height -= n;
                        tabbedPane.setPreferredSize(size);
                        tabbedPane.setSize(size);
                        size = parent.getSize();
                        size.height -= n;
                        parent.setSize(size);
                        parent.validate();
                        // Marking -2 and dropping the cached dialog ends the adjustment; later
                        // resizes only clear the validation flag.
                        parent = null;
                    }
                }
            }
        });
        // The outer grid has spacer columns 0 and 2 (20 pixels wide) and spacer rows 0, 2 and 4
        // (10 pixels at the top, 5 below), leaving cell (1,1) for the tab pane.
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.setLayout(layout);
        constraints.gridy = 0;
        for (int n = 0; n < 3; n += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(20, 0));
            constraints.gridx = n;
            layout.setConstraints(panel, constraints);
            this.add(panel);
        }
        constraints.gridx = 0;
        // The loop visits rows 0, 2 and 4; only the first row gets the taller 10-pixel spacer.
        for (int n = 0; n < 5; n += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(0, (n == 0) ? 10 : 5));
            constraints.gridy = n;
            layout.setConstraints(panel, constraints);
            this.add(panel);
        }
        // Every tab is built the same way: initLayoutOfPanel adds spacers, each widget goes at
        // column 1 on odd rows 1, 3, 5 and so on, and each is added to the tab's set, to a
        // LayoutGroup and to the attributes map.
        this.tabbedPane = new JTabbedPane();
        JPanel messageGroup = new JPanel();
        GridBagConstraints messageConstraints = new GridBagConstraints();
        GridBagLayout messageLayout = new GridBagLayout();
        // Five rows for sender, status, source, scope and categories.
        this.initLayoutOfPanel(messageGroup, messageLayout,
                messageConstraints, 5);
        HashSet<ParameterComponent> paramComponents = new HashSet<ParameterComponent>();
        // Visible widgets of one tab go into a LayoutGroup, and synchronizeComponentsVisually is
        // called once all of them have been added.
        ParameterComponent.LayoutGroup paramGroup = new ParameterComponent.LayoutGroup();
        // The sender field is checked against SENDER_REGEXP_PATTERN, so an empty or
        // comma-containing sender marks the Message tab red.
        ParameterComponent param = new TextPanel(this, null, "Sender: ", 20,
                new TextPanel.Validator() {
                    public boolean isValid(String text) {
                        return (CAPContent.SENDER_REGEXP_PATTERN.matcher(text)
                                .matches());
                    }
                }, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("sender", param);
        messageConstraints.gridy = 1;
        messageConstraints.gridx = 1;
        messageLayout.setConstraints((Component) param, messageConstraints);
        messageGroup.add((Component) param);
        String[] choices = new String[] { "Actual", "Exercise", "System",
                "Test", "Draft" };
        param = new ChoicePanel(this, null, "Status: ", choices, choices[0],
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("status", param);
        messageConstraints.gridy += 2;
        messageLayout.setConstraints((Component) param, messageConstraints);
        messageGroup.add((Component) param);
        param = new TextPanel(this, null, "Source: ", 20, true, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("source", param);
        messageConstraints.gridy += 2;
        messageLayout.setConstraints((Component) param, messageConstraints);
        messageGroup.add((Component) param);
        // Slots 1 and 2 hold the extra fields for the Restricted and Private choices, the same
        // pairing getDocument uses when it writes restriction or addresses; slot 0 for Public
        // stays null.
        ParameterComponent[] additionalParams = new ParameterComponent[3];
        additionalParams[1] = new TextPanel(this, null, null, 20, false, null,
                true);
        // The extra fields count toward the tab's validity but are not placed in the grid
        // themselves; the scope panel receives them through its constructor.
        paramComponents.add(additionalParams[1]);
        additionalParams[2] = new TextPanel(this, null, null, 20, false, null,
                true);
        paramComponents.add(additionalParams[2]);
        choices = new String[] { "Public", "Restricted", "Private" };
        param = new ChoiceExtraPanel(this, "Scope", null, choices,
                additionalParams, choices[0]);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("restriction", additionalParams[1]);
        this.attributes.put("addresses", additionalParams[2]);
        this.attributes.put("scope", param);
        messageConstraints.gridy += 2;
        messageLayout.setConstraints((Component) param, messageConstraints);
        messageGroup.add((Component) param);
        choices = new String[] { "Geo", "Met", "Safety", "Security", "Rescue",
                "Fire", "Health", "Env", "Transport", "Infra", "CBRNE",
                "Other" };
        param = new MultiChoicePanel(this, null, "Categories: ", 1,
                choices.length, choices.length, choices, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("category", param);
        messageConstraints.gridy += 2;
        messageLayout.setConstraints((Component) param, messageConstraints);
        messageGroup.add((Component) param);
        // Called only after all of the tab's widgets are in the group.
        paramGroup.synchronizeComponentsVisually();
        this.paramComponentsPerTab.add(paramComponents);
        // The initial icon reflects the default values, so a tab whose required fields start empty
        // can open red.
        this.tabbedPane
                .addTab(
                        "Message",
                        this.areValid(paramComponents) ? CAPContent.GREEN_LED
                                : CAPContent.RED_LED, messageGroup, null);
        JPanel eventGroup = new JPanel();
        GridBagConstraints eventConstraints = new GridBagConstraints();
        GridBagLayout eventLayout = new GridBagLayout();
        // Eight rows: event, response, instructions, urgency, severity, certainty, audience and
        // SAME code.
        this.initLayoutOfPanel(eventGroup, eventLayout, eventConstraints, 8);
        paramComponents = new HashSet<ParameterComponent>();
        paramGroup = new ParameterComponent.LayoutGroup();
        param = new TextPanel(this, null, "Event: ", 20, false, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("event", param);
        eventConstraints.gridy = 1;
        eventConstraints.gridx = 1;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        choices = new String[] { "Shelter", "Evacuate", "Prepare", "Execute",
                "Avoid", "Monitor", "Assess", "AllClear", "None" };
        param = new MultiChoicePanel(this, null, "Response: ", 0,
                choices.length, choices.length, choices, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("responseType", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        param = new TextPanel(this, null, "Instructions: ", 20, false, null,
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("instruction", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        choices = new String[] { "Immediate", "Expected", "Future", "Past",
                "Unknown" };
        param = new ChoicePanel(this, null, "Urgency: ", choices, choices[0],
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("urgency", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        choices = new String[] { "Extreme", "Severe", "Moderate", "Minor",
                "Unknown" };
        param = new ChoicePanel(this, null, "Severity: ", choices, choices[0],
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("severity", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        choices = new String[] { "Observed", "Likely", "Possible", "Unlikely",
                "Unknown" };
        param = new ChoicePanel(this, null, "Certainty: ", choices, choices[0],
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("certainty", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        param = new TextPanel(this, null, "Audience: ", 20, true, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("audience", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        // The remembered SAME code list is read back from the shared state; on first use the
        // defaults are stored, so the lookup in getDocument finds an array.
        choices = (String[]) CAPContent.stateHolder.get(CAPContent.class,
                "sameCode");
        if (choices == null) {
            choices = CAPContent.DEFAULT_SAME_CODES;
            CAPContent.stateHolder.add(CAPContent.class, "sameCode", choices);
        }
        // A code counts as valid only when it is exactly three characters long; the choices array
        // supplies the remembered codes.
        param = new TextPanel(this, null, "SAME Code: ", 4,
                new TextPanel.Validator() {
                    public boolean isValid(String text) {
                        return ((text != null) && (text.length() == 3));
                    }
                }, null, true, choices);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("sameCode", param);
        eventConstraints.gridy += 2;
        eventLayout.setConstraints((Component) param, eventConstraints);
        eventGroup.add((Component) param);
        paramGroup.synchronizeComponentsVisually();
        this.paramComponentsPerTab.add(paramComponents);
        this.tabbedPane
                .addTab(
                        "Event",
                        this.areValid(paramComponents) ? CAPContent.GREEN_LED
                                : CAPContent.RED_LED, eventGroup, null);
        JPanel timesGroup = new JPanel();
        GridBagConstraints timesConstraints = new GridBagConstraints();
        GridBagLayout timesLayout = new GridBagLayout();
        this.initLayoutOfPanel(timesGroup, timesLayout, timesConstraints, 3);
        paramComponents = new HashSet<ParameterComponent>();
        paramGroup = new ParameterComponent.LayoutGroup();
        // Date bounds are a day either side of now: 1000*60*60*24 is 86,400,000 milliseconds,
        // which still fits in an int.
        Date current = new Date();
        long t = current.getTime();
        Date yesterday = new Date(t - (1000 * 60 * 60 * 24));
        Date tomorrow = new Date(t + (1000 * 60 * 60 * 24));
        current = new Date(t);
        // Effective and onset each wrap a DatePanel in a ToggleDetailPanel; getDocument writes the
        // time only when the toggle's state is true, and reads the date from the inner panel.
        param = new DatePanel(this, null, true, yesterday, tomorrow, current,
                true, true);
        paramComponents.add(param);
        ParameterComponent param2 = new ToggleDetailPanel(this,
                "Effective Time", true, (DatePanel) param, false);
        paramComponents.add(param2);
        paramGroup.add(param2);
        this.attributes.put("effective", param);
        this.attributes.put("effectiveUse", param2);
        timesConstraints.gridy = 1;
        timesConstraints.gridx = 1;
        timesLayout.setConstraints((Component) param2, timesConstraints);
        timesGroup.add((Component) param2);
        param = new DatePanel(this, null, true, yesterday, tomorrow, current,
                true, true);
        paramComponents.add(param);
        param2 = new ToggleDetailPanel(this, "Onset Time", true,
                (DatePanel) param, false);
        paramComponents.add(param2);
        paramGroup.add(param2);
        this.attributes.put("onset", param);
        this.attributes.put("onsetUse", param2);
        timesConstraints.gridy += 2;
        timesLayout.setConstraints((Component) param2, timesConstraints);
        timesGroup.add((Component) param2);
        // Expiration has no toggle, so getDocument always writes an expires element.
        param = new DatePanel(this, "Expiration Time", null, true, yesterday,
                tomorrow, current, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("expires", param);
        timesConstraints.gridy += 2;
        timesLayout.setConstraints((Component) param, timesConstraints);
        timesGroup.add((Component) param);
        paramGroup.synchronizeComponentsVisually();
        this.paramComponentsPerTab.add(paramComponents);
        this.tabbedPane
                .addTab(
                        "Times",
                        this.areValid(paramComponents) ? CAPContent.GREEN_LED
                                : CAPContent.RED_LED, timesGroup, null);
        JPanel descGroup = new JPanel();
        GridBagConstraints descConstraints = new GridBagConstraints();
        GridBagLayout descLayout = new GridBagLayout();
        // Five rows for sender name, headline, description, web info and contact.
        this.initLayoutOfPanel(descGroup, descLayout, descConstraints, 5);
        paramComponents = new HashSet<ParameterComponent>();
        paramGroup = new ParameterComponent.LayoutGroup();
        param = new TextPanel(this, null, "Sender Name: ", 20, true, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("senderName", param);
        descConstraints.gridy = 1;
        descConstraints.gridx = 1;
        descLayout.setConstraints((Component) param, descConstraints);
        descGroup.add((Component) param);
        param = new TextPanel(this, null, "Headline: ", 3, 20, false, null,
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("headline", param);
        descConstraints.gridy += 2;
        descLayout.setConstraints((Component) param, descConstraints);
        descGroup.add((Component) param);
        param = new TextPanel(this, null, "Description: ", 10, 20, false,
                null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("description", param);
        descConstraints.gridy += 2;
        descLayout.setConstraints((Component) param, descConstraints);
        descGroup.add((Component) param);
        TextPanel.Validator validator = new TextPanel.Validator() {
            public boolean isValid(String text) {
                if ((text == null) || text.trim().equals(""))
                    return (true);
                else
                    try {
                        new URI(text);
                        return (true);
                    } catch (Exception e) {
                        return (false);
                    }
            }
        };
        param = new TextPanel(this, null, "Web Info: ", 20, validator, null,
                true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("web", param);
        descConstraints.gridy += 2;
        descLayout.setConstraints((Component) param, descConstraints);
        descGroup.add((Component) param);
        param = new TextPanel(this, null, "Contact: ", 3, 20, true, null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("contact", param);
        descConstraints.gridy += 2;
        descLayout.setConstraints((Component) param, descConstraints);
        descGroup.add((Component) param);
        paramGroup.synchronizeComponentsVisually();
        this.paramComponentsPerTab.add(paramComponents);
        this.tabbedPane
                .addTab(
                        "Description",
                        this.areValid(paramComponents) ? CAPContent.GREEN_LED
                                : CAPContent.RED_LED, descGroup, null);
        JPanel areaGroup = new JPanel();
        GridBagConstraints areaConstraints = new GridBagConstraints();
        GridBagLayout areaLayout = new GridBagLayout();
        // A third row is reserved for the geocode section only when the code table was loaded.
        this.initLayoutOfPanel(areaGroup, areaLayout, areaConstraints,
                (this.fipsCodesForCountiesForStates == null) ? 2 : 3);
        paramComponents = new HashSet<ParameterComponent>();
        paramGroup = new ParameterComponent.LayoutGroup();
        param = new TextPanel(this, null, "Area Description: ", 20, false,
                null, true);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("areaDesc", param);
        areaConstraints.gridy = 1;
        areaConstraints.gridx = 1;
        areaLayout.setConstraints((Component) param, areaConstraints);
        areaGroup.add((Component) param);
        // Slot 1 is a single altitude from 0 to 100000 for "Single (ft)" and slot 2 a
        // lower-to-upper range for "Range (ft)"; "Not Applicable" at slot 0 has no extra field.
        additionalParams = new ParameterComponent[3];
        additionalParams[1] = new NumberPanel(this, null, null, 0, 100000, 1,
                0, true);
        paramComponents.add(additionalParams[1]);
        additionalParams[2] = new NumberRangePanel(this, null, null, " to", 0,
                100000, 1, false, 0, 50000, null, true);
        paramComponents.add(additionalParams[2]);
        choices = new String[] { "Not Applicable", "Single (ft)",
                "Range (ft)" };
        param = new ChoiceExtraPanel(this, "Altitude", null, choices,
                additionalParams, choices[0]);
        paramComponents.add(param);
        paramGroup.add(param);
        this.attributes.put("altitude", additionalParams[1]);
        this.attributes.put("altitudeCeiling", additionalParams[2]);
        this.attributes.put("altitudeCeilingUse", param);
        areaConstraints.gridy += 2;
        areaLayout.setConstraints((Component) param, areaConstraints);
        areaGroup.add((Component) param);
        paramGroup.synchronizeComponentsVisually();
        this.paramComponentsPerTab.add(paramComponents);
        // The geocode picker is built only when the code table loaded; fipsPanel and
        // fipsCountyPanelsForStates stay null otherwise.
        if (this.fipsCodesForCountiesForStates != null) {
            ContainerPanel panel = new ContainerPanel("Geocodes");
            GridBagLayout panelLayout = new GridBagLayout();
            GridBagConstraints panelConstraints = new GridBagConstraints();
            panel.setLayout(panelLayout);
            panelConstraints.gridy = 1;
            panelConstraints.gridx = 1;
            panelConstraints.weightx = 1;
            panelConstraints.fill = GridBagConstraints.HORIZONTAL;
            JPanel holder = new JPanel();
            holder.setPreferredSize(new Dimension(20, 10));
            panelLayout.setConstraints(holder, panelConstraints);
            panel.add(holder);
            HashSet<ParameterComponent> localParams = new HashSet<ParameterComponent>();
            // States are sorted by name, and each gets a chooser of its sorted counties with the
            // first one preselected; every state map was created while inserting a county, so
            // countiesArray[0] always exists.
            ArrayList<String> states = new ArrayList<String>(
                    this.fipsCodesForCountiesForStates.keySet());
            Collections.sort(states);
            this.fipsCountyPanelsForStates = new HashMap<String, ChoicePanel>();
            int n = 0;
            ChoicePanel[] fipsCountyPanels = new ChoicePanel[states.size()];
            for (String state : states) {
                ArrayList<String> counties = new ArrayList<String>(
                        this.fipsCodesForCountiesForStates.get(state).keySet());
                Collections.sort(counties);
                String[] countiesArray = new String[counties.size()];
                counties.toArray(countiesArray);
                fipsCountyPanels[n] = new ChoicePanel(this, null, null,
                        countiesArray, countiesArray[0], false, true);
                localParams.add(fipsCountyPanels[n]);
                this.fipsCountyPanelsForStates.put(state, fipsCountyPanels[n]);
                n++;
            }
            String[] statesArray = new String[states.size()];
            states.toArray(statesArray);
            // The county choosers are passed in the same order as the sorted state names, so state
            // i is paired with fipsCountyPanels[i].
            this.fipsPanel = new ChoiceDetailPanel(this, "FIPS for:  ",
                    statesArray, fipsCountyPanels, statesArray[0], true, false);
            localParams.add(this.fipsPanel);
            panelConstraints.gridy = 0;
            panelConstraints.gridx = 0;
            panelConstraints.weightx = 0;
            panelConstraints.fill = GridBagConstraints.NONE;
            panelConstraints.anchor = GridBagConstraints.NORTHWEST;
            panelLayout.setConstraints(this.fipsPanel, panelConstraints);
            panel.add(this.fipsPanel);
            // The LED sits at the top right of the geocode section and is handed to the list panel
            // below.
            ParameterComponent.ReadyUnreadyLED led = new ParameterComponent.ReadyUnreadyLED(
                    false);
            panelConstraints.gridx = 2;
            panelConstraints.anchor = GridBagConstraints.NORTHEAST;
            panelLayout.setConstraints(led, panelConstraints);
            panel.add(led);
            // Column widths are the pixel widths of 14, 20 and 7 'X' characters in the panel's
            // font, for the State, County and Code columns.
            FontMetrics metrics = panel.getFontMetrics(panel.getFont());
            String[] samples = new String[] { "XXXXXXXXXXXXXX",
                    "XXXXXXXXXXXXXXXXXXXX", "XXXXXXX" };
            int[] widths = new int[samples.length];
            for (n = 0; n < widths.length; n++)
                widths[n] = metrics.stringWidth(samples[n]);
            String[] columnNames = new String[] { "State", "County", "Code" };
            // The state and county choosers go in as the list's input widgets; because this class
            // is the list's User, each entry is built by createDataSet.
            DataSetListPanel geocodes = new DataSetListPanel(this,
                    "Accumulated Geocodes:", localParams, 1,
                    65000, widths, columnNames, 5, false, false, led);
            // Only the list joins the Area tab's set, so its validity drives the Area LED while
            // the choosers inside it do not.
            paramComponents.add(geocodes);
            this.attributes.put("geocodes", geocodes);
            panelConstraints.gridx = 0;
            panelConstraints.gridy = 2;
            panelConstraints.gridwidth = 3;
            panelConstraints.weighty = 1;
            panelConstraints.weightx = 1;
            panelConstraints.fill = GridBagConstraints.BOTH;
            panelLayout.setConstraints(geocodes, panelConstraints);
            panel.add(geocodes);
            areaConstraints.gridy += 2;
            areaLayout.setConstraints(panel, areaConstraints);
            areaGroup.add(panel);
        }
        this.tabbedPane
                .addTab(
                        "Area",
                        this.areValid(paramComponents) ? CAPContent.GREEN_LED
                                : CAPContent.RED_LED, areaGroup, null);
        // The tab pane fills cell (1,1), stretches horizontally and takes any extra space in both
        // directions.
        constraints.gridy = 1;
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 1;
        constraints.weightx = 1;
        layout.setConstraints(this.tabbedPane, constraints);
        this.add(this.tabbedPane);
    }

    /**
     * Create a DataSet for the contents of the panel.
     * 
     * @param panel
     *            the panel that is receiving the data set
     * @return the created data set
     */
    public DataSetListPanel.DataSet createDataSet(DataSetListPanel panel) {
        // Reads the selected state, then that state's selected county, and looks up the code in
        // the table; it relies on the geocode section existing, which is true only when the code
        // table was loaded.
        String state, county, fipsCode;
        state = this.fipsPanel.getChoice();
        county = (String) this.fipsCountyPanelsForStates.get(state).getChoice();
        fipsCode = this.fipsCodesForCountiesForStates.get(state).get(county);
        return (new CAPContent.FIPSCodeDataSet(state, county, fipsCode));
    }

    /**
     * Check the contents as specified by the user and return true if
     * everything's okay.
     * 
     * @param dialog
     *            the modal dialog holding the panel
     * @return true if the data was valid
     */
    public boolean validateInput(ModalDialog dialog) {
        // Always accepts, because validity is shown per tab through the LEDs; its only effect is
        // to let getDocument run until the next resize.
        this.validated = true;
        return (true);
    }

    /**
     * Update the icon of each tab holding the given parameter component to
     * show whether or not all of that tab's parameters are valid.
     * 
     * @param component
     *            the parameter component whose validity changed
     * @param valid
     *            true if it's valid, false if not
     */
    public void parameterValidityChanged(ParameterComponent component,
            boolean valid) {
        // Each tab whose set contains the component has its icon recomputed from the whole set, so
        // the valid argument itself is not consulted.
        for (int n = 0; n < this.paramComponentsPerTab.size(); n++) {
            HashSet<ParameterComponent> set = this.paramComponentsPerTab.get(n);
            if (set.contains(component))
                this.tabbedPane.setIconAt(n,
                        this.areValid(set) ? CAPContent.GREEN_LED
                                : CAPContent.RED_LED);
        }
    }

    /**
     * Respond to the fact that the parameter component changed in some way, not
     * including the validity of the component (which is covered by
     * <CODE>parameterValidityChanged</CODE>).
     */
    public void parameterComponentChanged() {
        // Changes other than validity only produce a verbose log entry.
        Logger.logVerbose("Parameter component(s) changed.");
    }

    /**
     * Return the CAPS XML document to which this panel corresponds; this method
     * should only be called after <CODE>validateInput</CODE> has been invoked
     * and the panel has not been resized since.
     * 
     * @return the associated XML document
     */
    public Document getDocument() {
        // The Exception is passed along with the log entry to capture the calling stack; callers
        // must handle the null result.
        if (this.validated == false) {
            Logger.logBug(
                    "Illegal to invoke method when pane has not been validated.",
                    new Exception());
            return (null);
        }
        // A parser configuration failure is logged, shown to the user as an error dialog, and
        // reported as a null result.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
        } catch (Exception e) {
            Logger.logProblem("XML document creation error: " + e);
            user
                    .showMessageDialog(
                            "The CAP XML data could not be created; see the log for details.",
                            JOptionPane.ERROR_MESSAGE);
            return (null);
        }
        Element element, child, root = doc.createElement("alert");
        root.setAttribute("xmlns", CAP_XML_SCHEMA);
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"), msecFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The time zone comes from fxc.cap.timezoneoffset (default "GMT-0600"); the suffix takes
        // the first '-' (or else '+') plus the next four digits, so "GMT-0600" gives "-06:00", and
        // a value with no sign falls back to "-06:00".
        String timeZone = System.getProperty("fxc.cap.timezoneoffset",
                "GMT-0600"), timeZoneOffset;
        int n = timeZone.indexOf("-");
        if (n == -1)
            n = timeZone.indexOf("+");
        if (n > -1)
            timeZoneOffset = timeZone.substring(n, n + 3) + ":"
                    + timeZone.substring(n + 3, n + 5);
        else
            timeZoneOffset = "-06:00";
        // Both formatters use that zone, and the textual suffix is appended separately, because
        // the SimpleDateFormat patterns print no offset.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        msecFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        // Formatted once, so the sent time and any effective or onset time set to "current" show
        // the same instant.
        String dateString = format.format(now);
        // The identifier joins the username property, a fixed tag, the local host address and a
        // millisecond timestamp with offset, so two alerts from the same user and host differ as
        // long as they are built in different milliseconds.
        this.createChildElement(doc, root, "identifier", System
                .getProperty("fsl.main.MainManager.username", "")
                + "_GTAS-ALERT_"
                + URL.getLocalHost().getHostAddress()
                + "_"
                + msecFormat.format(now) + timeZoneOffset);
        this.createChildElement(doc, root, "sender",
                ((TextPanel) this.attributes.get("sender")).getText());
        this.createChildElement(doc, root, "sent", dateString + timeZoneOffset);
        this.createChildElement(doc, root, "status",
                (String) ((ChoicePanel) this.attributes.get("status"))
                        .getChoice());
        // Every document is sent as an Alert; this panel offers no other message type.
        this.createChildElement(doc, root, "msgType", "Alert");
        String text = ((TextPanel) this.attributes.get("source")).getText();
        // Optional text goes in only when it is non-blank, and the untrimmed text is written.
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, root, "source", text);
        // Scope is always written; restriction or addresses follows only for the matching choice,
        // and Public adds nothing.
        String scope = ((ChoiceExtraPanel) this.attributes.get("scope"))
                .getChoice();
        this.createChildElement(doc, root, "scope", scope);
        if (scope.equals("Restricted"))
            this.createChildElement(doc, root, "restriction",
                    ((TextPanel) this.attributes.get("restriction")).getText());
        else if (scope.equals("Private"))
            this.createChildElement(doc, root, "addresses",
                    ((TextPanel) this.attributes.get("addresses")).getText());
        // A fixed code element, written on every alert.
        this.createChildElement(doc, root, "code", "IPAWSv1.0");
        // Everything from here down goes into a single info element, which is attached to the root
        // only at the end; the order of the calls sets the order of the elements.
        child = doc.createElement("info");
        Object[] choices = ((MultiChoicePanel) this.attributes.get("category"))
                .getChoices();
        for (n = 0; n < choices.length; n++)
            this.createChildElement(doc, child, "category", (String) choices[n]);
        this.createChildElement(doc, child, "event",
                ((TextPanel) this.attributes.get("event")).getText());
        choices = ((MultiChoicePanel) this.attributes.get("responseType"))
                .getChoices();
        // A null array of response choices writes no responseType elements.
        if (choices != null)
            for (n = 0; n < choices.length; n++)
                this.createChildElement(doc, child, "responseType",
                        (String) choices[n]);
        this.createChildElement(doc, child, "urgency",
                (String) ((ChoicePanel) this.attributes.get("urgency"))
                        .getChoice());
        this.createChildElement(doc, child, "severity",
                (String) ((ChoicePanel) this.attributes.get("severity"))
                        .getChoice());
        this.createChildElement(doc, child, "certainty",
                (String) ((ChoicePanel) this.attributes.get("certainty"))
                        .getChoice());
        text = ((TextPanel) this.attributes.get("audience")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "audience", text);
        text = ((TextPanel) this.attributes.get("sameCode")).getText();
        // A non-blank SAME code is trimmed before use and written twice, as an eventCode and as an
        // EAS-ORG parameter.
        if ((text != null) && (text.trim().equals("") == false)) {
            choices = (String[]) CAPContent.stateHolder.get(CAPContent.class,
                    "sameCode");
            // The loop has an empty body and only finds the code's index; n equal to the length
            // means it is not remembered yet.
            for (n = 0; (n < choices.length)
                    && (choices[n].equals(text.trim()) == false); n++);
            // New codes are prepended and existing ones keep their places: with {EAS, CIV, WXR,
            // PEP} stored, typing "ABC" stores {ABC, EAS, CIV, WXR, PEP}; the state holder is
            // saved at the end of this method.
            if (n == choices.length) {
                String[] newChoices = new String[choices.length + 1];
                newChoices[0] = text.trim();
                for (n = 0; n < choices.length; n++)
                    newChoices[n + 1] = (String) choices[n];
                CAPContent.stateHolder.add(CAPContent.class, "sameCode",
                        newChoices);
            }
            element = doc.createElement("eventCode");
            this.createChildElement(doc, element, "valueName", "SAME");
            this.createChildElement(doc, element, "value", text.trim());
            child.appendChild(element);
            element = doc.createElement("parameter");
            this.createChildElement(doc, element, "valueName", "EAS-ORG");
            this.createChildElement(doc, element, "value", text.trim());
            child.appendChild(element);
        }
        // Effective is written only when its toggle is on, using the shared timestamp when the
        // panel is set to the current time and the chosen date otherwise; onset below follows the
        // same rule.
        if (((ToggleDetailPanel) this.attributes.get("effectiveUse"))
                .getState()) {
            DatePanel panel = (DatePanel) this.attributes.get("effective");
            if (panel.isDateSelectedCurrent())
                this.createChildElement(doc, child, "effective", dateString
                        + timeZoneOffset);
            else
                this.createChildElement(doc, child, "effective", format
                        .format(panel.getDate())
                        + timeZoneOffset);
        }
        if (((ToggleDetailPanel) this.attributes.get("onsetUse")).getState()) {
            DatePanel panel = (DatePanel) this.attributes.get("onset");
            if (panel.isDateSelectedCurrent())
                this.createChildElement(doc, child, "onset", dateString
                        + timeZoneOffset);
            else
                this.createChildElement(doc, child, "onset", format
                        .format(panel.getDate())
                        + timeZoneOffset);
        }
        // Expires is always written from the chosen date.
        this.createChildElement(doc, child, "expires", format
                .format(((DatePanel) this.attributes.get("expires")).getDate())
                + timeZoneOffset);
        text = ((TextPanel) this.attributes.get("senderName")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "senderName", text);
        text = ((TextPanel) this.attributes.get("headline")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "headline", text);
        text = ((TextPanel) this.attributes.get("description")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "description", text);
        text = ((TextPanel) this.attributes.get("instruction")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "instruction", text);
        text = ((TextPanel) this.attributes.get("web")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "web", text);
        text = ((TextPanel) this.attributes.get("contact")).getText();
        if ((text != null) && (text.trim().equals("") == false))
            this.createChildElement(doc, child, "contact", text);
        // The area element holds the description, one polygon per path, any geocodes, and the
        // altitude data.
        element = doc.createElement("area");
        this.createChildElement(doc, element, "areaDesc",
                ((TextPanel) this.attributes.get("areaDesc")).getText());
        // Each polygon is written as space-separated "y,x" pairs with the first pair repeated at
        // the end to close the ring; points (x1,y1), (x2,y2), (x3,y3) give "y1,x1 y2,x2 y3,x3
        // y1,x1".
        for (n = 0; n < this.polygons.size(); n++) {
            ArrayList<Coordinate> coords = this.polygons.get(n)
                    .getPoints();
            StringBuffer buffer = new StringBuffer();
            String firstPointString = null;
            for (int m = 0; m < coords.size(); m++) {
                Coordinate coord = coords.get(m);
                if (firstPointString == null) {
                    firstPointString = coord.getY() + "," + coord.getX();
                    buffer.append(firstPointString);
                } else
                    buffer.append(" " + coord.getY() + "," + coord.getX());
            }
            buffer.append(" " + firstPointString);
            this.createChildElement(doc, element, "polygon", buffer.toString());
        }
        // Every accumulated list entry becomes a geocode with valueName SAME and the stored code
        // as its value.
        if (this.fipsCodesForCountiesForStates != null) {
            DataSetListPanel geocodes = (DataSetListPanel) this.attributes
                    .get("geocodes");
            for (DataSetListPanel.DataSet dataSet : geocodes.getDataSets()) {
                Element geocode = doc.createElement("geocode");
                this.createChildElement(doc, geocode, "valueName", "SAME");
                this.createChildElement(doc, geocode, "value",
                        ((CAPContent.FIPSCodeDataSet) dataSet).getFIPSCode());
                element.appendChild(geocode);
            }
        }
        // The altitude choice is matched by prefix: "Single" writes altitude alone, "Range" writes
        // altitude and ceiling from the range's bounds, and "Not Applicable" writes neither.
        String str = ((ChoiceExtraPanel) this.attributes
                .get("altitudeCeilingUse")).getChoice();
        if (str.startsWith("Single"))
            this.createChildElement(
                    doc,
                    element,
                    "altitude",
                    ""
                            + ((NumberPanel) this.attributes.get("altitude"))
                                    .getInteger());
        else if (str.startsWith("Range")) {
            NumberRangePanel range = (NumberRangePanel) this.attributes
                    .get("altitudeCeiling");
            this.createChildElement(doc, element, "altitude", ""
                    + range.getIntegerLower());
            this.createChildElement(doc, element, "ceiling", ""
                    + range.getIntegerUpper());
        }
        // The area goes inside info, info inside the root, and the root becomes the document
        // element; saving afterwards keeps any SAME code added above.
        child.appendChild(element);
        root.appendChild(child);
        doc.appendChild(root);
        CAPContent.stateHolder.save();
        return (doc);
    }

    /**
     * Initialize the given panel with the given layout manager.
     * 
     * @param panel
     *            the panel to be managed
     * @param layout
     *            the layout manager
     * @param constraints
     *            the reusable set of constraints for the layout manager
     * @param rowCount
     *            the number of grid rows to be occupied
     */
    private void initLayoutOfPanel(JPanel panel, GridBagLayout layout,
            GridBagConstraints constraints, int rowCount) {
        // Spacer rows 10 pixels high go on even rows 0 to 2*rowCount, and only the last spacer
        // gets weighty 1, so extra height collects at the bottom; for rowCount 5 that means rows 0
        // to 10, with widgets on rows 1 to 9.
        panel.setLayout(layout);
        for (int n = 0; n < (2 * rowCount) + 1; n += 2) {
            JPanel component = new JPanel();
            component.setPreferredSize(new Dimension(0, 10));
            constraints.gridy = n;
            constraints.weighty = (n == (2 * rowCount)) ? 1 : 0;
            layout.setConstraints(component, constraints);
            panel.add(component);
        }
        // The two 10-pixel spacer columns at x 0 and 2 reuse the gridy left by the first loop, so
        // they sit in the bottom row.
        constraints.weighty = 0;
        for (int n = 0; n < 3; n += 2) {
            JPanel component = new JPanel();
            component.setPreferredSize(new Dimension(10, 0));
            constraints.gridx = n;
            layout.setConstraints(component, constraints);
            panel.add(component);
        }
        // The constraints are left stretching horizontally and anchored at the top left for the
        // caller's widgets, while gridx and gridy still hold spacer positions, so callers must set
        // both, as the constructor does.
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
    }

    /**
     * Create a child element inside the given XML document of the given element
     * with the given value and content.
     * 
     * @param doc
     *            the XML document
     * @param parent
     *            the parent element
     * @param name
     *            the name of the child to be created
     * @param value
     *            the value the child element should have
     */
    private void createChildElement(Document doc, Element parent, String name,
            String value) {
        // The value goes in as a text node, so markup characters in user input are kept as
        // character data rather than parsed.
        Element child = doc.createElement(name);
        child.appendChild(doc.createTextNode(value));
        parent.appendChild(child);
    }

    /**
     * Check a collection of components for validity; return true if all valid.
     * 
     * @param components
     *            the components to be validated
     */
    private boolean areValid(HashSet<ParameterComponent> components) {
        // Stops at the first invalid component; an empty set counts as valid.
        for (ParameterComponent param : components)
            if (param.hasValidParameters() == false)
                return (false);
        return (true);
    }
}
