package fsl.bundle;

import fsl.gui.FrameWindow;
import fsl.gui.UserCommunicator;

import java.awt.Component;
import java.awt.image.BufferedImage;

/**
 * An interface for holding methods that can be invoked on a 'user' of bundles. 
 * These objects need to know how to do things like provide the bundle grouping, 
 * create and load bundles, and save procedures or slide shows.
 * 
 */
public interface BundleUser extends UserCommunicator {

	/**
     * Returns the directory for storing procedures.
     * @return The directory where procedures will be put.
     */
    public String getProcedureFileDirectory();

    /**
     * Returns the directory for storing slide shows.
     * @return The directory where slide shows will be put.
     */
    public String getSlideFileDirectory();

    /**
     * Retrieves the bundle grouping sought by this BundleUser.
     * @param isProcedure whether the procedure or slide show's bundle grouping
     * 	should be retrieved.
     * @return The bundle grouping currently held.
     */
    public BundleGrouping getBundleGrouping(boolean isProcedure);

    /**
     * Creates a bundle for this client.
     * @param thisFrameOnly True iff only the frame shown goes into a slide
     * @param isProcedure True iff a procedure bundle (rather than a slide) is being created
     * @param parent The frame to use to provide graphical feedback
     * @param cacheForText True iff the slide's images will be cached with a
     * 	text overlay (which then names the slide).
     * @param dwell The seconds the bundle is to be shown when auto-loading.
     * @return The bundle that was created, or null if this method call somehow
     * 	failed.
     */
    public Bundle createBundle(boolean thisFrameOnly, boolean isProcedure, FrameWindow parent, boolean cacheForText, int dwell);

    /**
     * Handles the fact that the interval MIGHT have been changed.
     * 
     * @param newInterval
     * 		The new interval to use.
     */
    public void intervalChanged(int newInterval);

	/**
	 * Turns the slide show into a collection of procedure bundles.
	 * 
	 * @param parent The component to parent any dialog box that pops
	 * 	up.
	 * @return The resulting procedure bundles.
	 */
	public ProductBundle[] getSlideShowAsProcedureBundles(Component parent);

    /**
     * Loads a bundle into a client.
     * @param bundle The new bundle to load.
     * @param thumbnail The thumbnail to use for the bundle, if that's desired in
     * 	this implementation.
     * @param labels Some strings to show as labels.
     * @param locationFull The full location of the bundle.
     */
    public void loadBundle(Bundle bundle, BufferedImage thumbnail, String[] labels, String locationFull);

    /**
     * Saves the procedure or the slide show.
     * @param isProcedure Whether it is the procedure or the slide show that is being saved
     */
    public void saveProcedureOrSlideShow(boolean isProcedure);

    // Whether the procedure or slide show bundles should be saved remotely.
    public boolean shouldBundlesBeSavedRemotely(boolean isProcedure);
    // Saves the procedure or slide show bundles remotely.
    public void saveBundlesRemotely(boolean areProcedures, String[] bundles);
    // Reloads the procedure or slide show bundles.
    public void reloadBundles(boolean areProcedures);

    // Called when the visibility of a bundle window changes.
    public void bundleWindowVisibilityChanged(boolean procedureWindow, boolean visible);
}
