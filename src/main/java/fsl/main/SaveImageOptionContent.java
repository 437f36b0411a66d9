/*
 * Builds the options panel for saving an image and reads the user's answers back. With a non-empty
 * tag it shows a KML toggle and an image type choice whose detail panels hold per-format toggles
 * for GIF, JPEG and PNG. With an empty tag it shows only a legends toggle and a transparency
 * toggle. Initial states come from the state holder under keys prefixed by the tag, and saveState
 * writes the same keys back. Whether imageType was built acts as the mode flag: every getter and
 * saveState test it before touching fields that exist only in the tagged layout.
 */
package fsl.main;

import fsl.gui.ChoiceDetailPanel;
import fsl.gui.ContainerPanel;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.ParameterComponent;
import fsl.gui.ParameterUser;
import fsl.gui.TogglePanel;
import fsl.gui.UserCommunicator;
import fsl.util.StateHolder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The content panel for image save options.
 */
public class SaveImageOptionContent extends DialogContent implements ParameterUser
{
  // PRIVATE STATIC CONSTANTS
  private static final String[] IMAGE_TYPES = new String[]{"none", "GIF", "JPEG", "PNG"};
  
  // PRIVATE VARIABLES
  private UserCommunicator userCommunicator;
  /**
   * Supplies the initial toggle states and receives them back in saveState. Each key is the tag
   * followed by a fixed suffix.
   */
  private StateHolder stateHolder;
  /**
   * Never null after construction: a null tag becomes "", which selects the simple layout.
   */
  private String tag;
  private TogglePanel createKML;
  /**
   * In the simple layout, gifIncludeLegends and gifTransparent hold the generic legends and
   * transparency toggles. The KML, JPEG, PNG and multi-frame toggles stay null in that layout.
   */
  private TogglePanel gifIncludeLegends;
  private TogglePanel pngIncludeLegends;
  private TogglePanel jpegIncludeLegends;
  private TogglePanel gifTransparent;
  private TogglePanel pngTransparent;
  private TogglePanel gifMultiFramed;
  /**
   * Built only for a non-empty tag, so null here means the simple layout.
   */
  private ChoiceDetailPanel imageType;
  
  // CONSTRUCTORS
  public SaveImageOptionContent(StateHolder sh, UserCommunicator commander)
  {
    // An empty tag selects the simple two-toggle layout.
    this(sh, commander, "");
  }
  
  /**
   * A non-empty tag shows the KML and per-format image options; an empty one shows only the simple options.
   */
  public SaveImageOptionContent(StateHolder sh, UserCommunicator commander, String tag)
  {
    Boolean boolVal;
    userCommunicator = commander;
    stateHolder = sh;
    this.tag = tag == null ? "" : tag;
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gridBag);
    
    gbc.gridx = 0;
    // Spacers in column 0 at rows 0, 2 and 4 have heights 0, 10 and 0, leaving a 10-pixel gap
    // between content rows 1 and 3.
    for (int i = 0; i < 5; i += 2)
    {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(0, (i == 2 ? 10 : 0)));
      gbc.gridy = i;
      gridBag.setConstraints(spacer, gbc);
      add(spacer);
    }
    
    gbc.gridy = 0;
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.WEST;
    if (!this.tag.equals(""))
    {
      // A missing entry leaves KML off; otherwise the stored Boolean restores the last choice.
      boolean state = (boolVal = (Boolean)stateHolder.get(this, tag + "createKML")) == null ? false : boolVal.booleanValue();
      createKML = new TogglePanel(this, "Create KML file", state);
      gridBag.setConstraints(createKML, gbc);
      add(createKML);
      gbc.gridy += 2;
      
      // Slots line up with IMAGE_TYPES by index: 1 is GIF, 2 is JPEG and 3 is PNG. Slot 0, for
      // "none", is left null.
      ContainerPanel[] panels = new ContainerPanel[4];
      panels[1] = new ContainerPanel();
      
      GridBagLayout childBag = new GridBagLayout();
      GridBagConstraints childConstraints = new GridBagConstraints();
      panels[1].setLayout(childBag);
      childConstraints.gridx = 0;
      // Spacers 6 pixels high at rows 1 and 3 separate the three GIF toggles placed at rows 0, 2
      // and 4.
      for (int i = 1; i < 5; i += 2)
      {
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0, 6));
        childConstraints.gridy = i;
        childBag.setConstraints(spacer, childConstraints);
        panels[1].add(spacer);
      }
      
      childConstraints.gridy = 0;
      childConstraints.anchor = GridBagConstraints.WEST;
      // Legends default to on when nothing is stored, while transparency and multi-framing default
      // to off.
      state = (boolVal = (Boolean)stateHolder.get(this, tag + "gifIncludeLegends")) == null ? true : boolVal.booleanValue();
      gifIncludeLegends = new TogglePanel(this, "Show map and product legends", state);
      childBag.setConstraints(gifIncludeLegends, childConstraints);
      panels[1].add(gifIncludeLegends);
      childConstraints.gridy += 2;
      
      state = (boolVal = (Boolean)stateHolder.get(this, tag + "gifTransparency")) == null ? false : boolVal.booleanValue();
      gifTransparent = new TogglePanel(this, "Make background transparent", state);
      childBag.setConstraints(gifTransparent, childConstraints);
      panels[1].add(gifTransparent);
      childConstraints.gridy += 2;
      
      state = (boolVal = (Boolean)stateHolder.get(this, tag + "multiframe")) == null ? false : boolVal.booleanValue();
      gifMultiFramed = new TogglePanel(this, "Multi-framed animated image", state);
      childBag.setConstraints(gifMultiFramed, childConstraints);
      panels[1].add(gifMultiFramed);
      
      panels[2] = new ContainerPanel();
      childBag = new GridBagLayout();
      panels[2].setLayout(childBag);
      // childConstraints is reused from the GIF panel, so gridx, gridy and anchor are reset before
      // the JPEG toggle is placed.
      childConstraints.gridx = 0;
      childConstraints.gridy = 0;
      childConstraints.anchor = GridBagConstraints.WEST;
      state = (boolVal = (Boolean)stateHolder.get(this, tag + "jpegIncludeLegends")) == null ? true : boolVal.booleanValue();
      jpegIncludeLegends = new TogglePanel(this, "Show map and product legends", state);
      childBag.setConstraints(jpegIncludeLegends, childConstraints);
      panels[2].add(jpegIncludeLegends);
      
      panels[3] = new ContainerPanel();
      childBag = new GridBagLayout();
      panels[3].setLayout(childBag);
      childConstraints.gridx = 0;
      // A single spacer at row 1 separates the two PNG toggles at rows 0 and 2.
      for (int i = 1; i < 3; i += 2)
      {
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0, 6));
        childConstraints.gridy = i;
        childBag.setConstraints(spacer, childConstraints);
        panels[3].add(spacer);
      }
      childConstraints.gridy = 0;
      childConstraints.anchor = GridBagConstraints.WEST;
      state = (boolVal = (Boolean)stateHolder.get(this, tag + "pngIncludeLegends")) == null ? true : boolVal.booleanValue();
      pngIncludeLegends = new TogglePanel(this, "Show map and product legends", state);
      childBag.setConstraints(pngIncludeLegends, childConstraints);
      panels[3].add(pngIncludeLegends);
      childConstraints.gridy += 2;
      state = (boolVal = (Boolean)stateHolder.get(this, tag + "pngTransparency")) == null ? false : boolVal.booleanValue();
      pngTransparent = new TogglePanel(this, "Make background transparent", state);
      childBag.setConstraints(pngTransparent, childConstraints);
      panels[3].add(pngTransparent);
      
      // With no stored type, "GIF" is preselected.
      String type = (String)stateHolder.get(this, tag + "type");
      if (type == null)
        type = IMAGE_TYPES[1];
      imageType = new ChoiceDetailPanel(this, "Create image: ", IMAGE_TYPES, panels, type);
      gridBag.setConstraints(imageType, gbc);
      add(imageType);
    }
    else
    {
      // this.tag is "" here, so the keys are just "includeLegends" and "transparency", separate
      // from the tagged layout's per-format keys.
      boolean state = (boolVal = (Boolean)stateHolder.get(this, this.tag + "includeLegends")) == null ? true : boolVal.booleanValue();
      gifIncludeLegends = new TogglePanel(this, "<html>Show map and<br>product legends</html>", state);
      gridBag.setConstraints(gifIncludeLegends, gbc);
      add(gifIncludeLegends);
      gbc.gridy += 2;
      state = (boolVal = (Boolean)stateHolder.get(this, this.tag + "transparency")) == null ? false : boolVal.booleanValue();
      gifTransparent = new TogglePanel(this, "<html>Make background<br>transparent (applies<br>to GIF/PNG only)</html>", state);
      gridBag.setConstraints(gifTransparent, gbc);
      add(gifTransparent);
    }
  }
  
  // DIALOG CONTENT METHODS
  /**
   * Ensure user has selected an option.
   */
  public boolean validateInput(ModalDialog dialog)
  {
    // Only the tagged layout can end with nothing to save. Choosing "none" with KML unchecked
    // shows a warning and returns false; any other combination, and the simple layout, returns
    // true.
    if (imageType != null && imageType.getChoice().equals("none") && !createKML.getState())
    {
      userCommunicator.showMessageDialog("Neither KML or an image type has been selected.  Select at least one before continuing.",
        JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return true;
  }
  
  // PARAMETER USER METHODS
  public void parameterValidityChanged(ParameterComponent pc, boolean valid) { }
  
  public void parameterComponentChanged() { }
  
  // PUBLIC METHODS
  /**
   * Returns true if the user has chosen to save a KML, false otherwise.
   *
   * @return True if the user has chosen to save a KML, false otherwise.
   */
  public boolean createKML()
  {
    // The simple layout has no KML toggle, so it always answers false.
    return imageType == null ? false : createKML.getState();
  }
  
  /**
   * Returns the selected image type (always lowercase), or null if none selected.
   *
   * @return The selected image format.
   */
  public String getImageType()
  {
    // For example, choice "JPEG" yields "jpeg", while "none" and the simple layout both yield
    // null.
    return imageType == null || imageType.getChoice().equals("none") ? null : imageType.getChoice().toLowerCase();
  }
  
  /**
   * Returns true if an animated image should be multi-framed when saved, false otherwise.
   *
   * @return True if the animated image should be multi-framed, false otherwise.
   */
  public boolean makeMultiFramed()
  {
    // Multi-framing applies only to GIF. With PNG chosen, the stored GIF toggle is ignored and
    // false is returned.
    return imageType == null || !imageType.getChoice().equals("GIF") ? false : gifMultiFramed.getState();
  }
  
  /**
   * Returns true if background should be transparent for this image type, false otherwise.
   *
   * @return True if background should be transparent for the image, false otherwise.
   */
  public boolean useTransparency()
  {
    // In the simple layout, the single transparency toggle answers for any format. In the tagged
    // layout, GIF and PNG each read their own toggle, and JPEG or "none" returns false.
    if (imageType == null)
      return gifTransparent.getState();
    else if (imageType.getChoice().equals("GIF"))
      return gifTransparent.getState();
    else if (imageType.getChoice().equals("PNG"))
      return pngTransparent.getState();
    else
      return false;
  }
  
  /**
   * Returns true if legends should be included in this image type, false otherwise.
   *
   * @return True if legends should be included in this image type, false otherwise.
   */
  public boolean includeLegends()
  {
    // Follows the same split as useTransparency, except that JPEG also has a legends toggle.
    // "none" returns false because no image is made.
    if (imageType == null)
      return gifIncludeLegends.getState();
    else if (imageType.getChoice().equals("none"))
      return false;
    else if (imageType.getChoice().equals("GIF"))
      return gifIncludeLegends.getState();
    else if (imageType.getChoice().equals("JPEG"))
      return jpegIncludeLegends.getState();
    else if (imageType.getChoice().equals("PNG"))
      return pngIncludeLegends.getState();
    else
      return false;
  }
  
  /**
   * Saves the changes set by the user to the state holder.
   */
  public void saveState()
  {
    // Writes every key the constructor reads for the current layout, including toggles on panels
    // of formats not chosen, so they come back as left when the panel is rebuilt.
    if (imageType != null)
    {
      stateHolder.add(this, tag + "createKML", new Boolean(createKML.getState()));
      stateHolder.add(this, tag + "gifIncludeLegends", new Boolean(gifIncludeLegends.getState()));
      stateHolder.add(this, tag + "gifTransparency", new Boolean(gifTransparent.getState()));
      stateHolder.add(this, tag + "multiframe", new Boolean(gifMultiFramed.getState()));
      stateHolder.add(this, tag + "jpegIncludeLegends", new Boolean(jpegIncludeLegends.getState()));
      stateHolder.add(this, tag + "pngIncludeLegends", new Boolean(pngIncludeLegends.getState()));
      stateHolder.add(this, tag + "pngTransparency", new Boolean(pngTransparent.getState()));
      // The type is stored as the displayed choice, such as "PNG", not the lowercase form from
      // getImageType. This lets it match an IMAGE_TYPES entry when the constructor reads it back.
      stateHolder.add(this, tag + "type", imageType.getChoice());
    }
    else
    {
      stateHolder.add(this, tag + "includeLegends", new Boolean(gifIncludeLegends.getState()));
      stateHolder.add(this, tag + "transparency", new Boolean(gifTransparent.getState()));
    }
    // A single save call follows all the adds, whichever layout is in use.
    stateHolder.save();
  }
}
