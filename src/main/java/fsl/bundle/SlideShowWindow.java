package fsl.bundle;

import fsl.gui.ComponentManager;
import fsl.gui.FileChooserFilters;
import fsl.gui.FrameWindow;
import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

///////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////////////
/**
 * The window used in the plugin to configure and display slide shows.
 */
public class SlideShowWindow extends FrameWindow {

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Element of a slide shown in the GUI.
     */
    private abstract class SlideBundlePortion {
        protected SlideBundle bundle;

        public SlideBundlePortion(SlideBundle bundle) { this.bundle = bundle; }
        public SlideBundle getBundle() { return bundle; }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Text element of a slide shown in the GUI.
     */
    private class TextSlideBundlePortion extends SlideBundlePortion {
        
        public TextSlideBundlePortion(SlideBundle bundle) { super(bundle); }

        /**
         * Neither of these labels matches the image tests in getLeafIcon, so text nodes get the
         * text icon.
         */
        @Override
        public String toString() { return (bundle.getFileNameForText() == null ? "(no text)" : "Text Overlay" ); }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Background-image element of a slide shown in the GUI.
     */
    private class ImageSlideBundlePortion extends SlideBundlePortion {

         public ImageSlideBundlePortion(SlideBundle bundle) { super(bundle); }

        @Override
        public String toString() {
            // getLeafIcon recognises image nodes by exactly these labels: "(no background
            // images)", "1 background image" and, for example, "3 background images". Changing the
            // wording here requires the same change there.
            return (bundle.getNumberOfSlides() == 0 ? "(no background images)" :
                    (bundle.getNumberOfSlides() + (bundle.getNumberOfSlides() == 1 ? " background image" : " background images")));

        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Tree cell renderer for GUI display.
     */
    private class BundleTreeCellRenderer extends DefaultTreeCellRenderer {

        protected Icon textLeafIcon;

         public BundleTreeCellRenderer() {
           // Icons are read from fsl/data/config/buttons under the fxc.home system property, or
           // under "../.." when it is unset. TEMPLATE_DIRECTORY uses the same base.
           String path      = System.getProperty("fxc.home", "../..") + "/fsl/data/config/buttons/";
           this.closedIcon  = new ImageIcon(path + "bundle.gif");
           this.openIcon    = new ImageIcon(path + "bundleOpen.gif");
           this.leafIcon    = new ImageIcon(path + "imageSlide.gif");
           this.textLeafIcon= new ImageIcon(path + "textSlide.gif");
        }

        @Override
        public Icon getLeafIcon() {
            // A node with no text gets no leaf icon.
            if (this.getText() == null) {
                return null;
            }
            if (this.getText().equals("(no background images)") || this.getText().endsWith(" background image") || this.getText().endsWith(" background images")){
                return leafIcon;
            }
            else {
                return textLeafIcon;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Show editor pane while hidden.
     */
    private class HiddenEditorPane extends JEditorPane {


        public HiddenEditorPane() {
            super();
            // The content type is set here so that setText parses HTML and getEditorKit returns
            // the HTMLEditorKit that loadBundle casts to.
            this.setContentType("text/html");
            this.setBorder(new EmptyBorder(0,0,0,0));
        }

        /**
         * Paint the text, behind the display!
         */
        public void paintWhileHidden(Graphics image) {
            
            // The clip and the black fill cover exactly the pane's size, so the target image must
            // be at least that large. loadBundle sizes both to the display.
            image.setClip(0, 0, this.getWidth(), this.getHeight());
            image.setColor(Color.black);
            image.fillRect(0, 0, this.getWidth(), this.getHeight());
            
            // paintComponent is called directly, painting the HTML content without border or
            // children. The pane is never shown, so ordinary painting would not reach it.
            this.paintComponent(image);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Integer enumeration values; internal use

    private static final int NONE          = 0;
    /**
     * These codes say what a tree node stands for: the bundle node, its first child (text) or its
     * second child (images). NONE means nothing is selected.
     */
    private static final int TOTAL_BUNDLE  = 1;
    private static final int TEXT_SLIDE    = 2;
    private static final int IMAGE_SLIDES  = 3;

    ///////////////////////////////////////////////////////////////////////////////////////
    // Constants

    private static final File TEMPLATE_DIRECTORY = new File(System.getProperty("fxc.home", "../..") +
    	"/fsl/data/templates");

    ///////////////////////////////////////////////////////////////////////////////////////
    // Data members

    private BundleUser bundleUser;           // Component that is hosting this window
    private BundleGrouping slideShow;        // Reference to the slide-show instance being loaded

    private JTree bundleTree;                // List of bundle entry points
    private DefaultTreeModel treeModel;           // Tree model for above list

    private JButton appendButton;             // Button for adding (appending) a new display bundle.
    private JButton insertButton;             // Button for inserting (pushing in) a new display bundle.
    private JButton editButton;               // Button for configuring a bundle's text.
    private JButton upButton;                 // Button for promoting (moving up) display bundle.
    private JButton renameButton;             // Button for renaming a bundle.
    private JButton replaceButton;            // Button for replacing an existing bundle.
    private JButton removeButton;             // Button for removing (deleting) a display bundle.
    private JButton downButton;               // Button for demoting (moving down) display bundle.

    private JButton previousButton;           // Button for displaying bundle before current.
    private JButton currentButton;            // Button for displaying current bundle.
    private JButton nextButton;               // Button for displaying bundle after current.

    private JCheckBox autoLoad;              // Toggle for auto-loading.
    private JComboBox interval;              // Choice of auto-load intervals
    private JCheckBox underscore;             // Toggle for underscore display method

    private JButton closeButton;              // Close slide GUI button.

    private JComboBox addInsertModeChoice;                     // Select button for choice of due (append) or insert (push in)
                                                              // modes for adding or inserting display bundle.

    private JCheckBox singleFrameBundleToggle;               // Choice of single or multi-frame bundle to create
    private JCheckBox backgroundImageToggle;                   // Choice of image/movie slide component.
    private JCheckBox foregroundTextToggle;                    // Choice of text slide component.

    /**
     * Set by scheduleLoadFirstBundleWhenReady and cleared on the next visibility change that is
     * not skipped.
     */
    private boolean loadFirstBundle = false;           // Override flag when adding to empty slide show.

    /**
     * Set by keepWindowState and cleared only by the next show.
     */
    private boolean keepWindowState = false;           // Override flag when window closes.

    private File defaultTemplateFile      = null;
    private File defaultTemplateDirectory = TEMPLATE_DIRECTORY;

    private HiddenEditorPane htmlRenderer = new HiddenEditorPane();
    private SlideTextContent textContent  = null;

    /**
     * Kept at display size and reused across loads until the display size changes.
     */
    private BufferedImage textImage       = null;
    private int[]         pixels          = null;

    private Component display = null;

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Constructor -- initialize fields and build GUI.
     */
    public SlideShowWindow(BundleUser bundleUser, StateHolder state, Component display) {

        // Follow the superclass' lead
        super(null, state, false);
        
        // Save references
        this.bundleUser = bundleUser;
        // slideShow is still null here, so repopulateBundleTree below returns at once. The tree is
        // first filled when the window is shown.
        this.display    = display;

        // Set up main constraints
        GridBagConstraints mainConstraints = new GridBagConstraints();

        // Create content panel used to organize components in window
        GridBagLayout mainLayout = new GridBagLayout();
        JPanel mainPanel = new JPanel(mainLayout);

        // Add a few horizontal strips for spacing
        mainConstraints.gridy = 0;
        // Width-10 spacers in columns 0 and 2 frame the single content column 1.
        for (int i=0; i < 4; i+=2) {
            JPanel strip = new JPanel();
            strip.setPreferredSize(new Dimension(10, 0));
            mainConstraints.gridx = i;
            mainLayout.setConstraints(strip, mainConstraints);
            mainPanel.add(strip);
        }

        // Add a few vertical strips for spacing
        mainConstraints.gridx = 0;
        for (int i=0; i < 12; i+=2) {
            JPanel strip = new JPanel();
            // Spacer heights for rows 0 to 10 are 6, 2, 2, 4, 6 and 2 pixels. The odd rows 1, 3,
            // 5, 7 and 9 hold the label, the tree, the create panel, the show panel and the close
            // button.
            strip.setPreferredSize(new Dimension(0, ((i == 2) ? 2 : ((i == 4) ? 2 : ((i == 6) ? 4 : ((i == 10) ? 2 : 6)))) ));
            mainConstraints.gridy = i;
            mainLayout.setConstraints(strip, mainConstraints);
            mainPanel.add(strip);
        }

        // Create label for bundle list
        JLabel listLabel = new JLabel("Slides:");

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 1;
        mainConstraints.anchor = GridBagConstraints.SOUTHWEST;
        mainLayout.setConstraints(listLabel, mainConstraints);
        mainPanel.add(listLabel);

        // Create the display bundle list
        DefaultMutableTreeNode bundles = new DefaultMutableTreeNode();
        treeModel = new DefaultTreeModel(bundles);
        bundleTree = new JTree(treeModel) {
            protected void processMouseEvent(MouseEvent e) {
                try {
                    // A left double-click press is handled here and is not passed to the default
                    // handling. The row under the pointer is selected and its bundle loaded, as
                    // with the Load button. A double-click press over empty space is dropped, and
                    // every other event goes to the default handling.
                    if (SwingUtilities.isLeftMouseButton(e) && e.getID() == MouseEvent.MOUSE_PRESSED &&
                      e.getClickCount() == 2) { 
                        TreePath path = bundleTree.getPathForLocation(e.getX(), e.getY());
                        if (path != null) {
                            bundleTree.setSelectionPath(path);
                            // handleTreeSelectionChange is called directly so that the buttons are
                            // enabled before loadCurrentBundle checks currentButton.
                            handleTreeSelectionChange();
                            loadCurrentBundle();
                        }
                    }
                    else { 
                        super.processMouseEvent(e);
                    }
                }
                catch (Exception ex) {
                    // Exceptions are logged and not rethrown, so a failing handler does not
                    // propagate into the event dispatch.
                    Logger.logBug("Bug during mouse event processing.", ex);
                }
            }
        };
        bundleTree.setRootVisible(false);
        bundleTree.setShowsRootHandles(true);
        bundleTree.setCellRenderer(new BundleTreeCellRenderer());
        bundleTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        bundleTree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                try { handleTreeSelectionChange(); }
                catch (Exception ex) { Logger.logBug("Bug during tree selection notification.", ex); }
            }
        });

        // With the Metal look and feel, draw angled tree lines
        if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel) {
            bundleTree.putClientProperty("JTree.lineStyle", "Angled");
        }

        // Insert items into tree
        this.repopulateBundleTree();

        // Embed the list in a scroll pane
        JScrollPane listScroll = new JScrollPane(bundleTree);
        listScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        listScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        listScroll.setPreferredSize(new Dimension(listScroll.getPreferredSize().width, 240));

        // Add the scroll pane to the panel
        mainConstraints.gridy = 3;
        mainConstraints.anchor = GridBagConstraints.CENTER;
        mainConstraints.fill = GridBagConstraints.BOTH;
        mainConstraints.weightx = 1;
        mainConstraints.weighty = 1;
        mainLayout.setConstraints(listScroll, mainConstraints);
        mainPanel.add(listScroll);

        // Create the slide creation panel
        GridBagLayout modifyLayout = new GridBagLayout();
        JPanel modifyPanel = new JPanel(modifyLayout);
        modifyPanel.setBorder(BorderFactory.createTitledBorder("Create Slide"));

        // Add a few horizontal strips for spacing
        mainConstraints.gridy = 0;
        // One constraints object serves every panel, so the fields set for the previous panel are
        // reset before laying out this one.
        mainConstraints.gridwidth = 1;
        mainConstraints.weightx = 0;
        mainConstraints.weighty = 0;
        mainConstraints.fill = GridBagConstraints.NONE;
        mainConstraints.weighty = 0;
        mainConstraints.weightx = 0;
        // Spacers in columns 0, 2 and 4 separate the two button columns 1 and 3.
        for (int i=0; i < 6; i+=2) {
            JPanel strip = new JPanel();
            strip.setPreferredSize(new Dimension(10, 0));
            mainConstraints.gridx = i;
            modifyLayout.setConstraints(strip, mainConstraints);
            modifyPanel.add(strip);
        }

        // Add a few vertical strips for spacing
        mainConstraints.gridx = 0;
        // Rows 2 to 14 get 2, 14, 2, 6, 6, 6 and 2 pixels. The 14-pixel gap at row 4 separates the
        // composition toggles in rows 2 and 3 from the operation label in row 5. Buttons occupy
        // rows 7, 9, 11 and 13.
        for (int i=2; i < 16; i+=2) {
            JPanel strip = new JPanel();
            strip.setPreferredSize(new Dimension(0, ((i == 2) ? 2 : ((i == 4) ? 14 : ((i == 6) ? 2 : ((i == 14) ? 2 :
                6)))) ));
            mainConstraints.gridy = i;
            modifyLayout.setConstraints(strip, mainConstraints);
            modifyPanel.add(strip);
        }

        // Define the common listener
        ActionListener commonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    Object source = e.getSource();
                    if (source == appendButton) {
                        appendBundle();
                    }
                    else if (source == renameButton) {
                        renameBundle();
                    }
                    else if (source == editButton) {
                        editBundleText();
                    }
                    else if (source == replaceButton) {
                        replace();
                    }
                    else if (source == upButton) {
                        promoteBundle();
                    }
                    else if (source == removeButton) {
                        remove();
                    }
                    else if (source == downButton) {
                        demoteBundle();
                    }
                    else if (source == previousButton) {
                        loadPreviousBundle();
                    }
                    else if (source == currentButton) {
                        loadCurrentBundle();
                    }
                    else if (source == nextButton) {
                        loadNextBundle();
                    }
                    else if (source == closeButton) {
                        dispose();
                    }
                    else { Logger.logProblem("Unrecognized command source " + source); }
                }
                catch (Exception ex) {
                    Logger.logBug("Bug during action performance.", ex);
                }
            }
        };

        // Create but do not set up the button
        renameButton = new JButton("       Rename       ");

        // Create composition prompt
        JLabel compositionLabel = new JLabel("Slide Composition:");
        // renameButton is created early because its space-padded label sets the size that the
        // other create-panel buttons copy. This label also takes its foreground colour.
        compositionLabel.setForeground(renameButton.getForeground());

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 0;
        mainConstraints.gridwidth = 3;
        mainConstraints.anchor = GridBagConstraints.WEST;
        modifyLayout.setConstraints(compositionLabel, mainConstraints);
        modifyPanel.add(compositionLabel);

        // Create text overlay toggle
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 2;
        foregroundTextToggle = new JCheckBox(" Text overlay", true);

        // Hookup toggle and add to panel
        modifyLayout.setConstraints(foregroundTextToggle, mainConstraints);
        modifyPanel.add(foregroundTextToggle);

        // Create background image toggle
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 3;
        backgroundImageToggle = new JCheckBox(" Background image");

        // Hookup toggle and add to panel
        modifyLayout.setConstraints(backgroundImageToggle, mainConstraints);
        modifyPanel.add(backgroundImageToggle);

        // Create single-frame slide toggle
        mainConstraints.gridx = 3;
        mainConstraints.gridy = 2;
        singleFrameBundleToggle = new JCheckBox(" Single-Frame Slide", true);

        // Hookup toggle and add to panel
        modifyLayout.setConstraints(singleFrameBundleToggle, mainConstraints);
        modifyPanel.add(singleFrameBundleToggle);

        // Create operation prompt
        JLabel operationLabel = new JLabel("Select Operation:");

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 5;
        modifyLayout.setConstraints(operationLabel, mainConstraints);
        modifyPanel.add(operationLabel);

        // Create and set up button
        appendButton = new JButton("New Slide");
        appendButton.addActionListener(commonListener);
        // The size is copied from the padded Rename button, so the buttons in both columns match.
        appendButton.setMinimumSize(renameButton.getMinimumSize());
        appendButton.setPreferredSize(renameButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 7;
        mainConstraints.gridwidth = 1;
        modifyLayout.setConstraints(appendButton, mainConstraints);
        modifyPanel.add(appendButton);

        // Finish set up (it's been created long before --- do not use loop) of button
        renameButton.addActionListener(commonListener);

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 9;
        mainConstraints.anchor = GridBagConstraints.CENTER;
        modifyLayout.setConstraints(renameButton, mainConstraints);
        modifyPanel.add(renameButton);

        // Create and set up button
        editButton = new JButton("Edit Text ...");
        editButton.addActionListener(commonListener);
        editButton.setMinimumSize(renameButton.getMinimumSize());
        editButton.setPreferredSize(renameButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 3;
        modifyLayout.setConstraints(editButton, mainConstraints);
        modifyPanel.add(editButton);

        // Create and set up button
        replaceButton = new JButton("Replace");
        replaceButton.addActionListener(commonListener);
        replaceButton.setMinimumSize(renameButton.getMinimumSize());
        replaceButton.setPreferredSize(renameButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 11;
        modifyLayout.setConstraints(replaceButton, mainConstraints);
        modifyPanel.add(replaceButton);

        // Create and set up button
        upButton = new JButton("Move Up");
        upButton.addActionListener(commonListener);
        upButton.setMinimumSize(renameButton.getMinimumSize());
        upButton.setPreferredSize(renameButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 3;
        modifyLayout.setConstraints(upButton, mainConstraints);
        modifyPanel.add(upButton);

        // Create and set up button
        removeButton = new JButton("Remove");
        removeButton.addActionListener(commonListener);
        removeButton.setMinimumSize(renameButton.getMinimumSize());
        removeButton.setPreferredSize(renameButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 13;
        modifyLayout.setConstraints(removeButton, mainConstraints);
        modifyPanel.add(removeButton);

        // Create and set up button
        downButton = new JButton("Move Down");
        downButton.addActionListener(commonListener);
        downButton.setMinimumSize(renameButton.getMinimumSize());
        downButton.setPreferredSize(renameButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 3;
        modifyLayout.setConstraints(downButton, mainConstraints);
        modifyPanel.add(downButton);

        // Hookup button panel and add to main panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 5;
        mainConstraints.gridwidth = 1;
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainLayout.setConstraints(modifyPanel, mainConstraints);
        mainPanel.add(modifyPanel);

        // Create the slide display panel
        GridBagLayout loadLayout = new GridBagLayout();
        JPanel loadPanel = new JPanel(loadLayout);
        loadPanel.setBorder(BorderFactory.createTitledBorder("Show Slide"));

        // Add a few horizontal strips for spacing
        mainConstraints.gridy = 0;
        mainConstraints.gridwidth = 1;
        mainConstraints.fill = GridBagConstraints.NONE;
        mainConstraints.weighty = 0;
        mainConstraints.weightx = 0;
        // Columns 0, 2, 4 and 6 are spacers around the three navigation buttons in columns 1, 3
        // and 5.
        for (int i=0; i < 8; i+=2) {
            JPanel strip = new JPanel();
            strip.setPreferredSize(new Dimension(10, 0));
            mainConstraints.gridx = i;
            loadLayout.setConstraints(strip, mainConstraints);
            loadPanel.add(strip);
        }

        // Add a few vertical strips for spacing
        mainConstraints.gridx = 0;
        for (int i=0; i < 8; i+=2) {
            JPanel strip = new JPanel();
            // Rows 0, 2, 4 and 6 get 2, 2, 0 and 6 pixels. The buttons sit in row 1 and the
            // auto-load panel in row 3.
            strip.setPreferredSize(new Dimension(0, ((i == 0) ? 2 : ((i == 2) ? 2 : ((i == 4) ? 0 : 6)) )));
            mainConstraints.gridy = i;
            loadLayout.setConstraints(strip, mainConstraints);
            loadPanel.add(strip);
        }

        // Create and set up button
        previousButton = new JButton("Previous");
        previousButton.addActionListener(commonListener);

        // Add to panel
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 1;
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainConstraints.weightx = 1;
        mainConstraints.anchor = GridBagConstraints.CENTER;
        loadLayout.setConstraints(previousButton, mainConstraints);
        loadPanel.add(previousButton);

        // Create and set up button
        currentButton = new JButton("Load");
        currentButton.addActionListener(commonListener);
        currentButton.setMinimumSize(previousButton.getMinimumSize());
        currentButton.setPreferredSize(previousButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 3;
        loadLayout.setConstraints(currentButton, mainConstraints);
        loadPanel.add(currentButton);

        // Create and set up button
        nextButton = new JButton("Next");
        nextButton.addActionListener(commonListener);
        nextButton.setMinimumSize(previousButton.getMinimumSize());
        nextButton.setPreferredSize(previousButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridx = 5;
        loadLayout.setConstraints(nextButton, mainConstraints);
        loadPanel.add(nextButton);

        // Reset weights, in case button is not the only thing added in a column
        mainConstraints.fill = GridBagConstraints.NONE;
        mainConstraints.weightx = 0;

        // Create nested panel
        GridBagLayout autoLayout = new GridBagLayout();
        JPanel autoPanel = new JPanel(autoLayout);

        // Add a horizontal strip for spacing
        for (int i=0; i < 4; i+=2) {
            JPanel strip = new JPanel();
            strip.setPreferredSize(new Dimension(0, 6));
            mainConstraints.gridx = 0;
            mainConstraints.gridy = i;
            autoLayout.setConstraints(strip, mainConstraints);
            autoPanel.add(strip);
        }

        // Create and set up toggle
        autoLoad = new JCheckBox("Auto-load");

        // Add it above the horizontal spacer
        mainConstraints.gridx = 0;
        mainConstraints.gridy = 1;
        mainConstraints.anchor = GridBagConstraints.WEST;
        autoLayout.setConstraints(autoLoad, mainConstraints);
        autoPanel.add(autoLoad);

        // Create prompt
        mainConstraints.gridx = 1;
        mainConstraints.anchor = GridBagConstraints.EAST;
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainConstraints.weightx = 1;
        JLabel intervalLabel = new JLabel("Set Dwell Time: ");
        intervalLabel.setHorizontalAlignment(JLabel.RIGHT);
        intervalLabel.setForeground(autoLoad.getForeground());
        autoLayout.setConstraints(intervalLabel, mainConstraints);
        autoPanel.add(intervalLabel);

        // Create and set up combo box with list of interval options
        String intervalList = Configurator.getConfigurator().get("SLIDESHOWAUTOLOADINTERVALS");
        String[] intervals = { "5", "10", "15", "20", "25", "30" };
        // Entries are split on whitespace. An unset or blank option keeps the six default
        // intervals.
        if (intervalList != null && !intervalList.trim().equals("")) {

            // If the option has been defined, tokenize it
            StringTokenizer st = new StringTokenizer(intervalList.trim());

            // Ask the tokenizer how many times we'll be able to call it, and create the
            // new array holder for it
            String[] intervalsFromConfig = new String[st.countTokens()];

            // For each of these calls, extract the next value and add it to the array
            int i = 0;
            // A token that is not an integer leaves value at 0, so it fails the same check as zero
            // or a negative number. The break leaves i below the array length, and the test after
            // the loop uses that to keep the defaults. For example, "5 10 x" gives three tokens,
            // stops at i = 2, and the list stays 5 to 30.
            for (i=0; i < intervalsFromConfig.length; i++) {

                // Get the next value 'n make sure it's an integer
                String next = st.nextToken();
                int value = 0;
                try { value = Integer.parseInt(next); }
                catch (Exception ex) { }

                // Make sure it's not zero or negative
                if (value < 1) {
                    Logger.logProblem("Config option interval " + next + " is not a positive integer; using default " +
                      "intervals.");
                    break;
                }

                // Add the valid token
                intervalsFromConfig[i] = next;
            }

            // Check that the loop didn't break early --- indicates bad token
            if (i == intervalsFromConfig.length) {

                // Otherwise, we're good to go 'n do the assignment
                intervals = intervalsFromConfig;
            }
        }
        // intervals holds either the defaults or the whole validated configured list, never a
        // partial one.
        interval = new JComboBox(intervals);

        // Add it
        mainConstraints.gridx = 2;
        mainConstraints.fill = GridBagConstraints.NONE;
        mainConstraints.weightx = 0;
        autoLayout.setConstraints(interval, mainConstraints);
        autoPanel.add(interval);

        // Create and set up toggle
        underscore = new JCheckBox("Show Line Cursor");
        underscore.setMnemonic(KeyEvent.VK_R);

        // Add it
        mainConstraints.gridx = 0;
        mainConstraints.gridy = 3;
        mainConstraints.gridwidth = 3;
        mainConstraints.anchor = GridBagConstraints.WEST;
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;
        mainConstraints.weightx = 1;
        mainConstraints.weighty = 0;
        autoLayout.setConstraints(underscore, mainConstraints);
        autoPanel.add(underscore);

        // Add nested panel different from typical component, to facilitate aligning columns
        // and resizing to start at right side of "Previous" button
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 3;
        // The nested panel spans columns 1 to 5, so it lines up under the navigation buttons.
        mainConstraints.gridwidth = 5;
        mainConstraints.anchor = GridBagConstraints.NORTHWEST;
        mainConstraints.weightx = 1;
        mainConstraints.weighty = 0;
        loadLayout.setConstraints(autoPanel, mainConstraints);
        loadPanel.add(autoPanel);

        new JPanel();

        // Set widths and final weights
        mainConstraints.gridx = 1;
        mainConstraints.gridy = 7;
        mainConstraints.gridwidth = 1;
        mainConstraints.fill = GridBagConstraints.HORIZONTAL;


        // Hookup display panel and add to main panel
        mainLayout.setConstraints(loadPanel, mainConstraints);
        mainPanel.add(loadPanel);

        // Create and set up button
        closeButton = new JButton("Close");
        closeButton.addActionListener(commonListener);
        closeButton.setMinimumSize(previousButton.getMinimumSize());
        closeButton.setPreferredSize(previousButton.getPreferredSize());

        // Add to panel
        mainConstraints.gridy = 9;
        mainConstraints.anchor = GridBagConstraints.CENTER;
        mainConstraints.fill = GridBagConstraints.NONE;
        mainLayout.setConstraints(closeButton, mainConstraints);
        mainPanel.add(closeButton);

        // Create and set up component listener
        this.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                try { windowVisibilityChanged(false); }
                catch (Exception ex) { Logger.logBug("Bug during window visibility notification.", ex); }
            }
            public void componentShown(ComponentEvent e) {
                try { windowVisibilityChanged(true);   }
                catch (Exception ex) { Logger.logBug("Bug during window visibility notification.", ex); }
            }
        });


        // Create and set up frame listener
        this.addWindowListener(new WindowAdapter() {
            // componentHidden and windowClosed both report a hide, so
            // windowVisibilityChanged(false) can run twice for one close.
            public void windowClosed(WindowEvent e) {
                
                try { windowVisibilityChanged(false); }
                catch (Exception ex) { Logger.logBug("Bug during window closure notification.", ex); }
            }
        });

        // Set the main body (content pane)
        this.setContentPane(mainPanel);

        // Do an initial "pack" to set the proposed size
        this.pack();
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Register our internal components for saving & restoring their state at the
     * next start session, via the provided manager.
     */
    public void registerComponents(ComponentManager manager, 
      String autoLoadKey, String intervalKey, 
      String underscoreKey) { 
        // The caller's keys name the stored state of the auto-load toggle, the interval choice and
        // the cursor toggle.
        manager.registerToggleComponent(autoLoad, autoLoadKey, null);
        manager.registerChoiceComponent(interval, intervalKey, null);
        manager.registerToggleComponent(underscore, underscoreKey, null);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Append a new display bundle to the tail of the slide show.
     */
    public void appendBundle() {
        // Check for non-selection of text and/or image components
        if (!foregroundTextToggle.isSelected() && !backgroundImageToggle.isSelected()) {
            // With neither portion selected, no bundle is created.
            bundleUser.showMessageDialog(this, "Slide composition (text or image) has not been specified",
              JOptionPane.INFORMATION_MESSAGE);
        }
        else {
            // Ask the user to create a new bundle
            if (this.isVisible() && appendButton.isEnabled()) {

                // Create the bundle
                SlideBundle displayBundle = createNewBundle();
                // A null bundle means the user cancelled, and nothing changes.
                if (displayBundle == null) { return; }

                // Add the bundle at the end
                slideShow.addBundle(displayBundle);
                // After addBundle the new bundle is last, so the tree position matches its
                // grouping index.
                this.addToTree(displayBundle, (slideShow.numBundles() - 1), true);
                bundleUser.saveProcedureOrSlideShow(false);
                // Each edit saves and then reads the grouping back from the user, so later indices
                // refer to the instance held after the save.
                slideShow = bundleUser.getBundleGrouping(false);

                // Also, re-display this bundle if it includes text
                if (displayBundle.getFileNameForText() != null) {
                    // Only bundles with text are rendered here, to build their overlay; image-only
                    // bundles are not shown on creation.
                    loadBundle(displayBundle, false);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Insert a new display bundle in the slide show at the position of the currently
     * selected item.
     */
    public void insertBundle() {
        if (this.isVisible()) {

            // Create the bundle
            SlideBundle displayBundle = createNewBundle();
            if (displayBundle == null) { return; }

            // Insert the bundle at the currently selected position
            int selected = getSelectedBundleIndex();
            // The new bundle takes the selected index, pushing the selected bundle and those after
            // it down by one.
            slideShow.insertBundle(displayBundle, selected);
            this.addToTree(displayBundle, selected, true);
            bundleUser.saveProcedureOrSlideShow(false);
            slideShow = bundleUser.getBundleGrouping(false);

            // Also, re-display this bundle if it includes text
            if (displayBundle.getFileNameForText() != null) {
                loadBundle(displayBundle, false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Rename this display bundle.
     */
    public void renameBundle() {
        // Check for empty slide show
        if (this.isVisible() && renameButton.isEnabled()) {

            // Get the bundle that started it all ...
            int which = getSelectedBundleIndex();
            // Rename is enabled only with a bundle node selected, so the index is a real bundle.
            SlideBundle oldBundle = (SlideBundle)slideShow.getBundle(which);

            // Get the user's desired name
            String name = bundleUser.getUserString(this, "Rename Slide", "New Name",
              oldBundle.getDescription());

            // Check for nothing specified
            if (name == null || name.equals("")) { return; }

            // Otherwise, do the rename
            SlideBundle newBundle = new SlideBundle(name, getDwell(), oldBundle.getFileNamesForSlides(),
              oldBundle.getFileNameForText(), oldBundle.getCacheFileNamesForSlides());
            // Slide files, text file and cache names carry over unchanged, but the dwell is taken
            // from the combo box, not from the old bundle.
            slideShow.replaceBundle(newBundle, which);
            this.replaceInTree(newBundle, which, TOTAL_BUNDLE);
            bundleUser.saveProcedureOrSlideShow(false);
            slideShow = bundleUser.getBundleGrouping(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Configure the text component of the selected bundle.
     */
    public void editBundleText() {
        // Check for empty slide show
        if (this.isVisible() && editButton.isEnabled()) {

            // Get the bundle that started it all ...
            int which = getSelectedBundleIndex();
            // A portion node resolves to its parent bundle, so editing from the text child works
            // the same as from the bundle.
            SlideBundle bundle = (SlideBundle)slideShow.getBundle(which);

            // Create the text template instance
            SlideTextTemplate template = new SlideTextTemplate(bundle.getFileForText(bundleUser.getSlideFileDirectory()));

            // Check for slide bundles with no editable text
            if (template.getFieldNames() == null) {
                // Null field names mean the template has nothing to edit.
                bundleUser.showMessageDialog(this, "The slide text template does not include any editable text.",
                  JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Create the text content and pass it to the user 
            SlideTextContent text = new SlideTextContent(template.getFieldNames(), template.getFieldsAreOnSameLine(),
              template.getFieldsAreColorsOnly(), template.getCurrentValues(), template.getFieldColors(),
              template.getCurrentColors());

            // Ask the user to configure the text elements
            boolean success = bundleUser.getUserInputViaDialog(this, "Change Slide Text", text);
            if (success) {

                // Make sure the template still composes a slide
                if (template.composeSlide() == null) {
                    // The template is composed again after the dialog; a null result stops before
                    // rendering.
                    Logger.logProblem("Slide text template did not load properly.");
                    return;
                }

                // Re-render the bundle
                loadBundle(bundle, false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Replace the selected item (whole slide, text overlay, or background images) of the
     * selected bundle with a newly chosen one.
     */
    public void replace() {

        // Check for empty slide show
        if (this.isVisible() && replaceButton.isEnabled()) {
            
            // Remember the index of the bundle being changed
            int which = getSelectedBundleIndex();
            int type  = getSelectedItemType();
            SlideBundle bundle    = (SlideBundle)slideShow.getBundle(which);

            // Declare variable for new or updated bundle
            SlideBundle newBundle;

            // Check for whole bundle replacement
            if (type == TOTAL_BUNDLE) {
                
                // Create a new bundle; if a bundle could not be created,
                // give up (the user has probably canceled)
                newBundle = createNewBundle();
                // Old files are deleted only after the new bundle exists, so cancelling leaves the
                // old slide intact.
                if (newBundle == null) { return; }
                
                // Delete the old bundle's components from the file system
                deleteBundleFiles(TOTAL_BUNDLE, bundle);
            }
            
            // Or for a text template replacement
            else if (type == TEXT_SLIDE) {

                // Ask the user for a different text template
                File textTemplate = getUserTextTemplateChoice();
                File text = null;
                if (textTemplate == null) { return; }
                
                // Get the (possibly) new description
                String description = textTemplate.getName();
                // The extension is cut at the last dot: "intro.html" gives "intro", "a.b.html"
                // gives "a.b", and a name without a dot stays whole.
                int i = description.lastIndexOf(".");
                if (i != -1) { description = description.substring(0, i); }

                // Copy to a file that won't be wiped out, and attach it to the bundle
                text = copyTextTemplateFile(textTemplate);
                int numberOfSlides = bundle.getNumberOfSlides();

                // A bundle with no slide files takes the template's name as its description;
                // others keep their own. At least one cache name is made: 0 slides give 1 name,
                // and 4 slides give 4.
                newBundle = new SlideBundle((bundle.getFileNamesForSlides() == null ? description : bundle.getDescription()),
                  getDwell(), bundle.getFileNamesForSlides(), text.getName(), createCacheFileNames(numberOfSlides == 0 ?
                  1 : numberOfSlides));

                // Delete the previous text file from the file system
                deleteBundleFiles(TEXT_SLIDE, bundle);
            }
            
            // Otherwise, we'll be replacing a set of images
            else {
                // Create and set up bundle properties
                newBundle = (SlideBundle)bundleUser.createBundle(singleFrameBundleToggle.isSelected(), false, this, false,
                  getDwell());
                // Images come from createBundle with caching off, and null means cancelled. The
                // result is then recombined with the old description and text, with one cache name
                // per new image only when the bundle has text.
                if (newBundle == null) { return; }

                // Delete the previous image components from the file system
                deleteBundleFiles(IMAGE_SLIDES, bundle);

                // Re-combine the new newBundle with the original description and text template
                newBundle = new SlideBundle(bundle.getDescription(), getDwell(), newBundle.getFileNamesForSlides(),
                  bundle.getFileNameForText(), (bundle.getFileNameForText() != null ? createCacheFileNames(
                  newBundle.getNumberOfSlides()) : null));
            }

            // Do the replacement
            slideShow.replaceBundle(newBundle, which);
            // The whole bundle node is selected afterwards, whatever portion was replaced.
            this.replaceInTree(newBundle, which, TOTAL_BUNDLE);
            bundleUser.saveProcedureOrSlideShow(false);
            slideShow = bundleUser.getBundleGrouping(false);

            // Re-display this bundle
            this.loadBundle(newBundle, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Promote the selected display bundle. If none selected, do nothing.
     */
    public void promoteBundle() {
    
        // Check for empty slide show
        if (this.isVisible() && upButton.isEnabled()) {
        
            // Use selection to check for no bundle
            int which = getSelectedBundleIndex();

            // Promote toward the top, or to the tail if already at head
            int newIndex = (which == 0 ? (slideShow.numBundles() - 1) : (which - 1));

            // Put the bundle in the bumped down spot
            SlideBundle temp = (SlideBundle)slideShow.getBundle(which);
            // The bundle is removed and then inserted; after removal the list is one shorter, so
            // index n - 1 lands at the end. With 4 bundles, moving index 0 up gives newIndex 3, a
            // wrap to the tail, and moving index 2 up gives newIndex 1.
            slideShow.removeBundle(which);
            slideShow.insertBundle(temp, newIndex);
            this.moveInTree(which, newIndex);
            bundleUser.saveProcedureOrSlideShow(false);
            slideShow = bundleUser.getBundleGrouping(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Remove the selected item in the current (playing) bundle.
     */
    public void remove() {

        // Check for empty slide show
        if (this.isVisible() && removeButton.isEnabled()) {

            // Get the selected bundle and find out whether
            // text, images, or the entire bundle is selected
            int selected = getSelectedBundleIndex();
            // Files are deleted before the grouping changes, because deleteBundleFiles reads the
            // old bundle's file names. Removing the text drops the cache names with it. Removing
            // the images keeps one cache name, since a text overlay is always given at least one.
            int type     = getSelectedItemType();
            SlideBundle oldBundle = (SlideBundle)slideShow.getBundle(selected);

            // Declare an object to hold the new instance (or mark for delete)
            SlideBundle newBundle = null;

            // Check for text template removal
            if (type == TEXT_SLIDE) {

                // Keep only the background images
                newBundle = new SlideBundle(oldBundle.getDescription(), getDwell(), oldBundle.getFileNamesForSlides(),
                  null, null);

                // Delete the text file from the file system
                deleteBundleFiles(TEXT_SLIDE, oldBundle);
            }
            // Or for background image removal
            else if (type == IMAGE_SLIDES) {
                
                // Keep only the text template
                newBundle = new SlideBundle(oldBundle.getDescription(), getDwell(), null, oldBundle.getFileNameForText(),
                  createCacheFileNames(1));

                // Delete image components from the file system
                deleteBundleFiles(IMAGE_SLIDES, oldBundle);
            }
            // Otherwise, we'll be removing the entire bundle --- no new instance
            else {
                
                // Delete the image and text components from the file system
                deleteBundleFiles(TOTAL_BUNDLE, oldBundle);
            }

            // Perform the removal
            if (newBundle != null) {
                slideShow.replaceBundle(newBundle, selected);
                // Passing the removed item's type keeps the same portion node selected under the
                // rebuilt bundle node.
                this.replaceInTree(newBundle, selected, type);
            }
            else {
                // A whole-bundle removal drops the entry at the same index from both the grouping
                // and the tree, and removeFromTree then selects a neighbouring row.
                slideShow.removeBundle(selected);
                this.removeFromTree(selected);
            }

            // Save instance and reload, if we still have a bundle
            bundleUser.saveProcedureOrSlideShow(false);
            slideShow = bundleUser.getBundleGrouping(false);
            // The type test has to come first. For a whole-bundle removal newBundle is null, and
            // the short-circuit keeps it from being dereferenced. A remaining bundle with neither
            // images nor text is not loaded.
            if (type != TOTAL_BUNDLE && (newBundle.getNumberOfSlides() > 0 || newBundle.getFileNameForText() != null)) {
                loadBundle(newBundle, false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Demote the selected display bundle. If none selected, do nothing.
     */
    public void demoteBundle() {

        // Check for empty slide show
        if (this.isVisible() && downButton.isEnabled()) {
            
            // Use selection to check for no bundle
            int which = getSelectedBundleIndex();

            // Demote toward the tail, or to the head if already at tail
            int newIndex = (which == (slideShow.numBundles() - 1) ? 0 : (which + 1));

            // Put the bundle in the spot freed up by its demotion
            SlideBundle temp = (SlideBundle)slideShow.getBundle(which);
            // With 4 bundles, index 3 down wraps to 0, and index 1 down is reinserted at 2, after
            // the bundle that was at index 2.
            slideShow.removeBundle(which);
            slideShow.insertBundle(temp, newIndex);
            this.moveInTree(which, newIndex);
            bundleUser.saveProcedureOrSlideShow(false);
            slideShow = bundleUser.getBundleGrouping(false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Load the previous slide from the current slide show, or the last one if the first one
     * is now loaded.
     */
    public void loadPreviousBundle() {

        // Check for empty slide show
        if (this.isVisible() && previousButton.isEnabled()) {
            
            // Get the previous bundle index
            int which = getSelectedBundleIndex();
            // From index 0 this wraps to the last bundle.
            int previous = (which == 0 ? (slideShow.numBundles() - 1) : (which - 1));

            // Get that bundle
            SlideBundle bundle = (SlideBundle)slideShow.getBundle(previous);

            // Show it in the tree
            this.selectInTree(previous);

            // Show it
            this.loadBundle(bundle, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Load the current slide from the current slide show.
     */
    public void loadCurrentBundle() {

        // Check for empty slide show
        if (this.isVisible() && currentButton.isEnabled() && slideShow.numBundles() > 0) {
            
            // Get the selected bundle index
            loadBundle((SlideBundle)slideShow.getBundle(getSelectedBundleIndex()), true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Load the next slide from the current slide show, or the first one if the last one
     * is now loaded.
     */
    public void loadNextBundle() {

        // Check for empty slide show
        if (this.isVisible() && nextButton.isEnabled() && slideShow.numBundles() > 0) {
            
            // Get the next bundle index and the bundle at that index
            int which = getSelectedBundleIndex();
            // With nothing selected the index is -1, so next becomes 0 and the first bundle is
            // loaded. That is how a scheduled first-bundle load starts at the top of a freshly
            // rebuilt tree. At the last index it wraps to 0.
            int next = (which == (slideShow.numBundles() - 1) ? 0 : (which + 1));
            SlideBundle bundle = (SlideBundle)slideShow.getBundle(next);

            // Show it in the tree
            this.selectInTree(next);

            // Show it
            this.loadBundle(bundle, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Instruct the slide window to keep its current state across the next visibility change.
     */
    public void keepWindowState() {
        keepWindowState = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Change the dwell of the selected bundle to the specified value.
     */
    public void intervalChanged(int value) {
        
        // Check for a selected bundle
        int selected = getSelectedBundleIndex();
        // -1 means nothing is selected, and the call is ignored.
        if (selected != -1) {
            
            // Get the bundle in question
            SlideBundle bundle = (SlideBundle)slideShow.getBundle(selected);

            // See if the dwell has been changed
            if (bundle.getDwell() != value) {
                
                // Set and save the changes
                bundle.setDwell(value);
                // Only a changed dwell is written and saved.
                bundleUser.saveProcedureOrSlideShow(false);
                slideShow = bundleUser.getBundleGrouping(false);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Set a flag to schedule the loading of the first slide the next time the slide window
     * is made visible.
     */
    public void scheduleLoadFirstBundleWhenReady() {
        loadFirstBundle = true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Return the currently selected dwell value. 
     */
    public int getDwell() {

        // Use the value currently selected in the combo box
        String seconds = (String)interval.getSelectedItem();

        // Parse the integer out of the string
        int msec = 30;
        // The combo box holds whole seconds as strings. An entry that does not parse as an integer
        // gives 30.
        try { msec = Integer.parseInt(seconds); }
        catch (Exception ex) { Logger.logBug("Error occurred during dwell interval parsing.", ex); }

        // Return the result
        return msec;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Load this bundle into the bundle window, with either a text-only, image-only,
     * or image+text representation.
     */
    private void loadBundle(SlideBundle bundle, boolean wait) {

        // Load the bundle directly if requested
        if (wait) {
            // With wait set, the bundle goes to the user as it is, with no text rendering; the
            // navigation and Load paths use this. Edits pass false, so any text overlay is
            // recomposed from its template first.
            bundleUser.loadBundle(bundle, null, null, null);
        }
        else {

            // Otherwise, look for a text template
            File text = bundle.getFileForText(bundleUser.getSlideFileDirectory());
            if (text != null) {

                // Make sure we'll be able to handle background compositing correctly
                boolean userCachedFiles = bundle.getNumberOfSlides() > 0;
                    
                // Make sure the image container is the correct size
                if (htmlRenderer.getWidth() != display.getWidth() || 
                  htmlRenderer.getHeight() != display.getHeight()) {
                    // The renderer is never placed in a container, so nothing else sizes it; its
                    // size is set here to the display's. The cached image and pixel buffer are
                    // discarded so they are rebuilt at the new size.
                    htmlRenderer.setSize(display.getWidth(), display.getHeight());
                    textImage = null;
                    pixels = null;
                }

                // Allocate the text image if it hasn't already been allocated
                if (textImage == null) {
                    textImage = new BufferedImage(htmlRenderer.getWidth(), htmlRenderer.getHeight(),
                      BufferedImage.TYPE_INT_ARGB);
                }

                // Allocate the pixels array if necessary
                if (userCachedFiles && pixels == null) {
                    // The array holds one int per pixel of the text image, so a 640 x 480 display
                    // gives 307200 entries. It is allocated only when there are background images,
                    // because only makeTransparent reads it. It is dropped together with textImage
                    // whenever the display size changes, so both always match the renderer's size.
                    pixels = new int[htmlRenderer.getWidth() * htmlRenderer.getHeight()];
                }

                // Create the text template instance and load it
                SlideTextTemplate template = new SlideTextTemplate(text);
                String content = template.composeSlide();
                if (content == null) {
                    Logger.logProblem("Slide text overlay did not load properly.");
                    return;
                }
                        
                // Otherwise, render the text into an image
                try { htmlRenderer.setText(content); }
                catch (Exception ex) {
                    Logger.logBug("Could not parse HTML text.", ex);
                    return;
                }

                // Apply the style sheet
                StyleSheet sheet = ((HTMLEditorKit)htmlRenderer.getEditorKit()).getStyleSheet();
                // The rules of default.css in the template directory are loaded after setText, on
                // every call, into the style sheet of the renderer's HTML editor kit. A failure is
                // logged and rendering continues without them.
                try { sheet.loadRules(new FileReader(new File(TEMPLATE_DIRECTORY, "default.css")), null); }
                catch (Exception ex) {
                    Logger.logBug("Could not load HTML style sheet.", ex);
                }

                // And paint it
                Graphics image = textImage.getGraphics();
                // paintWhileHidden fills the image with black before painting, so areas the HTML
                // leaves unpainted are black in the result.
                htmlRenderer.paintWhileHidden(image);
                image.dispose();

                // Display the busy cursor while doing the transparency processing
                bundleUser.displayCursor(3);

                // If there are background images, make the text background transparent
                if (userCachedFiles) {
                    // makeTransparent masks the background colour to its 24 RGB bits and
                    // overwrites every pixel with matching RGB with that masked value, whose alpha
                    // byte is zero, so the pixel becomes fully transparent. For example, a
                    // background of 0xFF000000 turns each opaque black pixel 0xFF000000 into
                    // 0x00000000, and pixels of any other colour keep their alpha. This runs only
                    // when the bundle has background images; a text-only slide is loaded with its
                    // background left opaque.
                    makeTransparent(textImage, template.getBackground(), pixels);
                }
                
                // Restore the normal cursor
                bundleUser.displayCursor(0);

                // Load this transparent composition
                bundleUser.loadBundle(bundle, textImage, bundle.getCacheFileNamesForSlides(), null);
            }
            // If not, just load the bundle as-is
            else {
                bundleUser.loadBundle(bundle, null, null, null);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * For the specified image, make all pixels which match the background transparent.
     * The use of an external array speeds up the operation. The algorithm ignores
     * the transparency byte of the pixel and works only with pure RGB values; matching
     * pixels become completely transparent.
     */
    private void makeTransparent(BufferedImage image, int rgb, int[] pixels) {
        
        // Mask out the transparency byte
        rgb = rgb & 0xFFFFFF;

        // Fill out the array with current values
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());

        // Check each pixel element
        for (int i=0; i < pixels.length; i++) {

            // Substitute transparent if a match
            if (((pixels[i]) & 0xFFFFFF) == rgb) { pixels[i] = rgb; }
        }

        // Replace the image
        image.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns a new display bundle, created via queries to the user, optionally including a new
     * text template chosen by the user.
     */
    private SlideBundle createNewBundle() {

        // Create text portion, if selected
        File text = null;
        // description stays null when no template is chosen; later steps use that as "no text".
        String description = null;
        if (foregroundTextToggle.isSelected()) {

            File textTemplate = getUserTextTemplateChoice();
            if (textTemplate != null) {

                // Set the description from the text template file name
                description = textTemplate.getName();
                int i = description.lastIndexOf(".");
                if (i != -1) { description = description.substring(0, i); }

                // Copy to a file that won't be wiped out, and use the copy
                text = copyTextTemplateFile(textTemplate);
            }
        }
        // If only text is intended and no text template was chosen, the user
        // has canceled; otherwise, create the slide with no background images
        if (foregroundTextToggle.isSelected() && !backgroundImageToggle.isSelected()) {
            // Text only with no template chosen is treated as a cancel.
            if (text == null) { return null; }
            return new SlideBundle(description, getDwell(), null, text.getName(), createCacheFileNames(1));
        }

        // Create the image portion, caching the results if this bundle also contains a text template
        SlideBundle newBundle = (SlideBundle)bundleUser.createBundle(singleFrameBundleToggle.isSelected(), false,
          this, foregroundTextToggle.isSelected() && backgroundImageToggle.isSelected() && description != null,
          getDwell());
        
        // Check for both text and background-image / movie selection
        if (foregroundTextToggle.isSelected() && backgroundImageToggle.isSelected()) {
            
            // If no text was chosen, use the entire image bundle created just now; if no image bundle
            // was returned, use the text alone
            if (text == null) { return newBundle; }
            // Caching was requested from createBundle only when both portions are wanted and a
            // template was chosen. If no template was chosen, the image bundle is returned as it
            // is, possibly null. If images were cancelled, the text alone is kept.
            if (newBundle == null) {
                return new SlideBundle(description, getDwell(), null, text.getName(),
                  createCacheFileNames(1));
            }
            // The image bundle's description wins over the template name when present, and there
            // is one cache name per image.
            return new SlideBundle((newBundle.getDescription() != null ? newBundle.getDescription() : description),
              getDwell(), newBundle.getFileNamesForSlides(), text.getName(),
              createCacheFileNames(newBundle.getNumberOfSlides()));
        }

        // If an image bundle was requested, return the newly-constructed image bundle
        // -- it's possible that createBundle() returned null
        return newBundle;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Return a list of cache-file names for the combination of a text overlay with
     * a background of <num> images.
     */
    public String[] createCacheFileNames(int num) {

        // Declare a new name for return
        String[] name = new String[num];

        // Get the current date
        for (int i=0; i < num; i++) {
            // Each name gets its own calendar, so names in one call may carry different
            // timestamps, and the index suffix keeps them distinct. The layout is
            // year-MM-DD_HH.mm.ss.SSS-i-cache.jpg, with MONTH raised by one since it counts from
            // zero. num = 2 gives names ending "-0-cache.jpg" and "-1-cache.jpg", and num = 0
            // gives an empty array.
            GregorianCalendar date = new GregorianCalendar();

            // Come up with a cache file name (use date and time plus slide number)
            name[i] = date.get(GregorianCalendar.YEAR) + "-" +
              convertToString((date.get(GregorianCalendar.MONTH) + 1), 2) + "-" +
              convertToString(date.get(GregorianCalendar.DAY_OF_MONTH), 2) + "_" +
              convertToString(date.get(GregorianCalendar.HOUR_OF_DAY), 2) + "." +
              convertToString(date.get(GregorianCalendar.MINUTE), 2) + "." +
              convertToString(date.get(GregorianCalendar.SECOND), 2) + "." +
              convertToString(date.get(GregorianCalendar.MILLISECOND), 3) + "-" +
              i + "-cache" + ".jpg";
        }
        
        // And return
        return name;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Return the currently selected bundle index. 
     */
    private int getSelectedBundleIndex() {
        
        // Extract the selection and see which display bundle it comes from
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)bundleTree.getLastSelectedPathComponent();
        // -1 when nothing is selected.
        if (node == null) { return(-1); }

        // Move on up one higher if a lower node is selected
        if (!(node.getUserObject() instanceof SlideBundle)) {
            // Text and image nodes sit one level below their bundle node, so the parent is the
            // bundle node, whose index under the root equals its grouping index.
            node = (DefaultMutableTreeNode)node.getParent();
        }

        // Return the index of the bundle node below the root
        return ((DefaultMutableTreeNode)node.getParent()).getIndex(node);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Return the integer codes corresponding to selection of a text or image portion.
     */
    private int getSelectedItemType() {

        // Extract the selection and see which display component it comes from
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)bundleTree.getLastSelectedPathComponent();
        if (node == null) { return(NONE); }

        // See whether the selected node is a bundle, its text portion, or its
        // image portion
        if (node.getUserObject() instanceof SlideBundle) {
            return TOTAL_BUNDLE;
        }
        else if (node.getUserObject() instanceof TextSlideBundlePortion) {
            // Any node that is neither a bundle nor a text portion counts as the image portion.
            return TEXT_SLIDE;
        }
        else { return IMAGE_SLIDES; }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Delete the files of this bundle --- the text or image components only if requested,
     * or the entire bundle otherwise; cache files are always deleted.
     *
     * NOTE: The specified slide show should be used prior to any modification of its
     *       bundles.
     */
    private void deleteBundleFiles(int view, SlideBundle bundle) {

        // Delete the text file for a bundle or text delete
        if (view == TOTAL_BUNDLE || view == TEXT_SLIDE) {
            
            // Declare the variable that holds the text file name, initially null
            File text = null;

            // Get the text file
            try {
                // Each delete is attempted on its own; an exception is logged verbosely and does
                // not stop the others. The boolean result of File.delete is not checked.
                text = bundle.getFileForText(bundleUser.getSlideFileDirectory());
                if (text != null) { text.delete(); }
            }
            catch (Exception ex) { Logger.logVerbose("Could not delete slide text file \"" + text + "\"."); }
        }

        // For a bundle/image-component delete, loop through all existing slides
        if (view == TOTAL_BUNDLE || view == IMAGE_SLIDES) {
            for (int i=0; i < bundle.getNumberOfSlides(); i++) {
                
                // Declare the variable that holds the current file name
                File file = null;

                // Get the bundle's slide file
                try {
                    file = bundle.getFileForSlide(i, bundleUser.getSlideFileDirectory());
                    if (file != null) { file.delete(); }
                }
                catch (Exception ex) { Logger.logVerbose("Could not delete slide image file \"" + file + "\"."); }
            }
        }

        // Check for any potential cache files, and attempt to delete each one
        String[] names = bundle.getCacheFileNamesForSlides();
        // Cache files are deleted for every view. Bundles without cache names skip this step.
        if (names != null) {
            for (int i=0; i < names.length; i++) {
                File file = new File(bundleUser.getSlideFileDirectory(), names[i]);
                try { file.delete(); }
                catch (Exception ex) { Logger.logVerbose("Could not delete slide cache file \"" + file + "\"."); }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Give the user an opportunity to pick a text template file; if the operation is
     * cancelled, will return with null.
     */
    private File getUserTextTemplateChoice() {

        // Ask the user for a single template file to open, showing a dialog
        File[] temp = bundleUser.getUserFile(this, 0, 0, defaultTemplateDirectory,
          defaultTemplateFile, FileChooserFilters.getFileFilter(FileChooserFilters.HTML_FILTER));
        // Null means the dialog was cancelled, and the remembered file and directory stay as they
        // were.
        if (temp == null) { return null; }

        // Save directory and file for later
        defaultTemplateFile       = temp[0];
        // temp[0] is the chosen file and temp[1] its directory; both seed the next dialog.
        defaultTemplateDirectory  = temp[1];

        // Return the chosen file
        return defaultTemplateFile;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * For the specified text template file, create a copy with a new unique name in the
     * slide file directory to save it from getting wiped out; on failure, return with null.
     */
    private File copyTextTemplateFile(File textTemplate) {

        // Get the current date
        GregorianCalendar date = new GregorianCalendar();

        // Name the copy after the current date and time
        File text = new File(bundleUser.getSlideFileDirectory(), (date.get(GregorianCalendar.YEAR) + "-" +
          convertToString((date.get(GregorianCalendar.MONTH) + 1), 2) + "-" +
          convertToString(date.get(GregorianCalendar.DAY_OF_MONTH), 2) + "_" +
          convertToString(date.get(GregorianCalendar.HOUR_OF_DAY), 2) + "." +
          convertToString(date.get(GregorianCalendar.MINUTE), 2) + "." +
          convertToString(date.get(GregorianCalendar.SECOND), 2) + "." +
          convertToString(date.get(GregorianCalendar.MILLISECOND), 3) + "-text" +
          (".html")));

        // Copy the contents of the file to this new name
        try {
            // The copy is named with the same timestamp layout as cache names plus "-text.html",
            // inside the slide file directory.
            BufferedReader in = new BufferedReader(new FileReader(textTemplate));
            BufferedWriter out = new BufferedWriter(new FileWriter(text));
            String line = null;
            // Copying line by line writes the platform line separator after every line, so line
            // endings may change and the copy always ends with a newline.
            while ((line = in.readLine()) != null) {
                out.write(line);
                out.newLine();
            }
            in.close();
            out.close();
            return text;
        }
        catch (Exception ex) {
            Logger.logProblem("Problem while attempting to copy text overlay template file \"" + textTemplate + "\" to " +
              "new file \"" + text + "\".");
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Return a string representation of the specified number, pre-pended with zeroes if
     * necessary to fill the specified number of places.
     */
    private String convertToString(int n, int places) {

        // Handle 2, 3 or 4 places
        if (places == 2) {
            // Two places turn 7 into "07", and three places turn 7 into "007" and 42 into "042".
            // Numbers already wide enough are unchanged.
            return ((n < 10) ? "0" : "") + n;
        }
        if (places == 3) {
            return ((n < 10) ? "00" : ((n < 100) ? "0" : "")) + n;
        }
        if (places == 4) {
            return ((n < 10) ? "000" : ((n < 100) ? "00" : ((n < 1000) ? "0" : ""))) + n;
        }

        // Report any other number of places and return
        Logger.logProblem("Bad number of places " + places + ".");
        // Only 2, 3 and 4 places are handled. Any other count is logged and returns null, which
        // string concatenation would render as "null".
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Callback for window visibility changes; refreshes the tree when shown, clears it when
     * hidden, and notifies the bundle user.
     */
    private void windowVisibilityChanged(boolean shown) {

        // If the window state is to be kept, skip this change
        if (keepWindowState) {

            // Reset the flag if the window has just now come up
            if (shown) { keepWindowState = false; }
            // While the flag is set, every visibility change is ignored until the next show, which
            // clears it. A hide followed by a show therefore leaves the tree, the title and the
            // user's notification untouched.
            return;
        }
        
        // Refresh the tree when shown, clear it when hidden
        if (shown) {
            // The grouping is read again on every show, so the title and tree reflect what the
            // user holds at that moment.
            slideShow = bundleUser.getBundleGrouping(false);
            this.setTitle(slideShow.getName());
            this.repopulateBundleTree();
            handleTreeSelectionChange();
        }
        else {
            // Hiding empties the tree by installing a fresh root. The grouping reference is kept
            // and replaced on the next show.
            treeModel.setRoot(new DefaultMutableTreeNode());
        }
        bundleUser.bundleWindowVisibilityChanged(false, shown);

        // Load the next bundle if the flag has been set
        if (loadFirstBundle) {
            // The flag is cleared before loading. loadNextBundle does nothing while the window is
            // not visible, so a hide consumes the flag just as a show does.
            loadFirstBundle = false;

            // Make sure we see the bundle being shown in the GUI
            loadNextBundle();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Repopulate the bundle tree with the contents of the current slide show.
     */
    private void repopulateBundleTree() {

        // Make sure there is a slide show
        if (slideShow == null) { return; }

        // Remove everything
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        treeModel.setRoot(root);

        // And restore all the entries
        for (int i=0; i < slideShow.numBundles(); i++) {
            SlideBundle bundle = (SlideBundle)slideShow.getBundle(i);
            addToTree(bundle, i, false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Callback for tree selection changes; disables buttons for image and text operations
     * if necessary.
     */
    private void handleTreeSelectionChange() {

        // Get the selected node (only one possible)
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)bundleTree.getLastSelectedPathComponent();
        if (node != null) {

            // Get the type and index of the selection
            int type  = getSelectedItemType();
            int index = getSelectedBundleIndex();

            // Enable / disable button and check items on basis of selection
            renameButton.setEnabled(type == TOTAL_BUNDLE);
            // Edit needs a bundle or text node and a bundle that has a text file. Replace and
            // remove accept any node.
            editButton.setEnabled((type == TOTAL_BUNDLE || type == TEXT_SLIDE) &&
              ((SlideBundle)slideShow.getBundle(index)).getFileNameForText() != null);
            replaceButton.setEnabled(true);
            // Moving needs the whole bundle node and at least two bundles.
            upButton.setEnabled(type == TOTAL_BUNDLE && slideShow.numBundles() > 1);
            removeButton.setEnabled(true);
            downButton.setEnabled(type == TOTAL_BUNDLE && slideShow.numBundles() > 1);
            previousButton.setEnabled(slideShow.numBundles() > 0);
            currentButton.setEnabled(slideShow.numBundles() > 0);
            nextButton.setEnabled(slideShow.numBundles() > 0);
            // The composition toggles follow the selection: an image node selects background only,
            // and a bundle or text node selects text only.
            backgroundImageToggle.setSelected(type == IMAGE_SLIDES);
            foregroundTextToggle.setSelected(type != IMAGE_SLIDES);

            // Set the interval
            SlideBundle bundle = (SlideBundle)slideShow.getBundle(index);
            // The selected bundle's dwell is reported to the user.
            bundleUser.intervalChanged(bundle.getDwell());
        }
        else {
            renameButton.setEnabled(false);
            editButton.setEnabled(false);
            replaceButton.setEnabled(false);
            upButton.setEnabled(false);
            removeButton.setEnabled(false);
            downButton.setEnabled(false);
            previousButton.setEnabled(false);
            currentButton.setEnabled(false);
            // With nothing selected only Next stays usable, so loadNextBundle can start from the
            // first bundle.
            nextButton.setEnabled(slideShow != null && slideShow.numBundles() > 0);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Adds a new selection node to the tree from a given bundle.
     */
    private void addToTree(SlideBundle bundle, int index, boolean select) {

        // Create the new node
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(bundle);
        // The text child is always at index 0 and the image child at index 1; replaceInTree
        // selects portions by these indices.
        node.add(new DefaultMutableTreeNode(new TextSlideBundlePortion(bundle)));
        node.add(new DefaultMutableTreeNode(new ImageSlideBundlePortion(bundle)));

        // Insert it at the given index
        treeModel.insertNodeInto(node, root, index);

        // Scroll to the newly-added item, making sure to select it if wanted
        TreePath path = new TreePath(node.getPath());
        bundleTree.scrollPathToVisible(path);
        if (select) {
            // select is false during repopulation, so a rebuilt tree has no selection.
            bundleTree.setSelectionPath(path);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Replaces an existing bundle selection node in the tree.
     */
    private void replaceInTree(SlideBundle newBundle, int index, int selectType) {

        // Get the old node and remember its expanded state
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)bundleTree.getModel().getRoot();
        DefaultMutableTreeNode oldNode = (DefaultMutableTreeNode)root.getChildAt(index);
        // The expanded state is read before the node is removed, while its path is still in the
        // tree.
        boolean expanded = bundleTree.isExpanded(new TreePath(oldNode.getPath()));

        // Remove it
        treeModel.removeNodeFromParent(oldNode);

        // Create the new node
        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newBundle);
        newNode.add(new DefaultMutableTreeNode(new TextSlideBundlePortion(newBundle)));
        newNode.add(new DefaultMutableTreeNode(new ImageSlideBundlePortion(newBundle)));

        // Insert it at the given index
        treeModel.insertNodeInto(newNode, root, index);

        // Scroll to the newly-added item, making sure to select it if wanted
        TreePath treePath;
        if (selectType == TEXT_SLIDE) {
           // Child 0 is the text portion and child 1 the image portion, as built in addToTree.
           treePath = new TreePath(((DefaultMutableTreeNode)newNode.getChildAt(0)).getPath());
        }
        else if (selectType == IMAGE_SLIDES) {
           treePath = new TreePath(((DefaultMutableTreeNode)newNode.getChildAt(1)).getPath());
        }
        else {
           treePath = new TreePath(newNode.getPath());
        }
        if (expanded) {
           bundleTree.expandPath(treePath);
        }
        bundleTree.scrollPathToVisible(treePath);
        // With NONE the new node is shown but the selection is left unchanged.
        if (selectType != NONE) {
            bundleTree.setSelectionPath(treePath);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Moves an existing bundle selection node in the tree.
     */
    private void moveInTree(int oldIndex, int newIndex) {

        // Get the old node and remember its expanded state
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(oldIndex);
        boolean expanded = bundleTree.isExpanded(new TreePath(node.getPath()));

        // Remove it and re-add at the new location
        treeModel.removeNodeFromParent(node);
        // The same node object is reinserted, so its children and their labels stay as they were.
        treeModel.insertNodeInto(node, root, newIndex);

        // Scroll to the moved item and select it
        TreePath path = new TreePath(node.getPath());
        if (expanded) {
            bundleTree.expandPath(path);
        }
        bundleTree.scrollPathToVisible(path);
        bundleTree.setSelectionPath(path);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Removes a bundle selection node from the tree.
     */
    private void removeFromTree(int index) {

        // Get the old node
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(index);

        // Get the row of the old node, so we can select a neighbouring one
        int old = bundleTree.getRowForPath(new TreePath(node.getPath()));

        // Remove it, and clear the selection path if nothing remains
        treeModel.removeNodeFromParent(node);
        // The row count is taken after removal and counts visible rows, including expanded
        // children. Row old is selected, or old - 1 when the removed node was last. With three
        // collapsed bundles in rows 0 to 2, removing row 2 leaves 2 rows and selects row 1, and
        // removing row 0 selects the new row 0.
        int rows = bundleTree.getRowCount();
        if (rows == 0) {
            bundleTree.clearSelection();
        }
        else {

            // Scroll to the newly-selected item
            bundleTree.scrollRowToVisible(rows > old ? old : (old - 1));
            bundleTree.setSelectionRow(rows > old ? old : (old - 1));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Scrolls to and selects a bundle node in the tree.
     */
    private void selectInTree(int index) {

        // Get the node
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)bundleTree.getModel().getRoot();
        // index must be below the bundle count. Selecting the bundle node notifies the tree
        // selection listener.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(index);

        // Scroll to the item and select it
        TreePath path = new TreePath(node.getPath());
        bundleTree.scrollPathToVisible(path);
        bundleTree.setSelectionPath(path);
    }

} // End of SlideShowWindow class
