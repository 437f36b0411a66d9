package fsl.depict.shapefile;

import fsl.depict.ProductVisualInfo;
import fsl.util.VariableStringParser;

import java.util.Arrays;

/**
 * Holds the constant and variable components parsed from a shapefile specification.  Two
 * instances are equal if they have the same constants and variables.
 *
 */
public class ShapefileVisualInfo extends ProductVisualInfo
{
    private String[] constants;
    private String[] variables;

    //*******************
    //  Constructors...
    //*******************

    /**
     * Constructor.
     */
    public ShapefileVisualInfo(String shapefileSpec)
    {
        //  Parse the specification.
        String[][] constantsAndVariables = VariableStringParser.parseStringWithVariableSpecifiers(shapefileSpec);
        constants = constantsAndVariables[0];
        variables = constantsAndVariables[1];
    }

    //****************
    //  Get methods...
    //****************

    /**
     * Return array of constant components.
     */
    public String[] getConstants()
    { return constants; }

    /**
     * Return array of variable components.
     */
    public String[] getVariables()
    { return variables; }

    //****************************
    //  equals() and hashCode()
    //****************************

    /**
     * Equal if the constant and variable components match.
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ShapefileVisualInfo))
            return false;
        if (((variables == null && ((ShapefileVisualInfo)other).variables != null) ||
                (variables != null && ((ShapefileVisualInfo)other).variables == null)) ||
            (variables != null && variables.length != ((ShapefileVisualInfo)other).variables.length) ||
            (constants.length != ((ShapefileVisualInfo)other).constants.length))
            return false;
        if (variables != null)
            for (int i = 0; i < variables.length; i++)
                if (!variables[i].equals(((ShapefileVisualInfo)other).variables[i]))
                    return false;
        for (int i = 0; i < constants.length; i++)
            if (!constants[i].equals(((ShapefileVisualInfo)other).constants[i]))
                return false;
        return true;
    }

    /**
     * Must be implemented because equals() is overridden.
     */
    @Override
    public int hashCode()
    { return (int)(((variables != null ? Arrays.hashCode(variables) : 0L) + Arrays.hashCode(constants)) %
        Integer.MAX_VALUE); }
}
