package fsl.tools.glyph;

public interface GlyphEditor {

	/**
	 * 
	 * @param identifier -  identifier of the glyph editor menu
	 * @return Whether the specified glyph editor menu can be performed in this editor
	 */
	boolean isCommandValid(String identifier);

	/**
	 * Perform the command specified by the given identifier.
	 * @param menuCommand An action defined by one of the {@link Glyph} constant strings.
	 */
	void performCommand(String menuCommand);


}
