/*
 * Extends a formatting rule with an integer conversion code, which FormattingRuleSet always sets
 * to 0.
 */
package fsl.depict.netcdf;

public class NumberFormattingRule extends FormattingRule
{
  protected int conversion;

  public NumberFormattingRule(String id, int placement, int conversion)
  {
    super(id, placement);
    this.conversion = conversion;
  }

  public int getConversion() { return conversion; }
}
