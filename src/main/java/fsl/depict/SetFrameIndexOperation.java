package fsl.depict;

/** class definition for a <code>DepictableOperation</code> which changes
 *  the current frame index of the data generator; this is supported by
 *  making calls to frame step controls, so it may take a long time for
 *  this operation to complete */
class SetFrameIndexOperation implements DepictableOperation {

   /* ************************************************************************
    * Protected data (subclasses may need to use).
    * ************************************************************************
    */

   /**
    * frame index to switch to
    */
   protected int index;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** constructs operation which will set the frame index of the data
    *  generator to the given value */
   public SetFrameIndexOperation(int index) {
      this.index = index;
   }

   /* ************************************************************************
    * Public methods that implement fsl.depict.DepictableOperation.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.DepictableOperation#execute(DepictableProvider)
    */
   public boolean execute(DepictableProvider provider) {
      /* check if valid index */
      if (index >= provider.frameCount) {
         return(false);
      }

      /* return immediately if nothing to do */
      if (index == provider.frameIndex) {
         return(true);
      }

      /* get shortest overall distance to new frame index, either by jumping
         to the first or last frame and stepping from there, or by a series
         of "step next"s or "step previous"s */
      if (provider.frameCount - (index + 1) > index) {
         if ((provider.frameIndex > 0 ? 1 : 0) + index <
             Math.abs(index - provider.frameIndex)) {
            /* reset frame to first frame */
            if (provider.frameIndex > 0) {
               provider.dataGenerator.stepFrame(2);
            }
            provider.frameIndex = 0;

            /* step forward N times */
            while (provider.frameIndex != index) {
               provider.dataGenerator.stepFrame(0);
               provider.frameIndex++;
            }
         } else {
            /* get shortest distance possible directly then */
            boolean forward = provider.frameIndex < index;

            /* step forward or backward N times */
            while (provider.frameIndex != index) {
               provider.dataGenerator.stepFrame(forward ? 0 : 1);
               provider.frameIndex += forward ? 1 : -1;
            }
         }
      } else {
         if ((provider.frameIndex < provider.frameCount - 1 ? 1 : 0) +
             (provider.frameCount - (index + 1)) <
             Math.abs(index - provider.frameIndex)) {
            /* reset frame to last frame */
            if (provider.frameIndex < provider.frameCount - 1) {
               provider.dataGenerator.stepFrame(3);
            }
            provider.frameIndex = provider.frameCount - 1;

            /* step backward N times */
            while (provider.frameIndex != index) {
               provider.dataGenerator.stepFrame(1);
               provider.frameIndex--;
            }
         } else {
            /* get shortest distance possible directly then */
            boolean forward = provider.frameIndex < index;

            /* step forward or backward N times */
            while (provider.frameIndex != index) {
               provider.dataGenerator.stepFrame(forward ? 0 : 1);
               provider.frameIndex += forward ? 1 : -1;
            }
         }
      }
      return(true);
   }
}
