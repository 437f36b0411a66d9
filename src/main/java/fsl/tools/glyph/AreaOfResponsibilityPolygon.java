/*
 * Closed, solid-bordered polygon whose color ties it to a responsible office. Setting a color
 * derives the fill and looks up the responsible identifier for that color. Painting writes that
 * identifier at the center of the shape's bounds. Reset does the reverse lookup, from the
 * polygon's own identifier to a color, and feeds the result back through setColor.
 */
package fsl.tools.glyph;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * Polygon defining an area of responsibility. Setting its color also sets the fill color
 * to a half-transparent version of that color.
 *
 * <p>
 * Also has the logic for getting the identifier for the responsible office associated
 * with the color. Those identifiers are looked up in ApplicationEnvironment.
 * </p>
 *
 */
public class AreaOfResponsibilityPolygon extends NodePath {
    protected static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    public static final String WFO_IDENTIFIER = "wfoIdentifier";

    protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet.of(EditingAction.COLOR, EditingAction.RESET);

    /**
     * The identifier of the AreaOfResponsibility this polygon defines.
     */
    protected String identifier;

    /**
     * The identifier of the AreaOfResponsibility to whom the identifier (above) is responsible.
     */
    protected String responsibleIdentifier;

    public AreaOfResponsibilityPolygon(HashMap<String, Object> map, HashMap<String, ConfigAction> properties) {
        super(map, properties);

        frame = ALL_FRAMES;
        // Both colors stay null until setColor runs, and responsibleIdentifier is null too, so no
        // label is painted before then.
        fillColor = null;
        color = null;
        style = LineStyle.SOLID;
        thickness = 1;
        border = true;
        closed = true;
        fillPattern = FillType.SOLID;
        // The cast fails with ClassCastException if the map holds a non-String under this key; if
        // the key is absent, identifier stays null.
        identifier = (String) map.get(WFO_IDENTIFIER);
    }

    @Override
    public boolean equals(Object o) {
        // Adds a type check to the superclass comparison, so an otherwise equal path of another
        // class is not equal.
        return super.equals(o) && o instanceof AreaOfResponsibilityPolygon;
    }

    @Override
    public void paint(Graphics graphics, CoordConverter converter, DisplayProperties properties,
                           EditVisualCues visualCues, Color clr) {
        super.paint(graphics, converter, properties, visualCues, clr);
        // The label is drawn only when an office was found for the color, no override color was
        // passed and there is a shape to measure.
        if (responsibleIdentifier != null && clr == null && drawingShape != null) {

            Rectangle bounds = drawingShape.getBounds();
            // Center of the bounding box: x 100 and width 50 give p.x 125. For a concave shape
            // this point can fall outside the polygon.
            Point p = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
            graphics.setColor(properties.transform(color));
            graphics.setFont(FONT);

            if (graphics instanceof TextAligningGraphics) {
                ((TextAligningGraphics) graphics).setTextAlignment(TextAligningGraphics.TextAlignment.CENTER);
                graphics.drawString(responsibleIdentifier, p.x, p.y);
            } else {
                FontMetrics fontMetrics = graphics.getFontMetrics(FONT);
                // Shifts left by half the text width and puts the baseline at center plus ascent
                // minus half the text height; ascent 10 and descent 2 put the baseline at p.y + 4,
                // so the text straddles p.y.
                graphics.drawString(responsibleIdentifier, p.x - fontMetrics.stringWidth(responsibleIdentifier) / 2,
                        p.y + fontMetrics.getMaxAscent() - (fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent()) / 2);
            }
        }
    }

    @Override
    public void setColor(Color clr) {
        super.setColor(clr);
        // Alpha 128 of 255. clr must not be null, because its components are read.
        fillColor = new Color(clr.getRed(), clr.getGreen(), clr.getBlue(), 128);
        // Recomputed on every color change, so the painted label follows the current color.
        responsibleIdentifier =
                ApplicationEnvironment.getApplicationEnvironment().getAreaOfResponsibilityIdentifierForColor(clr);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getResponsibleIdentifier() {
        return responsibleIdentifier;
    }

    public void reset() {
        Color c =  ApplicationEnvironment.getApplicationEnvironment().getAreaOfResponsibilityColorForIdentifier(identifier);
        // If no color is registered for this identifier, the current color and label are kept.
        if (c != null) {
            setColor(c);
        }
    }

    @Override
    public boolean startEdit(EditingAction action, ConfigAction triggeringAction, MouseEvent event,
                             Graphics graphics, CoordConverter converter) {
        if (action == EditingAction.RESET) {
            reset();
            return false;
        }
        return super.startEdit(action, triggeringAction, event, graphics, converter);
    }

    @Override
    protected Set<EditingAction> getValidEditingActions() {
        return ALLOWABLE_EDITS;
    }

    @Override
    protected ConfigAction getConfiguredEditingAction(EditingAction editingAction, ConfigAction baseAction, Point point,
                                                      Graphics graphics, CoordConverter converter, boolean withoutPoint) {
        if (editingAction == EditingAction.RESET) {
            // Reset has no value to preset, so the base action is returned unchanged.
            return baseAction;
        } else {
            return super.getConfiguredEditingAction(editingAction, baseAction, point, graphics, converter, withoutPoint);
        }
    }
}
