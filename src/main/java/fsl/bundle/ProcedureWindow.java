package fsl.bundle;

import fsl.gui.ComponentManager;
import fsl.gui.FrameWindow;
import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *  ProcedureWindow provides an interface by means of which a user object can 
 *  adjust (ie, add, rename, replace, reorder, remove) the contents of a 
 *  procedure (or slide show).  It also provides means of navigating thru the 
 *  current procedure.
 */
public class ProcedureWindow extends FrameWindow {

    /**
     * If true, the edit controls are not shown, so the procedure cannot be 
     * modified through this window.  Default is false.  Set via the 
     * "fxc.procs.readonly" system property.
     */
    private final static boolean NO_MODIFICATION =
        System.getProperty("fxc.procs.readonly", "false")
              .toLowerCase().equals("true");

    /**
     * If true, the bundles are reloaded whenever "next" navigation wraps 
     * around to the first bundle.  The default is false.  Set via the 
     * "fxc.procs.autoreload" system property.
     */
    private final static boolean AUTO_RELOAD =
        System.getProperty("fxc.procs.autoreload", "false")
              .toLowerCase().equals("true");

    private BundleUser bundleUser;
    private BundleGrouping procedure;

    // for navigating through and changing the current procedure:
    private JTree bundleTree;
    private DefaultTreeModel treeModel;
    private JButton appendButton,     // add a current product bundle to end of procedure
                    appendSlideShowButton,     // add current slide show to end of procedure
                    insertButton,     // add a current product bundle at the selected position
                    upButton,         // move current bundle one step toward beginning
                    renameButton,     // name current bundle afresh
                    replaceButton,    // replace current bundle with current product
                    removeButton,     // remove reference to current bundle from procedure
                    saveRemotelyButton,// save current bundles in procedure on server
                    downButton;       // move current bundle one step toward end
    private JButton previousButton,   // display bundle before current in procedure
                    currentButton,    // display current bundle (without changing selection)
                    nextButton;       // display bundle after current in procedure
    private JCheckBox autoLoad;       // auto-load on/off toggle
    private JComboBox interval;       // auto-load timer interval selection
    private JCheckBox createJPEGsForWeb; // should JPEGs be generated when autoloading

    // to close the dialog:
    private JButton closeButton;

    /**
     * If true, the next visibility change neither refreshes nor clears the 
     * bundle tree.
     */
    private boolean keepWindowState = false;

    /** 
     * Creates a procedure window.
     */
    public ProcedureWindow(BundleUser bundleUser, StateHolder stateHolder, boolean connected) {
        super(null, stateHolder, false, false);
        this.bundleUser = bundleUser;

        GridBagConstraints constraints = new GridBagConstraints();
        GridBagLayout mainLayout = new GridBagLayout();
        JPanel mainPanel = new JPanel(mainLayout);
        constraints.gridy = 0;

        // add spacing horizontally:
        for (int i = 0;  i < 4;  i += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(10, 0));
            constraints.gridx = i;
            mainLayout.setConstraints(panel, constraints);
            mainPanel.add(panel);
        }

        // add spacing vertically:
        constraints.gridx = 0;
        int NM = (NO_MODIFICATION ? 0 : 2);  // extra grid rows for the edit panel when modification is permitted
        for (int i = 0;  i < 10 + NM;  i += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(0, (i == 2 ? 2 : i == 6 ? (NO_MODIFICATION ? 10 : 8) : i == 8 + NM ? 15 : 10)));
            constraints.gridy = i;
            mainLayout.setConstraints(panel, constraints);
            mainPanel.add(panel);
        }

        // for navigating through and changing the current procedure:
        JLabel procedureLabel = new JLabel("Bundles:");
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        mainLayout.setConstraints(procedureLabel, constraints);
        mainPanel.add(procedureLabel);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            // invisible root node; the bundles are added as its children
        treeModel = new DefaultTreeModel (root);
        bundleTree = new JTree (treeModel) {
            protected void processMouseEvent (MouseEvent e)
            {
                try {
                    // a left double-click selects and loads the bundle under the pointer
                    if (SwingUtilities.isLeftMouseButton(e) && e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2) {
                        TreePath path = bundleTree.getPathForLocation(e.getX(), e.getY());
                        if (path != null) {
                            bundleTree.setSelectionPath(path);
                            handleTreeSelectionChange();
                            loadCurrentBundle();
                        }
                    } else {
                        super.processMouseEvent(e);
                    }
                } catch (Exception ex) {
                    Logger.logBug("Bug during mouse event processing.",
                        ex);
                }
            }
        };
        bundleTree.setRootVisible(false);
        bundleTree.setShowsRootHandles(false);
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(new ImageIcon(System.getProperty("fxc.home", "../..") +
            "/fsl/data/config/buttons/bundle.gif"));
        bundleTree.setCellRenderer(renderer);
        bundleTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        bundleTree.addTreeSelectionListener(
            new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent evt) {
                    try {
                        handleTreeSelectionChange();
                    } catch (Exception ex) {
                        Logger.logBug("Bug during tree selection " +
                            "notification.", ex);
                    }
                }
            }
        );
        repopulateBundleTree();
        JScrollPane bundleTreeScrollPanel = new JScrollPane(bundleTree);
        bundleTreeScrollPanel.
            setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        bundleTreeScrollPanel.
            setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        bundleTreeScrollPanel.
            setPreferredSize(new Dimension(
            bundleTreeScrollPanel.getPreferredSize().width, 240));
        constraints.gridy = 3;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        mainLayout.setConstraints(bundleTreeScrollPanel, constraints);
        mainPanel.add(bundleTreeScrollPanel);

        // for changing the bundles in the current procedure:
        GridBagLayout editLayout = new GridBagLayout();
        JPanel editPanel = new JPanel(editLayout);
        editPanel.setBorder(BorderFactory.createTitledBorder("Edit Bundle"));
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weighty = 0.0;
        constraints.weightx = 0.0;

        // add spacing horizontally:
        for (int i = 0;  i < 6;  i += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(10, 0));
            constraints.gridx = i;
            editLayout.setConstraints(panel, constraints);
            editPanel.add(panel);
        }

        // add spacing vertically:
        constraints.gridx = 0;
        for (int i = 0;  i < 10;  i += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(0, (i == 0 ? 5 : 10)));
            constraints.gridy = i;
            editLayout.setConstraints(panel, constraints);
            editPanel.add(panel);
        }
        ActionListener buttonListener =
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    try {
                        Object source = evt.getSource();
                        if (source == appendButton) {
                            appendBundle();
                        } else if (source == appendSlideShowButton) {
                            appendSlideShow();
                        } else if (source == renameButton) {
                            renameBundle();
                        } else if (source == replaceButton) {
                            replaceBundle();
                        } else if (source == saveRemotelyButton) {
                            saveBundlesRemotely();
                        } else if (source == upButton) {
                            promoteBundle();
                        } else if (source == removeButton) {
                            removeBundle();
                        } else if (source == downButton) {
                            demoteBundle();
                        } else if (source == previousButton) {
                            loadPreviousBundle();
                        } else if (source == currentButton) {
                            loadCurrentBundle();
                        } else if (source == nextButton) {
                            loadNextBundle(false);
                        } else if (source == closeButton) {
                            dispose();
                        } else {
                            Logger.logProblem(
                                "Unrecognized command source " + source);
                        }
                    } catch (Exception ex) {
                        Logger.logBug("Bug during action performance.",
                            ex);
                    }
                }
            };
        upButton = new JButton("       Move Up       ");  // just for size
        appendButton = new JButton("Add");
        appendButton.addActionListener(buttonListener);
        appendButton.setMinimumSize(upButton.getMinimumSize());
        appendButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 1;
        constraints.gridy = 1;
        editLayout.setConstraints(appendButton, constraints);
        editPanel.add(appendButton);
        appendSlideShowButton = new JButton("Add Slide Show");
        appendSlideShowButton.addActionListener(buttonListener);
        appendSlideShowButton.setMinimumSize(upButton.getMinimumSize());
        appendSlideShowButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 3;
        editLayout.setConstraints(appendSlideShowButton, constraints);
        editPanel.add(appendSlideShowButton);
        renameButton = new JButton("Rename");
        renameButton.addActionListener(buttonListener);
        renameButton.setMinimumSize(upButton.getMinimumSize());
        renameButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 1;
        constraints.gridy = 3;
        editLayout.setConstraints(renameButton, constraints);
        editPanel.add(renameButton);
        replaceButton = new JButton("Replace");
        replaceButton.addActionListener(buttonListener);
        replaceButton.setMinimumSize(upButton.getMinimumSize());
        replaceButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 3;
        editLayout.setConstraints(replaceButton, constraints);
        editPanel.add(replaceButton);
        removeButton = new JButton("Remove");
        removeButton.addActionListener(buttonListener);
        removeButton.setMinimumSize(upButton.getMinimumSize());
        removeButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 1;
        constraints.gridy = 5;
        editLayout.setConstraints(removeButton, constraints);
        editPanel.add(removeButton);

        if (bundleUser.shouldBundlesBeSavedRemotely(true)) {
            saveRemotelyButton = new JButton("Save on Server");
            saveRemotelyButton.setEnabled(connected);
            saveRemotelyButton.addActionListener(buttonListener);
            saveRemotelyButton.setMinimumSize(upButton.getMinimumSize());
            saveRemotelyButton.setPreferredSize(upButton.getPreferredSize());
            constraints.gridx = 3;
            editLayout.setConstraints(saveRemotelyButton, constraints);
            editPanel.add(saveRemotelyButton);
        }

        upButton.addActionListener(buttonListener);
        upButton.setMinimumSize(upButton.getMinimumSize());
        upButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 1;
        constraints.gridy = 7;
        editLayout.setConstraints(upButton, constraints);
        editPanel.add(upButton);
        downButton = new JButton("Move Down");
        downButton.addActionListener(buttonListener);
        downButton.setMinimumSize(upButton.getMinimumSize());
        downButton.setPreferredSize(upButton.getPreferredSize());
        constraints.gridx = 3;
        editLayout.setConstraints(downButton, constraints);
        editPanel.add(downButton);
        constraints.gridx = 1;
        constraints.gridy = 5;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        if (!NO_MODIFICATION) {
            mainLayout.setConstraints(editPanel, constraints);
            mainPanel.add(editPanel);
        }

        // for navigating through current procedure:
        GridBagLayout showLayout = new GridBagLayout();
        JPanel showPanel = new JPanel(showLayout);
        showPanel.setBorder(BorderFactory.createTitledBorder("Show Bundle"));
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weighty = 0.0;
        constraints.weightx = 0.0;

        // add spacing horizontally:
        for (int i = 0;  i < 8;  i += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(8, 0));
            constraints.gridx = i;
            showLayout.setConstraints(panel, constraints);
            showPanel.add(panel);
        }

        // add spacing vertically:
        constraints.gridx = 0;
        for (int i = 0;  i < 6;  i += 2) {
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(0, (i == 0 ? 5 : i == 2 ? 5 : 7)));
            constraints.gridy = i;
            showLayout.setConstraints(panel, constraints);
            showPanel.add(panel);
        }
        previousButton = new JButton("Previous");
        previousButton.addActionListener(buttonListener);
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.CENTER;
        showLayout.setConstraints(previousButton, constraints);
        showPanel.add(previousButton);
        currentButton = new JButton("Load");
        currentButton.addActionListener(buttonListener);
        currentButton.setMinimumSize(previousButton.getMinimumSize());
        currentButton.setPreferredSize(previousButton.getPreferredSize());
        constraints.gridx = 3;
        showLayout.setConstraints(currentButton, constraints);
        showPanel.add(currentButton);
        nextButton = new JButton("Next");
        nextButton.addActionListener(buttonListener);
        nextButton.setMinimumSize(previousButton.getMinimumSize());
        nextButton.setPreferredSize(previousButton.getPreferredSize());
        constraints.gridx = 5;
        showLayout.setConstraints(nextButton, constraints);
        showPanel.add(nextButton);
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        GridBagLayout autoLoadLayout = new GridBagLayout();
        JPanel autoLoadPanel = new JPanel(autoLoadLayout);
        autoLoad = new JCheckBox("Auto-load");
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        autoLoadLayout.setConstraints(autoLoad, constraints);
        autoLoadPanel.add(autoLoad);
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        JLabel intervalLabel = new JLabel("Dwell time (sec): ");
        intervalLabel.setHorizontalAlignment(JLabel.RIGHT);
        intervalLabel.setForeground(autoLoad.getForeground());
        autoLoadLayout.setConstraints(intervalLabel, constraints);
        autoLoadPanel.add(intervalLabel);

        // see what values the end-user might care to select from for the timer:
        String intervalValues = Configurator.getConfigurator()
            .get("PROCEDUREAUTOLOADINTERVALS");
        String[] intervals = new String[] {"5", "10", "15", "20", "25", "30"};
                // fall back on these if config file entry is missing or if
                // it contains invalid values
        if (intervalValues != null && !intervalValues.trim().equals("")) {
            StringTokenizer st = new StringTokenizer(intervalValues.trim());
            String[] intervalArray = new String[st.countTokens()];
            int i = 0;
            while (i < intervalArray.length) {
                String interval = st.nextToken();
                int value = 0;
                try {
                    value = Integer.parseInt(interval);
                } catch (Exception e) {
                    // if we get here, value is still 0
                }
                if (value < 1) {
                    Logger.logProblem("Config option interval " + interval +
                        " is not a positive integer; using default intervals.");
                    break;
                }
                intervalArray[i++] = interval;
            }
            if (i == intervalArray.length) {
                intervals = intervalArray;
            }
        }
        interval = new JComboBox(intervals);
        constraints.gridx = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        autoLoadLayout.setConstraints(interval, constraints);
        autoLoadPanel.add(interval);
        if (!NO_MODIFICATION) {
            constraints.gridx = 0;
            constraints.gridy = 1;
            JPanel panel = new JPanel();
            panel.setPreferredSize(new Dimension(10, 3));
            autoLoadLayout.setConstraints(panel, constraints);
            autoLoadPanel.add(panel);
        }
        createJPEGsForWeb = new JCheckBox("Create JPEGs for web when " +
            "auto-loading");
        createJPEGsForWeb.setEnabled(false);
        autoLoad.addItemListener(
            new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    createJPEGsForWeb.setEnabled(autoLoad.isSelected());
                }
            });
        if (!NO_MODIFICATION) {
            constraints.gridy = 2;
            constraints.gridwidth = 3;
            constraints.anchor = GridBagConstraints.WEST;
            autoLoadLayout.setConstraints(createJPEGsForWeb, constraints);
            autoLoadPanel.add(createJPEGsForWeb);
        }
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridwidth = 5;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        showLayout.setConstraints(autoLoadPanel, constraints);
        showPanel.add(autoLoadPanel);
        constraints.gridx = 1;
        constraints.gridy = 5 + NM;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        mainLayout.setConstraints(showPanel, constraints);
        mainPanel.add(showPanel);
        closeButton = new JButton("Close");
        closeButton.addActionListener(buttonListener);
        closeButton.setMinimumSize(previousButton.getMinimumSize());
        closeButton.setPreferredSize(previousButton.getPreferredSize());
        constraints.gridy = 7 + NM;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.NONE;
        mainLayout.setConstraints(closeButton, constraints);
        mainPanel.add(closeButton);
        addComponentListener(
            new ComponentAdapter() {
                public void componentHidden(ComponentEvent evt) {
                    try {
                        windowVisibilityChanged(false);
                    } catch (Exception ex) {
                        Logger.logBug("Bug during window visibility " +
                            "notification.", ex);
                    }
                }
                public void componentShown(ComponentEvent evt) {
                    try {
                        windowVisibilityChanged(true);
                    } catch (Exception ex) {
                        Logger.logBug("Bug during window visibility " +
                            "notification.", ex);
                    }
                }
            }
        );
        addWindowListener(
            new WindowAdapter() {
                public void windowClosed(WindowEvent evt) {
                    try {
                        windowVisibilityChanged(false);
                    } catch (Exception ex) {
                        Logger.logBug("Bug during window closure " +
                            "notification.", ex);
                    }
                }
            }
        );
        setContentPane(mainPanel);
        pack();
    }

    /**
     * Registers the auto-load components in this window with the given 
     * component manager.
     * @param componentManager the manager with which to register them.
     * @param autoLoadName the name under which the auto-load toggle is 
     * registered.
     * @param intervalName the name under which the interval choice is 
     * registered.
     */
    public void registerAutoLoadComponents(ComponentManager componentManager, 
            String autoLoadName, String intervalName) {
        componentManager.registerToggleComponent(autoLoad, 
            autoLoadName, null);
        componentManager.registerChoiceComponent(interval,
             intervalName, null);
    }

    /**
     * Adds the current product bundle to the end of the procedure and saves 
     * the procedure.
     */
    public void appendBundle() {
        if (!isVisible() || !appendButton.isEnabled()) {
            return;
        }
        ProductBundle bundle = (ProductBundle) bundleUser.createBundle(false, 
            true, this, false, getDwell());
        if (bundle == null) {
            return;
        }
        procedure.addBundle(bundle);
        addToTree(bundle, procedure.numBundles() - 1, true);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Adds the current slide show to the end of the procedure and saves the 
     * procedure.
     */
    public void appendSlideShow() {
        if (!isVisible() || !appendSlideShowButton.isEnabled()) {
            return;
        }
        ProductBundle[] bundles = bundleUser.getSlideShowAsProcedureBundles(this);
        if (bundles == null) {
            return;
        }
        for (int i = 0;  i < bundles.length;  i++) {
            procedure.addBundle(bundles[i]);
            addToTree(bundles[i], procedure.numBundles() - 1, i ==  bundles.length - 1);
        }
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Renames the "current" profile bundle to a name provided by the user and 
     * saves the procedure.
     */
    public void renameBundle() {
        if (!isVisible() || !renameButton.isEnabled()) {
            return;
        }
        int index = getSelectedBundleIndex();
        ProductBundle bundle = (ProductBundle) procedure.getBundle(index);
        String newBundleName = bundleUser.getUserString(this, "Rename Bundle", 
            "New Name", bundle.getDescription());
        if (newBundleName == null || newBundleName.equals("")) {
            return;
        }
        // the old loop images on disk are not deleted here
        ProductBundle newBundle = bundle.copy(newBundleName);
        procedure.replaceBundle(newBundle, index);
        replaceInTree(newBundle, index);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Inserts a bundle created on the basis of the current product at the 
     * position of the "current" bundle and saves the procedure.
     */
    public void insertBundle() {
        if (!isVisible()) {
            return;
        }
        ProductBundle bundle = (ProductBundle) bundleUser.createBundle(false, 
            true, this, false, getDwell());
        if (bundle == null) {
            return;
        }
        int index = getSelectedBundleIndex();
        procedure.insertBundle(bundle, index);
        addToTree(bundle, index, true);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Replaces the "current" profile bundle in the procedure with one created 
     * on the basis of the current product and saves the procedure.
     */
    public void replaceBundle() {
        if (!isVisible() || !replaceButton.isEnabled()) {
            return;
        }
        int index = getSelectedBundleIndex();
        ProductBundle bundle = (ProductBundle) bundleUser.createBundle(false, 
            true, this, false, getDwell());
        if (bundle == null) {
            return;
        }
        deleteBundleFiles((ProductBundle) procedure.getBundle(index));
        procedure.replaceBundle(bundle, index);
        replaceInTree(bundle, index);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Saves the current bundles in the current procedure on the remote server.
     */
    public void saveBundlesRemotely() {
        int imageCount = 0;
        for (int i = 0;  i < procedure.numBundles();  i++) {
            String[] fileNames =
                ((ProductBundle) procedure.getBundle(i)).imageFileNames();
            if (fileNames != null) {
                imageCount += fileNames.length;
            }
        }
        String[] imageFileNames = new String[imageCount];
        int k = 0;
        for (int i = 0;  i < procedure.numBundles();  i++) {
            String[] fileNames =
                ((ProductBundle) procedure.getBundle(i)).imageFileNames();
            if (fileNames == null) {
                continue;
            }
            for (int j = 0;  j < fileNames.length;  j++) {
                imageFileNames[k++] = fileNames[j];
            }
        }
        bundleUser.saveBundlesRemotely(true, imageFileNames);
    }

    /**
     * Moves the "current" profile bundle in the procedure up by one step 
     * (its new index value is one less than its previous index value) and 
     * saves the procedure.
     */
    public void promoteBundle() {
        if (!isVisible() || !upButton.isEnabled()) {
            return;
        }
        int oldIndex = getSelectedBundleIndex();
        int newIndex = (oldIndex == 0 ? procedure.numBundles() - 1 : oldIndex -
            1);
        ProductBundle bundle = (ProductBundle) procedure.getBundle(oldIndex);
        procedure.removeBundle(oldIndex);
        procedure.insertBundle(bundle, newIndex);
        moveInTree(oldIndex, newIndex);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Removes the selected profile bundle from the procedure and saves the 
     * new procedure version.
     */
    public void removeBundle() {
        if (!isVisible() || !removeButton.isEnabled()) {
            return;
        }
        int index = getSelectedBundleIndex();
        deleteBundleFiles((ProductBundle) procedure.getBundle(index));
        procedure.removeBundle(index);
        removeFromTree(index);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Moves the "current" profile bundle in the procedure down by one step 
     * (its new index value is one more than its previous index value) and 
     * saves the procedure.
     */
    public void demoteBundle() {
        if (!isVisible() || !downButton.isEnabled()) {
            return;
        }
        int oldIndex = getSelectedBundleIndex();
        int newIndex = (oldIndex == procedure.numBundles() - 1 ? 0 : oldIndex +
            1);
        ProductBundle bundle = (ProductBundle) procedure.getBundle(oldIndex);
        procedure.removeBundle(oldIndex);
        procedure.insertBundle(bundle, newIndex);
        moveInTree(oldIndex, newIndex);
        bundleUser.saveProcedureOrSlideShow(true);
        procedure = bundleUser.getBundleGrouping(true);
    }

    /**
     * Displays the bundle that is previous to the "current" bundle in the 
     * procedure.
     */
    public void loadPreviousBundle() {
        if (!isVisible() || !previousButton.isEnabled()) {
            return;
        }
        int selectedIndex = getSelectedBundleIndex();
        int bundleIndex = selectedIndex;
        if (bundleIndex == 0) {
            bundleIndex = procedure.numBundles() - 1;
        } else {
            bundleIndex--;
        }
        ProductBundle bundle = (ProductBundle) procedure.getBundle(bundleIndex);
        selectInTree(bundleIndex);
        bundleUser.loadBundle(bundle, null, null, null);
    }

    /**
     * Displays the "current" bundle.
     */
    public void loadCurrentBundle() {
        if (!isVisible() || !currentButton.isEnabled()) {
            return;
        }
        ProductBundle bundle = (ProductBundle) procedure.getBundle
            (getSelectedBundleIndex());
        bundleUser.loadBundle(bundle, null, null, null);
    }

    /**
     * Displays the bundle that is next to the "current" bundle in the 
     * procedure.
     */
    public void loadNextBundle() {
        loadNextBundle(true);
    }
    public void loadNextBundle(boolean autoLoad) {
        if (!isVisible() || !nextButton.isEnabled()) {
            return;
        }
        int selectedIndex = getSelectedBundleIndex();
        int bundleIndex = selectedIndex;
        if (bundleIndex == procedure.numBundles() - 1) {
            bundleIndex = 0;
        } else {
            bundleIndex++;
        }
        if (bundleIndex == 0 && AUTO_RELOAD) {
            bundleUser.reloadBundles(true);
            procedure = bundleUser.getBundleGrouping(true);
            setTitle(procedure.getName());
            repopulateBundleTree();
            handleTreeSelectionChange();
            if (procedure.numBundles() == 0) {
                return;
            }
        }
        ProductBundle bundle = (ProductBundle) procedure.getBundle(bundleIndex);
        selectInTree(bundleIndex);

        // save a copy of the loops as JPEGs if auto-loading with JPEG 
        // creation for the web switched on
        String updateWebLoopFilePrefix = null;
        if (autoLoad && createJPEGsForWeb.isEnabled() && 
            createJPEGsForWeb.isSelected() && selectedIndex != -1) {
            updateWebLoopFilePrefix = System.getProperty("fxc.home", "../..") +
                "/fsl/data/depictables/images/Scratch/Loop" +
                (char) (((int) 'A') + selectedIndex);
        }
        bundleUser.loadBundle(bundle, null, null, updateWebLoopFilePrefix);

        // write info file and launch script if updating web:
        if (autoLoad && createJPEGsForWeb.isEnabled() && 
            createJPEGsForWeb.isSelected() && selectedIndex != -1 &&
            selectedIndex == procedure.numBundles() - 1) {
            FileOutputStream fos = null;
            FileInputStream imageIn = null;
            String fileName =  System.getProperty("fxc.home", "../..") +
                "/fsl/data/depictables/images/Scratch/LoopInfo.txt";
            try {
                fos = new FileOutputStream(new File(fileName));
                fos.write((new Date()).toString().getBytes());
                fos.write('\n');
                for (int i = 0;  i < procedure.numBundles();  i++) {
                    ProductBundle pb = (ProductBundle) procedure.getBundle(i);
                    byte[] description = pb.getDescription().getBytes();
                    for (int j = 0;  j < pb.loopLength();  j++) {
                        fos.write(("Loop" + (char) (((int) 'A') + i) +
                            j + ".jpg:").getBytes());
                        fos.write(description, 0, description.length);
                        fos.write('\n');
                    }
                }
                fos.flush();
                fos.close();
            } catch (Exception ex) {
                Logger.logBug("Error writing LoopInfo file: ", ex);
            }
            if (System.getProperty("os.name").startsWith("Linux")) {
                try {
                    Runtime.getRuntime().exec("../linux/autoUpdateWeb");
                } catch (Exception ex) {
                    Logger.logProblem("Unable to start autoUpdateWeb script");
                }
                Logger.logVerbose("Executed script to generate JPEG " +
                    "inventory");
            }
        }
    }

    /**
     * Ensures that the procedure window and the products displayed therein are 
     * retained as is when it is hidden and then re-shown once (only).
     */
    public void keepWindowState() {
        keepWindowState = true;
    }

    /**
     * Called when the connection changes state, to turn on or off server 
     * writing functionality, as appropriate.
     */
    public void handleConnectionChange(boolean connected) {
        if (saveRemotelyButton != null) {
            saveRemotelyButton.setEnabled(connected);
        }
    }

    /**
     * Permits this window to update its record of how long to dwell on a 
     * particular bundle.
     */
    public void intervalChanged(int seconds) {
        int index = getSelectedBundleIndex();
        if (index == -1) {
            return;
        }
        ProductBundle bundle = (ProductBundle) procedure.getBundle(index);
        if (bundle.dwell() != seconds) {
            bundle.setDwell(seconds);
            bundleUser.saveProcedureOrSlideShow(true);
            procedure = bundleUser.getBundleGrouping(true);
        }
    }

    /**
     * Returns the amount of time for which the current bundle should be 
     * displayed.
     */
    public int getDwell() {
        String intervalString = (String) interval.getSelectedItem();
        int dwell = 30;
        try {
            dwell = Integer.parseInt(intervalString);
        } catch (Exception e) {
            Logger.logBug("Error occurred during dwell interval parsing.", e);
        }
        return dwell;
    }

    private int getSelectedBundleIndex() {
        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) 
            bundleTree.getLastSelectedPathComponent();
        if (selectedNode == null) {
            return -1;
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) selectedNode
            .getParent();
        return root.getIndex(selectedNode);
    }

    private void deleteBundleFiles(ProductBundle bundle) {
        String[] files = bundle.imageFileNames();
        if (files == null) {
            return;
        }
        String dir = bundleUser.getProcedureFileDirectory();
        File file = null;
        for (int i = 0;  i < files.length;  i++) {
            if (files[i] == null) {
                continue;
            }
            file = new File(dir, files[i]);
            try {
                file.delete();
            } catch (Exception e) {
                Logger.logVerbose("Could not delete image file \"" + file +
                    "\".");
            }
        }
    }

    /**
     * Prepares for display or hiding of the window.
     * @param shown true iff the window is being displayed.
     */
    private void windowVisibilityChanged(boolean shown) {
        if (keepWindowState) {
            if (shown) {
                keepWindowState = false;
            }
            return;
        }
        if (shown) {
            procedure = bundleUser.getBundleGrouping(true);
            setTitle(procedure.getName());
            repopulateBundleTree();
            handleTreeSelectionChange();
        } else {
            treeModel.setRoot(new DefaultMutableTreeNode());
        }
        bundleUser.bundleWindowVisibilityChanged(true, shown);
    }

    /**
     * Adds the bundles in the current procedure to the tree.
     */
    private void repopulateBundleTree() {
        if (procedure == null) {
            return;
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        treeModel.setRoot(root);
        for (int i = 0;  i < procedure.numBundles();  i++) {
            addToTree((ProductBundle) procedure.getBundle(i), i, false);
        }
    }

    /**
     * Does things important at moments when the selection in the bundle tree 
     * changes.
     */
    private void handleTreeSelectionChange() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) 
            bundleTree.getLastSelectedPathComponent();
        if (node != null) {
            renameButton.setEnabled(true);
            replaceButton.setEnabled(true);
            upButton.setEnabled(procedure.numBundles() > 1);
            removeButton.setEnabled(true);
            downButton.setEnabled(procedure.numBundles() > 1);
            previousButton.setEnabled(procedure.numBundles() > 0);
            currentButton.setEnabled(procedure.numBundles() > 0);
            nextButton.setEnabled(procedure.numBundles() > 0);
            int index = getSelectedBundleIndex();
            ProductBundle bundle = (ProductBundle) procedure.getBundle(index);
            bundleUser.intervalChanged(bundle.dwell());
        } else {
            renameButton.setEnabled(false);
            replaceButton.setEnabled(false);
            upButton.setEnabled(false);
            removeButton.setEnabled(false);
            downButton.setEnabled(false);
            previousButton.setEnabled(false);
            currentButton.setEnabled(false);
            nextButton.setEnabled(procedure != null && 
                procedure.numBundles() > 0);
        }
    }

    /**
     * Adds an entry to the bundle tree.
     * @param bundle the bundle to add.
     * @param index the index within the current procedure of that bundle.
     * @param selected true iff the bundle is to be marked as currently 
     * selected.
     */
    private void addToTree(ProductBundle bundle, int index, 
            boolean selected) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) 
            bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(bundle);
        treeModel.insertNodeInto(node, root, index);
        TreePath path = new TreePath(node.getPath());
        bundleTree.scrollPathToVisible(path);
        if (selected) {
            bundleTree.setSelectionPath(path);
        }
    }

    /**
     * Replaces an entry in the bundle tree.
     * @param bundle the bundle to add.
     * @param index the index within the current procedure of that bundle.
     */
    private void replaceInTree(ProductBundle bundle, int index) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) 
            bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root
            .getChildAt(index);
        treeModel.removeNodeFromParent(node);
        node = new DefaultMutableTreeNode(bundle);
        treeModel.insertNodeInto(node, root, index);
        TreePath path = new TreePath(node.getPath());
        bundleTree.scrollPathToVisible(path);
        bundleTree.setSelectionPath(path);
    }

    /**
     * Moves an entry in the bundle tree.
     * @param oldIndex the current index within the current procedure of the 
     * bundle to be moved.
     * @param newIndex the index within the current procedure at which the 
     * bundle is to be moved.
     */
    private void moveInTree(int oldIndex, int newIndex) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) 
            bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root
            .getChildAt(oldIndex);
        treeModel.removeNodeFromParent(node);
        treeModel.insertNodeInto(node, root, newIndex);
        TreePath path = new TreePath(node.getPath());
        bundleTree.scrollPathToVisible(path);
        bundleTree.setSelectionPath(path);
    }

    /**
     * Removes an entry from the bundle tree.
     * @param index the index within the current procedure of that bundle.
     */
    private void removeFromTree(int index) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) 
            bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root
            .getChildAt(index);
        int visibleRowIndex = bundleTree
            .getRowForPath(new TreePath(node.getPath()));
        treeModel.removeNodeFromParent(node);
        int newRowCount = bundleTree.getRowCount();
        if (newRowCount == 0) {
            bundleTree.clearSelection();
        } else {
            bundleTree.scrollRowToVisible(newRowCount > visibleRowIndex ?
                visibleRowIndex : visibleRowIndex - 1);
            bundleTree.setSelectionRow(newRowCount >  visibleRowIndex ?
                visibleRowIndex : visibleRowIndex - 1);
        }
    }

    /**
     * Makes an entry in the bundle tree current.
     * @param index the index within the current procedure of that bundle.
     */
    private void selectInTree(int index) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) 
            bundleTree.getModel().getRoot();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) root
            .getChildAt(index);
        TreePath path = new TreePath(node.getPath());
        bundleTree.scrollPathToVisible(path);
        bundleTree.setSelectionPath(path);
    }

}
