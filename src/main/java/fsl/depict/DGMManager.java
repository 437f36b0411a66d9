package fsl.depict;

import fsl.gui.ComponentManager;
import fsl.gui.UserCommunicator;
import fsl.util.Logger;
import fsl.util.ProductInfo;
import fsl.util.StateHolder;

import java.util.HashMap;

/**
 * Manages command, choice, and toggle events for DGM images, generally
 * popups to change the display.
 *
 */
public class DGMManager extends DepictableManager {

	/**
	 * Choice for the line thickness.
	 */
	public static final String THICKNESS_CHOICE = "dgmThickness";

	/**
	 * Commands handled.
	 */
	private static final String[] COMMANDS = new String[0];

	/**
	 * Toggles handled.
	 */
	private static final String[] TOGGLES = new String[0];

	/**
	 * Choice commands handled.
	 */
	private static final String[] CHOICES = { THICKNESS_CHOICE };

	/**
	 * Map of depict keys to the last thickness used on them.
	 */
	protected HashMap<Long,Integer> lastThicknessesForMaps;


	/**
	 * @param displayer
	 * @param commander
	 * @param componentManager
	 * @param stateHolder
	 */
	public DGMManager(DepictableDisplayer displayer, UserCommunicator commander, ComponentManager componentManager,
					  StateHolder stateHolder) {

		super(displayer, commander, componentManager, stateHolder);

		// Set up the map that associates last thickness used with DGM depict
		// keys.
		lastThicknessesForMaps =
			(HashMap<Long,Integer>)stateHolder.get(this,
			                                       "dgmMapThicknesses");
		if (lastThicknessesForMaps == null)
			lastThicknessesForMaps = new HashMap<Long,Integer>();
	}


	/**
	 * Creates and returns a display properties object to go along with the
	 * depictable being loaded.
	 *
	 * @param info Info about the depictable.
	 * @param getRelatedInfo Whether the last thickness saved for the
	 * depictable should be used.
	 * @return The newly-created properties.
	 */
	public DepictableDisplayProperties createDisplayPropertiesTracker(
		ProductInfo info, boolean getRelatedInfo) {

		// Get the last thickness used on the product in question.
		int lastThickness = 1;
		if (getRelatedInfo) {
			Integer thickness = lastThicknessesForMaps.get(info.getDepictKey());
			if (thickness != null)
				lastThickness = thickness.intValue();
		}
		return new DGMDisplayProperties(lastThickness);
	}

	/**
	 * Gets the dialog settings right for a pop-up menu about to be shown
	 * to the user for a DGM image loaded in the given map.
	 */
	public void prepareForPopupDisplay(Depictable depictable,
									   ProductInfo info,
									   DepictableDisplayProperties dMP,
									   boolean isMap, int mapIndex) {

		componentManager.setChoice(THICKNESS_CHOICE,
			Integer.toString(((DGMDisplayProperties)dMP).getLineThickness()));
	}


	/**
	 * Determines whether the depictable can be converted to glyphs.
	 */
	public boolean canBeConvertedToGlyphs(Depictable depictable,
										  ProductInfo info,
										  DepictableDisplayProperties dMP,
										  boolean isMap, int mapIndex,
										  boolean unsectedFiltering) {

		// When filtering, only if it doesn't have editable sections.
		return (!unsectedFiltering ||
				!((DGMDepictable)depictable).hasEditableSections());
	}



	/**
	 * Returns a list of the commands that this processor handles.
	 */
	public String[] getCommandEventsHandled() {
		return COMMANDS;
	}

	/**
	 * Returns a list of the toggles that this processor handles.
	 */
	public String[] getToggleEventsHandled() {
		return TOGGLES;
	}

	/**
	 * Returns a list of the choices that this processor handles.
	 */
	public String[] getChoiceEventsHandled() {
		return CHOICES;
	}

	/**
	 * Called to handle a command.
	 *
	 * @param depictable The depictable this is an event for.
	 * @param info The info for the depictable.
	 * @param dMP The display properties for the depictable.
	 * @param isMap Whether the depictable is loaded into a map.
	 * @param mapIndex The map index of the depictable.
	 * @param command The command to be handled.
	 * @param tag Context the event was generated in.
	 * @return Whether the command was actually handled.
	 */
	public boolean handleCommandEvent(Depictable depictable, ProductInfo info,
									  DepictableDisplayProperties dMP,
									  boolean isMap, int mapIndex,
									  String command, Object tag ) {

		return false;

	}

	/**
	 * Called to handle a toggle.
	 */
	public boolean handleToggleEvent( Depictable depictable, ProductInfo info,
									  DepictableDisplayProperties dMP,
									  boolean isMap, int mapIndex,
									  String command, boolean checked,
									  Object tag ) {

		return false;

	}

	/**
	 * Called to handle a choice event.
	 */
	public boolean handleChoiceEvent( Depictable depictable,
									  ProductInfo info,
									  DepictableDisplayProperties dMP,
									  boolean isMap, int mapIndex,
									  String choice, String selection,
									  Object tag ) {

		// Handle a thickness choice event by resetting the display with the
		// new thickness, and saving the thickness in the state holder.
		if (choice.equals(THICKNESS_CHOICE)) {

			// Parse the selected thickness.
			int selectedThickness = 1;
			try { selectedThickness = Integer.parseInt(selection); }
			catch (Exception e) {
				Logger.logBug("SHOULDN'T HAPPEN.", e);
			}

			// If nothing changed, bail out now.
			int thickness = ((DGMDisplayProperties)dMP).
							getLineThickness();
			if (selectedThickness == thickness)
				return true;

			// Update the thickness, and reset the display.
			((DGMDisplayProperties)dMP).
				setLineThickness(selectedThickness);
			if (isMap) {
				lastThicknessesForMaps.put(info.getDepictKey(), selectedThickness);
				stateHolder.add(this, "dgmMapThicknesses",
					lastThicknessesForMaps);
				stateHolder.save();
			}
			depictDisplayer.redrawDepictable(info.getDepictKey(), isMap, -1,
											 thickness > selectedThickness);
			return true;
		}

		return false;

	}

}
