package fsl.util;

import fsl.depict.DepictableTypeInfo;
import fsl.depict.IFFVisualInfo;
import fsl.depict.ProductVisualInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
* The ProductInfoManager class allows retrieval of the information associated with a product in the
* server holdings including the specifics of how the product may be specified. This class should be
* used in cases where this information is sought and cannot be derived from the model for the product.
*
* @see ProductModel
**/
public class ProductInfoManager {

    /**
    * The projection types.
    **/
    private static final String[] PROJECTION_TYPE_STRINGS = new String[] {"-", "P", "=", "X", "H",
	"S", "R", "T", "D"};

    /**
    * The compression types.
    **/
    private static final String[] COMPRESSION_TYPE_STRINGS = new String[] {"-", "RUN", "AVE",
	"GIF", "GZIP", "DIFF", "RUNZ", "AVEZ"};

    /**
    * Obtains the (integer) code for a projection type identified as a string.
    *
    * @param projectionTypeString the projection type as a string.
    *
    * @return the code for the projection type.
    **/
    private static int getProjectionType(String projectionTypeString) {
	for (int i = 0; i < PROJECTION_TYPE_STRINGS.length; i++) {
	    if (projectionTypeString.equals(PROJECTION_TYPE_STRINGS[i])) {
		return i;
	    }
	}
	// Unknown strings give ProductInfo.NONE. The argument must not be null, since equals is called
	// on it.
	return ProductInfo.NONE;
    }

    /**
    * Obtains the (integer) code for a compression type identified as a string.
    *
    * @param compressionTypeString the compression type as a string.
    *
    * @return the code for the compression type.
    **/
    private static int getCompressionType(String compressionTypeString) {
	for (int i = 0; i < COMPRESSION_TYPE_STRINGS.length; i++) {
	    if (compressionTypeString.equals(COMPRESSION_TYPE_STRINGS[i])) {
		return i;
	    }
	}
	// Unknown strings fall back to 0, the same code as "-". A null argument throws a
	// NullPointerException, and that includes a missing configuration value during static
	// initialization.
	return 0;
    }

    // compression types for grid graphics and images
    private static final int GRID_GRAPHIC_COMPRESSION = getCompressionType(Configurator.getConfigurator().get("GRIDGRAPHICCOMPRESSION"));
    private static final int GRID_IMAGE_COMPRESSION = getCompressionType(Configurator.getConfigurator().get("GRIDIMAGECOMPRESSION"));
    private static final String GRID_COLOR_TABLE = "GRID";
	
    // for grids when the model stipulates an image
    private static final long IMAGE_OFFSET = 2;

    // the characters used for cross-section suffixes in grid keys
    private static final char[] CROSS_SECTION_SUFFIXES = new char[] {'A', 'B', 'C', 'D', 'E', 'F',
	       'G', 'H', 'I', 'J'};
    // the offset multipliers for cross-section suffixes in grid keys
    private static final long CROSS_SECTION_KEY_BASE_OFFSET = 8192;
    private static final long[] CROSS_SECTION_KEY_OFFSET_MULTIPLIERS = new long[] {0, 1, 2, 3, 4,
	155, 156, 157, 158, 159};
    // the standard cross-sections defined by latitude and longitude
    private static final String[] CROSS_SECTION_LAT_LONG_STRINGS = new String[] {
	"20.0N", "22.5N", "25.0N", "27.5N", "30.0N", "32.5N", "35.0N", "37.5N",
	"40.0N", "42.5N", "45.0N", "47.5N", "50.0N", "52.5N", "55.0N", "57.5N",
	"128.0W", "124.0W", "120.0W", "116.0W", "112.0W", "108.0W", "104.0W",
	"100.0W", "96.0W", "92.0W", "88.0W", "84.0W", "80.0W", "76.0W", "72.0W",
	"68.0W"};
    // key offsets for those cross-sections (note using multiplier for "A") 
    private static final long[] CROSS_SECTION_LAT_LONG_KEY_OFFSETS =
	new long[] {172032, 163840, 180224, 188416, 196608, 204800, 212992, 221184,
	1654784, 1662976, 1671168, 1679360, 1687552, 1695744, 1703936, 1712128,
	229376, 237568, 245760, 253952, 262144, 270336, 278528, 286720, 1720320,
	1728512, 1736704, 1744896, 1753088, 1761280, 1769472, 1777664};
	    
    // the characters used for point suffixes in grid keys
    private static final char[] POINT_SUFFIXES = new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
	'I', 'J'};
    // the offset multipliers for point suffixes in grid keys
    private static final long POINT_KEY_BASE_OFFSET = 8192;
    private static final long[] POINT_KEY_OFFSET_MULTIPLIERS = new long[] {0, 10, 11, 12, 13, 70,
	71, 72, 73, 74};
    // the offset multipliers for points with soundings
    private static final long[] POINT_KEY_OFFSET_SOUNDING_MULTIPLIERS = new long[] {0, 7, 8, 9, 10,
	66, 67, 68, 69, 70};

    // the offset for other grids
    private static final long OTHER_KEY_BASE_OFFSET = - POINT_KEY_BASE_OFFSET;

    // small class for storing grid product parameters
    private class GridParams {
	// the key
	private long key;
	// the projection type
	private int projection;
	// the color table for images
	private String colorTable;

	/**
	* Constructs a GridParams instance with specified parameters.
	*
	* @param key the key.
	* @param projection the projection type.
	* @param colorTable the color table (for images).
	**/
	public GridParams(long key, int projection, String colorTable) {
	    this.key = key;
	    this.projection = projection;
	    this.colorTable = colorTable;
	}

	/**
	* Obtains the key.
	*
	* @return the key.
	**/
	public long getKey() {
	    return key;
	}

	/**
	* Obtains the projection type.
	*
	* @return the projection type.
	**/
	public int getProjection() {
	    return projection;
	}

	/**
	* Obtains the color table.
	*
	* @return the color table.
	**/
	public String getColorTable() {
	    return colorTable;
	}
    }

    // ProductInfoManager being instantiated
    private static ProductInfoManager productInfoManager = null;

    /**
    * Obtains the product info manager.
    *
    * @return the product info manager.
    **/
    public static synchronized ProductInfoManager getProductInfoManager() {
        // The constructor reads every key file, so this runs only once, under the class lock.
        if (productInfoManager == null) {
            productInfoManager = new ProductInfoManager();
        }
        return productInfoManager;
    }

    /**
    * Prints an error message. This is used for problems encountered while loading keys.
    *
    * @param file the file containing the error.
    * @param line the line number (starting counting at 0).
    * @param message the error message.
    **/
    private static void printErrorMessage(File file, int line, String message) {
	// The index passed in is 0-based, while the printed line number is 1-based.
	Logger.logProblem("file " + file + ", line " + (line + 1) + ": " + message);
    }

    // table mapping scale products to associated attributes
    private HashMap<String, Object> scaleProducts = new HashMap<String, Object>();
    // table for determining when entry in above is viable
    private HashMap<String, Object> scalesViable = new HashMap<String, Object>();
    // table mapping gridded products to associated attributes
    private HashMap<String, HashMap<String, GridParams>> gridProducts =
	new HashMap<String, HashMap<String, GridParams>>();

    // the delta for grids
    private long delta = 0;

    /**
    * Constructs a ProductInfoManager instance. This does what is needed to set up the singleton.
    **/
    private ProductInfoManager() {
        // generates the maps for contained information
	File scaleKeyFile = new File(System.getProperty("fxc.home", "../..") + "/fsl/data/keys/Scale.txt");
	ConfigTable scaleKeyFileTable = new ConfigTable(scaleKeyFile);
	// The number of products matching each scale product name
	HashMap<String, Integer> scaleProductCount = new HashMap<String, Integer>();
	int lineCount = scaleKeyFileTable.getLineCount();
	for (int i = 0; i < lineCount; i++) {
	    String[] line = scaleKeyFileTable.getLine(i);
	    if (line == null) {
		continue;
	    }
	    if (line.length != 9) {
		printErrorMessage(scaleKeyFile, i, "syntax error: should be " +
		    "\"key scales clientSupplied preprocessType projectionType compressionType depictableType " +
		    "visualParams name\".");
	    } else if ((line[8] == null) || (line[8].equals(""))) {
		printErrorMessage(scaleKeyFile, i, "name cannot be empty string.");
	    } else {
		// This count uses the same tests as the skip at the top of the second pass. If they drift
		// apart, the array sized from the count could be too small for the entries written into
		// it.
		Integer tally = scaleProductCount.get(line[8]);
		if (tally == null) {
		    scaleProductCount.put(line[8], 1);
		} else {
		    scaleProductCount.put(line[8], tally.intValue() + 1);
		}
	    }
	}

	// depictable type information
	DepictableTypeInfo depictableTypeInfo = DepictableTypeInfo.getDepictableTypeInfo();
	// depictable type identifiers
	Set depictablesSet = depictableTypeInfo.getIdentifiers();
	// The identifiers are copied into an array so that each line can search them.
	String[] depictables = new String[depictablesSet.size()];
	Iterator depictablesIterator = depictablesSet.iterator();
	int index = 0;
	while (depictablesIterator.hasNext()) {
	    depictables[index] = (String) depictablesIterator.next();
	    index++;
	}

	// now actually fill up the tables
	for (int i = 0; i < lineCount; i++) {
	    // the line
	    String[] line = scaleKeyFileTable.getLine(i);
	    if ((line == null) || (line.length != 9) || (line[8] == null) || line[8].equals("")) {
		continue;
	    }

	    // whether the value is good such that we can convert it to a number
	    boolean valueGood = true;
	    // the key
	    long key = 0;
	    try {
		key = Long.parseLong(line[0]);
		// Keys must be positive. Zero, negative and unparsable values are all rejected.
		if (key < 1) {
	            valueGood = false;
		}
	    } catch (Exception e) {
		valueGood = false;
	    }
	    if (!valueGood) {
		printErrorMessage(scaleKeyFile, i, "\"" + line[0] + "\" is not a valid depict key.");
		continue;
	    }

	    // the scales for the product
	    NumberSet scales = null;
	    try {
		scales = new NumberSet(line[1]);
	    } catch (IllegalArgumentException e) {
	        printErrorMessage(scaleKeyFile, i, "Illegal specifier of scales: must be either \"" +
		    "-" + "\" or else a string of tokens separated by " +
		    "commas, with each token consisting of either a nonnegative integer or else two " +
		    "nonnegative integers separated by a hyphen.");
		continue;
	    }
	    // whether the product is supplied by the client
	    boolean clientSupplied = (line[2].equals("y")) ? true : false;
	    boolean preprocessed = (line[3].equals("y")) ? true : false;
	    // projection and compression type
	    int projectionType = getProjectionType(line[4]);
	    int compressionType = getCompressionType(line[5]);

	    // whether the depictable type is valid
	    boolean validDepictableType = false;
	    // the depictable type
	    String depictable;
	    for (int k = 0; k < depictables.length; k++) {
	        if (depictables[k].equals(line[6])) {
		    validDepictableType = true;
		    break;
	        }
	    }
	    if (validDepictableType) {
	        depictable = line[6];
	    } else {
	        printErrorMessage(scaleKeyFile, i, "Undefined depictable type specifier \"" + line[6] + "\".");
		continue;
	    }

	    // whether we create a new product
	    boolean createProduct = true;
	    // get the visual information
	    Class vic = depictableTypeInfo.getVisualInfoClass(line[6]);
	    String visualParams = line[7];
	    ProductVisualInfo pvi = null;
	    // A depictable type with no visual info class still creates the product, with null visual
	    // info.
	    if (vic != null) {
		try {
		    pvi = ProductVisualInfo.createProductVisualInfo(vic, visualParams);
		} catch (Exception e) {
		    createProduct = false;
		    printErrorMessage(scaleKeyFile, i, e.getMessage());
		    
		}
	    }
	    if (!createProduct) {
		continue;
	    }
	    // the product information
	    ProductInfo productInfo = new ProductInfo(key, clientSupplied, preprocessed,
	        compressionType, projectionType, depictable, pvi, null);

	    // the number of scale products with the same name
	    int count = scaleProductCount.get(line[8]);
	    // A name that appears on several lines gets parallel arrays of infos and scale sets. The
	    // count includes lines later rejected, so trailing slots may stay null.
	    // getScaleProductInfo tells the two storage forms apart with instanceof.
	    if (count > 1) {
		// the scale products
		ProductInfo[] pi = (ProductInfo[]) scaleProducts.get(line[8]);
		// the scales when valid
		NumberSet[] ns = (NumberSet[]) scalesViable.get(line[8]);
		if (pi == null) {
		    pi = new ProductInfo[count];
		    scaleProducts.put(line[8], pi);
		    ns = new NumberSet[count];
		    scalesViable.put(line[8], ns);
		}
		// the index in the arrays the entry should go
		int indx = 0;
		// Slots fill in file order, so for overlapping scales the earlier line wins at lookup.
		while (pi[indx] != null) {
		    indx++;
		}
		pi[indx] = productInfo;
		ns[indx] = scales;
	    } else {
	        scaleProducts.put(line[8], productInfo);
		scalesViable.put(line[8], scales);
	    }
	}
	// free up memory
	scaleProductCount.clear();

	// product providing data sources
	ProductSources sources = ProductSources.getSources("Sources");
	// sources of grids
	String[] gridSources = sources.getSourceNames();
	// number of canonical scales
	int scaleCount = LocalizationInfo.getTotalNumberOfCanonicalScales();
	// now loop through sources and scales
	for (int i = 0; i < gridSources.length; i++) {
	    // j == -1 loads the general file "<source>.txt". Values from 0 load the per-scale files
	    // "<source><scale>.txt" that getGridProductParams tries first.
	    for (int j = -1; j < scaleCount; j++) {
		// the key lookup file name
		String name = gridSources[i] + ((j == -1) ? "" : Integer.toString(j));
		// the key file
		File file = new File(System.getProperty("fxc.home", "../..") +
		    "/fsl/data/keys/" + name + ".txt");
		if (!file.exists()) {
		    continue;
		}
		// the key table
	    	ConfigTable table = new ConfigTable(file);
		// local table for the file as the pair is turned into a product name
		HashMap<String, GridParams> thisProducts = new HashMap<String, GridParams>();
		// the number of rows in the table
		int rowCount = table.getLineCount();
		for (int k = 0; k < rowCount; k++) {
		    String[] line = table.getLine(k);
		    // ignore bad lines
		    if (line == null) {
			continue;
		    }
		    if ((line.length < 3) || (line.length > 4)) {
			printErrorMessage(file, k, "syntax error: should be \"key " +
			    "projectionType name ?colorTable?\".");
		    } else if ((line[2] == null) || (line[2].equals(""))) {
			printErrorMessage(file, k, "name cannot be empty string.");
		    } else {
		        // whether the value is good such that we can convert it to a number
		        boolean valueGood = true;
		        // the key
		        long key = 0;
		        try {
			    key = Long.parseLong(line[0]);
			    if (key < 1) {
		                valueGood = false;
			    }
		        } catch (Exception e) {
			    valueGood = false;
		        }
		        // handle bad value
		        if (!valueGood) {
			    printErrorMessage(file, k, "\"" + line[0] + "\" is not a " +
			        "valid depict key.");
		            continue;
		        }
		        // the projection type
		        int projectionType = getProjectionType(line[1]);
			// store the value
			thisProducts.put(new String(line[2]), new GridParams(key, projectionType,
			    (line.length == 4) ? line[3] : GRID_COLOR_TABLE));
		    }
		}
	        // The map is stored whenever the file exists, even if no line was valid. An empty
	        // scale-specific table still takes precedence over the general one at lookup.
	        gridProducts.put(name, thisProducts);
	    }
	}
    }

    /**
    * Determine whether a specified product is available (or yet to be generated).
    *
    * @param productModel the specification, in terms of a model, of the product.
    *
    * @return whether such a product is available on the servers.
    **/
    public boolean doesProductExist(ProductModel productModel) {
	// Only the source "Scale" uses the scale tables. Every other source is treated as a grid.
	if (productModel.getSource().equals("Scale")) { // Hardcoded Scale
	    return (getScaleProductInfo(productModel) != null);
	} else {
	    return (getGridProductParams(productModel) != null);
	}
    }

    /**
    * Obtain product info for a specified product.
    *
    * @param productModel the specification, in terms of a model, of the product.
    *
    * @return the product info for the specified product.
    **/
    public ProductInfo getProductInfo(ProductModel productModel) {
	if (productModel.getSource().equals("Scale")) { // Hardcoded Scale
	    ProductInfo result = getScaleProductInfo(productModel);
	    if (result == null) {
		return null;
	    }
	    int projectionType = result.getProjection();
	    // Only plan-view products switch to data-centered, and only for "DataScale".
	    if ((projectionType == ProductInfo.PLAN_VIEW) &&
		(productModel.getSpecificInfo() != null) &&
		(productModel.getSpecificInfo().equals("DataScale"))) {
		projectionType = ProductInfo.DATA_CENTERED;
	    }
	    if (result.isPreprocessed()) {
		URLocator urLocator = URLocator.getURLocator();
	        return new PreprocessedProductInfo(result.getDepictKey(), result.isClientSupplied(),
		    result.getCompression(), projectionType, result.getDepictableType(),
		    result.getVisualInfo(), productModel, urLocator.get(result.getDepictKey()),
		    urLocator.isFromURL(result.getDepictKey()),
		    urLocator.getProcessingCommands(result.getDepictKey()),
	    	    urLocator.getProcessed(result.getDepictKey()),
		    urLocator.getFormatting(result.getDepictKey()));
	    } else if (result.isClientSupplied()) {
		// URLs of the scale product (when either the file itself or image/GIS
		// representation)
		boolean fromURL = true;
		// URLs from the model take precedence, and fromURL stays true for them. The locator is
		// consulted only when the model gives none.
		String[] urls = productModel.getURLs();
		if (urls == null) {
		    urls = URLocator.getURLocator().get(result.getDepictKey());
		    fromURL = URLocator.getURLocator().isFromURL(result.getDepictKey());
		}
	        return new URLProductInfo(result.getDepictKey(), result.isClientSupplied(), false,
		    result.getCompression(), projectionType, result.getDepictableType(),
		    result.getVisualInfo(), productModel, urls, fromURL);
	    } else {
	        return new ProductInfo(result.getDepictKey(), result.isClientSupplied(), false,
		    result.getCompression(), projectionType, result.getDepictableType(),
		    result.getVisualInfo(), productModel);
	    }
	} else {
	    // the grid product params
	    GridParams params = getGridProductParams(productModel);
	    if (params == null) {
		return null;
	    }
            // visual information
	    Object ivi = null;
	    // whether the product is client-supplied
	    boolean clientSupplied = false;
	    // depictable type
	    String depictableType = null;
            if (productModel.getImage()) {
		depictableType = ProductInfo.IFF;
		ivi = new IFFVisualInfo("-" + "," + params.getColorTable());
	    } else {
		depictableType = ProductInfo.DGM;
	    }
	    int projectionType = params.getProjection();
	    if ((projectionType == ProductInfo.PLAN_VIEW) &&
	        (productModel.getSpecificInfo() != null) &&
	        (productModel.getSpecificInfo().equals("DataScale"))) {
	        projectionType = ProductInfo.DATA_CENTERED;
	    }
	    return new ProductInfo(params.getKey() + delta, clientSupplied, false,
	        (productModel.getImage()) ? GRID_IMAGE_COMPRESSION : GRID_GRAPHIC_COMPRESSION,
		projectionType, depictableType, (ProductVisualInfo) ivi, productModel);
	}
    }

    /**
    * Obtains the scale product info for a suitable scale product given some information specified
    * in a product model.
    *
    * @param productModel the product model.
    *
    * @return the product info for the scale product.
    **/
    private ProductInfo getScaleProductInfo(ProductModel productModel) {
        Object result = scaleProducts.get(productModel.getFields());
	if (result == null) {
	    return null;
	}
	if (result instanceof ProductInfo) {
	    // scalesViable always holds a NumberSet under every name stored in scaleProducts, because
	    // both maps are filled together.
	    if (((NumberSet) scalesViable.get(productModel.getFields())).isMember(productModel.getScale())) {
		return (ProductInfo) result;
	    } else {
		return null;
	    }
	} else {
	    ProductInfo[] pi = (ProductInfo[]) result;
	    NumberSet[] ns = (NumberSet[]) scalesViable.get(productModel.getFields());
	    for (int i = 0; i < pi.length; i++) {
		// Null slots come from lines that were counted but rejected.
		if ((ns[i] != null) && ns[i].isMember(productModel.getScale())) {
		    return pi[i];
		}
	    }
	    return null;
	}
    }

    /**
    * Obtains the grid key and projection and depictable type and related data for a suitable
    * grid given some information specified in a product model.
    *
    * @param productModel the product model.
    *
    * @return the product info for the grid product (null if the specification does not match any
    *         key table entry).
    **/
    private GridParams getGridProductParams(ProductModel productModel) {
	// delta is an instance field on the shared singleton. It is reset here and read back by
	// getProductInfo when it builds the key, so that read must follow this call directly. Every
	// path below either sets it or leaves it at 0.
	delta = 0;
	// the source of the product
	String source = productModel.getSource();
	// check for a scale specific table, othewise look for general table for the source
	HashMap<String, GridParams> keyTable = gridProducts.get(source + productModel.getScale());
	if (keyTable == null) {
	    keyTable = gridProducts.get(source);
	}
	if (keyTable == null) {
	    return null;
	}

	// the look-up name, planes may be incorrectly specified, need to check
	String lookup = productModel.getPlanes();

	// potential product parameters -- note key and projection type set in this method but
	// visual information is generated above
	GridParams params = null;
	if (lookup == null) {
	    params = keyTable.get(productModel.getFields());
	    if (params == null) { 
	        return null;
	    }
	} else if ((lookup.length() >= 5) && lookup.substring(lookup.length() - 5).startsWith("Line")) {
	    // cross section
	    char suffix = lookup.charAt(lookup.length() - 1);
	    int index;
	    for (index = 0; index < CROSS_SECTION_SUFFIXES.length; index++) {
		if (suffix == CROSS_SECTION_SUFFIXES[index]) {
		    break;
		}
	    }
	    if (index == CROSS_SECTION_SUFFIXES.length) {
		return null;
	    }
	    // Every "Line?" name maps onto the "LineA" entry plus an offset. "LineC" gives 8192 * 2 =
	    // 16384, and "LineF" gives 8192 * 155 = 1269760. Any suffix outside A to J has no product.
	    delta = CROSS_SECTION_KEY_BASE_OFFSET * CROSS_SECTION_KEY_OFFSET_MULTIPLIERS[index];
	    lookup = "LineA";
	} else {
	    // check if a name of a cross-section defined by latitude and longitude is provided
	    int index = 0;
	    while ((index < CROSS_SECTION_LAT_LONG_STRINGS.length) &&
		!CROSS_SECTION_LAT_LONG_STRINGS[index].equals(lookup)) {
		index++;
	    }
	    if (index < CROSS_SECTION_LAT_LONG_STRINGS.length) {
		// These offsets are already full key offsets, so no multiplier is applied. The name must
		// match exactly, such as "32.5N".
		delta = CROSS_SECTION_LAT_LONG_KEY_OFFSETS[index];
		lookup = "LineA";
	    } else if ((lookup.length() >= 2) &&
		(lookup.substring(lookup.length() - 2).equalsIgnoreCase("MB"))) {
		if (lookup.indexOf('-') == -1) {
		    try {
		        // A level that does not parse as a number, such as "xMB", falls back to the
		        // "Surface" entry with no offset.
		        delta = Long.parseLong(lookup.substring(0, lookup.length() - 2));
			// Each 25 mb step away from 500 moves the key by one base offset of 8192, with integer
			// division truncating toward zero. "700MB" gives (500 - 700) / 25 = -8, times -8192,
			// so 65536. "250MB" gives 10 * -8192 = -81920. "510MB" gives 0. The table then only
			// needs the "500MB" entry.
			delta = ((500 - delta) / 25) * - CROSS_SECTION_KEY_BASE_OFFSET;
			lookup = "500MB";
		    } catch (Exception e) {
			delta = 0;
			lookup = "Surface";
		    }
		} else {
		    // Hyphenated names, such as layers, get no offset and are looked up by their
		    // upper-cased name.
		    lookup = lookup.toUpperCase();
		}
	    } else if (lookup.startsWith("point")) {
		// A plane of just "point" ends in 't', which matches no suffix and yields null.
		char suffix = lookup.charAt(lookup.length() - 1);
		int indx = 0;
		while ((indx < POINT_SUFFIXES.length) && (suffix != POINT_SUFFIXES[indx])) {
		    indx++;
		}
		if (indx == POINT_SUFFIXES.length) {
		    return null;
		}
	        if (productModel.getFields().equals("Sounding")) {
		    // Soundings use their own multiplier set. For "pointC", that gives 8192 * 8 = 65536
		    // instead of 8192 * 11 = 90112.
		    delta = POINT_KEY_BASE_OFFSET * POINT_KEY_OFFSET_SOUNDING_MULTIPLIERS[indx];
		} else {
		    delta = POINT_KEY_BASE_OFFSET * POINT_KEY_OFFSET_MULTIPLIERS[indx];
		}
		lookup = "pointA";
	    }
	}
	if (productModel.getImage()) {
	    // The image offset is added after any plane offset, including when no planes are given. An
	    // image's key is therefore its graphic key + 2 + the plane offset.
	    delta += IMAGE_OFFSET;
	}
	if (params == null) {
	    // The table key is "<plane> <fields>" plus " <specificInfo>" when present. "DataScale" is
	    // left out because it only changes the projection. Planes not matched above, such as
	    // "Surface", are used as given.
	    params = keyTable.get(lookup + " " + productModel.getFields() +
	        ((productModel.getSpecificInfo() == null) ||
		productModel.getSpecificInfo().equals("DataScale") ?
		"" : " " + productModel.getSpecificInfo()));
	}
	return params;
    }
}
