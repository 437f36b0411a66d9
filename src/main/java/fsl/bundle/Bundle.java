package fsl.bundle;

/**
 * An interface for an object that can be considered as an option 
 * for a client to select as part of a group of bundles. All it 
 * needs to do is to provide a description.
 *
 */
public interface Bundle {

	/**
	 * Retrieves a description to represent this Bundle in a menu.
	 * @return the description
	 */
	public String getDescription();
}
