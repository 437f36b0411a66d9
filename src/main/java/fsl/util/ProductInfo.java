package fsl.util;

import fsl.depict.ProductVisualInfo;

import java.io.Serializable;

/**
* The ProductInfo class represents information about a depictable product.
**/
public class ProductInfo implements Serializable, Cloneable {

    /**
    * Constants representing the possible projection types.
    **/
    public static final int NONE = 0;
    public static final int PLAN_VIEW = 1;
    public static final int DATA_CENTERED = 2;
    public static final int CROSS_SECTION = 3;
    public static final int TIME_HEIGHT = 4;
    public static final int TIME_SERIES = 5;
    public static final int PROFILER = 6;
    public static final int SKEW_T = 7;
    public static final int DYNAMIC_PROFILER = 8;

    /**
    * Identifiers for depictable type.
    **/
    public static final String DGM = "DGM";
    public static final String IFF = "IFF";

    public static final String MAPPED_IMAGE = "M_IMAGE";
    public static final String UNMAPPED_IMAGE = "U_IMAGE";
    public static final String GIS = "GIS";

    // the unique identifier for the product
    protected long depictKey;
    // whether the product is supplied by the client
    protected boolean clientSupplied;
    // whether the product is preprocessed
    protected boolean preprocessed;
    // type of compression for the product data
    protected int compression;
    // type of projection for product display
    protected int projection;
    // (identifier for) depictable type
    protected String depictType;
    // visual information for the product
    protected ProductVisualInfo visualInfo;
    // identifying model for the product
    protected ProductModel productModel;

    /**
    * Constructs a ProductInfo instance for a product with specified data key, depictable type
    * and model.
    *
    * @param depictKey the identifier for the product.
    * @param clientSupplied whether the product is supplied by the client.
    * @param preprocessed if the product is a preprocessed data file.
    * @param compression the type of compression for the product data.
    * @param projection the type of projection for product display.
    * @param depictType the identifier for the depictable type.
    * @param visualInfo the visual information for the product.
    * @param productModel the model for the product.
    **/
    public ProductInfo(long depictKey, boolean clientSupplied, boolean preprocessed,
        int compression, int projection, String depictType, ProductVisualInfo visualInfo,
	ProductModel productModel) {
        this.depictKey = depictKey;
        this.clientSupplied = clientSupplied;
	this.preprocessed = preprocessed;
        this.compression = compression;
        this.projection = projection;
        this.depictType = depictType;
	this.visualInfo = visualInfo;
        this.productModel = productModel;
    }

    /**
    * Returns the hash code for the ProductInfo object.
    *
    * @return the hash code.
    **/
    public int hashCode() {
	return (int) (depictKey % Integer.MAX_VALUE);
    }

    /**
    * Compares a ProductInfo instance to this one for equality.
    *
    * @param o the instance to compare to this one.
    *
    * @return whether the two instances are equal.
    **/
    public boolean equals(Object o) {
	return (depictKey == ((ProductInfo) o).depictKey) &&
	    (clientSupplied == ((ProductInfo) o).clientSupplied) &&
	    (compression == ((ProductInfo) o).compression) &&
	    (projection == ((ProductInfo) o).projection) &&
	    depictType.equals(((ProductInfo) o).depictType) &&
	    (((visualInfo == null) && (((ProductInfo) o).visualInfo == null)) ||
	        ((visualInfo != null) && (((ProductInfo) o).visualInfo != null) &&
		    visualInfo.equals(((ProductInfo) o).visualInfo))) &&
	    (((productModel == null) && (((ProductInfo) o).productModel == null)) ||
		((productModel != null) && (((ProductInfo) o).productModel != null) &&
		    productModel.equals(((ProductInfo) o).productModel)));
    }

    /**
    * Obtains the data key for the product.
    * 
    * @return the key.
    **/
    public long getDepictKey() {
        return depictKey;
    }

    /**
    * Returns whether the product is supplied by the client.
    *
    * @return whether the product is supplied by the client.
    **/
    public boolean isClientSupplied() {
	return clientSupplied;
    }

    /**
    * Returns whether the product is preprocessed data.
    *
    * @return whether the product is preprocessed data.
    **/
    public boolean isPreprocessed() {
	return preprocessed;
    }

    /**
    * Returns the compression type for this product.
    *
    * @return the compression type for this element.
    **/
    public int getCompression() {
        return compression;
    }

    /**
    * Obtains the projection type of this product.
    *
    * @return the projection type.
    **/
    public int getProjection() {
	return projection;
    }

    /**
    * Returns the identifier for the depictable type for this product.
    * 
    * @return the identifier for the depictable type.
    **/
    public String getDepictableType() {
        return depictType;
    }

    /**
    * Returns the visual information for this product.
    *
    * @return the visual information for this product.
    **/
    public ProductVisualInfo getVisualInfo() {
	return visualInfo;
    }

    /**
    * Obtains the model for the product.
    *
    * @return the model.
    **/
    public ProductModel getProductModel() {
	return productModel;
    }
}
