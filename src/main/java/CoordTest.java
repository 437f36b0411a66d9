/*
 * Round-trip test of a coordinate transform for one localization. checkTransform converts the
 * input pair one way through CoordXfm and back again, and passes when both recovered values lie
 * within 0.1 of the inputs. In "deg" mode the pair is latitude/longitude taken to x/y and back;
 * any other mode treats it as x/y taken to lat/lon and back.
 */
import fsl.util.CoordXfm;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;

public class CoordTest {

      /**
       * These hold the values of the most recent checkTransform call, and each call overwrites
       * them.
       */
      float[] latLon;
      float[] xy;
      float lat;
      float lon;
      float x;
      float y;
      boolean verbose;

   public CoordTest(boolean verbose) {

      latLon = new float[2];
      xy = new float[2];
      this.verbose = verbose;
   }

   /**
    * Parses the two strings as floats into lat and lon, then calls the float overload; a
    * non-numeric string throws NumberFormatException.
    */
   public boolean checkTransform(String wfo, String scale, String s1, String s2
                      , String type) {

      lat = new Float(s1).floatValue();
      lon = new Float(s2).floatValue();

      return checkTransform(wfo, scale, lat, lon, type);
   }


   public boolean checkTransform(String wfo, String scale, float f1, float f2
                  , String type) {

      LocalizationInfo info = LocalizationInfo.getLocalizationInfo(wfo);
      CoordXfm xfm = new CoordXfm(info);
      // The scale name is looked up in the localization, and its identifier sets the transform's
      // scale before any conversion.
      xfm.setScale(info.getScale(scale).getIdentifier());

      if (type.equals("deg")) {
         xy = xfm.latLonToXY(f1, f2);
         latLon = xfm.xyToLatLon(xy[0], xy[1]);

         if (verbose) {
            System.err.println("\nInput values: lat=" + f1 + " lon=" + f2);
            System.err.println("Converted values: x=" + xy[0] + " y=" + xy[1]);
            System.err.println("Input values: lat=" + latLon[0] + " lon="
                              + latLon[1]);
            System.err.println(" ");
            if (Math.abs(f1 - latLon[0]) > .1)
                  System.err.println("Latitudes do not compare!");
            if (Math.abs(f2 - latLon[1]) > 0.1)
                  System.err.println("Longitudes do not compare!");
            if (Math.abs(f1 - latLon[0]) <= .1 &
                       Math.abs(f2 - latLon[1]) <= 0.1)
                  System.err.println("Transformation test successfull\n");
         }
         // For example, input lat 40.0 recovered as 40.05 passes and recovered as 40.2 fails; true
         // needs both coordinates within 0.1.
         if (Math.abs(f1 - latLon[0]) <= .1 & Math.abs(f2 - latLon[1]) <= 0.1)
                return  true;
         else return false;
      }
      else { x = f1;
                y = f2;
        // The inputs are taken as x/y, converted to lat/lon and back, and then compared against
        // the same 0.1 tolerance.
        latLon = xfm.xyToLatLon(x, y);
          xy = xfm.latLonToXY(latLon[0], latLon[1]);
      if (verbose) {
         System.err.println("\nInput values: x=" + x + " y=" + y);
         System.err.println("Converted values: lat=" + latLon[0] + " lon="
                            + latLon[1]);
         System.err.println("Input values: x=" + xy[0] + " y=" + xy[1]);
         System.err.println(" ");
         if (Math.abs(x - xy[0]) > .1) 
             System.err.println("x-values do not compare!");
          if (Math.abs(y - xy[1]) > 0.1) 
             System.err.println("y-values do not compare!");
          if (Math.abs(x - xy[0]) <= .1 & Math.abs(y - xy[1]) <= 0.1)
              System.err.println("Transformation test successfull\n");
        }
          if (Math.abs(x - xy[0]) <= .1 & Math.abs(y - xy[1]) <= 0.1)
              return true;
          else return false;
     }
  }



  public static void main(String[] args) {
     Logger.initialize("coordTest", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");
     boolean verbose = false;
     // verbose ends up true only when args[5] is absent, because indexing past the array throws;
     // any sixth argument leaves it false.
     try { if(args[5] != null) verbose = false; } 
     catch (Exception e) { verbose = true; }
     CoordTest ct = new CoordTest(verbose);
     // The arguments are, in order: site id, scale name, two coordinate values and mode; the
     // boolean result is not used.
     boolean test = ct.checkTransform(args[0], args[1], args[2], args[3], 
                                         args[4]);
  }
}
