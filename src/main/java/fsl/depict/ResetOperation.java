package fsl.depict;

/** class definition for a <code>DepictableOperation</code> which resets
 *  everything associated with the data generator, including cached products;
 *  in other words, this should be used at a time where any data available
 *  previously should be unloaded/removed/etc. */
class ResetOperation implements DepictableOperation {

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** constructs operation */
   public ResetOperation() {
   }

   /* ************************************************************************
    * Public methods that implement fsl.depict.DepictableOperation.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.DepictableOperation#execute(DepictableProvider)
    */
   public boolean execute(DepictableProvider provider) {
      /* reset everything the data generator is doing */
      provider.dataGenerator.clear();

      /* forget everything "saved" */
      provider.savedProducts.clear();
      provider.savedMapKeys.clear();
      provider.savedMaps.clear();
      provider.savedMapsArePerFrame.clear();
      provider.savedInfos.clear();
      provider.savedMarkers.clear();
      provider.savedTimes.clear();

      /* notify receiver, if any, on what has happened; assume all unloading
         was successful */
      if (provider.receiver != null) {
         provider.receiver.finishedWithReset();
      }
      System.gc();
      return(true);
   }
}
