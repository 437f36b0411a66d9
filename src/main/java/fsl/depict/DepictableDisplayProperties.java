package fsl.depict;

import java.io.Serializable;

/**
 * Abstract class representing the manager class’ data about how the
 * depictable is being displayed at the moment. Real subclasses will be
 * created by the {@link fsl.depict.DepictableManager DepictableManager}
 * currently in place. Implementations of such subclasses will be 
 * compatible ONLY with implementations of DepictableManager which know
 * how to work with the specific subclass.
 *
 */
public abstract class DepictableDisplayProperties implements Serializable,
		Cloneable {
}
