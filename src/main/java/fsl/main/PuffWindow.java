/*
 * Builds a Swing form that collects settings for a Puff ash-dispersion run and sends them as one
 * command to a remote script server. When the object is built, the volcano database file is read
 * into puffVolcanoList and copied into parallel string arrays, a default row is chosen, and only
 * then are the components created, because the list and its initial selection depend on those
 * arrays. Pressing Run PUFF calls runPuffRequest, which reads the fields, converts English units,
 * and validates the values through checkPuffArgs. It then joins everything into a single
 * space-separated string and hands it to the ScriptClientManager. Script output comes back through
 * handleScriptOutputArrival, which moves onto the Swing event thread and appends the output to the
 * shared session document doc. The Preferences menu converts the unit-bearing fields in place
 * between English and metric, and the radio item that is currently selected decides how a run
 * converts its values.
 */
package fsl.main;

import fsl.gui.FrameWindow;
import fsl.gui.OptionPane;
import fsl.script.ScriptClientManager;
import fsl.util.CharBuffer;
import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.PuffVolcanoData;
import fsl.util.StateHolder;
import fsl.util.UnitsConverter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Registers itself with the ScriptClientManager as its User, so each script result for this form
 * arrives through handleScriptOutputArrival.
 */
public class PuffWindow extends FrameWindow
	implements ScriptClientManager.User {

	/**
	 * Set once in the constructor. runPuffRequest uses it to check the server connection and to
	 * read the client name that selects the agency ID.
	 */
	MainManager mainManager = null;
	private ScriptClientManager scriptClientManager = null;
	/**
	 * Taken from jtp in initComponents. clearButton, start_fileMenuItem_Handler, runPuffRequest
	 * and handleScriptOutputArrival all edit the session text through this one document.
	 */
	Document doc;
	
	/**
	 * Holds one menu item per line returned by readMODELTimes. Its length is listLen, and every
	 * item is created disabled.
	 */
	JMenuItem[] item;
	/**
	 * Resolved against the fxc.home system property, or against "../.." when that property is not
	 * set.
	 */
	private File defaultDirectory = new File(
		System.getProperty("fxc.home","../..")+"/fsl/data/logs/other"
	);
	private File defaultFile = null;
	/**
	 * Lets a chooser show directories and any file whose text after the last dot is "txt",
	 * compared case-insensitively. For example, "run.TXT" has its last dot at index 3, its
	 * extension lowercases to "txt", and the file is accepted.
	 */
	private FileFilter[] fileFilter = {
		new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) return true;
				String extension = null;
				String s = f.getName();
				int i = s.lastIndexOf('.');
				// The check i > 0 rejects names whose only dot is the first character, such as
				// ".txt". The check i < length-1 rejects names that end with a dot, because they
				// have no extension.
				if ((i > 0) && (i < s.length() - 1)) {
					extension = s.substring(i+1).toLowerCase();
					return extension.equals("txt");
				} else
					return false;
			}
			public String getDescription() {
				return "Text Files (*.txt)";
			}
		}
	};
	
	/**
	 * Filled line by line by readMODELTimes, one line per slot. Its capacity is fixed at 100
	 * entries.
	 */
	private String[] prodMenu = new String[100];
	/**
	 * Number of model-time lines actually read. It sizes the item array in initComponents.
	 */
	private int listLen = 0;	
	
	/**
	 * Read from the configurator when the field is initialised. readPuffVolcanoDatabase compares
	 * it with vactMenu to choose which volcano file to load.
	 */
	private String mainMenu = Configurator.getConfigurator().get("MENUOPTION");
	
	/**
	 * Runs as a field initialiser, so it is set before the constructor body starts. The value is
	 * uppercased so it can match the volcano names, which readPuffVolcanoDatabase also uppercases.
	 */
	private String defaultVolcano = getDefaultVolcano();
	/**
	 * Row of jList1 selected when the form opens. The constructor resets it to 0 whenever the
	 * default name cannot be located.
	 */
	private int defaultVolcanoIndex = 0;
	
	/**
	 * Any exception from the lookup becomes a null return with a debug warning. This includes a
	 * null setting, which makes toUpperCase throw. A null return later sends the constructor's
	 * search into its catch branch.
	 */
	private String getDefaultVolcano() {
		try {
			return Configurator.getConfigurator().get("DEFAULTVOLCANO").toUpperCase();
		}
		catch (Exception e) {
			Logger.logDebug("WARNING: No DEFAULTVOLCANO defined in GeneralConfig.txt");
			return null;
		}
	}
	
	/**
	 * When MENUOPTION equals this value, the smaller subset volcano file is loaded instead of the
	 * full list.
	 */
	private String vactMenu = "VACT";
	
	/**
	 * Number of entries read from the database. It sets the size of every parallel array below.
	 */
	private int volcanoArrayLength = 0;
	//puff volcano data variables
	private LinkedList<PuffVolcanoData> puffVolcanoList = null;
	//use Strings for JTextField values
	private String[] volcanoList = null;
	/**
	 * Entry i of regionList, latList, NorSList, lonList and EorWList describes the same volcano as
	 * volcanoList[i], which is also row i of jList1. volcanoSelected depends on these indices
	 * lining up.
	 */
	private String[] regionList = null;
	private String[] latList = null;
	private String[] NorSList = null;
	private String[] lonList = null;
	private String[] EorWList = null;
	//get an instance of the unitsConverter Object
	private UnitsConverter unitsConverter = new UnitsConverter();
	/**
	 * Creates new PuffWindow
	 */
	public PuffWindow(MainManager mgr, StateHolder state) {
		// The title and the state holder go to the FrameWindow superclass.
		super("Puff-UAF FXC Model Launcher", state);
		Logger.logDebug("Instantiating a Puff-UAF FXC Model Launcher OBJECT");
		
		mainManager = mgr;
		// Registration happens before any request can be sent, so the manager already knows where
		// to deliver the output of the first run.
		scriptClientManager = mainManager.getScriptClientManager();
		scriptClientManager.register(this);
		Font fnt = new Font("SansSerif", Font.PLAIN, 12);
		
		puffVolcanoList = new LinkedList<PuffVolcanoData>();
		// Fills puffVolcanoList and returns false on a missing file, an I/O error or any other
		// exception. The size is logged even when the read failed partway.
		boolean databaseReadStatus = readPuffVolcanoDatabase();
		volcanoArrayLength = puffVolcanoList.size();
		Logger.logDebug("Size of the volcano database is: "+String.valueOf(volcanoArrayLength));
		// On failure the constructor returns before initComponents, so the window's components and
		// menus are never created.
		if(!databaseReadStatus) {
			return;
		}
		else {
			volcanoList = new String[volcanoArrayLength];
			regionList = new String[volcanoArrayLength];
			latList = new String[volcanoArrayLength];
			NorSList = new String[volcanoArrayLength];
			lonList = new String[volcanoArrayLength];
			EorWList = new String[volcanoArrayLength];

			//copy the linked list data into the per-field arrays
			PuffVolcanoData puffVolcanoData = new PuffVolcanoData();
			// Copies each PuffVolcanoData into the arrays by position, so array index i matches
			// list index i. Latitude and longitude pass through String.valueOf because the text
			// fields need strings.
			for(int i=0;i<volcanoArrayLength;i++) {
				puffVolcanoData = (PuffVolcanoData) puffVolcanoList.get(i);
				volcanoList[i] = puffVolcanoData.getName();
				regionList[i] = puffVolcanoData.getRegion();
				latList[i] = String.valueOf(puffVolcanoData.getLat());
				NorSList[i] = puffVolcanoData.getNorS();
				lonList[i] = String.valueOf(puffVolcanoData.getLon());
				EorWList[i] = puffVolcanoData.getEorW();
			}
			//determine the default index and volcano to use with Puff form
			try {
				Logger.logDebug("The DEFAULTVOLCANO defined in GeneralConfig.txt is: "+defaultVolcano);
				// A negative result means the name was not found and falls back to row 0. A null
				// default name throws when it is compared, and the catch below also turns that
				// into 0.
				defaultVolcanoIndex = Arrays.binarySearch(volcanoList, defaultVolcano);
				if(defaultVolcanoIndex < 0) {
					defaultVolcanoIndex = 0;
				}
				// Keeps the index inside the array so the volcanoList lookup in the log line below
				// cannot go past the end.
				if(defaultVolcanoIndex >= volcanoList.length) {
					defaultVolcanoIndex = 0;
				}
			}
			catch (Exception e) {
				Logger.logBug("EXCEPTION: Error in binarySearch for default Volcano Index.\n" +
					          "                          RECOVERING: Setting defaultVolcanoIndex to 0.", e);
				defaultVolcanoIndex = 0;
			}
			Logger.logDebug("The Default Index and Volcano use by Puff: "+defaultVolcanoIndex+" "+volcanoList[defaultVolcanoIndex]);
			
			// Must come after the arrays and defaultVolcanoIndex are set, because initComponents
			// loads volcanoList into jList1 and selects defaultVolcanoIndex.
			initComponents();
			setSize(500, 650);
			
			// update the latitude and longitude text fields
			int selectedVolcano = jList1.getSelectedIndex();
			jTextField1.setText(latList[selectedVolcano]+" "+NorSList[selectedVolcano]);
			jTextField3.setText(lonList[selectedVolcano]+" "+EorWList[selectedVolcano]);
			jTextField17.setText(regionList[selectedVolcano]);
			
			//make sure the default selected volcano is visible without jscrollbar
			jList1.ensureIndexIsVisible(selectedVolcano);
		}
	}
	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
    private void initComponents () {//GEN-BEGIN:initComponents
        // Creates every widget first and then configures and places them in order. Each panel is
        // added to a FlowLayout content pane, so the order of the add calls is the visual order
        // from top to bottom.
        jPanel1 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        // The model given here is replaced on the next line, because setListData installs a new
        // read-only model built from volcanoList.
        jList1 = new javax.swing.JList(new DefaultListModel());
        jList1.setListData(volcanoList);
        jLabel36 = new javax.swing.JLabel();
        jTextField17 = new javax.swing.JTextField();
        jPanel5 = new javax.swing.JPanel();
        jLabel8 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jLabel10 = new javax.swing.JLabel();
        jTextField2 = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jTextField3 = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jLabel17 = new javax.swing.JLabel();
        jTextField10 = new javax.swing.JTextField();
        jLabel26 = new javax.swing.JLabel();
        jTextField16 = new javax.swing.JTextField();
        jLabel27 = new javax.swing.JLabel();
        jLabel18 = new javax.swing.JLabel();
        jTextField11 = new javax.swing.JTextField();
        jLabel19 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jTextField4 = new javax.swing.JTextField();
        jLabel29 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jTextField5 = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        jTextField6 = new javax.swing.JTextField();
        jLabel30 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jTextField7 = new javax.swing.JTextField();
        jLabel14 = new javax.swing.JLabel();
        jTextField8 = new javax.swing.JTextField();
        jLabel31 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jTextField9 = new javax.swing.JTextField();
        jLabel20 = new javax.swing.JLabel();
        jTextField12 = new javax.swing.JTextField();
        jLabel32 = new javax.swing.JLabel();
        jLabel21 = new javax.swing.JLabel();
        jTextField13 = new javax.swing.JTextField();
        jLabel23 = new javax.swing.JLabel();
        jTextField14 = new javax.swing.JTextField();
        jLabel33 = new javax.swing.JLabel();
        jLabel24 = new javax.swing.JLabel();
        jTextField15 = new javax.swing.JTextField();
        jPanel7 = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        jTextField18 = new javax.swing.JTextField();
        jLabel28 = new javax.swing.JLabel();
        jComboBox1 = new javax.swing.JComboBox();
        jLabel34 = new javax.swing.JLabel();
        jLabel35 = new javax.swing.JLabel();
        jComboBox2 = new javax.swing.JComboBox();
        jp2 = new javax.swing.JPanel();
        jL_statusWindow = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        pane = new javax.swing.JScrollPane();
        jtp = new javax.swing.JTextPane();
        // Every later change to the session text goes through this reference rather than through
        // jtp directly.
        doc = jtp.getDocument();
        jPanel6 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        start = new javax.swing.JMenuItem();
        open = new javax.swing.JMenuItem();
        save = new javax.swing.JMenuItem();
        fileMenuSeparator1 = new javax.swing.JSeparator();
        exit = new javax.swing.JMenuItem();
        edit = new javax.swing.JMenu();
        enter = new javax.swing.JMenuItem();
        prefsMenu = new javax.swing.JMenu();
        englishUnitsRBMI = new javax.swing.JRadioButtonMenuItem();
        metricUnitsRBMI = new javax.swing.JRadioButtonMenuItem();
        AVN_Times = new javax.swing.JMenu();
        // The model-times file is read here, and its line count sizes the item array. The menu
        // holding these items is hidden and disabled further down.
        listLen = readMODELTimes ();

        item = new JMenuItem[listLen];
        // Copies each prodMenu line into a disabled menu item, so the times are only listed and no
        // item can be clicked.
        for (int i = 0; i < listLen; i++){
        	item[i] = new JMenuItem(prodMenu[i]);
        	item [i].setEnabled(false);
        	AVN_Times.add(item[i]);
        }
        jMenu1 = new javax.swing.JMenu();

        getContentPane().setLayout(new java.awt.FlowLayout());

        setBackground(java.awt.Color.lightGray);
        setResizable(false);
        // Closing the window calls exitForm, which is empty. Any close behaviour therefore comes
        // from the frame's own settings.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        jPanel1.setLayout(new java.awt.GridLayout(1, 2));

        jPanel1.setPreferredSize(new java.awt.Dimension(480, 150));
        jPanel4.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 3, 0));

        jPanel4.setPreferredSize(new java.awt.Dimension(240, 150));
        jLabel1.setFont(new java.awt.Font("Dialog", 1, 14));
        jLabel1.setLabelFor(jList1);
        jLabel1.setText("Volcano Name");
        jLabel1.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel1.setMaximumSize(new java.awt.Dimension(200, 25));
        jLabel1.setMinimumSize(new java.awt.Dimension(170, 20));
        jLabel1.setPreferredSize(new java.awt.Dimension(240, 25));
        jPanel4.add(jLabel1);

        jScrollPane1.setBackground(new java.awt.Color(183, 183, 255));
        jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(230, 95));
        jScrollPane1.setRequestFocusEnabled(false);
        jScrollPane1.setVerifyInputWhenFocusTarget(false);
        jList1.setBackground(new java.awt.Color(163, 163, 255));
        jList1.setFont(new java.awt.Font("Dialog", 0, 12));
        jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // The default row is selected before the listener is registered on the next statement.
        // That is why this selection does not reach volcanoSelected.
        jList1.setSelectedIndex(defaultVolcanoIndex);
        jList1.setVisibleRowCount(5);
        // Each selection change, including the intermediate events Swing sends while the selection
        // is adjusting, refills the coordinate and region fields from the parallel arrays.
        jList1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                volcanoSelected(evt);
            }
        });

        jScrollPane1.setViewportView(jList1);

        jPanel4.add(jScrollPane1);

        jLabel36.setFont(new java.awt.Font("Dialog", 1, 14));
        jLabel36.setText("REGION");
        jLabel36.setPreferredSize(new java.awt.Dimension(57, 25));
        jPanel4.add(jLabel36);

        jTextField17.setBackground(new java.awt.Color(204, 204, 255));
        // Region, latitude and longitude are display-only and change only when the volcano
        // selection changes.
        jTextField17.setEditable(false);
        jTextField17.setBorder(new javax.swing.border.EtchedBorder());
        jTextField17.setPreferredSize(new java.awt.Dimension(170, 25));
        jPanel4.add(jTextField17);

        jPanel1.add(jPanel4);

        jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 0));

        jPanel5.setPreferredSize(new java.awt.Dimension(240, 150));
        jLabel8.setPreferredSize(new java.awt.Dimension(95, 22));
        jPanel5.add(jLabel8);

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel3.setText(" Eruption Start UTC  ");
        jLabel3.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel3.setPreferredSize(new java.awt.Dimension(140, 22));
        jPanel5.add(jLabel3);

        jLabel2.setText("Latitude");
        jLabel2.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel2.setMaximumSize(new java.awt.Dimension(120, 25));
        jLabel2.setMinimumSize(new java.awt.Dimension(120, 25));
        jLabel2.setPreferredSize(new java.awt.Dimension(95, 21));
        jPanel5.add(jLabel2);

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel4.setText("YYYY MM DD HH  ");
        jLabel4.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel4.setPreferredSize(new java.awt.Dimension(140, 21));
        jPanel5.add(jLabel4);

        jTextField1.setBackground(new java.awt.Color(204, 204, 255));
        jTextField1.setEditable(false);
        jTextField1.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        jTextField1.setBorder(new javax.swing.border.EtchedBorder());
        jTextField1.setPreferredSize(new java.awt.Dimension(75, 25));
        jTextField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });

        jPanel5.add(jTextField1);

        jLabel10.setPreferredSize(new java.awt.Dimension(16, 25));
        jPanel5.add(jLabel10);

        jTextField2.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField2.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField2.setPreferredSize(new java.awt.Dimension(140, 25));
        // The start time defaults to the current UTC hour in the four-token form "YYYY MM DD HH".
        // runPuffRequest splits it on whitespace.
        jTextField2.setText(guessEruptTime());
        jTextField2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField2ActionPerformed(evt);
            }
        });

        jPanel5.add(jTextField2);

        jLabel6.setText("Longitude");
        jLabel6.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jLabel6.setPreferredSize(new java.awt.Dimension(75, 25));
        jPanel5.add(jLabel6);

        jLabel9.setPreferredSize(new java.awt.Dimension(140, 25));
        jPanel5.add(jLabel9);

        jTextField3.setBackground(new java.awt.Color(204, 204, 255));
        jTextField3.setEditable(false);
        jTextField3.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        jTextField3.setBorder(new javax.swing.border.EtchedBorder());
        jTextField3.setPreferredSize(new java.awt.Dimension(75, 25));
        jPanel5.add(jTextField3);

        jPanel1.add(jPanel5);

        getContentPane().add(jPanel1);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 3, 2));

        jPanel2.setPreferredSize(new java.awt.Dimension(480, 190));
        jLabel17.setText("Log 10 mean ash size ");
        // The second setText replaces the text of the first, so the label shows the subscript
        // form.
        jLabel17.setText("Log\u2081\u2080 mean size [m]");
        jLabel17.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel17);

        jTextField10.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField10.setText("-5");
        jTextField10.setPreferredSize(new java.awt.Dimension(28, 25));
        jPanel2.add(jTextField10);

        jLabel26.setFont(new java.awt.Font("Dialog", 1, 10));
        jLabel26.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel26.setText("+ or -");
        jLabel26.setPreferredSize(new java.awt.Dimension(35, 25));
        jPanel2.add(jLabel26);

        jTextField16.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField16.setText("1");
        jTextField16.setPreferredSize(new java.awt.Dimension(25, 25));
        jPanel2.add(jTextField16);

        jLabel27.setText(" Sigma");
        // The second call overwrites " Sigma", so only the sigma symbol is shown.
        jLabel27.setText("\u03c3");
        jLabel27.setPreferredSize(new java.awt.Dimension(230, 25));
        jLabel27.setRequestFocusEnabled(false);
        jPanel2.add(jLabel27);

        jLabel18.setText("PHI distribution");
        jLabel18.setText("\u03c6 distribution");
        jLabel18.setPreferredSize(new java.awt.Dimension(142, 25));
        // The phi distribution label and field are disabled, and runPuffRequest does not read
        // jTextField11. It sends an empty phi value instead.
        jLabel18.setEnabled(false);
        jPanel2.add(jLabel18);

        jTextField11.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField11.setText("n/a puff 2.0");
        jTextField11.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField11.setPreferredSize(new java.awt.Dimension(94, 25));
        jTextField11.setEnabled(false);
        jPanel2.add(jTextField11);

        jLabel19.setPreferredSize(new java.awt.Dimension(230, 25));
        jPanel2.add(jLabel19);

        jLabel5.setText("Simulation hours");
        jLabel5.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel5);

        jTextField4.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // These initial values are the same English-unit defaults that restoreDefaults writes back
        // when the English item is selected.
        jTextField4.setText("24");
        jTextField4.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField4.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField4);

        jLabel29.setPreferredSize(new java.awt.Dimension(15, 25));
        jPanel2.add(jLabel29);

        jLabel7.setText("Eruption hours");
        jLabel7.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel7);

        jTextField5.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField5.setText("2");
        jTextField5.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField5.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField5);

        jLabel11.setText("Save every [hrs]");
        jLabel11.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel11);

        jTextField6.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField6.setText("6");
        jTextField6.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField6.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField6);

        jLabel30.setPreferredSize(new java.awt.Dimension(15, 25));
        jPanel2.add(jLabel30);

        jLabel12.setText("# particles");
        jLabel12.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel12);

        jTextField7.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField7.setText("3000");
        jTextField7.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField7.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField7);

        jLabel14.setText("Plume height [ft]");
        jLabel14.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel14);

        jTextField8.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // The field starts in feet because the English unit item starts selected. runPuffRequest
        // converts this value to metres before sending.
        jTextField8.setText("52493");
        jTextField8.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField8.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField8);

        jLabel31.setPreferredSize(new java.awt.Dimension(15, 25));
        jPanel2.add(jLabel31);

        jLabel15.setText("Plume bottom [ft]");
        jLabel15.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel15);

        jTextField9.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField9.setText("0");
        jTextField9.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField9.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField9);

        jLabel20.setText("Plume width [nmi]");
        jLabel20.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel20);

        jTextField12.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // Plume width is typed in nautical miles and converted with the float conversion, unlike
        // height and bottom, which use the integer conversion.
        jTextField12.setText("0.00");
        jTextField12.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField12.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField12);

        jLabel32.setPreferredSize(new java.awt.Dimension(15, 25));
        jPanel2.add(jLabel32);

        jLabel21.setText("Plume thickness [nmi]");
        jLabel21.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel21);

        jTextField13.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField13.setText("1.62");
        jTextField13.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField13.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField13);

        jLabel23.setText("Horz. diffusion [ft2/s]");
        jLabel23.setText("Horz. diffusion [ft\u00b2/s]");
        jLabel23.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel23);

        jTextField14.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField14.setText("215278");
        jTextField14.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField14.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField14);

        jLabel33.setPreferredSize(new java.awt.Dimension(15, 25));
        jPanel2.add(jLabel33);

        jLabel24.setText("Vert. diffusion [ft2/s]");
        jLabel24.setText("Vert. diffusion [ft\u00b2/s]");
        jLabel24.setPreferredSize(new java.awt.Dimension(142, 25));
        jPanel2.add(jLabel24);

        jTextField15.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        jTextField15.setText("108");
        jTextField15.setMargin(new java.awt.Insets(0, 0, 0, 2));
        jTextField15.setPreferredSize(new java.awt.Dimension(81, 25));
        jPanel2.add(jTextField15);

        getContentPane().add(jPanel2);

        jPanel7.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 3, 5));

        jPanel7.setPreferredSize(new java.awt.Dimension(480, 64));
        jLabel13.setText("Additional Args");
        jLabel13.setPreferredSize(new java.awt.Dimension(100, 25));
        jPanel7.add(jLabel13);

        // Extra options go here, in the form "-name value", possibly repeated. runPuffRequest
        // scans them for dtMins, and checkPuffArgs checks the whole layout.
        jTextField18.setText("");
        jTextField18.setPreferredSize(new java.awt.Dimension(371, 25));
        jPanel7.add(jTextField18);

        jLabel28.setText("Plume Shape");
        jLabel28.setPreferredSize(new java.awt.Dimension(90, 25));
        jPanel7.add(jLabel28);

        jComboBox1.setFont(new java.awt.Font("Dialog", 0, 12));
        // The selected string is trimmed and sent as the plume shape argument exactly as shown.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "linear", "poisson", "exponential" }));
        jComboBox1.setPreferredSize(new java.awt.Dimension(135, 25));
        jPanel7.add(jComboBox1);

        jLabel34.setPreferredSize(new java.awt.Dimension(15, 25));
        jPanel7.add(jLabel34);

        jLabel35.setText("Restart File");
        jLabel35.setPreferredSize(new java.awt.Dimension(75, 25));
        jLabel35.setEnabled(false);
        jPanel7.add(jLabel35);

        jComboBox2.setFont(new java.awt.Font("Dialog", 0, 12));
        // The restart choice is disabled, and runPuffRequest always sends "none" whatever the box
        // shows.
        jComboBox2.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "none", "previousRun" }));
        jComboBox2.setPreferredSize(new java.awt.Dimension(147, 25));
        jComboBox2.setEnabled(false);
        jPanel7.add(jComboBox2);

        getContentPane().add(jPanel7);

        jp2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 3, 0));

        jp2.setPreferredSize(new java.awt.Dimension(480, 20));
        jL_statusWindow.setText(" SESSION INFORMATION WINDOW");
        jL_statusWindow.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        jL_statusWindow.setPreferredSize(new java.awt.Dimension(475, 20));
        jp2.add(jL_statusWindow);

        getContentPane().add(jp2);

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 3, 0));

        jPanel3.setPreferredSize(new java.awt.Dimension(480, 100));
        pane.setBackground(new java.awt.Color(153, 153, 255));
        pane.setPreferredSize(new java.awt.Dimension(480, 100));
        jtp.setBackground(new java.awt.Color(153, 153, 255));
        jtp.setPreferredSize(new java.awt.Dimension(480, 100));
        // Disabled so the session output cannot be edited. The New Notepad and Enter Text handlers
        // are the only paths that enable it again.
        jtp.setEnabled(false);
        pane.setViewportView(jtp);

        jPanel3.add(pane);

        getContentPane().add(jPanel3);

        jPanel6.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 5));

        jPanel6.setPreferredSize(new java.awt.Dimension(480, 35));
        jButton1.setText("Run PUFF");
        jButton1.setActionCommand("RunPuff");
        jButton1.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton1.setMaximumSize(new java.awt.Dimension(110, 40));
        jButton1.setPreferredSize(new java.awt.Dimension(100, 25));
        // Run PUFF goes through submitButton to runPuffRequest. showErrorMsg disables this button
        // while a validation error dialog is open.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                submitButton(evt);
            }
        });

        jPanel6.add(jButton1);

        jButton2.setText("RESET");
        jButton2.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton2.setPreferredSize(new java.awt.Dimension(100, 25));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restoreDefaults(evt);
            }
        });

        jPanel6.add(jButton2);

        jButton3.setText("CLEAR");
        jButton3.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
        jButton3.setPreferredSize(new java.awt.Dimension(100, 25));
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                clearButton(evt);
            }
        });

        jPanel6.add(jButton3);

        getContentPane().add(jPanel6);

        fileMenu.setText("File");
        fileMenu.setPreferredSize(new java.awt.Dimension(40, 25));
        start.setText("New Notepad");
        // New, Open and Save are disabled and hidden, so Exit is the only usable entry in the File
        // menu.
        start.setEnabled(false);
        start.setVisible(false);
        start.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                start_fileMenuItem_Handler(evt);
            }
        });

        fileMenu.add(start);

        open.setText("Open Notepad");
        open.setEnabled(false);
        open.setVisible(false);
        open.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                open_fileMenuItem_Handler(evt);
            }
        });

        fileMenu.add(open);

        save.setText("Save Notepad");
        save.setEnabled(false);
        save.setVisible(false);
        save.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                save_fileMenuItem_Handler(evt);
            }
        });

        fileMenu.add(save);

        fileMenuSeparator1.setVisible(false);
        fileMenu.add(fileMenuSeparator1);

        exit.setText("Exit");
        exit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exit_fileMenuItem_Handler(evt);
            }
        });

        fileMenu.add(exit);

        menuBar.add(fileMenu);

        edit.setText("Edit");
        edit.setPreferredSize(new java.awt.Dimension(40, 25));
        edit.setEnabled(false);
        edit.setVisible(false);
        enter.setText("Enter Text");
        enter.setEnabled(false);
        enter.setVisible(false);
        enter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enter_editMenuItem_Handler(evt);
            }
        });

        edit.add(enter);

        menuBar.add(edit);

        prefsMenu.setText("Preferences");
        // English starts selected and disabled. The two radio items are not grouped, so each
        // handler sets both items' enabled and selected state itself. Disabling the active item
        // stops the same conversion being applied twice in a row.
        englishUnitsRBMI.setSelected(true);
        englishUnitsRBMI.setText("English");
        englishUnitsRBMI.setEnabled(false);
        englishUnitsRBMI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                englishUnitsRBMI_prefsMenu_Handler(evt);
            }
        });

        prefsMenu.add(englishUnitsRBMI);

        metricUnitsRBMI.setText("Metric");
        metricUnitsRBMI.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                metricUnitsRBMI_prefsMenu_Handler(evt);
            }
        });

        prefsMenu.add(metricUnitsRBMI);

        menuBar.add(prefsMenu);

        AVN_Times.setText(" Model Times");
        AVN_Times.setPreferredSize(new java.awt.Dimension(95, 25));
        // The model-times menu is disabled and hidden, so its items are never shown to the user.
        AVN_Times.setEnabled(false);
        AVN_Times.setVisible(false);
        AVN_Times.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AVN_TimesActionPerformed(evt);
            }
        });

        menuBar.add(AVN_Times);

        jMenu1.setText("Help");
        jMenu1.setEnabled(false);
        jMenu1.setVisible(false);
        menuBar.add(jMenu1);

        setJMenuBar(menuBar);

        // pack computes a size from the preferred sizes. The constructor then replaces it with a
        // fixed 500x650 window.
        pack();
    }//GEN-END:initComponents
	/**
	 * This method clears the session window text field
	 */
	private void clearButton(ActionEvent evt) {
		// Removes the whole session text. A failed removal is logged and the method still resets
		// the pane's colour and enabled state.
		try {doc.remove(0, doc.getLength());}
		catch (Exception ex){Logger.logBug("Error removing text.", ex);}
		jtp.setBackground(new Color(153, 153, 255));
		jtp.setEnabled(false);
		jtp.requestFocus();
	}

	private void AVN_TimesActionPerformed(ActionEvent evt) {

	}
	/**
	 * This method changes the units of specific Puff form fields 
	 * to Metric, if requested.
	 */
	private void metricUnitsRBMI_prefsMenu_Handler(ActionEvent evt) {
		englishUnitsRBMI.setEnabled(true);
		englishUnitsRBMI.setSelected(false);
		metricUnitsRBMI.setEnabled(false);
		metricUnitsRBMI.setSelected(true);
		//change the puff form fields to Metric units
		//change - Plume Height: ft to m
		jLabel14.setText("Plume height [m]");
		String heightFld = jTextField8.getText();
		// Height and bottom use the integer string conversion, while width and thickness use the
		// float one. Each field keeps the numeric style it had in English units.
		String metricFld = unitsConverter.getConvertedValueIntString(heightFld.trim(), "feet");
		jTextField8.setText(metricFld);
		//change - Plume Bottom: ft to m
		jLabel15.setText("Plume bottom [m]");
		String bottomFld = jTextField9.getText();
		String metricFld2 = unitsConverter.getConvertedValueIntString(bottomFld.trim(), "feet");
		jTextField9.setText(metricFld2);
		//change - Plume Width: nmi to km
		jLabel20.setText("Plume width [km]");
		String widthFld = jTextField12.getText();
		String metricFld3 = unitsConverter.getConvertedValueFloatString(widthFld.trim(), "nauticalmiles");
		jTextField12.setText(metricFld3);

		//change - Plume Thickness: nmi to km
		jLabel21.setText("Plume thickness [km]");
		String thickFld = jTextField13.getText();
		String metricFld4 = unitsConverter.getConvertedValueFloatString(thickFld.trim(), "nauticalmiles");
		jTextField13.setText(metricFld4);
		//change - Horizontal Diffusion: feet^2/s to m^2/s
		jLabel23.setText("Horz. diffusion [m\u00b2/s]");
		String horizDiff = jTextField14.getText();
		// Both diffusion fields convert from square feet, so the area conversion factor is applied
		// to them.
		String metricFld5 = unitsConverter.getConvertedValueIntString(horizDiff.trim(), "squarefeet");
		jTextField14.setText(metricFld5);
		//change - Vertical Diffusion: feet^2/s to m^2/s
		jLabel24.setText("Vert. diffusion [m\u00b2/s]");
		String vertDiff = jTextField15.getText();
		String metricFld6 = unitsConverter.getConvertedValueIntString(vertDiff.trim(), "squarefeet");
		jTextField15.setText(metricFld6);
	}
	/**
	 * This method changes the units of specific Puff form fields 
	 * to English, if requested.
	 */
	private void englishUnitsRBMI_prefsMenu_Handler(ActionEvent evt) {
		metricUnitsRBMI.setEnabled(true);
		metricUnitsRBMI.setSelected(false);
		englishUnitsRBMI.setEnabled(false);
		englishUnitsRBMI.setSelected(true);
		//change the puff form fields to English units
		//change - Plume Height: m to ft
		jLabel14.setText("Plume height [ft]");
		String heightFld = jTextField8.getText();
		String metricFld = unitsConverter.getConvertedValueIntString(heightFld.trim(), "meters");
		jTextField8.setText(metricFld);
		//change - Plume Bottom: m to ft
		jLabel15.setText("Plume bottom [ft]");
		String bottomFld = jTextField9.getText();
		String metricFld2 = unitsConverter.getConvertedValueIntString(bottomFld.trim(), "meters");
		jTextField9.setText(metricFld2);
		//change - Plume Width: km to nmi
		jLabel20.setText("Plume width [nmi]");
		String widthFld = jTextField12.getText();
		String metricFld3 = unitsConverter.getConvertedValueFloatString(widthFld.trim(), "kilometers");
		jTextField12.setText(metricFld3);
		//change - Plume Thickness: km to nmi
		jLabel21.setText("Plume thickness [nmi]");
		String thickFld = jTextField13.getText();
		String metricFld4 = unitsConverter.getConvertedValueFloatString(thickFld.trim(), "kilometers");
		jTextField13.setText(metricFld4);
		//change - Horizontal Diffusion: m^2/s to feet^2/s
		jLabel23.setText("Horz. diffusion [ft\u00b2/s]");
		String horizDiff = jTextField14.getText();
		String metricFld5 = unitsConverter.getConvertedValueIntString(horizDiff.trim(), "squaremeters");
		jTextField14.setText(metricFld5);
		//change - Vertical Diffusion: m^2/s to feet^2/s
		jLabel24.setText("Vert. diffusion [ft\u00b2/s]");
		String vertDiff = jTextField15.getText();
		String metricFld6 = unitsConverter.getConvertedValueIntString(vertDiff.trim(), "squaremeters");
		jTextField15.setText(metricFld6);
	}

	private void jTextField1ActionPerformed (java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextField1ActionPerformed
	}//GEN-LAST:event_jTextField1ActionPerformed

	private void jTextField2ActionPerformed (java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextField2ActionPerformed
	}//GEN-LAST:event_jTextField2ActionPerformed
    /**
     * Change the PUFF form fields to the default settings
     */
	private void restoreDefaults (ActionEvent evt) {//GEN-FIRST:event_restoreDefaults
		jTextField2.setText(guessEruptTime());
		jTextField10.setText("-5");
		jTextField16.setText("1");
		jTextField4.setText("24");
		jTextField5.setText("2");
		jTextField6.setText("6");
		jTextField7.setText("3000");
		jTextField18.setText("");
		jComboBox1.setSelectedIndex(0);
		
		String DEF_plumeHeight = "52493";
		String DEF_plumeBottom = "0";
		
		String DEF_plumeWidth = "0.00";
		
		String DEF_plumeThickness = "1.62";
		// These two diffusion defaults are used only in the metric branch. The English branch
		// writes its own literals, which are the same values initComponents uses.
		String DEF_hrzDiffusion = "20000";
		String DEF_vrtDiffusion = "10";
		
		// Chooses the unit set from the current radio item, because the field labels follow that
		// item.
		if(englishUnitsRBMI.isSelected()) {
			jTextField8.setText(DEF_plumeHeight);
			jTextField9.setText(DEF_plumeBottom);
			jTextField12.setText(DEF_plumeWidth);
			jTextField13.setText(DEF_plumeThickness);

			jTextField14.setText("215278");
			jTextField15.setText("108");
		}
		else {
			// Metric plume height and thickness have their own literals here rather than converted
			// copies of the English defaults.
			jTextField8.setText("16000");
			jTextField9.setText(DEF_plumeBottom);
			jTextField12.setText(DEF_plumeWidth);
			jTextField13.setText("3.00");
			jTextField14.setText(DEF_hrzDiffusion);
			jTextField15.setText(DEF_vrtDiffusion);
		}
	}//GEN-LAST:event_restoreDefaults

	private void volcanoSelected (ListSelectionEvent evt) {//GEN-FIRST:event_volcanoSelected
		// update the latitude and longitude text fields
		int selectedVolcano = jList1.getSelectedIndex();
		jTextField1.setText(latList[selectedVolcano]+" "+NorSList[selectedVolcano]);
		jTextField3.setText(lonList[selectedVolcano]+" "+EorWList[selectedVolcano]);
		jTextField17.setText(regionList[selectedVolcano]);
		
		//make sure the selected volcano is visible without jscrollbar
		jList1.ensureIndexIsVisible(selectedVolcano);
	}//GEN-LAST:event_volcanoSelected

	private void submitButton (ActionEvent evt) {//GEN-FIRST:event_submitButton
		// Only a thin relay. Connection checks, validation and sending all happen in
		// runPuffRequest.
		runPuffRequest(evt); 

	}//GEN-LAST:event_submitButton

	private void exitForm (WindowEvent evt) {//GEN-FIRST:event_exitForm
		
	}//GEN-LAST:event_exitForm
    /**
     * Functions associated with the (dummy) edit menu
     */
	private void enter_editMenuItem_Handler (ActionEvent evt) {//GEN-FIRST:event_enter_editMenuItem_Handler
		// Enables the session pane for typing in the same colour used by clearButton.
		jtp.setBackground(new Color(153, 153, 255));
		jtp.setEnabled(true);
		jtp.requestFocus();
	}//GEN-LAST:event_enter_editMenuItem_Handler
    /**
     * Functions associated with the (dummy) file menu
     */
	private void exit_fileMenuItem_Handler (ActionEvent evt) {//GEN-FIRST:event_exit_fileMenuItem_Handler
		// Goes through the overridden setVisible, so calling it off the event thread still hides
		// the window on that thread. The window is hidden, not disposed.
		setVisible(false);
	}//GEN-LAST:event_exit_fileMenuItem_Handler

	private void save_fileMenuItem_Handler (ActionEvent evt) {//GEN-FIRST:event_save_fileMenuItem_Handler
		storeLocally();
	}//GEN-LAST:event_save_fileMenuItem_Handler

	private void open_fileMenuItem_Handler (ActionEvent evt) {//GEN-FIRST:event_open_fileMenuItem_Handler
		obtainLocally();
	}//GEN-LAST:event_open_fileMenuItem_Handler

	private void start_fileMenuItem_Handler (ActionEvent evt) {
		// Empties the session document like clearButton, but leaves the pane enabled for typing.
		try {doc.remove(0, doc.getLength());}
		catch (Exception ex){Logger.logBug("Error removing text.", ex);}
		jtp.setBackground(new Color(153, 153, 255));
		jtp.setEnabled(true);
		jtp.requestFocus();
	}

	/**
	 * Builds "YYYY MM DD HH" from the current UTC time, padding month, day and hour below 10 with
	 * a leading zero. For example, month 3 becomes "03" and hour 7 becomes "07".
	 */
	private String guessEruptTime() {
		GregorianCalendar now = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
		String text = null;
		int y = now.get(Calendar.YEAR);
		int m = now.get(Calendar.MONTH) + 1;
		int d = now.get(Calendar.DATE);
		int h = now.get(Calendar.HOUR_OF_DAY);
		int mn = 0;
		int s = 0;
		// With synopTimes false the rounding block is skipped and the current hour is used as it
		// is.
		boolean synopTimes = false;
		
		// When enabled, the hour is floored to 0, 6, 12 or 18 and then moved back six hours, which
		// can roll the date back a day. For example, hour 14 floors to 12 and becomes 6, and hour
		// 3 floors to 0 and becomes 18 on the previous day.
		if (synopTimes) {
			if (h < 6) { h = 0; }
			else if (h < 12) { h = 6; }
			else if (h < 18) { h = 12; }
			else if (h < 24) { h = 18; }
			else { h = 0; }
			now.clear(Calendar.HOUR_OF_DAY);
			now.set(Calendar.HOUR_OF_DAY, h);
			now.add(Calendar.HOUR_OF_DAY, -6);
		}
		
		// The text is read back from the calendar rather than from the local variables, so any
		// rounding adjustment above is included.
		text = String.valueOf(now.get(Calendar.YEAR));
		
		String month = String.valueOf(now.get(Calendar.MONTH) + 1);
		if (now.get(Calendar.MONTH) + 1 < 10)
			month = "0"+month;
		text = text + " " + month;
		
		String day = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
		if (now.get(Calendar.DAY_OF_MONTH) < 10)
			day = "0"+day;
		text = text + " " + day;

		String hour = String.valueOf(now.get(Calendar.HOUR_OF_DAY));
		if (now.get(Calendar.HOUR_OF_DAY) < 10)
			hour = "0"+hour;
		text = text + " " + hour;
		
		return text;
	}

	/**
	 * Keeps every show or hide on the Swing event thread. Off that thread, the call is wrapped in
	 * a Runnable and run with invokeAndWait, so the caller blocks until the change is done. On the
	 * event thread it goes straight to the superclass.
	 */
	public void setVisible(boolean visible) {
		if(!SwingUtilities.isEventDispatchThread()) {
			try {
				class SetVisible implements Runnable {
					private boolean state;
					public SetVisible(boolean state) {
						this.state = state;
					}
					public void run() {
						// Re-enters this same method, which now runs on the event thread and takes
						// the direct branch.
						setVisible(state);
					}
				}
				// invokeAndWait must not be called from the event thread, which is why this path
				// is used only off it. Interruption or an exception from the task is logged.
				SwingUtilities.invokeAndWait(new SetVisible(visible));
			}
			catch(Exception e) {
				Logger.logBug("Error.", e);
			}
		}
		else
			super.setVisible(visible);
	}

    /**
     * This method reads the Puff volcano database file and stores 
     * the values in the List.  If an error occurs, then the return will 
     * be false and will be trapped by the calling constructor.
     */
	protected boolean readPuffVolcanoDatabase() {
		
		String volcanoFile = null;
		
		try {
			
			// A null MENUOPTION makes this equals call throw. The general catch below turns that
			// into a false return.
			if(mainMenu.equals(vactMenu)) {
				volcanoFile = "/fsl/data/config/puffVolcanosVACTSubset.txt";
				volcanoFile = System.getProperty("fxc.home","../..") + volcanoFile;
			}
			else {
				volcanoFile = "/fsl/data/config/puffVolcanos.txt";
				volcanoFile = System.getProperty("fxc.home","../..") + volcanoFile;
			}
			// A missing file raises FileNotFoundException here. It is logged as a configuration
			// problem with the full path rather than as a bug.
			FileReader fr = new FileReader(new File(volcanoFile));
			BufferedReader in = new BufferedReader(fr);
			String singleLine = null;
			PuffVolcanoData volcanoLine = null;
			String[] volcanoData = null;
			int i = 0;
			int numVolcanoData = 0;
			
			// the first line of the file and comment lines are skipped
			while((singleLine = in.readLine()) != null) {
				i = i + 1;
				// i counts every line, including comment lines, so the first physical line is
				// always skipped whatever it contains. Any later line starting with "#" is skipped
				// too.
				if(singleLine.startsWith("#") || i == 1) {
					continue;
				}
				else {
						// Fields are separated by colons and trimmed one by one. Positions 0 to 6
						// map to name, region, latitude, hemisphere, longitude, hemisphere and
						// elevation in metres. Extra fields are ignored, and missing ones leave
						// their setter uncalled. For example, "abc : R : 1.5 : N : 2.5 : W : 100"
						// stores the name "ABC".
						volcanoData = singleLine.split(":");
						volcanoLine = new PuffVolcanoData();
						numVolcanoData = volcanoData.length;
						String tempString = null;
						for(int j=0;j<numVolcanoData;j++) {
							tempString = volcanoData[j].trim();
							switch (j) {
								case 0:  //volcano name
									//set volcano name
									volcanoLine.setName(tempString.toUpperCase());
									break;
								case 1:  //region
									volcanoLine.setRegion(tempString);
									break;
								case 2:  //latitude
									volcanoLine.setLat(tempString);
									break;
								case 3:  //north or south latitude
									volcanoLine.setNorS(tempString);
									break;
								case 4:  //longitude
									volcanoLine.setLon(tempString);
									break;
								case 5:  //east or west longitude
									volcanoLine.setEorW(tempString);
									break;
								case 6:  //elevation in meters
									volcanoLine.setElevationMtr(tempString);
									break;
							}
						}
						//these listed items will go into a LinkedList (i.e., don't need to know the lines in file or make array).
						puffVolcanoList.add(volcanoLine);
				}
			}
			return true;
		}
		catch (FileNotFoundException fnfe) {
			Logger.logProblem("The PUFF Volcano Database file was not found");
			Logger.logProblem("Not found: "+volcanoFile);
			return false;
		}
		catch (IOException ioe) {
			// Read errors after the file is opened are logged as bugs, and the constructor then
			// skips building the form.
			Logger.logBug("IOException: PuffWindow.readVolcanoDatabase()", ioe);
			return false;
		}
		catch (Exception e) {
			Logger.logBug("Exception: PuffWindow.readVolcanoDatabase()", e);
			return false;
		}
	}
	/**
	 * Reads the model times file into prodMenu and returns the number of lines read.
	 */
	private int readMODELTimes (){

		// The path is relative to the process working directory, unlike the volcano files, which
		// are resolved against fxc.home.
		File f = new File("../data/config/", "modelTimes.txt");
		CharBuffer buff = new CharBuffer(f);
		String inLine = " ";
		int count = 0;
		// The loop stops when getLine returns null, and that null is also stored. For example, a
		// three-line file fills slots 0 to 2 with lines and slot 3 with null, leaves count at 4,
		// and returns 3.
		while (inLine != null){
			inLine = buff.getLine();
			prodMenu[count] = inLine;
			count++;
		}
		buff.closeFile();

		return (count-1);
	}

	private void storeLocally() {
	
	}

	private void obtainLocally() {

	}
    /**
     * This method runs the PUFF form via a script.
     */
	public void runPuffRequest(ActionEvent evt){

		// Without a server connection the user is told to connect, and no command is built or
		// validated.
		boolean connected = mainManager.isConnected();
		if (!connected){
			OptionPane.showMessageDialog(this,
					"Please first connect to a server.",
					getTitle(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The agency defaults to "FSL" and is chosen by a substring search of the uppercased
		// client name. The first match wins, checking AAWU, then CWSU (which maps to "ACWSU"),
		// then AVO. For example, "ak-cwsu2" becomes "AK-CWSU2" and yields ACWSU.
		String agencyID = "FSL";
		String CLAN = mainManager.getClientInfo().getName();
		CLAN = CLAN.toUpperCase();
		if(!((CLAN.equals(null))||(CLAN.equals("")))) {
			if(CLAN.indexOf("AAWU") >= 0) {
				agencyID = "AAWU";
			}
			else if(CLAN.indexOf("CWSU") >= 0) {
				agencyID = "ACWSU";
			}
			else if(CLAN.indexOf("AVO") >= 0) {
				agencyID = "AVO";
			}
		}
		Logger.logDebug("The agencyID is set to: "+agencyID);
		//Puff variables from the form for input to the runPUFF.csh script

		String volcano = null;
		// String.valueOf turns an absent selection into the text "null" instead of throwing.
		volcano = String.valueOf(jList1.getSelectedValue()).trim();
		// Each whitespace character is replaced by the "#^#+#" token so that a multi-word name
		// stays one argument after the array is joined with spaces. For example, "MT X" becomes
		// "MT#^#+#X".
		volcano = volcano.replaceAll("\\s", "#^#+#");
		
		String startTime = jTextField2.getText();
		startTime = startTime.trim();
		// Only exactly four tokens fill year, month, day and hour. Any other count, including an
		// extra token made by a double space, leaves all four empty, and checkPuffArgs then
		// reports a format problem.
		String[] startTimeParts = startTime.split("\\s");
		int startTimeSize = startTimeParts.length;
		String year = "";
		String month = "";
		String day = "";
		String hour = "";
		
		if(startTimeSize == 4) {
			year = startTimeParts[0];
			month = startTimeParts[1];
			day = startTimeParts[2];
			hour = startTimeParts[3];
		}
		
		String meanAshSize = jTextField10.getText();
		meanAshSize = meanAshSize.trim();
		String ashSigma = jTextField16.getText();
		ashSigma = ashSigma.trim();
		// Always empty because the phi field is disabled. The empty value skips the phi check and
		// is later replaced by "-9999".
		String phiDist = "";
		String simHrs = jTextField4.getText();
		simHrs = simHrs.trim();
		String eruptHrs = jTextField5.getText();
		eruptHrs = eruptHrs.trim();
		String savHrs = jTextField6.getText();
		savHrs = savHrs.trim();
		String partCnt = jTextField7.getText();
		partCnt = partCnt.trim();
		String userArgs = jTextField18.getText();
		userArgs = userArgs.trim();
		//...........................................
		String dtMins_patt = get_dtMins(userArgs).trim();
		//...........................................
		String plumeShape = (String) jComboBox1.getSelectedItem();
		plumeShape = plumeShape.trim();
		// Always sends "none", whatever the disabled restart box shows.
		String restartFile = "none";
		restartFile = restartFile.trim();
		//-----------------------------------------------------------
		String plumeHeight = jTextField8.getText();
		plumeHeight = plumeHeight.trim();
		String plumeBottom = jTextField9.getText();
		plumeBottom = plumeBottom.trim();
		String plumeWidth = jTextField12.getText();
		plumeWidth = plumeWidth.trim();
		String plumeThickness = jTextField13.getText();
		plumeThickness = plumeThickness.trim();
		String horzDiffusion = jTextField14.getText();
		horzDiffusion = horzDiffusion.trim();
		String vertDiffusion = jTextField15.getText();
		vertDiffusion = vertDiffusion.trim();
		
		// In English mode the six unit-bearing values go through the same conversions the Metric
		// menu applies before sending. In metric mode they are sent as typed, so the script always
		// gets the units of the metric labels.
		if(englishUnitsRBMI.isSelected()) {
			plumeHeight = unitsConverter.getConvertedValueIntString(plumeHeight, "feet");
			plumeBottom = unitsConverter.getConvertedValueIntString(plumeBottom, "feet");
			plumeWidth = unitsConverter.getConvertedValueFloatString(plumeWidth, "nauticalmiles");
			plumeThickness = unitsConverter.getConvertedValueFloatString(plumeThickness, "nauticalmiles");
			horzDiffusion = unitsConverter.getConvertedValueIntString(horzDiffusion, "squarefeet");
			vertDiffusion = unitsConverter.getConvertedValueIntString(vertDiffusion, "squarefeet");
		}
		// checkPuffArgs and the later edits depend on these positions. Index 2 to 5 is the start
		// time, 8 is phi, 21 is dtMins, 22 is the agency and 23 holds the extra arguments. Adding
		// or moving an element means changing those index reads too.
		String[] commandStringArray = {"runPUFF.csh",volcano,year,month,day,hour,meanAshSize,ashSigma,phiDist,simHrs,eruptHrs,savHrs,partCnt,plumeHeight,plumeBottom,plumeWidth,plumeThickness,horzDiffusion,vertDiffusion,plumeShape,restartFile,dtMins_patt,agencyID,userArgs};

		//-----------------------------------------------------------
		boolean badPuffArg = checkPuffArgs(commandStringArray);
		if(badPuffArg) {
			Logger.logDebug("PROBLEM WITH commandStringArray ARGS, not running Puff");
			return;
		}

		// The empty phi slot is replaced with "-9999" only after validation has passed, so the
		// argument position is never blank in the joined command.
		if(phiDist.equals("")||phiDist.equals(null)){
			commandStringArray[8] = "-9999";  //Sending Puff a value of -9999 if Ph_D is not defined
		}
		
		//encode the addl args for transfer out to the script server
		String userArgsEncoded = "none";
		// Non-empty extra arguments get their whitespace replaced by the same token used for the
		// volcano name, so they travel as one argument. Empty arguments become "none" so the
		// position is still filled.
		if(!(userArgs.equals("")||userArgs.equals(null))){
			userArgsEncoded = userArgs.replaceAll("\\s", "#^#+#");
		}
		//update the commandStringArray with the updated (encoded) addl args
		//   element value is #24 since init array count is from 0 and not 1.
		commandStringArray[23] = userArgsEncoded;
		
		// Joins every element with single spaces, starting from the script name. For example,
		// {"a","b","c"} gives "a b c".
		String str = commandStringArray[0];
		for (int i=1; i<commandStringArray.length; i++){
			str = str +" "+ commandStringArray[i];
		}
		
		//disable the jtextpane display while output is coming in
		jtp.setBackground(new Color(183, 183, 255));
		jtp.setEnabled(false);
		jtp.setDisabledTextColor(Color.BLACK);
		
		// Update the session window text message
		try {doc.remove(0, doc.getLength());
		}
		catch (Exception ex){Logger.logBug("Error.", ex);}
		// The wait cursor is set back to the default in handleScriptOutputArrival once granted
		// output has been inserted.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		SimpleAttributeSet sas = new SimpleAttributeSet();
		StyleConstants.setFontSize(sas,12);
		String theMessage = "Starting the remote server process... Generating puff model data. \n";
		String theMessage2 = "You should see status infomation in approximately 30 - 60 seconds.\n";
		
		try{doc.insertString(doc.getLength(),theMessage,sas);}
		catch (Exception e) {Logger.logBug("Error inserting startMessage", e);}
		try{doc.insertString(doc.getLength(),theMessage2,sas);}
		catch (Exception e) {Logger.logBug("Error inserting startMessage2", e);}
		
		// Sends the request without waiting for it. The output comes back later through
		// handleScriptOutputArrival, possibly on another thread.
		scriptClientManager.requestScriptExecution(this, str);
	}
	/**
	 * This method extracts the dtMins time step size argument if specified from the
	 * addl user arguments.  If not specified, the default value of 5 mins is returned.
	 */
	private String get_dtMins(String userArgs) {
		// Returns the token after the first whitespace-separated "-dtMins" or "--dtMins" option,
		// or "5" if there is none. The leading .* is greedy, so if the option appears twice the
		// last value wins. For example, "-a 1 --dtMins 3" returns "3".
		String dtMinsDefault = "5";
		if(!(userArgs.equals(null)||userArgs.equals(""))){
			// The added space lets an option at the very start of the text satisfy the required
			// whitespace before the dashes.
			userArgs = " "+userArgs;
			// DOTALL lets the outer .* parts cross line breaks. A "-dtMins" with no value token
			// after it does not match, and the default stays.
			Pattern dtMins_patt = Pattern.compile(".*\\s+[\\-]{1,2}dtMins\\s+(\\S+).*",Pattern.DOTALL);
			Matcher dtMins = dtMins_patt.matcher(userArgs);
			if(dtMins.matches()) {
				try {
					dtMinsDefault = dtMins.group(1);
				}
				catch (Exception dx){
					dtMinsDefault = "5";
					Logger.logDebug("Exception in dtMins.group(1) pattern. OK and continuing, Setting dtMins to 5");
				}
			}
		}
		return dtMinsDefault;
	}
	/**
	 * This method presents the user with information about errors encountered
	 * while setting up a Puff request.
	 */
	private void showErrorMsg(Vector<String> msgError) {
		
		// The text starts with a cancellation header, and each problem follows with a blank line
		// after it, so one message box lists every error found.
		int vecSize = 0;  // initialize the vector size (e.g., number of string entries)
		String msgErrorListing = "Your [Run PUFF] request has been cancelled. \nPlease correct the indicated error(s) and try again. \n\n";
		vecSize = msgError.size();
		for (int i=0; i<vecSize; i++) {
			msgErrorListing = msgErrorListing + msgError.get(i) + "\n\n";
		}
		
		//========== BEGIN Handle the error message dialog ===========
		final JOptionPane errPane;
		final JDialog errDialog;
		// Add an error info window for Puff
		//=== Create an optionPane ======
		errPane = new JOptionPane(msgErrorListing,
		                            		      JOptionPane.ERROR_MESSAGE);
		// The dialog is non-modal and owned by this window. setVisible returns at once, and the
		// Run button is re-enabled by the listeners below.
		JDialog dialog = new JDialog(this, getTitle(), false);
		dialog.setContentPane(errPane);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setLocationRelativeTo(this);
		errDialog = dialog;
		//=== Register listeners ========
		dialog.addWindowListener (new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				jButton1.setEnabled(true);
			}
		});
		// Reacts only to a real button choice on this pane while the dialog is showing. It resets
		// the value so later changes can be told apart from this one, then disposes the dialog and
		// re-enables Run PUFF.
		errPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange (PropertyChangeEvent ce) {
				String p = ce.getPropertyName();
				if (!errDialog.isVisible()) return;
				if (ce.getSource()!=errPane) return;
				if (!p.equals(JOptionPane.VALUE_PROPERTY)) return;
				if (errPane.getValue()==JOptionPane.UNINITIALIZED_VALUE)return;
				//--  We're done. Dismiss the error pane
				errPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
					errDialog.dispose();
					jButton1.setEnabled(true);
			}
		});
		//=== Show the errPane ========
		dialog.pack();
		dialog.setResizable(false);
		dialog.setVisible(true);
		// Disabled after the dialog is shown, so only one error dialog can be produced at a time
		// until one of the listeners above re-enables the button.
		jButton1.setEnabled(false);
        //========== END Handle the error message dialog =============
	}
    /**
     * This method checks the Puff form fields to validate all arguments.
     * If something is not quite right, then users have the opportunity to
     * correct and try again.
     */	
	private boolean checkPuffArgs(String[] commandArgs) {
		//Variables for checking Puff form arguments
		boolean stopThenShowProblem = false;
		// Reads values by their fixed positions in the array that runPuffRequest builds.
		String startYear = commandArgs[2];
		String startMonth = commandArgs[3];
		String startDay = commandArgs[4];
		String startHour = commandArgs[5];
		String phiDist = commandArgs[8];
		String dtMinutes = commandArgs[21];
		String userArgs = commandArgs[23];
		Vector<String> vecProblems = new Vector<String>();  // initialize the vector to hold error msgs
		
		// ===============================================================================================
		//check startTime
		Pattern time_patt = Pattern.compile("[1-9][0-9]{3}[01][0-9][0-3][0-9][0-2][0-9]");
		Matcher time_match = time_patt.matcher(startYear+startMonth+startDay+startHour);
		if(time_match.matches()) {
			int intStartMonth = (new Integer(startMonth)).intValue();
			int intStartDay = (new Integer(startDay)).intValue();
			int intStartHour = (new Integer(startHour)).intValue();
			// Rejects values the pattern lets through. Month must be 1 to 12, day 1 to 31 and hour
			// 0 to 23. For example, month "19" passes the pattern but fails here.
			if(intStartMonth == 0 || intStartMonth >= 13 || intStartDay == 0 || intStartDay >= 32 || intStartHour >= 24) {
				stopThenShowProblem = true;
				vecProblems.add("Eruption Start Time: Value range problem "+startYear+" "+startMonth+" "+startDay+" "+startHour);
			}
		}
		else {
			stopThenShowProblem = true;
			vecProblems.add("Eruption Start Time: Format problem "+startYear+" "+startMonth+" "+startDay+" "+startHour);
		}
		// ================================================================================
		//example of a valid phiDist string: "1=25.5;2=50;3=24.5"
		if(!(phiDist.equals(""))) {
			// Accepts one or more pairs separated by semicolons, such as "1=25.5;2=50". Each key
			// is 1 to 99, and each value is up to two digits with an optional one-digit decimal.
			Pattern dist_patt = Pattern.compile("([1-9][0-9]?=[1-9]?[0-9]?\\.?[0-9]?;)*([1-9][0-9]?=[1-9]?[0-9]?\\.?[0-9]?)");
			Matcher dist_match = dist_patt.matcher(phiDist);
			if(!(dist_match.matches())) {
				stopThenShowProblem = true;
				vecProblems.add("\u03C6 distribution: Format problem "+phiDist+"\n"+"Format example: 1=25.5;2=50;3=24.5");
			}
		}
		// ================================================================================
		Pattern dtMin_patt = Pattern.compile("([1-9])|(10)|([1-9]\\.[0-9]?)|(10\\.0?)");
		Matcher dtMin_match = dtMin_patt.matcher(dtMinutes);
		if(!(dtMin_match.matches())) {
			stopThenShowProblem = true;
			vecProblems.add("dtMins: Value Problem "+dtMinutes+"\n"+"Valid Values: 1 to 10");
		}
		// ================================================================================
		if(!(userArgs.equals(null)||userArgs.equals(""))){
			// The leading space lets the first option match the whitespace the pattern requires
			// before each option.
			userArgs = " "+userArgs;
			// The text must be made entirely of pairs: whitespace, one or two dashes, a name,
			// whitespace, then a value. " -a 1 --b x" passes, while " -a" alone or " -a 1 2"
			// fails.
			Pattern userArgs_patt1 = Pattern.compile("(\\s+[\\-]{1,2}\\S+\\s+\\S+)+",Pattern.DOTALL);
			Matcher userArgs_match = userArgs_patt1.matcher(userArgs);
			Logger.logDebug("the addl args are "+userArgs);
			if(!(userArgs_match.matches())) {
				stopThenShowProblem = true;
				vecProblems.add("Additonal Arguments: Format Problem " +userArgs+"\n"+"Valid Format is: -<argument>  <value>  [-<arg>  <value>] ...");
			}
		}
		// ================= check for cancelling everything and showing the user some info ==================
		if(stopThenShowProblem){
			showErrorMsg(vecProblems);
		}
		
		return stopThenShowProblem;
	}
    /**
     * This method implements the ScriptClientManager.User interface.
     */
	public void handleScriptOutputArrival(final String command, final int id, final boolean denied, final int exitCode, final String output)  {
		// Off the event thread, the arguments are copied into a Runnable posted with invokeLater,
		// and this method returns without waiting. The posted call re-enters the method on the
		// event thread and takes the else branch.
		if(!SwingUtilities.isEventDispatchThread()) {

			class HandleScriptOutputArrival implements Runnable {
				private String command;
				private int id;
				private boolean denied;
				private int exitCode;
				private String output;
				Document doc;
				public HandleScriptOutputArrival(String command, int id, boolean denied, int exitCode, String output) {
					this.command = command;
					this.id = id;
					this.denied = denied;
					this.exitCode = exitCode;
					this.output = output;
					this.doc = doc;
				}
				public void run() {
					handleScriptOutputArrival(command, id, denied, exitCode, output);
				}
			}
			SwingUtilities.invokeLater(new HandleScriptOutputArrival(command, id, denied, exitCode, output));
		}
		else {
			//Either the user has not been granted permission to execute scripts by
			//the script server or the script command was malformed.
			if(denied) {
				Logger.logProblem("Command \""+command+"\" denied "+"execution privileges by script server.");
			}
			else { // script request granted and successfully processed
				//----------------------------------------------------------------
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				SimpleAttributeSet sas = new SimpleAttributeSet();
				StyleConstants.setFontSize(sas,12);
				
				try {
					doc.insertString(doc.getLength(), output, sas);
				}
				catch (Exception e) {Logger.logBug("Error inserting runPUFF.csh output text to session window", e);}

				//----------------------------------------------------------											
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	/**
	 * Needed for ScriptClientManager.User. Connection changes need no action here, because
	 * runPuffRequest checks the connection each time it is called.
	 */
	public void handleConnection(boolean connected) {
	}
	
    //GEN-BEGIN:variables
    private javax.swing.JMenu AVN_Times;
    private javax.swing.JMenu edit;
    /**
     * Its selected state is what restoreDefaults and runPuffRequest check to decide which unit set
     * the unit-bearing fields are in.
     */
    private javax.swing.JRadioButtonMenuItem englishUnitsRBMI;
    private javax.swing.JMenuItem enter;
    private javax.swing.JMenuItem exit;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JSeparator fileMenuSeparator1;
    /**
     * The Run PUFF button. showErrorMsg disables it while an error dialog is open, and that
     * dialog's listeners enable it again.
     */
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JComboBox jComboBox2;
    private javax.swing.JLabel jL_statusWindow;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel17;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel28;
    private javax.swing.JLabel jLabel29;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel30;
    private javax.swing.JLabel jLabel31;
    private javax.swing.JLabel jLabel32;
    private javax.swing.JLabel jLabel33;
    private javax.swing.JLabel jLabel34;
    private javax.swing.JLabel jLabel35;
    private javax.swing.JLabel jLabel36;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    /**
     * Its rows hold volcanoList, and its selected index reads the parallel coordinate and region
     * arrays.
     */
    private javax.swing.JList jList1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField10;
    private javax.swing.JTextField jTextField11;
    private javax.swing.JTextField jTextField12;
    private javax.swing.JTextField jTextField13;
    private javax.swing.JTextField jTextField14;
    private javax.swing.JTextField jTextField15;
    private javax.swing.JTextField jTextField16;
    private javax.swing.JTextField jTextField17;
    private javax.swing.JTextField jTextField18;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
    private javax.swing.JTextField jTextField4;
    private javax.swing.JTextField jTextField5;
    private javax.swing.JTextField jTextField6;
    private javax.swing.JTextField jTextField7;
    private javax.swing.JTextField jTextField8;
    private javax.swing.JTextField jTextField9;
    private javax.swing.JPanel jp2;
    /**
     * Package-visible, unlike the other widgets. Its document is cached in doc right after the
     * pane is created.
     */
    JTextPane jtp;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JRadioButtonMenuItem metricUnitsRBMI;
    private javax.swing.JMenuItem open;
    private javax.swing.JScrollPane pane;
    private javax.swing.JMenu prefsMenu;
    private javax.swing.JMenuItem save;
    private javax.swing.JMenuItem start;
    //GEN-END:variables
}
