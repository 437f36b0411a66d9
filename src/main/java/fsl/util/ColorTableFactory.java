/*
 * Builds an 8-bit, 256-entry IndexColorModel from a lookup-table file that holds 256 red bytes,
 * then 256 green, then 256 blue, with the same alpha on every entry. The static arrays are shared
 * scratch space, so the whole build is synchronized on values.
 */
package fsl.util;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;

// =====================================================================================
public class ColorTableFactory
    {
    // =================================================================================
    // Data members

    private static int[] values = new int[256];
    private static byte[] red = new byte[values.length];
    private static byte[] green = new byte[values.length];
    private static byte[] blue = new byte[values.length];

    // =================================================================================
    // Methods

    public static IndexColorModel createColorTable(
      File file, int alpha, boolean trivialIsTransparent)
        {
        synchronized (values)
            {
            try
                {
                FileInputStream inputStream = new FileInputStream(file);
                inputStream.read(red);
                inputStream.read(green);
                inputStream.read(blue);
                }
            catch (Exception x)
                { 
                Logger.logProblem("Could not read in LUT file: " + x);
                return null;
                }

            // Packs each entry as ARGB in one int; alpha 255 with red 0x10, green 0x20 and blue
            // 0x30 gives 0xFF102030. Masking with 0xff stops sign extension of bytes above 127.
            for (int i=0; i<values.length; i++)
                values[i] = (alpha<<24) | ((red[i]&0xff)<<16)
                  | ((green[i]&0xff)<<8) | (blue[i]&0xff);
            // When trivialIsTransparent is set, entry 0 becomes the transparent pixel; -1 means
            // none. hasAlpha is true so the alpha in each entry is kept.
            return new IndexColorModel(8, values.length, values, 0, true,
              trivialIsTransparent? 0 : -1, DataBuffer.TYPE_BYTE);
            }
        }
    }
