/*
 * Reads a six-column text table and turns each line into one formatting rule, which it keeps in
 * file order. Each line names an identifier, a compass placement, a format type, a conversion and
 * a minimum and maximum value. Any malformed line makes the constructor throw, so no partial set
 * is returned. Each placement can be used by only one rule, and whether the centre placement "C"
 * appears is recorded.
 */
package fsl.depict.netcdf;

import fsl.util.ConfigTable;

import java.io.File;
import java.util.ArrayList;

public class FormattingRuleSet
{
  private static final int STRING_TYPE = 0, INTEGER_TYPE = 1, FLOATING_POINT_TYPE = 2;
  /**
   * The array index is the placement value stored in each rule; for example, "SE" becomes 3 and
   * "C" becomes 8.
   */
  private static final String PLACEMENT_STRINGS[] = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "C"};

  private ArrayList<FormattingRule> rules = new ArrayList<FormattingRule>();
  private boolean centerData = false;

  public FormattingRuleSet(File file) throws Exception
  {
    // Each placement index is marked once it is used, so that a second use is rejected.
    boolean[] boolSet = new boolean[PLACEMENT_STRINGS.length];
    ConfigTable ctab = new ConfigTable(file);
    String[] cura;
    String veryTemp = null;
    int i, j, k = 0, placement;
    int digits = 0, a = 0, b = 0;
    double da = 0.0, db = 0.0;
    FormattingRule fru = null;

    for(i = 0; i < ctab.getLineCount(); i++)
    {
      cura = ctab.getLine(i);
      // Null lines are skipped and yield no rule.
      if(cura != null)
      {
        if(cura.length != 6)
          throw new Exception("line " + (i + 1) + ": wrong number args: should be \"netcdfID placement format conversion minValue maxValue\"");

        // identifier
        veryTemp = cura[0];

        // placement
        for(j = 0; j < PLACEMENT_STRINGS.length; j++)
        {
          // The match is case-insensitive, so "ne" and "NE" both give placement 1.
          if(PLACEMENT_STRINGS[j].equals(cura[1].toUpperCase()))
            break;
        }

        if(j == PLACEMENT_STRINGS.length)
          throw new Exception("line " + (i + 1) + ": illegal placement string \"" + cura[1] + "\"");

        if(boolSet[j])
          throw new Exception("line " + (i + 1) + ": duplicate use of placement \"" + cura[1] + "\"");

        boolSet[j] = true;
        placement = j;

        // format type
        cura[2] = cura[2].toUpperCase();

        // "S" means string and "I" means integer, and a number followed by F means floating point;
        // for example, "2f" becomes "2F", then "2", giving 2 decimal digits, while "F" or "0F" is
        // rejected.
        if(cura[2].equals("S"))
          k = STRING_TYPE;
        else if(cura[2].equals("I"))
          k = INTEGER_TYPE;
        else if(cura[2].endsWith("F"))
        {
          k = FLOATING_POINT_TYPE;

          cura[2] = cura[2].substring(0, cura[2].length() - 1);

          try
          {
            digits = Integer.parseInt(cura[2]);

            if(digits < 1)
              throw new Exception();
          }
          catch(Exception e)
          {
            throw new Exception("bad digits-following-decimal-point specifier \"" + cura[2] + "\"");
          }
        }
        else
          throw new Exception("line " + (i + 1) + ": illegal format type \"" + cura[2] + "\"");

        // min and max values
        a = 0;
        // Values are reset on every line, so a string rule keeps 0, and columns five and six are
        // left unparsed for it.
        b = 0;
        da = 0.0;
        db = 0.0;

        try
        {
          if(k == INTEGER_TYPE)
          {
            a = Integer.parseInt(cura[4]);
            b = Integer.parseInt(cura[5]);

            // Equal bounds are allowed, and only a minimum above the maximum is rejected.
            if(a > b)
              throw new Exception();
          }
          else if(k == FLOATING_POINT_TYPE)
          {
            da = Double.parseDouble(cura[4]);
            db = Double.parseDouble(cura[5]);

            if(da > db)
              throw new Exception();
          }
        }
        catch(Exception e)
        {
          throw new Exception("bad minimum-maximum value specifier \"" + cura[4] + " " + cura[5] + "\"");
        }

        // now, create the object; the conversion column is not read, so conversion is always 0
        if(k == STRING_TYPE)
          fru = new FormattingRule(veryTemp, placement);
        else if(k == INTEGER_TYPE)
          fru = new IntegerFormattingRule(veryTemp, placement, 0, a, b);
        else
          fru = new FloatingPointFormattingRule(veryTemp, placement, 0, digits, da, db);

        rules.add(fru);
      }
    }

    // Index 8 is "C", so this is true only if some line used the centre placement.
    centerData = boolSet[8];
  }

  public int getSize() { return rules.size(); }
  public FormattingRule getRule(int index) { return rules.get(index); }
  public boolean centerDataPointExists() { return centerData; }
}
