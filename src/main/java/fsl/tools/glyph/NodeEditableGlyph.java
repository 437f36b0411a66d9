package fsl.tools.glyph;

import java.awt.Graphics;

/**
 * A glyph whose nodes can be edited from the keyboard, through the
 * GlyphNodeEditor.
 */
public interface NodeEditableGlyph extends Glyph
{
	/**
	 * Perform a node-editing command typed by the user.
	 * @param command The command to perform.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 */
	public void handleKeystrokeCommand (GlyphNodeEditor.Command command, Graphics g, CoordConverter coords);
}
