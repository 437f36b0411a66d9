package fsl.depict;

import fsl.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/** <code>ProductVisualInfo</code> provides information about the visual
 *  representation that should be used for a given data product; it is
 *  an abstract class that must be implemented with a specific implementation
 *  that is associated with a given {@linkplain Depictable} class; in other
 *  words, a given <code>ProductVisualInfo</code> describes visual details
 *  for a particular <code>Depictable</code> object type */
public abstract class ProductVisualInfo implements Serializable, Cloneable {

   /* ************************************************************************
    * Public static methods.
    * ************************************************************************
    */

   /** convenience method that creates an instance of <code>voiClass</code>
    *  by returning the result of {@code (voiClass)new voiClass(info)};
    *  @param voiClass <code>Class</code> of <code>ProductVisualInfo</code>
    *         object to be created
    *  @param voiSpecificInfo argument passed to the constructor of the
    *         <code>ProductVisualInfo</code> being constructed
    *  @return visual info of type <code>voiClass</code> created with the
    *          given argument, or <code>null</code> if no suitable public
    *          constructor exists
    */
   public static ProductVisualInfo createProductVisualInfo(Class<?> voiClass,
                                                            String voiSpecificInfo)
    throws Exception {
      /* obtain constructor */
      Class consParameterTypes[] = new Class[] { String.class };
      Object consParameterValues[] = new Object[] { voiSpecificInfo };
      Constructor<?> voiConstructor = null;

      try {
         // Only a public constructor taking exactly one String is found.
         voiConstructor = voiClass.getConstructor(consParameterTypes);
         return((ProductVisualInfo)voiConstructor.newInstance(consParameterValues));
      } catch (Exception e) {
         // An exception thrown by the constructor itself is unwrapped and passed to the caller.
         // Any other failure, such as a missing constructor, an abstract class or a result that is
         // not a ProductVisualInfo, is logged and gives null.
         if (e instanceof InvocationTargetException) {
            throw (Exception)((InvocationTargetException)e).getTargetException();
         }
         Logger.logProblem(voiClass + " specified as depictable visual " +
                           "info type does not have a public constructor " +
                           "taking an argument of type String.");
         return(null);
      }
   }
}
