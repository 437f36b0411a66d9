package fsl.tools.glyph;

import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.util.EnumSet;

public class GlyphTextEditor implements GlyphEditor  {
// Enumerated Types ============================================================

	public enum Command {
		MOVE_LEFT 				("MoveLeft"),
		MOVE_RIGHT 				("MoveRight"),
		MOVE_WORD_LEFT 			("MoveLeftWord"),
		MOVE_WORD_RIGHT 		("MoveRightWord"),
		MOVE_LINE_START 		("MoveStartLine"),
		MOVE_LINE_END 			("MoveEndLine"),
		MOVE_UP 				("MoveUp"),
		MOVE_DOWN 				("MoveDown"),
		MOVE_START 				("MoveStart"),
		MOVE_END 				("MoveEnd"),
		SELECT_LEFT 			("SelectLeft"),
		SELECT_RIGHT 			("SelectRight"),
		SELECT_WORD_LEFT 		("SelectLeftWord"),
		SELECT_WORD_RIGHT 		("SelectRightWord"),
		SELECT_LINE_START 		("SelectStartLine"),
		SELECT_LINE_END 		("SelectEndLine"),
		SELECT_UP 				("SelectUp"),
		SELECT_DOWN 			("SelectDown"),
		SELECT_START 			("SelectStart"),
		SELECT_END 				("SelectEnd"),
		SELECT_ALL 				("SelectAll"),
		DELETE_LEFT 			("DeleteLeft"),
		DELETE_RIGHT 			("DeleteRight"),
		CUT 					("Cut"),
		COPY 					("Copy"),
		PASTE 					("Paste"),
		CANCEL 					("Cancel"),
		ENTER 					("Enter");

		private static final EnumSet<Command> allCommands = EnumSet.allOf(Command.class);

		public static Command typeFor(String identifier) {
			for (Command command : allCommands) {
				if (command.identifier.equals(identifier))
					return command;

			}
			return null;
		}

		private String identifier;

		Command(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}

	}

// Client Interface ============================================================

	public interface Client {

		/** Informs the client that a text change is about to occur on the provided glyph
		 * as the result of editing. Allows the client to prepare for the change
		 * (e.g., to back up the original glyph).
		 */
		void handleTextEditChangeOccurring(Glyph glyph);

		/** Informs the client that a text change has occurred on the provided glyph
		 * as the result of editing.
		 */
		void handleTextEditChangeOccurred(Glyph glyph);

		/** Informs the client that text editing has finished on the provided glyph.
		 */
		void handleTextEditFinished(Glyph glyph);

	}

// Static Variables ============================================================

	private static GlyphTextEditor textEditor = null;

// Instance Variables ==========================================================

	protected Client						client;
	protected KeystrokeMonitor				keystrokeMonitor;
	protected ClipboardManager				clipboardManager;
	protected TextEditableGlyph				glyph = null;
	protected StringBuffer					text = new StringBuffer();
	protected boolean						multiline = false;
	protected String						originalText = null;
	protected int							caretPos = -1;
	protected int							anchorPos = -1;
	protected boolean						mouseDown = false;

// Initialization ==============================================================

	/**
	 * Creates the shared instance of the glyph text editor if not already created;
	 * otherwise cancels any edit in progress and updates its collaborators.
	 */
	public static synchronized void initialize(Client client, KeystrokeMonitor keystrokeMonitor, ClipboardManager clipboardManager) {
		if (textEditor == null)
			textEditor = new GlyphTextEditor(client, keystrokeMonitor, clipboardManager);
		else {
			// only one glyph should be in-edit at any given time
			if (textEditor.glyph != null)
				textEditor.finishEdit(true, true);

			textEditor.client = client;
			textEditor.keystrokeMonitor = keystrokeMonitor;
			textEditor.clipboardManager = clipboardManager;
		}
	}

	public static GlyphTextEditor getGlyphTextEditor() {
		return textEditor;
	}

	public GlyphTextEditor(Client client, KeystrokeMonitor keystrokeMonitor, ClipboardManager clipboardManager) {
		this.client = client;
		this.keystrokeMonitor = keystrokeMonitor;
		this.clipboardManager = clipboardManager;
	}

// Editing =====================================================================

	/**
	 * Initiates the editing process for the provided glyph.
	 */
	public void startEdit(TextEditableGlyph glyph, String originalText, boolean multiline) {
		if (this.glyph != null) // abort any previous edits in progress
			this.glyph.textEditFinished(this.originalText, true);
		else {
			keystrokeMonitor.startKeystrokeMonitoring();
			clipboardManager.start();
		}

		// prepare for new edit
		this.glyph = glyph;
		text.delete(0, text.length());
		text.append(originalText);
		this.originalText = originalText;
		caretPos = originalText.length();
		anchorPos = 0;
		mouseDown = false;
		this.multiline = multiline;

		// set glyph into edit mode
		this.glyph.textChangeOccurred(originalText, caretPos, anchorPos == caretPos ? -1 : anchorPos);
	}

	@Override
	public boolean isCommandValid(String identifier) {
		// either have a valid known command (i.e. any non-single character keystroke)
		// or a single character (i.e. letter or digit) to add to text
		return Command.typeFor(identifier) != null || identifier.length() == 1;
	}
	
	@Override
	public void performCommand(String commandString) {
		Command command = Command.typeFor(commandString);
		if (command == null) {
			addCharacter(commandString.charAt(0));
			return;
		}

		boolean changed = false;
		int pos;

		switch (command) {
		case MOVE_LEFT:
			changed = stopSelection();
			if (caretPos > 0) {
				changed = true;
				caretPos--;
			}
			break;

		case MOVE_RIGHT:
			changed = stopSelection();
			if (caretPos < text.length()) {
				changed = true;
				caretPos++;
			}
			break;

		case MOVE_WORD_LEFT:
			{
				changed = stopSelection();
				int nextPos = caretPos;
				caretPos = getNextWordPosition(caretPos, true, true);
				if (!changed && nextPos != caretPos)
					changed = true;
			}
			break;

		case MOVE_WORD_RIGHT:
			{
				changed = stopSelection();
				int nextPos = caretPos;
				caretPos = getNextWordPosition(caretPos, false, true);
				if (!changed && nextPos != caretPos)
					changed = true;
			}
			break;

		case MOVE_LINE_START:
			{
				changed = stopSelection();
				int nextPos = caretPos;
				caretPos = getLineEndpointPosition(caretPos, true);
				if (!changed && nextPos != caretPos)
					changed = true;
			}
			break;

		case MOVE_LINE_END:
			{
				changed = stopSelection();
				int nextPos = caretPos;
				caretPos = getLineEndpointPosition(caretPos, false);
				if (!changed && nextPos != caretPos)
					changed = true;
			}
			break;

		case MOVE_UP:
			{
				changed = stopSelection();
				int nextPos = caretPos;
				caretPos = getNextLinePosition(caretPos, true);
				if (!changed && nextPos != caretPos)
					changed = true;
			}
			break;

		case MOVE_DOWN:
			{
				changed = stopSelection();
				int nextPos = caretPos;
				caretPos = getNextLinePosition(caretPos, false);
				if (!changed && nextPos != caretPos)
					changed = true;
			}
			break;

		case MOVE_START:
			changed = stopSelection() || caretPos > 0;
			caretPos = 0;
			break;

		case MOVE_END:
			changed = stopSelection() || caretPos < text.length();
			caretPos = text.length();
			break;

		case SELECT_LEFT:
			if (caretPos > 0) {
				startSelection();
				caretPos--;
				changed = true;
			}
			break;

		case SELECT_RIGHT:
			if (caretPos < text.length()) {
				startSelection();
				caretPos++;
				changed = true;
			}
			break;

		case SELECT_WORD_LEFT:
			if (caretPos > 0) {
				startSelection();
				caretPos = getNextWordPosition(caretPos, true, true);
				changed = true;
			}
			break;

		case SELECT_WORD_RIGHT:
			if (caretPos < text.length()) {
				startSelection();
				caretPos = getNextWordPosition(caretPos, false, true);
				changed = true;
			}
			break;

		case SELECT_LINE_START:
			pos = getLineEndpointPosition(caretPos, true);
			if (pos != caretPos) {
				startSelection();
				caretPos = pos;
				changed = true;
			}
			break;

		case SELECT_LINE_END:
			pos = getLineEndpointPosition(caretPos, false);
			if (pos != caretPos) {
				startSelection();
				caretPos = pos;
				changed = true;
			}
			break;

		case SELECT_UP:
			pos = getNextLinePosition(caretPos, true);
			if (pos != caretPos) {
				startSelection();
				caretPos = pos;
				changed = true;
			}
			break;

		case SELECT_DOWN:
			pos = getNextLinePosition(caretPos, false);
			if (pos != caretPos) {
				startSelection();
				caretPos = pos;
				changed = true;
			}
			break;

		case SELECT_START:
			if (caretPos > 0) {
				startSelection();
				caretPos = 0;
				changed = true;
			}
			break;

		case SELECT_END:
			if (caretPos < text.length()) {
				startSelection();
				caretPos = text.length();
				changed = true;
			}
			break;

		case SELECT_ALL:
			if (caretPos != text.length() || anchorPos != 0) {
				anchorPos = 0;
				caretPos = text.length();
				changed = true;
			}
			break;

		case DELETE_LEFT:
			if (deleteSelection())
				changed = true;
			else if (caretPos > 0) {
				text.delete(caretPos - 1, caretPos);
				caretPos--;
				changed = true;
			}
			break;

		case DELETE_RIGHT:
			if (deleteSelection())
				changed = true;
			else if (caretPos < text.length()) {
				text.delete(caretPos, caretPos + 1);
				changed = true;
			}
			break;

		case CUT:
			copyToClipboard();
			if (deleteSelection())
				changed = true;
			break;

		case COPY:
			copyToClipboard();
			break;

		case PASTE:
			changed = pasteFromClipboard();
			break;

		case CANCEL:
			finishEdit(true, true);
			break;

		case ENTER:
			if (multiline)
				addCharacter('\n');
			else
				finishEdit(false, true);
			break;
		}

		if (changed) {
			client.handleTextEditChangeOccurring(glyph);
			glyph.textChangeOccurred(text.toString(), caretPos,
					anchorPos == caretPos ? -1 : anchorPos);
			client.handleTextEditChangeOccurred(glyph);
		}
	}

	// returns false if mouse event is signalling end of glyph edit
	public boolean respondToMouseEvent(MouseEvent.Type type, int pos) {
		if ((type == MouseEvent.Type.PRESS || type == MouseEvent.Type.RELEASE) && pos == -1) {
			// click occurred outside of glyph edit area;
			// don't update selection but signal end of glyph edit
			finishEdit(false, false);
			return false;
		}

		if (type == MouseEvent.Type.PRESS)
			mouseDown = true;
		else if (type == MouseEvent.Type.RELEASE)
			mouseDown = false;

		boolean changed = false;

		if (type == MouseEvent.Type.MOVE && mouseDown) {
			startSelection();
			if (caretPos != pos) {
				caretPos = pos;
				changed = true;
			}
		} else if (type == MouseEvent.Type.PRESS) {
			changed = stopSelection();
			if (caretPos != pos) {
				caretPos = pos;
				changed = true;
			}
		} else if (type == MouseEvent.Type.DOUBLECLICK) {
			int oldCaretPos = caretPos;
			int oldAnchorPos = anchorPos;
			anchorPos = getNextWordPosition(pos, true, false);
			caretPos = getNextWordPosition(pos, false, false);
			if (anchorPos == caretPos) {
				// currently between two spaces, so select spaces; otherwise perform normal select
				anchorPos = getNextSpacePosition(pos, true);
				caretPos = getNextSpacePosition(pos, false);
			}

			changed = (oldCaretPos != caretPos || oldAnchorPos != anchorPos);
		}

		if (changed) {
			client.handleTextEditChangeOccurring(glyph);
			glyph.textChangeOccurred(text.toString(), caretPos,
					anchorPos == caretPos ? -1 : anchorPos);
			client.handleTextEditChangeOccurred(glyph);
		}

		return true;
	}

	public void cancelEdit() {
		if (glyph != null) {
			clipboardManager.stop();
			keystrokeMonitor.stopKeystrokeMonitoring();
			glyph = null;
		}
	}

	// Command Execution -----------------------------------------------------

	protected void addCharacter(char c) {
		deleteSelection();
		text.insert(caretPos++, c);
		client.handleTextEditChangeOccurring(glyph);
		glyph.textChangeOccurred(text.toString(), caretPos, anchorPos);
		client.handleTextEditChangeOccurred(glyph);
	}

	protected boolean startSelection() {
		boolean changed = false;
		if (anchorPos == -1) {
			anchorPos = caretPos;
			changed = true;
		}
		return changed;
	}

	protected boolean stopSelection() {
		boolean changed = anchorPos != -1;
		anchorPos = -1;
		return changed;
	}

	protected boolean deleteSelection() {
		if (anchorPos != -1) {
			text.delete(caretPos > anchorPos ? anchorPos : caretPos,
					caretPos > anchorPos ? caretPos : anchorPos);
			if (caretPos > anchorPos)
				caretPos = anchorPos;
			anchorPos = -1;
			return true;
		}
		return false;
	}

	/**
	 * Determines the position of the next word. If skip is false and currently within a word, then
	 * the word boundaries are returned. If skip is true or currently not within a word or the next
	 * word must be skipped, then the word boundaries of the appropriate next word are returned.
	 */
	protected int getNextWordPosition(int pos, boolean left, boolean skip) {
		int increment = left ? -1 : 1;

		if (skip) {
			// if on a space, then skip all spaces
			pos = getNextSpacePosition(pos, left);
			if (left && pos == 0)
				return 0;
			if (!left && pos == text.length())
				return pos;

			// go to next word
			pos += increment;
		} else if (left)
			pos--;

		// move until on start of a word
		while (pos >= 0 && pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c))
				break;
			else
				pos += increment;
		}

		return left ? pos + 1 : pos;
	}

	protected int getLineEndpointPosition(int pos, boolean left) {
		if (!multiline)
			return left ? 0 : text.length();

		if (left) {
			if (pos == 0)
				return 0;

			return text.lastIndexOf("\n", pos - 1) + 1;
		}

		int nlPos = text.indexOf("\n", pos);
		return nlPos == -1 ? text.length() : nlPos;
	}

	// return pos of hit if it lies inside a different line
	protected int getNextLinePosition(int pos, boolean up) {
		TextEditableGlyph.TextEdit glyphTextEdit = glyph.getTextEditData();

		// determine line
		int line = 0, offset = 0;
		for (; line < glyphTextEdit.lineOffsets.length; line++) {
			offset += glyphTextEdit.lineOffsets[line];
			if (line == glyphTextEdit.lineOffsets.length - 1
					|| glyphTextEdit.lineOffsets[line + 1] > pos)
				break;
		}

		// if already on the first or last line in the given direction, then do nothing
		if (up && line == 0 || !up && line == glyphTextEdit.lineOffsets.length - 1)
			return pos;

		// get pixel position in this line
		Point2D.Float adjPoint = new Point2D.Float();
		TextHitInfo hit = TextHitInfo.leading(pos - glyphTextEdit.lineOffsets[line]);
		glyphTextEdit.textLayout[line].hitToPoint(hit, adjPoint);
		adjPoint.x += glyphTextEdit.linePixelOffsets[line];

		// adjust pixel position for preceding/next line
		adjPoint.x -= glyphTextEdit.linePixelOffsets[line + (up ? -1 : 1)];

		// get position in preceding/next line
		return glyphTextEdit.textLayout[line + (up ? -1 : 1)].hitTestChar(adjPoint.x, adjPoint.y)
				.getInsertionIndex()
				+ glyphTextEdit.lineOffsets[line + (up ? -1 : 1)];
	}

	protected int getNextSpacePosition(int pos, boolean left) {
		int increment = left ? -1 : 1;

		if (left)
			pos--;

		// move past any whitespace
		while (pos >= 0 && pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c))
				pos += increment;
			else
				break;
		}

		return left ? pos + 1 : pos;
	}

	protected void copyToClipboard() {
		if (anchorPos == -1 || anchorPos == caretPos)
			return;

		String selectedText = text.substring(caretPos > anchorPos ? anchorPos : caretPos,
				caretPos > anchorPos ? caretPos : anchorPos);
		clipboardManager.copy(selectedText);
	}

	protected boolean pasteFromClipboard() {
		String clipboard = clipboardManager.paste();
		if (clipboard == null)
			return false;

		if (!multiline) {
			int newlinePos = clipboard.indexOf('\n');
			int returnPos = clipboard.indexOf('\r');
			if (newlinePos != -1)
				newlinePos = returnPos != -1 && returnPos < newlinePos ? returnPos : newlinePos;
			else if (returnPos != -1)
				newlinePos = returnPos;
			if (newlinePos != -1)
				clipboard = clipboard.substring(0, newlinePos);
		}

		// paste clipboard string at current caret position
		deleteSelection();
		text.insert(caretPos, clipboard);
		caretPos += clipboard.length();

		return true;
	}

	protected void finishEdit(boolean cancel, boolean notify) {
		if (notify)
			client.handleTextEditChangeOccurring(glyph);

		// remove glyph from edit mode
		glyph.textEditFinished(cancel ? originalText : text.toString(), cancel);

		if (notify)
			client.handleTextEditFinished(glyph);

		cancelEdit();
	}

}
