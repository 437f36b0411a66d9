/*
 * Turns keystrokes in the monitored component into commands for the shared GlyphTextEditor. A key
 * press picks an editing command from the key code together with the Control and Shift modifiers.
 * A typed character is sent either as the ENTER command or as the character itself. Every pressed,
 * released and typed event is consumed whether or not it produced a command, and the listener
 * reaches the ScribbleKeystrokeMonitor base through getKeyListener.
 */
package fsl.tools.scribble;

import fsl.tools.glyph.GlyphTextEditor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 *
 * A <code>KeystrokeMonitor</code> used to monitor the keystrokes used
 * while editing text.
 * 
 */
public class TextEditKeystrokeMonitor extends ScribbleKeystrokeMonitor {

    /**
     * A single listener instance per monitor, so the same object is both added to and removed from
     * the component.
     */
    private KeyListener keyListener = new KeyListener() {
        public void keyPressed(KeyEvent keyEvent) {
            int keyCode = keyEvent.getKeyCode();
            GlyphTextEditor.Command command = null;
            // For Home, End, Left and Right, Control selects whole-text or word movement instead
            // of line or character movement, and Shift turns a move into a selection; for example,
            // Ctrl+Shift+End gives SELECT_END and plain Left gives MOVE_LEFT.
            switch (keyCode) {
                case KeyEvent.VK_END :
                    command = keyEvent.isControlDown() ?
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_END : GlyphTextEditor.Command.MOVE_END) :
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_LINE_END : GlyphTextEditor.Command.MOVE_LINE_END);
                    break;
                case KeyEvent.VK_HOME :
                    command = keyEvent.isControlDown() ?
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_START : GlyphTextEditor.Command.MOVE_START) :
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_LINE_START : GlyphTextEditor.Command.MOVE_LINE_START);
                    break;
                // The literal codes 224 through 227 fall through into the up, down, left and right
                // branches, so they get the same commands as those arrow keys.
                case 224 :
                case KeyEvent.VK_UP :
                    // Up and down ignore Control and only check Shift.
                    command = keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_UP : GlyphTextEditor.Command.MOVE_UP;
                    break;
                case 225 :
                case KeyEvent.VK_DOWN :
                    command = keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_DOWN : GlyphTextEditor.Command.MOVE_DOWN;
                    break;
                case 226 :
                case KeyEvent.VK_LEFT :
                    command = keyEvent.isControlDown() ?
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_WORD_LEFT : GlyphTextEditor.Command.MOVE_WORD_LEFT) :
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_LEFT : GlyphTextEditor.Command.MOVE_LEFT);
                    break;
                case 227 :
                case KeyEvent.VK_RIGHT :
                    command = keyEvent.isControlDown() ?
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_WORD_RIGHT : GlyphTextEditor.Command.MOVE_WORD_RIGHT) :
                                  (keyEvent.isShiftDown() ? GlyphTextEditor.Command.SELECT_RIGHT : GlyphTextEditor.Command.MOVE_RIGHT);
                    break;
                case KeyEvent.VK_DELETE :
                    command = GlyphTextEditor.Command.DELETE_RIGHT;
                    break;
                case KeyEvent.VK_BACK_SPACE :
                    command = GlyphTextEditor.Command.DELETE_LEFT;
                    break;
                case KeyEvent.VK_ESCAPE :
                    command = GlyphTextEditor.Command.CANCEL;
                    break;
                // C, V, X and A produce a command only with Control held; without Control, command
                // stays null and the letter arrives as text through keyTyped instead.
                case KeyEvent.VK_C :
                    command = keyEvent.isControlDown() ? GlyphTextEditor.Command.COPY : null;
                    break;
                case KeyEvent.VK_V :
                    command = keyEvent.isControlDown() ? GlyphTextEditor.Command.PASTE : null;
                    break;                
                case KeyEvent.VK_X :
                    command = keyEvent.isControlDown() ? GlyphTextEditor.Command.CUT : null;
                    break;                
                case KeyEvent.VK_A :
                    command = keyEvent.isControlDown() ? GlyphTextEditor.Command.SELECT_ALL : null;
                    break;
            }
            // A key with no matching case, such as a function key, sends nothing but is still
            // consumed below.
            if (command != null)
                GlyphTextEditor.getGlyphTextEditor().performCommand(command.getIdentifier());
            // Consuming even unhandled presses keeps them from being acted on by any other
            // handling of the event.
            keyEvent.consume();
        }
        public void keyReleased(KeyEvent keyEvent) { keyEvent.consume(); }
        public void keyTyped(KeyEvent keyEvent) {
            char typedCharacter = keyEvent.getKeyChar();
            // Both carriage return and line feed map to the single ENTER command.
            if ((typedCharacter == '\r') || (typedCharacter == '\n'))
                GlyphTextEditor.getGlyphTextEditor().performCommand(GlyphTextEditor.Command.ENTER.getIdentifier());                
            else if (((typedCharacter >= 32) && (typedCharacter <= 126)) ||
                     ((typedCharacter >= 191) && (typedCharacter <= 255)))
                GlyphTextEditor.getGlyphTextEditor().performCommand(Character.toString(typedCharacter));
            keyEvent.consume();
        }
    };

    /**
     * Creates a new <code>TextEditKeystrokeMonitor</code> that will
     * monitor keystrokes typed inside the given component.
     * @param component the component in which the keystrokes will be monitored
     */
    public TextEditKeystrokeMonitor(JComponent component) { super(component); }
    
    /**
     * Provides the <code>KeyListener</code> that will be added and removed from
     * the component to monitor and de-monitor keystrokes.
     *
     * @return the <code>KeyListener</code> used to monitor the keystrokes
     */
    protected KeyListener getKeyListener() { return keyListener; }
}
