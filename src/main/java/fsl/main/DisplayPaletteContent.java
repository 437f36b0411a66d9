/*
 * Builds a dialog panel that shows each palette color as a tree leaf and lets the user edit one
 * entry at a time. The tree holds fixed Background, Lowlight and Underlay leaves, plus numbered
 * Map and Overlay leaves under two branches, each labeled with its current name. A custom renderer
 * draws each leaf with an icon recolored from the shared DisplayPalette. Selecting a leaf enables
 * the change button, and that button or a double-click opens a nested DisplayColorContent dialog.
 * When the user accepts, the palette is updated in place, a renamed leaf is relabeled, its icon is
 * recolored and the tree is repainted.
 */
package fsl.main;

import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.UserCommunicator;
import fsl.util.DisplayPalette;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class, an instance of
 * <a href="../gui/DialogContent.html">DialogContent</a>, is used
 * as the content of a dialog window. It provides a means for the
 * user to view the colors currently associated with the palette
 * and change them if he/she so desires.
 */

public class DisplayPaletteContent extends DialogContent {

  private static final String BACKGROUND_TEXT = "Background";
  private static final String LOWLIGHT_TEXT = "Lowlight";
  private static final String UNDERLAY_TEXT = "Underlay";
  private static final String MAPS_TEXT = "Maps";
  /**
   * The trailing space matters. Leaf labels are built as "Map 3" and tested with startsWith, so
   * the "Maps" branch label never matches this prefix; OVERLAY_TEXT and "Overlays" work the same
   * way.
   */
  private static final String MAP_TEXT = "Map ";
  private static final String OVERLAYS_TEXT = "Overlays";
  private static final String OVERLAY_TEXT = "Overlay ";

  private UserCommunicator userCommunicator;
  /**
   * Edited in place and read by the renderer. It must be assigned before the renderer is built,
   * because the renderer's constructor reads colors from it.
   */
  private DisplayPalette displayPalette;

  private JTree paletteTree;
  private PaletteTreeCellRenderer renderer;
  private DefaultTreeModel model;
  private JButton changeButton;

  // This is a wrapper class for a JTree leaf icon that accepts
  // two colors. The first, the background color, is used in
  // the image drawing in place of pure white; every other pixel
  // is drawn in the second, the foreground color.
  private class ConfigurableColorTreeIcon implements Icon {

    /**
     * Source image whose pure white pixels mark where the background color goes.
     */
    private ImageIcon layoutIcon;
    /**
     * Recolored copy that paintIcon draws. It is created once at the layout icon's size and
     * rewritten on every color change.
     */
    private BufferedImage image;
    private Color background;
    private Color foreground;

    /**
     * With one color, every pixel comes out the same color; the Background leaf uses this form.
     */
    public ConfigurableColorTreeIcon(ImageIcon icon,Color color) {
      this(icon,color,color);
    }

    public ConfigurableColorTreeIcon(ImageIcon icon,Color background,Color foreground) {
      this.layoutIcon = icon;
      this.background = background;
      this.foreground = foreground;
      drawImage();
    }

    public int getIconWidth() {
      return layoutIcon.getIconWidth();
    }

    public int getIconHeight() {
      return layoutIcon.getIconHeight();
    }

    /**
     * Draws the recolored image, then a one-pixel black border inside its bounds, and restores the
     * caller's Graphics color afterwards.
     */
    public void paintIcon(Component c,Graphics g,int x,int y) {
      g.drawImage(image,x,y,c);
      Color saved = g.getColor();
      g.setColor(Color.black);
      g.drawRect(x,y,image.getWidth() - 1,image.getHeight() - 1);
      g.setColor(saved);
    }

    public void setBackground(Color color) {
      background = color;
      drawImage();
    }

    public void setForeground(Color color) {
      foreground = color;
      drawImage();
    }

    /**
     * Copies the layout icon into the image, then scans every pixel. Only exact opaque white
     * (0xffffffff) becomes the background color; anything else, including transparent or
     * near-white pixels such as 0xfffefefe, becomes the foreground.
     */
    private void drawImage() {

      // The image is allocated only on the first call; later calls draw over the same buffer.
      if (image == null)
        image = new BufferedImage(layoutIcon.getIconWidth(),layoutIcon.getIconHeight(),
                                  BufferedImage.TYPE_INT_ARGB);

      Graphics g = image.getGraphics();
      g.drawImage(layoutIcon.getImage(),0,0,null);
      g.dispose();

      int backgroundRGB = background.getRGB(),
      foregroundRGB = foreground.getRGB();

      int[] pixelData = new int[image.getWidth() * image.getHeight()];
      image.getRGB(0,0,image.getWidth(),image.getHeight(),pixelData,0,image.getWidth());
      for (int ii = 0; ii < pixelData.length; ii++)
        pixelData[ii] = pixelData[ii] == 0xffffffff ? backgroundRGB : foregroundRGB;
      image.setRGB(0,0,image.getWidth(),image.getHeight(),pixelData,0,image.getWidth());
    }
  }

  private class PaletteTreeCellRenderer extends DefaultTreeCellRenderer {

    // A table used to keep track of the leaf node icons.
    private HashMap<String, ConfigurableColorTreeIcon> icons;

    /**
     * Loads the branch icons and leaf thumbnails from fsl/data/config/buttons under fxc.home
     * (default "../.."). It builds one leaf icon per entry, keyed by the bare label such as "Map
     * 1", with the palette background on white pixels and the entry's own color elsewhere.
     */
    public PaletteTreeCellRenderer() {
      icons = new HashMap<String, ConfigurableColorTreeIcon>();
      String path = System.getProperty("fxc.home", "../..") + "/fsl/data/config/buttons/";
      closedIcon = new ImageIcon(path + "bundle.gif");
      openIcon = new ImageIcon(path + "bundleOpen.gif");
      ImageIcon background = new ImageIcon(path + "backgroundThumbnail.gif");
      ImageIcon lowlight = new ImageIcon(path + "lowlightThumbnail.gif");
      ImageIcon underlay = new ImageIcon(path + "underlayThumbnail.gif");
      ImageIcon map = new ImageIcon(path + "mapThumbnail.gif");
      ImageIcon overlay = new ImageIcon(path + "overlayThumbnail.gif");
      icons.put(BACKGROUND_TEXT,
                new ConfigurableColorTreeIcon(background,displayPalette.getBackgroundColor()));
      icons.put(LOWLIGHT_TEXT,new ConfigurableColorTreeIcon(lowlight,
                                                            displayPalette.getBackgroundColor(),
                                                            displayPalette.getLowlightColor()));
      icons.put(UNDERLAY_TEXT,new ConfigurableColorTreeIcon(underlay,
                                                            displayPalette.getBackgroundColor(),
                                                            displayPalette.getUnderlayColor()));
      for (int ii = 0; ii < DisplayPalette.NUMBER_MAP_COLORS; ii++)
        icons.put(MAP_TEXT + (ii + 1),
                  new ConfigurableColorTreeIcon(map,displayPalette.getBackgroundColor(),
                                                displayPalette.getMapColor(ii)));
      for (int ii = 0; ii < DisplayPalette.NUMBER_OVERLAY_COLORS; ii++)
        icons.put(OVERLAY_TEXT + (ii + 1),
                  new ConfigurableColorTreeIcon(overlay,
                                                displayPalette.getBackgroundColor(),
                                                displayPalette.getOverlayColor(ii)));
    }

    /**
     * Looks up the icon by the text of the cell being rendered, after dropping any name suffix, so
     * "Overlay 2 (name)" becomes "Overlay 2". Text with no matching key yields null.
     */
    public Icon getLeafIcon() {
      String item = getText();
      if (item == null)
        return null;
      int paren = item.indexOf(" (");
      if (paren != -1)
        item = item.substring(0,paren);
      return icons.get(item);
    }

    /**
     * Expects the palette to be updated already. A background change pushes the new background
     * color into every icon; any other change sets the foreground of just the named icon.
     */
    public void handleColorChange(String item) {
      if (item.equals(BACKGROUND_TEXT)) {
        Set keys = icons.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
          String key = (String)iter.next();
          ConfigurableColorTreeIcon icon = icons.get(key);
          icon.setBackground(displayPalette.getBackgroundColor());
        }
        return;
      }
      Color color = null;
      if (item.equals(LOWLIGHT_TEXT))
        color = displayPalette.getLowlightColor();
      else if (item.equals(UNDERLAY_TEXT))
        color = displayPalette.getUnderlayColor();
      else {
        int index = 1;
        try {
          // Takes the number after the last space, for example "Map 12" gives 12, which reads map
          // color 11. If parsing fails, the error is logged and index stays 1, so entry 0 is used.
          index = Integer.parseInt(item.substring(item.lastIndexOf(' ') + 1));
        }
        catch (Exception e) {
          Logger.logBug("SHOULDN'T HAPPEN.",e);
        }
        if (item.startsWith(MAP_TEXT))
          color = displayPalette.getMapColor(index - 1);
        else
          color = displayPalette.getOverlayColor(index - 1);
      }
      // The item must be a bare key without the name suffix; changeColor passes the stripped
      // label.
      ConfigurableColorTreeIcon icon = icons.get(item);
      icon.setForeground(color);
    }
  }

  /**
   * Lays out a grid with the tree at cell (1,1), the button at (3,1), and empty spacer panels in
   * row 0 and column 0.
   */
  public DisplayPaletteContent(DisplayPalette palette,UserCommunicator communicator) {

    userCommunicator = communicator;
    displayPalette = palette;

    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    setLayout(layout);

    c.gridx = 0;

    // ii takes the values 0 and 2, giving column-0 spacers in row 0 (5 pixels high) and row 2 (10
    // pixels high).
    for (int ii = 0; ii < 3; ii += 2) {
      JPanel pad = new JPanel();
      pad.setPreferredSize(new Dimension(0, ii == 0 ? 5 : 10));
      c.gridy = ii;
      layout.setConstraints(pad, c);
      add(pad);
    }

    c.gridy = 0;

    // jj takes the values 0, 2 and 4, giving row-0 spacers 5, 10 and 5 pixels wide: a left margin,
    // the gap between tree and button, and a right margin.
    for (int jj = 0; jj < 5; jj += 2) {
      JPanel pad = new JPanel();
      pad.setPreferredSize(new Dimension(jj == 2 ? 10 : 5, 0));
      c.gridx = jj;
      layout.setConstraints(pad, c);
      add(pad);
    }

    // Create the tree here.
    DefaultMutableTreeNode top = new DefaultMutableTreeNode();
    top.add(new DefaultMutableTreeNode(BACKGROUND_TEXT));
    top.add(new DefaultMutableTreeNode(LOWLIGHT_TEXT));
    top.add(new DefaultMutableTreeNode(UNDERLAY_TEXT));
    DefaultMutableTreeNode maps = new DefaultMutableTreeNode(MAPS_TEXT);
    top.add(maps);
    // Map leaves are labeled as "Map 1 (name)". changeColor and getLeafIcon strip the " (" suffix
    // to recover the key.
    for (int ii = 0; ii < DisplayPalette.NUMBER_MAP_COLORS; ii++)
      maps.add(new DefaultMutableTreeNode(MAP_TEXT + (ii + 1) + " (" +
                                          displayPalette.getMapColorName(ii) + ")"));
    DefaultMutableTreeNode overlays = new DefaultMutableTreeNode(OVERLAYS_TEXT);
    top.add(overlays);
    for (int ii = 0; ii < DisplayPalette.NUMBER_OVERLAY_COLORS; ii++)
      overlays.add(new DefaultMutableTreeNode(OVERLAY_TEXT + (ii + 1) + " (" +
                                              displayPalette.getOverlayColorName(ii) + ")"));

    model = new DefaultTreeModel(top);

    paletteTree = new JTree(model) {

      // A left double-click changes the color of a leaf, the same
      // as the change button, and toggles the expansion of a branch.
      protected void processMouseEvent(MouseEvent event) {

        try {
          if (SwingUtilities.isLeftMouseButton(event) && event.getID() == MouseEvent.MOUSE_PRESSED &&
              event.getClickCount() == 2) {
            // Double-clicks that land outside any row give a null path and are dropped without
            // default processing.
            TreePath path = paletteTree.getPathForLocation(event.getX(),event.getY());
            if (path == null)
              return;
            paletteTree.setSelectionPath(path);
            // Updates the button state for the new selection before it is tested below. A leaf
            // enables the button, so a leaf opens the editor and a branch is toggled instead.
            handleTreeSelectionChange();
            if (changeButton.isEnabled())
              changeColor((DefaultMutableTreeNode)path.getLastPathComponent());
            else {
              // Double-clicks handled here are never passed to super, so no other mouse listener
              // on the tree sees them.
              int row = paletteTree.getRowForPath(path);
              if (paletteTree.isExpanded(row))
                paletteTree.collapseRow(row);
              else
                paletteTree.expandRow(row);
            }
          }
          else
            super.processMouseEvent(event);
        }
        catch (Exception e) {
          Logger.logBug("Bug during mouse event processing.",e);
        }
      }
    };
    // Hiding the root makes the five top-level entries the first rows; root handles still let Maps
    // and Overlays collapse.
    paletteTree.setRootVisible(false);
    paletteTree.setShowsRootHandles(true);
    renderer = new PaletteTreeCellRenderer();
    paletteTree.setCellRenderer(renderer);
    // Single selection lets handleTreeSelectionChange and the change button each work with one
    // selected node.
    paletteTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    paletteTree.addTreeSelectionListener(new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent event) {
          try {
            handleTreeSelectionChange();
          }
          catch (Exception e) {
            Logger.logBug("Bug during tree selection change.",e);
          }
        }
      });

    // getRowCount is re-read on every pass. Expanding Maps inserts its leaves as rows right after
    // it, so the loop visits them too and every branch ends up expanded; expandRow on a leaf has
    // no effect.
    for (int ii = 0; ii < paletteTree.getRowCount(); ii++)
      paletteTree.expandRow(ii);

    // Use angled tree lines under the Metal look and feel.
    if (UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
      paletteTree.putClientProperty("JTree.lineStyle","Angled");

    JScrollPane treeScrollPane = new JScrollPane(paletteTree);
    treeScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    treeScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    treeScrollPane.setPreferredSize(new Dimension(250, 330));

    // Weights of 1 and BOTH fill give the tree cell all the extra space when the dialog resizes.
    c.gridx = 1;
    c.gridy = 1;
    c.anchor = GridBagConstraints.CENTER;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;
    layout.setConstraints(treeScrollPane, c);
    add(treeScrollPane);

    changeButton = new JButton("Change...");
    changeButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
          try {
            // The button is enabled only while a leaf is selected, so a selection path is normally
            // present. Any exception is logged instead of propagating.
            changeColor((DefaultMutableTreeNode)paletteTree.getSelectionPath().getLastPathComponent());
          }
          catch (Exception e) {
            Logger.logBug("Bug during action performance.",e);
          }
        }
      });
    // Stays disabled until a leaf is selected.
    changeButton.setEnabled(false);

    c.gridx = 3;
    c.weightx = 0;
    c.weighty = 0;
    // The button keeps its natural size, pinned to the top-left of its cell beside the tree.
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    layout.setConstraints(changeButton, c);
    add(changeButton);
  }

  /**
   * Always accepts, because each edit is applied to the palette as soon as its nested dialog is
   * accepted.
   */
  public boolean validateInput(ModalDialog dialog) {
    return true;
  }

  /**
   * Returns the same palette object given to the constructor, with all accepted edits applied.
   */
  public DisplayPalette getPalette() {
    return displayPalette;
  }

  private void handleTreeSelectionChange() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode)paletteTree.getLastSelectedPathComponent();
    // Enabled only for a leaf. No selection, or a selected Maps or Overlays branch, disables it.
    changeButton.setEnabled(node == null ? false : node.isLeaf());
  }

  /**
   * Builds the inputs for DisplayColorContent from the node's label, runs a nested modal dialog,
   * and writes any accepted name or color back to the palette, the tree model and the renderer.
   */
  private void changeColor(DefaultMutableTreeNode node) {

    String item = (String)node.getUserObject();
    String name;
    String[] takenNames = null;
    Color color;
    int index = 1;
    boolean isUserDisplayColor = false;
    if (item.startsWith(MAP_TEXT) || item.startsWith(OVERLAY_TEXT)) {
      isUserDisplayColor = true;
      // Strips the name suffix, so "Overlay 2 (name)" becomes "Overlay 2" and index becomes 2.
      item = item.substring(0,item.indexOf(" ("));
      try {
        index = Integer.parseInt(item.substring(item.lastIndexOf(' ') + 1));
      }
      catch (Exception e) {
        Logger.logBug("SHOULDN'T HAPPEN.",e);
      }
      if (item.startsWith(MAP_TEXT)) {
        name = displayPalette.getMapColorName(index - 1);
        takenNames = new String[12];
        // Collects the other entries' names and skips the one being edited; jj packs them from the
        // start of the array. Editing entry 2, for example, skips ii = 1.
        for (int ii = 0, jj = 0; ii < DisplayPalette.NUMBER_MAP_COLORS; ii++)
          if (ii != index - 1)
            takenNames[jj++] = displayPalette.getMapColorName(ii);
        color = displayPalette.getMapColor(index - 1);
      }
      else {
        name = displayPalette.getOverlayColorName(index - 1);
        takenNames = new String[5];
        for (int ii = 0, jj = 0; ii < DisplayPalette.NUMBER_OVERLAY_COLORS; ii++)
          if (ii != index - 1)
            takenNames[jj++] = displayPalette.getOverlayColorName(ii);
        color = displayPalette.getOverlayColor(index - 1);
      }
    }
    else {
      // Fixed entries use their label as the name, pass no taken names and leave
      // isUserDisplayColor false.
      name = item;
      if (item.equals(BACKGROUND_TEXT))
        color = displayPalette.getBackgroundColor();
      else if (item.equals(LOWLIGHT_TEXT))
        color = displayPalette.getLowlightColor();
      else
        color = displayPalette.getUnderlayColor();
    }

    DisplayColorContent changeContent =
    new DisplayColorContent(name,isUserDisplayColor,color,takenNames,userCommunicator);

    // Find the enclosing dialog to use as the parent of the new dialog.
    Component component,parent = null;
    // Walks up the parent chain to the nearest ModalDialog. If there is none, this is logged and a
    // null parent is used.
    for (component = getParent(); component != null && !(component instanceof ModalDialog);
         component = component.getParent())
      ;
    if (component == null)
      Logger.logBug("No ModalDialog ancestor of content pane found.", new Exception());
    parent = component;

    // Changes are applied only when the dialog returns true; otherwise the palette and tree stay
    // as they were.
    if (userCommunicator.getUserInputViaDialog(parent,"Change Display Color",changeContent)) {
      if (!name.equals(changeContent.getName())) {
        if (item.startsWith(MAP_TEXT))
          displayPalette.setMapColorName(index - 1,changeContent.getName());
        else
          displayPalette.setOverlayColorName(index - 1,changeContent.getName());
        // A rename replaces the node at the same index through the model, so the tree receives
        // structure events and shows the new label. The icon key stays the same because
        // getLeafIcon strips the suffix.
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
        int locationInParent = parentNode.getIndex(node);
        model.removeNodeFromParent(node);
        node = new DefaultMutableTreeNode(item + " (" + changeContent.getName() + ")");
        model.insertNodeInto(node,parentNode,locationInParent);
      }
      if (!color.equals(changeContent.getColor())) {
        if (item.equals(BACKGROUND_TEXT))
          displayPalette.setBackgroundColor(changeContent.getColor());
        else if (item.equals(LOWLIGHT_TEXT))
          displayPalette.setLowlightColor(changeContent.getColor());
        else if (item.equals(UNDERLAY_TEXT))
          displayPalette.setUnderlayColor(changeContent.getColor());
        else if (item.startsWith(MAP_TEXT))
          displayPalette.setMapColor(index - 1,changeContent.getColor());
        else
          displayPalette.setOverlayColor(index - 1,changeContent.getColor());
        // Runs after the palette setter, so the renderer reads the new color back from the
        // palette.
        renderer.handleColorChange(item);
      }
      // Recoloring an icon sends no model event, so a repaint is needed for the new icon pixels to
      // appear.
      paletteTree.repaint();
    }
  }
}
