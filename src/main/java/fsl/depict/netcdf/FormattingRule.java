package fsl.depict.netcdf;

/* A rule for placing the value of one netcdf variable as text beside its data point; placement is
 * the index of N, NE, E, SE, S, SW, W, NW or C (center).  The value is written as a string; the
 * subclasses format numbers. */

public class FormattingRule
{
  protected String id;
  protected int placement;

  public FormattingRule(String id, int placement)
  {
    this.id = id;
    this.placement = placement;
  }

  public String getIdentifier() { return id; }
  public int getPlacement() { return placement; }
}
