package fsl.depict;

import fsl.tools.Marker;
import fsl.util.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/** class definition for a <code>DepictableOperation</code> which changes
 *  the loop length of products/depictables and recreates them via
 *  {@linkplain DepictableProvider#createDepictables(long, long, ProductInfo,
 *  Marker, int, int, boolean, boolean)} as needed */
class SetLoopLengthOperation implements DepictableOperation {

   /* ************************************************************************
    * Protected data (subclasses may need to use).
    * ************************************************************************
    */

   /**
    * loop length to set and return data for
    */
   protected int length;

   /** whether or not the provider should attempt to create images that
    *  can be visually compared (i.e., combined on top of each other) */
   protected boolean combineImages;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** constructs operation which will set the loop length of the data
    *  generator and create all products/depictables necessary for the loop
    *  length specified */
   public SetLoopLengthOperation(int length, boolean combineImages) {
      this.length = length;
      this.combineImages = combineImages;
   }

   /* ************************************************************************
    * Public methods that implement fsl.depict.DepictableOperation.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.DepictableOperation#execute(DepictableProvider)
    */
   public boolean execute(DepictableProvider provider) {
      boolean successful = true;

      /* return immediately if nothing to do */
      if (length == provider.frameCount) {
         return(true);
      }

      /* notify receiver on what upcoming loading will be */
      if (provider.receiver != null) {
         provider.receiver.startingWithLoopLengthSet(length);
      }

      /* set loop length of underlying data source */
      provider.dataGenerator.setPreferredFrameCount(length);

      /* if new requested length is less than old, drop the surplus frames
         from the start of cached products and per-frame maps, then recreate
         image products; otherwise, clear the caches and recreate everything
         for the new length */
      int savedProductCountArrayIndex = 0;

      if (length < provider.frameCount) {
         // Pass 0 trims the saved products and pass 1 the saved maps.
         for ( ; savedProductCountArrayIndex < 2; savedProductCountArrayIndex++) {
            HashMap savedProductsOrMaps =
             savedProductCountArrayIndex == 0 ? provider.savedProducts :
                                                           provider.savedMaps;

            for (Long key : (Set<Long>)savedProductsOrMaps.keySet()) {
               ArrayList productOrMapSet =
                (ArrayList)savedProductsOrMaps.get(key);

               // Maps not marked as per-frame are kept whole.
               if (savedProductsOrMaps == provider.savedMaps &&
                   (provider.savedMapsArePerFrame.get(key) == null ||
                    provider.savedMapsArePerFrame.get(key).booleanValue() !=
                    true)) {
                  continue;
               }
               // The oldest frames are removed from the front, using the old frame count. For
               // example, going from 10 to 6 removes index 0 four times. This must happen before
               // frameCount is updated.
               for (int j = 0; j < provider.frameCount - length; j++) {
                  productOrMapSet.remove(0);
               }
            }
         }
         provider.frameCount = length;

         /* recreate image depictables for requested loop length; iterate
            over a copy since entries are removed while iterating */
         for (Long i : new ArrayList<Long>(provider.savedProducts.keySet())) {
            long productID, baseProductID;

            // Only products whose saved map key is -2 or -3 are rebuilt; others keep their trimmed
            // lists. Each saved product needs savedMapKeys, savedInfos and savedTimes entries, or
            // unboxing fails.
            if ((baseProductID = provider.savedMapKeys.get(i)) == -2L ||
                baseProductID == -3L) {
               ProductInfo productInfo = provider.savedInfos.get(i);
               Marker marker = provider.savedMarkers.get(i);
               int mapDrawTime = provider.savedTimes.get(i);

               productID = i;
               // The old entry is removed before createDepictables runs, so the rebuilt entry
               // replaces it.
               provider.savedProducts.remove(i);
               Boolean perFrame = provider.savedMapsArePerFrame.get(i);
               int mapMode = DepictableProvider.NO_MAP;

               // The map mode is NO_MAP when no per-frame flag exists, SINGLE_MAP when the flag is
               // false and MULTIPLE_MAPS when it is true.
               if (perFrame != null) {
                  mapMode = !perFrame ? DepictableProvider.SINGLE_MAP : DepictableProvider.MULTIPLE_MAPS;
               }
               if (provider.createDepictables(productID,
                                              baseProductID, productInfo, marker,
                                              mapMode,
                                              mapDrawTime, false, combineImages) == false) {
                  successful = false;
               }
            }
         }
      } else {
         provider.frameCount = length;
         // A longer loop needs frames that were never cached, so both caches are replaced and
         // every product is rebuilt from savedInfos.
         provider.savedMaps = new HashMap<>();
         provider.savedProducts = new HashMap<>();
         for (Long i : provider.savedInfos.keySet()) {
            ProductInfo productInfo = provider.savedInfos.get(i);
            Marker marker = provider.savedMarkers.get(i);
            int mapDrawTime = provider.savedTimes.get(i);
            long productID = i;
            long baseProductID = provider.savedMapKeys.get(i);
            Boolean perFrame = provider.savedMapsArePerFrame.get(i);
            int mapMode;

            if (perFrame == null) {
               mapMode = DepictableProvider.NO_MAP;
            } else {
               mapMode = perFrame.booleanValue() == false ? DepictableProvider.SINGLE_MAP : DepictableProvider.MULTIPLE_MAPS;
            }
            /* only recreate if the latest frame count does not exceed the
               new length */
            if (provider.latestFrameCount <= length &&
                provider.createDepictables(productID, baseProductID,
                                           productInfo, marker, mapMode, mapDrawTime,
                                           false, combineImages) == false) {
               successful = false;
            }
         }
      }
      // The dropped frames and caches can be large; this only requests collection.
      System.gc();
      if (provider.receiver != null) {
         provider.receiver.finishedWithLoopLengthSet(length);
      }
      // False if any rebuild failed; the remaining products are still rebuilt, and the receiver is
      // notified either way.
      return(successful);
   }
}
