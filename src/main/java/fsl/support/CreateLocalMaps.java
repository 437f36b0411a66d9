/*
 * Generates a site's local background map files by driving MapProducer, which renders each map
 * into a temporary file that is then read back into memory, optionally re-encoded, and written
 * under ../data/depictables/backgrounds/<site id>. The constructor either produces one map and
 * exits (when a color option is given) or loops over every scale in the site's LocalizationInfo
 * and every valid map key from MapInfo for that scale. The instance fields carry state between
 * steps: dir decides where readMapFile reads from and must point at /tmp while exported files are
 * read, while writeMapFile always writes into the directory named by wfo_id.
 */
package fsl.support;

import fsl.util.LocalizationInfo;
import fsl.util.MapInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CreateLocalMaps {

    /**
     * Valid map keys for the scale being processed; replaced at the start of each scale.
     */
    long[] mapKeys;
    FileInputStream input = null;
    FileOutputStream output = null;
    String wfo_id = "XXX";
    byte[] data = null;
    /**
     * Read directory for readMapFile; the code expects exported files here, and it is switched to
     * the shared FSL backgrounds directory only while copying common files.
     */
    File dir = new File("/tmp");
    String exportedFile;
    String fxcFile;
    /**
     * Inclusive key range treated as topography; such a key is replaced by TOPOMIN plus the scale
     * index, so key 1460 at scale index 2 loads key 1442.
     */
    long TOPOMIN = 1440;
    long TOPOMAX = 1480;
    /**
     * Map file names that get ".ALL" instead of a scale number in their output name.
     */
    String[] FILES_FOR_ALL_SCALES = {"SkewT_Background.dgm", "Profiler_Background.dgm"};
    
    MapInfo mapInfo = MapInfo.getMapInfo();  

    public CreateLocalMaps(String id, String scale, String key, String options_numcolors) {
        
        /* If we are not generating ALL files, parse single file */
        if(!options_numcolors.equals("undefined")) {
            // Single-map mode ends the process here, so none of the all-scales work below runs;
            // key must parse as a long or construction fails.
            createSingleMap(id, scale, new Long(key), options_numcolors); 
            System.exit(0);
        }

        MapProducer mgen = new MapProducer();

        id = id.toUpperCase();
        wfo_id = id;
        LocalizationInfo lf = LocalizationInfo.getLocalizationInfo(id);
        // Relative path, so the program depends on being run from the expected working directory.
        File pathDir = new File("../data/depictables/backgrounds/", id);
        if(pathDir.mkdir()) { System.err.println("Created directory " + pathDir); }
        mgen.setPreferredFrameCount(1);

        for(int j = 0; j < lf.getScaleCount(); j++) {
            mapKeys = mapInfo.getValids(id, lf.getScale(j).getIdentifier());

            /* Determine which maps are pertinent, get label & import */
            for(int i = 0; i < mapKeys.length; i++) {
                long tmpKey = mapKeys[i];
                // Keys below 1000 are skipped and never exported.
                if(tmpKey < 1000)
                    continue;

                if(tmpKey >= TOPOMIN && tmpKey <= TOPOMAX) {
                    tmpKey = TOPOMIN + j;
                }

                String isFXD = null;
                // The type is looked up with the original key, not the remapped topo key; only IFF
                // and DGM maps are exported.
                if(mapInfo.getDepictableType(mapKeys[i]).equals("IFF")) {
                    isFXD = "IFF";
                } else if(mapInfo.getDepictableType(mapKeys[i]).equals("DGM")) {
                    isFXD = "DGM";
                } else {
                    continue;
                }

                mgen.setScale(j);
                mgen.clear();
                mgen.load(tmpKey, 0, false, 0);
                File newFile = mgen.export(isFXD);

                if(newFile != null) {
                    exportedFile = newFile.getName();
                    
                    String mapFileName = mapInfo.getFileName(mapKeys[i]);
                    if (mapFileName == null)
                    {
                    	System.err.println("File name not in FXC map table; aborting map generation");
                    	System.exit(0);
                    }
                    
                    /* Correct the topo */                    
                    data = readMapFile(exportedFile);
                    if(isFXD.equals("IFF"))
                        data = correctConusTopo(data);
                    
                    int displayNumber = lf.getScale(j).getCanonicalNumber();
                    fxcFile = null;
                    
                    // Break the filename into chunks with extension and without
                    int dotIndex = mapFileName.lastIndexOf(".");
                    // Example: "Roads.dgm" at canonical number 3 becomes "Roads.3.dgm",
                    // "SkewT_Background.dgm" becomes "SkewT_Background.ALL.dgm", and a name
                    // without a dot such as "Roads" becomes "Roads.3".
                    String fileWithoutExtension = (dotIndex == -1 ? mapFileName : mapFileName.substring(0, dotIndex));
                    String extension = (dotIndex == -1 ? "" : mapFileName.substring(dotIndex)); 

                    /* Does this map file belong to all scales? */
                    for (int z = 0; z < this.FILES_FOR_ALL_SCALES.length; z++)
                    {
                    	if (mapFileName.equals(FILES_FOR_ALL_SCALES[z]))
                    	{
                    		fxcFile = fileWithoutExtension + ".ALL" + extension;
                    	}
                    }

                    /* Build the scale-specific file name if necessary */
                    if (fxcFile == null)
                    	fxcFile = fileWithoutExtension + "." + displayNumber + extension;
                    
                    /* Export the actual map file */
                    writeMapFile(fxcFile, data);
                    /* Delete the temporary file */
                    System.err.println("Deleting: " + dir + "/"
                            + exportedFile);
                    new File(dir, exportedFile).delete();
                    
                    // Put the sub grid with the same scale.
                    dir = new File("../data/depictables/backgrounds/FSL");                    
                    // With dir switched, the scale's high-resolution topo is copied from the FSL
                    // directory as CT_Hi_Res_Topo.<canonical number>; this repeats for every
                    // exported map of the scale, and dir must be reset to /tmp before the next
                    // export is read.
                    data = readMapFile("CT_Hi_Res_Topo.0");
                    writeMapFile("CT_Hi_Res_Topo." + (new Integer(displayNumber)).toString(), data);                    
        		    dir = new File("/tmp");
                }
            	
            } /* One complete scale */ 
        }
        System.err.println("Copying common backgrounds");
        /* Common to all maps at the given site */
        dir = new File("../data/depictables/backgrounds/FSL");        
        // These reads happen with dir on the FSL directory, which it stays on after the
        // constructor ends.
        data = readMapFile("SkewT_Background.ALL.dgm");
        writeMapFile("SkewT_Background.ALL.dgm", data);
        data = readMapFile("Profiler_Background.ALL.dgm");
        writeMapFile("Profiler_Background.ALL.dgm", data);

        mgen.finalize();
    }

    public void createSingleMap(String id, String scale, long key, String option_numcolors)  {
        MapProducer mgen = new MapProducer();
        id = id.toUpperCase();
        wfo_id = id;
        int scaleIndex = 0;
        try {
            // The scale argument must be an integer; it is used both as scale index and in the
            // output name.
            scaleIndex = (new Integer(scale)).intValue();
        } catch(Exception e) {
            System.err.println("Bad scale number: " + scale);
            System.exit(1);
        }
        mgen.setPreferredFrameCount(1);

        String isFXD;
        /* Handle topos uniquely */
        if(key >= TOPOMIN && key <= TOPOMAX) {
            isFXD = "IFF";
            key = TOPOMIN + scaleIndex;
            } else {
                    isFXD = "DGM";
            }
        mgen.setScale(scaleIndex);
        mgen.clear();
        mgen.load(key, 0, false, 0);
        File newFile = mgen.export(isFXD);
        if(newFile == null) {
            System.err.println("Map export failed for key " + key);
            System.exit(1);
        }
        exportedFile = newFile.getName();

        /* Import the map file into memory */
        System.err.println("Moving file " + dir + "/"
                + exportedFile);
        data = readMapFile(exportedFile);
        
        if(isFXD.equals("IFF"))
            data = correctConusTopo(data);

        /* Write the new file out */
        fxcFile = option_numcolors + "." + scale + "." + isFXD.toLowerCase();
        writeMapFile(fxcFile, data);

        /* Delete the temporary file */
        System.err.println("Deleting: " + dir + "/"
                + exportedFile);
        new File(dir, exportedFile).delete();
        mgen.finalize();

    }

    /* Read in the image file into a byte array */
    public byte[] readMapFile(String readFile) {
        // The buffer is sized from the file length and filled by a single read call.
        File file = new File(dir, readFile);
        int file_size = (int) file.length();
        byte[] data = new byte[file_size];
        try {
            input = new FileInputStream(new File(dir, readFile));
            input.read(data, 0, file_size);
            input.close();
        } catch(Exception ex) {
            System.err.println("Can't read map file: " + ex);
            System.exit(1);
        }
        return data;
    }

    public void writeMapFile(String writeFile, byte[] data) {
        /* Write the new file out */
        String id = "../data/depictables/backgrounds/" + wfo_id;
        System.err.println("Writing :" + id + "/" + writeFile);
        writeFile.length();
        try {
            output = new FileOutputStream(new File(id, writeFile));
            output.write(data);
            output.close();
        } catch(Exception ex) {
            System.err.println("Can't write map file: " + ex);
            System.exit(1);
        }
    }

    /**
     * Re-encodes an IFF topo image: keeps the step, scales the expansion ratio down, and drops
     * rows of input bytes at a fixed rhythm, returning an array the same length as the input.
     */
    public byte[] correctConusTopo(byte[] data) {
        /* The step and the expansion ratio are coded into the first eight bytes */

        int b1 = data[0];
        if(b1 < 0)
            b1 += 256;
        int b2 = data[1];
        if(b2 < 0)
            b2 += 256;
        int b3 = data[2];
        if(b3 < 0)
            b3 += 256;
        int b4 = data[3];
        if(b4 < 0)
            b4 += 256;

        int b5 = data[4];
        if(b5 < 0)
            b5 += 256;
        int b6 = data[5];
        if(b6 < 0)
            b6 += 256;
        int b7 = data[6];
        if(b7 < 0)
            b7 += 256;
        int b8 = data[7];
        if(b8 < 0)
            b8 += 256;

        // Both header values are big-endian: bytes 0,0,1,2 give a step of 258.
        int step = b4 + b3 * 256 + b2 * 65536 + b1 * 16777216;
        int ratio = b8 + b7 * 256 + b6 * 65536 + b5 * 16777216;

        float percent_diff = (float) .899;
        // Ratio 1000 gives 899 after truncation.
        int more_pixels = (int) (ratio * percent_diff);

        byte[] new_data = new byte[data.length];
        int count = 0;
        int new_count = 8;
        int line_count = 0;

        /* Fix the header part of file */
        for(int i = 0; i < 4; i++) {
            new_data[i] = data[i];
        }

        /* Write the new expansion ratio */
        int reduc = more_pixels / (256 * 256 * 256);
        if(reduc > 128)
            reduc -= 256;
        new_data[4] = (byte) reduc;
        reduc = more_pixels % (256 * 256 * 256) / (256 * 256);
        if(reduc > 128)
            reduc -= 256;
        new_data[5] = (byte) reduc;
        reduc = more_pixels % (256 * 256 * 256) % (256 * 256) / 256;
        if(reduc > 128)
            reduc -= 256;
        new_data[6] = (byte) reduc;
        reduc = more_pixels % (256 * 256 * 256) % (256 * 256) % 256;
        if(reduc > 128)
            reduc -= 256;
        new_data[7] = (byte) reduc;

        // Input is copied byte by byte from offset 8; each time step*10 bytes have been copied,
        // step input bytes are skipped, and every sixth skip adds another step. With step 100,
        // 1000 bytes are copied, 100 skipped, and the sixth skip drops 200. Output positions never
        // reached stay zero.
        for(int i = 8; i < data.length; i++) {
            if(count == step * 10) {
                i += step;
                count = 1;

                /* Extra space for every 6th line */
                line_count += 10;
                if((line_count / 10) % 6 == 0) {
                    i += step;
                }
                // Clamps the index back inside the input so the copy below cannot run past the
                // end.
                while(i > data.length - 1)
                    i -= step;
            } else {
                count++;
            }

            new_data[new_count] = data[i];
            new_count++;
        }
        return new_data;
    }

    public static void main(String[] args) {
        try {
            // Probes for a fourth argument; without it the exception selects all-maps mode for the
            // site in args[0].
            args[3].length();
            CreateLocalMaps t = new CreateLocalMaps(args[0], args[1], args[2],
                    args[3]);
        } catch(ArrayIndexOutOfBoundsException e) {
            System.err.println("Creating all maps");
            CreateLocalMaps t = new CreateLocalMaps(args[0], "scale", "key",
                    "undefined");
        }
    }
}
