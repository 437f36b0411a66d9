/*
 * Draws wind as a barb: a staff from the glyph's pixel location, pointing along the orientation,
 * with triangular pennants, full lines and an optional half line, or as a small circle when speed
 * is below 3. The speed comes from a "speed" choice action, both at construction and whenever a
 * SPEED edit arrives. mapToDisplayCoordinates builds the pixel geometry (pixelCoords, the bounding
 * rectangle and several stroked shapes) and caches it; it rebuilds only while boundingRect is
 * null. Painting, hit testing, the DGM exports and the KML export all call it first and then read
 * those caches. Any change to speed, orientation or node position must end in
 * flushDisplayCoordinates so the next call rebuilds them.
 */
package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A glyph depicting wind speed and direction as a wind barb, or as a circle
 * for calm winds.
 * 
 */

public class WindBarb extends ScalableSymbol
{
	/**
	 * Speed that selects the barb form; below 3 the glyph is drawn as a calm circle. It is rounded
	 * to the nearest 5 before projections are counted.
	 */
	protected int speed;

	/**
	 * Wide round-capped stroke; its outline around the barb path forms the selection halo that
	 * paint fills when a highlight color is given.
	 */
	protected static final BasicStroke SELECTION_STROKER = new BasicStroke(
			7.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/**
	 * Base staff length in unscaled pixels, grown when the projections need more room and then
	 * multiplied by size. One eighth of it is also the calm circle radius.
	 */
	protected static final int STAFF_LENGTH = 40;

	/**
	 * Unscaled length of a full line or pennant away from the staff; the half line uses half of it
	 * after scaling.
	 */
	protected static final int PROJECTION_LENGTH = 20;

	/**
	 * Unscaled spacing between successive projections along the staff; each pennant takes one and
	 * a half of these.
	 */
	protected static final int PROJECTION_INTERVAL = 7;

	/**
	 * Cosines of 0, 30, 60 and 90 degrees; read backwards they are the sines, so the DGM exports
	 * build circle points at 30 degree steps from this one quarter table.
	 */
	protected static final double[] CIRCLE_COORDS = { 1, 0.866025403784, .5,
			0 };

	/**
	 * Cached pixel bounds of the drawn glyph plus a margin; null means every cache below must be
	 * rebuilt by mapToDisplayCoordinates.
	 */
	protected transient Rectangle boundingRect = null;

	/**
	 * Pixel geometry indexed [element][0 for x, 1 for y][point]. Element 0 is the staff, start
	 * then end, followed by one 3-point triangle per pennant, then the 2-point full lines, then an
	 * optional 2-point half line. Null for a calm circle.
	 */
	protected transient int[][][] pixelCoords = null;

	/**
	 * Staff length in pixels after scaling by size, set when the barb geometry is built.
	 */
	protected transient int staffLength = 0;

	/**
	 * Hit-test shape: a 7 pixel stroke around the barb path, or a circle 3 pixels larger than the
	 * calm circle.
	 */
	protected transient Shape boundingShape = null;

	/**
	 * Outline that paint draws: the barb path stroked 1 pixel wide, or the calm circle.
	 */
	protected transient Shape drawingShape = null;

	/**
	 * Filled pennant triangles; stays null when there are no pennants or the glyph is calm.
	 */
	protected transient Shape solidShape = null;

	/**
	 * Area that paint fills with the highlight color, clipped so it shows only outside the drawn
	 * glyph.
	 */
	protected transient Shape selectionShape = null;

	/**
	 * Node-edit circles at both staff ends; paint creates them lazily, and they are dropped
	 * whenever the geometry or the edit mode changes.
	 */
	protected transient ArrayList<VisualCue> visualCues = null;

	/**
	 * Copy of the parent's set, so the changes in the static block below stay local to this class.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet
			.copyOf(ScalableSymbol.ALLOWABLE_EDITS);
	/**
	 * Barbs take their direction from the staff, so latitude-based orientation is removed, while
	 * dragging a staff end and changing speed are added.
	 */
	static
	{
		ALLOWABLE_EDITS.remove(EditingAction.ORIENTED_ALONG_LATITUDE);
		ALLOWABLE_EDITS.add(EditingAction.MOVE_NODE);
		ALLOWABLE_EDITS.add(EditingAction.SPEED);
	}

	/**
	 * Returns the speed represented by the ChoiceAction from a 'speed' action
	 * found in configActions. If no such action is found 0 is returned.
	 * 
	 * @param name
	 * @param configActions
	 * @return
	 */
	protected static int getSpeed(String name,
			HashMap<String, ConfigAction> configActions)
	{
		// The named action is expected to be a choice; a missing one yields a calm speed of 0.
		ChoiceAction action = getChoiceAction(name, configActions);
		if (action == null)
		{
			return 0;
		}

		return getSpeed(action.getValue());
	}

	/**
	 * Returns the speed represented by the string provided. The string may
	 * either be a number, or a description in which the number starts the
	 * String.
	 * 
	 * @param value
	 * @return
	 */
	protected static int getSpeed(String value)
	{
		int speed = 0;
		// Only the text before the first space is parsed, so both "25 knots" and "25" give 25;
		// with no space the whole string is used.
		int extraLoc = value.indexOf(" ");
		if (extraLoc == -1)
		{
			extraLoc = value.length();
		}

		try
		{
			speed = Integer.parseInt(value.substring(0, extraLoc));
		}
		catch (Exception exception)
		{
			// possibly an unknown choice, or something not a number.
			// it is ok not to worry about it, will depict no windbarb then.
		}

		return speed;
	}

	/**
	 * Returns the String descriptor of a speed based on the choiceAction
	 * provided, specifically it searches the potential values for the first
	 * value which either starts with the speed, or is a number with the
	 * specified speed.
	 * 
	 * @param speed
	 * @param choiceAction
	 * @return
	 */
	protected static String getStringFromSpeed(int speed,
			ChoiceAction choiceAction)
	{
		String speedNum = Integer.toString(speed);
		String speedStr = speedNum + " ";
		for (String potential : choiceAction.getPotentialValues())
		{
			// Requiring an exact match or the number followed by a space keeps speed 15 from
			// matching "150". Given "10 knots" and "15 knots", speed 15 returns "15 knots". Null
			// comes back when nothing matches.
			if (potential.equals(speedNum) || potential.startsWith(speedStr))
			{
				return potential;
			}
		}
		return null;
	}

	/**
	 * Constructs a WindBarb instance.
	 */
	public WindBarb(HashMap<String, Object> attributes,
			HashMap<String, ConfigAction> configActions)
	{
		super(attributes, configActions);
		// Speed is read after the superclass has handled the attributes and config actions.
		speed = getSpeed("speed", configActions);

	}

	// ///////////////////////////////////////////////
	// Public Object contract: equals, hashCode //
	// ///////////////////////////////////////////////
	public boolean equals(Object obj)
	{
		// Two barbs are equal only when the superclass agrees and their speeds match.
		return super.equals(obj) && (obj instanceof WindBarb)
				&& speed == ((WindBarb) obj).speed;
	}

	public int hashCode()
	{
		// Adding in long avoids int overflow before the remainder brings the sum back within int
		// range.
		return (int) ((super.hashCode() + (long) speed) % Integer.MAX_VALUE);
	}

	public Object clone()
	{
		WindBarb glyph = null;
		try
		{
			glyph = (WindBarb) super.clone();
			glyph.speed = speed;
			// The cached pixel geometry is cleared so the copy builds its own on first use instead
			// of sharing arrays and shapes with this barb.
			glyph.pixelCoords = null;
			glyph.boundingRect = null;
			glyph.boundingShape = null;
			glyph.drawingShape = null;
			glyph.solidShape = null;
			glyph.selectionShape = null;
		}
		catch (Exception exception)
		{
			// If cloning fails, the error is logged and null is returned.
			ApplicationEnvironment.getApplicationEnvironment().logBug(
					"Clone error.", exception);
		}
		return glyph;
	}

	// ////////////////////////////////
	// Public Glyph Implementation //
	// ////////////////////////////////

	public void paint(Graphics g, CoordConverter converter,
			DisplayProperties properties, EditVisualCues visualCues, Color color)
	{
		// Geometry must be current before the shapes below are used.
		mapToDisplayCoordinates(g, converter);
		if (color != null)
		{
			// Highlight mode: the bounding rectangle minus the drawn outline and pennants leaves
			// only the surrounding area. Filling the selection shape through that clip draws a
			// halo without covering the barb, and the previous clip is restored afterwards.
			Area exposed = new Area(getBoundingRect(g, converter));
			exposed.subtract(new Area(drawingShape));
			if (solidShape != null)
			{
				exposed.subtract(new Area(solidShape));
			}

			g.setColor(color);
			Shape clip = ((Graphics2D) g).getClip();
			((Graphics2D) g).setClip(exposed);
			((Graphics2D) g).fill(selectionShape);
			((Graphics2D) g).setClip(clip);
		}
		else
		{
			// Normal mode draws in the glyph's own color as mapped by the display properties.
			g.setColor(properties.transform(this.color));

			if (g instanceof LineStylingGraphics)
			{
				// drawingShape is already a stroked outline, so line thickness is forced to 1
				// while drawing it and restored afterwards, keeping the styled graphics from
				// thickening it.
				float thickness = ((LineStylingGraphics) g).getLineThickness();
				((LineStylingGraphics) g).setLineThickness(1.0f);
				((Graphics2D) g).draw(drawingShape);
				((LineStylingGraphics) g).setLineThickness(thickness);
			}
			else
			{
				((Graphics2D) g).draw(drawingShape);
				((Graphics2D) g).fill(drawingShape);
			}

			if (solidShape != null)
			{
				((Graphics2D) g).fill(solidShape);
			}

			// Node cues appear only when no edit is in progress and pixelCoords is set, that is
			// for a barb and not a calm circle.
			if (editType == EditType.NONE
					&& visualCues == EditVisualCues.NODE_EDIT
					&& pixelCoords != null)
			{
				if (this.visualCues == null)
				{
					this.visualCues = new ArrayList<VisualCue>();

					// One cue per staff end. The list is cached in the field, not the parameter of
					// the same name, until something resets it.
					for (int i = 0; i < pixelCoords[0][0].length; i++)
					{
						createVisualCueCircle(pixelCoords[0][0][i],
								pixelCoords[0][1][i],
								VISUAL_CUE_PRIMARY_COLOR,
								VISUAL_CUE_STRONG_HAZE_COLOR,
								VISUAL_CUE_MEDIUM_HAZE_COLOR, 5, false,
								this.visualCues);
					}
				}

				for (VisualCue cue : this.visualCues)
				{
					g.setColor(cue.color);
					((Graphics2D) g).draw(cue.shape);
					if (cue.fill)
					{
						((Graphics2D) g).fill(cue.shape);
					}
				}
			}

			// During a node drag the node being moved is marked. This class's startEdit enters the
			// MOVE_LOC states only for non-calm barbs, where pixelCoords is set.
			if (editType == EditType.MOVE_LOC_1)
			{
				drawActiveEditingPoint(g, pixelCoords[0][0][0],
						pixelCoords[0][1][0]);
			}
			else if (editType == EditType.MOVE_LOC_2)
			{
				drawActiveEditingPoint(g, pixelCoords[0][0][1],
						pixelCoords[0][1][1]);
			}
		}
	}

	public void toDGM(DGMArray dgmArray, Graphics g, CoordConverter converter,
			boolean editAsNew)
	{
		// Coordinates are written relative to an origin set first; absolute addressing at the end
		// clears that origin.
		mapToDisplayCoordinates(g, converter);
		short x, y, fullProjections, coordNum;
		int pointCount;
		// For a new edit the origin is the converted pixel point. Otherwise it is the location's x
		// and y scaled by 60, with y negated, plus 0.5 before the cast to short.
		if (editAsNew)
		{
			Point point = converter.convert(location, false);
			dgmArray.setRelativeAddressing((short) 0, (short) point.x,
					(short) point.y);
		}
		else
		{
			dgmArray
					.setRelativeAddressing(
							(short) 0,
							(short) ((location.getX() * 60.0) + 0.5),
							(short) ((location.getY() * -60.0) + 0.5));
		}

		dgmArray.setLineTexture((short) -1, (short) 0);

		double radius;
		if (pixelCoords == null)
		{
			// Calm circle: the radius is one eighth of the scaled staff length, 5 at size 1. Point
			// coordNum lies at 30 times coordNum degrees, taken from the quarter table with
			// mirrored indexes and sign flips. Below size .7 coordNum steps by 2, giving 6 points
			// 60 degrees apart; otherwise 12 points 30 degrees apart. The extra array slot repeats
			// the first point to close the linked line.
			radius = (STAFF_LENGTH * size) / 8;
			pointCount = (size < .7) ? 7 : 13;
			x = 0;
			y = 0;
			coordNum = 0;
			short[] xPts = new short[pointCount];
			short[] yPts = new short[pointCount];
			for (int i = 0; i < xPts.length - 1; i++)
			{
				// Example: coordNum 4 takes x from index 2 (0.5) and y from index 1 (0.866). x is
				// then negated, giving the point at 120 degrees.
				x = (short) ((radius * CIRCLE_COORDS[(coordNum % 6 > 3) ? 6
						- (coordNum % 6) : coordNum % 6]) + .5);

				y = (short) ((radius * CIRCLE_COORDS[(coordNum % 6 > 3) ? 3
						- (6 - (coordNum % 6)) : 3 - coordNum % 6]) + .5);

				x *= (coordNum > 3 && coordNum < 9) ? -1 : 1;
				y *= (coordNum > 6) ? -1 : 1;
				xPts[i] = x;
				yPts[i] = y;
				coordNum += (size < .7) ? 2
						: 1;
			}
			xPts[xPts.length - 1] = xPts[0];
			yPts[yPts.length - 1] = yPts[0];

			dgmArray.addLinkedVectors((short) xPts.length, xPts, yPts);
		}
		else
		{
			// Same nearest-5 rounding as in mapToDisplayCoordinates, so this counts the pennants
			// that pixelCoords holds: speed 77 rounds to 75, which gives one pennant.
			fullProjections = (short) ((speed + ((speed % 5 > 2) ? 5 - (speed % 5)
					: -(speed % 5))) / 50);
			// One slot pair per 2-point segment (the staff plus the lines), with at least 3 slots
			// because the arrays are reused below for each pennant's three points. Speed 75 has
			// five elements and one pennant, so 8 slots.
			short[] xPts = new short[(((pixelCoords.length - fullProjections) * 2) < 3) ? 3
					: (pixelCoords.length - fullProjections) * 2];
			short[] yPts = new short[(((pixelCoords.length - fullProjections) * 2) < 3) ? 3
					: (pixelCoords.length - fullProjections) * 2];
			pointCount = 0;
			for (int i = 0; i < 2; i++)
			{
				xPts[pointCount] = (short) (pixelCoords[0][0][i] - pixelLoc.x);
				yPts[pointCount++] = (short) (pixelCoords[0][1][i] - pixelLoc.y);
			}

			// Lines follow the pennants in pixelCoords, so they start right after index
			// fullProjections; every point is made relative to pixelLoc.
			for (int i = fullProjections + 1; i < pixelCoords.length; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					xPts[pointCount] = (short) (pixelCoords[i][0][j] - pixelLoc.x);
					yPts[pointCount++] = (short) (pixelCoords[i][1][j] - pixelLoc.y);
				}
			}

			// The segment count is the staff plus all lines, that is elements minus pennants.
			dgmArray.addUnlinkedVectors(
					(short) (pixelCoords.length - fullProjections), xPts, yPts);

			// Each pennant is sent as its own 3-point linked sequence, overwriting the first slots
			// of the reused arrays.
			for (int i = 1; i < fullProjections + 1; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					xPts[j] = (short) (pixelCoords[i][0][j] - pixelLoc.x);
					yPts[j] = (short) (pixelCoords[i][1][j] - pixelLoc.y);
				}

				dgmArray.addLinkedVectors((short) 3, xPts, yPts);
			}
		}
		dgmArray.setAbsoluteAddressing((short) 0);
	}

	/**
	 * Same layout as toDGM, but it also sets line and fill color and sends the calm circle and
	 * each pennant as filled polygons.
	 */
	public void toExtendedDGM(DGMArray dgmArray, Graphics g,
			CoordConverter converter, boolean editAsNew)
	{
		mapToDisplayCoordinates(g, converter);
		short x, y, fullProjections, coordNum;
		int pointCount;

		dgmArray.setColorEx(color);
		dgmArray.setFillColorEx(color);

		if (editAsNew)
		{
			Point point = converter.convert(location, false);
			dgmArray.setRelativeAddressing((short) 0, (short) point.x,
					(short) point.y);
		}
		else
		{
			dgmArray
					.setRelativeAddressing(
							(short) 0,
							(short) ((location.getX() * 60.0) + 0.5),
							(short) ((location.getY() * -60.0) + 0.5));
		}

		dgmArray.setLineTexture((short) -1, (short) 0);

		double radius;
		if (pixelCoords == null)
		{
			radius = (STAFF_LENGTH * size) / 8;
			// A polygon closes itself, so unlike toDGM no repeated first point is stored: 6 or 12
			// points.
			pointCount = (size < .7) ? 6 : 12;
			x = 0;
			y = 0;
			coordNum = 0;
			short[] xPts = new short[pointCount];
			short[] yPts = new short[pointCount];
			for (int i = 0; i < xPts.length; i++)
			{
				x = (short) ((radius * CIRCLE_COORDS[(coordNum % 6 > 3) ? 6
						- (coordNum % 6) : coordNum % 6]) + .5);

				y = (short) ((radius * CIRCLE_COORDS[(coordNum % 6 > 3) ? 3
						- (6 - (coordNum % 6)) : 3 - coordNum % 6]) + .5);

				x *= (coordNum > 3 && coordNum < 9) ? -1 : 1;
				y *= (coordNum > 6) ? -1 : 1;
				xPts[i] = x;
				yPts[i] = y;
				coordNum += (size < .7) ? 2
						: 1;
			}

			dgmArray.addPolygonEx((short) xPts.length, xPts, yPts);
		}
		else
		{
			fullProjections = (short) ((speed + ((speed % 5 > 2) ? 5 - (speed % 5)
					: -(speed % 5))) / 50);
			short[] xPts = new short[(((pixelCoords.length - fullProjections) * 2) < 3) ? 3
					: (pixelCoords.length - fullProjections) * 2];
			short[] yPts = new short[(((pixelCoords.length - fullProjections) * 2) < 3) ? 3
					: (pixelCoords.length - fullProjections) * 2];
			pointCount = 0;
			for (int i = 0; i < 2; i++)
			{
				xPts[pointCount] = (short) (pixelCoords[0][0][i] - pixelLoc.x);
				yPts[pointCount++] = (short) (pixelCoords[0][1][i] - pixelLoc.y);
			}

			for (int i = fullProjections + 1; i < pixelCoords.length; i++)
			{
				for (int j = 0; j < 2; j++)
				{
					xPts[pointCount] = (short) (pixelCoords[i][0][j] - pixelLoc.x);
					yPts[pointCount++] = (short) (pixelCoords[i][1][j] - pixelLoc.y);
				}
			}

			dgmArray.addUnlinkedVectors(
					(short) (pixelCoords.length - fullProjections), xPts, yPts);

			for (int i = 1; i < fullProjections + 1; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					xPts[j] = (short) (pixelCoords[i][0][j] - pixelLoc.x);
					yPts[j] = (short) (pixelCoords[i][1][j] - pixelLoc.y);
				}

				// Here pennants go out as filled triangles rather than linked lines.
				dgmArray.addPolygonEx((short) 3, xPts, yPts);
			}
		}
		dgmArray.setAbsoluteAddressing((short) 0);
	}

	/**
	 * Converts this instance into KML.
	 * 
	 * @param doc
	 * @param kmlElements
	 * @param iconStyles
	 * @param includeFiles
	 * @param g
	 * @param converter
	 */
	public void toKMZ(Document doc, ArrayList<Element> kmlElements,
			HashMap<String, Element> iconStyles, HashSet<File> includeFiles,
			Graphics g, CoordConverter converter)
	{
		mapToDisplayCoordinates(g, converter);

		// Converts the orientation to a KML heading via (450 minus orientation) mod 360:
		// orientation 0 gives 90 and orientation 90 gives 0. Unoriented glyphs get 0.
		double heading = (getOrientation() == NO_ORIENTATION) ? 0
				: (450 - (getOrientation() % 360)) % 360;
		// Same nearest-5 rounding as the drawing. The icon name pads it to three digits, so speed
		// 7 picks WindBarb005.png and speed 123 picks WindBarb125.png.
		int numberToRound = speed + (speed % 5 > 2 ? 5 - (speed % 5) : -(speed
				% 5));
		File icon = new File(ApplicationEnvironment.getApplicationEnvironment()
				.getDataRootPath()
				+ "/icons/KML", "WindBarb"
				+ ((numberToRound < 10) ? "00" : (numberToRound < 100) ? "0"
						: "") + numberToRound + ".png");
		// The icon file is recorded so the caller can bundle it with the KML.
		includeFiles.add(icon);
		Element pmElement = createKMLPlacemarkElement(doc);

		Element styleElement = doc.createElement("Style");
		// Barbs use the icon style overload with two extra values of 6; calm glyphs are instead
		// scaled to 60 percent of size.
		if (speed > 2)
		{
			styleElement.appendChild(createKMLIconStyle(doc, color, size,
					heading, 6, 6, icon));
		}
		else
		{
			styleElement.appendChild(createKMLIconStyle(doc, color, size * .6,
					heading, icon));
		}
		pmElement.appendChild(styleElement);

		pmElement.appendChild(createKMLPoint(doc, location));

		kmlElements.add(pmElement);
	}

	// ///////////////////////////////////////////////////////////
	// Public Glyph Implementation, now Hit Detection //
	// ///////////////////////////////////////////////////////////

	public void flushDisplayCoordinates()
	{
		// Clearing boundingRect is what makes the next mapToDisplayCoordinates rebuild;
		// pixelCoords and selectionShape are replaced during that rebuild.
		super.flushDisplayCoordinates();
		boundingRect = null;
		boundingShape = null;
		drawingShape = null;
		solidShape = null;
		visualCues = null;
	}

	public boolean contains(Point point, Graphics g, CoordConverter converter)
	{
		mapToDisplayCoordinates(g, converter);
		// A point hits on the widened stroke or inside a pennant, whose interior the stroke alone
		// leaves hollow.
		return boundingShape.contains(point.x, point.y)
				|| ((solidShape != null) && solidShape.contains(point.x,
						point.y));
	}

	public boolean intersects(Rectangle rect, Graphics g,
			CoordConverter converter)
	{
		mapToDisplayCoordinates(g, converter);
		return boundingShape.intersects(rect)
				|| ((solidShape != null) && solidShape.intersects(rect));
	}

	// ///////////////////////////////////////
	// Public Glyph Implementation, now Edit //
	// ///////////////////////////////////////

	public Rectangle getBoundingRect(Graphics g, CoordConverter converter)
	{
		mapToDisplayCoordinates(g, converter);
		// Returned as a grown copy so callers can change it without touching the cache. The extra
		// 7 pixels add to the margin already applied when it was built.
		Rectangle r = new Rectangle(boundingRect);
		r.grow(7, 7);
		return r;
	}

	public boolean startEdit(EditingAction action, ConfigAction actionData,
			MouseEvent event, Graphics g, CoordConverter converter)
	{
		// We only allow startEdits if mouse button 1 is being released.
		if ((event.getType() == MouseEvent.Type.RELEASE)
				&& (event.getButton() == 1))
		{
			Point point = new Point(event.getX(), event.getY());
			if (action == EditingAction.MOVE)
			{
				// there really isn't anything to do at startEdit time since all
				// we
				// do is move the object.
				mapToDisplayCoordinates(g, converter);
				// Moving needs only current geometry and the start point. Cached cues are dropped;
				// no parameter shadows the field here.
				lastPoint = point;
				editType = EditType.MOVE;
				visualCues = null;
				return true;
			}
			else if (action == EditingAction.MOVE_NODE)
			{
				mapToDisplayCoordinates(g, converter);
				// Calm circles have no nodes to drag.
				if (speed < 3)
				{
					return false;
				}

				Point point2 = new Point(pixelCoords[0][0][1],
						pixelCoords[0][1][1]);

				// A node is hit when the click lies strictly within 6 pixels on both axes. The
				// start node, pixelLoc, is tested first, so it wins when both ends overlap.
				if ((point.x > (pixelLoc.x - 6))
						&& (point.x < (pixelLoc.x + 6))
						&& (point.y > (pixelLoc.y - 6))
						&& (point.y < (pixelLoc.y + 6)))
				{
					editType = EditType.MOVE_LOC_1;
				}
				else if ((point.x > (point2.x - 6))
						&& (point.x < (point2.x + 6))
						&& (point.y > (point2.y - 6))
						&& (point.y < (point2.y + 6)))
				{
					editType = EditType.MOVE_LOC_2;
				}
				else
				{
					return false;
				}

				visualCues = null;
				return true;
			}
			else if (action == EditingAction.FINISH_CREATION)
			{
				// The superclass handles creation first; a calm glyph then stops there with false.
				super.startEdit(action, actionData, event, g, converter);
				if (speed < 3)
				{
					return false;
				}
				mapToDisplayCoordinates(g, converter);
				// For a barb, the edit continues as a drag of the staff end, and the release point
				// sets the direction at once.
				editType = EditType.MOVE_LOC_2;
				setOrientationUsingBearingAngle(point, false, g, converter);
				return true;
			}
			else if (action == EditingAction.SPEED)
			{
				ChoiceAction choiceAction = (ChoiceAction) actionData;
				// Speed changes apply at once and open no edit session, hence false.
				setSpeed(getSpeed(choiceAction.getValue()));
				return false;
			}
			else
			{
				return super.startEdit(action, actionData, event, g, converter);
			}
		}
		else
		{
			return false;
		}
	}

	public boolean edit(MouseEvent event, Graphics g, CoordConverter converter)
	{
		// During node drags, moves and the button 1 release reorient the barb. The release also
		// finishes the edit and returns false to end it; any other event keeps it going.
		if ((editType == EditType.MOVE_LOC_1)
				|| (editType == EditType.MOVE_LOC_2))
		{
			if ((event.getType() == MouseEvent.Type.MOVE)
					|| ((event.getType() == MouseEvent.Type.RELEASE) && (event
							.getButton() == 1)))
			{
				setOrientationUsingBearingAngle(new Point(event.getX(),
						event.getY()), (editType == EditType.MOVE_LOC_1), g,
						converter);

				if (event.getType() == MouseEvent.Type.RELEASE)
				{
					finishEdit(event, g, converter);
					return false;
				}
			}
			return true;
		}
		else
		{
			return super.edit(event, g, converter);
		}
	}

	public void finishEdit(MouseEvent event, Graphics g,
			CoordConverter converter)
	{
		if ((editType == EditType.MOVE_LOC_1)
				|| (editType == EditType.MOVE_LOC_2))
		{
			// Ending a node drag resets the mode and clears the caches, so cues and shapes rebuild
			// for the new orientation.
			editType = EditType.NONE;
			flushDisplayCoordinates();
		}
		else
		{
			super.finishEdit(event, g, converter);
		}
	}

	public int getCursorForCurrentEdit()
	{
		if ((editType == EditType.MOVE_LOC_1)
				|| (editType == EditType.MOVE_LOC_2))
		{
			// Node drags report cursor code 1 instead of the superclass choice.
			return 1;
		}
		else
		{
			return super.getCursorForCurrentEdit();
		}
	}

	// ///////////////////////////////////////////////////////////
	// WindBarb specific methods //
	// ///////////////////////////////////////////////////////////

	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int value)
	{
		speed = value;
		// All cached geometry depends on speed, so it is dropped here.
		flushDisplayCoordinates();

	}

	// ///////////////////////////////////////////////////////////
	// Protected Specialized Methods //
	// ///////////////////////////////////////////////////////////

	protected Set<EditingAction> getValidEditingActions()
	{
		return ALLOWABLE_EDITS;
	}

	protected ConfigAction getConfiguredEditingAction(EditingAction action,
			ConfigAction searchAction, Point point, Graphics g,
			CoordConverter converter, boolean makeDefault)
	{
		if (action == EditingAction.MOVE_NODE)
		{
			// A node move is never offered as a default, for a calm glyph or without a point.
			// Otherwise it is offered only when the point is within 6 pixels of either staff end,
			// by the same test as startEdit.
			if (makeDefault || speed < 3 || point == null)
			{
				return null;
			}

			mapToDisplayCoordinates(g, converter);
			Point point2 = new Point(pixelCoords[0][0][1],
					pixelCoords[0][1][1]);

			if ((point.x > (pixelLoc.x - 6))
					&& (point.x < (pixelLoc.x + 6))
					&& (point.y > (pixelLoc.y - 6))
					&& (point.y < (pixelLoc.y + 6))
					|| (point.x > (point2.x - 6))
					&& (point.x < (point2.x + 6))
					&& (point.y > (point2.y - 6))
					&& (point.y < (point2.y + 6)))
			{
				return searchAction;
			}
			else
			{
				return null;
			}
		}
		else if (action == EditingAction.SPEED)
		{
			// The clone carries the current speed as the matching choice string, which is null
			// when no offered value matches; the search action itself is left unchanged.
			ChoiceAction choiceClone = (ChoiceAction) searchAction.clone();
			choiceClone.setValue(getStringFromSpeed(speed, choiceClone));
			return choiceClone;
		}
		else
		{
			return super.getConfiguredEditingAction(action, searchAction,
					point, g, converter, makeDefault);
		}
	}

	protected void mapToDisplayCoordinates(Graphics g, CoordConverter converter)
	{
		super.mapToDisplayCoordinates(g, converter);

		// Everything below runs only after a flush; otherwise the caches from the last build are
		// kept.
		if (boundingRect == null)
		{
			boundingRect = new Rectangle();

			if (speed < 3)
			{
				// Calm case: the circle radius is 5 times size, rounded, so at size 1 the
				// rectangle starts 6 pixels left of and above pixelLoc with width and height 13.
				// The hit circle is 3 pixels larger on every side, and the rectangle then grows by
				// 3 to match.
				int circleRadius = (int) ((STAFF_LENGTH * size) / 8 + 0.5);
				boundingRect.x = pixelLoc.x - circleRadius - 1;
				boundingRect.y = pixelLoc.y - circleRadius - 1;
				boundingRect.width = boundingRect.height = 2 * circleRadius + 3;
				pixelCoords = null;

				boundingShape = new Ellipse2D.Float(boundingRect.x - 3,
						boundingRect.y - 3, boundingRect.width + 6,
						boundingRect.height + 6);
				drawingShape = new Ellipse2D.Float(boundingRect.x,
						boundingRect.y, boundingRect.width, boundingRect.height);
				boundingRect.grow(3, 3);
				solidShape = null;
				selectionShape = new Area(boundingShape);
			}
			else
			{
				int fullProjections, halfProjections, remainingSpeed, speedAdd;

				// Worked example: speed 77 rounds to 75, since a remainder of 1 or 2 rounds down
				// and 3 or 4 rounds up. 75/50 gives 1 pennant; the remaining 25 gives 2 full lines
				// and, with 5 left over, 1 half line.
				int numberToRound = speed
						+ (speed % 5 > 2 ? 5 - (speed % 5) : -(speed % 5));
				fullProjections = numberToRound / 50;
				remainingSpeed = numberToRound
						- (fullProjections * 50);
				// one line per 10 knots, a half line for a remaining 5 knots
				speedAdd = remainingSpeed / 10;
				halfProjections = (remainingSpeed - (speedAdd * 10) == 5) ? 1
						: 0;

				// Pennants take 1.5 intervals and lines one, and the staff grows only when these
				// exceed 40. Speed 195 gives 3 pennants, 4 lines and a half line: 31.5 + 35 =
				// 66.5, so the staff becomes 32 + 35 = 67 before scaling.
				if (fullProjections * PROJECTION_INTERVAL * 1.5
						+ (speedAdd + halfProjections) * PROJECTION_INTERVAL > STAFF_LENGTH)
				{
					staffLength = (int) (fullProjections
							* PROJECTION_INTERVAL * 1.5 + 0.5)
							+ (speedAdd + halfProjections) * PROJECTION_INTERVAL;
				}
				else
				{
					staffLength = STAFF_LENGTH;
				}
				staffLength = (int) (staffLength * size + 0.5);

				int projectionLength = (int) (PROJECTION_LENGTH * size + 0.5);
				int projectionInterval = (int) (PROJECTION_INTERVAL * size + 0.5);
				pixelCoords = new int[1 + fullProjections + speedAdd
						+ halfProjections][2][];

				// The orientation is negated into a screen angle; the staff runs from pixelLoc
				// along the cos and sin of that angle.
				double rad = (360.0 - (orientation % 360.0)) * Math.PI / 180.0;
				double cos = Math.cos(rad);
				double sin = Math.sin(rad);

				pixelCoords[0][0] = new int[2];
				pixelCoords[0][1] = new int[2];
				pixelCoords[0][0][0] = pixelLoc.x;
				pixelCoords[0][1][0] = pixelLoc.y;
				pixelCoords[0][0][1] = (int) (staffLength * cos + 0.5)
						+ pixelLoc.x;
				pixelCoords[0][1][1] = (int) (staffLength * sin + 0.5)
						+ pixelLoc.y;

				// Running position of the next projection relative to pixelLoc; it starts at the
				// staff's far end and moves back toward pixelLoc after each projection.
				double[] location = new double[] { staffLength * cos,
						staffLength * sin };

				for (int i = 0; i < fullProjections + speedAdd + halfProjections; i++)
				{
					pixelCoords[i + 1][0] = new int[i < fullProjections ? 3 : 2];
					pixelCoords[i + 1][1] = new int[i < fullProjections ? 3 : 2];

					// The last slot is the half line when there is one. projectionLength is an
					// int, so halving truncates: at size 1, 20 becomes 10.
					if (i == fullProjections + speedAdd)
					{
						projectionLength *= 0.5;
					}

					pixelCoords[i + 1][0][0] = (int) (location[0] + 0.5)
							+ pixelLoc.x;
					pixelCoords[i + 1][1][0] = (int) (location[1] + 0.5)
							+ pixelLoc.y;

					// The tip sits projectionLength out at a right angle, along (-sin, cos), and
					// one interval further along the staff, or half an interval for the half line,
					// so projections slant toward the far end.
					pixelCoords[i + 1][0][1] = (int) (projectionLength * -sin
							+ location[0]
							+ projectionInterval
							/ ((i == fullProjections + speedAdd) ? 2.0 : 1.0)
							* cos + 0.5)
							+ pixelLoc.x;
					pixelCoords[i + 1][1][1] = (int) (projectionLength * cos
							+ location[1]
							+ projectionInterval
							/ ((i == fullProjections + speedAdd) ? 2.0 : 1.0)
							* sin + 0.5)
							+ pixelLoc.y;

					// A pennant's third point lies one interval back along the staff, closing the
					// triangle on the staff.
					if (i < fullProjections)
					{
						pixelCoords[i + 1][0][2] = (int) (location[0]
								- projectionInterval * cos + 0.5)
								+ pixelLoc.x;

						pixelCoords[i + 1][1][2] = (int) (location[1]
								- projectionInterval * sin + 0.5)
								+ pixelLoc.y;
					}

					// Pennants advance the position 1.5 intervals, lines one.
					location[0] -= projectionInterval
							* ((i < fullProjections) ? 1.5 : 1.0)
							* cos;
					location[1] -= projectionInterval
							* ((i < fullProjections) ? 1.5 : 1.0)
							* sin;
				}

				// The rectangle is seeded with the start node, grows to contain every point, and
				// then gets a 5 pixel margin.
				for (int i = 0; i < pixelCoords.length; i++)
				{
					for (int j = 0; j < pixelCoords[i][0].length; j++)
					{
						if (i == 0 && j == 0)
						{
							boundingRect.x = pixelCoords[i][0][j];
							boundingRect.y = pixelCoords[i][1][j];
						}
						else
						{
							boundingRect.add(new Point(pixelCoords[i][0][j],
									pixelCoords[i][1][j]));
						}
					}
				}
				boundingRect.grow(5, 5);

				GeneralPath boundingPoly = new GeneralPath(
						GeneralPath.WIND_NON_ZERO);
				GeneralPath solidPoly = new GeneralPath(
						GeneralPath.WIND_NON_ZERO);
				boolean solid = false;

				// Pennants are appended as closed triangles to both paths; the staff and lines
				// become separate open segments in the outline path only.
				for (int i = 0; i < pixelCoords.length; i++)
				{
					if (pixelCoords[i][0].length == 3)
					{
						boundingPoly.append(new Polygon(pixelCoords[i][0],
								pixelCoords[i][1], 3), false);
						solidPoly.append(new Polygon(pixelCoords[i][0],
								pixelCoords[i][1], 3), false);
						solid = true;
					}
					else
					{
						boundingPoly.moveTo(pixelCoords[i][0][0],
								pixelCoords[i][1][0]);
						boundingPoly.lineTo(pixelCoords[i][0][1],
								pixelCoords[i][1][1]);
					}
				}

				// The same path gives three outlines: 7 pixels wide for hit testing, 1 pixel with
				// square caps and miter joins for drawing, and the round-capped selection stroke
				// for highlighting.
				boundingShape = new BasicStroke(7.0f)
						.createStrokedShape(boundingPoly);
				drawingShape = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
						BasicStroke.JOIN_MITER, 1.0f)
						.createStrokedShape(boundingPoly);
				if (solid)
				{
					solidShape = solidPoly;
				}
				selectionShape = SELECTION_STROKER
						.createStrokedShape(boundingPoly);
			}
		}
	}

	protected boolean translateDisplayCoordinates(Point currentPoint,
			CoordConverter converter)
	{
		// The old pixel location is captured before the superclass moves it, so the shift can be
		// applied to the caches without a rebuild.
		Point point = new Point(pixelLoc);
		if (!super.translateDisplayCoordinates(currentPoint, converter))
		{
			return false;
		}

		int deltaX = pixelLoc.x - point.x;
		int deltaY = pixelLoc.y - point.y;

		// A new rectangle is made rather than moving the existing instance in place.
		boundingRect = new Rectangle(boundingRect);
		boundingRect.translate(deltaX, deltaY);

		if (pixelCoords != null)
		{
			for (int i = 0; i < pixelCoords.length; i++)
			{
				for (int j = 0; j < pixelCoords[i][0].length; j++)
				{
					pixelCoords[i][0][j] += deltaX;
					pixelCoords[i][1][j] += deltaY;
				}
			}
		}

		AffineTransform af = new AffineTransform();
		af.translate(deltaX, deltaY);
		boundingShape = af.createTransformedShape(boundingShape);
		drawingShape = af.createTransformedShape(drawingShape);
		solidShape = af.createTransformedShape(solidShape);
		selectionShape = af.createTransformedShape(selectionShape);
		return true;
	}

	/**
	 * Sets the orientation from the given pixel point, measured from the
	 * staff's end node when editing the start node, otherwise from the start
	 * node.
	 * 
	 * @param point
	 * @param editStartNode
	 * @param g
	 * @param converter
	 */
	protected void setOrientationUsingBearingAngle(Point point,
			boolean editStartNode, Graphics g, CoordConverter converter)
	{
		double angle;

		if (editStartNode)
		{
			// Start node drag: the angle is that of the line from the pointer to the fixed staff
			// end. A vertical line skips atan and gives pi/2 when the end's y exceeds the
			// pointer's, otherwise 3pi/2. Since atan covers only half a turn, pi is added when the
			// line points toward smaller x.
			if (pixelCoords[0][0][1] == point.x)
			{
				angle = Math.PI * (pixelCoords[0][1][1] > point.y ? .5 : 1.5);
			}
			else
			{
				angle = Math
						.atan(((double) pixelCoords[0][1][1] - point.y)
								/ (pixelCoords[0][0][1] - (double) point.x));
				if (pixelCoords[0][0][1] - point.x < 0)
				{
					angle += Math.PI;
				}
			}
		}
		else
		{
			// End node drag: the angle is that of the line from the start node to the pointer,
			// with the same vertical and left-half handling.
			if (pixelCoords[0][0][0] == point.x)
			{
				angle = Math.PI * (pixelCoords[0][1][0] > point.y ? 1.5 : .5);
			}
			else
			{
				angle = Math
						.atan(((double) point.y - pixelCoords[0][1][0])
								/ ((double) point.x - pixelCoords[0][0][0]));
				if (point.x - pixelCoords[0][0][0] < 0)
				{
					angle += Math.PI;
				}
			}
		}

		// The angle is negated into degrees, undoing the conversion in mapToDisplayCoordinates. A
		// pointer straight right of the start node gives angle 0 and orientation 360, and the
		// staff again points right. mapToDisplayCoordinates rebuilds only if the caches were
		// cleared.
		setOrientation((2 * Math.PI - angle) * 180.0 / Math.PI);
		mapToDisplayCoordinates(g, converter);
	}
}
