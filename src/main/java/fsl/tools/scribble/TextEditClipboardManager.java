package fsl.tools.scribble;

import fsl.tools.glyph.ClipboardManager;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

/**
 *
 * Provides an implementation of the GlyphTextEditor's <code>ClipboardManager</code>
 * interface that accesses the system clipboard, using the default
 * AWT toolkit.
 * 
 */
public class TextEditClipboardManager implements ClipboardManager {
    
    private Clipboard clipboard = null;
    
    /**
     * Initializes the clipboard manager.
     */
    public void start() {
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    }
    
    /**
     * Stops the clipboard manager.
     */
    public void stop() { clipboard = null; }

    /**
     * Copies the given string to the clipboard.
     *
     * @param string the string to copy to the clipboard
     */
    public void copy(String string) {
        StringSelection stringSelection = new StringSelection(string);
        clipboard.setContents(stringSelection, stringSelection);
    }
    
    /**
     * @return the string on the clipboard, or null if the contents of the clipboard
     * is not a string
     */
    public String paste() {
        try {
            return (String)clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);
        }
        catch (Exception exception) {
            return null;
        }
    }
}
