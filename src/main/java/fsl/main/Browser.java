package fsl.main;

import fsl.gui.ComponentManager;
import fsl.gui.FrameWindow;
import fsl.gui.Menu;
import fsl.gui.MenuButton;
import fsl.gui.MultiSelectList;
import fsl.gui.MultiSelectTable;
import fsl.gui.NonSelectingCellEditor;
import fsl.gui.PopupMenu;
import fsl.util.ConfigTable;
import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.ProductFields;
import fsl.util.ProductInfo;
import fsl.util.ProductInfoManager;
import fsl.util.ProductModel;
import fsl.util.ProductSources;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;

/** A volume browser window for choosing sources, fields and planes and loading the resulting products. */
public class Browser extends FrameWindow implements CommandUser, InternalCommandUser, MenuButton.MenuActivationListener {

  /** Attached reference to the component manager. */
  private ComponentManager componentManager;

  /** Attached reference to the display manager. */
  private DisplayManager displayManager;

  /** The known web sources. */
  private ProductSources productSources = ProductSources.getSources("Sources");

  /** The known web fields. */
  private ProductFields[] productFields = new ProductFields[] {
                ProductFields.getFields("Basic"),
                ProductFields.getFields("Derived"),
                ProductFields.getFields("Other")
            };

  /** A listener for repopulating the product list. */
  private ListSelectionListener listSelectionListener = new ListSelectionListener() {
            /** Respond to a selection change. */
            public void valueChanged(ListSelectionEvent event) {
                populateProductList();
            }
        };

  /** sounding enable/disable */
  private boolean soundingEnable = false;

  /** Which of the planes panes is currently active. */
  private int paneShowing = 1;

  /** An array of the panels with planes-lists in them (for efficiency's sake). */
  private JPanel[] planePanes = new JPanel[16];

  /** A text component for the total number of products listed. */
  private JTextField totalText;

  /** A text component for the total number of products selected. */
  private JTextField selectedText;

  /** load button */
  private JButton loadButton;

  /** A collection of all lists by their associated category ("Product List" for the product list). */
  private HashMap<String, JComponent> lists = new HashMap<String, JComponent>();

  /** A collection of all menu buttons by their associated category. */
  private HashMap<String, MenuButton[]> menuButtons = new HashMap<String, MenuButton[]>();

  /** The known products. */
  private ProductInfoManager productInfoManager = ProductInfoManager.getProductInfoManager();

  /** A number that specifies the maximum number of items allowed on a popup menu of a metatdata source. Any more, and the extra items are grouped together in a submenu of the same popup menu. */
  private int maxMenuItems = 20;

  /**
   * An inner class that listens for a menu item selection.
   */
  private class ParameterSelectionListener implements ActionListener {

    /** the type */
    private String type;

    /**
     * Construct from the given type.
     * @param type parameter (source, fields, planes)
     */
    public ParameterSelectionListener(String type) {
      this.type = type;
    }

    /** Add item to appropriate list. */
    public void actionPerformed (ActionEvent event) {
      addParameter(type, event.getActionCommand());
    }
  }

  /** The product list. */
  private ProductListModel productList;

  /** The main window. */
  private MainWindow mainWindow;

  /**
   * Construct from the given main window, component manager, display manager, and state holder.
   * @param mainWindow main window
   * @param componentManager component manager
   * @param displayManager display manager
   * @param stateHolder state holder
   */
  public Browser (MainWindow mainWindow, ComponentManager componentManager, DisplayManager displayManager, StateHolder stateHolder) {

    super("Volume Browser", stateHolder);

    // Hold onto relevant information.
    this.componentManager = componentManager;
    this.displayManager = displayManager;
    this.mainWindow = mainWindow;

    // Create the product list model.
    productList = new ProductListModel(productInfoManager, displayManager);

    // Create a constraints object to use.
    GridBagConstraints constraints = new GridBagConstraints();

    // Read maximum menu items value
    try {

      // Try to fetch from the configurator and convert to an integer.
      maxMenuItems = Integer.parseInt(Configurator.getConfigurator().get("MAXBROWSERMENUITEMS"));

      // Check for number being too small.
      if (maxMenuItems < 5) {
        throw (new Exception());
      }

    } catch (Exception exception) {

      // If there is a problem, use the default value.
      Logger.logProblem("Configuration option for maximum number of menu items allowed on the volume browser's menu buttons' popup menus not a positive integer greater than 4; using default.");
      maxMenuItems = 20;

    }

    // Create the listener for menu selections.
    ActionListener commandListener = new ActionListener() {
            /** Respond to an action event. */
            public void actionPerformed (ActionEvent event) {

                // Wrap the whole thing in a try-catch clause.
                try {

                    // Handle the command event.
                    handleCommand(event);

                } catch (Exception exception) {

                    // Log the bug.
                    Logger.logBug("Bug during action performance.", exception);

                }
            }
        };

    // Construct and set a menu bar.
    JMenuBar menuBar = new JMenuBar();
    setJMenuBar(menuBar);

    // Create and add the File menu to the menu bar.
    JMenu menu = new JMenu("File");
    menu.setMnemonic('f');
    JMenuItem menuItem = new JMenuItem("Close");
    menuItem.setMnemonic('c');
    menuItem.addActionListener(commandListener);
    menu.add(menuItem);
    menuBar.add(menu);

    // Create the Edit menu and its items.
    menu = new JMenu("Edit");
    menu.setMnemonic('e');
    String[] labels = new String[] { "Clear All", null, "Clear Sources", "Clear Fields", "Clear Planes", null, "Select None", "Select All" };
    char[] characters = new char[] { 'c', ' ',          's',            'f',             'p',             ' ',  'n',              'c' };

    // Add each menu item.
    for (int n = 0; n < labels.length; n++) {

      // Handle non-separators.
      if (labels[n] != null) {

        // Add the menu item.
        menuItem = new JMenuItem(labels[n]);
        menuItem.setMnemonic(characters[n]);
        menuItem.addActionListener(commandListener);
        menu.add(menuItem);

      } else {

        // Add a separator.
        menu.addSeparator();

      }
    }
    menuBar.add(menu);

    // Create the Presentation menu.
    menu = new JMenu("Presentation");
    menu.setMnemonic('s');

    // Create the time/space toggles.
    labels = new String[] { "Animate in Time", "Animate in Space" };
    characters = new char[] { 't', 's' };
    ButtonGroup group = new ButtonGroup();
    for (int n = 0; n < labels.length; n++) {
      JRadioButtonMenuItem radioMenuItem = new JRadioButtonMenuItem(labels[n], (n == 0));
      if (n == 1) {
        radioMenuItem.setEnabled(false);
      }
      radioMenuItem.setMnemonic(characters[n]);
      radioMenuItem.addActionListener(commandListener);
      group.add(radioMenuItem);
      menu.add(radioMenuItem);
    }
    menu.addSeparator();

    // Create the plane view toggles.
    labels = new String[] { "Plan View", "Cross Section", "Time Height", "Time Series", "Sounding" };
    characters = new char[] {  'p',       'c',             'h',           't',           's' };
    group = new ButtonGroup();
    for (int n = 0; n < labels.length; n++) {
      JRadioButtonMenuItem radioMenuItem = new JRadioButtonMenuItem(labels[n], (n == 0));
      radioMenuItem.setMnemonic(characters[n]);
      radioMenuItem.addActionListener(commandListener);
      group.add(radioMenuItem);
      menu.add(radioMenuItem);
    }
    menuBar.add(menu);

    // Create the Tools menu.
    menu = new JMenu("Tools");
    menu.setMnemonic('t');

    // Create the list of tools.
    labels = new String[] { "Baselines",       "Points" };
    String[] commands = new String[] { "startTool baseline", "startTool point" };
    characters = new char[] {  'b',            'p' };
    for (int n = 0; n < labels.length; n++) {
      menuItem = new JMenuItem(labels[n]);
      componentManager.registerCommandComponent(menuItem, commands[n], null);
      menu.add(menuItem);
    }
    menuBar.add(menu);

    // Create the various browse panes and assign each an array of their menu buttons.
    JPanel sourcesPane = createBrowserPanel("Sources", new String[] { "Model" }, new String[] { "Sources" });
    String[] names = new String[] { "Basic", "Derived", "Other" };
    JPanel fieldsPane = createBrowserPanel("Fields", names, names);
    names = new String[] { "Pres", "Theta", "Hgt", "Misc" };
    planePanes[1] = createBrowserPanel("Planes (Plan View)", names, names);
    names = new String[] { "Longitude", "Latitude", "Specified" };
    String[] menus = new String[] { "Lon",       "Lat",      "Baselines" };
    planePanes[3] = createBrowserPanel("Planes (Cross Section)", names, menus);
    names = new String[] { "Points" };
    planePanes[4] = createBrowserPanel("Planes (Time Height)", names, names);
    names = new String[] { "Pres", "Theta", "Hgt", "Misc" };
    planePanes[5] = createBrowserPanel("Planes (Time Series)", names, names);

    // Get the largest dimensions for planes panes.
    Dimension paneSize = new Dimension(0, 0);
    for (int n = 0; n < planePanes.length; n++) {
      if (planePanes[n] != null) {
        Dimension size = planePanes[n].getPreferredSize();
        if (paneSize.width < size.width) {
          paneSize.width = size.width;
        }
        if (paneSize.height < size.height) {
          paneSize.height = size.height;
        }
      }
    }

    // Set each planes pane to have the same size.
    for (int n = 0; n < planePanes.length; n++) {
      if (planePanes[n] != null) {
        planePanes[n].setPreferredSize(paneSize);
      }
    }

    // Create the table panel.
    JPanel productPane = createTablePanel("Product List");

    // Create the bottom panel.
    JPanel buttonPane = createBottomPanel(commandListener);

    // Create the main GridBagLayout and pane.
    GridBagLayout layout = new GridBagLayout();
    JPanel mainPane = new JPanel(layout);
    constraints.gridx = 0;

    // Add the horizontal spacers.
    for (int n = 0; n < 8; n += 2) {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(0, (n > 2) ? 5 : 2));
      constraints.gridy = n;
      layout.setConstraints(spacer, constraints);
      mainPane.add(spacer);
    }

    // Add the vertical spacers.
    constraints.gridy = 0;
    for (int n = 0; n < 8; n += 2) {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(8, 0));
      constraints.gridx = n;
      layout.setConstraints(spacer, constraints);
      mainPane.add(spacer);
    }

    // Add the Sources label.
    constraints.gridx = 1;
    constraints.gridy = 0;
    JLabel label = new JLabel("Sources");
    layout.setConstraints(label, constraints);
    mainPane.add(label);

    // Add the Fields label.
    constraints.gridx = 3;
    constraints.gridy = 0;
    label = new JLabel("Fields");
    layout.setConstraints(label, constraints);
    mainPane.add(label);

    // Add the Planes label.
    constraints.gridx = 5;
    constraints.gridy = 0;
    label = new JLabel("Planes");
    layout.setConstraints(label, constraints);
    mainPane.add(label);

    // Setup for doing the main panes.
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.weighty = 1.0;
    constraints.weightx = 1.0;

    // Add the sources pane.
    constraints.gridx = 1;
    constraints.gridy = 1;
    layout.setConstraints(sourcesPane, constraints);
    mainPane.add(sourcesPane);

    // Add the fields pane.
    constraints.gridx = 3;
    constraints.gridy = 1;
    layout.setConstraints(fieldsPane, constraints);
    mainPane.add(fieldsPane);

    // Add the planes pane.
    constraints.gridx = 5;
    constraints.gridy = 1;
    layout.setConstraints(planePanes[1], constraints);
    mainPane.add(planePanes[1]);

    // Add the product list pane.
    constraints.gridx = 1;
    constraints.gridy = 3;
    constraints.gridwidth = 5;
    layout.setConstraints(productPane, constraints);
    mainPane.add(productPane);

    // Add the bottom button pane.
    constraints.gridx = 1;
    constraints.gridy = 5;
    constraints.weighty = 0.0;
    layout.setConstraints(buttonPane, constraints);
    mainPane.add(buttonPane);

    // Finish up by setting the pane as what the frame contains.
    setContentPane(mainPane);
    pack();

    // Adjust the table column sizes right before display.
    SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Try to resize the table columns.
                try {

                    // Get the table in question.
                    JTable table = (JTable) lists.get("Product List");
                    TableColumnModel columnModel = table.getColumnModel();
                    int totalWidth = columnModel.getTotalColumnWidth();
                    columnModel.getColumn(0).setPreferredWidth(totalWidth / 10 * 2);
                    columnModel.getColumn(1).setPreferredWidth(totalWidth / 2);
                    columnModel.getColumn(2).setPreferredWidth(totalWidth / 10);
                    columnModel.getColumn(3).setPreferredWidth(totalWidth / 10 * 2);
                    table.sizeColumnsToFit(-1);

                } catch (Exception exception) {

                    // Log a bug.
                    Logger.logBug("Error while resizing table columns.", exception);

                }
            }
        });
  }

  /**
   * Respond to the given menu being about to be displayed.
   * @param menuButton menu button
   */
  public void menuAboutToBeDisplayed (MenuButton menuButton) {

    // Search for the menu in the list of sources buttons.
    MenuButton[] buttons = menuButtons.get("Sources");
    for (int outer = 0; outer < buttons.length; outer++) {
      if (menuButton == buttons[outer]) {

        // Get the current scale.
        int scale = displayManager.getScaleInfo().getCanonicalNumber();

        // Get a list of all the items in the menu.
        ArrayList items = getMenuItemsFromMenu(menuButton.getMenu());

        // Go through the items and disable unsupported ones.
        for (int inner = 0; inner < items.size(); inner++) {
          JMenuItem item = (JMenuItem) items.get(inner);
          item.setEnabled(productSources.isValidForScale(item.getText(), scale));
        }
        return;
      }
    }

    // Search for the menu in the list of fields buttons.
    boolean found = false;
    buttons = menuButtons.get("Fields");
    for (int outer = 0; outer < buttons.length; outer++) {
      if (menuButton == buttons[outer]) {
        found = true;
        break;
      }
    }

    // Get a list of the selected source(s).
    JList list = (JList) lists.get("Sources");
    int[] selectedIndices = list.getSelectedIndices();
    String[] selectedSources = new String[selectedIndices.length];
    DefaultListModel model = (DefaultListModel) list.getModel();
    for (int n = 0; n < selectedIndices.length; n++) {
      selectedSources[n] = (String) model.get(selectedIndices[n]);
    }

    // If it's a fields popup menu...
    if (found) {

      // Get a list of all the items in the menu.
      ArrayList menuItems = getMenuItemsFromMenu(menuButton.getMenu());

      // Grab the webfields to be used.
      ProductFields fields = productFields[(menuButton.getText().equals("Basic")) ? 0 : ((menuButton.getText().equals("Derived") ? 1 : 2))];

      // Go through each menu item...
      for (int i = 0; i < menuItems.size(); i++) {

        // Grab the item in question.
        JMenuItem item = (JMenuItem) menuItems.get(i);

        // Go through each selected source...
        int j;
        for (j = 0; j < selectedSources.length; j++) {

          // If the webfield is supported by the source at hand...
          if (fields.getIdentifier(item.getText(), selectedSources[j]) != null) {

            // Done.
            break;
          }
        }

        // Only thermo fields are offered for soundings, and never otherwise.
        if (soundingEnable) {
          if (item.getActionCommand().equals("Thermo")) {
            item.setEnabled(j < selectedSources.length);
          } else {
            item.setEnabled(false);
          }
        } else {
          if (item.getActionCommand().equals("Thermo")) {
            item.setEnabled(false);
          } else {

            // If found, this field is supported by one of the sources; enable it.
            item.setEnabled(j < selectedSources.length);
          }
        }

      }
    } else {

      // It's a planes pop-up menu.
      // Get a list of the selected field(s) if none of the above.
      list = (JList) lists.get("Fields");
      selectedIndices = list.getSelectedIndices();
      String[] selectedFields = new String[selectedIndices.length];
      model = (DefaultListModel) list.getModel();
      for (int n = 0; n < selectedIndices.length; n++) {
        selectedFields[n] = (String) model.get(selectedIndices[n]);
      }

      // Get all menu items.
      ArrayList menuItems = getMenuItemsFromMenu(menuButton.getMenu());

      // Go through each menu item...
      int canonicalScale = displayManager.getScaleInfo().getCanonicalNumber();
      for (int i = 0; i < menuItems.size(); i++) {

        // Get the canonical item name and try to find a match within the selected items.
        JMenuItem item = (JMenuItem) menuItems.get(i);
        int j = 0;
        out: for (; j < selectedSources.length; j++) {
          String source = productSources.getIdentifier(selectedSources[j]);
          for (int k = 0; k < selectedFields.length; k++) {
            String field = null;
            for (int l = 0; l < productFields.length && field == null; l++) {
              field = productFields[l].getIdentifier(selectedFields[k], selectedSources[j]);
            }
            if (field != null && productInfoManager.doesProductExist(new ProductModel(source, field, item.getText(), canonicalScale))) {
              break out;
            }
          }
        }

        // If found, this plane is supported by one of the source/field combos; enable it.
        item.setEnabled(j < selectedSources.length);
      }
    }
  }

  /**
   * Respond to a change in scale.
   */
  public void scaleChanged () {

    // Invoke this to happen just before the next paint.
    SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Try to remove affected menus.
                try {

                    // Get a list of menu types to handle.
                    String[] categories = new String[] { "Sources", "Planes", "Fields" };

                    // Go through each type.
                    for (int outer = 0; outer < categories.length; outer++) {

                        // Get the buttons
                        MenuButton[] buttons = menuButtons.get(categories[outer]);
                        for (int inner = 0; inner < buttons.length; inner++) {

                            // Grab the menu and dismiss it if visible.
                            PopupMenu menu = buttons[inner].getMenu();
                            if (menu.isVisible()) {
                                menu.setVisible(false);
                            }
                        }
                    }

                    // Clear all lists.
                    clearList("All");

                } catch (Exception exception) {

                    // Log the bug.
                    Logger.logBug("Error while responding to scale change.", exception);

                }
            }
        });

  }

  /**
   * Create the specified browser pane.
   * @param name name of type
   * @param names buttons: names of
   * @param menus buttons: menu codes of
   * @return JPanel object
   */
  protected JPanel createBrowserPanel (String name, String[] names, String[] menus) {

    // Create the GridBagLayout and pane and the the constraints.
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    JPanel mainPane = new JPanel(layout);

    // Add a left spacer.
    JPanel padding = new JPanel();
    padding.setPreferredSize(new Dimension(1, 0));
    constraints.gridx = 0;
    constraints.gridy = 1;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Add a right spacer.
    padding = new JPanel();
    padding.setPreferredSize(new Dimension(1, 0));
    constraints.gridx = names.length + 1;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Add a bottom spacer.
    padding = new JPanel();
    padding.setPreferredSize(new Dimension(0, 5));
    constraints.gridx = 0;
    constraints.gridy = 3;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Create and add the list.
    MultiSelectList list = new MultiSelectList(new DefaultListModel());

    // Get the font metrics used for sizing the list to its menu items.
    FontMetrics metrics = list.getFontMetrics(list.getFont());

    // Go through each name to be added.
    MenuButton[] menuButton = new MenuButton[names.length];
    int widestMenuWidth = 0;
    for (int n = 0; n < names.length; n++) {

      // Create the button.
      MenuButton button = new MenuButton(names[n]);
      Insets insets = button.getInsets();
      insets.left /= 5;
      if (insets.left < 5) {
        insets.left = 5;
      }
      insets.right /= 5;
      if (insets.right < 5) {
        insets.right = 5;
      }
      insets.top /= 2;
      insets.bottom /= 2;
      button.setMargin(insets);

      // Assemble an individual drop-down menu.
      PopupMenu popup = new PopupMenu();
      int widestString = populatePopupMenu(popup, name, menus[n], metrics);
      if (widestString > widestMenuWidth) {
        widestMenuWidth = widestString;
      }
      button.setMenu(popup);

      // Create and add the labels for the button, and its standard constraints.
      constraints.gridx = n + 1;
      constraints.gridy = 0;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.weightx = 1.0;
      constraints.fill = GridBagConstraints.BOTH;
      layout.setConstraints(button, constraints);
      mainPane.add(button);

      // Make all buttons but those on the sources menu disabled.
      if (!name.equals("Sources")) {
        button.setEnabled(false);
      }

      // Add a listener for responding to menu display.
      button.setMenuActivationListener(this);

      // Remember the created button
      menuButton[n] = button;
    }

    // Add newly created buttons to the list.
    MenuButton[] buttons = menuButtons.get((name.startsWith("Planes")) ? "Planes" : name);
    if (buttons == null) {
      buttons = menuButton;
    } else {
      MenuButton[] joinedButtons = new MenuButton[buttons.length + menuButton.length];
      System.arraycopy(buttons, 0, joinedButtons, 0, buttons.length);
      System.arraycopy(menuButton, 0, joinedButtons, buttons.length, menuButton.length);
      buttons = joinedButtons;
    }
    menuButtons.put((name.startsWith("Planes")) ? "Planes" : name, buttons);

    // Set other attributes to the list.
    list.setVisibleRowCount(4);
    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    for (int n = 0; n < menus.length; n++) {
      lists.put(name + " " + menus[n], list);
    }
    lists.put(name, list);

    // Create a scroll pane to hold the list.
    JScrollPane listPane = new JScrollPane(list);
    Dimension paneSize = new Dimension(listPane.getMinimumSize().width + widestMenuWidth + 6, listPane.getPreferredSize().height);
    listPane.setPreferredSize(paneSize);
    listPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    // Set constraints for the scroll pane.
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.gridwidth = names.length;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weighty = 1.0;
    layout.setConstraints(listPane, constraints);
    mainPane.add(listPane);

    // Add a list selection listener.
    list.getSelectionModel().addListSelectionListener(listSelectionListener);

    // Return the main pane.
    return mainPane;
  }

  /**
   * Method to provide pane with table for product list.
   * @param name type of list
   * @return JPanel
   */
  protected JPanel createTablePanel (String name) {

    // Create the GridBagLayout and pane and set up the constraints.
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    JPanel mainPane = new JPanel(layout);

    // Add a left spacer.
    JPanel padding = new JPanel();
    padding.setPreferredSize(new Dimension(5, 0));
    constraints.gridx = 0;
    constraints.gridy = 0;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Add a right spacer.
    padding = new JPanel();
    padding.setPreferredSize(new Dimension(5, 0));
    constraints.gridx = 2;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Add a bottom spacer.
    padding = new JPanel();
    padding.setPreferredSize(new Dimension(0, 1));
    constraints.gridx = 0;
    constraints.gridy = 1;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Create and set attributes for the product list.
    MultiSelectTable table = new MultiSelectTable(productList);
    table.setColumnSelectionAllowed(false);

    // Edit the check column without changing the row selection.
    JCheckBox checkBox = new JCheckBox();
    checkBox.setHorizontalAlignment(SwingConstants.CENTER);
    table.setDefaultEditor(Boolean.class, new NonSelectingCellEditor(checkBox));

    // Add a listener for responding to selection changes.
    table.getSelectionModel().addListSelectionListener(productList);

    // Create a scroll pane to hold the table.
    JScrollPane tablePane = new JScrollPane(table);
    tablePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    table.setPreferredScrollableViewportSize(new Dimension(300, (table.getRowHeight() + table.getRowMargin()) * 6));
    lists.put(name, table);

    // Set the constraints for the table, and add it to the pane.
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.weighty = 1.0;
    constraints.weightx = 1.0;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.BOTH;
    layout.setConstraints(tablePane, constraints);
    mainPane.add(tablePane);
    return mainPane;
  }

  /**
   * Method to provide bottom pane with buttons for the browser.
   * @param commandListener listener
   * @return JPanel
   */
  protected JPanel createBottomPanel (ActionListener commandListener) {

    // Create the GridBagLayout and pane and the the constraints.
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    JPanel mainPane = new JPanel(layout);

    // Put the static part of the text fields in a single label and add it at far left.
    JLabel label = new JLabel("Products:  ");
    constraints.gridy = 0;
    constraints.gridx = 0;
    constraints.anchor = GridBagConstraints.WEST;
    layout.setConstraints(label, constraints);
    mainPane.add(label);

    // Create the number of products text field.
    totalText = new JTextField("0");
    totalText.setHorizontalAlignment(SwingConstants.RIGHT);
    totalText.setEnabled(false);
    totalText.setBackground((Color) UIManager.get("Label.background"));
    totalText.setDisabledTextColor((Color) UIManager.get("Label.foreground"));
    productList.addTableModelListener(new TableModelListener() {
            /** Respond to a change in the number of model rows. */
            public void tableChanged (TableModelEvent event) {

                // Update the total number of rows text field.
                int total = ((ProductListModel) event.getSource()).getRowCount();
                totalText.setText(Integer.toString(total));
            }
        });

    // Set a width for the total field and add it.
    Dimension preferredSize = totalText.getPreferredSize();
    preferredSize.width = 40;
    totalText.setPreferredSize(preferredSize);
    constraints.gridx = 1;
    layout.setConstraints(totalText, constraints);
    mainPane.add(totalText);

    // Add a spacer.
    JPanel padding = new JPanel();
    padding.setPreferredSize(new Dimension(15, 0));
    constraints.gridx = 2;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Add the selected label.
    label = new JLabel("Selected:  ");
    constraints.gridx = 3;
    constraints.weightx = 0.0;
    layout.setConstraints(label, constraints);
    mainPane.add(label);

    // Create the number of products selected text field.
    selectedText = new JTextField("0");
    selectedText.setHorizontalAlignment(SwingConstants.RIGHT);
    selectedText.setEnabled(false);
    selectedText.setBackground((Color) UIManager.get("Label.background"));
    selectedText.setDisabledTextColor((Color) UIManager.get("Label.foreground"));
    ListSelectionModel selectionModel = ((JTable) lists.get("Product List")).getSelectionModel();
    selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged (ListSelectionEvent event) {
                int total = ((JTable) lists.get("Product List")).getSelectedRowCount();
                selectedText.setText(Integer.toString(total));
            }
        });

    // Set a width for the selected field and add it.
    preferredSize = selectedText.getPreferredSize();
    preferredSize.width = 40;
    selectedText.setPreferredSize(preferredSize);
    constraints.gridx = 4;
    layout.setConstraints(selectedText, constraints);
    mainPane.add(selectedText);

    // Add another spacer.
    padding = new JPanel();
    padding.setPreferredSize(new Dimension(10, 0));
    constraints.gridx = 5;
    constraints.weightx = 1.0;
    layout.setConstraints(padding, constraints);
    mainPane.add(padding);

    // Create the button, add the listener, and disable it to start.
    loadButton = new JButton("Load");
    loadButton.addActionListener(commandListener);
    loadButton.setEnabled(false);
    loadButton.setDefaultCapable(true);

    // Give the button a preferred size and add it.
    preferredSize = loadButton.getPreferredSize();
    preferredSize.width *= 3;
    loadButton.setPreferredSize(preferredSize);
    constraints.gridx = 6;
    constraints.weightx = 0.0;
    layout.setConstraints(loadButton, constraints);
    mainPane.add(loadButton);

    // Add a selection listener that enables the load button when items are selected.
    selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged (ListSelectionEvent event) {
                loadButton.setEnabled(((JTable) lists.get("Product List")).getSelectedRowCount() > 0);
            }
        });

    // Return the main bottom pane.
    return mainPane;
  }

  /**
   * Fill a popup menu with the entries of a list, moving overflow beyond the item limit into "More..." submenus.
   * @param menu PopupMenu
   * @param name name of menu
   * @param listName list name
   * @param fontMetrics for sizing
   * @return width of the widest entry
   */
  protected int populatePopupMenu (PopupMenu menu, String name, String listName, FontMetrics fontMetrics) {

    // Declare the string array to hold the various metadata source names.
    String[] sources = null;

    // Gather the metadata source names.

    if (name.equals("Sources")) {

      // Grab the metadata sources and fetch a list of their names.
      ProductSources menuSources = ProductSources.getSources(listName);
      sources = menuSources.getSourceNames();

    } else if (name.equals("Fields")) {

      // Grab the metadata sources and fetch a list of their names.
      ProductFields menuSources = ProductFields.getFields(listName);
      sources = menuSources.getFieldNames();

    } else {

      // Create a configtable connected to the tokens menu file and grab all the tokens.
      ConfigTable configTable = new ConfigTable(new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config/" + listName + ".menu"));
      ArrayList list = new ArrayList();
      for (int line = 0; line < configTable.getLineCount(); line++) {
        if (configTable.getColumnCount(line) > 0) {
          list.add(configTable.getCell(line, 0));
        }
      }
      sources = new String[list.size()];
      list.toArray(sources);
    }

    // Create a listener for handling selection events.
    int widestMenuWidth = 0;
    ParameterSelectionListener listener = new ParameterSelectionListener(name + " " + listName);
    Menu currentMenu = null;
    for (int n = 0, itemCount = 0; n < sources.length; n++) {

      // If we've filled the current menu and there is more to be put on the menu...
      if (itemCount == maxMenuItems - 1 && n < sources.length - 1) {

        // ... add another menu to the primary item menu and make it the menu to be filled
        Menu newMenu = new Menu("More...");
        if (currentMenu == null) {
          menu.add(newMenu);
        } else {
          currentMenu.add(newMenu);
        }
        currentMenu = newMenu;
        itemCount = 0;
      }

      // Determine the widest string in method so the scroller can be set to an appropriate width.
      int width = fontMetrics.stringWidth(sources[n]);
      if (width > widestMenuWidth) {
        widestMenuWidth = width;
      }

      // Create a menu item for the current String, add a listener, and add it to the current menu.
      JMenuItem menuItem = new JMenuItem(sources[n]);
      menuItem.addActionListener(listener);
      if (currentMenu == null) {
        menu.add(menuItem);
      } else {
        currentMenu.add(menuItem);
      }
      itemCount++;
    }

    // Return the widest String width found.
    return widestMenuWidth;
  }

  /**
   * Do actual handling.
   * @param event action event
   */
  protected void handleCommand (ActionEvent event) {

    // Get the parameter list being handled.
    String command = event.getActionCommand();

    // Handle the command in question based on the latter's name.
    if (command.equals("Close")) {

      // Dispose of the browser.
      dispose();

    } else if (command.startsWith("Clear")) {

      // Clear the appropriate list if match found.
      clearList(event.getActionCommand().substring(6));

    } else if (command == "Plan View") {

      // Switch to plan views.
      soundingEnable = false;
      if (paneShowing != 1) {
        clearList("Fields");
        clearList("Planes");
        switchPlanesPane(1);
      }
    } else if (command == "Cross Section") {

      // sounding toggle
      soundingEnable = false;

      // Switch to cross sections
      if (paneShowing != 3) {
        clearList("Fields");
        clearList("Planes");
        switchPlanesPane(3);
      }
    } else if (command == "Time Height") {

      // sounding toggle
      if (paneShowing != 4 || soundingEnable) {
        clearList("Fields");
        clearList("Planes");
        switchPlanesPane(4);
      }
      soundingEnable = false;

    } else if (command == "Time Series") {

      // sounding toggle
      soundingEnable = false;

      // Switch to time series
      if (paneShowing != 5) {
        clearList("Fields");
        clearList("Planes");
        switchPlanesPane(5);
      }
    } else if (command == "Sounding") {

      // Switch to sounding
      if (paneShowing != 4 || !soundingEnable) {
        clearList("Fields");
        clearList("Planes");
        switchPlanesPane(4);
      }
      soundingEnable = true;

    } else if (command == "Select All") {

      // Select all products.
      JTable table = (JTable) lists.get("Product List");
      if (table.getRowCount() > 0) {
        table.getSelectionModel().addSelectionInterval(0, table.getRowCount() - 1);
      }
    } else if (command == "Select None") {

      // Deselect all products.
      ((JTable) lists.get("Product List")).clearSelection();

    } else if (command == "Load") { // only load if products are indeed selected

      // Get a list of the selected products.
      ArrayList productIndices = productList.getSelectedIndices();

      // Enforce limits on the number of images that can be selected for display
      int imageCount = 0;
      int imageLimit = (displayManager.getCombineImages()) ? 2 : 1;
      for (int n = productIndices.size() - 1; n >= 0; n--) {
        if (productList.getProductAt(((Integer) productIndices.get(n)).intValue()).getImage()) {
          if (imageCount == imageLimit) {
            productIndices.remove(n);
          } else {
            imageCount++;
          }
        }
      }

      // Get the current scale.
      int scale = displayManager.getScaleInfo().getCanonicalNumber();

      // Is we selected multiple products, with the MainWindow tell the GUI to "chill" while the products are loading.
      if (productIndices.size() > 1) {
        mainWindow.multipleCommandsStarting();
      }

      // Load each of the products selected.
      for (int n = 0; n < productIndices.size(); n++) {

        // Get the product that corresponds to the current index.
        ProductModel product = productList.getProductAt(((Integer) productIndices.get(n)).intValue());

        // Check for special scale mode and, if necessary, use special scale products.
        mainWindow.isSpecialScaleInUse();
        boolean image = product.getImage();
        if (paneShowing == 5) {

          // Tweak the ProductModel object to be a time series.
          product = new ProductModel(
                    product.getSource(),
                    product.getFields(),
                    product.getPlanes(),
                    scale, "TSer"
                );
        } else if (componentManager.getToggle("specialScaleToggle")) {

          // Check to make sure we're not in Plan View.
          if (paneShowing != 1) {

            // Turn off the special scale.
            componentManager.setToggle("specialScaleToggle", false);
            mainWindow.handleToggleEvent("specialScaleToggle", false, null);

            // Use the product at the current scale.
            if (product.getScale() != scale) {
              product = new ProductModel(product.getSource(), product.getFields(), product.getPlanes(), scale);
            }
          } else {

            // Tweak the ProductModel object to be a Data Scale product.
            product = new ProductModel(
                        product.getSource(),
                        product.getFields(),
                        product.getPlanes(), scale, "DataScale"
                    );
          }
        } else {
          if (product.getScale() != scale) {
            product = new ProductModel(product.getSource(), product.getFields(), product.getPlanes(), scale);
          }
        }
        product.setImage(image);

        // Try to read in the product with the main window.
        ProductInfo productInfo = productInfoManager.getProductInfo(product);
        if (productInfo != null) {
          String projectionName = mainWindow.getProjectionName(productInfo.getProjection());
          Logger.logVerbose("Loading product " + productInfo.getDepictKey() + " of type " + projectionName + ".");
          mainWindow.handleCommandEvent("loadRemoteProduct", new InfoAndVisibility(productInfo, true));
        } else {
          Logger.logProblem("No product info found for " + product + ".");
        }
      }

      // Is we selected multiple products, with the MainWindow tell the GUI to "stop" after all the loading.
      if (productIndices.size() > 1) {
        mainWindow.multipleCommandsFinished();
      }

      // Clear the table selection.
      ((JTable) lists.get("Product List")).clearSelection();
    }
  }

  /**
   * Clear a type of list.
   * @param category list name
   */
  protected void clearList (String category) {

    // Disable fields buttons if sources cleared.
    if (category.equals("All") || category.equals("Sources")) {
      MenuButton[] buttons = menuButtons.get("Fields");
      for (int n = 0; n < buttons.length; n++) {
        buttons[n].setEnabled(false);
      }
    }
    // Disable planes buttons if sources or fields cleared.
    if (category.equals("All") || category.equals("Sources") || category.equals("Fields")) {
      MenuButton[] buttons = menuButtons.get("Planes");
      for (int n = 0; n < buttons.length; n++) {
        buttons[n].setEnabled(false);
      }
    }

    // Apply the clearing to the proper component(s).
    ArrayList components = new ArrayList();
    if (category.equals("All") || category.equals("Product List")) {
      components.add(lists.get("Product List"));
    }
    if (category.equals("All") || category.equals("Sources")) {
      components.add(lists.get("Sources"));
    }
    if (category.equals("All") || category.equals("Fields")) {
      components.add(lists.get("Fields"));
    }
    if (category.equals("All") || category.equals("Planes")) {
      components.add(lists.get("Planes " + ((paneShowing == 4) ? "(Time Height)" : ((paneShowing == 3) ? "(Cross Section)" : ((paneShowing == 5) ? "(Time Series)" : "(Plan View)")))));
    }

    // Make the relevant changes.
    for (int n = 0; n < components.size(); n++) {
      if (components.get(n) instanceof JTable) {
        JTable table = (JTable) components.get(n);
        table.clearSelection();
        ((ProductListModel) table.getModel()).clear();
      } else {
        JList list = (JList) components.get(n);
        list.clearSelection();
        ((DefaultListModel) list.getModel()).clear();
      }
    }

    // Clear selections in the lists.
    if (category.equals("Product List")) {
      String[] listNames = new String[] { "Sources", "Fields", "Planes " + ((paneShowing == 4) ? "(Time Height)" : ((paneShowing == 3) ? "(Cross Section)" : ((paneShowing == 5) ? "(Time Series)" : "(Plan View)"))) };
      for (int n = 0; n < listNames.length; n++) {
        ((JList) lists.get(listNames[n])).clearSelection();
      }
    }
  }

  /**
   * Method to switch between the planes panes.
   * @param showing index of the planes pane to show
   */
  protected void switchPlanesPane (int showing) {

    // Make the necessary changes.
    JPanel mainPane = (JPanel) getContentPane();
    GridBagLayout layout = (GridBagLayout) mainPane.getLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 5;
    constraints.gridy = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.weighty = 1.0;
    constraints.weightx = 1.0;
    mainPane.remove(planePanes[paneShowing]);
    paneShowing = showing;
    layout.setConstraints(planePanes[paneShowing], constraints);
    mainPane.add(planePanes[paneShowing]);
    mainPane.revalidate();
    mainPane.repaint();

    // Update the product list.
    populateProductList();
  }

  /**
   * Add the given item to the specified parameter list.
   * @param name name of list
   * @param category item to add
   */
  protected void addParameter (String name, String category) {

    // Enable the fields buttons if sources added.
    if (name.startsWith("Sources")) {
      MenuButton[] buttons = menuButtons.get("Fields");
      for (int n = 0; n < buttons.length; n++) {
        buttons[n].setEnabled(true);
      }
    }
    // Enable the planes buttons if field added.
    else if (name.startsWith("Fields")) {
      MenuButton[] buttons = menuButtons.get("Planes");
      for (int n = 0; n < buttons.length; n++) {
        buttons[n].setEnabled(true);
      }
    }
    // Add the parameter to the relevant list.
    JList list = (JList) lists.get(name);
    DefaultListModel model = (DefaultListModel) list.getModel();
    int index;
    for (index = 0; index < model.getSize() && !model.get(index).equals(category); index++) {
      ;
    }
    if (index == model.getSize()) {
      model.addElement(category);
    }
    if (!list.isSelectedIndex(index)) {
      list.addSelectionInterval(index, index);
    }
    list.ensureIndexIsVisible(index);
  }

  /**
   * Populate the product list.
   */
  protected void populateProductList () {

    // Figure out what parameters are selected.
    String[] names = new String[] { "Sources", "Fields", "Planes " + ((paneShowing == 4) ? "(Time Height)" : ((paneShowing == 3) ? "(Cross Section)" : ((paneShowing == 5) ? "(Time Series)" : "(Plan View)"))) };
    String[][] parameters = new String[names.length][];
    for (int n = 0; n < names.length; n++) {
      JList list = (JList) lists.get(names[n]);
      int[] selectedIndices = list.getSelectedIndices();
      parameters[n] = new String[selectedIndices.length];
      DefaultListModel model = (DefaultListModel) list.getModel();
      for (int i = 0; i < selectedIndices.length; i++) {
        parameters[n][i] = (String) model.get(selectedIndices[i]);
      }
    }

    // Populate the list and assemble a list of those to leave selected.
    productList.populate(parameters[0], parameters[1], parameters[2]);

    // Reselect the products that were selected.
    ListSelectionModel selectionModel = ((JTable) lists.get("Product List")).getSelectionModel();
    ArrayList indices = productList.getSelectedIndices();
    selectionModel.clearSelection();
    for (int n = 0; n < indices.size(); n++) {
      selectionModel.addSelectionInterval(((Integer) indices.get(n)).intValue(), ((Integer) indices.get(n)).intValue());
    }
  }

  /** Visits menus and their trailing submenus and composes a list of menu items. */
  protected ArrayList<JMenuItem> getMenuItemsFromMenu (Container container) {

    // Create a list to hold all items and step through menus until all components are on a common level.
    ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
    while (true) {

      // Get the components of the generic component.
      Component[] components = (container instanceof Menu) ? ((Menu) container).getMenuComponents() : container.getComponents();

      // Return if below leaf menu level or step into if another menu and do it all again.
      if (components.length == 0) {
        break;
      }
      if (components[components.length - 1] instanceof Menu) {

        // For all but the last component...
        for (int n = 0; n < components.length - 1; n++) {

          // add them to the item list.
          items.add((JMenuItem) components[n]);
        }

        // Step into the last component, which should be a submenu.
        container = (Container) components[components.length - 1];

      } else {

        // We've hit lowest level menu: add all items to the list.
        for (int n = 0; n < components.length; n++) {
          items.add((JMenuItem) components[n]);
        }
        return items;
      }
    }
    return items;
  }
}
