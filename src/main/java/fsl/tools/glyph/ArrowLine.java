/*
 * Straight line that ends in an arrowhead adornment, with SIZE added to the line's allowed edits.
 * A size change and an endpoint move both discard all adornments. Each then builds a new arrowhead
 * from the current color and size and flushes the display coordinates.
 */
package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * <p>
 * A Line with an ArrowAdornment that is rebuilt whenever either end point of the line is moved.
 * </p>
 */
public class ArrowLine extends Line {
    protected static final EnumSet<EditingAction> ALLOWABLE_EDITS;
    static {
        // A copy of Line's set, so adding SIZE does not change the set that plain lines use.
        ALLOWABLE_EDITS = EnumSet.copyOf(Line.ALLOWABLE_EDITS);
        ALLOWABLE_EDITS.add(Glyph.EditingAction.SIZE);
    }

    protected Size size;

    public ArrowLine(HashMap<String, Object> map, HashMap<String, ConfigAction> properties) {
        super(map, properties);

        size = getSize("size", properties);
        // The head angle is PI/3 and its length is 20 times the multiplier, so a multiplier of 0.5
        // gives 10.
        addAdornment(new ArrowAdornment(this, color, true, Math.PI / 3,
                20. * size.getMultiplier()));
    }

    @Override
    public boolean startEdit(EditingAction action, ConfigAction triggeringAction, MouseEvent event,
                             Graphics graphics, CoordConverter converter) {
        if (action == EditingAction.SIZE) {
            // Applied at once from the ChoiceAction value; it returns false without going to the
            // superclass.
            setSize(Size.typeFor(((ChoiceAction) triggeringAction).getValue()));
            return false;
        }
        return super.startEdit(action, triggeringAction, event, graphics, converter);
    }

    @Override
    public void finishEdit(MouseEvent event, Graphics graphics, CoordConverter converter) {
        if (editType == EditType.MOVE_LOC_1 || editType == EditType.MOVE_LOC_2) {
            // The superclass finishes the move first, so the new arrowhead is built after the
            // endpoints are updated.
            super.finishEdit(event, graphics, converter);
            removeAllAdornments();
            Adornment a = new ArrowAdornment(this, color, true, Math.PI / 3,
                    20. * size.getMultiplier());
            addAdornment(a);
            flushDisplayCoordinates();
        } else {
            // Other edit types leave the existing adornments as they are.
            super.finishEdit(event, graphics, converter);
        }
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
        removeAllAdornments();
        addAdornment(new ArrowAdornment(this, color, true, Math.PI / 3,
                20. * size.getMultiplier()));
        flushDisplayCoordinates();
    }

    @Override
    protected Set<EditingAction> getValidEditingActions() {
        return ALLOWABLE_EDITS;
    }

    @Override
    protected ConfigAction getConfiguredEditingAction(EditingAction editingAction, ConfigAction baseAction, Point point,
                                                      Graphics graphics, CoordConverter converter, boolean withoutPoint) {
        if (editingAction == EditingAction.SIZE) {
            // The cloned action is preset to the current size identifier, which leaves the shared
            // base action unchanged.
            ChoiceAction action = (ChoiceAction) baseAction.clone();
            action.setValue(size.getIdentifier());
            return action;
        } else {
            return super.getConfiguredEditingAction(editingAction, baseAction, point, graphics, converter, withoutPoint);
        }
    }
}
