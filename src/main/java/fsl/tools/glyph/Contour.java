/*
 * Contour is a freehand path that carries text labels placed at fractions along its length, and
 * all its labels share one text value, color and font. The constructor builds labels from
 * attribute fractions. When creation finishes, edit() smooths the path, spreads labels evenly if a
 * spacing is set, and starts a text edit at once. Each later edit follows the same sequence:
 * startEdit() sets editType, edit() routes mouse events by that type, and finishEdit() or
 * textEditFinished() resets it. During a text edit, the shared TextEdit holds caret, anchor and
 * layout state, a refresh timer toggles the caret color, and the text editor calls back through
 * textChangeOccurred() and textEditFinished().
 */
package fsl.tools.glyph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * Implements a contour glyph.
 *
 */
public class Contour extends FreehandPath implements TimerRefreshableGlyph, TextEditableGlyph {

    /**
     * Attribute key whose double[] value lists label positions as fractions along the path, read
     * by getLabelFractions.
     */
    public static final String LABEL_FRACTIONS = "labelFractions";

    protected static final EnumSet<Glyph.EditingAction> ALLOWABLE_EDITS = EnumSet
            .of(Glyph.EditingAction.INSERT_LABEL, Glyph.EditingAction.MOVE_LABEL,
                    Glyph.EditingAction.DELETE_LABEL, Glyph.EditingAction.CHANGE_TEXT,
                    Glyph.EditingAction.TEXT_MENU, Glyph.EditingAction.LABEL_COLOR,
                    Glyph.EditingAction.LABEL_FONT_NAME,
                    Glyph.EditingAction.LABEL_FONT_POINT_SIZE,
                    Glyph.EditingAction.CONTOUR_LABEL_MENU);
    static {
        // Adds the open freehand path edits to the label edits, so getValidEditingActions reports
        // both sets.
        ALLOWABLE_EDITS.addAll(FreehandPath.ALLOWABLE_EDITS_OPEN);
    }

    /**
     * Shared by every contour: textEditFinished stores the last committed text here, and getText
     * falls back to it, so a new contour without a "text" attribute starts with that text.
     */
    protected static String lastLabelText = "";

    /**
     * The one text shown by every label adornment; any change to it is pushed to each label.
     */
    protected String value;
    protected Color labelColor;
    protected Font labelFont;
    /**
     * Path length between automatically placed labels when creation finishes; 0 means no labels
     * are placed and no text edit starts.
     */
    protected int betweenLabels;
    protected short labelDGMFont;
    /**
     * Label being dragged while editType is MOVE_LABEL, found in startEdit by matching its
     * fraction.
     */
    protected LabelAdornment movingLabel;
    /**
     * Offset from the label's point on the path to the grab point, subtracted while dragging so
     * the label keeps its position relative to the cursor.
     */
    protected Dimension moveLabelOffset;

    /**
     * Label whose text is being edited; set when a text edit starts and cleared in finishEdit or
     * textEditFinished.
     */
    protected LabelAdornment editingLabel;

    /**
     * These three helpers are created on the first text edit and never copied: clone resets them.
     */
    protected transient TriggerProvider triggerProvider = null;
    protected transient TextEdit edit = null;
    protected transient GlyphTextEditor textEditor = null;

    /**
     * Returns the spacing, clamped at zero, so -5 becomes 0; a missing or non-Integer value also
     * gives 0.
     */
    protected static int getSpaceBetweenLabels(HashMap<String, Object> attributes) {
        Object o = attributes.get("spaceBetweenLabels");
        if (o != null && o instanceof Integer) {
            int i = ((Integer) o).intValue();
            if (i < 0)
                i = 0;
            return i;
        } else
            return 0;
    }

    /**
     * Returns null when the attribute is missing or not a double[], and in that case the
     * constructor adds no labels.
     */
    protected static double[] getLabelFractions(HashMap<String, Object> attributes) {
        Object o = attributes.get(LABEL_FRACTIONS);
        if (o != null && o instanceof double[]) {
            return (double[]) o;
        } else
            return null;
    }

    /**
     * Falls back to lastLabelText when the map has no String under "text".
     */
    protected static String getText(HashMap<String, Object> attributes) {
        Object o = attributes.get("text");
        if (o != null && o instanceof String) {
            return (String) o;
        } else
            return lastLabelText;
    }

    /**
     * Gives 10 when no choice action exists; otherwise passes 4 and Integer.MAX_VALUE as bounds
     * and 10 as fallback to convertStringToInteger.
     */
    protected static int getFontPointSize(String paramName, HashMap<String, ConfigAction> actions) {
        ChoiceAction choiceAction = getChoiceAction(paramName, actions);
        if (choiceAction == null)
            return 10;
        return convertStringToInteger(choiceAction.getValue(), 4, Integer.MAX_VALUE, 10);
    }
    /**
     * Creates an contour object.
     *
     * @param attributes a map containing the attribute data for this contour.
     */
    @SuppressWarnings("unchecked")
    public Contour(HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions) {
        super(attributes, actions);
        betweenLabels = getSpaceBetweenLabels(attributes);
        // A contour has no fill color.
        fillColor = null;

        labelColor = getColor("labelColor", actions, Color.white);
        String ln = getFontFamily("labelFontName", actions);
        labelFont = new Font(ln, Font.PLAIN, getFontPointSize("labelFontPointSize",
                actions));

        double[] fractions = getLabelFractions(attributes);

        value = getText(attributes);
        // One label is added per stored fraction, each using the same text, color and font.
        if (fractions != null) {
            for (int i = 0; i < fractions.length; i++) {
                addAdornment(new LabelAdornment(this, fractions[i], labelColor, labelFont,
                        value, labelDGMFont));
            }
        }
    }

    public Object clone() {
        Contour newContour = null;
        try {
            newContour = (Contour) super.clone();
            // The copy drops the transient editing helpers, so it does not share the original's
            // timer provider, TextEdit or editor and builds its own on its next text edit.
            newContour.triggerProvider = null;
            newContour.edit = null;
            newContour.textEditor = null;
        } catch (Exception e) {
            ApplicationEnvironment.getApplicationEnvironment().logBug("Clone error.", e);
        }
        return newContour;
    }

    public boolean startEdit(EditingAction action, ConfigAction configAction, MouseEvent event,
            Graphics g, CoordConverter tx) {
        // Inserting is finished in one step: a label goes at the path fraction nearest the click,
        // and -1 means the click missed the path. Returning false means no further mouse events
        // are wanted.
        if (action == Glyph.EditingAction.INSERT_LABEL) {
            double fraction = getFractionAtPointAlong(new Point(event.getX(), event.getY()), g,
                    tx);
            if (fraction != -1.0) {
                addAdornment(new LabelAdornment(this, fraction, labelColor, labelFont, value,
                        labelDGMFont));
                flushDisplayCoordinates();
            }
            return false;
        } else if (action == Glyph.EditingAction.MOVE_LABEL) {
            // A move starts only on a button-1 release over a label. Returning true keeps routing
            // events to edit() under MOVE_LABEL.
            if (event.getType() == MouseEvent.Type.RELEASE && event.getButton() == 1) {
                double fraction = getLabelFractionAtPoint(g, new Point(event.getX(), event.getY()),
                        tx);
                if (fraction == -1.0)
                    return false;
                mapToDisplayCoordinates(g, tx);
                editType = Glyph.EditType.MOVE_LABEL;
                for (int i = 0; i < adornments.size(); i++) {
                    // Each adornment is cast to LabelAdornment, so every adornment must be a
                    // label. The first label whose fraction equals the hit fraction is chosen.
                    if (((LabelAdornment) adornments.get(i)).getFraction() == fraction) {
                        movingLabel = (LabelAdornment) adornments.get(i);
                        break;
                    }
                }
                Point labelPoint = getPointAtFractionAlong(fraction, g, tx);
                // Example: a click at (105,52) on a label anchored at (100,50) gives an offset of
                // (5,2).
                moveLabelOffset = new Dimension(event.getX() - labelPoint.x, event.getY()
                        - labelPoint.y);
                return true;
            } else
                return false;
        } else if (action == Glyph.EditingAction.DELETE_LABEL) {
            mapToDisplayCoordinates(g, tx);
            // Removes the first label whose fraction matches the label under the click; the result
            // is always false, since deletion needs no further events.
            double fraction = getLabelFractionAtPoint(g, new Point(event.getX(), event.getY()), tx);
            if (fraction != -1.0) {
                for (int i = 0; i < adornments.size(); i++) {
                    if (((LabelAdornment) adornments.get(i)).getFraction() == fraction) {
                        adornments.remove(i);
                        flushDisplayCoordinates();
                        return false;
                    }
                }
                return false;
            } else
                return false;
        } else if (action == Glyph.EditingAction.CHANGE_TEXT) {
            mapToDisplayCoordinates(g, tx);
            // Editing text requires at least one label; with none, a problem is logged and the
            // edit does not start.
            if (adornments.size() == 0) {
                ApplicationEnvironment.getApplicationEnvironment().logProblem(
                        "No label exists to edit in contour!");
                return false;
            }
            double fraction = getFractionAtPointAlong(new Point(event.getX(), event.getY()), g, tx);
            // The label whose fraction is closest to the click's fraction gets the edit. Example:
            // a click at 0.4 with labels at 0.25 and 0.75 gives gaps 0.15 and 0.35, so the label
            // at 0.25 is chosen. Starting d at 2 lets any gap below 2 win.
            double d = 2;
            for (int i = 0; i < adornments.size(); i++) {
                double dFrac = Math.abs(((LabelAdornment) adornments.get(i)).getFraction()
                        - fraction);
                if (dFrac < d) {
                    d = dFrac;
                    editingLabel = (LabelAdornment) adornments.get(i);
                }
            }
            editType = Glyph.EditType.CHANGE_TEXT;
            if (edit == null) {
                edit = new TextEdit();
            }
            if (textEditor == null) {
                textEditor = GlyphTextEditor.getGlyphTextEditor();
            }
            edit.caretInTextColor = true;
            editingLabel.startTextEdit(edit, textEditor);
            if (triggerProvider == null) {
                triggerProvider = ApplicationEnvironment.getApplicationEnvironment()
                        .getTimerTriggerProvider();
            }
            // Starts the caret refresh timer with 500 and hands the current value to the editor;
            // returning true keeps mouse events flowing to edit() under CHANGE_TEXT.
            triggerProvider.startRefreshTimer(this, 500);
            textEditor.startEdit(this, value, false);
            return true;
        } else if (action == Glyph.EditingAction.LABEL_COLOR) {
            // configAction must be a ChoiceAction whose value is an RGB string.
            Color newColor = convertRGBStringToColor(((ChoiceAction) configAction).getValue());
            setLabelColor(newColor);
            return false;
        } else if (action == Glyph.EditingAction.LABEL_FONT_NAME) {
            // Changing the family keeps the current size; style 0 is plain.
            Font newFont = new Font(((ChoiceAction) configAction).getValue(), 0,
                    labelFont.getSize());
            setLabelFont(newFont);
            return false;
        } else if (action == Glyph.EditingAction.LABEL_FONT_POINT_SIZE) {
            Font newFont = new Font(labelFont.getFamily(), 0, convertStringToInteger(
                    ((ChoiceAction) configAction).getValue(), 4, Integer.MAX_VALUE, 10));
            setLabelFont(newFont);
            return false;
        }
        // Path editing actions are left to FreehandPath.
        return super.startEdit(action, configAction, event, g, tx);
    }

    public boolean edit(MouseEvent event, Graphics g, CoordConverter tx) {
        if (editType == Glyph.EditType.FINISH_CREATION) {
            // While processEventDuringCreation returns true, drawing continues and the path is not
            // yet finished.
            if (processEventDuringCreation(event, g, tx))
                return true;
            smooth(g, tx);
            if (betweenLabels != 0) {
                // Label count is the rounded length divided by the spacing, with at least one
                // label. Example: length 250 and spacing 100 give (250.5)/100 = 2 labels, interval
                // 0.5, at fractions 0.25 and 0.75. A path shorter than the spacing gets one label
                // at 0.5.
                int numLabels = (int) ((getLength(g, tx) + 0.5) / betweenLabels);
                if (numLabels < 1)
                    numLabels = 1;
                double interval = 1.0 / numLabels;
                for (int i = 0; i < numLabels; i++) {
                    LabelAdornment label = new LabelAdornment(this, interval * (i + 1) - interval
                            / 2.0, labelColor, labelFont, value, labelDGMFont);
                    // The first label placed receives the caret; the others show the same shared
                    // value.
                    if (i == 0)
                        editingLabel = label;
                    addAdornment(label);
                }
                editType = Glyph.EditType.CHANGE_TEXT;
                if (edit == null) {
                    edit = new TextEdit();
                }
                if (textEditor == null) {
                    textEditor = GlyphTextEditor.getGlyphTextEditor();
                }
                edit.caretInTextColor = true;
                editingLabel.startTextEdit(edit, textEditor);
                if (triggerProvider == null) {
                    triggerProvider = ApplicationEnvironment.getApplicationEnvironment()
                            .getTimerTriggerProvider();
                }
                triggerProvider.startRefreshTimer(this, 500);
                textEditor.startEdit(this, value, false);
                return true;
            } else {
                finishEdit(event, g, tx);
                return false;
            }
        } else if (editType == Glyph.EditType.CHANGE_TEXT) {
            // Other event types are ignored, and returning true keeps the text edit going.
            if (event.getType() != MouseEvent.Type.PRESS
                    && event.getType() != MouseEvent.Type.DOUBLECLICK
                    && event.getType() != MouseEvent.Type.RELEASE
                    && event.getType() != MouseEvent.Type.MOVE) {
                return true;
            }

            // The layout is null until the label lays out its text again after a change, so hit
            // testing must wait.
            if (edit.textLayout == null) {
                ApplicationEnvironment.getApplicationEnvironment().logVerbose(
                        "Cannot process mouse event during edit.");
                return true;
            }

            Point point = new Point(event.getX(), event.getY());
            // Presses, releases and double clicks outside the label go to the editor with caret
            // -1; moves are always hit tested.
            if (event.getType() != MouseEvent.Type.MOVE
                    && !editingLabel.getBoundingShape(g, tx).contains(point)) {
                return textEditor.respondToMouseEvent(event.getType(), -1);
            }
            // The point is rotated into the label text's frame before hit testing, and the
            // insertion index is clamped to the text length.
            Point truePoint = edit.getRotatedLocation(point);

            int cp = edit.textLayout[0].hitTestChar(truePoint.x, truePoint.y).getInsertionIndex();

            if (cp > value.length()) {
                cp = value.length();
            }
            return textEditor.respondToMouseEvent(event.getType(), cp);
        } else if (editType == Glyph.EditType.MOVE_LABEL) {
            // Only moves and button-1 releases reposition the label; other events are ignored
            // while the drag continues.
            if (event.getType() != MouseEvent.Type.MOVE
                    && (event.getType() != MouseEvent.Type.RELEASE || event.getButton() != 1))
                return true;
            Point point = new Point(event.getX(), event.getY());
            Point newPoint = new Point(point.x - moveLabelOffset.width, point.y
                    - moveLabelOffset.height);
            Point nearestPoint = new Point();
            // If no nearest path point is found, the drag returns false without moving the label.
            if (findNearestPoint(newPoint, nearestPoint) == -1)
                return false;
            double fraction = getFractionAtPointAlong(nearestPoint, g, tx);
            movingLabel.setFraction(fraction);
            // Widens the glyph bounds to cover the label at its new fraction, plus one unit on
            // each side.
            boundingRect.union(getAdornmentBoundingRectangle(g, tx));
            boundingRect.grow(1, 1);
            // The release ends the drag through finishEdit; moves keep it going.
            if (event.getType() == MouseEvent.Type.RELEASE) {
                finishEdit(event, g, tx);
                return false;
            } else
                return true;
        } else
            return super.edit(event, g, tx);
    }

    public void finishEdit(MouseEvent event, Graphics g, CoordConverter tx) {
        if (editType == Glyph.EditType.CHANGE_TEXT) {
            // Cancelling a text edit stops the caret timer, clears the caret and layout, and ends
            // the editor's session. The value keeps whatever textChangeOccurred last set.
            triggerProvider.stopRefreshTimer(this);
            edit.caretPos = -1;
            editType = Glyph.EditType.NONE;
            textEditor.cancelEdit();
            editingLabel.finishTextEdit();
            editingLabel = null;
            edit.textLayout = null;
            mapToDisplayCoordinates(g, tx);
        } else {
            super.finishEdit(event, g, tx);
        }
    }

    public int getCursorForCurrentEdit() {
        if (editType == Glyph.EditType.MOVE_LABEL)
            return Cursor.HAND_CURSOR;
        else if (editType == Glyph.EditType.CHANGE_TEXT)
            return Cursor.TEXT_CURSOR;
        else
            return super.getCursorForCurrentEdit();
    }

    public void timerTriggeredRefresh() {
        // Each timer tick flips the caret color, which makes the caret blink.
        edit.caretInTextColor = !edit.caretInTextColor;
    }

    public TextEdit getTextEditData() {
        return edit;
    }

    /**
     * Called when the text has changed during an edit.
     *
     * @param newText
     *        The new text for the glyph.
     * @param cp
     *        The new caret position.
     * @param ap
     *        The new anchor position. If ap is equal to cp then there is no selected text.
     */
    public void textChangeOccurred(String newText, int cp, int ap) {
        // The layout is dropped only when the text really changed, so a caret-only update keeps
        // the layout that edit() uses for hit testing.
        if (!value.equals(newText))
            edit.textLayout = null;
        value = newText;
        // Every label is updated, keeping all labels on the shared text.
        Adornment[] children = getAdornments();
        for (int i = 0; i < children.length; i++) {
            ((LabelAdornment) children[i]).setText(newText);
        }
        edit.caretPos = cp;
        edit.anchorPos = ap;
        flushDisplayCoordinates();
    }

    /**
     * Called when the editing of the text is finished. Any further mouse events will be directed
     * elsewhere. The text editor has cleared all temporary state from the glyph. The glyph should
     * take any steps necessary to finish up the text edit.
     *
     * @param newText
     *        The new text that should be used by the glyph.
     * @param finishedSuccessfully
     *        True if the text was entered successfully; false if it was cancelled.
     */
    public void textEditFinished(String newText, boolean finishedSuccessfully) {
        // Commits the text to all labels and to lastLabelText whatever finishedSuccessfully says,
        // then clears the edit state the same way finishEdit does.
        value = newText;
        Adornment[] children = getAdornments();
        for (int i = 0; i < children.length; i++) {
            ((LabelAdornment) children[i]).setText(newText);
        }
        triggerProvider.stopRefreshTimer(this);
        edit.anchorPos = edit.caretPos = -1;
        editType = Glyph.EditType.NONE;
        editingLabel.finishTextEdit();
        editingLabel = null;
        edit.textLayout = null;
        lastLabelText = newText;
        flushDisplayCoordinates();
    }

    public void setColor(Color color) {
        super.setColor(color);
        // Keep the labels in the label color rather than the new line color.
        for (int i = 0; i < adornments.size(); i++)
            ((Adornment) adornments.get(i)).setColor(labelColor);
        // Drops the cached image so it is rebuilt with the new colors.
        cachedImageAndOffset = null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String newValue) {
        // Unlike textEditFinished, this does not change lastLabelText.
        value = newValue;
        for (int i = 0; i < adornments.size(); i++) {
            ((LabelAdornment) adornments.get(i)).setText(newValue);
        }
        cachedImageAndOffset = null;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    /**
     * Recolors every existing label; labels added later take labelColor too.
     */
    public void setLabelColor(Color newColor) {
        labelColor = newColor;
        for (int i = 0; i < adornments.size(); i++)
            ((Adornment) adornments.get(i)).setColor(labelColor);
        cachedImageAndOffset = null;
    }

    public Font getLabelFont() {
        return labelFont;
    }

    /**
     * Sets the font on every label and flushes display coordinates, because label bounds depend on
     * the font.
     */
    public void setLabelFont(Font newFont) {
        labelFont = newFont;
        for (int i = 0; i < adornments.size(); i++)
            ((LabelAdornment) adornments.get(i)).setFont(newFont);
        flushDisplayCoordinates();
    }

    public void setLabelFont(Font newFont, short dgmFont) {
        labelFont = newFont;
        for (int i = 0; i < adornments.size(); i++)
            ((LabelAdornment) adornments.get(i)).setFont(newFont);
        flushDisplayCoordinates();
    }

    protected Set<EditingAction> getValidEditingActions() {
        // The static set that combines the label edits with the open freehand path edits.
        return ALLOWABLE_EDITS;
    }

    protected ConfigAction getConfiguredEditingAction(EditingAction action, ConfigAction exAction,
            Point cursorLocation, Graphics g, CoordConverter tx, boolean withoutPoint) {
        // Decides which menu actions to offer at the cursor. Insert is offered only off a label,
        // and move or delete only over a label. The choice actions are cloned and preset to the
        // current label settings, so the menu shows them.
        switch (action) {
        case INSERT_LABEL:
            if (withoutPoint || cursorLocation == null)
                return null;
            if (getLabelFractionAtPoint(g, cursorLocation, tx) == -1.0)
                return exAction;
            else
                return null;

        case MOVE_LABEL:
        case DELETE_LABEL:
            if (withoutPoint || cursorLocation == null)
                return null;
            if (getLabelFractionAtPoint(g, cursorLocation, tx) != -1.0)
                return exAction;
            else
                return null;

        case CHANGE_TEXT:
            if (withoutPoint)
                return null;
            else
                return exAction;

        case LABEL_COLOR:
            ChoiceAction choice = (ChoiceAction) exAction.clone();
            choice.setValue(convertColorToRGBString(labelColor));
            return choice;
        case LABEL_FONT_NAME:
            choice = (ChoiceAction) exAction.clone();
            // An unavailable font family is shown as "SansSerif".
            choice.setValue(ApplicationEnvironment.getApplicationEnvironment().doesFontFamilyExist(
                    labelFont.getFamily()) ? labelFont.getFamily() : "SansSerif");
            return choice;
        case LABEL_FONT_POINT_SIZE:
            choice = (ChoiceAction) exAction.clone();
            choice.setValue(Integer.toString(labelFont.getSize()));
            return choice;
        case TEXT_MENU:
        case CONTOUR_LABEL_MENU:
            return exAction;

        default:
            return super.getConfiguredEditingAction(action, exAction, cursorLocation, g, tx,
                    withoutPoint);
        }
    }

    protected double getLabelFractionAtPoint(Graphics g, Point point, CoordConverter tx) {
        // Maps to display coordinates first so label bounds are current, then returns the fraction
        // of the first label containing the point, or -1 when there is none.
        mapToDisplayCoordinates(g, tx);
        for (int i = 0; i < adornments.size(); i++) {
            LabelAdornment adornment = (LabelAdornment) adornments.get(i);
            if (adornment.getBoundingShape(g, tx).contains(point)) {
                return adornment.getFraction();
            }
        }
        return -1.0;
    }

    protected int getPaintingMode() {
        return 1;
    }
}
