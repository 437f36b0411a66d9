/*
 * Turns each frame of a URL-described product into a File, using the URLProductInfo captured by
 * load. Depict key 35 builds a CCFP image path from the current time through computeURLspecs.
 * Every other key splits the product's URL for the frame into directory and name. A name starting
 * with "*" is resolved through Data_Inventory using the preferred frame count, and a name
 * containing ";" loses its last character. For any key but 35, load must come before export or
 * exportColorTable, since info is read there.
 */
package fsl.depict;

import fsl.util.Data_Inventory;
import fsl.util.Logger;
import fsl.util.TimeConversion;
import fsl.util.URLProductInfo;

import java.io.File;
import java.util.Date;

public class URLGenerator implements Generator {

    /**
     * Wraps the URLProductInfo for load, which casts its argument to this type, so any other
     * LoadParameters throws ClassCastException.
     */
    public static class URLLoadParameters implements Generator.LoadParameters {

        private URLProductInfo info;

        public URLLoadParameters(URLProductInfo info) {
            this.info = info;
        }

        public URLProductInfo getProductInfo() {
            return info;
        }
    }
    /**
     * Preferred frame count, default 12, handed to Data_Inventory when a "*" name is resolved.
     */
    int count = 12;
    URLProductInfo info = null;

    public void clear() {
    }

    public void load(Generator.LoadParameters param) {
        info = ((URLLoadParameters) param).getProductInfo();
        Logger.logVerbose("Info is " + info);
    }

    public void setPreferredFrameCount(int count) {
        this.count = count;
    }

    public void setScale(String scale) {
    }

    public void setMagnification(float zoom) throws IllegalArgumentException {
    }

    public void setDensity(float density) throws IllegalArgumentException {
    }

    public void markFirstFrame(boolean markFirstFrame) {
    }

    public void stepFrame(int frame) throws IllegalArgumentException {
    }

    public File export(long depictKey, int frame, String depictableType, int packerCode, boolean isMap)
            throws InterruptedException {
        Logger.logVerbose("depictKey = " + depictKey + ", frame = " + frame + ", type = " + depictableType + ", compress = " + packerCode + ", map = " + isMap);
        String path = null;
        String file = null;
        String extension = null;
        String label = null;
        if (depictKey == 35) {
            path = "http://";
            String basehttp = "aviationweather.gov/data/products/ccfp/final/";
            String ccfpstring = computeURLspecs("ccfp", new Date(), 0, 3600);
            if (frame == 0) {
                file = basehttp + ccfpstring + "_F02_final_ccfp.gif";
            } else if (frame == 1) {
                file = basehttp + ccfpstring + "_F04_final_ccfp.gif";
            } else {
                file = basehttp + ccfpstring + "_F06_final_ccfp.gif";
            }
        } else {
            int frame_num = 0;


            String[] url = info.getURLs();
            // When the first URL has "*" or ";" after its first character, every frame uses url[0]
            // and the frame is resolved later. Otherwise frame n uses url[n].
            if (url != null && url[0] != null && (url[0].indexOf("*") > 0 || url[0].indexOf(";") > 0) ) {
                frame_num = 0;
            } else {
                frame_num = frame;
            }

            // A frame past the end of the URL array, or no URLs at all, leaves path and file null,
            // so export returns null.
            if (url != null && frame_num < url.length) {

                // Splits at the last "/": "/data/img/a.gif" gives path "/data/img" and file
                // "a.gif".
                path = url[frame_num].substring(0, url[frame_num].lastIndexOf("/"));
                file = url[frame_num].substring(url[frame_num].lastIndexOf("/") + 1);
                Logger.logVerbose("Path = " + path + ", name = " + file);
            } else {
                Logger.logVerbose("No URLs returned for key " + depictKey + '.');
            }
        }
        Logger.logVerbose(path + " " + file);
        if (path == null || file == null) {
            return null;
        }

        // For "*.gif", Data_Inventory lists the directory and returns the name for this frame
        // among count files, e.g. "img07". The text after "*" is appended, giving "img07.gif". If
        // the inventory has no name, the result is null.
        if (file.indexOf("*") == 0) {
            String seqFile = (new Data_Inventory(new File(path))).get_filename(frame, count);
            if (seqFile == null) {
                return null;
            } else {
                seqFile += file.substring(1,file.length());
                return new File(path, seqFile);
            }

        } else if (file.indexOf(";") > 0) {
                     String s = file.substring(0,file.length()-1);
                    return new File(path,s);
        }
        return new File(path, file);
    }

    /**
     * The color table is "CT_" plus the frame URL's file name, in the same directory. Here the
     * frame indexes url directly, with no "*" or ";" handling.
     */
    public File exportColorTable(long depictKey, int frame) throws InterruptedException {
        String path = null;
        String file = null;
        String product = null;
        if (depictKey == 35) {
            Logger.logBug("NOT IMPLEMENTED FOR DYNAMIC URLS", new Exception());
            return null;
        } else {
            String[] url = info.getURLs();
            if (url != null && frame < url.length) {
                path = url[frame].substring(0, url[frame].lastIndexOf("/"));
                file = "CT_" + url[frame].substring((url[frame].lastIndexOf("/") + 1));
                Logger.logVerbose("Path=" + path + "    Name=" + file);
            } else {
                Logger.logVerbose("No URLs returned for key " + depictKey + '.');
            }
        }
        Logger.logVerbose(path + " " + file);
        if (path == null || file == null) {
            return null;
        }
        File result = new File(path, file);
        return result;
    }

    public void loadComplete() {
    }

    public void unload(long depictKey, boolean informServer) {
    }

    public void setLoadMode(String loadMode) {
    }

    public void setWFO(String wfo) {
    }

    public void finish() {
    }

    /**
     * Moves the TimeConversion back with backupSeconds, then formats it with getCCFPformat. The
     * checks run in sequence, but each decrement yields an odd hour, so no later check matches.
     * Even GMT hours step back one hour (14 becomes 13, 0 becomes 23). Hours 5 and 6 go back to
     * 03, and 7 and the other odd hours stay as they are. hr itself is only logged. Any product
     * other than "ccfp" returns "UNDEFINED".
     */
    private String computeURLspecs(String product, Date date, int cycle, int cyclelength) {
        int hr = 0;
        String url_specs = "UNDEFINED";
        TimeConversion myConversion = new TimeConversion();

        myConversion.setDate(date, cycle, cyclelength);
        if (product.equals("ccfp")) {
            hr = myConversion.convertLocalToGMT();
            Logger.logVerbose("hr = " + hr);
            
            if(hr==22){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==20){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==18){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==16){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==14){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==12){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==10){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==8){
              hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==0){
              hr=23; myConversion.backupSeconds(3600);  
            }
            if(hr==2){
                hr--; myConversion.backupSeconds(3600);  
            }
            if(hr==4){
                hr--; myConversion.backupSeconds(3600);  
            }
            if(hr>4 && hr<7){
                myConversion.backupSeconds((hr-3) * 3600);
                hr=23;
            }

            Logger.logVerbose("hr = " + hr);

            url_specs = myConversion.getCCFPformat();

        }
        return url_specs;
    }
}
