/*
 * Builds localization entries for one site in the localization config file from two temporary
 * input files, in two passes over the same per-scale text arrays. The first pass reads one scale
 * description per line of the info file and saves the existing config file's bytes (or creates the
 * file with a header). It stops if an entry for the site already exists, then parses each
 * "maksuparg" block into the arrays at index nScale, appending entries at once when mode is "0" or
 * "1". Mode "0" exits there. Otherwise CoordXfm recomputes corner, origin and distance values per
 * scale, the saved bytes are rewritten, and every scale is appended again through writeToFile.
 */
package fsl.support;

import fsl.util.CharBuffer;
import fsl.util.CoordXfm;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

  public class FxcLocalization {

  /**
   * Size of every per-scale array, so input with more than twenty info lines or maksuparg blocks
   * ends in ArrayIndexOutOfBoundsException.
   */
  static int    MAX_SCALES = 20;

  String wfo = "x";
  boolean debug = false; // turns on System.err messages
  /**
   * Chosen by the 1-based transform number in a maksuparg line, so 3 picks "lambert    "; every
   * name is padded to eleven characters.
   */
  String transforms[] = 
    new String[] {"stereo     ", "ortho      ", "lambert    ",
      "azim_area  ", "gnomonic   ", "azim_dist  ",
      "satellite  ", "cylindrical", "mercator   ",
      "mollweide  ", "azim_range ", "radar_az   "};
  /**
   * The per-scale text arrays share one index, the scale number; the first pass fills them, the
   * second pass replaces corner, origin and distance values, and writeToFile joins them into a
   * line.
   */
  String lam0Txt[] 	= new String[MAX_SCALES];
  String phi0Txt[] 	= new String[MAX_SCALES];
  String phi1Txt[] 	= new String[MAX_SCALES];
  String phi2Txt[] 	= new String[MAX_SCALES];
  String LLtxt1[] 	= new String[MAX_SCALES];
  String LLtxt2[] 	= new String[MAX_SCALES];
  String URtxt1[] 	= new String[MAX_SCALES];
  String URtxt2[] 	= new String[MAX_SCALES];
  String ULtxt1[] 	= new String[MAX_SCALES];
  String ULtxt2[] 	= new String[MAX_SCALES];
  String LRtxt1[] 	= new String[MAX_SCALES];
  String LRtxt2[] 	= new String[MAX_SCALES];
  String X0txt[] 	= new String[MAX_SCALES];
  String Y0txt[] 	= new String[MAX_SCALES];
  String distX[] 	= new String[MAX_SCALES];
  String distY[] 	= new String[MAX_SCALES];
  String ctrLat[] 	= new String[MAX_SCALES];
  String ctrLon[] 	= new String[MAX_SCALES];
  /**
   * Line k of the info file is paired with the k-th maksuparg block, since both use the same
   * index.
   */
  String scaleInfo[] 	= new String[MAX_SCALES];
  String xfm_name[] 	= new String[MAX_SCALES];

  /**
   * Relative paths, resolved against the working directory of the process.
   */
  File inFile  = new File( "maksuparg.tmp" );
  File infoFile= new File( "scaleInfo.tmp" );
  File outFile = new File( "../data/config/Localizations.txt" );

  /**
   * Makes writeToFile put two marker lines before the first entry it appends; the constructor sets
   * it to true again before the second pass.
   */
  boolean firstEntry	= true;
  byte LF=10;				// line feed byte
  /**
   * Only the first byte, "#", is ever written.
   */
  byte marker[] = new String( "#" ).getBytes();

/*
 * Constructor for creating new localizations
 */
public FxcLocalization( String wfo, String mode ) {
		
  if (debug) {
     System.err.println( "input file:  " + inFile );
     System.err.println( "output file: " + outFile );
  
  }
  //
  // Declare and initialize some stuff
  //

  float lat[]		= new float[2];
  float lon[]		= new float[2];

  float ll[]		= new float[2];
  float ur[]		= new float[2];
  float ul[]		= new float[2];
  float lr[]		= new float[2];
  float center[]	= new float[2];
	
  String newStr;
  int transformIndex;
  int i, nScale, headerFound = 0;

  CharBuffer infile  = new CharBuffer( inFile );
  this.wfo = wfo;


  //
  // initialize the scale counter
  //

  nScale      	= 0;

  //
  // read the scale info into scaleInfo
  //

  float area[] = new float[12];
  i		= 0;

  // Every line is stored in scaleInfo in order until getLine returns null.
  CharBuffer inInfo= new CharBuffer( infoFile );;

  newStr = inInfo.getLine();

  while( newStr != null ) {

    scaleInfo[ i ] = newStr;
    newStr  = inInfo.getLine();
    i++;
  }

  //
  // Do not overwrite the existing Localizations.txt file
  // Instead, keep its contents for the second pass
  //

  byte buffer[] 	= new byte[(int)outFile.length()];

  // A missing file also reports length 0; the header then goes between two marker lines, and
  // buffer keeps just the header for the rewrite after the second pass.
  if( outFile.length() == 0 ) {
    buffer = "# LOC  NAME      NO.    PROJECTION      LAMBDA 0        PHI 0     PHI 1    PHI 2        ORIGIN (UL xy)          DISTANCE            UL CORNER             LL CORNER              UR CORNER            LR CORNER".getBytes();
    createNewFile( buffer, true );
  }

  else {

    try {

      // A single read call fills the buffer sized from the file length; these saved bytes are
      // written back unchanged after the second pass.
      FileInputStream fis = new FileInputStream( outFile );
      fis.read(buffer);
      fis.close();

      if ( debug ) System.err.println( 
                       "Saved old Localizations.txt info in buffer for second pass" );
    }
    catch ( Exception e ) {
      System.err.println( 
        "Encountered error in reading " + outFile );
      System.exit(0);
    }

  }

  //
  // Make sure there is no other localization for the same site
  //

  CharBuffer outfile = new CharBuffer( outFile );
  newStr = outfile.getLine();

  while( newStr != null ) {

    // Any line that begins with the site string counts as a match, so a site "AB" is also refused
    // when a line starts with "ABC".
    if( newStr.indexOf( wfo ) == 0 ) {
      System.err.println( "\nPlease delete existing "+wfo+" localization in" );
      System.err.println( "FXC/fsl/data/config/Localizations.txt first" );
      System.exit(0);
    }
    newStr = outfile.getLine();
  }

  outfile.closeFile();

  //
  // Fill the scale info arrays with localization information
  //

  newStr	="";

  // Only lines starting with "maksuparg" open a block; other lines are skipped, and the loop ends
  // when getLine returns null.
  while( newStr != null ) {

    newStr = infile.getLine();

    if( newStr != null ) {

      //
      //-------- maksuparg ------------
      //

      if( newStr.startsWith( "maksuparg" ) ) {

        // These defaults stay unless later lines in the block replace them.
        headerFound = 1;
        lam0Txt[ nScale]= "0.00";
        phi0Txt[ nScale]= "0.00";
        phi1Txt[ nScale]= "0.00";
        phi2Txt[ nScale]= "0.00";
        X0txt[ nScale]  = "0.0";
        Y0txt[ nScale]  = "0.0";

        int i1,i2,i3,i4;
          
        // The transform number starts at column 10, followed by phi1, lam0 and phi2, each
        // separated by one space; "maksuparg 3 25.000 -95.000 35.000" gives transform 3, phi1
        // "25.000", lam0 "-95.000", phi2 "35.000".
        i1  = newStr.indexOf( " ", 11 );
        i2  = newStr.indexOf( " ", i1+1 );
        i3  = newStr.indexOf( " ", i2+1 );
        i4  = newStr.length();

        transformIndex  = new Integer( newStr.substring( 10, i1 ) ).intValue();
        // The transform number must be 1 to 12, or the array lookup throws.
        xfm_name[nScale]= transforms[transformIndex-1];
        lam0Txt[ nScale]= newStr.substring( i2+1, i3 );

        int dot=lam0Txt[ nScale].indexOf( "." );
        // Keeps two digits after the point, so "-95.000" becomes "-95.00"; a value with fewer than
        // two decimals makes substring throw.
        lam0Txt[ nScale]= lam0Txt[ nScale].substring( 0, dot+3 );

        phi1Txt[ nScale]= newStr.substring( i1+1, i2 );
        dot=phi1Txt[ nScale].indexOf( "." );
        phi1Txt[ nScale]= phi1Txt[ nScale].substring( 0, dot+3 );

        phi2Txt[ nScale]= newStr.substring( i3+1, i4 );
        dot=phi2Txt[ nScale].indexOf( "." );
        phi2Txt[ nScale]= phi2Txt[ nScale].substring( 0, dot+3 );

        newStr = infile.getLine();

        //
        //-------- lat/lon -----------
        //

        if( newStr.substring( 5, 6 ).equals( "l" ) ) {

          int ii1,ii2,ii3,ii4;

          ii1 = newStr.indexOf( " ", 7 );
          ii2 = newStr.indexOf( " ", ii1+1);
          ii3 = newStr.indexOf( " ", ii2+1);
          ii4 = newStr.length();

          LLtxt1[ nScale]  = newStr.substring( 7, ii1 );
          LLtxt2[ nScale]  = newStr.substring( ii1+1, ii2 );
          URtxt1[ nScale]  = newStr.substring( ii2+1, ii3 );
          URtxt2[ nScale]  = newStr.substring( ii3+1, ii4 );

          newStr = infile.getLine();

          //
          //----------upper left and lower right--------------
          //

          ii1 = newStr.indexOf( " ", 7 );
          ii2 = newStr.indexOf( " ", ii1+1);
          ii3 = newStr.indexOf( " ", ii2+1);
          ii4 = newStr.length();

          ULtxt1[ nScale ] = newStr.substring( 7, ii1 );
          ULtxt2[ nScale ] = newStr.substring( ii1+1, ii2 );
          LRtxt1[ nScale ] = newStr.substring( ii2+1, ii3 );
          LRtxt2[ nScale ] = newStr.substring( ii3+1, ii4 );

          distX[ nScale ]  = "0.00";
          distY[ nScale ]  = "0.00";

        }

        //
        //---------- Take defaults -----------
        //
        else {

          // With no 'l' line the scale covers the whole globe, and newStr still holds the line
          // after maksuparg for the checks below.
          LLtxt1[ nScale ] = "-89.0"; 
          LLtxt2[ nScale ] = "-180.0";
          URtxt1[ nScale ] =   "89.0";
          URtxt2[ nScale ] = "180.0";
          ULtxt1[ nScale ] =   "89.0";
          ULtxt2[ nScale ] = "-180.0";
          LRtxt1[ nScale ] = "-89.0";
          LRtxt2[ nScale ] =  "180.0";

          distX[ nScale ] = "0.00";
          distY[ nScale ] = "0.00";

        }

        // Here newStr is the UL/LR line or the unconsumed line; only an 'l' line is consumed.
        if( newStr.substring( 5, 6 ).equals( "l" ) ) {
          newStr = infile.getLine();
        }

        //
        //----------- x/y origins--------------
        //

        if( newStr.substring( 5, 6 ).equals( "x" ) ) {

          // The 'x' line is skipped without being parsed; the origin is computed in the second
          // pass.
          newStr=infile.getLine();
        }

        //
        //--------- Get the center lat/lon -----
        //

        if( newStr.substring( 5, 6 ).equals( "o" ) ) {

          // First 'o' line: center latitude and longitude from column 7. A space must follow the
          // longitude, or ii2 is -1 and substring throws.
          int ii1,ii2;

          ii1 = newStr.indexOf( " ", 7 );
          ii2 = newStr.indexOf( " ", ii1+1);

          ctrLat[ nScale ]  = newStr.substring( 7, ii1 );
          ctrLon[ nScale ]  = newStr.substring( ii1+1, ii2 );

          newStr = infile.getLine();

        }

        //
        //------------- new Phi0 -----------
        //

        if( newStr.substring( 5, 6 ).equals( "o" ) ) {

          // Second 'o' line: first token is phi0, second replaces lam0. newStr is not advanced
          // past it.
          int ii1,ii2;

          ii1 = newStr.indexOf( " ", 7 );
          ii2 = newStr.indexOf( " ", ii1+1);

          phi0Txt[ nScale ]= newStr.substring( 7, ii1 );
 
          float newPhi0  = Float.valueOf( phi1Txt[nScale] ).floatValue();
          float newPhi1  = Float.valueOf( phi2Txt[nScale] ).floatValue();

          // A nonzero phi2 replaces phi0 with the mean of phi1 and phi2; with phi1 25.00 and phi2
          // 35.00, phi0 becomes "30.0".
          if( ( newPhi1 < 0 ) ||
                ( newPhi1 > 0 ) ) {

            phi0Txt[ nScale ]= new Float(( newPhi0 + newPhi1 ) * 0.5f ).toString();

          }

          // take the longitude off the same line

          lam0Txt[ nScale ]= newStr.substring( ii1+1, ii2 );

        }

        // Any other mode appends nothing in the first pass and writes only after the second pass.
        if( ( mode.equals("0") ) || ( mode.equals("1") ) ) {
          writeToFile( nScale );
        }

        nScale++;

      }

    }

  }

  // With no block found the program exits with status 0.
  if( headerFound == 0 ) {
    System.err.println( "Bad format, " +
               "no maksupargs string found in maksuparg.dat" );
    System.exit(0);
  }

  if( debug ) {
    System.err.println("Created " + nScale + " scales for new localization " + wfo );
  }

  if( nScale < 6 ) {
    System.err.println( "CAUTION: Only " + nScale + " scales were found" );
  }

  //
  // Mode "0" stops after the first pass
  //

  if( mode.equals("0") ) {
    // Exits with status 1 after the first pass.
    System.exit(1);
  }

  //
  //******************************************
  // Do the second pass now via
  // our CoordXfm utility (LLXY)
  //

  if( debug ) {
    System.err.println("Starting second pass to create x,y values" );
  }

  //
  //-- Initialize the coordinate translation class
  //

  LocalizationInfo locInfo = LocalizationInfo.getLocalizationInfo( wfo );
  CoordXfm lc              = new CoordXfm( locInfo );

  firstEntry			= true;
  // The loop assumes locInfo's scale i matches array index i, since both are used with the same
  // counter.
  int totalScalesInFile = nScale;

  float lat_min         = 0.0f; 
  float lon_max         = 0.0f; 

  for( i=0; i < totalScalesInFile; i++ ) {

    if( debug ) {
      System.err.println( "\n Processing scale " + i +
        	      " of " + totalScalesInFile ); 
    }

    //
    // Pick a scale here for the other funcitons to work on
    //

    lc.setScale( locInfo.getScale( i ).getIdentifier() );

    // Elements 0 to 7 are used as lat/lon pairs for the UL, UR, LR and LL corners, in that order.
    float point[] = lc.getParameters();

    // Convert the corner points of the scale to x/y

    float ul_point[] = lc.latLonToXY( point[0], point[1] );
    float ur_point[] = lc.latLonToXY( point[2], point[3] );
    float lr_point[] = lc.latLonToXY( point[4], point[5] );
    float ll_point[] = lc.latLonToXY( point[6], point[7] );

    // Test for Mercator projection/equatorial longitude
    // this case confuses longitude

    float width3, height3;

    // UL and UR longitudes within 0.03 degrees take this branch: width is twice UL x and UL x
    // flips sign, so UL x = -500 gives width -1000 and origin x 500.
    if( Math.abs(point[1] - point[3]) < 0.03 ) {
      if (debug) System.err.println("Detected Mercator");
      // Calculate the width from the origin X0 (which is negative)
      width3 = ul_point[0]*2.0f;
      height3 = ll_point[1] - ul_point[1];
      ul_point[0] = -ul_point[0]; // change the origin from negative to positive
    }
    else {
      // Calculate width and height from the corner points
      width3 = ur_point[0] - ul_point[0];
      height3 = ll_point[1] - ul_point[1];
    }
  	
    // When |width| and |height| differ, the box is re-centred vertically to a height equal to
    // width; with UL y 100, height -60 and width 80, ny = 110 and sy = 30, so the span is 80.
    float diff = Math.abs(Math.abs(width3) - Math.abs(height3));
    if (debug) System.err.println("SCALE: " + i + "  wide: " + width3 + "  high: " + height3 + "  diff: " + diff);
    // Check for the abs(x) == abs(y)
    if (diff > 0.001) {
      if (debug) System.err.println("Adjusting corner points for scale " + i + " to be square" );
      // Shift the domain vertically by half the delta
      float ny = ul_point[1] + (height3/2.0f) + (width3/2.0f);
      float sy = ul_point[1] + (height3/2.0f) - (width3/2.0f);
      float ey = ur_point[1] + (height3/2.0f) + (width3/2.0f);
      float wy = ur_point[1] + (height3/2.0f) - (width3/2.0f);

      ul_point[1] = ny;

      height3 = width3;

      // The corner x values are unchanged; only the y values move, and the new lat/lon pairs
      // overwrite the corner strings.
      float ul_adjust[] = lc.xyToLatLon( ul_point[0], ny );
      float ll_adjust[] = lc.xyToLatLon( ll_point[0], sy );
      float ur_adjust[] = lc.xyToLatLon( ur_point[0], ey );
      float lr_adjust[] = lc.xyToLatLon( lr_point[0], wy );

      //
      // set the text strings
      //

      LLtxt1[i] = new Float( ll_adjust[0] ).toString(); 
      LLtxt2[i] = new Float( ll_adjust[1] ).toString(); 
      URtxt1[i] = new Float( ur_adjust[0] ).toString(); 
      URtxt2[i] = new Float( ur_adjust[1] ).toString(); 
      ULtxt1[i] = new Float( ul_adjust[0] ).toString(); 
      ULtxt2[i] = new Float( ul_adjust[1] ).toString(); 
      LRtxt1[i] = new Float( lr_adjust[0] ).toString(); 
      LRtxt2[i] = new Float( lr_adjust[1] ).toString(); 

    }

    // Stored heights are never positive, so the squared example above is written as -80.
    if( height3 >= 0 ) { height3 = -height3; }; // make sure height is negative
    // The origin is the UL point after any Mercator or squaring change.
    Y0txt[i]   	= new Float( ul_point[1] ).toString();
    X0txt[i]   	= new Float( ul_point[0] ).toString();
    distX[i]  	= new Float( width3 ).toString();
    distY[i]  	= new Float( height3 ).toString();

    // Try to make a center coordinate value from calculations

    center = lc.xyToLatLon(ul_point[0]+(0.5f*width3), ul_point[1]+(0.5f*height3));

    // The computed center is only printed; ctrLat and ctrLon are never written to the file.
    if (debug) System.err.println("Center: " + center[0] + "," + center[1] + "  vs.  " + 
      ctrLat[i] + "," + ctrLon[i]);
  }

  //
  // Now, create the Localizations.txt file before anything else happens
  //

  createNewFile( buffer, false );

  //
  // Write the current contents back to the new file
  //

  for( i=0; i < totalScalesInFile; i++ ) {
    // firstEntry is true again, so the first scale is preceded by the two marker lines.
    writeToFile( i );
  }

  System.err.println( "\nLocalization for " + wfo + " completed" );

}

/*
 * Write scale information to the Localizations.txt file
 */
private void writeToFile( int i ) {

  // Fields are joined with fixed spacers; origin and distance go as x,y pairs, then corners in UL,
  // LL, UR, LR order.
  String scaleInfoLine = 
              ( scaleInfo[i] 	+ "   " +
        	xfm_name[i] 	+ "   " +
         	lam0Txt[i] 	+ "     " +
                phi0Txt[i] 	+ "    " + 
                phi1Txt[i] 	+ "   " + 
                phi2Txt[i] 	+ "   " + 
                X0txt[i] 	+ "," + 
      	  	Y0txt[i] 	+ "    " + 
      	  	distX[i] 	+ "," + 
     	  	distY[i] 	+
                "    " + 
                ULtxt1[i]	+ "," + 
                ULtxt2[i] 	+ "  " + 
      	        LLtxt1[i] 	+ "," + 
                LLtxt2[i] 	+ "  " + 
                URtxt1[i] 	+ "," +
                URtxt2[i] 	+ "  " +
                LRtxt1[i] 	+ "," +
                LRtxt2[i] 	);

  byte buffer[] = scaleInfoLine.getBytes();

  try {

    // The second argument opens the file in append mode, so entries follow the saved contents.
    FileOutputStream outls = new FileOutputStream( outFile.getPath(), true );

    // Only the first call since firstEntry was last set writes the two "#" lines before its entry.
    if( firstEntry ) {

      firstEntry = false;
      outls.write( marker, 0, 1 );
      outls.write( LF );
      outls.write( marker, 0, 1 );
      outls.write( LF );
      outls.write( buffer );
      outls.write( LF );

    }
    else {

      outls.write( buffer );
      outls.write( LF );
      outls.flush();
      outls.close();

    }

  }
  catch ( Exception e ) {
    // A write failure ends the program with status 0.
    System.err.println( "Can't write to " + outFile + '\n' + e );
    System.exit(0);
  }

}

/*
 * Create a new Localizations.txt file 
 */
public void createNewFile( byte buf[], boolean writeMarkersFlag ) {

  try {

    // Without the append flag the file is truncated before writing.
    FileOutputStream outls = new FileOutputStream( outFile.getPath() );

    // With the flag, buf sits between a "#" line and a trailing "#" plus line feed; without it the
    // raw bytes are written as given.
    if( writeMarkersFlag ) {

      outls.write( marker, 0, 1 );
      outls.write( LF );
      outls.write( buf );
      outls.write( marker, 0, 1 );
      outls.write( LF );
    }
    else {
      outls.write( buf ); // write the old file info out
    }

    outls.flush();
    outls.close();

  }
  catch ( Exception e ) {
    // Unlike the read and write failures, this error is only reported and the constructor goes on.
    System.err.println(
      "Encountered error in creating " + outFile );
  }

}

public static void main( String args[] ) {

        // The log directory defaults to "../.." when the fxc.home property is unset.
        Logger.initialize("createFXClocalization", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");

  // args[0] is the site string and args[1] the mode; "0" stops after the first pass.
  new FxcLocalization( args[0], args[1] );
}

}
