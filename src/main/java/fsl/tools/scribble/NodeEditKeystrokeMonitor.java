package fsl.tools.scribble;

import fsl.tools.glyph.GlyphNodeEditor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * Subclasses ScribbleKeystrokeMonitor to specialize for inserting,
 * editing, and deleting nodes in selected paths and polygons.
 *
 */
public class NodeEditKeystrokeMonitor extends ScribbleKeystrokeMonitor {

    /** The keyboard listener for node editing */
    private KeyListener keyListener = new KeyListener() {

        /**
         * Handle arrow keys, <Delete> and <Insert> for node editing.
         */
        public void keyPressed(KeyEvent e) {
            int code = e.getKeyCode();
            GlyphNodeEditor.Command command = null;

            // Select the command based on the key pressed.
            switch (code) {

                // Move selected path node left.
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_KP_LEFT:
                    command = GlyphNodeEditor.Command.MOVE_LEFT;
                    break;

                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_KP_RIGHT:
                    command = GlyphNodeEditor.Command.MOVE_RIGHT;
                    break;

                case KeyEvent.VK_DELETE:
                    command = GlyphNodeEditor.Command.DELETE_NODE;
                    break;

                case KeyEvent.VK_INSERT:
                    command = GlyphNodeEditor.Command.INSERT_NODE;
            }
            if (command != null) {
                GlyphNodeEditor.getGlyphNodeEditor().performCommand(command.getIdentifier());
            }
            e.consume();
        }

        /*
           The keyTyped and keyReleased methods only consume the event so
           this class provides a complete implementation of the KeyListener.
        */

        public void keyReleased(KeyEvent e) {
            e.consume();
        }

        public void keyTyped(KeyEvent e) {
            e.consume();
        }
    };

    /**
     * Class constructor
     */
    public NodeEditKeystrokeMonitor(JComponent client) {
        super(client);
    }

	/**
	 * Override method that returns the tool specific Scribble keyboard listener.
	 *
	 */
	protected KeyListener getKeyListener() {
		return keyListener;
	}

}
