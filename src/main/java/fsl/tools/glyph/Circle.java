package fsl.tools.glyph;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *  A Circle is one instance of a map circle.  A map circle is an outlined circle with
 *  a single association to lat/long coordinates.  The circle is defined by a center point
 *  and a location on the circle's edge.
 */
public class Circle extends ShapeSymbol
{
  //
  //  DATA MEMBERS
  //


  //  The current geographic location of a point on the circle edge.  We use this point to compute
  //  the radius of the circle.  The value may be null.

  protected Coordinate      edgeLoc       = null;

  //  The point coordinates of our edge location.  Used for display purposes.

  protected transient Point edgePixelLoc  = null;


  //
  //  CONSTRUCTORS
  //


  //  Function:  Circle()
  //
  //  Overview:  Create a circle glyph from the specified configuration data.

  public Circle( HashMap<String,Object> configData, HashMap<String,ConfigAction> configActions )
  {
    //  Call our superclass's constructor.

    super( configData, configActions );
  }


  //
  //  PUBLIC METHODS
  //


  //  Function:  equals()
  //
  //  Overview:  See superclass documentation.

  public boolean equals( Object other )
  {
    //  Check the base class attributes.

    if ( super.equals( other ) && other instanceof Circle )
    {
      //  Check the fields we care about.  Note that the edge location may be null!

      if ( edgeLoc == ((Circle) other).edgeLoc ||
           ( edgeLoc != null && edgeLoc.equals( ((Circle) other).edgeLoc ) ) )
      {
        return ( true );
      }
    }

    //  If we fall through to here the glyphs don't match.  Return false.

    return ( false );
  }


  //  Function:  hashCode()
  //
  //  Overview:  Return the hash code for this glyph.

  public int hashCode()
  {
    return ( (int) ( ( super.hashCode() + ( edgeLoc == null ? 0 : edgeLoc.hashCode() ) ) % Integer.MAX_VALUE ) );
  }


  //  Function:  clone()
  //
  //  Overview:  Create a duplicate copy of this glyph.  We flush the edge display coordinates because
  //             the clone is entirely separate from the current location.  The default clone() operation
  //             is not good enough, since it copies our reference to the edge coordinate location
  //             (instead of creating a new instance).

  public Object clone()
  {
    Circle  newGlyph = null;

    try
    {
      newGlyph = (Circle) super.clone();

      newGlyph.edgeLoc      = ( edgeLoc == null ? null : (Coordinate) edgeLoc.clone() );
      newGlyph.edgePixelLoc = null;
    }
    catch ( Exception e )
    {
      ApplicationEnvironment.getApplicationEnvironment().logBug( "Clone error.", e );
    }

    return ( newGlyph );
  }


  //  Function:  paint()
  //  Purpose:   Paint the glyph in the specified graphics context.  If a color is specified that indicates
  //             that we are painting in "reverse video", in which case only the parent's painting is
  //             done.  If we are in a node edit state, we draw small circles around the circumference.

  public void paint( Graphics displayGraphics, CoordConverter converter, DisplayProperties displayProperties,
                     Glyph.EditVisualCues editVisualCues, Color reverseVideoColor )
  {
    //  Paint our parent's version of the shapes.

    super.paint( displayGraphics, converter, displayProperties, editVisualCues, reverseVideoColor );

    //  If we are painting in "reverse video", we don't draw our various visual cues.

    if ( reverseVideoColor != null ) return;

    //  If we are asked to show our edit nodes and we aren't in the middle of editing, we have to
    //  show our preliminary node edit state.

    if ( editType == Glyph.EditType.NONE && editVisualCues == Glyph.EditVisualCues.NODE_EDIT && edgePixelLoc != null )
    {
      //  Assuming we haven't yet created the small circles that show where our nodes are located, do
      //  that now.  The number of circles depends on our radius:  if it is more than twice the
      //  size of a visual cue, we put circles around the ring at eight equidistant points;
      //  otherwise we place circles at the four major compass points.

      if ( visualCues == null )
      {
        //  Create all the circles and save them away for later use.

        visualCues = new ArrayList<GlyphImpl.VisualCue>();

        //  Compute our radius.

        double  radius = getRadius();

        //  The size of each visual cue circle.

        double  size   = 5;

        //  Use eight points if the radius is more than two times the size of the visual cues.

        int  points  = ( radius > size * 2 ? 8 : 4 );

        //  Finally, create the circles.

        double rad = ( 2 * Math.PI ) / points;

        for ( int c = 0; c < points; ++c )
        {
          double   angle     = rad * c;

          boolean  shortDraw = ( points == 8 && (c % 2) == 1 );

          createVisualCueCircle( pixelLoc.getX() + ( Math.cos( angle ) * radius ),
                                 pixelLoc.getY() + ( Math.sin( angle ) * radius ),
                                 shortDraw ? VISUAL_CUE_SECONDARY_COLOR    : VISUAL_CUE_PRIMARY_COLOR,
                                 shortDraw ? VISUAL_CUE_MEDIUM_HAZE_COLOR  : VISUAL_CUE_STRONG_HAZE_COLOR,
                                 shortDraw ? VISUAL_CUE_LIGHT_HAZE_COLOR   : VISUAL_CUE_MEDIUM_HAZE_COLOR,
                                 size, false, visualCues );
        }
      }

      //  Draw each of the visual cue circles.  Note we use Graphics2D draw() and fill() methods, as
      //  our objects are shapes.

      for ( GlyphImpl.VisualCue cue : visualCues )
      {
        displayGraphics.setColor( cue.color );

        ( (Graphics2D) displayGraphics ).draw( cue.shape );

        if ( cue.fill ) ( (Graphics2D) displayGraphics ).fill( cue.shape );
      }
    }

    //  If we are currently changing the radius, show the active editing point at the edge location
    //  (or at the center, if there is no edge location).

    if ( editType == Glyph.EditType.CHANGE_RADIUS )
    {
      if ( edgePixelLoc != null )
      {
        drawActiveEditingPoint( displayGraphics, edgePixelLoc.x, edgePixelLoc.y );
      }
      else
      {
        drawActiveEditingPoint( displayGraphics, pixelLoc.x, pixelLoc.y );
      }
    }
  }


  //  Function:  startEdit()
  //
  //  Overview:  Initialize any data needed before we start receiving the edit() messages associated
  //             with editing the glyph.  We can find out what's happening using "action".

  public boolean startEdit( Glyph.EditingAction action, ConfigAction newSetting, MouseEvent e, Graphics graphics, CoordConverter converter )
  {
    if ( e.getType() == MouseEvent.Type.RELEASE && e.getButton() == 1 )
    {
      //  Get the current pixel location of the mouse.

      Point  drawPoint  = new Point( e.getX(), e.getY() );

      //  Based on the action we've been asked, start either ending the creation of the circle or
      //  performing a circle resize.

      if ( action == Glyph.EditingAction.FINISH_CREATION || action == Glyph.EditingAction.RESIZE )
      {
        //  If we're asked to end creation, we have to invoke our super's copy (since that is the
        //  code that actually sets the pixel location).

        if ( action == Glyph.EditingAction.FINISH_CREATION )
        {
          super.startEdit( action, newSetting, e, graphics, converter );
        }

        //  Create new display coordinates (if needed).

        mapToDisplayCoordinates( graphics, converter );

        editType = Glyph.EditType.CHANGE_RADIUS;

        if ( drawPoint.x == pixelLoc.x && drawPoint.y == pixelLoc.y )
        {
          edgePixelLoc = null;
        }
        else
        {
          edgePixelLoc = drawPoint;
        }

        //  Create a shape for the circle.  The geographic location is kept continuously up to date using
        //  the method we invoke below.

        createShapes( graphics, converter );

        mapToLatLongCoordinates( graphics, converter );

        //  Return true - we've started the requested edit type.

        return ( true );
      }
      else
      {
        //  The edit doesn't apply to us - pass it up the line.

        return ( super.startEdit( action, newSetting, e, graphics, converter ) );
      }
    }

    //  Nothing was done.

    return ( false );
  }


  //  Function:  edit()
  //
  //  Overview:  Edit the glyph based on the data passed in.  The graphics reference and converter allow
  //             you to create a new set of display coordinates.
  //
  //             Return true if the action leaves the symbol in an "edit" state, or false if the edit
  //             action has completed or the symbol is no longer in an "edit" state for some other reason.

  public boolean edit( MouseEvent e, Graphics graphics, CoordConverter converter )
  {
    //  If we are changing the radius, perform the requested work on the data passed to us.

    if ( editType == Glyph.EditType.CHANGE_RADIUS )
    {
      //  Only a move event, or a release event on button 1, changes the glyph.

      if ( e.getType() == MouseEvent.Type.MOVE ||
           ( e.getType() == MouseEvent.Type.RELEASE && e.getButton() == 1 ) )
      {
        //  Get the current pixel location of the mouse.

        Point  drawPoint  = new Point( e.getX(), e.getY() );

        //  Set our edge location to the point we were given (unless it is the center).

        if ( drawPoint.x == pixelLoc.x && drawPoint.y == pixelLoc.y )
        {
          edgePixelLoc = null;
        }
        else
        {
          edgePixelLoc = drawPoint;
        }

        //  Our circle shape is changing.  The shapes are recreated and the geographic location is
        //  kept continuously up to date using the method we invoke below.

        createShapes( graphics, converter );

        mapToLatLongCoordinates( graphics, converter );

        //  If we are finishing up on this event, complete the edit and tell our caller that we
        //  are done.

        if ( e.getType() == MouseEvent.Type.RELEASE )
        {
          finishEdit( e, graphics, converter );

          return ( false );
        }

        //  The edit state is still active.

        return ( true );
      }

      //  The edit state is still active.

      return ( true );
    }

    //  We're not in one of our special edit states.  Pass the data to our parent class to
    //  see if it can figure out what to do.

    return ( super.edit( e, graphics, converter ) );
  }


  //  Function:  finishEdit()
  //
  //  Overview:  Clean up after an edit is complete.

  public void finishEdit( MouseEvent e, Graphics graphics, CoordConverter converter )
  {
    if ( editType == Glyph.EditType.CHANGE_RADIUS )
    {
      //  Reset our edit type and flush all our display coordinates now that we are done
      //  changing the circle.

      editType = Glyph.EditType.NONE;

      flushDisplayCoordinates();

      //  Return here - we don't want the parent class's finishEdit() behavior for this edit.

      return;
    }

    super.finishEdit( e, graphics, converter );
  }


  //  Function:  getCursorForCurrentEdit()
  //
  //  Overview:  Return the appropriate cursor for the current edit state.

  public int getCursorForCurrentEdit()
  {
    return ( editType == Glyph.EditType.CHANGE_RADIUS ? Cursor.CROSSHAIR_CURSOR : super.getCursorForCurrentEdit() );
  }


  //  Function:  flushDisplayCoordinates()
  //
  //  Overview:  Flush all our saved display coordinates, including the edge display location.  The
  //             next time they are needed, they will be recomputed.

  public void flushDisplayCoordinates()
  {
    super.flushDisplayCoordinates();

    edgePixelLoc = null;
  }


  //
  //  PROTECTED METHODS
  //


  //  Function:  mapBorderToDisplayCoordinates()
  //
  //  Overview:  Make sure the edge coordinates are current and converted into display coordinates.

  protected void mapBorderToDisplayCoordinates( Graphics graphics, CoordConverter converter )
  {
    if ( edgePixelLoc == null && edgeLoc != null ) edgePixelLoc = converter.convert( edgeLoc );
  }


  //  Function:  mapBorderToLatLongCoordinates()
  //
  //  Overview:  Create the edge coordinates latitude/longitude point from the edge display point.

  protected void mapBorderToLatLongCoordinates( Graphics graphics, CoordConverter converter )
  {
    if ( edgePixelLoc != null ) edgeLoc = converter.convert( edgePixelLoc );
  }


  //  Function:  canTranslateBorderDisplayCoordinates()
  //
  //  Overview:  Return true if we can translate the edge coordinate location without going off the
  //             edge of the buffer.

  protected boolean canTranslateBorderDisplayCoordinates( int xPixels, int yPixels, CoordConverter converter )
  {
    if ( edgePixelLoc != null )
    {
      return ( converter.convert( new Point( edgePixelLoc.x + xPixels, edgePixelLoc.y + yPixels ) ) != null );
    }
    else
    {
      return ( true );
    }
  }


  //  Function:  translateBorderDisplayCoordinates()
  //
  //  Overview:  Translate our edge display coordinates by the amounts given.  If the translation would
  //             cause us to go off the edge of the displayable area, do nothing and return false.

  protected boolean translateBorderDisplayCoordinates( int xPixels, int yPixels, CoordConverter converter )
  {
    if ( edgePixelLoc != null )
    {
      if ( converter.convert( new Point( edgePixelLoc.x + xPixels, edgePixelLoc.y + yPixels ) ) == null ) return ( false );

      edgePixelLoc.translate( xPixels, yPixels );
    }

    return ( true );
  }


  //  Function:  createBasicShape()
  //
  //  Overview:  Create the graphic shape representing the circle.

  protected Shape createBasicShape( Graphics graphics, CoordConverter converter )
  {
    //  If our edge pixel location is not set, we can't create a shape and we return null.

    if ( edgePixelLoc == null ) return ( null );
    
    //  Create an ellipse bounding the circle.

    int  intRadius = (int) ( getRadius() + 0.5 );
    
    return ( new Ellipse2D.Float( (float) pixelLoc.x - intRadius, (float) pixelLoc.y - intRadius, (float) intRadius * 2, (float) intRadius * 2 ) );
  }


  //  Function:  createBoundaryShape()
  //
  //  Overview:  Create the graphic shape that represents the boundary of the circle.

  protected Shape createBoundaryShape( Graphics graphics, CoordConverter converter )
  {
    //  If our edge pixel location is not set, we can't create a shape and we return null.

    if ( edgePixelLoc == null ) return ( null );
    
    //  Create an ellipse bounding the circle.  We slightly grow the ellipse basic shape based on
    //  the thickness of the circle line (we also grow it a bit more, just to account for round-off
    //  error).
    
    int  intRadius = (int) ( getRadius() + ( thickness / 2.0 ) + 3.5 );

    return ( new Ellipse2D.Float( pixelLoc.x - intRadius, pixelLoc.y - intRadius, intRadius * 2, intRadius * 2 ) );
  }


  //  Function:  getRadius()
  //
  //  Overview:  Compute the radius from the edge and center display coordinates.

  protected double getRadius()
  {
    return ( Math.sqrt( ( edgePixelLoc.x - pixelLoc.x ) * ( edgePixelLoc.x - pixelLoc.x ) +
                        ( edgePixelLoc.y - pixelLoc.y ) * ( edgePixelLoc.y - pixelLoc.y ) ) );
  }
}
