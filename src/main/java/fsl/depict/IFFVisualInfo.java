package fsl.depict;

/**
 * Class that stores the data in an IFF Visual Info string.
 */
public class IFFVisualInfo extends ProductVisualInfo
{

    /**
     * Whether the image is to be transparent (<code>true</code>) or not
     * (<code>false</code>), which is the default.
     */
    protected boolean transparent;

    /**
     * The color table.
     */
    protected String colorTable;

    /**
     * Constructor, which reads in the transparency flag and the color table,
     * separated by a comma.
     * 
     * @param      visualInfo    Visual information in IFF product format.
     */
    public IFFVisualInfo(String visualInfo) throws IllegalArgumentException
    {
        transparent = false;
        // Only the first comma splits the text, so the color table may itself contain commas; a
        // null string throws NullPointerException before this check.
        int commaLocation = visualInfo.indexOf(',');
        if(commaLocation == -1)
        {
            throw new IllegalArgumentException("bad specifier of " +
                "IFF visual parameters: must be \"T\" or \"-\", followed " +
                "by a \",\", followed by the color table.");
        }
        // Anything other than "t" or "T" before the comma, including "-" or nothing at all, leaves
        // the image opaque.
        transparent = visualInfo.substring(0, commaLocation).toLowerCase().
            equals("t");
        colorTable = visualInfo.substring(commaLocation + 1);
    }


    /**
     * Return whether the image is to be transparent (<code>true</code>) or
     * not (<code>false</code>).
     *
     * @return Whether transparency should be used.
     */
    public boolean isTransparent()
    {
        return transparent;
    }


    /**
     * Return the color table.
     *
     * @return The color table.
     */
    public String getColorTable()
    {
        return colorTable;
    }


    /**
     * Return whether this IFF visual parameters object represents the same data
     * as one represented by a given object.
      * 
     * @param otherIFFVisualInfo    Object representing other IFF visual
     *                              parameters.
     * @return Whether this IFF visual parameters object is equivalent to the
     *         given IFF visual parameters object.
     */
    public boolean equals(Object otherIFFVisualInfo)
    {
        if (!(otherIFFVisualInfo instanceof IFFVisualInfo))
        {
            return false;
        }
        // The color table is never null here, because the constructor either sets it from a
        // substring or throws.
        return transparent == ((IFFVisualInfo)otherIFFVisualInfo).transparent &&
            colorTable.equals(
            ((IFFVisualInfo)otherIFFVisualInfo).colorTable);
    }


    /**
     * Return a hash code for this IFF visual parameters object. Note that this
     * does not guarantee a unique code, but if two objects have different hash
     * codes they do represent different data.
     *
     * @return The hash code.
     */
    public int hashCode()
    {
        // The sum is taken as a long so that 1 plus a hash of Integer.MAX_VALUE does not overflow:
        // 2147483648 % 2147483647 gives 1. Negative color table hashes stay negative. Objects that
        // are equal share both fields and so give the same code.
        return (int)(((transparent ? 1L : 0L) + colorTable.hashCode()) %
            Integer.MAX_VALUE);
    }
}
