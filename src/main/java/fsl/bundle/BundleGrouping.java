package fsl.bundle;

import fsl.util.Logger;

import java.io.Serializable;
import java.util.Objects;
import java.util.Vector;

/**
 * An object that knows how to take actions with or about a set of 
 * Bundles. This includes adding one, replacing one, removing one, 
 * and telling how many it manages.
 *
 */
public class BundleGrouping implements Serializable, Cloneable {

    // The name that refers to this set of bundles
    private String name;
    // The set of bundles
    private Vector<Bundle> bundles;

    /**
     * Creates a grouping
     */
    public BundleGrouping() {
        name = null;
        bundles = new Vector<Bundle>();
    }

    /**
     * returns whether this grouping is equal to another
     * @param o The object to be compared to
     * @return true if they are equal, false otherwise
     */
    public boolean equals(Object o) {
        return o instanceof BundleGrouping && Objects.equals(name, ((BundleGrouping)o).name) && bundles.equals(((BundleGrouping)o).bundles);
    }

    /**
     * Generates a hashCode for this grouping
     * @return the hashCode
     */
    public int hashCode() {
        return (int)(((long)Objects.hashCode(name) + (long)bundles.hashCode()) % (long)Integer.MAX_VALUE);
    }

    /**
     * Creates a copy of this object.
     * @return the copy
     */
    public Object clone() {
    	BundleGrouping bg = null;
    	try {
    		bg = (BundleGrouping)super.clone();
            bg.name = name;
            // The vector is copied, but not the Bundles inside it.
            bg.bundles = new Vector<Bundle>(bundles);
    	} catch (Exception e) {
    		Logger.logBug("Clone error.", e);
    	}
    	return bg;
    }

    /**
     * Retrieve the name of this bundle grouping
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of this bundle grouping.
     * @param name The new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the number of Bundles managed
     * @return The number
     */
    public int numBundles() {
        return bundles.size();
    }

    /**
     * Get the given object
     * @param i the number of the object in order
     * @return the object
     */
    public Bundle getBundle(int i) {
        return bundles.elementAt(i);
    }

    /**
     * Add the given object
     * @param spo the object
     */
    public void addBundle(Bundle spo) {
        bundles.addElement(spo);
    }

    /**
     * Insert the given object
     * @param spo the object
     * @param pos the location to insert it
     */
    public void insertBundle(Bundle spo, int pos) {
        bundles.insertElementAt(spo, pos);
    }

    /**
     * Replace the object at a given position with another given object
     * @param spo The new object
     * @param i The number of the one to be replaced
     */
    public void replaceBundle(Bundle spo, int i) {
        bundles.setElementAt(spo, i);
    }

    /**
     * Remove the object at a given position
     * @param i the position
     */
    public void removeBundle(int i) {
        bundles.removeElementAt(i);
    }
}
