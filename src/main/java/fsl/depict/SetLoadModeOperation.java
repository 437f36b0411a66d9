package fsl.depict;

/** class definition for a <code>DepictableOperation</code> which changes
 *  the load mode of the data generator */
class SetLoadModeOperation implements DepictableOperation {

   /* ************************************************************************
    * Protected data (subclasses may need to use).
    * ************************************************************************
    */

   /**
    * load mode to set data generator to
    */
   protected String mode;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** constructs operation which will set the load mode of the data
    *  generator to the given value */
   public SetLoadModeOperation(String mode) {
      this.mode = mode;
   }

   /* ************************************************************************
    * Public methods that implement fsl.depict.DepictableOperation.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.DepictableOperation#execute(DepictableProvider)
    */
   public boolean execute(DepictableProvider provider) {
      provider.dataGenerator.setLoadMode(mode);
      if (provider.receiver != null) {
         provider.receiver.finishedWithLoadModeSet(mode);
      }
      return(true);
   }
}
