package fsl.depict;

/** class definition for a <code>DepictableOperation</code> which changes
 *  the scale of a data generator producing maps */
class SetScaleOperation implements DepictableOperation {

   /* ************************************************************************
    * Protected data (subclasses may need to use).
    * ************************************************************************
    */

   /**
    * scale to set data generator producing maps to
    */
   protected String scale;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** constructs operation which will set the scale of the data
    *  generator producing maps */
   public SetScaleOperation(String scale) {
      this.scale = scale;
   }

   /* ************************************************************************
    * Public methods that implement fsl.depict.DepictableOperation.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.DepictableOperation#execute(DepictableProvider)
    */
   public boolean execute(DepictableProvider provider) {
      provider.dataGenerator.setScale(scale);

      /* notify receiver, if any, on what has happened */
      if (provider.receiver != null) {
         provider.receiver.finishedWithScaleSet(scale);
      }
      return(true);
   }
}
