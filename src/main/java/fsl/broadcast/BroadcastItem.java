package fsl.broadcast;

import java.io.Serializable;

/**
 * An interface for an object to be exchanged between servers and clients in the
 * broadcast framework. Implementing this interface means that such an object
 * knows how to modify shadow copies of itself (e.g. those operating on client
 * machines) and create unique shadow copies of itself (to avoid confusion about
 * modification of an item that two clients think is the same).
 *
 */
public interface BroadcastItem extends Serializable, Cloneable {

	/**
	 * A method to create a copy of this item. Note that this method should be
	 * overriden with implementations of the {@link #createShadowCopy()} and
	 * {@link #createModifiedCopy(BroadcastItem, int)} methods if possible, since
	 * those can make more specific assumptions/allow more assumptions to be made.
	 * 
	 * @return A complete copy of this object
	 */
	public Object clone();

	/**
	 * A method to create and return a unique copy of this item that will not
	 * affect any other copies already existing in the same system, but should be
	 * guaranteed to be the same so that modifications can be shared amongst the
	 * two.
	 * 
	 * @return A shadow copy of this item
	 */
	public BroadcastItem createShadowCopy();

	/**
	 * A helper method to create a new copy of this item based on an old version
	 * (e.g. <i>this</i>) of it and a set of changes. Some changes may affect only
	 * the client's data, such as when the indication of whether or not the item's
	 * data should be visible is changed, in which case creating this new copy
	 * should be fast (i.e. not copying any data that hasn't changed).
	 * 
	 * @param oldVersionOfItem
	 *          The version of the item to base the new object on.
	 * @param changes
	 *          The changes made to the item that necessitate creation of the new
	 *          object instead of simply allowing modification of the old one.
	 * @return The new version of the item that takes into account <b>only the
	 *         changes made to the old one represented in the parameter</b>.
	 */
	public BroadcastItem createModifiedCopy(BroadcastItem oldVersionOfItem, int changes);

	/**
	 * A method that breaks down this item into small components so that they may
	 * be examined and used independently. At a minimum, the breakdown should
	 * consist of the item sub-part(s) that will actually be modified and this
	 * item might contain; however, these sub-parts could further be broken down up
	 * to the level of individual fields (e.g. that don't contain other objects,
	 * only simple types) if there isn't any work to be saved in doing so.
	 * 
	 * @return A one-dimensional array of the item components.
	 */
	public Object[] breakDownIntoComponents();
}
