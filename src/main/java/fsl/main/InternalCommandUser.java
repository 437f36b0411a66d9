package fsl.main;

import fsl.util.ProductInfo;
import fsl.util.ProductModel;

/**
 * Shared command strings and product names, plus small value holders used alongside them.
 */
public interface InternalCommandUser
{
  String MAP_TOGGLE = "mapToggle";
  String LOAD_LOCAL_PRODUCT = "loadLocalProduct";
  String LOAD_REMOTE_PRODUCT = "loadRemoteProduct";
  String PRODUCT_USER_SUPPLIED_IMAGE = "User-Supplied Image";
  String PRODUCT_CLIPBOARD_IMAGE = "Clipboard Image";
  String PRODUCT_SLIDE_IMAGE = "Slide Image";
  String PRODUCT_D2D_SUPPLIED_IMAGE = "D-2D Display Capture";
  String PRODUCT_WMS = "WMS Product";
  String PRODUCT_WFS = "WFS Product";
  String STATUS_MESSAGES = "statusMessages";
  String STATUS_CLOCK = "statusClock";
  
  /**
   * A two-piece object consisting of a long key and a ProductModel.
   */
  public class KeyAndModel
  {
    // PRIVATE VARIABLES
    private long key;
    private ProductModel model;
    
    // CONSTRUCTOR
    public KeyAndModel(long ky, ProductModel mo)
    {
      key = ky;
      model = mo;
    }
    
    // PUBLIC METHODS
    public long getKey()
    {
      return key;
    }
    
    public ProductModel getModel()
    {
      return model;
    }
  }
  
  /**
   * A two-piece object made up of a ProductInfo and a boolean indicating visibility.
   */
  public class InfoAndVisibility
  {
    // PRIVATE VARIABLES
    private ProductInfo info;
    private boolean visibility;
    
    // CONSTRUCTOR
    public InfoAndVisibility(ProductInfo info, boolean visibility)
    {
      this.info = info;
      this.visibility = visibility;
    }
    
    // PUBLIC METHODS
    public ProductInfo getInfo()
    {
      return info;
    }
    
    public boolean getVisibility()
    {
      return visibility;
    }
  }
}
