package fsl.tools.glyph;

import java.awt.Graphics;
import java.util.EnumSet;

/**
 * This is the default provided implementation that is standard
 * for the glyph node commands used in the editor. Note that
 * there are no undo/redo capabilities tracked by this object.
 */
public class GlyphNodeEditor implements GlyphEditor {
    public interface Client {
        //
        // Clients that implement this interface are responsible for
        // handling undo/redo for the changes themselves.
        //
        void handleKeystrokeNodeChangeOccurring(Glyph gl);
        void handleKeystrokeNodeChangeOccurred(Glyph gl);
    }

    //
    // Note that the command specific modifications are
    // performed through the Glyph directly.
    //
    public enum Command {
        MOVE_LEFT("MoveLeft"),
        MOVE_RIGHT("MoveRight"),
        INSERT_NODE("Insert"),
        DELETE_NODE("DeleteRight"),
        ;

        public static Command typeFor(String id) {
            for (Command type : allCommands) {
                if (type.identifier.equals(id)) {
                    return type;
                }
            }
            return null;
        }

        private static final EnumSet<Command> allCommands = EnumSet.allOf(Command.class);

        private String identifier;

        Command(String id) {
            identifier = id;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    private static GlyphNodeEditor nodeEditor = null;

    //
    // Creates the shared editor, or rebinds the existing one to the new
    // client and monitor, stopping the old monitor if an edit is active.
    //
    public static synchronized void initialize(Client client, KeystrokeMonitor monitor) {
        if (nodeEditor == null) {
            nodeEditor = new GlyphNodeEditor(client, monitor);
        } else {
            if (nodeEditor.glyph != null) {
                nodeEditor.keystrokeMonitor.stopKeystrokeMonitoring();
            }
            nodeEditor.client = client;
            nodeEditor.keystrokeMonitor = monitor;
        }
    }

    public static GlyphNodeEditor getGlyphNodeEditor() {
        return nodeEditor;
    }

    protected Client client;
    protected KeystrokeMonitor keystrokeMonitor;

    protected NodeEditableGlyph glyph = null;
    protected Graphics gc = null;
    protected CoordConverter transformer = null;

    public GlyphNodeEditor(Client client, KeystrokeMonitor monitor) {
        this.client = client;
        this.keystrokeMonitor = monitor;
    }

    //
    // Monitoring is only started when no edit is already in progress.
    //
    public void startEdit(NodeEditableGlyph subject,
            Graphics graphics,
            CoordConverter transform) {
        if (glyph == null) {
            keystrokeMonitor.startKeystrokeMonitoring();
        }
        glyph = subject;
        gc = graphics;
        transformer = transform;
    }

    @Override
    public boolean isCommandValid(String identifier) {
        return (Command.typeFor(identifier) != null);
    }

    @Override
    public void performCommand(String identifier) {
        Command command = Command.typeFor(identifier);
        if (command != null) {
            client.handleKeystrokeNodeChangeOccurring(glyph);
            glyph.handleKeystrokeCommand(command, gc, transformer);
            client.handleKeystrokeNodeChangeOccurred(glyph);
        }
    }

    public void cancelEdit() {
        if (glyph != null) {
            keystrokeMonitor.stopKeystrokeMonitoring();
            glyph = null;
        }
    }
}
