package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  A bitmap is one instance of a map bitmap.  A map bitmap is a raster image with a single association
 *  to lat/long coordinates.  The image may be rotated and/or scaled to bring the image into the proper
 *  display orientation or size.
 */
public class Bitmap extends Symbol
{
  //
  //  DATA MEMBERS
  //


  //  STATIC DATA

  //  A final data structure that contains the set of all allowable single-selection edits of a
  //  Bitmap glyph.

  protected static final EnumSet<Glyph.EditingAction> ALLOWABLE_EDITS  =  EnumSet.copyOf( Symbol.ALLOWABLE_EDITS );

  /**
   * These changes apply to the copy made above, so Symbol's own set is unaffected. Removing COLOR
   * is harmless if it was not present.
   */
  static
  {
    //  Remove the COLOR option (colors can't be applied to map bitmaps).

    ALLOWABLE_EDITS.remove( Glyph.EditingAction.COLOR );

    //  Add all editing actions specific to this class ....

    ALLOWABLE_EDITS.add( Glyph.EditingAction.ROTATE );
    ALLOWABLE_EDITS.add( Glyph.EditingAction.RESIZE );
    ALLOWABLE_EDITS.add( Glyph.EditingAction.SHAPE_MENU );
  }


  //  INSTANCE DATA MEMBERS

  //  The width and height of the underlying image (i.e., not including any changes due to the
  //  scaling multiplier).

  protected int width  = 0;
  protected int height = 0;
    
  //  A single scaling multiplier to apply when displaying the map bitmap.

  protected double scaleMultiplier  = 1.0;

  //  The actual image data of the bitmap is kept as an array of integers, where each integer stores the
  //  RGB value of the colors at a pixel in the image (i.e., the same thing you obtain from
  //  BufferedImage.getRGB()).

  protected int[] pixelValues  = null;

  //  A bitmap caches an image maintained in the form of a BufferedImage.  The image is created
  //  from the contents of "pixelValues" when needed; until then, image is null.  Note:  this
  //  member is transient, so after deserialization the image is recreated from the pixel values.

  protected transient BufferedImage  image  = null;

  //  When creating a KML file to represent a KMZ archive, we cache the PNG file that we create to
  //  represent the bitmap data.  This allows us to reuse the file as long as it is still in the set
  //  of files written.

  protected transient File    lastImageFileCreatedForKMZ  = null;

  //  The name of the image file (without directory information), used when the bitmap is written
  //  to an extended DGM.  It is set by saveImageFileName().

  protected String  imageFileName  = null;


  //
  //  CONSTRUCTORS
  //

  protected static Image getImage( HashMap<String,Object> configData )
  {
    Object  tmp = configData.get( "image" );

    // Any value that is not an Image, including a missing key, yields null, which the constructor
    // turns into an empty bitmap.
    if ( tmp != null && tmp instanceof Image )
    {
      return (Image) tmp;
    }
    else
    {
      return ( null );
    }
  }


  //  Function:  Bitmap()
  //
  //  Overview:  Create a bitmap glyph from the specified configuration data.

  public Bitmap( HashMap<String,Object> configData, HashMap<String,ConfigAction> configActions )
  {
    //  Call our superclass's constructor.

    super( configData, configActions );

    //  Extract all the image data from the image present in the config data.

    extractDataFromImage( getImage( configData ) );
  }


  //
  //  PUBLIC METHODS
  //


  //  Function:  equals()
  //
  //  Overview:  See superclass documentation.  Note that we do not test "image", as that is derived data.
  //             We also don't test lastImageFileCreatedForKMZ, for similar reasons.

  public boolean equals( Object other )
  {
    //  Check the base class attributes.

    if ( super.equals( other ) && other instanceof Bitmap )
    {
      //  Check the fields we care about.

      if ( width          == ((Bitmap) other).width          &&
           height         == ((Bitmap) other).height         &&
           scaleMultiplier == ((Bitmap) other).scaleMultiplier )
      {
        //  If we have no pixel data, return true if the other glyph also has no pixel data.

        if ( pixelValues == null && ((Bitmap) other).pixelValues == null )
        {
          // Equal sizes and scale with no pixel data on either side count as equal.
          return ( true );
        }

        //  If only one of the glyphs has pixel data, return false.

        if ( pixelValues == null || ((Bitmap) other).pixelValues == null )
        {
          return ( false );
        }

        //  Determine if the other glyph has the same data size as we do.  If not, return false, as
        //  we both have pixel data but the lengths differ.

        int[]  otherPixelData  = ((Bitmap) other).pixelValues;

        if ( pixelValues.length != otherPixelData.length )
        {
          return ( false );
        }

        //  Compare the pixel data in each glyph.  Return false at the first difference we detect.

        for ( int pixel = 0; pixel < pixelValues.length; ++pixel )
        {
          if ( pixelValues[pixel] != otherPixelData[pixel] ) return ( false );
        }

        //  Everything checks out so we have a match!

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
    // The sum is formed as a long and reduced modulo Integer.MAX_VALUE, so the cast to int cannot
    // overflow; the result keeps the sign of the sum. The scale is truncated to thousandths, so
    // 1.5 adds 1500. The image and KMZ file are left out, matching equals().
    return ( (int)
             ( ( (long) super.hashCode() + width + height + (long) (scaleMultiplier * 1000) +
                 ( pixelValues == null ? 0 : Arrays.hashCode( pixelValues ) ) ) % Integer.MAX_VALUE ) );
  }


  //  Function:  clone()
  //
  //  Overview:  Create a copy of this glyph using the superclass's clone() operation.

  public Object clone()
  {
    Bitmap  newGlyph = null;

    try
    {
      newGlyph = (Bitmap) super.clone();
    }
    catch ( Exception e )
    {
      // On failure the error is logged and null is returned to the caller.
      ApplicationEnvironment.getApplicationEnvironment().logBug( "Clone error.", e );
    }

    return ( newGlyph );
  }


  //  Function:  paint()
  //  Purpose:   Paint the glyph in the specified graphics context.  If a color is specified that indicates
  //             that we are painting in "reverse video", in which case we draw a rectangle of the
  //             specified color around the bitmap (the rectangle will correctly rotate around the
  //             glyph to follow it when the glyph orientation changes).  Otherwise we draw the
  //             image rotated and scaled as appropriate.

  public void paint( Graphics displayGraphics, CoordConverter converter, DisplayProperties displayProperties,
                     Glyph.EditVisualCues visualCues, Color reverseVideoColor )
  {
    //  Update our display coordinates, if needed.

    mapToDisplayCoordinates( displayGraphics, converter );

    //  Get the graphics object to something we can work with.

    Graphics2D  displayGraphics2D = (Graphics2D) displayGraphics;

    //  If we are painting in "reverse video", draw a rectangle surrounding the image (we're
    //  painting the rectangle using the rotated coordinates, so it will always surround the
    //  image correctly, no matter how the image is rotated).

    if ( reverseVideoColor != null )
    {
      //  We draw in reverse video by drawing a rectangle around the bitmap.  The bounding shape
      //  we normally use is the rotated image outline - the shape we need for reverse video is
      //  a simple rectangle around the unrotated image.

      Rectangle  rectangle  = getBoundingShapeBeforeRotation( displayGraphics, converter );

      if ( rectangle == null ) return;

      //  Now grow the rectangle a bit, so it doesn't fit exactly around the image (and appear
      //  to blend in).

      rectangle.grow( 1, 1 );

      //  Rotate the target graphics object for the nominal orientation (in global coordinates).

      double  orientationValue = getActualOrientation( converter );

      // Everything drawn between this rotate and the opposite one below is rotated. The early
      // return above happens before the transform changes, so nothing is left to undo there.
      displayGraphics2D.rotate( Math.toRadians( -orientationValue ), pixelLoc.x, pixelLoc.y );

      //  Now set the correct color, and paint our rotated rectangle around the symbol.

      displayGraphics2D.setColor( displayProperties.transform( reverseVideoColor ) );

      displayGraphics2D.draw( rectangle );

      //  Reset the drawing back to nominal.

      displayGraphics2D.rotate( Math.toRadians( orientationValue ), pixelLoc.x, pixelLoc.y );

      //  All done.  Return.

      return;
    }
    else if ( image == null )
    {
      //  The image is not yet set.  Return.

      return;
    }

    //  Get the bounding shape (without rotation) the image should be drawn into.  If the shape
    //  can't be created (e.g., if the image size is unknown), return.

    Rectangle  rectangle  = getBoundingShapeBeforeRotation( displayGraphics, converter );

    if ( rectangle == null ) return;

    //  Rotate the target graphics object for the nominal orientation (in global coordinates).
    //  We will draw our image rotated in the direction opposite (i.e., rotate -angle, draw image,
    //  then reset back to +angle) so it lines up with the rotated shapes we build.  That way we
    //  can keep this complexity out of our hit testing code (both for a simple hit test on a
    //  point or to see if the bitmap intersects a selection rectangle).

    double  orientationValue = getActualOrientation( converter );

    // The rotation is about pixelLoc and uses the same negated angle as getBoundingShape(), so hit
    // tests on the rotated outline match what is drawn. The matching rotate below must stay, as
    // the Graphics object belongs to the caller.
    displayGraphics2D.rotate( Math.toRadians( -orientationValue ), pixelLoc.x, pixelLoc.y );

    //  And now, draw the image using the bounding rectangle's size.

    displayGraphics2D.drawImage( image,
                                 pixelLoc.x - rectangle.width  / 2,
                                 pixelLoc.y - rectangle.height / 2,
                                 rectangle.width, rectangle.height, null );

    //  Reset the drawing back to nominal.

    displayGraphics2D.rotate( Math.toRadians( orientationValue ), pixelLoc.x, pixelLoc.y );

    //  All done.  Return.

    return;
  }


  //  Function:  contains()
  //
  //  Overview:  Return true if the value passed is contained by the shape of this glyph.

  public boolean contains( Point testPoint, Graphics graphics, CoordConverter converter )
  {
    //  Get the bounding shape.  If the shape can't be created (e.g., if there is no image),
    //  return false.  Then, return the result of testing the point against the bounding shape.

    Shape  boundingShape  = getBoundingShape( graphics, converter );

    if ( boundingShape == null )
    {
      return ( false );
    }
    else
    {
      return ( boundingShape.contains( testPoint.x, testPoint.y ) );
    }
  }


  //  Function:  intersects()
  //
  //  Overview:  Return true if the rectangle passed (i.e., described in pixel coordinates) intersects with
  //             (touches) the bitmap in any way.

  public boolean intersects( Rectangle rectangle, Graphics graphics, CoordConverter converter )
  {
    //  Get the bounding shape.  If the shape can't be created (e.g., if there is no image),
    //  return false.  Then, return the result of testing the rectangle against the bounding shape.

    Shape  boundingShape  = getBoundingShape( graphics, converter );

    if ( boundingShape == null )
    {
      return ( false );
    }
    else
    {
      return ( boundingShape.intersects( rectangle ) );
    }
  }


  //  Function:  getBoundingRect()
  //
  //  Overview:  Return a rectangle that is in pixel coordinates and that encloses the bounding
  //             box of this bitmap.

  public Rectangle getBoundingRect( Graphics graphics, CoordConverter converter )
  {
    //  Get the bounding shape of the current map bitmap, and expand it by two pixels in x and y,
    //  then return the value.  If the shape can't be created (e.g., if there is no image), return
    //  an empty rectangle at the glyph's location.

    Shape  boundingShape  = getBoundingShape( graphics, converter );

    if ( boundingShape == null )
    {
      // An empty rectangle at the location keeps callers working when there is no image.
      return ( new Rectangle( pixelLoc.x, pixelLoc.y, 0, 0 ) );
    }
    else
    {
      Rectangle r = boundingShape.getBounds();

      // Growing by 2 adds two pixels on every side, so a 10x20 box becomes 14x24 and moves 2
      // pixels left and up.
      r.grow( 2, 2 );

      return ( r );
    }
  }


  //  Function:  startEdit()
  //
  //  Overview:  Initialize any data needed before we start receiving the edit() messages associated
  //             with editing the glyph.  We can find out what's happening using "action".

  public boolean startEdit( Glyph.EditingAction action, ConfigAction newSetting, MouseEvent e, Graphics graphics, CoordConverter converter )
  {
    // Any event other than a button-1 release returns false for every action, without consulting
    // the superclass.
    if ( e.getType() == MouseEvent.Type.RELEASE && e.getButton() == 1 )
    {
      if ( action == Glyph.EditingAction.ROTATE || action == Glyph.EditingAction.RESIZE )
      {
        //  Create new display coordinates (if needed).

        mapToDisplayCoordinates( graphics, converter );

        //  Depending on the action, set the edit we're being asked to start.

        editType = ( action == Glyph.EditingAction.ROTATE ? Glyph.EditType.ROTATE : Glyph.EditType.RESIZE );

        //  We've started the requested edit type.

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
    // While rotating or resizing, events other than a move or a button-1 release are ignored but
    // still keep the edit active.
    if ( editType == Glyph.EditType.ROTATE || editType == Glyph.EditType.RESIZE )
    {
      //  Only a move event, or a release event on button 1, changes the glyph.

      if ( e.getType() == MouseEvent.Type.MOVE ||
           ( e.getType() == MouseEvent.Type.RELEASE && e.getButton() == 1 ) )
      {
        //  Get the current pixel location of the mouse.

        Point  drawPoint  = new Point( e.getX(), e.getY() );

        //  Depending on the type of editing we are doing (rotate or resize), we reset either
        //  the glyph orientation or scale multiplier based on where this point is relative to
        //  the center of the glyph.

        if ( editType == Glyph.EditType.ROTATE )
        {
          setOrientationUsingBearingAngle( drawPoint, graphics, converter );
        }
        else  //  Resize
        {
          // The scale is the pointer's distance from the centre divided by (width + height) / 4. A
          // 100x60 image gives a divisor of 40, so a pointer 80 pixels away gives 2.0. With no
          // image both sizes are 0, and the division yields infinity or NaN.
          setScaleUsingDistance( drawPoint, graphics, converter );
        }

        //  If we are finishing up on this event, complete the edit.

        if ( e.getType() == MouseEvent.Type.RELEASE )
        {
          // The pointer position is applied above before finishing, so the release point sets the
          // final angle or scale.
          finishEdit( e, graphics, converter );

          return ( false );
        }

        //  The edit state is still active.

        return ( true );
      }

      //  The edit state is still active.

      return ( true );
    }

    return ( super.edit( e, graphics, converter ) );
  }


  //  Function:  finishEdit()
  //
  //  Overview:  Clean up after an edit is complete.

  public void finishEdit( MouseEvent e, Graphics graphics, CoordConverter converter )
  {
    // The superclass finishEdit() is not called for these edits.
    if ( editType == Glyph.EditType.ROTATE || editType == Glyph.EditType.RESIZE )
    {
      //  Reset our edit type and flush all our display coordinates now that we are done
      //  changing the image.

      editType = Glyph.EditType.NONE;

      // Flushing forces the display coordinates to be rebuilt from the new orientation or scale on
      // next use.
      flushDisplayCoordinates();

      //  Return here - we don't want the parent class's finishEdit() behavior for these edits.

      return;
    }

    super.finishEdit( e, graphics, converter );
  }


  //  Function:  getCursorForCurrentEdit()
  //
  //  Overview:  Return the appropriate cursor for the current edit state.

  public int getCursorForCurrentEdit()
  {
    return ( ( editType == Glyph.EditType.ROTATE  ? Cursor.CROSSHAIR_CURSOR :
             ( editType == Glyph.EditType.RESIZE  ? Cursor.NW_RESIZE_CURSOR :
                                                    super.getCursorForCurrentEdit() ) ) );
  }


  //  Function:  getImage()
  //
  //  Overview:  Return the bitmap image currently set for the glyph.

  public BufferedImage getImage()
  {
    //  Make sure we have a buffered image specification.

    createImageFromData();

    //  Return the buffered image value.

	return ( image );
  }


  //  Function:  setImage()
  //
  //  Overview:  Set the bitmap image for the glyph to the specified buffered image.

  public void setImage( BufferedImage newImage )
  {
    //  Extract image data from the image.

    extractDataFromImage( newImage );

    //  Clear our old display coordinates (if present), as the image is changed.

    flushDisplayCoordinates();
  }


  //  Function:  saveImageFileName()
  //
  //  Overview:  Save the image file name.  We strip off any path directory info and use only
  //             the filename.

  public void saveImageFileName( File imageFile )
  {
    //  Extract the final filename reference and save it in our member.

    String imageFilePath = imageFile.toString();

    // lastIndexOf() returns -1 when no separator is present, so the whole string is kept. With '/'
    // as the separator, "maps/a.png" gives "a.png".
    imageFileName = imageFilePath.substring( imageFilePath.lastIndexOf( File.separatorChar ) + 1 );
  }


  //  Function:  toDGM()
  //
  //  Overview:  DGM output is not supported for bitmaps.
  
  public void toDGM( DGMArray dgmData, Graphics graphics, CoordConverter converter, boolean createAbsoluteCoordinates )
  {
    //  We do not create a DGM value for bitmaps.
  }


  //  Function:  toExtendedDGM()
  //
  //  Overview:  Create an extended DGM file (i.e., location includes rotation angle).

  public void toExtendedDGM( DGMArray dgmData, Graphics graphics, CoordConverter converter, boolean createAbsoluteCoordinates )
  {
    //  Create the name we use to identify the bitmap file (the file name given to us by the
    //  user, with the negated rotation value prepended).

    int    rotationValue = -( new Double( orientation ) ).intValue();

    // The orientation is negated and truncated toward zero before padding, so 45.7 becomes "-45"
    // and 5 becomes " -5". Values longer than three characters, such as "-120", are not shortened.
    String rotationString = ( new Integer( rotationValue ) ).toString();

    //  Pad the rotation value on the left with blanks to at least three characters.

    while ( rotationString.length() < 3 )
    {
      rotationString = " " + rotationString;
    }

    //  Construct the final string we will store in the DGM file.

    String rotationFileName = rotationString + imageFileName;

    //  Create the point coordinates we use to represent this bitmap in the destination map.

    short  dgmX  = 0;
    short  dgmY  = 0;

    //  If we are creating absolute coordinates, set those using the latitude/longitude location of our points.

    if ( createAbsoluteCoordinates )
    {
      Point  mapPoint  = converter.convert( location, false );

      // Casting to short keeps only the low 16 bits, so converted values outside -32768..32767
      // wrap; for example, 40000 becomes -25536.
      dgmX = (short) mapPoint.x;
      dgmY = (short) mapPoint.y;
    }
    else
    {
      //  Otherwise set our map coordinates based on the glyph's location (scaled by 60, with
      //  the y-value negated).

      dgmX = (short) ( ( location.getX() * 60.0 ) + 0.5 );
      // Adding 0.5 before the cast rounds non-negative products to nearest, but the cast truncates
      // toward zero. A y of 0.5 gives -29.5 and then -29.
      dgmY = (short) ( ( location.getY() * -60.0 ) + 0.5 );
    }

    //  Finally, write out all our data to the DGM entry.  The rotation of the glyph is carried
    //  in the name we built above.

    dgmData.addIcon( dgmX, dgmY, rotationFileName );
  }


  //  Function:  toKMZ()
  //
  //  Overview:  Generate a KML "placemark" section that displays our bitmap.
  
  public void toKMZ( Document         document,
		             ArrayList<Element> placemarks, HashMap<String,Element> styles,
		             HashSet<File>    tmpFiles,
		             Graphics         graphics,
		             CoordConverter   converter )
  {
    //  Defensive programming (the caller should have done this).

    mapToDisplayCoordinates( graphics, converter );

    //  If we don't have a last file created, or if we do but it is not among the files written,
    //  we must create the PNG file now.

    if ( lastImageFileCreatedForKMZ == null || ( ! tmpFiles.contains( lastImageFileCreatedForKMZ ) ) )
    {
      //  Create a temporary file to write our PNG image to, and get a PNG writer to write the image
      //  data with.

      try
      {
        //  Create the temporary file and an associated output stream.

        lastImageFileCreatedForKMZ = File.createTempFile( "kmlImage", ".png" );

        // Any exception here, including NoSuchElementException when no PNG writer is registered,
        // is caught below and logged.
        ImageWriter        pngWriter      = ( ImageWriter ) ( ImageIO.getImageWritersByFormatName( "png" ).next() );
        ImageOutputStream  imageOutputStream  = ImageIO.createImageOutputStream( lastImageFileCreatedForKMZ );

        pngWriter.setOutput( imageOutputStream );

        //  Now write the image.

        pngWriter.write(image);

        //  Close the output stream and clean up writer-specific resources.

        imageOutputStream.close();

        pngWriter.reset();

        //  Explicitly asks for garbage collection to avoid heap overflow errors.

        System.gc();
      }
      catch ( Exception e )
      {
        ApplicationEnvironment.getApplicationEnvironment().logProblem( "Could not create PNG image of bitmap glyph: " + e );

        // Clearing the cached file makes the next call try again instead of pointing the placemark
        // at a file that may be incomplete.
        lastImageFileCreatedForKMZ = null;

        return;
      }

      //  Add the PNG file to the list of files written.

      tmpFiles.add(lastImageFileCreatedForKMZ);
    }

    //  Get the orientation and fix its angle, if needed (-10000 means no orientation is set).

    double  orientationValue = ( getOrientation() == NO_ORIENTATION ?
                                   0 : ( 360 - getOrientation() ) % 360 );

    //  Create the placemark element for this symbol.

    Element  placemark  = createKMLPlacemarkElement( document );

    //  Now create a style block for this symbol, and add it to the placemark element.  The icon style
    //  carries the scale and rotation of the bitmap.

    Element  style  = document.createElement( "Style" );

    // The icon style gets the orientation converted above, so 90 becomes 270 and 0 stays 0; with
    // no orientation set it is 0.
    style.appendChild( createKMLIconStyle( document, null, scaleMultiplier, orientationValue, lastImageFileCreatedForKMZ ) );

    placemark.appendChild( style );

    //  Next, we add a point coordinates element to the placemark.

    placemark.appendChild( createKMLPoint( document, location ) );

    //  All done.  Add the placemark to the list that was passed in.

    placemarks.add( placemark );
  }


  //
  //  PROTECTED METHODS
  //


  //  Function:  getValidEditingActions()
  //
  //  Overview:  Return the static data member associated with this class.

  protected Set<Glyph.EditingAction> getValidEditingActions()
  {
    // Overriding is needed because the static field hides Symbol's field rather than overriding
    // it. The same mutable set is returned for every bitmap, so callers must not change it.
    return ( ALLOWABLE_EDITS );
  }


  //  Function:  getConfiguredEditingAction()
  //
  //  Overview:  Return the configured version of the specified ConfigAction we were passed.  For ROTATE,
  //             RESIZE and SHAPE_MENU the action passed in is returned as is, or null if
  //             "suppressPopupWindows" is specified.  All other actions are handled by the superclass.

  protected ConfigAction getConfiguredEditingAction( Glyph.EditingAction action, ConfigAction actionData, Point point,
                                                     Graphics graphics, CoordConverter converter, boolean suppressPopupWindows )
  {
    //  Handle each action specific to the Bitmap glyph directly.

    if ( action == Glyph.EditingAction.ROTATE || action == Glyph.EditingAction.RESIZE || action == Glyph.EditingAction.SHAPE_MENU )
    {
      return ( suppressPopupWindows ? null : actionData );
    }

    //  For all other actions, call the parent superclass's implementation.

    else
    {
      return ( super.getConfiguredEditingAction( action, actionData, point, graphics, converter, suppressPopupWindows ) );
    }
  }


  //  Function:  mapToDisplayCoordinates()
  //
  //  Overview:  Convert from lat/long location to screen coordinates.

  protected void mapToDisplayCoordinates( Graphics graphics, CoordConverter converter )
  {
    //  Make sure we have a buffered image.

    createImageFromData();

    //  Having done that, call our superclass parent to create the display coordinate representation
    //  of the image.

    super.mapToDisplayCoordinates( graphics, converter );
  }


  //  Function:  getBoundingShapeBeforeRotation()
  //
  //  Overview:  Generate a rectangle that represents the bounding shape of the image
  //             (i.e., without regard to rotation we may apply when drawing the image), scaled
  //             by the scale multiplier.  Returns null if there is no image or its size is unknown.

  protected Rectangle getBoundingShapeBeforeRotation( Graphics graphics, CoordConverter converter )
  {
    //  Defensive programming.  Update the display coordinate locations as needed.

    mapToDisplayCoordinates( graphics, converter );

    //  If the image isn't set yet, return null.

    if ( image == null ) return ( null );

    //  If the image size isn't known, return null.

    int  rotateWidth  = image.getWidth( null );

    if ( rotateWidth == -1 ) return ( null );

    int  rotateHeight = image.getHeight( null );

    if ( rotateHeight == -1 ) return ( null );

    //  Create a rectangle as bounding shape for the map bitmap.  The rectangle is based on the size
    //  of the image data, and is adjusted based on our scale factor.

    rotateWidth  = (int) ( scaleMultiplier * rotateWidth );
    // The cast truncates, so a 101 pixel width at scale 0.5 becomes 50, and a scale below 1/width
    // gives a width of 0.
    rotateHeight = (int) ( scaleMultiplier * rotateHeight );

    // Integer division centres the rectangle on pixelLoc. For a width of 51 it starts 25 pixels
    // left of pixelLoc and ends 26 pixels right.
    return ( new Rectangle( pixelLoc.x - rotateWidth / 2, pixelLoc.y - rotateHeight / 2, rotateWidth, rotateHeight ) );
  }


  //  Function:  getBoundingShape()
  //
  //  Overview:  Generate a "true" bounding shape that represents the bitmap.

  protected Shape getBoundingShape( Graphics graphics, CoordConverter converter )
  {
    //  Defensive programming.  Get the bounding rectangle for the image (based on translation only, not rotation).
    //  If there is none, return null.

    Rectangle  rectangle  = getBoundingShapeBeforeRotation( graphics, converter );

    if ( rectangle == null ) return ( null );

    //  Get the rotation value we need to use to properly rotate the bounding shape we will return.

    double  orientationValue = getActualOrientation( converter );

    //  Create the bounding rectangle.

    Rectangle2D.Double rotateRect = new Rectangle2D.Double( rectangle.x, rectangle.y, rectangle.width, rectangle.height );

    //  Rotate the bounding rectangle the same way the image is rotated when drawn (i.e., rotate -angle).

    AffineTransform transform = new AffineTransform();

    // This must use the same negated angle and pivot as paint(), or clicks and selection
    // rectangles would be tested against a different outline from the one drawn.
    transform.rotate( Math.toRadians( -orientationValue ), pixelLoc.x, pixelLoc.y );

    // The result is a general rotated shape, not a Rectangle, so contains() and intersects() test
    // the true outline rather than its axis-aligned bounds.
    return ( transform.createTransformedShape( rotateRect ) );
  }


  //  Function:  extractDataFromImage()
  //
  //  Overview:  Copy the image into our instance data member for the image, and save its pixel values.
  //             If the image is null, empty or can't be drawn, all image data is cleared.

  protected void extractDataFromImage( Image image )
  {
    //  Initialize our image representation to the input image.

    if ( image == null )
    {
      width        = 0;
      height       = 0;
      pixelValues  = null;
      this.image   = null;

      return;
    }

    //  Create a buffered image out of the image passed to us (if needed - if the image is already
    //  a buffered image, we simply use the reference information).  The problem is, that if an
    //  image is not a BufferedImage, it may not be fully loaded (i.e., may in fact be empty).

    width  = image.getWidth( null );
    // Image.getWidth() and getHeight() return -1 while the size is not yet known. That case is
    // treated the same as a zero size and clears all image data.
    height = image.getHeight( null );

    if ( width < 1 || height < 1 )
    {
      width       = 0;
      height      = 0;
      pixelValues = null;
      this.image  = null;

      return;
    }

    if ( image instanceof BufferedImage )
    {
      // A BufferedImage is kept by reference, not copied. Later drawing on the caller's image
      // changes what is painted, but not the pixelValues captured below.
      this.image = (BufferedImage) image;
    }
    else
    {
      //  An image may not be fully loaded into memory before we start reading its data.  So,
      //  we will try up to 10 times to completely draw the incoming image, stopping as soon
      //  as we are successful.

      this.image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );

      // A new ARGB image starts fully transparent, so parts of the source that draw nothing stay
      // transparent.
      Graphics  graphics  = this.image.getGraphics();

      int  attempts;

      for ( attempts = 0; attempts < 10; ++attempts )
      {
        // With a null observer, drawImage returns false while the image is still loading, and
        // nothing notifies us. The loop retries at once, without waiting, at most 10 times.
        if ( graphics.drawImage( image, 0, 0, null ) ) break;
      }

      //  Cleanup our graphics object, as we are done with it.

      graphics.dispose();
      graphics = null;

      // attempts only reaches 10 when every drawImage call returned false.
      if ( attempts == 10 )
      {
        ApplicationEnvironment.getApplicationEnvironment().logProblem( "Could not extract data from image; image not fully loaded." );

        width       = 0;
        height      = 0;
        pixelValues = null;
        this.image  = null;

        return;
      }
    }

    //  We have a BufferedImage now.  Get the pixel data from the image, save the data, and return.

    pixelValues = this.image.getRGB( 0, 0, width, height, null, 0, width );
  }


  //  Function:  createImageFromData()
  //
  //  Overview:  Create the image (if needed) from the stored pixel values.

  protected void createImageFromData()
  {
    //  If the image is already present, or the size or pixel information is missing, return now.

    if ( image       != null  ||
         width        == 0    ||
         height       == 0    ||
         pixelValues  == null ) return;

    //  Create the image from the pixel data.

    image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );

    // setRGB reads pixelValues row by row with a scan length of width, so the array must hold
    // width * height values. A 3x2 image uses 6 ints, with row 1 starting at index 3.
    // TYPE_INT_ARGB keeps the alpha byte that getRGB stored.
    image.setRGB( 0, 0, width, height, pixelValues, 0, width );
  }


  //  Function:  setScaleUsingDistance()
  //
  //  Overview:  Set the scale multiplier of this glyph by computing the distance from the display
  //             location of the center of the symbol to the location the user has indicated.

  protected void setScaleUsingDistance( Point drawPoint, Graphics graphics, CoordConverter converter )
  {
    //  Set the scale multiplier using the distance of the mouse from the glyph center, compared
    //  to a quarter of the sum of width and height (i.e., half their average).

    scaleMultiplier = Math.sqrt( Math.pow( pixelLoc.x - drawPoint.x, 2 ) +
                                 Math.pow( pixelLoc.y - drawPoint.y, 2 ) ) / ( (double) ( width + height ) / 4 ) ;

    //  Clear our old display coordinates (if present), as the image is changed, and regenerate
    //  them for the new image scale.

    flushDisplayCoordinates();

    // Rebuilding at once means pixelLoc and the bounds used by the next paint or hit test reflect
    // the new scale.
    mapToDisplayCoordinates( graphics, converter );
  }
}
