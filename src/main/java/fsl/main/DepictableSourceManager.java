/*
 * Routes depictable loads and display-parameter changes between the main manager and two kinds of
 * source: local DepictableProvider instances (maps, products, snapshots, clipboard) and two
 * depictable server clients (standard and collaborative), of which connect makes at most one
 * current. Local setters call a handleXxxChange method with single set to true, which pushes the
 * value to both clients. Server notifications arrive through RemoteDepictableReceiver and call the
 * same handlers with single set to false, so only a client that is not current receives the value.
 * Acknowledgement trackers hold values changed locally while connected, so a matching server
 * notification is only logged. localTracker holds the local loop length and is also the lock under
 * which arriving product frames are shifted, dropped or held until the local and remote loop
 * lengths agree.
 */
package fsl.main;

import fsl.depict.Depictable;
import fsl.depict.DepictableClient;
import fsl.depict.DepictableClientUser;
import fsl.depict.DepictableProvider;
import fsl.depict.DepictableReceiver;
import fsl.depict.DepictablesRequest;
import fsl.depict.LoopLengthTracker;
import fsl.depict.RunningTools;
import fsl.depict.UnmappedRasterDepictable;
import fsl.depict.VisibleMaps;
import fsl.depict.ZoomParameters;
import fsl.net.MessageException;
import fsl.net.URL;
import fsl.tools.Marker;
import fsl.util.AcknowledgementTracker;
import fsl.util.Configurator;
import fsl.util.DisplayProperties;
import fsl.util.LatLong;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.PreprocessedMapInfo;
import fsl.util.ProductInfo;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class DepictableSourceManager {

	/**
	 * Connection modes kept in connectionMode; STANDARD and COLLABORATIVE also decide which client
	 * connect makes current.
	 */
	public static final int DISCONNECTED = 0; // standard local mode.
	public static final int STANDARD = 1;
	public static final int COLLABORATIVE = 2;

	/**
	 * Base for the local receivers: the finishedWith callbacks only log, and subclasses supply
	 * receipt and load-completion handling.
	 */
	private abstract class LocalDepictableReceiver implements DepictableReceiver {

		public LocalDepictableReceiver() {
		}

		public void finishedWithUnload(long key, boolean withReload) {
			Logger
					.logEvent("Finished unloading "
							+ key
							+ " with "
							+ ((withReload) ? "reloading." : "no reloading."));

		}

		public void finishedWithLoopLengthSet(int loopLength) {

			Logger.logEvent("Loop length set to " + loopLength + ".");

		}

		public void finishedWithFrameIndexSet(int frameIndex) {

			Logger.logEvent("Frame index set to " + frameIndex + ".");

		}

		public void finishedWithScaleSet(String scale) {

			Logger.logEvent("Scale set to " + scale + ".");
		}

		public void finishedWithWFOSet(String wfo) {

			Logger.logEvent("WFO set to " + wfo + ".");

		}

		public void finishedWithLoadModeSet(String loadMode) {

			Logger.logEvent("Load mode set to " + loadMode + ".");

		}

		public void finishedWithReset() {
			Logger.logEvent("Reset complete.");
		}

	}

	/**
	 * Receives map depictables from mapProvider and hands each one that fits within the latest
	 * loop length to the main manager.
	 */
	private class LocalMapReceiver extends LocalDepictableReceiver {

		private LocalMapReceiver() {
			super();
		}

		public void receiveDepictable(long key, boolean isMap, int loopIndex,
				Depictable depictable) {

			// Locking localTracker keeps the loop length from changing between this bounds check
			// and the log. For example, with a latest loop length of 4, frame 4 is dropped and
			// frame 3 is placed.
			synchronized (localTracker) {

				// Do a check here before sending the map depictable, to see if
				// there is even a place for it in the layer manager;
				if (localTracker.getLatestLoopLength() <= loopIndex) {

					Logger.logEvent("No place for map depictable " + key
							+ " frame " + loopIndex + ".");
					return;

				} else {
					Logger.logEvent("Placing map depictable " + key + " frame "
							+ loopIndex + ".");
				}
			}

			// Notify the main manager.
			try {
				// Every map is passed with index -1, whatever loopIndex it arrived with.
				mainManager.mapArrived(key, -1, depictable, false);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}
		}

		/**
		 * A result of 1 is logged as an error, and any other value counts as success. Either way
		 * the busy counter that requestLocalMap raised is lowered.
		 */
		public void finishedWithLoad(long key, boolean isMap, int result) {

			Logger.logEvent("Done receiving map depictables for key " + key
					+ ": result was "
					+ ((result == 1) ? "error!"
							: "success!"));

			// Notify the main manager.
			try {
				mainManager.decrementBusyCounter();
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void startingWithLoopLengthSet(int loopLength) {
			Logger.logEvent("Loop length will be set to " + loopLength + ".");
		}

	}

	/**
	 * Receives product depictables from productProvider, snapshotProvider or clipboardProvider.
	 * The two flags only choose which failure dialog appears when a depictable arrives empty.
	 */
	private class LocalProductReceiver extends LocalDepictableReceiver {

		private boolean forFXASnapshots;

		private boolean forClipboard = false;

		public LocalProductReceiver(boolean forFXASnapshots) {
			super();
			this.forFXASnapshots = forFXASnapshots;
		}

		public LocalProductReceiver(boolean forFXASnapshots,
				boolean forClipboard) {
			super();
			this.forFXASnapshots = forFXASnapshots;
			this.forClipboard = forClipboard;
		}

		public void receiveDepictable(long key, boolean isMap, int loopIndex,
				Depictable depictable) {

			// Everything up to the collaborative forwarding runs under the localTracker lock, so
			// the loop length values read here stay consistent; wait() further down releases this
			// lock while blocked.
			synchronized (localTracker) {

				// If a change is pending, see if the loop length this
				// depictable was provided at is still current.

				if (localTracker.unacknowledgedChangesPending() > 0) {

					int numUledInc = localTracker
							.unacknowledgedIncreasesPending();
					if (numUledInc > 0) {

						// If the loop length has been increased, 
						// don't deliver the depictable.
						Logger
								.logEvent("Received obsolete depictable which will not be used "
										+ "(loop length has increased "
										+ ((numUledInc == 1) ? "1 time."
												: (numUledInc + "times).")));
						return;
					} else {

						// Reduce the loop index by the difference between
						// the loop length in effect and the latest one.
						loopIndex
								-= ((localTracker.getEffectiveLoopLength() - localTracker
										.getLatestLoopLength()));

						// If we're now in negative territory, then the
						// data was received too late and should be discarded.
						if (loopIndex < 0) {

							Logger
									.logEvent("Received obsolete depictable "
											+ "which will not be used "
											+ "(loop length in effect is "
											+ localTracker
													.getEffectiveLoopLength()
											+ ", while latest loop length is "
											+ localTracker
													.getLatestLoopLength()
											+ ").");
							return;
						}
					}
				}

				// Discard any product depictables arriving at an index out
				// of the current loop length boundaries.
				if (loopIndex >= localTracker.getLatestLoopLength()) {

					Logger.logEvent("Received depictable for index "
							+ loopIndex
							+ ", but loop length is "
							+ localTracker.getLatestLoopLength()
							+ ", so ignoring.");
					return;
				}

				// The overlay path applies only to the key registered by requestUserSuppliedImage,
				// and only while an overlay image is held and the depictable is an unmapped
				// raster. The depictable is painted into an RGB image sized to the overlay, the
				// overlay is drawn on top, and the result is written as JPEG. The depictable is
				// then swapped for one read from that file.
				if (key == keyOfProductUsingOverlayImage
						&& overlayImage != null
						&& depictable instanceof UnmappedRasterDepictable) {

					Logger.logVerbose("Overlaying image on top of "
							+ "arriving depictable.");

					BufferedImage tempImg = new BufferedImage(overlayImage
							.getWidth(), overlayImage.getHeight(),
							BufferedImage.TYPE_INT_RGB);

					// The depictable is sized to the overlay's pixel dimensions and uses the
					// current wfo and scale fields at zoom 1 with no offset, so both layers cover
					// the same area.
					depictable.setDisplaySize(overlayImage.getWidth(),
							overlayImage.getHeight());

					LocalizationInfo localization = LocalizationInfo
							.getLocalizationInfo(wfo);

					depictable.setLocalization(localization);
					depictable.setScale(localization.getScale(scale));
					depictable.setZoom(1f, 0f, 0f);
					depictable.setDisplayProperties(DisplayProperties.DEFAULT);

					Graphics g = tempImg.getGraphics();

					// Keep painting until the depictable reports nothing
					// more is needed.
					while (depictable.paint(g, null, null, null,
							null) != null) {
					}

					// Only when drawImage reports the overlay fully drawn is the file written;
					// otherwise a bug is logged and the original depictable is kept.
					if (g.drawImage(overlayImage, 0, 0, null)) {

						File imageFile = null;
						boolean imageCreationFailed = false;
						boolean createdTempFile = false;

						try {

							// A temp file is used when no cache array was supplied or this frame's
							// slot is empty; otherwise the cache file for loopIndex is
							// overwritten. loopIndex must be within the cache array's length.
							if (imageCacheFiles == null
									|| imageCacheFiles[loopIndex] == null) {

								imageFile = File.createTempFile(
										"slide_" + loopIndex + "_", ".jpg");
								createdTempFile = true;

							} else {

								imageFile = imageCacheFiles[loopIndex];

							}

							Logger.logVerbose("Creating "
									+ ((createdTempFile) ? "temp" : "cache")
									+ " file " + imageFile + ".");

							ImageWriter iw = (ImageWriter)ImageIO
									.getImageWritersByFormatName("jpg").next();

							ImageOutputStream ios = ImageIO
									.createImageOutputStream(imageFile);

							iw.setOutput(ios);
							iw.write(tempImg);
							ios.close();

							tempImg = null;

							iw.reset();
							System.gc();

						} catch (Exception e) {
							imageCreationFailed = true;
							Logger
									.logProblem("Could not create temporary or cached file, "
											+ "so slide text overlay will not be used and "
											+ "image caching will not be done.  The problem "
											+ "was: " + e);
						}

						// The replacement happens only after a successful write, so on failure the
						// unoverlaid depictable continues down the path below.
						if (!imageCreationFailed) {

							// Replace the incoming depictable with a new one
							// containing the overlay.
							ProductInfo info = new ProductInfo(key, true, false,
									0, 1, "U_IMAGE", null,
									null);
							try {
								depictable = new UnmappedRasterDepictable(key,
										imageFile, 0,
										info);
							} catch (Exception e) {
								Logger.logBug("SHOULDN'T HAPPEN.", e);
							}

						}

						// Only a temp file created above is deleted; files taken from
						// imageCacheFiles are left in place.
						if (createdTempFile) {
							try {
								imageFile.delete();
							} catch (Exception e) {
							}
						}

					} else {
						Logger
								.logBug(
										"Overlay image may not have painted correctly.",
										new Exception());
					}

					g.dispose();
				}

				// In collaborative mode a depictable is also sent to the server, but only when
				// currentClient already holds a request for this key. The request is found by
				// indexOf with a request built from the key alone.
				if (connectionMode == COLLABORATIVE) {

					// Do some checking to make sure this product should
					// really be part of what we want.
					ArrayList rl = currentClient.items();
					int idx = rl.indexOf(new DepictablesRequest(key));
					if (idx == -1) {
						Logger.logEvent("Received depictable for depict key "
								+ key + ", but request with this key cannot be "
								+ "found, so ignoring.");
						return;
					}

					// Wait until the local loop length
					// and remote loop length are synchronized.
					while (localTracker.getEffectiveLoopLength() != remoteLoopLength) {
						try {

							Logger.logVerbose("About to wait!  Local loop length is "
									+ localTracker.getEffectiveLoopLength()
									+ ", remote is "
									+ remoteLoopLength
									+ ".");

							localTracker.wait();

							Logger.logVerbose("Done waiting!  Local loop length is "
									+ localTracker.getEffectiveLoopLength()
									+ ", remote is "
									+ remoteLoopLength
									+ ".");

						} catch (Exception e) {
							Logger
									.logBug(
											"Wait for local and remote loop lengths to "
													+ "synchronize was interrupted.",
											e);
						}
					}

					// Try to retrieve the depictable at the given index,
					// from the request we've got.
					DepictablesRequest searchReq = (DepictablesRequest) rl
							.get(idx);
					// isMap picks which slot of the stored request is compared: the map slot or
					// the product slot at this index.
					Depictable currentDepictable = (isMap) ? searchReq
							.getMapDepictable(loopIndex) : searchReq
							.getDepictable(loopIndex);

					// If our product at the given index is already
					// populated, and the legend is not different,
					// then don't bother passing the depictable on.
					if (currentDepictable != null
							&& currentDepictable.getLegend().equals(
									depictable.getLegend())) {

						Logger
								.logEvent("Received depictable for depict key "
										+ key
										+ " index "
										+ loopIndex
										+ ", but depictable is "
										+ "the same as what is already at this "
										+ "index for this request, so ignoring.");
						return;

					}

					// Send requested product depictable to the server.
					Depictable[] productDepictables = new Depictable[localTracker
							.getLatestLoopLength()];
					productDepictables[loopIndex] = depictable;
					DepictablesRequest pdr = new DepictablesRequest(key,
							isMap ? null : productDepictables,
							isMap ? productDepictables : null);

					try {
						currentClient.modify(pdr,
								1);
					} catch (Exception e) {
						Logger.logBug("Error occurred.", e);
					}
				}
			}

			// The capture failure dialogs fire only for the receivers built with the matching
			// flag, and only when the depictable is empty.
			if (forFXASnapshots && depictable.isEmpty()) {
				mainManager
						.showMessageDialog(
								"The D-2D display capture failed.  "
										+ "D-2D or its snapshot application may "
										+ "not be running.",
										1);
			} else if (forClipboard && depictable.isEmpty()) {
				mainManager
						.showMessageDialog(
								"The clipboard capture failed.  The clipboard "
										+ "may not currently contain a compatible "
										+ "image.",
										1);
			}

			// Notify the main manager.
			try {
				// Frames that pass the checks above reach the main manager in every mode,
				// including collaborative frames already sent to the server. Maps go with key -1
				// and index -1.
				if (isMap)
					mainManager.mapArrived(-1, -1, depictable, false);
				else
					mainManager.productArrived(key, loopIndex, depictable, true);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		/**
		 * Reports success for any result other than 1, then lowers the busy counter.
		 */
		public void finishedWithLoad(long key, boolean isMap, int result) {

			Logger.logEvent("Done receiving product depictables for key " + key
					+ ": result was "
					+ ((result == 1) ? "error!"
							: "success!"));

			// Notify the main manager.
			try {
				mainManager.finishedWithLoad(key,
						(result != 1));
				mainManager.decrementBusyCounter();
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		/**
		 * Acknowledging here ends the pending state that makes receiveDepictable shift or drop
		 * frames for this loop length.
		 */
		public void startingWithLoopLengthSet(int loopLength) {

			Logger.logEvent("Loop length will be set to " + loopLength + ".");
			localTracker.changeAcknowledged(loopLength);

		}

	}

	/**
	 * One instance serves both server clients. Each callback forwards to the main manager and logs
	 * any exception, so failures are not thrown back into the client.
	 */
	private class RemoteDepictableReceiver implements DepictableClientUser {

		public void depictableServerDisconnected(Exception e) {
			try {
				mainManager.depictableServerDisconnected(e);
			} catch (Exception e2) {
				Logger.logBug("Error occurred.", e2);
			}
		}

		public void connectionFailed(Exception e) {

			try {
				mainManager.depictableServerConnectionFailed(e);
			} catch (Exception e2) {
				Logger.logBug("Error occurred.", e2);
			}

		}

		public void depictableDelivered(long depictKey, long mapKey,
				boolean isMap, int loopIndex, Depictable depictable,
				boolean localFileReloaded) {

			Logger.logEvent((isMap ? "Map" : "Product")
					+ " depictable for key " + depictKey + " (map key "
					+ mapKey + ") at index " + loopIndex + " (legend is \""
					+ depictable.getLegend() + "\") has been "
					+ ((localFileReloaded) ? "reloaded for a loop change."
							: "delivered."));

			try {
				// Frames beyond the latest local loop length are logged and not used.
				if (loopIndex >= localTracker.getLatestLoopLength()) {

					Logger.logDebug((isMap ? "Map" : "Product")
							+ " depictable " + depictKey
							+ " cannot be used because its index "
							+ "is out of bounds.");

				} else {

					if (isMap) {

						// Outside STANDARD mode, the collaborative client's request list is
						// searched.
						DepictableClient client = (connectionMode == STANDARD) ? standardDepictClient
								: collaborativeDepictClient;
						ArrayList rl = client.items();
						int idx = rl.indexOf(new DepictablesRequest(depictKey));

						// If the request has only one map, it is as though
						// there is one map for all loop positions, and its
						// index is -1. Otherwise, we place it at the given
						// loop index.
						if (((DepictablesRequest) rl.get(idx)).onlyOneMap())
							mainManager.mapArrived(mapKey, -1, depictable,
									!localFileReloaded);
						else
							mainManager.mapArrived(mapKey, loopIndex,
									depictable, !localFileReloaded);
					} else {
						mainManager.productArrived(depictKey, loopIndex,
								depictable, !localFileReloaded);
					}
				}
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		/**
		 * Raises the busy counter; loadComplete and loadFailed lower it again after reporting the
		 * outcome.
		 */
		public void loadingProduct(long key, long mapKey, ProductInfo info,
				boolean phantomMapMode, boolean toggleable, boolean isSequence) {

			try {
				mainManager.incrementBusyCounter();

				mainManager.productLoading(key, mapKey, info, phantomMapMode,
						toggleable, isSequence);

			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void depictablesCleared(long mapKey) {

			Logger.logEvent("Depictables have been cleared.");
			try {
				mainManager.productsCleared(mapKey);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void loadComplete(long key) {

			Logger.logEvent("Load of product " + key + " is complete.");

			try {
				mainManager.finishedWithLoad(key, true);
				mainManager.decrementBusyCounter();
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void loadFailed(long key) {

			Logger.logEvent("Load of product " + key + " has failed.");

			// Send load failure to main manager.
			try {
				mainManager.finishedWithLoad(key, false);
				mainManager.decrementBusyCounter();
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void productToggled(long key, boolean on) {
			Logger.logEvent("Product with depict key " + key
					+ " has been toggled " + ((on) ? "on." : "off."));

			try {
				mainManager.productToggled(key, on);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}
		}

		public void productRemoved(long key) {
			Logger.logEvent("Product with depict key " + key
					+ " has been removed.");

			try {
				mainManager.productRemoved(key);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		/**
		 * A tools value that matches a local change is only logged. Anything else replaces the
		 * tracker's state and is applied with single false, so only a client that is not current
		 * gets it.
		 */
		public void toolSet(RunningTools runningTools) {

			synchronized (toolsTracker) {

				// If the change is acknowledged, then no need to carry out the
				// whole process again.
				if (toolsTracker.changeAcknowledged(runningTools)) {
					Logger.logEvent("Tools parameter change to " + runningTools
							+ " acknowledged by depictable server.");
					return;
				} else
					toolsTracker.reset(runningTools);
			}

			Logger.logEvent("Tools have been set to " + runningTools + ".");

			try {
				handleToolChange(runningTools, false);
				mainManager.toolSet(runningTools);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		/**
		 * Same acknowledgement pattern as toolSet, applied to visible maps.
		 */
		public void mapsSet(VisibleMaps maps) {

			synchronized (mapsTracker) {

				// If the change is acknowledged, then no need to carry out the
				// whole process again.
				if (mapsTracker.changeAcknowledged(maps)) {
					Logger.logEvent("Maps parameter change to " + maps
							+ " acknowledged by depictable server.");
					return;
				} else {
					mapsTracker.reset(maps); // just discard the old.
				}
			}

			Logger.logEvent("Maps have been set to " + maps + ".");

			try {
				handleMapsChange(maps, false);
				mainManager.mapsSet(maps);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void mapFileUpdated(File mapFile) {
			Logger.logEvent("Map file " + mapFile + " updated by server.");

			try {
				mainManager.mapFileUpdated(mapFile);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}
		}

		public void animationEnabled(boolean on) {

			Logger.logEvent("Animation has been turned "
					+ ((on) ? "on." : "off."));

			try {
				handleAnimationChange(on, false);
				mainManager.animationEnabled(on);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}
		}

		public void combineImagesEnabled(boolean on) {
			Logger.logEvent("Image combination has been turned "
					+ ((on) ? "on." : "off."));

			try {
				handleCombineImagesChange(on, false);
				mainManager.combineImagesEnabled(on);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}
		}

		public void startingWithLoopLengthSet(int loopLength) {
			Logger.logEvent("Loop length set to " + loopLength + ".");

			try {
				// remoteLoopLength is recorded first, so collaborative frames waiting in
				// receiveDepictable compare against the new value. The main manager is told only
				// if the local loop length actually changed.
				remoteLoopLength = loopLength;
				if (handleLoopLengthChange(loopLength, false))
					mainManager.loopLengthSet(loopLength);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void finishedWithLoopLengthSet(int loopLength) {

			Logger.logEvent("Finished setting loop length to " + loopLength
					+ ".");

			try {
				// Acknowledges the value that handleLoopLengthChange initiated on remoteTracker
				// for a local change.
				remoteTracker.changeAcknowledged(loopLength);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void frameIndexSet(int frameIndex) {

			synchronized (frameTracker) {

				// The frame index is boxed so the tracker can compare it with the Integer stored
				// by setFrameIndex.
				Integer intsync = new Integer(frameIndex);

				// If the change is acknowledged, then no need to carry out the
				// whole process again.
				if (frameTracker.changeAcknowledged(intsync)) {
					Logger.logEvent("Frame index change to " + frameIndex
							+ " acknowledged by depictable server.");
					return;
				} else {
					frameTracker.reset(intsync); // just
					// discard the old.
				}
			}

			Logger.logEvent("Frame index set to " + frameIndex + ".");

			try {
				handleFrameIndexChange(frameIndex, false);
				mainManager.frameIndexSet(frameIndex);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void scaleSet(String scale) {

			Logger.logEvent("Scale set to " + scale + ".");

			try {
				// No tracker is used for scale. A value equal to the main manager's current scale
				// is simply ignored.
				if (!mainManager.getScale().equals(scale)) {
					handleScaleChange(scale, false);
					mainManager.scaleSet(scale);
				}
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void zoomSet(float zoomLevel, LatLong centerPoint) {

			synchronized (zoomTracker) {

				// Built from the same zoom level and centre that setZoom records, so an echo of a
				// local change can match.
				ZoomParameters zoomSync = new ZoomParameters(zoomLevel,
						centerPoint);

				// If the change is acknowledged, then no need to carry out the
				// whole process again.
				if (zoomTracker.changeAcknowledged(zoomSync)) {
					Logger.logEvent("Zoom parameter change to " + zoomLevel
							+ " (" + centerPoint + ") acknowledged by "
							+ "depictable server.");
					return;
				} else {
					zoomTracker.reset(zoomSync); // just
					// discard the old.
				}
			}

			Logger.logEvent("Zoom set to " + zoomLevel + " (" + centerPoint
					+ ").");

			try {
				handleZoomChange(zoomLevel, centerPoint, false);
				mainManager.zoomSet(zoomLevel, centerPoint);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void loadModeSet(String loadMode) {

			Logger.logEvent("Load mode set to " + loadMode + ".");

			try {
				handleLoadModeChange(loadMode, false);
				mainManager.loadModeSet(loadMode);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void wfoSet(String wfo) {

			Logger.logEvent("WFO set to " + wfo + ".");

			try {
				// setWFO updates the field and both providers but sends nothing to the clients.
				setWFO(wfo);
				mainManager.wfoSet(wfo);
			} catch (Exception e) {
				Logger.logBug("Error occurred.", e);
			}

		}

		public void depictableServerReset() {

			// Unlike the other callbacks, this forwards without logging or catching exceptions.
			mainManager.depictableServerReset();

		}

	}

	/**
	 * wfo and scale are the current values, used by the overlay path to localize depictables;
	 * scale stays null until reset or a scale change sets it.
	 */
	private MapInfo mapInfo = MapInfo.getMapInfo();
	private String wfo = null;
	private String scale = null;

	/**
	 * Set by the first reset, after which reset pushes only tools, and only when toolsOnly is
	 * true.
	 */
	private boolean initializedPreviously = false;

	private int connectionMode = DISCONNECTED;
	/**
	 * localTracker is the local loop length and also the monitor for frame checks and waits.
	 * remoteTracker holds loop lengths sent to the server until finishedWithLoopLengthSet
	 * acknowledges them.
	 */
	private LoopLengthTracker localTracker;
	private LoopLengthTracker remoteTracker;
	/**
	 * These trackers receive changeInitiated for local changes made while connected; a matching
	 * server notification is then acknowledged instead of being applied again.
	 */
	private AcknowledgementTracker<Integer> frameTracker;
	private AcknowledgementTracker<ZoomParameters> zoomTracker;
	private AcknowledgementTracker<RunningTools> toolsTracker;
	private AcknowledgementTracker<VisibleMaps> mapsTracker;

	// Loop length last reported by the server; compared against in
	// COLLABORATIVE mode.
	private int remoteLoopLength;

	private MainManager mainManager;

	/**
	 * mapProvider and productProvider are built in the constructor. The snapshot and clipboard
	 * providers start null and are built by their request methods on first use.
	 */
	private DepictableProvider mapProvider;
	private DepictableProvider productProvider;
	private DepictableProvider snapshotProvider; // created on first use
	private DepictableProvider clipboardProvider; // created on first use

	private DepictableClient standardDepictClient;
	private DepictableClient collaborativeDepictClient;
	/**
	 * The client connect selected; it is assigned only when connect is given non-null urls.
	 */
	private DepictableClient currentClient;

	private LayerManager layerManager;

	/**
	 * Set by requestUserSuppliedImage and cleared by reset; while overlayImage is non-null,
	 * arriving raster frames for this key get the overlay.
	 */
	private long keyOfProductUsingOverlayImage = 0L;
	private BufferedImage overlayImage = null;
	private File[] imageCacheFiles = null;

	private PreprocessedMapInfo preprocessedMapInfo = PreprocessedMapInfo
			.getPreprocessedMapInfo();

	public DepictableSourceManager(MainManager mainManager, String defaultWFO,
			LayerManager layerManager) {

		this.wfo = defaultWFO;

		localTracker = new LoopLengthTracker(0);
		remoteTracker = new LoopLengthTracker(0);
		frameTracker = new AcknowledgementTracker<Integer>(0);
		zoomTracker = new AcknowledgementTracker<ZoomParameters>(
				new ZoomParameters());

		toolsTracker = new AcknowledgementTracker<RunningTools>(
				new RunningTools());

		LocalizationInfo localization = LocalizationInfo
		.getLocalizationInfo(wfo);
		// DEFAULTSCALE is used as a scale index, falling back to index 0 when it is not below the
		// scale count. With 3 scales, a setting of 5 picks scale 0 and a setting of 1 picks scale
		// 1.
		String localLocalizedDefaultScale = (
				Configurator.getConfigurator().getAsInteger("DEFAULTSCALE") >= localization
.getScaleCount() ? localization
				.getScale(0) : localization.getScale(Configurator
						.getConfigurator().getAsInteger("DEFAULTSCALE")))
				.getIdentifier();
		mapsTracker = new AcknowledgementTracker<VisibleMaps>(new VisibleMaps(
				wfo, localLocalizedDefaultScale));

		remoteLoopLength = 0;

		this.mainManager = mainManager;
		this.layerManager = layerManager;

		try {

			// Each provider gets its own receiver. Products use a LocalProductReceiver with both
			// capture flags off.
			mapProvider = new DepictableProvider(3,
					new LocalMapReceiver());

			productProvider = new DepictableProvider(
					4,
					new LocalProductReceiver(false), true);

			snapshotProvider = null;
			clipboardProvider = null;

		} catch (Exception e) {
			Logger.logBug("SHOULDN'T HAPPEN.", e);
		}

		// Both clients share one receiver; the boolean argument distinguishes the collaborative
		// client.
		RemoteDepictableReceiver depictReceiver = new RemoteDepictableReceiver();

		try {
			standardDepictClient = new DepictableClient(depictReceiver, false);

			collaborativeDepictClient = new DepictableClient(depictReceiver,
					true);

		} catch (Exception e) {
			Logger.logBug("SHOULDN'T HAPPEN.", e);
		}

	}

	public int getConnectionMode() {
		return connectionMode;
	}

	/**
	 * Restores every tracker, provider and overlay setting to the given values. The map provider
	 * always runs at loop length 1, and products run at localLoopLength. The first call pushes the
	 * full parameter set to both clients; later calls push only tools, and only when toolsOnly is
	 * true.
	 */
	public void reset(String defaultWFO, int localLoopLength, String scale,
			RunningTools tools, VisibleMaps localMaps, String loadMode,
			int frameIndex, boolean animation, boolean combineImages,
			boolean toolsOnly) {

		try {
			mainManager.resetBusyCounter();
		} catch (Exception e) {
			Logger.logBug("Error occurred.", e);
		}

		this.wfo = defaultWFO;
		this.scale = scale;

		localTracker.reset(localLoopLength);
		remoteTracker.reset(localLoopLength);
		frameTracker.reset(new Integer(frameIndex));
		zoomTracker.reset(new ZoomParameters());
		toolsTracker.reset(tools);
		mapsTracker.reset(localMaps);

		mapProvider.reset();
		mapProvider.setWFO(defaultWFO);
		mapProvider.setScale(scale);
		mapProvider.setLoopLength(1);

		productProvider.reset();
		productProvider.setWFO(defaultWFO);
		productProvider.setScale(scale);
		productProvider.setLoopLength(localLoopLength);

		overlayImage = null;
		imageCacheFiles = null;

		if (initializedPreviously == false) {

			// This should only happen once, and after that,
			// only via the toolsOnly call.

			DepictableClient nullClient = null;
			// Visits standardDepictClient, then collaborativeDepictClient, then stops: after the
			// collaborative client, next becomes null and the condition fails.
			for (DepictableClient next = standardDepictClient; next != nullClient; next = (next == collaborativeDepictClient) ? nullClient
					: collaborativeDepictClient) {

				// Make sure all the parameters are set correctly.
				next.set("active tools", tools);
				next.set("visible maps", localMaps);
				next.set("animation", new Boolean(animation));
				next.set("combineImages", new Boolean(combineImages));
				next.set("loop length", new Integer(localLoopLength));
				next.set("frame index", new Integer(frameIndex));
				next.set("scale", scale);
				next.set("load mode", loadMode);

			}

			initializedPreviously = true;

		} else if (toolsOnly == true) {

			// The tools change is recorded before sending, so the server's echo counts as
			// acknowledged.
			toolsTracker.changeInitiated(tools, null);

			DepictableClient nullClient = null;
			for (DepictableClient next = standardDepictClient; next != nullClient; next = (next == collaborativeDepictClient) ? nullClient
					: collaborativeDepictClient) {

				next.set("active tools", tools);

			}

		}

		synchronized (localTracker) {
			// Wakes any product receiver waiting for the loop lengths to agree, so it tests
			// against the reset values.
			localTracker.notifyAll();
		}
	}

	/**
	 * Sends the visible maps to the depictable clients.
	 *
	 * @param localMaps
	 * @param forceNew
	 *            whether to send to the collaborative client even when it is
	 *            the current one.
	 */
	public void resetMaps(VisibleMaps localMaps, boolean forceNew) {

		// Recorded even when disconnected, so a later server notification of these maps is treated
		// as acknowledged.
		mapsTracker.changeInitiated(localMaps, null);

		DepictableClient nullClient = null;
		for (DepictableClient next = standardDepictClient; next != nullClient; next = (next == collaborativeDepictClient) ? nullClient
				: collaborativeDepictClient) {
			if (next == collaborativeDepictClient
					&& currentClient == collaborativeDepictClient && !forceNew)
				continue;

			next.set("visible maps", localMaps);

		}
	}

	public void resetServer() {

		// Only the current client is told; this needs a prior successful connect to have set
		// currentClient.
		currentClient.set("restart provider", new Boolean(true));

	}

	/**
	 * Connect to server.
	 *
	 * @param host
	 * @param urls
	 * @param collaborative
	 * @return exception or null
	 */
	public MessageException connect(final String host, final URL[] urls,
			final boolean collaborative) {

		// A null or empty host disconnects any current client and goes to DISCONNECTED; "LOCAL"
		// does the same but also logs.
		if (host == null || host.equals("")) {

			// We're going to local host only mode.

			if (connectionMode != DISCONNECTED) {

				currentClient.disconnect();
			}

			connectionMode = DISCONNECTED;

			return null;
		}

		if (host.equals("LOCAL")) {

			// We're going to local host only mode.

			if (connectionMode != DISCONNECTED) {

				currentClient.disconnect();
				connectionMode = DISCONNECTED;
			}

			Logger
			.logDebug(
					"Connected to local host.");
			return null;
		}

		// Any existing connection is dropped before a new one is tried, even if the new attempt
		// fails.
		if (connectionMode != DISCONNECTED)
			currentClient.disconnect();

		// Try to connect:

		MessageException ex = null;

		// Only with non-null urls is a client chosen and connected. An exception from connect
		// returns the mode to DISCONNECTED and is handed back to the caller.
		if (urls != null) {
			connectionMode = (collaborative) ? COLLABORATIVE : STANDARD;
			currentClient = (collaborative) ? collaborativeDepictClient
					: standardDepictClient;
ex = currentClient.connect(urls, null, mainManager
					.getClientInfo(), 1, 0, false, false);
		}

		if (ex != null) {

			connectionMode = DISCONNECTED;

		}
		return ex;
	}

	public void setScale(String scale) {
		// The local setters pass single as true, so both clients receive the value.
		handleScaleChange(scale, true);
	}

	public void setZoom(float zoomLevel, LatLong centerPoint) {
		if (connectionMode != DISCONNECTED)
			zoomTracker.changeInitiated(new ZoomParameters(zoomLevel,
					centerPoint), null);

		handleZoomChange(zoomLevel, centerPoint, true);
	}

	public void setLoopLength(int newLoopLength) {
		handleLoopLengthChange(newLoopLength, true);
	}

	public void setWFO(String wfo) {
		this.wfo = wfo;
		mapProvider.setWFO(wfo);
		productProvider.setWFO(wfo);
	}

	public void setFrameIndex(int frameIndex, boolean userInitiated) {

		if (connectionMode != DISCONNECTED) {

			// A change that is not user initiated and equals the client's current frame index is
			// dropped before anything is sent.
			if (!userInitiated && frameIndex == currentClient.getFrameIndex())
				return;

			frameTracker.changeInitiated(new Integer(frameIndex), null);
		}

		handleFrameIndexChange(frameIndex, true);
	}

	public void setAnimation(boolean on) {
		handleAnimationChange(on, true);
	}

	public void setCombineImages(boolean on) {
		handleCombineImagesChange(on, true);
	}

	public void setLoadMode(String loadMode) {
		handleLoadModeChange(loadMode, true);
	}

	public void setTools(RunningTools tools) {

		if (connectionMode != DISCONNECTED) {

			toolsTracker.changeInitiated(tools, null);

		}

		handleToolChange(tools, true);

	}

	public void setMaps(VisibleMaps maps) {

		if (connectionMode != DISCONNECTED) {
			mapsTracker.changeInitiated(maps, null);
		}

		handleMapsChange(maps, true);

	}

	/**
	 * Raises the busy counter, which LocalMapReceiver.finishedWithLoad lowers. The map key serves
	 * as both depict key and map key, and the depictable type comes from mapInfo.
	 */
	public void requestLocalMap(long key, boolean unload) {

		try {
			mainManager.incrementBusyCounter();
		} catch (Exception e) {
			Logger.logBug("Error occurred.", e);
		}

		preprocessedMapInfo.getIndex(key);

		ProductInfo info = new ProductInfo(key,
				true, false, 0, 1, mapInfo.getDepictableType(key), null, null);

		mapProvider.getDepictables(key, key, info, null, 0, 0, unload);
	}

	public void requestUserSuppliedImage(long key, long primaryKey,
			boolean isPrimary, ProductInfo info, File file, int loopLength,
			BufferedImage overlayImage, File[] imageCacheFiles, boolean unload) {

		try {
			mainManager.incrementBusyCounter();
		} catch (Exception e) {
			Logger.logBug("Error occurred.", e);
		}

		// With no overlay, overlayImage is cleared, which disables the overlay path even though
		// the old key remains. The cache files are stored in either case.
		if (overlayImage != null) {

			this.overlayImage = overlayImage;
			this.imageCacheFiles = imageCacheFiles;
			keyOfProductUsingOverlayImage = key;

		} else {

			this.overlayImage = null;
			this.imageCacheFiles = imageCacheFiles;

		}

		// When connected, a single-frame request is added for this key if currentClient has none,
		// using the latest local loop length.
		if (connectionMode != DISCONNECTED) {

			// Add a request for this key if the client does not have one yet.
			ArrayList rl = currentClient.items();
			int idx = rl.indexOf(new DepictablesRequest(key));

			if (idx == -1) {

				DepictablesRequest rd = new DepictablesRequest(key,
						primaryKey,
						true,
						1,
						isPrimary,
						info, null,
						false, 0, localTracker.getLatestLoopLength());

				currentClient.add(rd);

			}

		}

		// Now get the depictable.
		productProvider.getDepictable(key,
				info, loopLength, file,
				unload);

	}

	public void requestFXASnapshotImage(long key, boolean isPrimary,
			ProductInfo info, int loopLength) {

		try {
			mainManager.incrementBusyCounter();
		} catch (Exception e) {
			Logger.logBug("Error occurred.", e);
		}

		if (connectionMode != DISCONNECTED) {

			// Add a request for this key if the client does not have one yet.
			ArrayList rl = currentClient.items();
			int idx = rl.indexOf(new DepictablesRequest(key));

			if (idx == -1) {

				DepictablesRequest rd = new DepictablesRequest(key,
						0L,
								true,
								1,
								isPrimary,
								info, null,
								false, 0, localTracker.getLatestLoopLength());

				currentClient.add(rd);

			}
		}

		// Built on first use with loop length 1, and reused afterwards. Its receiver reports an
		// empty capture as a failed snapshot.
		if (snapshotProvider == null) {

			try {
				snapshotProvider = new DepictableProvider(
						5,
						new LocalProductReceiver(true));
			} catch (Exception e) {
				Logger.logBug("SHOULDN'T HAPPEN.", e);
			}

			snapshotProvider.setLoopLength(1);
		}

		// Now get the depicted image.
		snapshotProvider.getDepictable(key, info, loopLength, null, false);

	}

	public void requestClipboardImage(long key, boolean isPrimary,
			ProductInfo info, int loopLength) {

		try {
			mainManager.incrementBusyCounter();
		} catch (Exception e) {
			Logger.logBug("Error occurred.", e);
		}

		if (connectionMode != DISCONNECTED) {

			// Add a request for this key if the client does not have one yet.
			ArrayList rl = currentClient.items();
			int idx = rl.indexOf(new DepictablesRequest(key));

			if (idx == -1) {

				DepictablesRequest rd = new DepictablesRequest(key,
						0L,
								true,
								1,
								isPrimary,
								info, null,
								false, 0, localTracker.getLatestLoopLength());

				currentClient.add(rd);

			}
		}

		// Same lazy setup as the snapshot provider. Its receiver reports an empty capture as a
		// failed clipboard read.
		if (clipboardProvider == null) {

			try {
				clipboardProvider = new DepictableProvider(
						6,
						new LocalProductReceiver(false, true));
			} catch (Exception e) {
				Logger.logBug("SHOULDN'T HAPPEN.", e);
			}

			clipboardProvider.setLoopLength(1);
		}

		// Now get the depicted image.
		clipboardProvider.getDepictable(key, info, loopLength, null, false);

	}

	public void requestLocalProduct(long productKey, long primaryKey,
			boolean isPrimaryInGroup, ProductInfo info, boolean toggleable,
			boolean unload) {

		try {

			mainManager.incrementBusyCounter();

		} catch (Exception e) {
			Logger.logBug("Error occurred.", e);
		}

		// When connected, the request is mirrored to the server. With unload, it replaces any
		// existing request with the same key; otherwise it is added.
		if (connectionMode != DISCONNECTED) {

			int loopLength = localTracker.getLatestLoopLength();

			DepictablesRequest request = new DepictablesRequest(productKey,
					primaryKey, true, 0, isPrimaryInGroup, info, null,
					toggleable, 0, loopLength);

			if (unload)
				currentClient.replace(new DepictablesRequest(productKey),
						request);
			else
				currentClient.add(request);
		}

		productProvider.getDepictables(productKey, primaryKey, info, null, 0, 0,
				unload);
	}

	public void requestRemoteProduct(long productKey, long primaryKey,
			boolean isPrimaryInGroup, ProductInfo info, Marker marker,
			boolean toggleable, int maxWaitTime, boolean unload,
			boolean broadcast) {

		if (connectionMode == DISCONNECTED) {

			Logger.logDebug("Cannot make request: not connected to server.");

		} else {

			int loopLength = localTracker.getLatestLoopLength();

			// broadcast selects 3 rather than 2 for the request's fourth argument; only the server
			// holds such requests.
			DepictablesRequest request = new DepictablesRequest(productKey,
					primaryKey, true, broadcast ? 3 : 2, isPrimaryInGroup,
					info, marker, toggleable, maxWaitTime, loopLength);

			if (unload)
				currentClient.replace(new DepictablesRequest(productKey),
						request);
			else
				currentClient.add(request);

		}

	}

	public void toggleProduct(long productKey, boolean toggledOn) {

		if (connectionMode != DISCONNECTED) {

			currentClient.modify(new DepictablesRequest(productKey, toggledOn),
					3);

		}

	}

	public void unloadLocalMap(long mapKey) {
		mapProvider.unload(mapKey, false);
	}

	public void unloadLocalProduct(long productKey) {

		productProvider.unload(productKey, false);

		if (connectionMode != DISCONNECTED) {
			currentClient.remove(new DepictablesRequest(productKey));
		}

	}

	public void unloadRemoteProduct(long productKey) {
		if (connectionMode == DISCONNECTED) {
			Logger.logDebug("Cannot remove: not connected to server.");
		} else
			currentClient.remove(new DepictablesRequest(productKey));
	}

	public void clearRemoteProducts(long localPrimaryMapKey) {
		if (connectionMode == DISCONNECTED) {

			Logger
					.logDebug("Cannot clear: not connected to server.");
		} else {
			// The primary map key is set before clearing, so the client has it when the clear is
			// processed.
			currentClient.set("primaryMapKey", new Long(localPrimaryMapKey));
			currentClient.clear();
		}
	}

	/**
	 * Resets mapProvider and sets it to loop length 1 at the new scale before passing the scale to
	 * the clients.
	 */
	private void handleScaleChange(String scale, boolean single) {

		this.scale = scale;

		mapProvider.reset();
		mapProvider.setLoopLength(1);
		mapProvider.setScale(scale);

		// Rule shared by every handler below: a client is updated when the change is local
		// (single), when disconnected, or when it is not the current client. For example, a server
		// change in STANDARD mode updates only the collaborative client.
		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("scale", scale);

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("scale", scale);
	}

	private void handleZoomChange(float zoomLevel, LatLong centerPoint,
			boolean single) {

		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("zoom", new ZoomParameters(zoomLevel,
					centerPoint));

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("zoom", new ZoomParameters(zoomLevel,
					centerPoint));
	}

	/**
	 * Returns true only when the latest local loop length actually changes. In that case it starts
	 * the change on localTracker under its lock, resizes the product provider, and reloads local
	 * layers.
	 */
	private boolean handleLoopLengthChange(int newLoopLength, boolean single) {

		boolean lengthChangedIn = false;
		synchronized (localTracker) {

			if (localTracker.getLatestLoopLength() != newLoopLength) {

				// From here until acknowledged, receiveDepictable treats the old length as in
				// effect. Going from 10 to 6 makes frame 7 arrive as frame 3.
				localTracker.changeInitiated(newLoopLength, null);
				lengthChangedIn = true;

			}
		}

		if (lengthChangedIn)
			productProvider.setLoopLength(newLoopLength); // only if
		// changed

		if (single)
			remoteTracker.changeInitiated(newLoopLength, localTracker);

		// Clients are updated even when the length did not change. For example, setting 6 when the
		// latest is already 6 returns false but still sends 6.
		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("loop length", new Integer(newLoopLength));

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("loop length", new Integer(
					newLoopLength));

		// Reload local layers at the new loop length.
		if (lengthChangedIn) {
			// Reloads underlays: maps through mapProvider, and products only when their source is
			// 0. Map layers need a key above -1, and overlays are reloaded only when their source
			// is 0.
			for (int i = 0; i < layerManager.numUnderlays(); i++) {

				if (layerManager.underlayMap(i)) {
					mapProvider.getDepictables(layerManager.underlayKey(i),
							layerManager.underlayMapKey(i), layerManager
									.underlayInfo(i), null, 0, 0, false);
				} else {

					if (layerManager.underlaySource(i) == 0)
						productProvider.getDepictables(
								layerManager.underlayKey(i), layerManager
										.underlayMapKey(i), layerManager
										.underlayInfo(i), layerManager
										.underlayMarker(i), 0, 0, false);

				}

			}
			for (int i = 0; i < layerManager.numMaps(); i++) {
				if (layerManager.mapKey(i) > -1)
					mapProvider.getDepictables(layerManager.mapKey(i),
							layerManager.mapKey(i), layerManager.mapInfo(i),
							null, 0, 0, false);
			}
			for (int i = 0; i < layerManager.numOverlays(); i++) {

				if (layerManager.overlaySource(i) == 0)
					productProvider.getDepictables(layerManager.overlayKey(i),
							layerManager.overlayMapKey(i), layerManager
									.overlayInfo(i), layerManager
									.overlayMarker(i), 0, 0, false);

			}

		}

		return lengthChangedIn;
	}

	private void handleLoadModeChange(String loadMode, boolean single) {

		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("load mode", loadMode);

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("load mode", loadMode);

	}

	private void handleFrameIndexChange(int frameIndex, boolean single) {

		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("frame index", new Integer(frameIndex));

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("frame index", new Integer(frameIndex));
	}

	private void handleAnimationChange(boolean newValue, boolean single) {
		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("animation", new Boolean(newValue));

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("animation", new Boolean(newValue));
	}

	private void handleCombineImagesChange(boolean newValue, boolean single) {
		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("combineImages", new Boolean(newValue));

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient
					.set("combineImages", new Boolean(newValue));
	}

	private void handleToolChange(RunningTools runningTools, boolean single) {

		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("active tools", runningTools);

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("active tools", runningTools);

	}

	private void handleMapsChange(VisibleMaps maps, boolean single) {

		if (single || connectionMode == DISCONNECTED
				|| currentClient != standardDepictClient)

			standardDepictClient.set("visible maps", maps);

		if (single || connectionMode == DISCONNECTED
				|| currentClient != collaborativeDepictClient)

			collaborativeDepictClient.set("visible maps", maps);

	}

}
