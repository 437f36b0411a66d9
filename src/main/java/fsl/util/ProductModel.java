package fsl.util;

import java.io.Serializable;
import java.util.Arrays;

/**
* The ProductModel class identifies a product by its source, fields, planes and canonical scale,
* with optional specific information ("TSer" for a time series, "DataScale" for a product at its
* data scale, or a purpose) and URLs.  Whether the product is to be shown as an image and whether it
* is selected in a product list are kept along, but are not part of its identity.
**/
public class ProductModel implements Serializable {

    private String source;
    private String fields;
    private String planes;
    private int scale;
    private String specificInfo;
    private String[] urls;
    private boolean image = false;
    private boolean selected = true;

    /**
    * Constructs a ProductModel.
    *
    * @param source the source identifier.
    * @param fields the field identifier.
    * @param planes the planes, or null.
    * @param scale the canonical scale number.
    **/
    public ProductModel(String source, String fields, String planes, int scale) {
	this(source, fields, planes, scale, null, null);
    }

    /**
    * Constructs a ProductModel with specific information.
    *
    * @param source the source identifier.
    * @param fields the field identifier.
    * @param planes the planes, or null.
    * @param scale the canonical scale number.
    * @param specificInfo the specific information, or null.
    **/
    public ProductModel(String source, String fields, String planes, int scale, String specificInfo) {
	this(source, fields, planes, scale, specificInfo, null);
    }

    /**
    * Constructs a ProductModel with specific information and URLs.
    *
    * @param source the source identifier.
    * @param fields the field identifier.
    * @param planes the planes, or null.
    * @param scale the canonical scale number.
    * @param specificInfo the specific information, or null.
    * @param urls the URLs of the product, or null.
    **/
    public ProductModel(String source, String fields, String planes, int scale, String specificInfo,
	String[] urls) {
	this.source = source;
	this.fields = fields;
	this.planes = planes;
	this.scale = scale;
	this.specificInfo = specificInfo;
	this.urls = urls;
    }

    public String getSource() {
	return source;
    }

    public String getFields() {
	return fields;
    }

    public String getPlanes() {
	return planes;
    }

    public int getScale() {
	return scale;
    }

    public String getSpecificInfo() {
	return specificInfo;
    }

    public String[] getURLs() {
	return urls;
    }

    public boolean getImage() {
	return image;
    }

    public void setImage(boolean image) {
	this.image = image;
    }

    public boolean getSelected() {
	return selected;
    }

    public void setSelected(boolean selected) {
	this.selected = selected;
    }

    /**
    * Obtains the name of the product: source, fields, planes and specific information, as present.
    *
    * @return the name.
    **/
    public String getName() {
	StringBuffer buffer = new StringBuffer();
	String[] parts = {source, fields, planes, specificInfo};
	for (int i = 0; i < parts.length; i++) {
	    if ((parts[i] != null) && (parts[i].length() > 0)) {
		if (buffer.length() > 0) {
		    buffer.append(' ');
		}
		buffer.append(parts[i]);
	    }
	}
	return buffer.toString();
    }

    /**
    * Obtains the times (planes) of the product for a product list.
    *
    * @return the planes, or "" for the latest.
    **/
    public String getTimes() {
	return (planes == null) ? "" : planes;
    }

    /**
    * Obtains the inventory of the product for a product list; none is known on the client.
    *
    * @return "".
    **/
    public String getInventory() {
	return "";
    }

    public int hashCode() {
	return (source + " " + fields + " " + planes + " " + specificInfo).hashCode() + scale;
    }

    public boolean equals(Object o) {
	if (!(o instanceof ProductModel)) {
	    return false;
	}
	ProductModel other = (ProductModel) o;
	return equal(source, other.source) && equal(fields, other.fields) &&
	    equal(planes, other.planes) && (scale == other.scale) &&
	    equal(specificInfo, other.specificInfo) && Arrays.equals(urls, other.urls);
    }

    private static boolean equal(String a, String b) {
	return (a == null) ? (b == null) : a.equals(b);
    }
}
