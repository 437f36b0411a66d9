package fsl.depict;

/** class definition for a <code>DepictableOperation</code> which changes
 *  whether a provider combines images supplied by data generators */
class SetImageCombineOperation implements DepictableOperation {

   /* ************************************************************************
    * Protected data (subclasses may need to use).
    * ************************************************************************
    */

   /** whether or not the provider should attempt to create images that
    *  can be visually compared (i.e., combined on top of each other) */
   protected boolean combine;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** constructs operation which will set whether the provider combines
    *  images */
   public SetImageCombineOperation(boolean combine) {
      this.combine = combine;
   }

   /* ************************************************************************
    * Public methods that implement fsl.depict.DepictableOperation.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.DepictableOperation#execute(DepictableProvider)
    */
   public boolean execute(DepictableProvider provider) {
      provider.combineImages = combine;
      return(true);
   }
}
