package fsl.gui;

/**
 * An interface for the receivers of the events of the components registered
 * with a {@link ComponentManager}: commands, toggles and choices, each named
 * by the identifier the component was registered with.
 */
public interface InputHandler
{
	/**
	 * Handles a command.
	 *
	 * @param command the command identifier
	 * @param value supplementary information registered with the component, or null
	 * @return true if the command was handled; false otherwise
	 */
	public boolean handleCommandEvent(String command, Object value);

	/**
	 * Handles the change of state of a toggle.
	 *
	 * @param toggle the toggle identifier
	 * @param state true if the toggle is now selected; false otherwise
	 * @param value supplementary information registered with the component, or null
	 * @return true if the toggle was handled; false otherwise
	 */
	public boolean handleToggleEvent(String toggle, boolean state, Object value);

	/**
	 * Handles the selection of a choice.
	 *
	 * @param choice the choice identifier
	 * @param selection the option selected
	 * @param value supplementary information registered with the component, or null
	 * @return true if the choice was handled; false otherwise
	 */
	public boolean handleChoiceEvent(String choice, String selection, Object value);

	/**
	 * Called before the commands of a component that invokes several of them
	 * are handled.
	 */
	public void multipleCommandsStarting();

	/**
	 * Called after the commands of a component that invokes several of them
	 * have been handled.
	 */
	public void multipleCommandsFinished();
}
