package fsl.tools.glyph;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 *  Path is an open or closed series of vectors that define a filled
 *  shape.
 */
public class NodePath extends Path implements NodeEditableGlyph {

    //
    //  NODEPATH SPECIFIC EDITS
    //

    /**
     *  The Path edits for an open path plus the node editing actions.
     */
    protected static final EnumSet<EditingAction> ALLOWABLE_EDITS_OPEN;

    static {
        // Path's set is copied before adding, so Path's own constant is left unchanged.
        EnumSet<EditingAction> newEditingActions = EnumSet.of(
                        EditingAction.INSERT_NODE, EditingAction.MOVE_NODE,
                        EditingAction.DELETE_NODE, EditingAction.SHAPE_MENU);
        ALLOWABLE_EDITS_OPEN
                        = EnumSet.copyOf(Path.ALLOWABLE_EDITS_OPEN);
        ALLOWABLE_EDITS_OPEN.addAll(newEditingActions);
    }
    
    protected static final EnumSet<EditingAction> ALLOWABLE_EDITS_CLOSED;
    
    static {
        EnumSet<EditingAction> newEditingActions = EnumSet.of(
                EditingAction.INSERT_NODE, EditingAction.MOVE_NODE,
                EditingAction.DELETE_NODE, EditingAction.SHAPE_MENU);
        // Same as the open set: Path's closed edits plus the four node actions.
        ALLOWABLE_EDITS_CLOSED
                        = EnumSet.copyOf(Path.ALLOWABLE_EDITS_CLOSED);
        ALLOWABLE_EDITS_CLOSED.addAll(newEditingActions);
    }

    // ... Constructor ...................................................

    public NodePath(HashMap<String,Object> attributes,
                    HashMap<String,ConfigAction> configActions) {
        super(attributes, configActions);
    }

    // ... Glyph Methods .................................................

    public boolean equals(Object obj) {
        // Besides Path's comparison, the other object must itself be a NodePath.
        return super.equals(obj) && (obj instanceof NodePath);
    }

    /**
     * Transient edit state is cleared so that a clone never shares a drag point, base rect or node
     * editor with the original. If super.clone fails, the error is logged and null is returned.
     */
    public Object clone() {
        NodePath clone = null;
        try {
            clone = (NodePath)super.clone();

            clone.editingPoint = null;
            clone.baseBoundingRect = null;
            clone.nodeEditor = null;
        } catch (Exception e) {
            ApplicationEnvironment.getApplicationEnvironment().logBug(
                                                    "Clone error.", e);
            e.printStackTrace();
        }
        return clone;
    }

    public void paint(Graphics g, CoordConverter coordConverter,
            DisplayProperties dProps, EditVisualCues editVisualCues,
            Color mappedColor) {

        // The path is painted first so the node cues overlay it.
        super.paint(g, coordConverter, dProps, editVisualCues, mappedColor);

        // If we are in node editing mode, overlay the path with cues
        // indicating where the nodes are.
        if (editType == EditType.NONE
                && editVisualCues == EditVisualCues.NODE_EDIT
                && pixelPoints != null && mappedColor == null) {

            // Use visualCues to cache geometry for cues and speed
            // up path rendering during node editing operations.
            if (visualCues == null) {
                // The cue geometry is built only when the cache is null and is reused on later
                // paints.
                visualCues = new ArrayList<VisualCue>();

                // A closed path keeps one more pixel point than it has nodes, and that last pixel
                // point repeats the first, so it is skipped here. This way each node gets exactly
                // one cue.
                for (int i = 0; i < pixelPoints.size() - (closed ? 1 : 0);
                                i++) {
                    Point point = pixelPoints.get(i);
                    // The modulo only matters for an open path's last point, whose edge cue is
                    // skipped below. With 4 nodes, an open path gets 4 node cues and 3 edge cues;
                    // a closed path gets 4 and 4, including the closing edge.
                    Point nextPoint = pixelPoints.get((i + 1)
                                    % pixelPoints.size());

                    createVisualCueCircle(point.getX(), point.getY(),
                            VISUAL_CUE_PRIMARY_COLOR,
                            VISUAL_CUE_STRONG_HAZE_COLOR,
                            VISUAL_CUE_MEDIUM_HAZE_COLOR, 5.0, false,
                            visualCues);

                    // Create cue here only if closed or not the last
                    // point.
                    if (closed || i < pixelPoints.size() - 1) {

                        // The secondary cue sits at the edge midpoint, which marks where an
                        // inserted node would go.
                        createVisualCueCircle(
                                (point.getX() + nextPoint.getX()) / 2.0,
                                (point.getY() + nextPoint.getY()) / 2.0,
                                VISUAL_CUE_SECONDARY_COLOR,
                                VISUAL_CUE_MEDIUM_HAZE_COLOR,
                                VISUAL_CUE_LIGHT_HAZE_COLOR, 5.0, false,
                                visualCues);
                    }
                }
            }

            // Paint the cues.
            for (VisualCue cue : visualCues) {
                // Paint the outline of the cue
                g.setColor(cue.color);
                ((Graphics2D)g).draw(cue.shape);

                // Fill the cue if requested.
                if (cue.fill) {
                    ((Graphics2D) g).fill(cue.shape);
                }
            }
        }

        // If we are actually changing the node location, draw the
        // edited node at its new position.
        if (editType == EditType.CHANGE_NODES && editingPoint != null
                && pixelPoints != null && mappedColor == null) {

            // The path colour goes through the display transform, the same as for the rest of the
            // glyph.
            g.setColor(dProps.transform(color));

            // linePoints will be set to the x and y coordinates of the
            // points that will be drawn.
            int[][] linePoints = null;
            Object originalPoint = null;

            // Shift the points to include the new point index - 1
            // -> new point index -> new point index + 1 for
            // rendering.
            if (closed) {
                linePoints = new int[2][3];
                Point originalLocation
                                = pixelPoints.get(editingNode == 0 ? pixelPoints.size() - 2
                                                : editingNode - 1);
                linePoints[0][0] = originalLocation.x;
                linePoints[1][0] = originalLocation.y;
                linePoints[0][1] = editingPoint.x;
                linePoints[1][1] = editingPoint.y;
                // The next neighbour of the last node wraps to node 0. A closed edit therefore
                // always draws three points.
                originalLocation = pixelPoints.get(editingNode == points
                        .size() - 1 ? 0 : editingNode + 1);
                linePoints[0][2] = originalLocation.x;
                linePoints[1][2] = originalLocation.y;
            } else {
                // An open path's end nodes have only one neighbour, so they draw two points;
                // middle nodes draw three.
                linePoints = new int[2][editingNode == 0
                                || editingNode == points.size() - 1 ? 2 : 3];

                // Construct the moving node and the two connecting
                // nodes, if any.

                // We are at the first edge, just two nodes.
                if (editingNode == 0) {
                    linePoints[0][0] = editingPoint.x;
                    linePoints[1][0] = editingPoint.y;
                    Point origPoint = pixelPoints.get(1);
                    linePoints[0][1] = origPoint.x;
                    linePoints[1][1] = origPoint.y;
                }
                // We are at the last edge, just two nodes.
                else if (editingNode == points.size() - 1) {
                    Point origPoint = pixelPoints.get(editingNode - 1);
                    linePoints[0][0] = origPoint.x;
                    linePoints[1][0] = origPoint.y;
                    linePoints[0][1] = editingPoint.x;
                    linePoints[1][1] = editingPoint.y;
                }
                // In the middle, 3 nodes.
                else {
                    Point origPoint = pixelPoints.get(editingNode - 1);
                    linePoints[0][0] = origPoint.x;
                    linePoints[1][0] = origPoint.y;
                    linePoints[0][1] = editingPoint.x;
                    linePoints[1][1] = editingPoint.y;
                    origPoint = pixelPoints.get(editingNode + 1);
                    linePoints[0][2] = origPoint.x;
                    linePoints[1][2] = origPoint.y;
                }
            }

            // Only the moving node and its neighbouring segments are redrawn.
            g.drawPolyline(linePoints[0], linePoints[1], linePoints[0].length);

            // Draw a line from the original node location
            Point origNode = pixelPoints.get(editingNode);
            // This connects the node's current location to the drag position, so both show while
            // dragging.
            g.drawLine(origNode.x,origNode.y,editingPoint.x,editingPoint.y);

            drawActiveEditingPoint(g, editingPoint.getX(), editingPoint
                            .getY());
        }

        else if (editType == EditType.FINISH_CREATION) {
            // During creation, the last pixel point is marked as the active point.
            drawActiveEditingPoint(g, pixelPoints.get(pixelPoints.size() - 1)
                    .getX(), pixelPoints.get(pixelPoints.size() - 1).getY());
        }

    }

    public Rectangle getBoundingRect(Graphics g,
            CoordConverter coordConverter) {
        Rectangle re = super.getBoundingRect(g, coordConverter);

        // This allows selection to happen outside the bounding box.
        re.grow(10, 10);
        // This widens the rect by 10 pixels on every side, so it is 20 wider and 20 taller.
        return re;
    }

    // ... NodeEditableGlyph Methods .....................................

    public boolean isNodeNearPoint(Point point, Graphics g,
                                   CoordConverter coordConverter) {
        mapToDisplayCoordinates(g, coordConverter);

        // A node counts as near if it is within 6 pixels in display coordinates, which are mapped
        // first.
        return findNearestPoint(point, 0, 6.0, null) != -1;
    }

    public boolean deleteNodeNearPoint(Point point, Graphics g,
            CoordConverter coordConverter) {
        // A path with two nodes cannot lose one.
        if (points.size() > 2) {
            mapToDisplayCoordinates(g, coordConverter);

            int nearestPoint = findNearestPoint(point, 0, 6.0, null);
            if (nearestPoint == -1) {
                return false;
            } else {
                points.remove(nearestPoint);
                // The display coordinates are discarded so the pixel points are rebuilt from the
                // reduced node list.
                flushDisplayCoordinates();
                return true;
            }
        }
        return false;
    }

    // ... Glyph Editing Methods .........................................

    public boolean startEdit(EditingAction editAction,
            ConfigAction configAction, MouseEvent mouseEvent, Graphics g,
            CoordConverter coordConverter) {
        // Only a left-button release starts an edit; everything else returns false.
        if (mouseEvent.getType() == MouseEvent.Type.RELEASE
                && mouseEvent.getButton() == 1) {
            Point eventPoint = null;
            if (editAction == EditingAction.INSERT_NODE
                    || editAction == EditingAction.MOVE_NODE) {
                if (editAction == EditingAction.MOVE_NODE) {
                    // Look for a nearby node to move.
                    eventPoint = new Point(mouseEvent.getX(),
                            mouseEvent.getY());
                    mapToDisplayCoordinates(g, coordConverter);
                    // If no node is within 6 pixels, editingNode is -1 and the insert branch below
                    // handles the click instead.
                    editingNode = findNearestPoint(eventPoint, 0, 6.0, null);
                }

                if (editAction == EditingAction.INSERT_NODE
                        || editingNode == -1) {
                    // Insert a new point at an edge if none was found.
                    eventPoint = new Point(mouseEvent.getX(),
                            mouseEvent.getY());
                    Point newPoint = new Point();

                    // Clears any earlier value, since INSERT_NODE reaches here without searching
                    // for a nearby node.
                    editingNode = -1;
                    mapToDisplayCoordinates(g, coordConverter);

                    // Look for a point within a fetching distance.
                    for (double fetchDistance = 4; fetchDistance < 4096
                            && editingNode == -1; fetchDistance *= 2) {
                        editingNode = findNearestPoint(eventPoint, 2,
                                fetchDistance, newPoint);
                    }

                    if (editingNode != -1) {
                        Coordinate newCoord = coordConverter.convert(newPoint);
                        // newPoint has been filled in by the search above. Pre-incrementing places
                        // the new node after the edge's start node and leaves editingNode on the
                        // new node.
                        points.add(++editingNode, newCoord);

                        // Immediately flush, remap the coords, and
                        // add them to the image coordinates.
                        flushDisplayCoordinates();
                        // Remapping now makes pixelPoints include the new node before the bounding
                        // rect is copied and the drag begins.
                        mapToDisplayCoordinates(g, coordConverter);
                    }
                }

                if (editingNode != -1) {
                    editType = EditType.CHANGE_NODES;

                    // Store the base bounding rect so it can be added
                    // to later.
                    baseBoundingRect = new Rectangle(boundingRect);

                    // Process the given point to make sure it gets
                    // drawn correctly.
                    processPointForNewNodeLocation(eventPoint, g,
                            coordConverter);

                    // Set the node editor to reflect the new state.
                    if (nodeEditor == null) {
                        nodeEditor = GlyphNodeEditor.getGlyphNodeEditor();
                    }

                    nodeEditor.startEdit(this, g, coordConverter);

                    // Returning true keeps the drag going through edit().
                    return true;
                }

                return false;
            }

            if (editAction == EditingAction.DELETE_NODE) {
                deleteNodeNearPoint(new Point(mouseEvent.getX(),
                        mouseEvent.getY()), g, coordConverter);
                // Deleting is immediate and starts no ongoing edit.
                return false;
            }

            return super.startEdit(editAction, configAction, mouseEvent, g,
                    coordConverter);
        }

        return false;
    }

    /**
     *  While a node is being changed, moves it with the mouse and puts
     *  it into place when the button is released.
     */
    public boolean edit(MouseEvent mouseEvent, Graphics g,
            CoordConverter coordConverter) {
        if (editType == EditType.CHANGE_NODES) {
            // Change bounds & throw node into place.
            if (mouseEvent.getType() == MouseEvent.Type.MOVE) {
                // Each move only updates the drag point and bounds; the node itself changes on
                // release.
                processPointForNewNodeLocation(new Point(mouseEvent.getX(),
                        mouseEvent.getY()), g, coordConverter);
                return true;
            }

            else if (mouseEvent.getType() == MouseEvent.Type.RELEASE
                    && mouseEvent.getButton() == 1) {
                Point eventPoint = new Point(mouseEvent.getX(), mouseEvent
                        .getY());

                // Reset the bounding rect so that finishEdit will
                // remap the points.
                processPointForNewNodeLocation(eventPoint, g, coordConverter);

                // Set the point we are changing to the new location.
                Coordinate newCoord = coordConverter.convert(eventPoint);
                // The node coordinate is committed only on release; finishEdit then rebuilds the
                // pixel points from it.
                points.set(editingNode, newCoord);
                finishEdit(mouseEvent, g, coordConverter);
                // Returning false ends the node edit.
                return false;
            }

            // Other events, such as a release of another button, keep the drag active.
            return true;
        }

        // Edit isn't applicable, do the superclass behavior.
        return super.edit(mouseEvent, g, coordConverter);
    }

    public void finishEdit(MouseEvent mouseEvent, Graphics g,
            CoordConverter coordConverter) {

        if (editType == EditType.CHANGE_NODES) {
            // The flush lets the pixel points be rebuilt from the committed node list.
            flushDisplayCoordinates();

            // Reset type to none.
            editType = EditType.NONE;

            // Cancel edit so that there isn't any editing nodes.
            nodeEditor.cancelEdit();
        } else {
            super.finishEdit(mouseEvent, g, coordConverter);
        }
    }

    public void handleKeystrokeCommand(GlyphNodeEditor.Command editCommand, Graphics g,
            CoordConverter coordConverter) {
        if (editCommand == GlyphNodeEditor.Command.MOVE_RIGHT) {
            // Stepping wraps both ways, even on an open path: right from the last node goes to 0,
            // and left from 0 goes to the last node.
            editingNode = editingNode + 1 == points.size() ? 0 : editingNode + 1;
        } else if (editCommand == GlyphNodeEditor.Command.MOVE_LEFT) {
            editingNode = editingNode - 1 == -1 ? points.size() - 1 : editingNode - 1;
        }
        else if (editCommand == GlyphNodeEditor.Command.INSERT_NODE) {
            // The insert logic here is different due to the keyboard's
            // proximity to fencepost issues.
            if (editingNode == points.size() - 1) {
                // On the last node, step back so the split edge is the one between the last two
                // nodes. With 5 nodes, node 4 becomes 3 and the new node goes in at 4. The closing
                // edge of a closed path is never split from here.
                editingNode--;
            }

            Point p1 = pixelPoints.get(editingNode);
            Point p2 = pixelPoints.get(editingNode + 1);
            // The offset is halved with integer division before adding p1. For example, x 10 and
            // 15 gives 12.
            Coordinate newCoord = coordConverter.convert(new Point((p2.x - p1.x)
                            / 2 + p1.x, (p2.y - p1.y) / 2 + p1.y));

            // The inserted node becomes the node being edited.
            points.add(++editingNode, newCoord);

            flushDisplayCoordinates();
            mapToDisplayCoordinates(g, coordConverter);

            // Store the base bounding rect so it can be added to
            // later.
            baseBoundingRect = new Rectangle(boundingRect);

            // Process the given point to make sure it gets drawn correctly.
            processPointForNewNodeLocation(editingPoint, g, coordConverter);
        } 
        else if (editCommand == GlyphNodeEditor.Command.DELETE_NODE) {
            // The path never drops below two nodes.
            if (points.size() > 2) {
                points.remove(editingNode);
                // After removing the last node, the index is past the end. A closed path wraps to
                // node 0, and an open path moves to its new last node.
                if (editingNode == points.size())
                    editingNode = closed ? 0 : editingNode - 1;

                flushDisplayCoordinates();
                mapToDisplayCoordinates(g, coordConverter);

                // Store the base bounding rect so it can be added to
                // later.
                baseBoundingRect = new Rectangle(boundingRect);

                // Process the given point to make sure it gets drawn correctly.
                processPointForNewNodeLocation(editingPoint, g, coordConverter);
            }
        }
    }
    
    //
    // ... Protected Instance Variables ..................................
    //

    /**
     *  If the current edit type is CHANGE_NODES, editingNode represents
     *  the index of the node that is currently being edited.
     */
    protected transient int editingNode;

    /**
     *  The current point of a node being edited.
     */
    protected transient Point editingPoint    = null;


    /**
     *  The bounding rectangle before any modifications. This is stored
     *  to insure that the bounding rect does not decrease in size when
     *  the user moves an edge in closer to the center of the glyph.
     */
    protected transient Rectangle baseBoundingRect = null;

    /**
     *  nodeEditor is a reference to the GlyphNodeEditor used while
     *  editing the nodes of this glyph.
     */
    protected transient GlyphNodeEditor nodeEditor = null;

    // ... Protected Instance Methods ....................................

    /**
     * Returns the allowable edits for the open or closed path.
     */
    protected Set<EditingAction> getValidEditingActions() {
        // The set is chosen by the current closed flag, so closing a path changes which edits are
        // offered.
        return closed ? ALLOWABLE_EDITS_CLOSED : ALLOWABLE_EDITS_OPEN;
    }    

    /**
     * Handles the node editing actions; other actions use the Path
     * behavior.
     */
    protected ConfigAction getConfiguredEditingAction(EditingAction editingAction,
                                                      ConfigAction configAction,
                                                      Point eventPoint, 
                                                      Graphics g,
                                                      CoordConverter coordConverter,
                                                      boolean isSecondClick) {
        switch (editingAction) {
        // Moving or deleting applies only over an existing node and never on a second click.
        case MOVE_NODE:
        case DELETE_NODE:
            // Only do move nodes or delete nodes if the user is not
            // attempting a second click (isSecondClick), and if we
            // are over a node.
            return !isSecondClick && eventPoint != null
                    && this.isNodeNearPoint(eventPoint, g, coordConverter)
                    ? configAction : null;

        // Inserting applies only away from existing nodes, so a click on a node moves it instead.
        case INSERT_NODE:
            // Only do insert node when the user isn't doing second
            // click attempt (isSecondClick), and the mouse is not
            // over another node.
            return !isSecondClick && eventPoint != null
                    && !this.isNodeNearPoint(eventPoint, g, coordConverter)
                    ? configAction : null;

        // The shape menu is offered on any first click.
        case SHAPE_MENU:
            // Only do the shape menu if the user is not attempting a
            // second click.
            return isSecondClick ? null : configAction;

        // Other actions use the Path rules.
        default:
            // Some other operation, do the Path behavior.
            return super.getConfiguredEditingAction(editingAction,
                    configAction, eventPoint, g, coordConverter, isSecondClick);
        }
    }
        
    /**
     *  Create the animation for a path being created by adding the new node
     *  to follow the mouse and drawing a line to that node. A right click
     *  drops the pending node and ends the creation.
     *
     * @param mouseEvent  MouseEvent that triggered this call.
     * @param g           Graphics object for drawing.
     * @param coordConverter CoordConverter in use
     * @return is still creating. False when the path is done.
     */
    protected boolean processEventDuringCreation(MouseEvent mouseEvent,
            Graphics g, CoordConverter coordConverter) {

        
        // A middle-button release does nothing here, and creation continues.
        if (mouseEvent.getType() == MouseEvent.Type.MOVE ||
            (mouseEvent.getType() == MouseEvent.Type.RELEASE && mouseEvent.getButton() != 2)) {

            // If right click, stop from adding this node and finish edit.
            if (mouseEvent.getType() == MouseEvent.Type.RELEASE && mouseEvent.getButton() == 3) {
                // If a trailing extra pixel point exists, the pending point is the one before it.
                // For example, with 3 nodes and 4 pixel points, index 2 is removed.
                pixelPoints.remove(pixelPoints.size()
                        - (pixelPoints.size() > points.size() ? 2 : 1));
                points.remove(points.size() - 1);
                mapToDisplayCoordinates(g, coordConverter);
                // Returning false ends creation without the pending node.
                return false;
            }

            mapToDisplayCoordinates(g, coordConverter);

            // Account for an extra trailing pixel point, which is
            // put back after the update.
            Point flag = pixelPoints.size() > points.size()
                            ? pixelPoints.remove(pixelPoints.size() - 1) : null;

            Point pixelLocation = new Point(mouseEvent.getX(),
                    mouseEvent.getY());

            // Set the last point to be the mouse's current location
            // to accomodate the creation animation.
            Coordinate coord = coordConverter.convert(new Point(
                    pixelLocation));

            // If the button has been released, then the current point
            // is set.
            if (mouseEvent.getType() == MouseEvent.Type.RELEASE) {
                // On the first release there are no nodes yet. This node is added, and then the
                // check below adds a pending copy that follows the mouse.
                if (points.size() == 0) {
                    points.add(coord);
                    pixelPoints.add(pixelLocation);
                } else {
                    points.set(points.size() - 1, coord);
                    pixelPoints.set(pixelPoints.size() - 1, pixelLocation);
                }

                // Add a point to be filled in by the next motion
                // event if the current point is at least three
                // pixels away from the end of the current path.
                // This prevents multiple points in the same
                // location when the user is trying to finish their
                // path.
                Point lastPoint = pixelPoints.size() > 1 ? pixelPoints
                        .get(pixelPoints.size() - 2)
                        : null;

                // A new pending node is added only if the click is more than 2 pixels from the
                // previous node on either axis. For example, (10,10) then (12,11) adds nothing.
                if (lastPoint == null
                        || (Math.abs(lastPoint.x - pixelLocation.x) > 2 || Math
                                .abs(lastPoint.y - pixelLocation.y) > 2)) {
                    points.add(coord);
                    pixelPoints.add(pixelLocation);
                }
            }

            // Otherwise, the next point always moves with the mouse.
            else {
                // A move only relocates the pending node; it never adds one.
                points.set(points.size() - 1, coord);
                pixelPoints.set(pixelPoints.size() - 1, pixelLocation);
            }

            // Put the flag back in the list for path continuity.
            if (flag != null) {
                // The extra trailing point goes back at the end, after the pending node.
                pixelPoints.add(flag);
            }

            // Initialize the bounding rect so it is a 0x0 rect at the
            // first drawnPoint's location.
            Point drawnPoint = pixelPoints.get(0);
            // The rect is rebuilt from scratch on every event so it can also shrink as the mouse
            // moves back.
            boundingRect.x = drawnPoint.x;
            boundingRect.y = drawnPoint.y;
            boundingRect.height = 0;
            boundingRect.width = 0;

            // Enlarge the bounding box to accomodate the paths changes.
            for (int i = 1; i < pixelPoints.size(); i++) {
                boundingRect.add(pixelPoints.get(i));
            }

            // The shapes are rebuilt from the updated pixel points and bounds.
            createPathShape();
            createBoundingShape();
        }

        return true;
    }

    /**
     *  Resets the bounding rect to the base rect extended by the given
     *  point and records the point as the new location of the node
     *  being edited.
     */
    protected void processPointForNewNodeLocation(Point eventPoint,
            Graphics g, CoordConverter coordConverter) {
        // Outside a node change this call does nothing, not even record editingPoint.
        if (editType == EditType.CHANGE_NODES) {
            mapToDisplayCoordinates(g, coordConverter);

            // Anchor the bounding rect to the base rect (before any
            // modifications) so that the bounding rect doesn't get
            // hung up.
            boundingRect.x = baseBoundingRect.x;
            boundingRect.y = baseBoundingRect.y;
            boundingRect.width = baseBoundingRect.width;
            boundingRect.height = baseBoundingRect.height;

            // Add the eventPoint to the bounding rect so the shape
            // doesn't shrink when the mouse is moving.
            boundingRect.add(eventPoint);

            // The point being edited; a line is drawn to it from the
            // node's original location.
            this.editingPoint = eventPoint;
        }
    }
}
