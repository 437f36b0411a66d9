/*
 * Holds a numeric formatting rule that adds a count of digits after the decimal point and an
 * inclusive value range.
 */
package fsl.depict.netcdf;

public class FloatingPointFormattingRule extends NumberFormattingRule
{
  /**
   * This count is always at least 1 when the rule comes from FormattingRuleSet.
   */
  protected int digitsAfter;
  protected double minValue;
  protected double maxValue;

  public FloatingPointFormattingRule(String id, int placement, int conversion,
    int digitsAfter, double minValue, double maxValue)
  {
    super(id, placement, conversion);
    this.digitsAfter = digitsAfter;
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public int getDigitsAfter() { return digitsAfter; }
  public double getMinimumValue() { return minValue; }
  public double getMaximumValue() { return maxValue; }
}
