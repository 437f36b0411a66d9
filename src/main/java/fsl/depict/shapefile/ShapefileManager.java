package fsl.depict.shapefile;

import fsl.depict.Depictable;
import fsl.depict.DepictableDisplayProperties;
import fsl.depict.DepictableDisplayer;
import fsl.depict.DepictableManager;
import fsl.gui.ComponentManager;
import fsl.gui.UserCommunicator;
import fsl.util.ProductInfo;
import fsl.util.StateHolder;

import java.util.HashMap;

/**
 * DepictableManager subclass for shapefiles.
 *
 */
public class ShapefileManager extends DepictableManager
{
	//  Static attributes...
	public static final String CHANGE_DISPLAY_PROPERTIES = fsl.main.CommandUser.CHANGE_SHAPEFILE_DISPLAY_PARAMS;
	private static final String[]
		COMMANDS = new String[] {CHANGE_DISPLAY_PROPERTIES},
		TOGGLES = new String[0],
		CHOICES = new String[0];

	//  Map of last-used display properties for each shapefile.
	protected HashMap<Long, ShapefileDisplayProperties> lastDisplayProperties;

	/**
	 * Constructor with some callbacks.
	 */
	public ShapefileManager(DepictableDisplayer depictDisplayer, UserCommunicator userCommunicator,
		ComponentManager compManager, StateHolder stateHolder)
	{
		super(depictDisplayer, userCommunicator, compManager, stateHolder);
		// Holds null when nothing has been saved yet; the cast checks only for HashMap, not the
		// key or value types.
		lastDisplayProperties =
			(HashMap<Long, ShapefileDisplayProperties>)stateHolder.get(this, "shapefileDisplayProperties");
		if (lastDisplayProperties == null)
			lastDisplayProperties = new HashMap<Long, ShapefileDisplayProperties>();
	}

	/**
	 * Create a DepictableDisplayProperties object, reusing the last-used values if any.
	 */
	@Override
	public DepictableDisplayProperties createDisplayPropertiesTracker(ProductInfo pi,
		boolean laterDisplay)
	{
		// Returns the stored instance itself rather than a copy, so the tracker and the map share
		// one object; laterDisplay has no effect here.
		ShapefileDisplayProperties shapeProps =
			lastDisplayProperties.get(pi.getDepictKey());
		if (shapeProps == null)
			shapeProps = new ShapefileDisplayProperties();
		return shapeProps;
	}

	/**
	 * To be called before displaying a popup.
	 */
	@Override
	public void prepareForPopupDisplay(Depictable feature, ProductInfo pi,
		DepictableDisplayProperties displayProperties, boolean isOutline, int popupNum)
	{
	}

	/**
	 * Shapefiles cannot be converted to glyphs.
	 */
	@Override
	public boolean canBeConvertedToGlyphs(Depictable glyph, ProductInfo pi,
		DepictableDisplayProperties displayProperties, boolean isOutline, int popupNum,
		boolean beforeRedisplay)
	{
		return false;
	}

	/**
	 * Return an array of command events handled.  These will be events related to interaction
	 * with the display.
	 */
	@Override
	public String[] getCommandEventsHandled()
	{ return COMMANDS; }

	/**
	 * Return an array of toggle events handled.  These will be events related
	 * to interaction with the display.
	 */
	@Override
	public String[] getToggleEventsHandled()
	{ return TOGGLES; }

	/**
	 * Return an array of choice events handled.  These will be events related to interaction
	 * with the display.
	 */
	@Override
	public String[] getChoiceEventsHandled()
	{ return CHOICES; }

	/**
	 * Currently just change display properties.
	 */
	@Override
	public boolean handleCommandEvent(Depictable feature, ProductInfo pi,
		DepictableDisplayProperties displayProperties, boolean isOutline, int popupNum,
		String command, Object source)
	{
		// command must not be null.
		if (command.equals(CHANGE_DISPLAY_PROPERTIES))
		{
			//  Open the shape display property modal dialog.  Note that the cloned display
			//  properties are modified, so the originals stay untouched if the dialog is
			//  cancelled.
			ShapefileDisplayProperties origDisplayProps = (ShapefileDisplayProperties)displayProperties;
			// Edits go to this clone; if the dialog is cancelled it is simply dropped and nothing
			// is saved or redrawn.
			ShapefileDisplayProperties newDisplayProps = (ShapefileDisplayProperties)origDisplayProps.clone();
			ShapefileDisplayPropertiesContent shapeDialog =
				new ShapefileDisplayPropertiesContent(userCommunicator, feature.getLegend(),
					newDisplayProps, depictDisplayer.getPalette());
			if (userCommunicator.getUserInputViaDialog("Shapefile Display Properties", shapeDialog))
			{
				//  See whether the font is gonna change (important to check this first).
				if (!origDisplayProps.getFontName().equals(newDisplayProps.getFontName()) ||
					origDisplayProps.getFontSize() != newDisplayProps.getFontSize() ||
					origDisplayProps.isFontBold() != newDisplayProps.isFontBold() ||
					origDisplayProps.isFontItalic() != newDisplayProps.isFontItalic())
				{
					// Runs before copyRelevantParameters below, while origDisplayProps still holds
					// the old font values; comparing after the copy could miss the change.
					feature.annotationSizesChanged();
				}

				//  Save persistently whatever has been modified in the dialog.
				origDisplayProps.copyRelevantParameters(newDisplayProps);
				// Stores the original object itself, not the clone, under the same depict key that
				// createDisplayPropertiesTracker looks up, so the next tracker for this shapefile
				// is this same instance.
				lastDisplayProperties.put(pi.getDepictKey(), origDisplayProps);
				// Re-adds the whole map under the key the constructor reads back, so every
				// shapefile's last settings are persisted together.
				stateHolder.add(this, "shapefileDisplayProperties", lastDisplayProperties);
				stateHolder.save();

				//  Redisplay to show the changes.
				depictDisplayer.redrawDepictable(pi.getDepictKey(), isOutline, -1, true);
			}
			// True even on cancel, because the command was recognised and handled here.
			return true;
		}
		// Any other command is reported as unhandled.
		return false;
	}

	/**
	 * Ignore toggle events.
	 */
	@Override
	public boolean handleToggleEvent(Depictable feature, ProductInfo pi,
		DepictableDisplayProperties displayProperties, boolean isOutline, int popupNum,
		String command, boolean state, Object source)
	{ return false; }

	/**
	 * Ignore choice events.
	 */
	@Override
	public boolean handleChoiceEvent(Depictable feature, ProductInfo pi,
		DepictableDisplayProperties displayProperties, boolean isOutline, int popupNum,
		String command, String selectedItem, Object source)
	{ return false; }
}
