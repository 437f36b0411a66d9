/*
 * Holds a numeric formatting rule whose accepted values lie in an inclusive integer range.
 * FormattingRuleSet has already checked that the minimum does not exceed the maximum.
 */
package fsl.depict.netcdf;

public class IntegerFormattingRule extends NumberFormattingRule
{
  protected int minValue;
  protected int maxValue;

  public IntegerFormattingRule(String id, int placement, int conversion, int minValue, int maxValue)
  {
    super(id, placement, conversion);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public int getMinimumValue() { return minValue; }
  public int getMaximumValue() { return maxValue; }
}
