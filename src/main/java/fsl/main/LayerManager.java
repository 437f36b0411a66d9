package fsl.main;

import fsl.bundle.ProductBundle;
import fsl.depict.DepictableDisplayProperties;
import fsl.tools.Marker;
import fsl.util.Configurator;
import fsl.util.DisplayPalette;
import fsl.util.LatLong;
import fsl.util.Logger;
import fsl.util.ProductInfo;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Performs bookkeeping for a collection of displayed maps, overlays, underlays,
 * and depictable data.
 */
public class LayerManager implements Cloneable
{
	// -----------------------------------------------------------------------------------------------------------------
	// Data Members
	// -----------------------------------------------------------------------------------------------------------------

    /** Constraint for {@link #overlayOfTool} and {@link #activeTool}. */
	public static final int THIS_CLIENT = 0;

    /** Constraint for {@link #overlayOfTool} and {@link #activeTool}. */
	public static final int ANY_CLIENT = 1;

    /** Constraint for {@link #overlayOfTool} and {@link #activeTool}. */
	public static final int SERVER = 2;

    /** Array to keep track of the number of times an overlay color is used. */
	private int[] colorsUsed;
	
	/** The maximum number of underlays. */
	private int maxUnderlays = 2;
	
	/** The maximum number of overlays. */
	private int maxOverlays = Configurator.getConfigurator().getAsInteger("MAXOVERLAYS");
	
	/** The maximum number of maps. */
	private int maxMaps = Configurator.getConfigurator().getAsInteger("MAXMAPS");
	
	/** Number of observations. */
	private int numUnderlays;
	
	/** Number of overlays. */
	private int numOverlays;
	
	/** Number of maps. */
	private int numMaps;
	
	/** 
	 * Overlay index of each tool, or -1 if the tool is not in the overlay list.
	 */
	private int[] overlayOfTool;
	
	/** The active tool. */
	private int activeTool;
	
	/** True if the map labels are showing, else false. */
	private boolean mapLabelsShowing = false;


	// 
	// Underlays
	//
	
	/** Product key of underlayed observation, may be either product or observation key. */
	private long[] underlay; 
	
	/** Flag for if underlay is being shown. */
	private boolean[] underlayShowing;
	
	/** Is the underlay actually a map (ala nowrap). */
	private boolean[] underlayMap;
	
	/** Underlay source clients. */
	private int[] underlaySource;
	
	/** Underlay opacity. */
	private int[] underlayOpacity;

	/** Underlay color table path. */
	private File[] underlayColorTable;
	
	
	//
	// Overlays
	//
	
	/** Product keys of displayed overlays. */
	private long[] overlay; 
	
	/** Color index of each overlay. */
	private int[] overlayColors;		
	
	/** Properties for displaying an overlay, e.g. thresholds. */
	private DepictableDisplayProperties[] overlayDisplayProperties;
	
	/** Flag for if overlay is being shown. */
	private boolean[] overlayShowing;
	
	/** Flag for if the overlay is actually a tool. */
	private boolean[] overlayIsTool;
	
	/** Source info for overlays being displayed (may be local or remote). */
	private int[] overlaySource;

	
	//
	// Maps
	//
	
	/** Map keys. */
	private long[] map;
	
	/** Flag for whether or not to show a map overlay. */
	private boolean[] mapShowing;
	
	/** Color index of each map. */
	private int[] mapColors;
	
	/** Properties for displaying a map, e.g. thresholds. */
	private DepictableDisplayProperties[] mapDisplayProperties;
	
	/** True to show all maps. */
	private boolean allMapsShowing;
	
	
	// 
	// Common
	//
	
	/** Information on the maps, by map key. */
	private Hashtable<Long, ProductInfo> mapInfos;
	
	/** Hashtable containing all products in underlays and overlays. */
	private Hashtable<Long, ProductInfo> productInfos;
	
	/** Markers associated with a product. */
	private Hashtable<Long, Marker> markers;
	
	/** Mapping of product key to map key. This retains the relation between the 
	 * product and its best underlay map. */
	private Hashtable<Long, Long> productMapKeys;
	
	/** Order in which products were loaded. */
	private Vector<Long> loadOrdering;

	
	// -----------------------------------------------------------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Constructor
	 */
	public LayerManager()
	{
		// No overlay color is in use yet
        colorsUsed = new int[DisplayPalette.NUMBER_OVERLAY_COLORS];
        
        for(int i = 0; i < colorsUsed.length; i++)
        	colorsUsed[i] = 0;
		
		this.numMaps = 0;
		this.numOverlays = 0;
		this.numUnderlays = 0;
		
		// There is one slot per tool ID: THIS_CLIENT, ANY_CLIENT and SERVER, which are 0 to 2. -1
		// means the tool has no overlay.
		this.overlayOfTool = new int[3];
		for(int i = 0; i < 3; i++)
			this.overlayOfTool[i] = -1;
		// -1 means no tool is active. setToolActive(-1) restores this state.
		this.activeTool = -1;
		
		// Create the arrays of products
		this.underlay = new long[this.maxUnderlays];
		this.underlayShowing = new boolean[this.maxUnderlays];
		this.underlayMap = new boolean[this.maxUnderlays];
		this.underlaySource = new int[this.maxUnderlays];
		this.underlayOpacity = new int[this.maxUnderlays];
		this.underlayColorTable = new File[this.maxUnderlays];
		
		// Capacities are fixed here from maxOverlays and maxMaps, which are read from the
		// configuration when the fields are initialised. The add methods refuse entries beyond
		// them, and nothing regrows these arrays.
		this.overlay = new long[this.maxOverlays];
		this.overlayColors = new int[this.maxOverlays];
		this.overlayDisplayProperties = new DepictableDisplayProperties[this.maxOverlays];
		this.overlayShowing = new boolean[this.maxOverlays];
		this.overlayIsTool = new boolean[this.maxOverlays];
		this.overlaySource = new int[this.maxOverlays];
		
		this.map = new long[this.maxMaps];
		this.mapShowing = new boolean[this.maxMaps];
		this.mapColors = new int[this.maxMaps];
		this.mapDisplayProperties = new DepictableDisplayProperties[this.maxMaps];
		// The per-map flags are set in addMap. This global switch gates them in mapShowing.
		this.allMapsShowing = true;
		
		this.mapInfos = new Hashtable<Long, ProductInfo>();
		this.productInfos = new Hashtable<Long, ProductInfo>();
		this.markers = new Hashtable<Long, Marker>();
		this.productMapKeys = new Hashtable<Long, Long>();
		
		this.loadOrdering = new Vector<Long>();
	}


	// -----------------------------------------------------------------------------------------------------------------
	// Methods
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a copy with its own arrays and tables.
	 * @return the copy, or null if cloning failed.
	 */
	public synchronized LayerManager getCopy()
	{
		LayerManager lm = null;

		try
		{
            // super.clone copies fields shallowly, so every array and table is replaced below.
            // Without this, the copy and this object would share and alter each other's layer
            // lists.
            lm = (LayerManager)super.clone();
            
            lm.colorsUsed = (int[])this.colorsUsed.clone();
    		lm.overlayOfTool = (int[])this.overlayOfTool.clone();
   			lm.underlay = (long[])this.underlay.clone();
			lm.underlayShowing = (boolean[])this.underlayShowing.clone();
			lm.underlayMap = (boolean[])this.underlayMap.clone();
			lm.underlaySource = (int[])this.underlaySource.clone();
			lm.underlayOpacity = (int[])this.underlayOpacity.clone();
			lm.underlayColorTable = (File[])this.underlayColorTable.clone();
			lm.overlay = (long[])this.overlay.clone();
			lm.overlayColors = (int[])this.overlayColors.clone();
			lm.overlayDisplayProperties = (DepictableDisplayProperties[])this.overlayDisplayProperties.clone();
    		lm.overlayShowing = (boolean[])this.overlayShowing.clone();
    		lm.overlayIsTool = (boolean[])this.overlayIsTool.clone();
			lm.overlaySource = (int[])this.overlaySource.clone();
			lm.map = (long[])this.map.clone();
			lm.mapShowing = (boolean[])this.mapShowing.clone();
			lm.mapColors = (int[])this.mapColors.clone();
			lm.mapDisplayProperties = (DepictableDisplayProperties[])this.mapDisplayProperties.clone();
			// The tables and the vector are new containers, but they hold the same ProductInfo,
			// Marker and key objects. The arrays above likewise share their File and display
			// property objects.
			lm.mapInfos = new Hashtable<Long, ProductInfo>(this.mapInfos);
			lm.productInfos = new Hashtable<Long, ProductInfo>(this.productInfos);
			lm.markers = new Hashtable<Long, Marker>(this.markers);
			lm.productMapKeys = new Hashtable<Long, Long>(this.productMapKeys);
			lm.loadOrdering = new Vector<Long>(this.loadOrdering);
		}
		catch(Exception e)
		{
			// If super.clone throws, lm stays null and null is returned.
			Logger.logBug("Clone error.", e);
		}
		
		return lm;
	}

	
	/**
	 * Returns a bundle of the current underlays, non-tool overlays and maps,
	 * with the specified settings. Map underlays are placed before the maps.
	 * @param scale the saved scale.
	 * @param loopLength the saved loop length.
	 * @param zoomLevel the saved zoom level.
	 * @param zoomCenter the saved zoom center.
	 * @param dgmCharMag the saved character magnification.
	 * @param dgmDeclutter the saved declutter (density).
	 * @param loadMode the saved load mode.
	 * @param dwell the seconds the bundle is shown when auto-loading.
	 * @param animation the saved animation flag.
	 * @param imageFileNames the bundle's image files, or null.
	 * @param palette the display palette.
	 * @return a bundle of the current layers with the specified settings.
	 */
	public ProductBundle getBundle(String scale, 
								  int loopLength,
								  float zoomLevel, 
								  LatLong zoomCenter, 
								  double dgmCharMag, 
								  double dgmDeclutter, 
								  String loadMode, 
								  int dwell, 
								  boolean animation, 
								  String[] imageFileNames, 
								  DisplayPalette palette)
	{		
		// Every map underlay comes from the underlay array, so these hold at most maxUnderlays
		// entries, which is 2.
		int numMapUnderlays = 0;
		long[] mapUnderlay = new long[2];
		boolean[] mapUnderlayShowing = new boolean[2];
		File[] mapUnderlayColorTable = new File[2];
		int[] mapUnderlayOpacity = new int[2];
		
		// Parse out maps from list of underlays
		for(int i = 0; i < this.numUnderlays; i++)
			if(this.underlayMap[i])
			{
				mapUnderlay[numMapUnderlays] = this.underlay[i];
				mapUnderlayShowing[numMapUnderlays] = this.underlayShowing[i];
				mapUnderlayColorTable[numMapUnderlays] = this.underlayColorTable[i];
				mapUnderlayOpacity[numMapUnderlays++] = this.underlayOpacity[i];
			}
		
		// Non-map underlays keep their relative order. Example: underlays [M, P], with M a map,
		// give products [P] and mapUnderlay [M].
		long[] products = new long[this.numUnderlays - numMapUnderlays];
		int[] sources = new int[products.length];
		boolean[] underlayShowingTemp = new boolean[products.length];
		File[] underlayColorTableTemp = new File[products.length];
		int[] underlayOpacityTemp = new int[products.length];
		
		int cnt = 0;
		for(int i = 0; i < this.numUnderlays; i++)
			if(!this.underlayMap[i])
			{
				products[cnt] = this.underlay[i];
				sources[cnt] = this.underlaySource[i];
				underlayShowingTemp[cnt] = this.underlayShowing[i];
				underlayColorTableTemp[cnt] = this.underlayColorTable[i];
				underlayOpacityTemp[cnt++] = this.underlayOpacity[i];
			}
				
		// Map underlays come first, then the real maps. Example: 1 map underlay and 3 maps give 4
		// entries, with the underlay at 0 and map[0..2] at 1..3.
		long[] maps = new long[this.numMaps + numMapUnderlays];
		int[] mapColorsTemp = new int[maps.length];
		DepictableDisplayProperties[] mapDisplayPropertiesTemp = new DepictableDisplayProperties[maps.length];
		boolean[] mapShowingTemp = new boolean[maps.length];
		File[] mapColorTableTemp = new File[maps.length];
		int[] mapOpacityTemp = new int[maps.length];
		
		for(int i = 0; i < maps.length; i++)
		{
			if (i < numMapUnderlays)
			{
				// Map underlays have no map color or display properties, so those slots stay 0 and
				// null.
				maps[i] = mapUnderlay[i];
				mapShowingTemp[i] = mapUnderlayShowing[i];
				mapColorTableTemp[i] = mapUnderlayColorTable[i];
				mapOpacityTemp[i] = mapUnderlayOpacity[i];
			}
			else
			{
				// Real maps have no opacity or color table, so those slots stay 0 and null.
				maps[i] = this.map[i - numMapUnderlays];
				mapColorsTemp[i] = this.mapColors[i - numMapUnderlays];
				mapDisplayPropertiesTemp[i] = this.mapDisplayProperties[i - numMapUnderlays];
				mapShowingTemp[i] = this.mapShowing[i - numMapUnderlays];
			}
		}
		
		// Tools are left out of the bundle. This local shadows the field of the same name.
		int numOverlays = 0;
		for(int i = 0; i < this.numOverlays; i++)
			if(!this.overlayIsTool[i])
				numOverlays++;
		
		long[] overlaysTemp = new long[numOverlays];
		int[] overlaySourceTemp = new int[overlaysTemp.length];
		int[] overlayColorsTemp = new int[overlaysTemp.length];
		DepictableDisplayProperties[] overlayDisplayPropertiesTemp = 
			new DepictableDisplayProperties[overlaysTemp.length];
		boolean[] overlayShowingTemp = new boolean[overlaysTemp.length];
		
		int counter = 0;
		for(int i = 0; i < this.numOverlays; i++)
			if(!this.overlayIsTool[i])
			{
				overlaysTemp[counter] = this.overlay[i];
				overlaySourceTemp[counter] = this.overlaySource[i];
				overlayColorsTemp[counter] = this.overlayColors[i];
				overlayDisplayPropertiesTemp[counter] = this.overlayDisplayProperties[i];
				overlayShowingTemp[counter++] = this.overlayShowing[i];
			}
		
		// The tables and load order are copied, so later adds and removes here do not change the
		// bundle's membership. The load order and productMapKeys still include tool keys, even
		// though the overlay arrays exclude tools.
		return new ProductBundle(scale,
								 loopLength, 
								 zoomLevel, 
								 zoomCenter, 
								 dgmCharMag,
								 dgmDeclutter,
								 loadMode,
								 dwell,
								 animation,
								 products, 
								 overlaysTemp, 
								 maps, 
								 sources,
								 overlaySourceTemp,
								 overlayColorsTemp,
								 mapColorsTemp,
								 overlayDisplayPropertiesTemp,
								 mapDisplayPropertiesTemp,
								 underlayShowingTemp,
								 overlayShowingTemp,
								 mapShowingTemp,
								 underlayOpacityTemp,
								 underlayColorTableTemp,
								 mapOpacityTemp,
								 mapColorTableTemp,
								 new Hashtable<Long, ProductInfo>(this.mapInfos),
								 new Hashtable<Long, ProductInfo>(this.productInfos),
								 new Hashtable<Long, Long>(this.productMapKeys),
								 new Vector<Long>(this.loadOrdering), 
								 imageFileNames, 
								 palette); 
	}


	/**
	 * Get the current number of underlay'd products.
	 * @return the current number of underlay'd products.
	 */
	public int numUnderlays()
	{
		return this.numUnderlays;
	}


	/**
	 * Accessor function to get the maximum allowed number of observations.
	 * @return the maximum allowed number of observations.
	 */
	public int maxUnderlays()
	{
		return this.maxUnderlays;
	}


	/** Returns the number of currently displayed products. */
	public int numOverlays() { return this.numOverlays; }


	/** Returns the maximum number of displayable products. */
	public int maxOverlays() { return maxOverlays; }

	
	/** Returns the number of currently displayed maps. */
	public int numMaps() { return this.numMaps; }


	/** Returns the maximum allowed number of maps. */
	public int maxMaps() { return maxMaps; }

	
	/**
	 * Get the product key given the load order index.
	 * @param index the load order.
	 * @return the product key given the load order index.
	 */
	public long getKeyByLoadOrder(int index)
	{
		// loadOrdering holds underlay and overlay keys, tools included, in the order they were
		// added. Maps are never in it. An out-of-range index returns 0.
		if(index >= 0 && index < this.loadOrdering.size())
			return this.loadOrdering.get(index);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					(this.numUnderlays + this.numOverlays) + ").", new Exception());
			return 0;
		}
	}
	
	
	/** Returns true if the map labels are showing, else false. */
	public boolean mapLabelsShowing() { return mapLabelsShowing; }


	/** Set the label showing. */
	public void setMapLabelsShowing(boolean showing) { mapLabelsShowing = showing; }


	/** 
	 * Returns the index of the overlay matching the specified client tool.
	 * @param toolID The client ID of the selected tool.
	 * @return The index of the overlay matching the given client ID.
	 */
	public int overlayOfTool(int toolID) { return this.overlayOfTool[toolID]; }


	/** Returns the index of the active tool. */
	public int activeTool() { return this.activeTool; }

	
	/**
	 * Returns true if the specified observation is being shown, else false.
	 * @param index the index of the observation in the underlay array..
	 * @return true if the specified observation is being shown, else false.
	 */
	public boolean underlayShowing(int index)
	{
		if(index >= 0 && index < this.numUnderlays)
			return this.underlayShowing[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return false;
		}
	}
	
	
	/**
	 * Returns true if the specified observation is actually a map (akin to nowrap view).
	 * @param index the index of the observation in the underlay array.
	 * @return true if the specified observation is actually a map.
	 */
	public boolean underlayMap(int index)
	{
		if(index >= 0 && index < this.numUnderlays)
			return this.underlayMap[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return false;
		}
	}
	
	
	/**
	 * Returns the client source of the specified underlay.
	 * @param index the index of the underlay product.
	 * @return the client source of the specified underlay.
	 */
	public int underlaySource(int index)
	{
		if(index >= 0 && index < this.numUnderlays)
			return this.underlaySource[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return -1;
		}
	}
	
	
	/**
	 * Returns the alpha value of the specified observation.
	 * @param index the index of the observation in the underlay array.
	 * @return the alpha value of the specified observation.
	 */
	public int underlayOpacity(int index)
	{
		// This is bounded by capacity, not numUnderlays. Slots past the count can therefore be
		// read, and they hold values left by removed underlays or the default 0.
		if(index >= 0 && index < this.underlayOpacity.length)
			return this.underlayOpacity[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.underlayOpacity.length + ").", new Exception());
			return -1;
		}
	}
	
	
	/**
	 * Returns the custom color table file of the specified observation.
	 * @param index the index of the observation.
	 * @return the custom color table file of the specified observation.
	 */
	public File underlayColorTable(int index)
	{
		// This is bounded by capacity, as for opacity, so slots past the count can return a stale
		// file or null.
		if(index >= 0 && index < this.underlayColorTable.length)
			return this.underlayColorTable[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.underlayColorTable.length + ").", new Exception());
			return null;
		}
	}
	
	
	/**
	 * Returns the color of the specified overlay.
	 * @param index the index of the observation in the overlay array.
	 * @return the color index.
	 */
	public int overlayColor(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return this.overlayColors[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return -1;
		}
	}

	
	/**
	 * Returns the display properties of the specified observation.
	 * @param index the index of the observation in the overlay array.
	 * @return the display properties of the specified observation.
	 */
	public DepictableDisplayProperties overlayDisplayProperties(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return this.overlayDisplayProperties[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return null;
		}
	}
	
	
	/**
	 * Returns true if specified observation is being shown, else false.
	 * @param index the index of the observation in the overlay array.
	 * @return true if specified observation is being shown, else false.
	 */
	public boolean overlayShowing(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return this.overlayShowing[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return false;
		}
	}
	
	
	/**
	 * Returns true if specified observation is actually a tool, else false.
	 * @param index the index of the observation in the overlay array.
	 * @return true if specified observation is actually a tool, else false.
	 */
	public boolean overlayIsTool(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return this.overlayIsTool[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return false;
		}
	}
	
	
	/**
	 * Returns the source of the specified overlay.
	 * @param index the index of the observation in the overlay array.
	 * @return the source of the specified overlay.
	 */
	public int overlaySource(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return this.overlaySource[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return -1;
		}
	}
	
	
	/**
	 * Returns the color of the specified map.
	 * @param index the index of the map in the map array.
	 * @return the color index.
	 */
	public int mapColor(int index)
	{
		if(index >= 0 && index < this.numMaps)
			return this.mapColors[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numMaps + ").", new Exception());
			return -1;
		}
	}

	/**
	 * Returns the map display properties.
	 * @param index the index of the map in the map array.
	 * @return the map display properties.
	 */
	public DepictableDisplayProperties mapDisplayProperties(int index)
	{
		if(index >= 0 && index < this.numMaps)
			return this.mapDisplayProperties[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numMaps + ").", new Exception());
			return null;
		}
	}

	
	/**
	 * Returns true if the specified map is being shown, else false.
	 * @param index the index of the map in the map array.
	 * @return true if the specified map is being shown, else false.
	 */
	public boolean mapShowing(int index)
	{
		// Both the per-map flag and allMapsShowing must be true. mapWouldBeShowing ignores the
		// global flag.
		if(index >= 0 && index < this.numMaps)
			return this.allMapsShowing && this.mapShowing[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numMaps + ").", new Exception());
			return false;
		}
	}

	
	/**
	 * Returns true if the specified map would be shown when all maps are showing.
	 * @param index the index of the map in the map array.
	 * @return true if the specified map is flagged as showing.
	 */
	public boolean mapWouldBeShowing(int index)
	{
		if(index >= 0 && index < this.numMaps)
			return this.mapShowing[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numMaps + ").", new Exception());
			return false;
		}
	}

	
	/** Returns true if all maps are showing. */
	public boolean allMapsShowing() { return this.allMapsShowing; }

	
	/**
	 * Returns the product key of the specified underlay.
	 * @param index the index of the underlay.
	 * @return the product key of the specified underlay.
	 */
	public long underlayKey(int index)
	{
		if(index >= 0 && index < this.numUnderlays)
			return this.underlay[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return -1;
		}
	}	


	/**
	 * Returns the observation index of specified observation key.
	 * @param key the key of the observation.
	 * @return the observation index of specified observation key.
	 */
	public int underlayOf(long key)
	{
		// This is a linear scan over the live slots. The first match wins, and -1 is returned if
		// the key is absent.
		for(int i = 0; i < this.numUnderlays; i++)
			if(this.underlay[i] == key)
				return i;
		
		return -1;
	}

	
	/** 
     * Returns the product information for the specified underlay.
     * @param index the index of the underlay.
     * @return the product information for the specified underlay.
     */
	public ProductInfo underlayInfo(int index)
	{
		if(index >= 0 && index < this.numUnderlays)
			return productInfos.get(this.underlay[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return null;
		}
	}
	

	/**
	 * Returns the {@code Marker} object for the specified underlay.
	 * @param index the index of the underlay.
	 * @return the {@code Marker} object for the specified underlay.
	 */
	public Marker underlayMarker(int index)
	{
		if(index >= 0 && index < this.numUnderlays)
			return markers.get(this.underlay[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return null;
		}
	}

	
	/**
	 * Returns the map key for the specified underlay.
	 * @param index of the underlay for which the map key is to be returned.
	 * @return the map key for the specified underlay.
	 */
	public long underlayMapKey(int index)
	{
		// Unboxing the stored Long throws NullPointerException if the entry is gone. That can
		// happen when an overlay with the same key was removed, since the tables are shared by
		// key.
		if(index >= 0 && index < this.numUnderlays)
			return productMapKeys.get(this.underlay[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numUnderlays + ").", new Exception());
			return -1;
		}
	}
	
	
	/**
	 * Returns the product key of the specified overlay.
	 * @param index the index of the overlay.
     * @return the product key of the specified overlay.
	 */
	public long overlayKey(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return this.overlay[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return -1;
		}
	}

	
	/**
	 * Returns the observation index of specified observation key.
	 * @param key the key of the observation.
	 * @return the observation index of specified observation key.
	 */
	public int overlayOf(long key)
	{
		// This is a linear scan over the live slots, tools included. The first match wins, and -1
		// is returned if the key is absent.
		for(int i = 0; i < this.numOverlays; i++)
			if(this.overlay[i] == key)
				return i;
		
		return -1;
	}

	
	/** 
     * Returns the product information for the specified overlay.
     * @param index the index of the overlay.
     * @return the product information for the specified overlay.
     */
	public ProductInfo overlayInfo(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return productInfos.get(this.overlay[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return null;
		}
	}
	
	
	/**
	 * Returns the {@code Marker} object for the specified overlay.
	 * @param index the index of the overlay.
	 * @return the {@code Marker} object for the specified overlay.
	 */
	public Marker overlayMarker(int index)
	{
		if(index >= 0 && index < this.numOverlays)
			return markers.get(this.overlay[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return null;
		}
	}

	
	/**
	 * Returns the map key for the specified overlay.
	 * @param index of the overlay for which the map key is to be returned.
	 * @return the map key for the specified overlay.
	 */
	public long overlayMapKey(int index)
	{
		// The same unboxing applies: a missing productMapKeys entry throws NullPointerException
		// here.
		if(index >= 0 && index < this.numOverlays)
			return productMapKeys.get(this.overlay[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
			return -1;
		}
	}
	
	
	/** 
     * Returns the map information for the specified map.
     * @param index the index of the map
     * @return the map information for the specified map.
     */
	public ProductInfo mapInfo(int index)
	{
		if(index >= 0 && index < this.numMaps)
			return mapInfos.get(this.map[index]);
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numMaps + ").", new Exception());
			return null;
		}
	}


	/**
	 * Returns the {@code ProductInfo} for a map whose key is specified.
	 * @param key the map key.
	 * @return the {@code ProductInfo} for a map whose key is specified.
	 */
	public ProductInfo mapInfo(long key)
	{
		return mapInfos.get(key);
	}

	
	/**
	 * Returns the {@code ProductInfo} of a product whose key is specified.
	 * @param key the product key.
	 * @return the {@code ProductInfo} of a product whose key is specified.
	 */
	public ProductInfo productInfo(long key)
	{
		return productInfos.get(key);
	}


	/**
	 * Returns the product {@code Marker} object.
	 * @param key The product key specified.
	 * @return the product {@code Marker} object whose key is specified.
	 */
	public Marker marker(long key)
	{
		return markers.get(key);
	}


	/**
	 * Returns the key for the specified map.
	 * @param index the index of the map in the map array.
	 * @return the key for the specified map.
	 */
	public long mapKey(int index)
	{
		if(index >= 0 && index < this.numMaps)
			return this.map[index];
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numMaps + ").", new Exception());
			return -1;
		}
	}

	
	/**
	 * Returns the index of the specified map.
	 * @param key The map key specified.
	 * @return the index of the specified map.
	 */
	public int mapOf(long key)
	{
		// This is a linear scan over the live slots. The first match wins, and -1 is returned if
		// the key is absent.
		for(int i = 0; i < this.numMaps; i++)
			if(this.map[i] == key)
				return i;
		
		return -1;
	}

	
	/**
	 * Makes the specified tool ID active.
	 * @param toolID The tool ID.
	 * @return true if the tool was made active, else false if it is not in the overlay list.
	 */
	public boolean setToolActive(int toolID)
	{
		// -1 clears the active tool. Any other ID must be 0 to 2, or the array lookup throws.
		if(toolID != -1 && this.overlayOfTool[toolID] == -1)
		{
			Logger.logBug("Cannot make tool " + toolID + " active because " +
					"it is not in the overlay list.", new Exception());
			return false;
		}

		this.activeTool = toolID;
		return true;
	}

	
	/**
	 * Sets if the underlay is showing.
	 * @param index The index of the observation in the underlay array.
	 * @param showing Specified state of observation.
	 */
	public void setUnderlayShowing(int index, boolean showing)
	{
		if(index >= 0 && index < this.numUnderlays)
			this.underlayShowing[index] = showing;
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.numUnderlays + ").", new Exception());
		}
	}

	
	/**
	 * Sets underlay alpha.
	 * @param index The index of the observation in the underlay array.
	 * @param opacity The alpha value.
	 */
	public void setUnderlayOpacity(int index, int opacity)
	{
		// Any slot within capacity is accepted, not just live underlays.
		if(index >= 0 && index < this.underlayOpacity.length)
			this.underlayOpacity[index] = opacity;
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.underlayOpacity.length + ").", new Exception());
		}
	}
	
	
	/**
	 * Sets the specified color table to the observation with the specified index.
	 * @param index the index of the observation.
	 * @param colorTableFile the specified color table file.
	 */
	public void setUnderlayColorTable(int index, File colorTableFile)
	{
		if(index >= 0 && index < this.underlayColorTable.length)
			this.underlayColorTable[index] = colorTableFile;
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.underlayColorTable.length + ").", new Exception());
		}
	}
	
	
	/**
	 * Sets the current map color.
	 * @param index the index of the map in the map array.
	 * @param newColor the specified color.
	 */
	public void setMapColor(int index, int newColor)
	{
		if(index >= 0 && index < this.numMaps)
			this.mapColors[index] = newColor;
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.numMaps + ").", new Exception());
		}
	}
	

	/** 
	 * Sets the map display properties at the specified index.
	 * @param index the index of the map whose display properties are being set.
     * @param properties the display properties to be set at the specified index.
	 */
	public void setMapDisplayProperties(int index, DepictableDisplayProperties properties)
	{
		if(index >= 0 && index < this.numMaps)
			this.mapDisplayProperties[index] = properties;
		else
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.numMaps + ").", new Exception());
	}
	

	/**
	 * Set if specified map is showing.
	 * @param index the index of the map in the map array.
	 * @param showing true if the specified map is to be shown, else false.
	 */
	public void setMapShowing(int index, boolean showing)
	{
		if(index >= 0 && index < this.numMaps)
			this.mapShowing[index] = showing;
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.numMaps + ").", new Exception());
		}
	}

	
	/**
	 * Set if all maps are showing.
	 * @param showing true to show all maps.
	 */
	public void setAllMapsShowing(boolean showing)
	{
		this.allMapsShowing = showing;
	}

	
	/**
	 * Sets the overlay at {@code index} to the specified {@code color}.
	 * @param index The index of the overlay.
	 * @param color The color index.
	 */
	public void setOverlayColor(int index, int color)
	{
		// color must be 0 to NUMBER_OVERLAY_COLORS - 1. An out-of-range color throws at the
		// increment, before anything changes. Setting the same color leaves its count unchanged.
		if(index >= 0 && index < this.numOverlays)
		{
			// Update the histogram of which colors are being used
			this.colorsUsed[color]++;
			this.colorsUsed[this.overlayColors[index]]--;
			
			this.overlayColors[index] = color;
		}
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +		
					this.numOverlays + ").", new Exception());
		}
	}
	
	
	/**
	 * Sets the overlay display properties for specified overlay.
	 * @param index the index in the overlay array of the specified overlay.
	 * @param properties the specified overlay display properties to be set.
	 */
	public void setOverlayDisplayProperties(int index, DepictableDisplayProperties properties)
	{
		if(index >= 0 && index < this.numOverlays)
			this.overlayDisplayProperties[index] = properties;
		else
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.numOverlays + ").", new Exception());
	}
	
	
	/**
	 * Sets the current overlay show/hide status.
	 * @param index the index of the overlay in the overlay array.
	 * @param isShowing true if the specified overlay is to be shown, else false.
	 */
	public void setOverlayShowing(int index, boolean isShowing)
	{
		if(index >= 0 && index < this.numOverlays)
			this.overlayShowing[index] = isShowing;
		else
		{
			Logger.logBug("Index " + index + " out of bounds (max is " +
					this.numOverlays + ").", new Exception());
		}
	}

	
	/**
	 * Adds specified observation to the underlay array.
	 * @param underlayKey the underlay key.
	 * @param isShowing true if it is being displayed, else false.
	 * @param isMap true if the underlay observation is actually being shown as a map (akin to NOWRAP view).
	 * @param productInfo the product information.
	 * @param marker the marker.
	 * @param productMapKey the product map keys.
	 * @param source the source of the underlay.
	 * @param opacity the underlay opacity.
	 * @param colorTableFile the underlay color table file.
	 * @return true if observation was successfully added to underlay array, else false if array is full.
	 */
	public boolean addUnderlay(long underlayKey, 
							   boolean isShowing, 
							   boolean isMap,
							   ProductInfo productInfo, 
							   Marker marker, 
							   long productMapKey,
							   int source, 
							   int opacity,
							   File colorTableFile)
	{
		// This is checked first so that the shift below can write index numUnderlays without
		// running past the arrays.
		if(this.numUnderlays >= this.maxUnderlays)
		{
			Logger.logBug("Cannot add another underlay.", new Exception());
			return false;
		}
		
		// Map underlays are kept ahead of non-maps, and a non-map is simply appended. Example:
		// [M1, P] plus map M2 finds position 1, shifts P to 2 and gives [M1, M2, P].
		int position = this.numUnderlays;
		
		// Add the product such that underlay maps are always first
		if(isMap && this.numUnderlays > 0)
		{
			// Find the position of the first non-map underlay
			for(position = 0; position < this.numUnderlays; position++)
				if(!this.underlayMap[position])
					break;
		
			// Shift right to create room for new product
			for(int i = this.numUnderlays; i > position; i--)
			{
				this.underlay[i] = this.underlay[i - 1];
				this.underlayShowing[i] = this.underlayShowing[i - 1];
				this.underlayMap[i] = this.underlayMap[i - 1];
				this.underlaySource[i] = this.underlaySource[i - 1];
				this.underlayOpacity[i] = this.underlayOpacity[i - 1];
				this.underlayColorTable[i] = this.underlayColorTable[i - 1];
			}
		}
		
		// Position reflects display order. loadOrdering below records the order of adding instead.
		this.underlay[position] = underlayKey;
		this.underlayShowing[position] = isShowing;
		this.underlayMap[position] = isMap;
		this.underlaySource[position] = source;
		this.underlayOpacity[position] = opacity;
		this.underlayColorTable[position] = colorTableFile;
		
		// productInfo must be non-null, because Hashtable rejects null values. The tables are
		// keyed by product key alone, so a key already present as an underlay or overlay shares
		// these entries. Removing either one drops them for both.
		productInfos.put(underlayKey, productInfo);
		
		// A null marker leaves any marker already stored under this key in place.
		if(marker != null)
			markers.put(underlayKey, marker);
		
		this.productMapKeys.put(underlayKey, productMapKey);
		this.loadOrdering.add(underlayKey);
		
		this.numUnderlays++;
		
		return true;
	}
	

	/**
	 * Removes specified observation from the underlays.
	 * @param underlayKey the underlay key.
	 * @return true if observation was successfully removed from the underlays, else false.
	 */
	public boolean removeUnderlay(long underlayKey)
	{
		for(int i = 0; i < this.numUnderlays; i++)
			if(this.underlay[i] == underlayKey)
			{
				// Shift the later underlays left over the removed slot. The old last slot keeps a
				// stale copy beyond the count.
				for(int j = i + 1; j < this.numUnderlays; j++)
				{
					this.underlay[j - 1] = this.underlay[j];
					this.underlayShowing[j - 1] = this.underlayShowing[j];
					this.underlayMap[j - 1] = this.underlayMap[j];
					this.underlaySource[j - 1] = this.underlaySource[j];
					this.underlayOpacity[j - 1] = this.underlayOpacity[j];
					this.underlayColorTable[j - 1] = this.underlayColorTable[j];
				}
				
				this.numUnderlays--;
				
				productInfos.remove(underlayKey);
				markers.remove(underlayKey);
				productMapKeys.remove(underlayKey);
				// A long argument cannot narrow to int, so this call binds to
				// Vector.remove(Object). It removes the key by value, first occurrence only, and
				// not by position.
				this.loadOrdering.remove(underlayKey);
				
				return true;
			}
				
		Logger.logBug("Could not find underlay " + underlayKey + " to remove.", new Exception());
		
		return false;
	}

	
	/** Removes all underlays. */
	public void removeAllUnderlays()
	{
		// Only the table entries and the count are reset. Array slots keep old values until later
		// adds overwrite them.
		for(int i = 0; i < this.numUnderlays; i++)
		{
			// The key is boxed to Long so that Vector.remove(Object) is chosen rather than
			// remove(int).
			Long underlayKey = this.underlay[i];
			productInfos.remove(underlayKey);
			markers.remove(underlayKey);
			productMapKeys.remove(underlayKey);
			this.loadOrdering.remove(underlayKey);
		}
		
		this.numUnderlays = 0;
	}
	
	
	/**
	 * Finds the least used color in {@code colorsUsed}.
	 * 
	 * @return the least used color.
	 */
	public int getLeastUsedOverlayColor()
	{
		// Ties go to the lowest index. Example: counts {2, 1, 1, 3} give 1.
		int leastUsed = 0;
		
		for(int i = 1; i < DisplayPalette.NUMBER_OVERLAY_COLORS; i++)
			if(this.colorsUsed[i] < this.colorsUsed[leastUsed])
				leastUsed = i;
		
		return leastUsed;
	}

	
	/**
	 * Adds specified observation to the current overlays array.
	 * @param overlayKey the overlay key.
	 * @param isShowing true if it is being displayed, else false.
	 * @param color the color for the specified overlay
	 * @param displayProperties the overlay display properties.
	 * @param isTool true if the overlay is actually a tool.
	 * @param productInfo the product information.
	 * @param marker the marker.
	 * @param productMapKey the map key.
	 * @param source the source of the overlay.
	 * @return true if observation was successfully added to current overlays array, else false if array is full.
	 */
	public boolean addOverlay(long overlayKey, 
							  boolean isShowing, 
							  int color, 
							  DepictableDisplayProperties displayProperties, 
							  boolean isTool, 
							  ProductInfo productInfo, 
							  Marker marker,
							  long productMapKey,
							  int source)
	{
		// This is checked first so that the shift below can write index numOverlays without
		// running past the arrays.
		if(this.numOverlays >= this.maxOverlays)
		{
			Logger.logBug("Cannot add another overlay.", new Exception());
			return false;
		}
		
		// Tools are kept after all non-tools. The shift happens only when a non-tool arrives and
		// the last slot is a tool. Otherwise appending keeps the order, including when a tool is
		// added.
		int position = this.numOverlays;
		
		// Add the product such that overlay tools are always last
		if(!isTool && this.numOverlays > 0 && this.overlayIsTool[this.numOverlays - 1])
		{
			// Find the position of the first tool
			for(position = 0; position < this.numOverlays; position++)
				if(this.overlayIsTool[position])
					break;
			
			// Shift right to create room for new product
			for(int i = this.numOverlays; i > position; i--)
			{
				// Example: overlays [A, T], with tool T at index 1. Adding B finds position 1,
				// moves T to index 2, and bumps T's overlayOfTool entry from 1 to 2.
				this.overlay[i] = this.overlay[i - 1];
				this.overlayColors[i] = this.overlayColors[i - 1];
				this.overlayDisplayProperties[i] = this.overlayDisplayProperties[i - 1];
				this.overlayShowing[i] = this.overlayShowing[i - 1];	
				this.overlayIsTool[i] = this.overlayIsTool[i - 1];
				this.overlaySource[i] = this.overlaySource[i - 1];
			}
			
			// Every tool sits at or after position, so every registered tool index moves up by one
			// to follow the shift above.
			for(int toolID = 0; toolID < 3; toolID++)
				if(this.overlayOfTool[toolID] != -1)
					this.overlayOfTool[toolID]++;
		}
		
		this.overlay[position] = overlayKey;
		this.overlayDisplayProperties[position] = displayProperties;
		// The color must be a valid palette index. Tools are counted in colorsUsed too, and
		// removeOverlay decrements for any overlay, so the counts stay balanced.
		this.overlayColors[position] = color;
		
		// Update the histogram of which colors are being used
		this.colorsUsed[color]++;
		
		this.overlayShowing[position] = isShowing;
		this.overlayIsTool[position] = isTool;
		this.overlaySource[position] = source;
		
		// For a tool, the key is the tool ID itself, so it must be 0 to 2 or this write throws.
		if(isTool)
			this.overlayOfTool[(int)overlayKey] = position;
		
		// The product info may be absent, e.g. for overlay tools
		if(productInfo != null)
			productInfos.put(overlayKey, productInfo);
		
		if(marker != null)
			markers.put(overlayKey, marker);
		
		// Tool keys also go into productMapKeys and loadOrdering, even though productInfo may be
		// absent for them.
		this.productMapKeys.put(overlayKey, productMapKey);
		this.loadOrdering.add(overlayKey);
		
		this.numOverlays++;
		return true;
	}

	
	/**
	 * Removes specified observation from the current overlays array.
	 * @param overlayKey the overlay key.
	 * @return true if observation was successfully removed from the current overlays array, else false.
	 */
	public boolean removeOverlay(long overlayKey)
	{
		for(int i = 0; i < this.numOverlays; i++)
			if(this.overlay[i] == overlayKey)
			{
				if(this.overlayIsTool[i])
				{
					// Tool keys are tool IDs, so the key indexes overlayOfTool directly.
					this.overlayOfTool[(int) this.overlay[i]] = -1;
					
					if(this.activeTool == (int) this.overlay[i])
						this.activeTool = -1;
				}
				
				// Update the histogram of which colors are being used
				this.colorsUsed[this.overlayColors[i]]--;
				
				// Shift the later overlays left over the removed slot. A tool moved from j to j -
				// 1 gets its overlayOfTool entry updated to match.
				for(int j = i + 1; j < this.numOverlays; j++)
				{
					this.overlay[j - 1] = this.overlay[j];
					this.overlayColors[j - 1] = this.overlayColors[j];
					this.overlayDisplayProperties[j - 1] = this.overlayDisplayProperties[j];
					this.overlayShowing[j - 1] = this.overlayShowing[j];
					this.overlayIsTool[j - 1] = this.overlayIsTool[j];
					this.overlaySource[j - 1] = this.overlaySource[j];
					
					// Example: [A, T] with tool T at 1. Removing A moves T to 0 and changes its
					// entry from 1 to 0.
					if(this.overlayIsTool[j - 1])
					{
						for(int toolID = 0; toolID < 3; toolID++)
							if(this.overlayOfTool[toolID] == j)
							{
								this.overlayOfTool[toolID] = j - 1;
								break;
							}
					}
				}
				
				this.numOverlays--;
				productInfos.remove(overlayKey);
				markers.remove(overlayKey);
				productMapKeys.remove(overlayKey);
				
				// As in removeUnderlay, the long key binds to remove(Object), so it is removed by
				// value.
				this.loadOrdering.remove(overlayKey);	
				
				return true;
			}
				
		Logger.logBug("Could not find overlay " + overlayKey + " to remove.", new Exception());
		
		return false;
	}
	
	
	/** Removes all overlays. */
	public void removeAllOverlays()
	{
		for(int i = 0; i < 3; i++)
			this.overlayOfTool[i] = -1;
		
		// Every overlay is removed, so every color count returns to zero along with the tool
		// indices.
		for(int i = 0; i < colorsUsed.length; i++)
			colorsUsed[i] = 0;
		
		for(int i = 0; i < this.numOverlays; i++)
		{
			Long overlayKey = this.overlay[i];
			productInfos.remove(overlayKey);
			markers.remove(overlayKey);
			productMapKeys.remove(overlayKey);
			
			this.loadOrdering.remove(overlayKey);	
		}
			
		this.numOverlays = 0;
		// Tools are gone, so no tool can stay active.
		this.activeTool = -1;
	}
	
	
	/**
	 * Adds a map to the current maps array.
	 * @param mapKey the map key.
	 * @param color the color index.
	 * @param displayProperties the display properties for this map.
	 * @param mapInfo the map information.
	 * @return true if map was successfully added to current maps array, else false if array is full.
	 */
	public boolean addMap(long mapKey, 
						  int color, 
						  DepictableDisplayProperties displayProperties, 
						  ProductInfo mapInfo)
	{
		if(numMaps >= maxMaps)
		{
			Logger.logBug("Cannot add another map.", new Exception());
			return false;
		}
		
		// Maps are appended in the order added, with no reordering.
		map[numMaps] = mapKey;
		// New maps always start flagged as showing. allMapsShowing still gates them in mapShowing.
		mapShowing[numMaps] = true;
		mapColors[numMaps] = color;
		mapDisplayProperties[numMaps] = displayProperties;
		
		// mapInfo must be non-null, because Hashtable rejects null values. Maps use their own
		// table, apart from productInfos, and never enter loadOrdering or productMapKeys.
		mapInfos.put(mapKey, mapInfo);
		
		numMaps++;
		
		return true;
	}

	
	/**
	 * Removes specified observation from the current maps array.
	 * @param mapKey the map key.
	 * @return true if observation was successfully removed from the current maps array, else false.
	 */
	public boolean removeMap(long mapKey)
	{
		for(int i = 0; i < this.numMaps; i++)
			if(this.map[i] == mapKey)
			{
				// Shift the later maps left over the removed slot. The old last slot keeps a stale
				// copy beyond the count.
				for(int j = i + 1; j < this.numMaps; j++)
				{
					this.map[j - 1] = this.map[j];
					this.mapShowing[j - 1] = this.mapShowing[j];
					this.mapColors[j - 1] = this.mapColors[j];
					this.mapDisplayProperties[j - 1] = this.mapDisplayProperties[j];
				}
				
				this.numMaps--;
				mapInfos.remove(mapKey);
				return true;
			}
		
		Logger.logBug("Could not find map " + mapKey + " to remove.", new Exception());
		
		return false;
	}

	
	/** Removes all maps. */
	public void removeAllMaps()
	{
		// Only mapInfos and the count are reset. Array slots keep old values until addMap
		// overwrites them.
		this.mapInfos.clear();
		this.numMaps = 0;
	}
}
