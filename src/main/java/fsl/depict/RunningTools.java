package fsl.depict;

import fsl.broadcast.BroadcastItem;
import fsl.util.Logger;

import java.util.Arrays;

/** this keeps track of which tools are running, which of them are visible,
 *  and which one is active */
public class RunningTools implements BroadcastItem {

   /* ************************************************************************
    * Private data.
    * ************************************************************************
    */

   /**
    * tool by tool state; element is <code>true</code> if the tool is running
    */
   private boolean running[] = new boolean[3];

   /**
    * tool by tool state; element is <code>true</code> if the tool is visible
    * (assuming it is running); element has meaning <u>iff</u> (if and only if)
    * the corresponding {@linkplain #running} element is
    * <code>true</code>
    */
   private boolean visible[] = new boolean[3];

   /**
    * tool index for the tool at the "top of the stack" (i.e., which tool is
    * the active one), or -1 if none
    */
   private int active;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** sets up this object with nothing running */
   public RunningTools() {
      /* prepare state starting with nothing running */
      for (int i = 0; i < running.length; i++) {
         // There are exactly three tool slots; indices outside 0..2 throw in every accessor.
         running[i] = visible[i] = false;
      }
      active = -1;  /* no known active tool */
   }

   /* ************************************************************************
    * Public methods that implement java.lang.Object.
    * ************************************************************************
    */

   /**
    * @see java.lang.Object#equals(Object)
    */
   public boolean equals(Object obj) {
      if (obj instanceof RunningTools) {
         RunningTools rt = (RunningTools)obj;

         for (int i = 0; i < running.length; i++) {
            if (running[i] != rt.running[i]) {
               return(false);
            } else if (running[i] && (visible[i] != rt.visible[i])) {
               return(false);
            }
         }
         return(active == rt.active);
      } else {
         return(false);
      }
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
      /* based on content so that equal objects have equal hash codes */
      return((int)(((long)Arrays.hashCode(running) + active) %
                   Integer.MAX_VALUE));
   }

   /**
    * @see java.lang.Object#clone()
    */
   public Object clone() {
      RunningTools clone = null;

      try {
         clone = (RunningTools)super.clone();
         // The arrays are copied so that setTool on the clone cannot change the original.
         clone.running = running.clone();
         clone.visible = visible.clone();
         clone.active = active;
      } catch (Exception e) {  /* "shallow copy" should not throw exceptions */
         Logger.logBug("Clone error.", e);
      }
      return(clone);
   }

   /* ************************************************************************
    * Public methods.
    * ************************************************************************
    */

   /** returns {@linkplain #running} state */
   public boolean getRunning(int tool) {
      return(running[tool]);
   }

   /** returns {@linkplain #visible} state */
   public boolean getVisible(int tool) {
      return(visible[tool]);
   }

   /** returns {@linkplain #active} state */
   public int getActive() {
      return(active);
   }

   /** sets a {@linkplain #running} and {@linkplain #visible} state */
   public void setTool(int index, boolean r, boolean v) {
      // Neither index nor combination is checked; visibility is stored even when the tool is not
      // running.
      running[index] = r;
      visible[index] = v;
   }

   /** sets {@linkplain #active} state */
   public void setActive(int index) {
      // Any index is accepted, including one for a tool that is not running.
      active = index;
   }

   /**
    * @see fsl.broadcast.BroadcastItem#createModifiedCopy(BroadcastItem, int)
    */
   public BroadcastItem createModifiedCopy(BroadcastItem shadowCopy,
                                           int filter) {
      return(null);
   }

   /**
    * @see fsl.broadcast.BroadcastItem#breakDownIntoComponents()
    */
   public Object[] breakDownIntoComponents() {
      return(null);
   }

   /**
    * @see fsl.broadcast.BroadcastItem#createShadowCopy()
    */
   public BroadcastItem createShadowCopy() {
      return(null);
   }

   /* ************************************************************************
    * Java methods for java.lang.Object methods.
    * ************************************************************************
    */

   /**
    * @see java.lang.Object#toString()
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer("toolStates(");

      for (int i = 0; i < running.length; i++) {
         if (i > 0) {
            buffer.append(", ");
         }
         // Example output: "toolStates(true/false(ACTIVE), false, true/true)".
         buffer.append(running[i]);
         if (running[i]) {
            buffer.append("/" + visible[i]);
            if (active == i) {
               buffer.append("(ACTIVE)");
            }
         }
      }
      buffer.append(')');
      return(buffer.toString());
   }
}
