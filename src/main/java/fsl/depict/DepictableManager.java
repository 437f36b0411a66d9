package fsl.depict;

import fsl.gui.ComponentManager;
import fsl.gui.UserCommunicator;
import fsl.util.Logger;
import fsl.util.ProductInfo;
import fsl.util.StateHolder;

import java.lang.reflect.Constructor;

/**
 * Abstract class representing an object that allows products in a label
 * product panel to be manipulated. Each manager is an extension of this
 * class, overriding those methods which are relevant to them.
 *
 */
public abstract class DepictableManager {

	protected DepictableDisplayer depictDisplayer;

	protected UserCommunicator userCommunicator;

	protected ComponentManager componentManager;

	protected StateHolder stateHolder;

	/**
	 * Create a depictable manager of the specified type, using the
	 * arguments provided. The class must have a public constructor
	 * taking the same arguments as this class' constructor.
	 * This method takes care of all instantiation errors within
	 * the initialization process.
	 *
	 * @param type the class of the manager to create
	 * @param depictDisplayer the depictable displayer which the
	 *	manager will control
	 * @param userCommunicator for communicating information to the user
	 * @param componentManager the parent that manages the Swing
	 *     component layers
	 * @param stateHolder for keeping track of the display state
	 * @return the manager created, or <code>null</code> if there
	 *     was any failure to create the object
	 */
	public static DepictableManager createDepictableManager (
			Class<?> type, DepictableDisplayer depictDisplayer,
			UserCommunicator userCommunicator,
			ComponentManager componentManager,
			StateHolder stateHolder){
		@SuppressWarnings("rawtypes")
		Class[] signature = new Class[] { DepictableDisplayer.class,
			UserCommunicator.class, ComponentManager.class,
			StateHolder.class };
		Object[] args = new Object[] { depictDisplayer,
			userCommunicator, componentManager, stateHolder };
		try {
			Constructor<?> constructor = type.getConstructor (signature);
			return (DepictableManager)constructor.newInstance (args);
		}
		catch (Exception exception) {
			Logger.logProblem ("Class " + type + " specified as " +
				"depictable manager does not have a public constructor" +
				" taking the arguments (DepictableDisplayer, " +
				"UserCommunicator, ComponentManager, StateHolder).");
			return null;
		}
	}

	/**
	 * Constructor. Saves the parameters.
	 *
	 * @param depictDisplayer the depictable displayer which the manager
	 *		will control
	 * @param userCommunicator for informing the user of messages
	 * @param componentManager for controlling layers on the
	 *     depictable panel
	 * @param stateHolder for keeping track of all of the required
	 *     parameters
	 */
	public DepictableManager (DepictableDisplayer depictDisplayer,
		   UserCommunicator userCommunicator,
		   ComponentManager componentManager, StateHolder stateHolder) {
		this.depictDisplayer = depictDisplayer;
		this.userCommunicator = userCommunicator;
		this.componentManager = componentManager;
		this.stateHolder = stateHolder;
	}

	/**
	 * Indicate whether the current depictable can be converted to 
	 * a reduced set of glyphs for display. It is possible that
	 * a single product may not be able to display in the popup
	 * window even if relevant tools are available.
	 *
	 * @param d the depictable to be displayed
	 * @param info product info
	 * @param displayProperties the current display properties for
	 *     this depictable
	 * @param isMap whether the depictable is one from the base map
	 *    group or the main product
	 * @param frameIndex the frame index of the current depictable
	 * @param ignoreSize when this returns true. only the availability
	 *     and the nonexistence of points will matter when returning
	 *     a value, but this can be set to false if only the other
	 *     factors matter
	 * @return true if the conversion is possible, else false
	 */
	public abstract boolean canBeConvertedToGlyphs (Depictable d,
			ProductInfo info, 
			DepictableDisplayProperties displayProperties,
			boolean isMap, int frameIndex, boolean ignoreSize);

	/**
	 * Create the container for keeping track of display properties
	 * of the depictable. If there is no properties tracker for
	 * this class, return <code>null</code>.
	 *
	 * @param info the product which is currently displaying
	 * @param isMap whether the depictable is one from the map group
	 *     or from the main product
	 * @return the tracker created
	 */
	public abstract DepictableDisplayProperties
	    createDisplayPropertiesTracker (
			ProductInfo info, boolean isMap);

	/**
	 * Prepare the menu items according
	 * to new data and the current changes. 
	 *
	 * @param d the depictable which will be modified
	 * @param info the product which will receive the modifications
	 * @param displayProperties the current properties that indicate
	 *    how the depictable is being displayed
	 * @param isMap whether the depitable is one from the base map group
	 *   or the main product
	 * @param displayedIndex for multi-image product, the product index
	 *     currently displayed. This is -1 if it is not a multi-image
	 *     product.
	 */
	public abstract void prepareForPopupDisplay (
		Depictable d, ProductInfo info, 
		DepictableDisplayProperties displayProperties,
			boolean isMap, int displayedIndex);

	/**
	 * The command identifiers for edit commands that a particular
	 * label manager can potentially do.
	 *
	 * @return the string descripions of the edit commands.
	 */
	public abstract String[] getCommandEventsHandled();

	/**
	 * The identifiers for toggle events that a particular
	 * label manager can potentially handle.
	 *
	 * @return the string descripions of the toggle events.
	 */
	public abstract String[] getToggleEventsHandled();

	/**
	 * The identifiers for choice events that a particular
	 * label manager can potentially handle.
	 *
	 * @return the string descripions of the choice events.
	 */
	public abstract String[] getChoiceEventsHandled();

	/**
	 * Handle the edit command indicated.
	 *
	 * @param d the Depictable being edited by this operation
 	 * @param info the ProductInfo being edited by this operation.
	 * @param displayProperties the current display properties
	 *     for the current depictable
	 * @param isMap whether the depictable is one from the base map group
	 *     or form the main product
	 * @param indexDisplayed for multiple image products, the index
	 *     of the product currently displayed
	 * @param commandLabel a description of the command to be executed
	 * @param originator the source widget that initiated the
	 * 			the action, or <code>null</code>
	 * if this is not initiated directly by a widget
	 * @return whether the operation invoked a repainting of the image
	 */
	public abstract boolean handleCommandEvent (Depictable d,
			ProductInfo info, 
			DepictableDisplayProperties displayProperties,
			boolean isMap, int indexDisplayed,
			String commandLabel,
			Object originator);

	/**
	 * Handle the toggle event indicated.
	 *
	 * @param d the Depictable being edited by this operation
 	 * @param info the ProductInfo being edited by this operation.
	 * @param displayProperties the current display properties for
	 *   the current depictable
	 * @param isMap whether the depictable is one from the base map group
	 *    or from the main product
	 * @param indexDisplayed for multiple image products, the index
	 *     of the product currently displayed
	 * @param type the toggle type
	 * @param show the state of the toggle
	 * @param originator the source widget that initiated the
	 *			action, or <code>null</code>
	 * 			if this is not initiated directly
	 * @return whether the operation invoked a repainting of the image
	 */
	public abstract boolean handleToggleEvent (Depictable d,
			ProductInfo info, DepictableDisplayProperties displayProperties,
			boolean isMap, int indexDisplayed,
			String type, boolean show,
			Object originator);

	/**
	 * Handle the choice event indicated.
	 *
	 * @param d the Depictable being edited by this operation
 	 * @param info the ProductInfo being edited by this operation.
	 * @param displayProperties the display properties for this
	 *    depictable
	 * @param isMap whether the depictable is one from the base map group
	 *    or from the main the product
	 * @param indexDisplayed for multiple image products, the index
	 *     of the product currently displayed
	 * @param choiceLabel a description of the choice
	 * @param choiceValue the chosen value
	 * @param originator the source widget that initiated the
	 *			action, or <code>null</code>
	 * 			if this is not initiated directly
	 * @return whether the operation invoked a repainting of the image
	 */
	public abstract boolean handleChoiceEvent (Depictable d,
			ProductInfo info, DepictableDisplayProperties displayProperties,
			boolean isMap, int indexDisplayed,
			String choiceLabel, String choiceValue,
			Object originator);
}
