package fsl.depict;

import fsl.tools.Marker;
import fsl.util.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that describes a request to load a depictable from the repertoire of
 * depictables.
 *
 */
class LoadOperation implements DepictableOperation
{
    /**
     * The key used to identify the depictable.
     */
    protected long key;


    /**
     * The key used to identify the map depictable.
     */
    protected long mapKey;


    /**
     * Information identifying the product being loaded.
     */
    protected ProductInfo info;


    /**
     * The marker describing the depicted area.
     */
    protected Marker marker;
     

    /**
     * The number of map levels requested, or 0 for none.
     */
    protected int maps;


    /**
     * The index of the depicted time.
     */
    protected int time;


    /**
     * Whether the depictables are to be created afresh (<code>true</code>)
     * or previously saved ones may be reused (<code>false</code>).
     */
    protected boolean reload;


    /**
     * Whether images are to be combined (<code>true</code>) or not
     * (<code>false</code>).
     */
    protected boolean combineImages;


    
    /**
     * Constructor
     * 
     * @param    key         Key of the depictable.
     * @param    mapKey      Key of the map depictable.
     * @param    info        Information identifying the product being loaded.
     * @param    marker      Marker of the depictable.
     * @param    maps        Number of map levels requested.
     * @param    time        Index of the depicted time.
     * @param    reload      Whether the depictables are to be created afresh
     *                       (<code>true</code>) or previously saved ones may
     *                       be reused (<code>false</code>).
     * @param    combineImages Whether images are to be combined (
     *                       <code>true</code>) or not (<code>false</code>).
     */
    public LoadOperation(long key, long mapKey, ProductInfo info, Marker marker,
        int maps, int time, boolean reload, boolean combineImages)
    {
        this.key = key;
        this.mapKey = mapKey;
        this.info = info;
        this.marker = marker;
        this.maps = maps;
        this.time = time;
        this.reload = reload;
        this.combineImages = combineImages;
    }


    /**
     * Carry out the queued transaction.
     *
     * @param   provider    Object launching the operation.
     * @return              Whether the operation succeeded.
     */
    public boolean execute(DepictableProvider provider)
    {
        // The key is boxed once because the saved maps are keyed by Long.
        Long key = this.key;
        HashMap<Long, ArrayList<Depictable>> theseDepictables = null;

        // When maps are requested, the saved maps are checked first, then the
        // saved products.
        boolean singleDepictable = maps != 0;
        // Without maps, product reuse is allowed at once. With maps, it becomes true only if saved
        // maps were found and sent, so products are reused only together with their maps.
        boolean foundDepictablesAsDesired = singleDepictable ? false : true;
        boolean isNewKey = true;
        // This runs at most twice: once for maps if any were requested, then once for products.
        // When reload is true, the loop is skipped and everything is created fresh.
        while(!reload && isNewKey)
        {
            if(singleDepictable)
            {
                theseDepictables = provider.savedMaps;
            }
            else
            {
                theseDepictables = provider.savedProducts;
            }
            if(theseDepictables.containsKey(key)
                && (singleDepictable || foundDepictablesAsDesired))
            {
                // When there is no receiver, nothing is sent, and on the map pass the flag stays
                // false, so the products are not reused either.
                if(provider.receiver != null)
                {
                    ArrayList<Depictable> depictables = theseDepictables.get(key);
                    for(int i = 0; i < depictables.size(); i++)
                    {
                        provider.receiver.receiveDepictable(this.key,
                            singleDepictable, i, depictables.get(i));
                    }
                    if(!singleDepictable)
                    {
                        // Have successfully sent to receiver stored data about
                        // the product.
                        provider.receiver.finishedWithLoad(this.key, maps != 0,
                            0);
                    }
                    else
                    {
                        // So far have loaded only maps related to this product
                        // but not the product itself.
                        foundDepictablesAsDesired = true;
                    }
                }
                if(!singleDepictable && foundDepictablesAsDesired)
                {
                    // Done with loading.
                    return true;
                }
            }
            if(!singleDepictable)
            {
                isNewKey = false;
            }
            else
            {
                // First time-this is for the map.
                singleDepictable = false;
            }
        }
        // While the provider is behind on frames, the request is stored for later and reported as
        // a success.
        if(provider.latestFrameCount <= provider.frameCount)
        {
            // Create the depictables; no map levels are requested if the maps
            // were already sent or none were asked for.
            return(provider.createDepictables(key, mapKey, info, marker,
                (foundDepictablesAsDesired ? 0 : maps), time, reload,
                combineImages));
        }
        else
        {
            // Save the information about the operation for later execution.
            provider.savedMapKeys.put(key, mapKey);
            // Null info or markers are not stored, so any earlier value saved for this key is
            // kept.
            if(info != null)
            {
                provider.savedInfos.put(key, info);
            }
            if(marker != null)
            {
                provider.savedMarkers.put(key, marker);
            }

            provider.savedTimes.put(key, time);
		
            return true;
        }
    }
}
