package fsl.depict;

/**
  Contains information about how a DGM product is displayed.
*/

public class DGMDisplayProperties extends DepictableDisplayProperties {

  /** Thickness of the lines in pixels. */
  protected int thickness;



  /**
    Creates new display properties.
    @param thickness thickness of lines in pixels.
  */
    
  public DGMDisplayProperties(int thickness) {
    this.thickness = thickness;
  }

  /**
    Returns the thickness of lines making up this unit.
    @return line thickness in pixels.
  */
    
  public int getLineThickness() {
    return thickness;
  }

  /**
    Sets the line thickness.
    @param thickness thickness of lines in pixels.
  */
    
  public void setLineThickness(int thickness) {
    this.thickness = thickness;
  }
}
