package fsl.depict.netcdf;

import fsl.util.DGMArray;

import java.io.File;
import java.net.URL;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/* This java program takes an input netcdf-format file and converts it into a depict line-array
 * output file.  A required argument specifies a rules file, which must contain a line for each
 * variable to be included in the depict line-array, in the following format:
 *
 * netcdfID placement format conversion minValue maxValue
 *
 * ...where netcdfID is the identifier of the variable in the netcdf file, placement tells the
 * location of the resultant text in relation to the data point, format designates the format to be
 * used in the depict text, and minValue and maxValue specify the minimum and maximum values
 * accepted.  The conversion column is currently not used.
 *
 * placement may be W, NW, N, NE, E, SE, S, SW, or C (for center).
 *
 * format may be S for string, I for integer, or nF for floating point number with n digits after
 * decimal point or less. */

public class NetcdfConverter
{
  // The following constant specifies the netcdf global attribute that lists the latitude and
  // longitude variables, in the event that there are multiple options for each.
  private static final String LAT_LONG_VARIABLE_META_NAME = "latLongVars";
  private static final String LATITUDE_DEFAULT_VARIABLE_NAME = "staLat";
  private static final String LONGITUDE_DEFAULT_VARIABLE_NAME = "staLon";
  /**
   * The glyph points run around a diamond of half-width 2, then cross it horizontally and
   * vertically.
   */
  private static final short GLYPH_X_COORDS[] = {-2, 0, 2, 0, -2, 2, 0, 0},
    GLYPH_Y_COORDS[] = {0, 2, 0, -2, 0, 0, 2, -2},
    PARAM_X_COORDS[] = {0, 7, 12, 7, 0, -7, -12, -7, 0},
    PARAM_Y_COORDS[] = {20, 10, 0, -10, -20, -10, 0, 10, 0};

  public static void main(String args[])
  {
    if(args.length != 3)
    {
      System.err.println("Wrong args: should be \"sourceNetcdfFile destinationFile formatRulesFile\".");
      System.exit(1);
    }

    try
    {
      FormattingRuleSet rules = new FormattingRuleSet(new File(args[2]));
      NetcdfFile file = null;
      DGMArray dgmArray;
      String temp;
      String latName, longName;
      Variable latVariable, longVariable;
      Variable[] ruleVariables;
      Array latArray, longArray, ruleArrays[];
      Attribute att;
      Index latIndex, longIndex, ruleIndexes[];
      FormattingRule fru;
      int i, j, k;
      int[] shape, shape1, shapes[];
      int lati, longi;

      if(args[0].startsWith("http://"))
        file = new NetcdfFile(new URL(args[0]));
      else
        file = new NetcdfFile(args[0]);

      // get variable names to work with from the latitude-longitude listing attribute
      att = file.findGlobalAttribute(LAT_LONG_VARIABLE_META_NAME);

      if(att != null)
      {
        temp = att.getStringValue();
        // The attribute is split at its first comma into latitude and longitude names. Without a
        // comma, substring(0, -1) throws and the program exits with status 1.
        i = temp.indexOf(',');
        latName = temp.substring(0, i);
        longName = temp.substring(i + 1);
      }
      else // default
      {
        latName = LATITUDE_DEFAULT_VARIABLE_NAME;
        longName = LONGITUDE_DEFAULT_VARIABLE_NAME;
      }

      latVariable = file.findVariable(latName);

      if(latVariable == null)
        throw new Exception("No latitude variable found.");

      longVariable = file.findVariable(longName);

      if(longVariable == null)
        throw new Exception("No longitude variable found.");

      dgmArray = new DGMArray();
      dgmArray.setFont((short)0);

      // read from latitude and longitude variables
      latArray = latVariable.read();
      shape = latArray.getShape();
      latIndex = latArray.getIndex();
      longArray = longVariable.read();
      shape1 = longArray.getShape();
      longIndex = longArray.getIndex();

      // Only the first dimension is compared, and it is the per-point count used by the main loop.
      if(shape[0] != shape1[0])
        throw new Exception("Dimensions of lat-long variables do not match up.");

      // read from each variable and store its shape and index
      ruleVariables = new Variable[rules.getSize()];
      ruleArrays = new Array[rules.getSize()];
      shapes = new int[rules.getSize()][];
      ruleIndexes = new Index[rules.getSize()];

      for(i = 0; i < rules.getSize(); i++)
      {
        fru = rules.getRule(i);
        ruleVariables[i] = file.findVariable(fru.getIdentifier());

        if(ruleVariables[i] == null)
          throw new Exception("No variable \"" + fru.getIdentifier() + "\" found.");

        ruleArrays[i] = ruleVariables[i].read();
        shapes[i] = ruleArrays[i].getShape();
        ruleIndexes[i] = ruleArrays[i].getIndex();

        if(shapes[i][0] != shape[0])
          throw new Exception("Dimensions of variable \"" + fru.getIdentifier() + "\" does not match that of lat-long variables.");
      }

      for(i = 0; i < shape[0]; i++)
      {
        latIndex.set(i);
        // Latitude is scaled by 60 and negated, then rounded by adding 0.5 and truncating toward
        // zero. For example, 40.5 gives -2430.0 + 0.5 = -2429.5, which becomes -2429.
        lati = (int)(-60.0f * latArray.getFloat(latIndex) + 0.5f);
        longIndex.set(i);
        // Longitude is scaled by 60 without negation. For example, -105.25 gives -6315.0 + 0.5,
        // which becomes -6314.
        longi = (int)(60.0f * longArray.getFloat(longIndex) + 0.5f);

        // add glyph, unless a value is placed at the center
        dgmArray.setRelativeAddressing((short)0, (short)longi, (short)lati);

        // When any rule uses the center placement, the glyph is left out for every point.
        if(!rules.centerDataPointExists())
          dgmArray.addLinkedVectors((short)GLYPH_X_COORDS.length, GLYPH_X_COORDS, GLYPH_Y_COORDS);

        for(j = 0; j < rules.getSize(); j++)
        {
          char[] chars;
          int l, id, vali;
          double val;
          String text;

          fru = rules.getRule(j);
          ruleIndexes[j].set(i);

          if(fru instanceof FloatingPointFormattingRule)
          {
            FloatingPointFormattingRule fpfru = (FloatingPointFormattingRule)fru;

            val = ruleArrays[j].getDouble(ruleIndexes[j]);

            if(val < fpfru.getMinimumValue())
              val = fpfru.getMinimumValue();
            else if(val > fpfru.getMaximumValue())
              val = fpfru.getMaximumValue();

            temp = Double.toString(val);
            // Double.toString switches to exponent notation for large or tiny magnitudes. Plain
            // digits are needed so the '.' search and digit counting below work.
            if(temp.indexOf('E') >= 0)
              temp = new java.math.BigDecimal(temp).toPlainString();
            id = temp.indexOf('.');

            if(id >= 0)
            {
              k = fpfru.getDigitsAfter();

              // Rounding happens only when there are more fraction digits than the rule allows.
              // Shorter values are left as printed, so 2.5 with 3F stays "2.5".
              if(temp.length() - 1 - id > k)
              {
                char nextDigit = temp.charAt(id + k + 1);

                if(k == 0)
                {
                  if(nextDigit > '4') // round up
                    temp = temp.substring(0, id - 1) + (char)(temp.charAt(id - 1) + 1);
                  else // round down
                    temp = temp.substring(0, id);
                }
                else
                {
                  // Rounding up goes through BigDecimal so carries spread across digits. For
                  // example, 1.996 with 2F gives "2.00".
                  if(nextDigit > '4') // round up
                    temp = new java.math.BigDecimal(temp).setScale(k, java.math.RoundingMode.HALF_UP).toPlainString();
                  else // round down
                    temp = temp.substring(0, id + k + 1);
                }
              }
            }

            text = temp;
          }
          else if(fru instanceof IntegerFormattingRule)
          {
            IntegerFormattingRule ifru = (IntegerFormattingRule)fru;

            vali = ruleArrays[j].getInt(ruleIndexes[j]);

            if(vali < ifru.getMinimumValue())
              vali = ifru.getMinimumValue();
            else if(vali > ifru.getMaximumValue())
              vali = ifru.getMaximumValue();

            text = Integer.toString(vali);
          }
          else
          {
            // String variables are read as a second dimension of chars. Text ends at the first
            // zero char or at the full width.
            chars = new char[shapes[j][1]];

            for(l = 0; l < shapes[j][1]; l++)
            {
              ruleIndexes[j].set(i, l);
              if((chars[l] = ruleArrays[j].getChar(ruleIndexes[j])) == 0)
                break;
            }

            text = new String(chars, 0, l);
          }

          // set alignment based on where we want to place the text
          l = fru.getPlacement();

          // Placement indexes 0, 4 and 8 sit at x = 0 in PARAM_X_COORDS and share one horizontal
          // code. Indexes 2, 6 and 8 sit at y = 0 and share one vertical code.
          dgmArray.setTextAlignment(l == 0 || l == 4 || l == 8 ? (short)16 :
            (l < 4 ? (short)0 : (short)32), l == 2 || l == 6 || l == 8 ? (short)1 :
            (l < 6 && l > 2 ? (short)2 : (short)0));
          // The placement must be 0 to 8, or the coordinate tables are indexed out of range.
          dgmArray.addText(PARAM_X_COORDS[l], PARAM_Y_COORDS[l], text);
        } // for(j = 0; j < rules.getSize(); j++)
      } // for(i = 0; i < shape[0]; i++)

      File tempOut = new File(args[1]);
      dgmArray.store(tempOut.getParent(), tempOut.getName());
    } // try
    catch(Exception e)
    {
      System.err.println("Exception: " + e);
      e.printStackTrace(System.err);
      System.exit(1);
    }

    System.exit(0);
  }
}
