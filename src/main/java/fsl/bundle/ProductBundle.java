package fsl.bundle;

import fsl.depict.DepictableDisplayProperties;
import fsl.depict.IFFVisualInfo;
import fsl.util.ColorTableInfo;
import fsl.util.DisplayPalette;
import fsl.util.LatLong;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.ProductInfo;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * (Product) Bundle. An entry in the <code>BundleManager</code>.
 */
public class ProductBundle implements Bundle, Serializable, Cloneable
{
  public static final int THIS_CLIENT = 0;
  public static final int ANY_CLIENT = 1;
  public static final int SERVER = 2;

  // Descriptive stuff
  private String name;

  // View properties
  private String scale;
  private int loopLength;
  private float zoomLevel;
  private LatLong zoomCenter;
  private double dgmCharMag = 1.0d; // dynagram character magnification (for overlays)
  private double dgmDeclutter = 1.0d; // dynagram declutter (for overlays)
  private String loadMode = "valid_time_seq";
  private boolean animation = false;

  // Product properties
  private long[] underlays;
  /**
   * underlaysSource and the per-underlay arrays below are indexed in step with underlays; the same
   * holds for the overlay arrays with overlays and the map arrays with maps.
   */
  private long[] overlays;
  private long[] maps = null;
  private int[] underlaysSource;
  private int[] overlaysSource;
  private int[] mapColors = null;
  private int[][] mapColorValues = null;
  private int[] overlayColors = null;
  private int[][] overlayColorValues = null;
  private DepictableDisplayProperties[] mapDisplayProperties = null;
  private DepictableDisplayProperties[] overlayDisplayProperties = null;

  // Advanced user properties
  private boolean[] mapShowing = null;
  private boolean[] underlayShowing = null;
  private boolean[] overlayShowing = null;
  private int[] underlayOpacity = null;
  private File[] underlayColorTable = null;
  private int[] underlayColorTableIndices = null;
  private int[] mapOpacity = null;
  private File[] mapColorTable = null;
  private int[] mapColorTableIndices = null;

  // Products
  private Hashtable<Long, ProductInfo> mapInfos;
  private Hashtable<Long, ProductInfo> productInfos;
  private Hashtable<Long, Long> productMapKeys;

  // Imagery
  private String[] imageFileNames;
  private int dwell;

  // Order in which the products are loaded
  private Vector<Long> loadOrdering = null;

  /**
   * Constructor.
   */
  public ProductBundle(String scale, int loopLength, float zoomLevel, LatLong zoomCenter, double dgmCharMag, double dgmDeclutter, String loadMode, int dwell, boolean animation, long[] underlays, long[] overlays, long[] maps, int[] underlaysSource, int[] overlaysSource, int[] overlayColors, int[] mapColors, DepictableDisplayProperties[] overlayDisplayProperties, DepictableDisplayProperties[] mapDisplayProperties, boolean[] underlayShowing, boolean[] overlayShowing, boolean[] mapShowing, int[] underlayOpacity, File[] underlayColorTable, int[] mapOpacity, File[] mapColorTable, Hashtable<Long, ProductInfo> mapInfos, Hashtable<Long, ProductInfo> productInfos, Hashtable<Long, Long> productMapKeys, Vector<Long> loadOrdering, String[] imageFileNames, DisplayPalette palette)
  {
    // The name is left null, so getDescription builds the label from product names.
    this(null, scale, loopLength, zoomLevel, zoomCenter, dgmCharMag, dgmDeclutter, loadMode, dwell, animation, underlays, overlays, maps, underlaysSource, overlaysSource, overlayColors, mapColors, overlayDisplayProperties, mapDisplayProperties, underlayShowing, overlayShowing, mapShowing, underlayOpacity, underlayColorTable, mapOpacity, mapColorTable, mapInfos, productInfos, productMapKeys, loadOrdering, imageFileNames, palette);
  }

  /**
   * Constructor.
   */
  public ProductBundle(String name, String scale, int loopLength, float zoomLevel, LatLong zoomCenter, double dgmCharMag, double dgmDeclutter, String loadMode, int dwell, boolean animation, long[] underlays, long[] overlays, long[] maps, int[] underlaysSource, int[] overlaysSource, int[] overlayColors, int[] mapColors, DepictableDisplayProperties[] overlayDisplayProperties, DepictableDisplayProperties[] mapDisplayProperties, boolean[] underlayShowing, boolean[] overlayShowing, boolean[] mapShowing, int[] underlayOpacity, File[] underlayColorTable, int[] mapOpacity, File[] mapColorTable, Hashtable<Long, ProductInfo> mapInfos, Hashtable<Long, ProductInfo> productInfos, Hashtable<Long, Long> productMapKeys, Vector<Long> loadOrdering, String[] imageFileNames, DisplayPalette palette)
  {
    // Strings
    this.name = name;

    // View properties
    this.scale = scale;
    this.loopLength = loopLength;
    this.zoomLevel = zoomLevel;
    this.zoomCenter = zoomCenter;
    this.dgmCharMag = dgmCharMag;
    this.dgmDeclutter = dgmDeclutter;
    this.loadMode = loadMode;
    this.dwell = dwell;
    this.animation = animation;

    // Product properties
    this.underlays = underlays;
    this.overlays = overlays;
    this.maps = maps;
    this.underlaysSource = underlaysSource;
    this.overlaysSource = overlaysSource;
    this.overlayColors = overlayColors;
    this.mapColors = mapColors;
    this.overlayDisplayProperties = overlayDisplayProperties;
    this.mapDisplayProperties = mapDisplayProperties;

    // Advanced user properties
    this.underlayShowing = underlayShowing;
    this.overlayShowing = overlayShowing;
    this.mapShowing = mapShowing;
    this.underlayOpacity = underlayOpacity;
    this.underlayColorTable = underlayColorTable;
    this.mapOpacity = mapOpacity;
    this.mapColorTable = mapColorTable;

    // Products
    this.mapInfos = mapInfos;
    this.productInfos = productInfos;
    this.productMapKeys = productMapKeys;
    this.loadOrdering = loadOrdering;

    // Imagery
    this.imageFileNames = imageFileNames;

    // Color tables
    this.underlayColorTableIndices = new int[underlays.length];
    // An explicit color table file takes precedence over the table named by an IFF product; if
    // neither resolves, the index stays -1. Underlay keys of 0 or below skip the product lookup.
    // underlays must be non-null, and a non-null underlayColorTable must be at least as long as
    // underlays.
    ColorTableInfo colorTableInfo = ColorTableInfo.getColorTableInfo();
    for (int i = 0; i < underlayColorTableIndices.length; i++)
    {
      int colorIndex = -1;

      // Get color table index from File, if available
      if ((underlayColorTable != null) && (underlayColorTable[i] != null))
      {
        colorIndex = colorTableInfo.getIndexForName(colorTableInfo.getNameForFile(underlayColorTable[i]));
      }

      // Get color table index from IFF product
      if ((colorIndex == -1) && (underlays[i] > 0))
      {
        // productInfos must be non-null whenever a positive key reaches this lookup; a key with no
        // entry just leaves the index at -1.
        ProductInfo info = productInfos.get(underlays[i]);
        if ((info != null) && info.getDepictableType().equals("IFF"))
        {
          colorIndex = colorTableInfo.getIndexForName(colorTableInfo.getNameForFile(ColorTableInfo.getFullPath(((IFFVisualInfo) info.getVisualInfo()).getColorTable())));
        }
      }
      underlayColorTableIndices[i] = colorIndex;
    }
    // Same precedence for maps, except the IFF check goes through the shared MapInfo rather than
    // mapInfos. maps must be non-null here even though numMaps() and mapKey() accept a null maps
    // array.
    this.mapColorTableIndices = new int[maps.length];
    MapInfo mapInfo = MapInfo.getMapInfo();
    for (int i = 0; i < mapColorTableIndices.length; i++)
    {
      int colorIndex = -1;

      // Get color table index from File, if available
      if ((mapColorTable != null) && (mapColorTable[i] != null))
      {
        colorIndex = colorTableInfo.getIndexForName(colorTableInfo.getNameForFile(mapColorTable[i]));
      }

      // Get color table index from IFF map
      if ((colorIndex == -1) && (maps[i] > 0) && mapInfo.getDepictableType(maps[i]).equals("IFF"))
      {
        colorIndex = colorTableInfo.getIndexForName(colorTableInfo.getNameForFile(ColorTableInfo.getFullPath(((IFFVisualInfo) mapInfo.getVisualInfo(maps[i])).getColorTable())));
      }
      mapColorTableIndices[i] = colorIndex;
    }

    // Map colors
    if (mapColors == null)
    {
      mapColorValues = null;
    }
    else
    {
      // Each palette color is stored as four 0-255 components in red, green, blue, alpha order, so
      // an opaque pure red becomes {255, 0, 0, 255}. The palette must be non-null whenever either
      // color array is given.
      mapColorValues = new int[mapColors.length][4];
      for (int i = 0; i < mapColorValues.length; i++)
      {
        Color mapColor = palette.getMapColor(mapColors[i]);
        mapColorValues[i][0] = mapColor.getRed();
        mapColorValues[i][1] = mapColor.getGreen();
        mapColorValues[i][2] = mapColor.getBlue();
        mapColorValues[i][3] = mapColor.getAlpha();
      }
    }

    // Overlay colors
    if (overlayColors == null)
    {
      overlayColorValues = null;
    }
    else
    {
      // Same layout as the map colors, resolved through the palette's overlay colors.
      overlayColorValues = new int[overlayColors.length][4];
      for (int i = 0; i < overlayColorValues.length; i++)
      {
        Color overlayColor = palette.getOverlayColor(overlayColors[i]);
        overlayColorValues[i][0] = overlayColor.getRed();
        overlayColorValues[i][1] = overlayColor.getGreen();
        overlayColorValues[i][2] = overlayColor.getBlue();
        overlayColorValues[i][3] = overlayColor.getAlpha();
      }
    }
  }

  /**
   * Returns a string representation.
   */
  @Override
  public String toString()
  {
    return getDescription();
  }

  /**
   * Returns whether the object is equivalent to another.
   */
  @Override
  public boolean equals(Object obj)
  {
    // Two bundles are equal when every stored field matches, with arrays compared element by
    // element. Animation, the color-table indices and the resolved color values are not compared.
    // Scale and the three tables must be non-null on this bundle, while the nullable fields also
    // match when both sides are null.
    return (obj instanceof ProductBundle &&
      ((name == null && ((ProductBundle) obj).name == null) ||
      (name != null && name.equals(((ProductBundle) obj).name))) &&
      scale.equals(((ProductBundle) obj).scale) &&
      scale.equals(((ProductBundle) obj).scale) &&
      loopLength == ((ProductBundle) obj).loopLength &&
      zoomLevel == ((ProductBundle) obj).zoomLevel &&
      (zoomCenter == ((ProductBundle) obj).zoomCenter ||
      (zoomCenter != null && zoomCenter.equals(((ProductBundle) obj).zoomCenter))) &&
      dgmCharMag == ((ProductBundle) obj).dgmCharMag &&
      dgmDeclutter == ((ProductBundle) obj).dgmDeclutter &&
      (loadMode == ((ProductBundle) obj).loadMode ||
      (loadMode != null && loadMode.equals(((ProductBundle) obj).loadMode))) &&
      dwell == ((ProductBundle) obj).dwell &&
      Arrays.equals(underlays, ((ProductBundle) obj).underlays) &&
      Arrays.equals(overlays, ((ProductBundle) obj).overlays) &&
      (maps == ((ProductBundle) obj).maps ||
      (maps != null && Arrays.equals(maps, ((ProductBundle) obj).maps))) &&
      Arrays.equals(underlaysSource, ((ProductBundle) obj).underlaysSource) &&
      Arrays.equals(overlaysSource, ((ProductBundle) obj).overlaysSource) &&
      (mapColors == ((ProductBundle) obj).mapColors ||
      (mapColors != null && Arrays.equals(mapColors, ((ProductBundle) obj).mapColors))) &&
      (overlayColors == ((ProductBundle) obj).overlayColors ||
      (overlayColors != null && Arrays.equals(overlayColors, ((ProductBundle) obj).overlayColors))) &&
      (mapDisplayProperties == ((ProductBundle) obj).mapDisplayProperties ||
      (mapDisplayProperties != null && Arrays.equals(mapDisplayProperties, ((ProductBundle) obj).mapDisplayProperties))) &&
      (overlayDisplayProperties == ((ProductBundle) obj).overlayDisplayProperties ||
      (overlayDisplayProperties != null && Arrays.equals(overlayDisplayProperties, ((ProductBundle) obj).overlayDisplayProperties))) &&
      (mapShowing == ((ProductBundle) obj).mapShowing ||
      (mapShowing != null && Arrays.equals(mapShowing, ((ProductBundle) obj).mapShowing))) &&
      (underlayShowing == ((ProductBundle) obj).underlayShowing ||
      (underlayShowing != null && Arrays.equals(underlayShowing, ((ProductBundle) obj).underlayShowing))) &&
      (overlayShowing == ((ProductBundle) obj).overlayShowing ||
      (overlayShowing != null && Arrays.equals(overlayShowing, ((ProductBundle) obj).overlayShowing))) &&
      (underlayOpacity == ((ProductBundle) obj).underlayOpacity ||
      (underlayOpacity != null && Arrays.equals(underlayOpacity, ((ProductBundle) obj).underlayOpacity))) &&
      (underlayColorTable == ((ProductBundle) obj).underlayColorTable ||
      (underlayColorTable != null && Arrays.equals(underlayColorTable, ((ProductBundle) obj).underlayColorTable))) &&
      (mapOpacity == ((ProductBundle) obj).mapOpacity ||
      (mapOpacity != null && Arrays.equals(mapOpacity, ((ProductBundle) obj).mapOpacity))) &&
      (mapColorTable == ((ProductBundle) obj).mapColorTable ||
      (mapColorTable != null && Arrays.equals(mapColorTable, ((ProductBundle) obj).mapColorTable))) &&
      mapInfos.equals(((ProductBundle) obj).mapInfos) &&
      productInfos.equals(((ProductBundle) obj).productInfos) &&
      productMapKeys.equals(((ProductBundle) obj).productMapKeys) &&
      (loadOrdering == ((ProductBundle) obj).loadOrdering ||
      (loadOrdering != null && loadOrdering.equals(((ProductBundle) obj).loadOrdering))) &&
      (imageFileNames == ((ProductBundle) obj).imageFileNames ||
      (imageFileNames != null && Arrays.equals(imageFileNames, ((ProductBundle) obj).imageFileNames))));
  }

  /**
   * Returns a hashcode.
   */
  @Override
  public int hashCode()
  {
    // Sums every field's hash as a long, then reduces it modulo Integer.MAX_VALUE before narrowing
    // to int. Fields that equals treats as nullable add 0 when null. The doubles and the float are
    // truncated, so zoom levels of 1.25 and 1.75 both add 1, and equal bundles still hash alike.
    // Animation and the derived color data are left out here, as they are in equals.
    return (int) (((name == null ? 0L : name.hashCode()) +
      scale.hashCode() +
      loopLength +
      (long) (zoomLevel) +
      (zoomCenter == null ? 0 : zoomCenter.hashCode()) +
      (long) (dgmCharMag) +
      (long) (dgmDeclutter) +
      (loadMode == null ? 0 : loadMode.hashCode()) +
      dwell +
      Arrays.hashCode(underlays) +
      Arrays.hashCode(overlays) +
      (maps == null ? 0 : Arrays.hashCode(maps)) +
      Arrays.hashCode(underlaysSource) +
      Arrays.hashCode(overlaysSource) +
      (mapColors == null ? 0 : Arrays.hashCode(mapColors)) +
      (overlayColors == null ? 0 : Arrays.hashCode(overlayColors)) +
      (mapDisplayProperties == null ? 0 : Arrays.hashCode(mapDisplayProperties)) +
      (overlayDisplayProperties == null ? 0 : Arrays.hashCode(overlayDisplayProperties)) +
      (mapShowing == null ? 0 : Arrays.hashCode(mapShowing)) +
      (underlayShowing == null ? 0 : Arrays.hashCode(underlayShowing)) +
      (overlayShowing == null ? 0 : Arrays.hashCode(overlayShowing)) +
      (underlayOpacity == null ? 0 : Arrays.hashCode(underlayOpacity)) +
      (underlayColorTable == null ? 0 : Arrays.hashCode(underlayColorTable)) +
      (mapOpacity == null ? 0 : Arrays.hashCode(mapOpacity)) +
      (mapColorTable == null ? 0 : Arrays.hashCode(mapColorTable)) +
      mapInfos.hashCode() +
      productInfos.hashCode() +
      productMapKeys.hashCode() +
      (loadOrdering == null ? 0 : loadOrdering.hashCode()) +
      (imageFileNames == null ? 0 : Arrays.hashCode(imageFileNames))) % Integer.MAX_VALUE);
  }

  /**
   * Returns a shallow copy.
   */
  @Override
  public Object clone()
  {
    // Shallow: the copy shares every array, table and the load-ordering vector with this bundle,
    // so a change to an element through one is seen through the other. On failure the error is
    // logged and null is returned.
    ProductBundle obj = null;
    try
    {
      obj = (ProductBundle) super.clone();
    }
    catch (Exception e)
    {
      Logger.logBug("Clone error.", e);
    }
    return obj;
  }

  /**
   * Returns a shallow copy with a new name.
   */
  public ProductBundle copy(String name)
  {
    ProductBundle copy = null;
    try
    {
      copy = (ProductBundle) clone();
    }
    catch (Exception e)
    {
      Logger.logBug("Copy error.", e);
    }
    copy.name = name;
    return copy;
  }

  /**
   * Returns the description text; provides a name for the bundle,
   * meant for a human listing/selecting the bundle.
   */
  @Override
  public String getDescription()
  {
    // Use name, if set
    if (name != null)
    {
      return name;
    }

    // Create name out of product abbreviations
    StringBuffer buffer = new StringBuffer();
    // Underlay names come before overlay names, joined by ", ". Every underlay and overlay key
    // must have an entry in productInfos.
    for (int i = 0; i < underlays.length; i++)
    {
      if (buffer.length() > 0)
      {
        buffer.append(", ");
      }
      buffer.append(prepProductModelName(productInfos.get(underlays[i]).getProductModel().getName()));
    }
    for (int i = 0; i < overlays.length; i++)
    {
      if (buffer.length() > 0)
      {
        buffer.append(", ");
      }
      buffer.append(prepProductModelName(productInfos.get(overlays[i]).getProductModel().getName()));
    }
    if (buffer.length() == 0)
    {
      return "Maps";
    }
    return buffer.toString();
  }

  /**
   * Returns the scale for the product bundle.
   */
  public String scale()
  {
    return scale;
  }

  /**
   * Returns the loop length for the product bundle.
   */
  public int loopLength()
  {
    return loopLength;
  }

  /**
   * Returns the zoom level for the product bundle.
   */
  public float zoomLevel()
  {
    return zoomLevel;
  }

  /**
   * Returns the zoom center for the product bundle.
   */
  public LatLong zoomCenter()
  {
    return zoomCenter;
  }

  /**
   * Returns the dynagram character magnification for the product bundle.
   */
  public double dgmCharacterMagnification()
  {
    return dgmCharMag;
  }

  /**
   * Returns the dynagram declutter for the product bundle.
   */
  public double dgmDeclutter()
  {
    return dgmDeclutter;
  }

  /**
   * Returns the load mode for the product bundle.
   */
  public String loadMode()
  {
    return loadMode;
  }

  /**
   * Returns the dwell for the product bundle.
   */
  public int dwell()
  {
    return dwell;
  }

  /**
   * Returns whether animation is on or off for the product bundle.
   */
  public boolean animation()
  {
    return animation;
  }

  /**
   * Returns number of underlays in the product bundle.
   */
  public int numUnderlays()
  {
    return underlays.length;
  }

  /**
   * Returns number of maps in the product bundle.
   */
  public int numMaps()
  {
    return maps == null ? 0 : maps.length;
  }

  /**
   * Returns number of overlays in the product bundle.
   */
  public int numOverlays()
  {
    return overlays.length;
  }

  /**
   * Returns an underlay key for the given index.
   */
  public long underlayKey(int i)
  {
    if (i < 0 || i >= underlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlays.length + ").", new Exception());
      return -1;
    }
    return underlays[i];
  }

  /**
   * Returns a map key for the given index.
   */
  public long mapKey(int i)
  {
    // maps may be null, so the null case is folded into the bound check and reported with a
    // maximum of 0.
    if (i < 0 || maps == null || i >= maps.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + (maps == null ? 0 : maps.length) + ").", new Exception());
      return -1;
    }
    return maps[i];
  }

  /**
   * Returns whether the underlay for the given index is showing in the product bundle.
   */
  public boolean underlayShowing(int i)
  {
    // With no stored flags every underlay shows; an index out of range counts as hidden.
    if (underlayShowing == null)
    {
      return true;
    }
    if (i < 0 || i >= underlayShowing.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlayShowing.length + ").", new Exception());
      return false;
    }
    return underlayShowing[i];
  }

  /**
   * Returns whether the map for the given index is showing in the product bundle.
   */
  public boolean mapShowing(int i)
  {
    // Same defaults as underlays: shown when no flags are stored, hidden for a bad index.
    if (mapShowing == null)
    {
      return true;
    }
    if (i < 0 || i >= mapShowing.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + mapShowing.length + ").", new Exception());
      return false;
    }
    return mapShowing[i];
  }

  /**
   * Returns whether the overlay for the given index is showing in the product bundle.
   */
  public boolean overlayShowing(int i)
  {
    // Same defaults as underlays: shown when no flags are stored, hidden for a bad index.
    if (overlayShowing == null)
    {
      return true;
    }
    if (i < 0 || i >= overlayShowing.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlayShowing.length + ").", new Exception());
      return false;
    }
    return overlayShowing[i];
  }

  /**
   * Returns the underlay source for the given index.
   */
  public int underlaySource(int i)
  {
    // The index is checked against underlays, so underlaysSource must be at least as long as
    // underlays.
    if (i < 0 || i >= underlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlays.length + ").", new Exception());
      return -1;
    }
    return underlaysSource[i];
  }

  /**
   * Returns the underlay info for the given index.
   */
  public ProductInfo underlayInfo(int i)
  {
    if (i < 0 || i >= underlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlays.length + ").", new Exception());
      return null;
    }
    return productInfos.get(underlays[i]);
  }

  /**
   * Returns the underlay opacity for the given index. [0, 100].
   */
  public int underlayOpacity(int i)
  {
    if (underlayOpacity == null)
    {
      // With no stored opacities the first underlay is fully opaque and each later one is at 50; a
      // bad index gives -1, outside the [0, 100] range.
      return (i == 0 ? 100 : 50);
    }
    if (i < 0 || i >= underlayOpacity.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlayOpacity.length + ").", new Exception());
      return -1;
    }
    return underlayOpacity[i];
  }

  /**
   * Returns the underlay color table for the given index.
   */
  public File underlayColorTable(int i)
  {
    // A null result means no color table was chosen, both when none are stored and for a bad
    // index.
    if (underlayColorTable == null)
    {
      return null;
    }
    if (i < 0 || i >= underlayColorTable.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlayColorTable.length + ").", new Exception());
      return null;
    }
    return underlayColorTable[i];
  }

  /**
   * Returns the map opacity for the given index; [0, 100].
   */
  public int mapOpacity(int i)
  {
    if (mapOpacity == null)
    {
      // Same defaults as underlay opacity: 100 for the first map, 50 for the rest, -1 for a bad
      // index.
      return (i == 0 ? 100 : 50);
    }
    if (i < 0 || i >= mapOpacity.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + mapOpacity.length + ").", new Exception());
      return -1;
    }
    return mapOpacity[i];
  }

  /**
   * Returns the map color table for the given index.
   */
  public File mapColorTable(int i)
  {
    if (mapColorTable == null)
    {
      return null;
    }
    if (i < 0 || i >= mapColorTable.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + mapColorTable.length + ").", new Exception());
      return null;
    }
    return mapColorTable[i];
  }

  /**
   * Returns a map key for an underlay's source at a given index.
   */
  public long underlayMapKey(int i)
  {
    if (i < 0 || i >= underlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + underlays.length + ").", new Exception());
      return 0;
    }
    // The underlay key must have an entry in productMapKeys. A bad index returns 0 here, not the
    // -1 used by the key accessors.
    return productMapKeys.get(underlays[i]).longValue();
  }

  /**
   * Returns a map info for a map at the given index.
   */
  public ProductInfo mapInfo(int i)
  {
    if (i < 0 || i >= maps.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + maps.length + ").", new Exception());
      return null;
    }
    return mapInfos.get(maps[i]);
  }

  /**
   * Returns the map color for the given index.
   */
  public int mapColor(int i)
  {
    // With no stored colors every map gets color 0; a bad index gives -1.
    if (mapColors == null)
    {
      return 0;
    }
    if (i < 0 || i >= mapColors.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + mapColors.length + ").", new Exception());
      return -1;
    }
    return mapColors[i];
  }

  /**
   * Returns the map display properties information for the given index.
   */
  public DepictableDisplayProperties mapDisplayProperties(int i)
  {
    // A null result covers both "none stored" and a bad index.
    if (mapDisplayProperties == null)
    {
      return null;
    }
    if (i < 0 || i >= mapDisplayProperties.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + mapDisplayProperties.length + ").", new Exception());
      return null;
    }
    return mapDisplayProperties[i];
  }

  /**
   * Returns an overlay key for the given index.
   */
  public long overlayKey(int i)
  {
    if (i < 0 || i >= overlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlays.length + ").", new Exception());
      return -1;
    }
    return overlays[i];
  }

  /**
   * Returns the overlay source for the given index.
   */
  public int overlaySource(int i)
  {
    // The index is checked against overlays, so overlaysSource must be at least as long as
    // overlays.
    if (i < 0 || i >= overlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlays.length + ").", new Exception());
      return -1;
    }
    return overlaysSource[i];
  }

  /**
   * Returns the overlay info for the given index.
   */
  public ProductInfo overlayInfo(int i)
  {
    if (i < 0 || i >= overlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlays.length + ").", new Exception());
      return null;
    }
    return productInfos.get(overlays[i]);
  }

  /**
   * Returns the overlay color for the given index.
   */
  public int overlayColor(int i)
  {
    // With no stored colors every overlay gets color 0; a bad index gives -1.
    if (overlayColors == null)
    {
      return 0;
    }
    if (i < 0 || i >= overlayColors.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlayColors.length + ").", new Exception());
      return -1;
    }
    return overlayColors[i];
  }

  /**
   * Returns the overlay display properties for the given index.
   */
  public DepictableDisplayProperties overlayDisplayProperties(int i)
  {
    if (overlayDisplayProperties == null)
    {
      return null;
    }
    if (i < 0 || i >= overlayDisplayProperties.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlayDisplayProperties.length + ").", new Exception());
      return null;
    }
    return overlayDisplayProperties[i];
  }

  /**
   * Returns a map key for an overlay's source at a given index.
   */
  public long overlayMapKey(int i)
  {
    if (i < 0 || i >= overlays.length)
    {
      Logger.logBug("Index " + i + " out of bounds (max is " + overlays.length + ").", new Exception());
      return 0;
    }
    // The overlay key must have an entry in productMapKeys. A bad index returns 0 here, not the -1
    // used by the key accessors.
    return productMapKeys.get(overlays[i]).longValue();
  }

  /**
   * Returns file names for imagery previously captured for bundle.
   */
  public String[] imageFileNames()
  {
    return imageFileNames;
  }

  /**
   * Sets the dwell for the bundle itself.
   */
  public void setDwell(int dwell)
  {
    this.dwell = dwell;
  }

  /**
   * Returns the product load ordering; when empty, it is filled with the
   * underlays followed by the overlays.
   */
  public Vector<Long> loadOrdering()
  {
    // The stored vector is returned, so changes made by callers persist. It is filled with
    // underlays then overlays only while empty, so a caller that clears it gets the default order
    // back on the next call.
    if (loadOrdering == null)
    {
      loadOrdering = new Vector<Long>();
    }
    if (loadOrdering.size() ==0 && underlays.length + overlays.length > 0)
    {
      //add the underlays first
      for (int i = 0; i < underlays.length; i++)
      {
        loadOrdering.addElement(underlays[i]);
      }
      //add in the overlays then
      for (int i = 0; i < overlays.length; i++)
      {
        loadOrdering.addElement(overlays[i]);
      }      
    }
    return loadOrdering;
  }

  /**
   * Remove leading 'Scale' from abbreviations.
   */
  private String prepProductModelName(String abbrev)
  {
    // Six characters are dropped, the word and the one following it, so "Scale Radar" becomes
    // "Radar".
    if (abbrev.startsWith("Scale"))
    {
      abbrev = abbrev.substring(6);
    }
    return abbrev;
  }
}
