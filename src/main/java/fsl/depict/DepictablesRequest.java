package fsl.depict;

import fsl.broadcast.BroadcastItem;
import fsl.main.MainManager;
import fsl.tools.Marker;
import fsl.util.Logger;
import fsl.util.ProductInfo;

/**
 * Bundle of depictables from a particular source specified by a product key
 * for a particular time step.
 */
public class DepictablesRequest implements BroadcastItem {

    /**
     * Broadcast type for when full depictables are being used.
     */
    public static final int DEPICTABLE_CHANGE = 1;

    /**
     * Broadcast type for an error occurring during fulfillment.
     */
    public static final int DEPICTABLE_ERROR = 2;

    /**
     * Broadcast type for toggling a product marker.
     */
    public static final int TOGGLE_PRODUCT = 3;

    /**
     * Flag indicating that a request is being sent to a single client.
     */
    public static final int SINGLE_CLIENT = 0;

    /**
     * Flag indicating that a request is being sent to any free ProductManager
     * in the system to fulfill.
     */
    public static final int ANY_CLIENT = 1;

    /**
     * Flag indicating that a request is being sent to the server to process.
     */
    public static final int SERVER = 2;

    /**
     * Flag indicating that a request is being sent to the server to process
     * from a URL.
     */
    public static final int SERVER_FROM_URL = 3;

    /**
     * Identifies the product to which this set of depictables belongs.
     */
    protected long key, mapKey;

    /**
     * Whether a single map depictable is enough for this request.
     */
    protected boolean onlyOneMap;

    /**
     * Who will actually fulfill this request.
     */
    protected int fulfiller = SERVER;

    /**
     * Indicates whether to display the product in the product window.
     */
    protected boolean visible = true;

    /**
     * Information about the product from which these depictables are derived.
     */
    protected ProductInfo info;

    /**
     * Marker recording information about the members of the product.
     */
    protected Marker marker;

    /**
     * The time step to which this bundle applies.
     */
    protected int time;

    /**
     * The number of product depictables.
     */
    protected int numDepictables;

    /**
     * The product depictables. The array size indicates the required number
     * of depictables. But any "empty" slots have yet to be filled;
     */
    protected Depictable[] depictables;

    /**
     * The number of map depictables.
     */
    protected int numMapDepictables;

    /**
     * The map-based versions of the product depictables, in case there is a separate
     * layer containing mappable versions of the data.
     */
    protected Depictable[] mapDepictables;

    /**
     * A flag indicating whether an error occurred trying to get full data
     * from the client corresponding to the depictables in this bundle.
     */
    protected boolean fulfillmentError;


    /**
     * Constructor.
     *
     * @param key Identifies the originating product.
     */
    public DepictablesRequest(
            long key,
            long mapKey,
            boolean onlyOneMap,
            int fulfiller,
            boolean visible,
            ProductInfo info,
            Marker marker,
            boolean needMaps,
            int time,
            int size) {

        this.key = key;
        this.mapKey = mapKey;
        this.onlyOneMap = onlyOneMap;
        this.fulfiller = fulfiller;
        this.visible = visible;
        this.info = info;
        this.marker = marker;
        this.time = time;
        // Every slot starts empty and both counts start at zero, so the request is incomplete
        // until createModifiedCopy fills it.
        depictables = new Depictable[size];
        // Without this array, needMaps reports false and map depictables are neither required nor
        // counted.
        if (needMaps) {
           mapDepictables = new Depictable[size];
        }
    }


    /**
     * Full constructor.
     *
     * @param key Identifies the originating product.
     */
    public DepictablesRequest(
            long key,
            Depictable[] depictables,
            Depictable[] mapDepictables) {

        this.key = key;
        this.depictables = depictables;
        this.mapDepictables = mapDepictables;
        // The counts include only non-null entries, so an array with empty slots is not yet
        // complete. Info and marker stay null and the fulfiller stays SERVER.
        if (depictables != null) {
            numDepictables = 0;
            for (int i = 0; i < depictables.length; i++) {
                if (depictables[i] != null) {
                    numDepictables++;
                }
            }
        } else {
            numDepictables = 0;
        }
        if (this.mapDepictables != null) {
            numMapDepictables = 0;
            for (int i = 0; i < this.mapDepictables.length; i++) {
                if (this.mapDepictables[i] != null) {
                    numMapDepictables++;
                }
            }
        } else {
            numMapDepictables = 0;
        }
    }


    /**
     * Another full constructor.
     *
     * @param key Identifies the originating product.
     */
    public DepictablesRequest(
            long key,
            long mapKey,
            Depictable[] depictables,
            Depictable[] mapDepictables) {

        this.key = key;
        this.mapKey = mapKey;
        this.depictables = depictables;
        this.mapDepictables = mapDepictables;
        if (depictables != null) {
            numDepictables = 0;
            for (int i = 0; i < depictables.length; i++) {
                if (depictables[i] != null) {
                    numDepictables++;
                }
            }
        } else {
            numDepictables = 0;
        }
        if (this.mapDepictables != null) {
            numMapDepictables = 0;
            for (int i = 0; i < this.mapDepictables.length; i++) {
                if (this.mapDepictables[i] != null) {
                    numMapDepictables++;
                }
            }
        } else {
            numMapDepictables = 0;
        }
    }


    /**
     * Constructor only for cases when there is a fulfillment error.
     *
     * @param key Identifies the originating product.
     */
    public DepictablesRequest(long key) {
        // No arrays are created, so getLength gives 0. The error flag is set later by
        // createModifiedCopy with DEPICTABLE_ERROR.
        this.key = key;
    }


    /**
     * Constructor only for cases when the visibility is being toggled.
     *
     * @param key Identifies the originating product.
     */
    public DepictablesRequest(long key, boolean visible) {
        this.key = key;
        // Used only to carry visibility for TOGGLE_PRODUCT; every other field keeps its default.
        this.visible = visible;
    }


    /**
     * Determines equality with other objects with the new definition
     * determined by key.
     *
     * @return whether equal.
     */
    public boolean equals(Object o) {
        // Only the key is compared, so requests for different time steps or with different
        // contents are equal.
        return (o instanceof DepictablesRequest) && key == ((DepictablesRequest)o).key;
    }


    /**
     * Gives a hash code for the object.
     *
     * @return the code.
     */
    public int hashCode() {
        // The remainder brings the long sum into int range before the cast; a negative key still
        // gives a negative code.
        return (int) ((key + (depictables == null ? 0 : depictables.length)) % Integer.MAX_VALUE);
    }


    /**
     * Copies the data in this object into a separate instance.
     *
     * @return the copy.
     */
    public Object clone() {
        DepictablesRequest result = null;
        try {
            result = (DepictablesRequest) super.clone();
            result.key = key;
            result.mapKey = mapKey;
            result.onlyOneMap = onlyOneMap;
            result.fulfiller = fulfiller;
            result.visible = visible;
            result.info = info;
            if (marker == null) {
                result.marker = null;
            } else {
                // The marker is cloned but info is shared between the copies.
                result.marker = (Marker) marker.clone();
            }
            result.time = time;
            result.numDepictables = numDepictables;
            if (depictables == null) {
                result.depictables = null;
            } else {
                // New arrays are made so slots can be filled in the copy without touching the
                // original, but the depictables in them are shared.
                result.depictables = new Depictable[depictables.length];
                for (int i = 0; i < depictables.length; i++) {
                    if (depictables[i] != null) {
                        result.depictables[i] = depictables[i];
                    }
                }
            }
            result.numMapDepictables = numMapDepictables;
            if (mapDepictables == null) {
                result.mapDepictables = null;
            } else {
                result.mapDepictables = new Depictable[mapDepictables.length];
                for (int i = 0; i < mapDepictables.length; i++) {
                    if (mapDepictables[i] != null) {
                        result.mapDepictables[i] = mapDepictables[i];
                    }
                }
            }
            result.fulfillmentError = fulfillmentError;
        } catch (Exception e) {
            // If cloning fails, the error is logged and null is returned.
            Logger.logBug("Error.", e);
        }
        return result;
    }


    /**
     * Creates a version of this object modified based on a
     * previous version.
     *
     * @param oldItem Previous version of this object (assumed to belong
     * to the same class and to have the same broadcastID.
     * @param broadcastIndex Identifies the data to be used
     * for the broadcast.
     *
     * @return the modified object, or null if not able
     * to make a modified copy.
     */
    public BroadcastItem createModifiedCopy(BroadcastItem oldItem, int broadcastIndex) {
        DepictablesRequest result;
        if (!(oldItem instanceof DepictablesRequest)) return null;
        if (broadcastIndex == DEPICTABLE_ERROR) {
           result = (DepictablesRequest) clone();
           // Only the error flag changes; the contents of oldItem are not used.
           result.fulfillmentError = true;
           return result;
        }
        if (broadcastIndex == DEPICTABLE_CHANGE) {
           result = (DepictablesRequest) clone();
           DepictablesRequest request = (DepictablesRequest) oldItem;
           if (result.depictables != null && request.depictables != null) {
              // Only the index range shared by both arrays is merged. Non-null entries from
              // oldItem overwrite this request's entries, and a count rises only when an empty
              // slot is filled, so refilling a slot is not counted twice.
              for (int i = 0; i < result.depictables.length && i < request.depictables.length; i++) {
                 if (request.depictables[i] != null) {
                    if (result.depictables[i] == null) {
                       result.numDepictables++;
                    }
                    result.depictables[i] = request.depictables[i];
                 }
              }
           }
           if (result.mapDepictables != null && request.mapDepictables != null) {
              for (int i = 0; i < result.mapDepictables.length && i < request.mapDepictables.length; i++) {
                 if (request.mapDepictables[i] != null) {
                    if (result.mapDepictables[i] == null) {
                       result.numMapDepictables++;
                    }
                    result.mapDepictables[i] = request.mapDepictables[i];
                 }
              }
           }
           return result;
        }
        if (broadcastIndex == TOGGLE_PRODUCT) {
           result = (DepictablesRequest) clone();
           // Visibility comes from oldItem and everything else comes from this request.
           result.visible = ((DepictablesRequest) oldItem).visible;
           return result;
        }
        // Any other broadcast index gives no modified copy.
        return null;
    }


    /**
     * Creates a shallow copy of the object. This method exists so that any
     * internal data associated with the old object can be excluded
     * from the new object. Until createModifiedCopy is called, the new
     * object should be assumed to be a placeholder.
     *
     * @return the shallow copy.
     */
    public BroadcastItem createShadowCopy() {
        try {
            // The placeholder has empty arrays of the current length, zero counts and no error
            // flag. A map array exists only if this request has one, and the marker is cloned so
            // the two copies do not share it.
            return new DepictablesRequest(
                    key, mapKey, onlyOneMap, fulfiller, visible, info, marker == null ? null : (Marker)marker.clone(), mapDepictables != null, time, getLength());
        } catch (Throwable t) {
            // Clone failures are rethrown unchanged, without being wrapped.
            throw sneakyThrow(t);
        }
    }


    /**
     * Breaks up the object into components such that
     * every component is not greater than the original
     * object in the strength ordering on broadcast items.
     * Note that components should be considered immutable
     * by consuming classes.
     *
     *
     * @return the components plus an integer array identifying
     * each broadcast type. For each of these objects, getKey() should
     * equal the key for this one.
     */
    public Object[] breakDownIntoComponents() {

        // Create the resulting components.
        DepictablesRequest[] resultReqs = new DepictablesRequest[numDepictables+numMapDepictables+(fulfillmentError ? 1 : 0)];
        int[] resultID = new int[resultReqs.length];
        int index = 0;

        // Iterate over the two sets of depictables to add broadcast items.
        for (int i = 0; i < 2; i++) {
           // Pass 0 walks the map depictables and pass 1 the product depictables, so map
           // components come first in the result.
           Depictable[] theDepictables = (i == 1 ? depictables : mapDepictables);

           // Handle the depictables in each set.
           if (theDepictables != null) {
              for (int j = 0; j < theDepictables.length; j++) {

                 // Create the item for the individual depictable.
                 if (theDepictables[j] != null) {
                    // Each component keeps the full array length with only slot j set, so merging
                    // it through createModifiedCopy puts the depictable back at the same index.
                    Depictable[] newDepictables = new Depictable[theDepictables.length];
                    newDepictables[j] = theDepictables[j];
                    // Components carry only the keys and one depictable; time, info, marker and
                    // onlyOneMap are left unset and the fulfiller stays SERVER.
                    resultReqs[index] = new DepictablesRequest(key, mapKey,
                          (i == 1 ? newDepictables : null),
                          (i == 1 ? null : newDepictables));
                    resultID[index++] = DEPICTABLE_CHANGE;
                 }
              }
           }
        }

        // Handle the fulfillment error, if possible.
        if (fulfillmentError) {
           // The error component has no depictables and is placed last.
           resultReqs[index] = new DepictablesRequest(key);
           resultID[index++] = DEPICTABLE_ERROR;
        }

        // Return the results.
        Object[] result = new Object[2];
        result[0] = resultReqs;
        result[1] = resultID;
        return result;
    }


    /**
     * Gets the key identifier of the product that was the source
     * of the data.
     *
     * @return the identifier.
     */
    public long getKey() {
        return key;
    }


    /**
     * Gets the key identifier of the product whose map version
     * should be shown.
     *
     * @return the identifier.
     */
    public long getMapKey() {
        return mapKey;
    }


    /**
     * Gets whether only one map type is sufficient for rendering.
     *
     * @return the boolean.
     */
    public boolean onlyOneMap() {
        return onlyOneMap;
    }


    /**
     * Tells who should actually fulfill the request.
     *
     * @return the fulfiller.
     */
    public int getFulfiller() {
        return fulfiller;
    }


    /**
     * Determines if the product should be shown in the product window.
     *
     * @return the flag.
     */
    public boolean getVisible() {
        return visible;
    }


    /**
     * Determines the information which was used to construct this product.
     *
     * @return the collection of information.
     */
    public ProductInfo getInfo() {
        return info;
    }


    /**
     * Determines the ActionPoints and DataMarkers for the product.
     *
     * @return the Marker.
     */
    public Marker getMarker() {
        return marker;
    }


    /**
     * Identifies whether map depictables will be added to this
     * component.
     *
     * @return whether the map depictables need to be set.
     */
    public boolean needMaps() {
        return mapDepictables != null;
    }

    /**
     * Identifies the time step for which the depictables were intended.
     *
     * @return the time step.
     */
    public int getTime() {
        return time;
    }


    /**
     * The size of the depictable array.
     *
     * @return the size of the array.
     */
    public int getLength() {
        // The product array decides the length when present; otherwise the map array does, and a
        // request with neither has length 0.
        return depictables != null ? depictables.length : (mapDepictables != null ? mapDepictables.length : 0);
    }


    /**
     * Gets depictable at appropriate index.
     *
     * @param index Which element to get.
     *
     * @return the depictable.
     */
    public Depictable getDepictable(int index) {
        // Without a product array this returns null for any index; with one, the index must be
        // within its length.
        return depictables != null ? depictables[index] : null;
    }


    /**
     * Gets map-based depictable at appropriate index.
     * The depictable can be null if there doesn't end up
     * being a map for that depictable.
     *
     * @param index Which element to get.
     *
     * @return the depictable.
     */
    public Depictable getMapDepictable(int index) {
        return mapDepictables != null ? mapDepictables[index] : null;
    }


    /**
     * Checks whether all the depictables have been filled in.
     *
     * @return whether all the data is present.
     */
    public boolean isComplete() {
        // A fulfillment error makes the request incomplete even when every slot is filled.
        return ((depictables == null || numDepictables == depictables.length) &&
                (mapDepictables == null || (onlyOneMap && numMapDepictables == 1) || (!onlyOneMap && numMapDepictables == mapDepictables.length)) &&
                !fulfillmentError);
    }


    /**
     * Determines if a fulfillment error occurred.
     *
     * @return the flag.
     */
    public boolean fulfillmentError() {
        return fulfillmentError;
    }


    /**
     * Sets the length of the depictable arrays, carrying over
     * the existing entries.
     *
     * @param newLength the new length.
     */
    public void setLength(int newLength) {
        // Taken before either array is replaced, because getLength reads the arrays themselves.
        int currLength = getLength();
        if (depictables != null) {
           Depictable[] oldDepictables = depictables;
           depictables = new Depictable[newLength];
           if (newLength > currLength) {
              // When growing, entries keep their slots for ANY_CLIENT but are otherwise shifted to
              // the end, leaving the new empty slots at the front; for example old length 3, new
              // length 5 puts the old entries at slots 2 to 4. Every entry is kept, so
              // numDepictables stays as it was.
              System.arraycopy(oldDepictables, 0, depictables, fulfiller == ANY_CLIENT ? 0 : newLength-oldDepictables.length, oldDepictables.length);
           } else {
              if (MainManager.removeFromEndOfLoop()) {
                 System.arraycopy(oldDepictables, 0, depictables, 0, newLength);
              } else {
                 // When shrinking without removeFromEndOfLoop, ANY_CLIENT keeps the first
                 // newLength entries and other fulfillers keep the last ones; for example old
                 // length 5, new length 3 copies old slots 2 to 4 into slots 0 to 2. Dropped
                 // entries may have been filled, so the count is rebuilt below.
                 System.arraycopy(oldDepictables, (fulfiller == ANY_CLIENT ? 0 : oldDepictables.length-newLength), depictables, 0, newLength);
              }
              numDepictables = 0;
              for (int i = 0; i < newLength; i++) {
                 if (depictables[i] != null) {
                    numDepictables++;
                 }
              }
           }
        }
        if (mapDepictables != null) {
           Depictable[] oldDepictables = mapDepictables;
           mapDepictables = new Depictable[newLength];
           if (onlyOneMap) {
              // A single map is enough here, so only slot 0 is carried over whatever the lengths.
              // newLength must be at least 1 and the old array must have a slot 0, or this throws
              // ArrayIndexOutOfBoundsException.
              mapDepictables[0] = oldDepictables[0];
           } else if (newLength > currLength) {
              System.arraycopy(oldDepictables, 0, mapDepictables, fulfiller == ANY_CLIENT ? 0 : newLength-oldDepictables.length, oldDepictables.length);
           } else {
              if (MainManager.removeFromEndOfLoop()) {
                 System.arraycopy(oldDepictables, 0, mapDepictables, 0, newLength);
              } else {
                 System.arraycopy(oldDepictables, (fulfiller == ANY_CLIENT ? 0 : oldDepictables.length-newLength), mapDepictables, 0, newLength);
              }
              numMapDepictables = 0;
              for (int i = 0; i < newLength; i++) {
                 if (mapDepictables[i] != null) {
                    numMapDepictables++;
                 }
              }
           }
        }
    }


    /**
     * Rethrows the given throwable without wrapping it, even if it is checked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
