/*
 * Command-line tool that loads localization data for a site id, sets a scale on a CoordXfm, and
 * prints to standard error one of three results: a scale width, a distance between two points, or
 * a point converted one way or the other. main tries the six-argument constructor first and falls
 * back to the five-argument one when that throws. Either way, the usage text is printed afterwards
 * when fewer than four arguments were given.
 */
import fsl.util.CoordXfm;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;

public class CoordConversion {

  /**
   * Six-argument form: four all-zero coordinates mean "report the scale width"; any other values
   * are treated as two points (x1,y1) and (x2,y2).
   */
  public CoordConversion(String wfo, String scale, String x1S, String y1S, 
                         String x2S, String y2S) {
     CoordXfm xfm = new CoordXfm(LocalizationInfo.getLocalizationInfo(wfo));
     xfm.setScale(scale);

     // new Float(String) throws NumberFormatException on non-numeric text, which sends main to the
     // five-argument form.
     float x1 = new Float(x1S).floatValue();
     float y1 = new Float(y1S).floatValue();
     float x2 = new Float(x2S).floatValue();
     float y2 = new Float(y2S).floatValue();

     // Only the exact input 0 0 0 0 takes this branch; for example "BOU N.Hem 0 0 0 0" prints the
     // width, while "0 0 0 1" computes a distance.
     if (x1 == 0. & y1 == 0. & x2 == 0. & y2 == 0.) {
        float xTotal = xfm.computeTotalWidth();
        System.err.println("Width of scale is " + xTotal + " kilometers");
     }
     else {
        // Only element 0 of the returned array is used, printed in km.
        float[] distBear = xfm.computeDistanceBearing(x1, y1, x2, y2);
        float distance = distBear[0];
        System.err.println("Distance from (" + x1S + "," + y1S + ") to (" +
                            x2S + "," + y2S + ") is " + distance + " km" );
     }
  }

  /**
   * Five-argument form: type "xy" converts (x,y) to lat/lon and "ll" converts lat/lon to (x,y);
   * the two output values are printed in the returned order.
   */
  public CoordConversion(String wfo, String scale, String xS, String yS, 
                         String type) {
     CoordXfm xfm = new CoordXfm(LocalizationInfo.getLocalizationInfo(wfo));
     xfm.setScale(scale);

     float x = new Float(xS).floatValue();
     float y = new Float(yS).floatValue();

     float[] grid = new float[2];
     if (type.equals("xy")) grid = xfm.xyToLatLon(x, y);
     else if (type.equals("ll")) grid = xfm.latLonToXY(x, y);
     else {
     	System.err.println("Valid data types ar 'xy' and 'll'");
     	// Exits with status 0 even though the type was invalid.
     	System.exit(0);
     }
     System.err.println("Input: " + x + ", " + y + "    Output: " + grid[0]
                         + ", " + grid[1]);
  }

  public static void main(String[] args) {
     Logger.initialize("coordConversion", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");
     // args[5] is evaluated before the constructor runs, so with five arguments the index
     // exception lands in the catch and the five-argument form runs.
     try { CoordConversion cc = new CoordConversion(args[0],args[1],args[2],
                                                    args[3],args[4],args[5]);
     }
     catch (Exception e) { CoordConversion cc = new CoordConversion(args[0],
                               args[1],args[2],args[3],args[4]);
     }
     finally { if (args.length < 4) {
        // Reached after either path, but only when fewer than four arguments were given.
        System.err.println("\nFive arguments are required:\n"+
          "  arg1   = wfo      BOU (or otherlocalization)\n"+
          "  arg2   = scale    scale identifier (N.Hem, etc.)\n"+
          "  arg3   = value 1  floating point x or lat \n"+
          "  arg4   = value 2  floating point y or lon \n"+
          "  arg5   = value 3  'xy' or 'll' type (or point Bx) \n"+
          "  arg6   = value 4  (point By) \n");
     }}
  }
}
