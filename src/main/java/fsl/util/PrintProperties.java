package fsl.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.RGBImageFilter;
import java.util.Properties;

/**
* This class captures the properties the Display should use when printing the map.  The
* colors may be inverted.  Also, other display properties may be set as a Properties
* object (depending on the need). 
**/
public class PrintProperties implements DisplayProperties {

    protected boolean invertColors = false;
    protected Properties genericProperties = new Properties();

    public PrintProperties() {
    }

/**
* Constructor capturing the display properties that relate to printing this map.
*
* @param invert whether to invert the colors or not
**/
    public PrintProperties(boolean invert, Properties genericProperties) {
        invertColors = invert;
        this.genericProperties = genericProperties;
    }

/**
* To facilitate comparisons.
*
* @param o the object to test
*
* @return whether or not this is the same as the input object
**/
    public boolean equals(Object o) {
        return o instanceof PrintProperties &&
               invertColors == ((PrintProperties)o).invertColors &&
               genericProperties.equals(((PrintProperties)o).genericProperties);
    }

/**
* Method to determine whether the colors are to be inverted when printing.
*
* @return whether the colors are to be inverted or not
**/
    public boolean getInvertColors() {
        return invertColors;
    }

/**
* Method to return the hash table containing generic property/value pairs.
*
* @return the hashtable containing generic property/value pairs
**/
    public Properties getGenericProperties() {
        return genericProperties;
    }

/**
* Method to set whether to invert the colors when printing. 
*
* @param invertColors whether to invert the colors
**/
    public void setInvertColors(boolean invertColors) {
        this.invertColors = invertColors;
    }

/**
* Method to set the hash table containing generic property/value pairs.
*
* @param p the hashtable containing generic property/value pairs
**/
    public void setGenericProperties(Properties p) {
        this.genericProperties = p;
    }

/**
* Apply the display property to the input color, returning the modified color.
*
* @param c the input color
*
* @return the possibly modified color
**/
    public Color transform(Color c) {

        if(!invertColors) return c;

        if(c.getBlue() == c.getRed() && c.getGreen() == c.getRed()) { // gray
            int rgb = (~c.getRGB()) & 0xFFFFFF | c.getAlpha() << 24;
            return new Color(rgb, true);
        }else{
            return c;
        }
    }

/**
* Apply the display properties to the input color model, returning the modified color model.
*
* @param cm the input color model
*
* @return the possibly modified color model
**/
    public IndexColorModel transform(IndexColorModel cm) {
        if(!invertColors) return cm;

        int n = cm.getMapSize();
        int[] cmap = new int[n];
        for(int i = 0; i < cmap.length; i++) {
            int r = cm.getRed(i), g = cm.getGreen(i), b = cm.getBlue(i),
                a = cm.getAlpha(i);

            if(r == g && b == g) { // gray
                cmap[i] = a << 24 | ((~r)&0xFF) << 16 | ((~g)&0xFF) << 8 |
                          ((~b)&0xFF);

            }else{
                cmap[i] = a << 24 | (r&0xFF) << 16 | (g&0xFF) << 8 | (b&0xFF);
            }
        }

        cm = new IndexColorModel(8, cmap.length, cmap, 0, true,
                                 cm.getTransparentPixel(), 0);

        return cm;
    }

/**
* Apply the display properties to the input image, returning the modified
* image.
*
* @param img the image to transform
*
* @return the possibly modified image
**/
    public Image transform(Image img) {

        if(!invertColors) return img;

        RGBImageFilter filt = new RGBImageFilter() {

            public final int filterRGB(int x, int y, int rgb) {
                int r = (rgb & 0x00FF0000) >> 16;
                int g = (rgb & 0x0000FF00) >> 8;
                int b = (rgb & 0x000000FF);
                if(r != b || g != b)
                   return rgb;
                else {
                   b = (~rgb) & 0x000000FF;

                   return (rgb & 0xFF000000) | b<<16 | b<<8 | b;
                }
            }
        };

        FilteredImageSource prod = new FilteredImageSource(img.getSource(), filt);

        return Toolkit.getDefaultToolkit().createImage(prod);
    }

}
