package fsl.depict;

import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.net.FileAccessTransceiver;
import fsl.net.FileAccessTransceiverUser;
import fsl.tools.Marker;
import fsl.tools.point.MovablePoint;
import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.Packer;
import fsl.util.PreprocessedProductInfo;
import fsl.util.ProductInfo;
import fsl.util.SystemProperties;
import fsl.util.URLProductInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Timer;

/**
 * Distributes WFO products to a GUI for displaying.  Each instance of
 * DepictableProvider "wraps" around a data generator, and it is the job of the
 * provider to coordinate the generator with the GUI's products.
 */
public class DepictableProvider implements FileAccessTransceiverUser {
	/**
	 * The name for querying this class's type.
	 */
	public static final String TYPE_NAME = "depictProvider";

	/**
	 * Indicates that no map should be loaded with the product.
	 */
	public static final int NO_MAP = 0;

	/**
	 * Indicates that a single map for the entire loop should be created.
	 */
	public static final int SINGLE_MAP = 1;

	/**
	 * Indicates that multiple maps (one for each frame) should be created.
	 */
	public static final int MULTIPLE_MAPS = 2;

	/**
	 * Directory in which marker files are written, within the localization
	 * data sets directory.
	 */
	private static final String MARKER_DIRECTORY =
		System.getProperty("fxa.home", "/scratch/awips/fxa")
			+ "/data/localizationDataSets/"
			+ Configurator.getConfigurator().get("FXCLOCALIZATION");

	/**
	 * Timeout in seconds for exporting depictables.  If less than 1, no
	 * timeout is enforced.
	 */
	private static final int EXPORT_TIMEOUT =
		SystemProperties.getPropertyAsInteger("fxc.depictgen.timeout", -1);

	/**
	 * Number of maps to leave cached, so that changes in the other loaded
	 * products need only be layered on top of a previously created cached map.
	 */
	private static final int MAXIMUM_MAPS_CACHED =
		SystemProperties.getPropertyAsInteger(
			"fxc.depictgen.mapcache.maximum", 0);

	/**
	 * Descriptive information for the product types we support.
	 */
	DepictableTypeInfo depictTypeInfo = DepictableTypeInfo.getDepictableTypeInfo();

	/**
	 * Flag for indicating whether compression should be used.
	 */
	boolean compress = false;

	/**
	 * Flag for indicating whether images should be combined for DataGenerator.
	 */
	boolean combineImages = false;

	/**
	 * Number of frames in the loop.
	 */
	int frameCount = 0;

	/**
	 * How many frames the latest setLoopLength() call requested.
	 */
	int latestFrameCount = 0;

	/**
	 * Which frame in the loop was most recently requested for viewing.
	 */
	int frameIndex = 0;

	/**
	 * The type of generator being wrapped.
	 */
	int generatorType = 0;

	/**
	 * The object actually generating data in its raw form.
	 */
	Generator dataGenerator = null;

	/**
	 * The object handling the data once it is generated.
	 */
	DepictableReceiver receiver = null;

	/**
	 * Storage for depictables provided to the receiver earlier.
	 */
	HashMap<Long, ArrayList<Depictable>> savedProducts =
		new HashMap<Long, ArrayList<Depictable>>();

	/**
	 * Storage for map keys of saved depictables.
	 */
	HashMap<Long, Long> savedMapKeys = new HashMap<Long, Long>();

	/**
	 * Storage for maps created for products provided to the receiver earlier.
	 */
	HashMap<Long, ArrayList<Depictable>> savedMaps =
		new HashMap<Long, ArrayList<Depictable>>();

	/**
	 * Storage for whether or not a list of saved maps is one per frame, keyed
	 * by product key.
	 */
	HashMap<Long, Boolean> savedMapsArePerFrame =
		new HashMap<Long, Boolean>();

	/**
	 * Storage for the product information from the savedProducts entries.
	 */
	HashMap<Long, ProductInfo> savedInfos = new  HashMap<Long, ProductInfo>();

	/**
	 * Storage for the markers saved with the savedProducts entries.
	 */
	HashMap<Long, Marker> savedMarkers = new HashMap<Long, Marker>();

	/**
	 * Storage for the map draw times saved with the savedProducts entries.
	 */
	HashMap<Long, Integer> savedTimes = new HashMap<Long, Integer>();

	/**
	 * Cache of loaded maps, most-recently-used first.
	 */
	LinkedList<Depictable> cachedMapDepictables = null;

	/**
	 * Cache of loaded maps scales, same order as depictables cache.
	 */
	LinkedList<String> cachedMapDepictableScales = null;

	/**
	 * Cache of loaded maps WFOs, same order as depictables cache.
	 */
	LinkedList<String> cachedMapDepictableWFOs = null;

	/**
	 * Timer to kick off an action that will try to interrupt the export thread
	 * after a certain amount of time.
	 */
	private Timer exportTimeoutTimer = null;

	/**
	 * The information on the available maps.
	 */
	private MapInfo mapInfo = null;

	/**
	 * The thread that performs all action in the background so that the main
	 * window's graphical updates are not held up.
	 */
	private Thread secretaryThread = null;

	/**
	 * The queue of operations being performed by the secretary thread.
	 */
	private ArrayList<DepictableOperation> operations =
		new ArrayList<DepictableOperation>();

	/**
	 * Used to make sure only one thing involving export is occurring at a
	 * time.
	 */
	private Object generatorLock = new Object();

	/**
	 * Used to make sure only one operation is executing at a time.
	 */
	private Object operationExecutionLock = new Object();

	/**
	 * Used to coordinate attempts to read stderr of the preprocessor
	 * subprocess.
	 */
	private Object subprocessLock = new Object();

	/**
	 * Stderr of the preprocessor subprocess, as a buffered reader.
	 */
	private BufferedReader subprocessReader;

	/**
	 * Thread that reads stderr of the preprocessor subprocess, to ensure that
	 * the process does not freeze if it has a lot of processing to do and thus
	 * would be prone to filling the pipe with stderr output.
	 */
	private Thread subprocessThread = null;

	/**
	 * Access to the file access controller for locking and unlocking
	 * marker-related files.
	 */
	private FileAccessTransceiver faTransceiver = null;

	/**
	 * Address of the associated file access controller for getting the
	 * correct marker-related information.
	 */
	private Address facAddress = null;

	/**
	 * Client information used when finding the file access controller.
	 */
	private ClientInfo clientInfo = new ClientInfo();

	/**
	 * Construct a depictable provider that uses the URL data generator type
	 * and does not set up a receiver.
	 */
	public DepictableProvider() throws Exception {
		// Type 4 is the URL generator.
		this(4, null, false);
	}

	/**
	 * Construct a depictable provider that uses the specified data generator
	 * type and does not set up a receiver.
	 * 
	 * @param generatorType		Type of data generator.
	 */
	public DepictableProvider(int generatorType) throws Exception {
		this(generatorType, null, false);
	}

	/**
	 * Construct a depictable provider that uses the specified receiver and
	 * the URL data generator type.
	 * 
	 * @param receiver			Receiver that will handle the output.
	 */
	public DepictableProvider(DepictableReceiver receiver) throws Exception {
		this(4, receiver, false);
	}

	/**
	 * Construct a depictable provider that uses the specified data generator
	 * type and uses the specified receiver.
	 * 
	 * @param generatorType		Type of data generator.
	 * @param receiver			Receiver that will handle the output.
	 */
	public DepictableProvider(int generatorType, DepictableReceiver receiver)
			throws Exception {
		this(generatorType, receiver, false);
	}

	/**
	 * Construct a depictable provider that uses the specified data generator
	 * type and uses the specified receiver.
	 * 
	 * @param generatorType		Type of data generator.
	 * @param receiver			Receiver that will handle the output.
	 * @param compress			True if output should be compressed, false otherwise.
	 */
	public DepictableProvider(int generatorType, DepictableReceiver receiver,
			boolean compress) throws Exception {
		// The generator is chosen before the worker exists. The timeout timer tolerates a null
		// secretaryThread until it is set below.
		chooseGenerator(generatorType);

		if (receiver != null) {
			useReceiver(receiver);
		}

		setCompression(compress);

		// Prepare the secretary thread to do all the work for this provider,
		// so the operations take place in the background rather than in the
		// GUI thread.
		Thread t = new Thread(new Runnable(){
			public void run() {
				while (true) {
					while (operations.size() == 0) {
						try {
							synchronized (operations) {
								// Recheck under the lock before waiting. delegateToSecretary()
								// adds and notifies while holding the same lock, so a notification
								// cannot slip in between this check and wait().
								if (operations.size() == 0) {
									operations.wait();
								}
							}
						} catch (InterruptedException ie) {
							// do nothing
						} catch (Exception e) {
							Logger.logBug("Error from wait() on list.", e);
						}
					}

					while (operations.size() > 0) {
						DepictableOperation op = null;
						synchronized (operations) {
							if (operations.size() == 0) {
								// reset() or finish() may have emptied the list since the unlocked
								// size check above.
								break;
							}
							op = operations.remove(0);
							// The interrupted status is cleared under the operations lock, in the
							// same step that takes the operation. An interrupt meant for the
							// previous operation, from the timeout timer or reset(), therefore
							// does not cancel this one.
							Thread.interrupted(); // clear interrupted status
						}

						// Holding operationExecutionLock for the whole execution makes
						// chooseGenerator(), useReceiver() and setCompression() block until the
						// current operation ends, so none of them changes state mid-operation.
						synchronized (operationExecutionLock) {
							try {
								// A second check skips the operation if an interrupt arrived after
								// it was taken but before it started. Thread.interrupted() also
								// clears the flag again here.
								if (!Thread.interrupted()) {
									if (!op.execute(DepictableProvider.this)) {
										Logger.logBug("Operation did not complete successfully.", null);
									}
								}
							} catch (Exception e) {
								Logger.logBug("Bug encountered while executing "
									+ "action.", e);
							}
						}
					}
				}
			}
		}, "DepictableProvider Worker");
		t.start();
		// secretaryThread is published under the operations lock because the timeout timers,
		// reset() and finish() read it under that lock; until it is set they skip the interrupt.
		synchronized (operations) {
			secretaryThread = t;
		}
	}

	/**
	 * Determine whether the depictable provider will respond to pings for
	 * the specified address.
	 */
	@Override
	public boolean respondToPing(Address address) {
		return ((facAddress != null) && (address.equals(facAddress)));
	}

	/**
	 * Receive word that a message could not be delivered to a recipient.
	 */
	@Override
	public void handleMessageDeliveryFailure(Address[] from,
			Address recipient, Serializable obj, Exception e) {
		// from must hold at least one address.
		Logger.logProblem("Message containing " + obj + " intended "
			+ "for " + from[0] + " failed delivery at " + recipient + ": "
			+ e);
	}

	/**
	 * Called to indicate that the file access controller is terminating.
	 */
	@Override
	public void handleFileAccessControllerShuttingDown(Address address) {
		Logger.logEvent("File access controller is shutting down.  This means "
				+ "that it will no longer be possible to retrieve products "
				+ "requiring baselines or points.");
		// With no address, lockFile() fails, respondToPing() answers false and finish() skips
		// unregistering.
		facAddress = null;
	}

	/**
	 * Change generator types.
	 * 
	 * @param generatorType		Type of data generator.
	 */
	public void chooseGenerator(int generatorType) {
		// Lock order is operationExecutionLock, then generatorLock. dataExported() takes only
		// generatorLock and so can run while an operation is executing.
		synchronized (operationExecutionLock) {
			synchronized (generatorLock) {
				this.generatorType = generatorType;
	
				switch (this.generatorType) {
					case 1:
					case 2:
						// Data generator or app generator.
						if (this.generatorType == 2) {
							dataGenerator = new AppGenerator();
						} else {
							dataGenerator = new DataGenerator();
						}
	
						// Only the map generator uses the map cache.
						cachedMapDepictables = null;
						cachedMapDepictableScales = null;
						cachedMapDepictableWFOs = null;
	
						if (faTransceiver == null) {
							try {
								faTransceiver =
									new FileAccessTransceiver(
										"depictProviderFileAccessClient",
										null, this);
							} catch (Exception e) {
								Logger.logProblem("Unable to create file "
									+ "access transceiver; communication with "
									+ "file access controller will be "
									+ "impossible, and thus this provider "
									+ "will not be able to retrieve products "
									+ "that involve baselines or points.  The "
									+ "problem was: " + e);
								// Breaking here also skips the controller lookup and the timeout
								// setup below.
								break;
							}
						}
	
						// Set up connection to the file access controller
						// so we can acquire file locks.
						if (facAddress != null) {
							// A known controller address ends setup here. The timeout timer below
							// is then neither created nor replaced, and exportTimeoutTimer keeps
							// whatever the previous generator type set.
							break;
						}
						try {
							Address[] from = new Address[2];
							from[0] = faTransceiver.getAddress();
							// The dispatcher port defaults to 1129 when the property is unset.
							int port = SystemProperties.getPropertyAsInteger(
														"fxc.dispatcher.port",
														1129);
							from[1] = new Address(port, "dispatcher");
							facAddress = faTransceiver.getDispatchable(
								from[1], from, "fileAccessController", null,
								clientInfo, true, 120);
						} catch (Exception e) {
							Logger.logProblem("Problem finding associated "
								+ "file access controller, and thus this "
								+ "provider will not be able to retrieve "
								+ "products that involve baselines or points."
								+ "  The problem was: " + e);
							break;
						}
						if (facAddress == null) {
							Logger.logProblem("No associated file access "
								+ "controller provided by dispatcher, and "
								+ "thus this provider will not be able to "
								+ "retrieve products that involve baselines "
								+ "or points.");
						}

						// Set up the generation timeout, if one is enabled.
						stopTimer();
						if (EXPORT_TIMEOUT < 1) {
							exportTimeoutTimer = null;
							break;
						}
						Logger.logVerbose("Enabling timeout of "
							+ EXPORT_TIMEOUT + " seconds for standard "
							+ "depictable generation attempts.");
						// Swing Timer delays are in milliseconds, so a timeout of 30 gives 30000.
						// The timer repeats by default, so it keeps interrupting once per period
						// until stopTimer() is called. Its action runs on the event dispatch
						// thread.
						exportTimeoutTimer = new Timer(EXPORT_TIMEOUT * 1000,
								new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								synchronized (operations) {
									if (secretaryThread != null) {
										try {
											Logger.logVerbose(
												"Interrupting depictable load"
												+ " as it has timed out.");
											secretaryThread.interrupt();
										} catch (Exception ex) {
											Logger.logBug("Unable to "
												+ "interrupt secretary"
												+ " thread.", ex);
										}
									}
								}
							}
						});
						break;
					case 3:
						// Map generator.
						stopTimer();
						exportTimeoutTimer = null;

						dataGenerator = new MapGenerator();

						// Null cache lists mean caching is off; createDepictables checks for null
						// before any lookup.
						if (MAXIMUM_MAPS_CACHED > 0) {
							cachedMapDepictables = new LinkedList<Depictable>();
							cachedMapDepictableScales = new LinkedList<String>();
							cachedMapDepictableWFOs = new LinkedList<String>();
						} else {
							cachedMapDepictables = null;
							cachedMapDepictableScales = null;
							cachedMapDepictableWFOs = null;
						}
						break;
					case 4:
						// URL generator.
						dataGenerator = new URLGenerator();
	
						cachedMapDepictables = null;
						cachedMapDepictableScales = null;
						cachedMapDepictableWFOs = null;

						// Set up the generation timeout, if one is enabled.
						if (EXPORT_TIMEOUT < 1) {
							exportTimeoutTimer = null;
							break;
						}
						Logger.logVerbose("Enabling timeout of "
							+ EXPORT_TIMEOUT + " seconds for URL "
							+ "depictable generation attempts.");
						exportTimeoutTimer = new Timer(EXPORT_TIMEOUT * 1000,
								new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								synchronized (operations) {
									if (secretaryThread != null) {
										try {
											Logger.logVerbose(
												"Interrupting depictable load "
												+ "as it has timed out.");
											secretaryThread.interrupt();
										} catch (Exception ex) {
											Logger.logBug("Unable to "
												+ "interrupt secretary "
												+ "thread.", ex);
										}
									}
								}
							}
						});
						break;
					case 5:
						// Snapshot generator; no timeout.
						stopTimer();
						exportTimeoutTimer = null;

						dataGenerator = new SnapshotGenerator();
						break;
					case 6:
						// Clipboard generator; no timeout.
						stopTimer();
						exportTimeoutTimer = null;

						dataGenerator = new ClipboardGenerator();
						break;
					// generatorType already holds the unknown value, while dataGenerator and the
					// timer stay as they were.
					default:
						Logger.logBug("Ignoring choice of unknown generator "
							+ "type " + this.generatorType, null);
						break;
				}
			}
		}
	}

	/**
	 * Change the receiver.
	 * 
	 * @param receiver			Receiver that will handle the output.
	 */
	public void useReceiver(DepictableReceiver receiver) {
		synchronized (operationExecutionLock) {
			this.receiver = receiver;
		}
	}

	/**
	 * Enable or disable compression.
	 * 
	 * @param enable			True to enable compression, false to disable.
	 */
	public void setCompression(boolean enable) {
		synchronized (operationExecutionLock) {
			compress = enable;
		}
	}

	/**
	 * Enable or disable combination of images.
	 * 
	 * @param enable			True to combine images, false otherwise.
	 */
	public void setImageCombine(boolean enable) {
		delegateToSecretary(new SetImageCombineOperation(enable));
	}

	/**
	 * Change the number of frames that will be made available in a loop.
	 * 
	 * @param frames			The number of frames required for the loop.
	 */
	public void setLoopLength(int frames) {
		// Remember how many frames we want.
		latestFrameCount = frames;

		// combineImages is read on the caller's thread when the operation is queued, not when it
		// runs.
		delegateToSecretary(new SetLoopLengthOperation(frames, combineImages));
	}

	/**
	 * Change the index of the frame to be displayed.
	 * 
	 * @param index			The frame index (the first frame is index 0).
	 */
	public void setFrameIndex(int index) {
		delegateToSecretary(new SetFrameIndexOperation(index));
	}

	/**
	 * Set the scale of the map (and thus the level of detail).  Does not
	 * reload anything currently displayed; use the next load call to perform
	 * the actual load.
	 * 
	 * @param scale			One of the available scale strings.
	 */
	public void setScale(String scale) {
		delegateToSecretary(new SetScaleOperation(scale));
	}

	/**
	 * Set the WFO being used.  Does not change anything currently displayed;
	 * use the next load call to perform the actual change.
	 * 
	 * @param wfo			The WFO to use.
	 */
	public void setWFO(String wfo) {
		// mapInfo is loaded on the caller's thread, before the queued WFO change runs.
		mapInfo = MapInfo.getMapInfo();

		delegateToSecretary(new SetWFOOperation(wfo));
	}

	/**
	 * Set the load mode for the depictable provider (and the generator it
	 * wraps, once a generator is selected).  Does not change anything
	 * currently displayed; use the next load call to perform the actual
	 * load.
	 * 
	 * @param loadMode			Load mode from the DepictableWindow.
	 */
	public void setLoadMode(String loadMode) {
		delegateToSecretary(new SetLoadModeOperation(loadMode));
	}

	/**
	 * Tell the provider that the specified data item has been exported.  This
	 * only has an effect when the app generator is being used.
	 * 
	 * @param exportName		Name of the data sent from some display.
	 */
	public void dataExported(String exportName) {
		synchronized (generatorLock) {
			if (generatorType == 2) {
				((AppGenerator) dataGenerator).exported(exportName);
			}
		}
	}

	/**
	 * Send a depictable to the receiver.
	 * 
	 * @param key				Product key.
	 * @param productInfo		Product information.
	 * @param frameIndex		Frame index.
	 * @param file				File containing the depictable.
	 * @param convertToJpeg		True to convert to JPEG, false otherwise.
	 */
	public void getDepictable(long key, ProductInfo productInfo, int frameIndex,
			File file, boolean convertToJpeg) {
		delegateToSecretary(new LoadFileOperation(key, productInfo, frameIndex,
			file, convertToJpeg));
	}

	/**
	 * Send the specified product to a depictable, and then send (possibly
	 * multiple) depictable objects representing the product to the receiver.
	 * 
	 * @param key				Product key.
	 * @param mapKey			Key for map associated with the product.
	 * @param productInfo		Information for the product.
	 * @param marker			Marker for generating differential products.
	 *                         	If null, then a baseline comparison is not 
	 *                          required.
	 * @param mapMode			One of NO_MAP, SINGLE_MAP, or MULTIPLE_MAPS,
	 * 							indicating if (and how many) maps are needed.
	 * @param mapDrawTime		Amount of time to draw the map if there are
	 * 							multiple frames.
	 * @param unloadFirst		If true, the image should be removed from
	 * 							previous loads supplied to the receiver before
	 * 							depictables are provided to it for the current
	 * 							one.
	 */
	public void getDepictables(long key, long mapKey, ProductInfo productInfo,
			Marker marker, int mapMode, int mapDrawTime, boolean unloadFirst) {
		// combineImages is captured when the load is queued, as in setLoopLength().
		delegateToSecretary(new LoadOperation(key, mapKey, productInfo,
			marker, mapMode, mapDrawTime, unloadFirst, combineImages));
	}

	/**
	 * Clear any depictables stored on behalf of the receiver under the
	 * specified product key.
	 */
	public void unload(long key, boolean unloadMaps) {
		delegateToSecretary(new UnloadOperation(key, unloadMaps));
	}

	/**
	 * Clear out all saved depictables and cancel any pending loads.
	 */
	public void reset() {
		// Interrupt the thread immediately, and drop any pending operations.
		synchronized (operations) {
			// The interrupt and the clear happen under one lock, and ResetOperation is queued only
			// after the list is emptied, so the pending operations never run.
			if (secretaryThread != null) {
				try {
					Logger.logVerbose("Interrupting depictable load "
						+ "because of reset.");
					secretaryThread.interrupt();
				} catch (Exception ex) {
					Logger.logBug("Unable to interrupt secretary thread.", ex);
				}
			}
			operations.clear();
		}
		delegateToSecretary(new ResetOperation());
	}

	/**
	 * Clean-up before the program shuts down.
	 */
	public void finish() {
		if (facAddress != null) {
			try {
				faTransceiver.unregisterWithFileAccessController(facAddress);
			} catch (Exception e) {
				Logger.logProblem("Could not unregister from file access "
					+ "controller " + facAddress + ": " + e);
			}
			facAddress = null;
		}
		synchronized (operations) {
			// The worker loop has no exit, so this interrupt only stops the current operation; the
			// thread then waits for more work.
			if (secretaryThread != null) {
				try {
					secretaryThread.interrupt();
				} catch (Exception ex) {
					Logger.logBug("Unable to interrupt secretary thread.", ex);
				}
			}
			operations.clear();
		}
		if (dataGenerator != null) {
			dataGenerator.finish();
		}
	}

	/**
	 * Create all depictables for a product and its map as indicated by the
	 * parameters, and pass all the depictables to the specified receiver.
	 * 
	 * @param key				Product key.
	 * @param mapKey			Key to associated map.
	 * @param productInfo		Information for the product.
	 * @param marker			Marker for generating differential products.
	 *                         	If null, then a baseline comparison is not
	 *                          required.
	 * @param mapMode			One of NO_MAP, SINGLE_MAP, or MULTIPLE_MAPS,
	 * 							indicating if (and how many) maps are needed.
	 * @param mapDrawTime		Amount of time to draw the map if there are
	 * 							multiple frames.
	 * @param unloadFirst		If true, the image should be removed from
	 * 							previous loads supplied to the receiver before
	 * 							depictables are provided to it for the current
	 * 							one.
	 * @param lossyCompress		True to do lossy compression on the image.
	 * @return					Always true.
	 */
	boolean createDepictables(long key, long mapKey, ProductInfo productInfo,
			Marker marker, int mapMode, int mapDrawTime, boolean unloadFirst,
			boolean lossyCompress) {
		// Get the class associated with depictables for this type of product.
		Class depictableClass =
			depictTypeInfo.getDepictableClass(
				productInfo.getDepictableType());

		// Create a flag to track whether or not we should stop generating
		// depictables.
		boolean abort = false;

		// Create a buffer to hold the original point label file contents,
		// needed if the marker is a point.
		char[] pointLabelContents = null;

		// Make a list to hold all the depictables we are planning to generate,
		// so that we can store them off in the saved list.
		ArrayList<Depictable> products = new ArrayList<Depictable>();
		ArrayList<Depictable> maps = new ArrayList<Depictable>();

		// Remove the image (e.g. this is a modified version of an image that
		// was already loaded).
		if (unloadFirst) {
			// Only the generator is told to drop the earlier load for this key; the receiver is
			// not called here.
			dataGenerator.unload(key, false);
		}

		// Determine if a usable map exists in the cache.
		int cachedMapId = -1;
		if ((cachedMapDepictables != null)
				&& (dataGenerator instanceof MapGenerator)) {
			MapGenerator mapGenerator = (MapGenerator) dataGenerator;
			// The lists are parallel. An entry is reusable only if its WFO, its scale and its
			// depictable's key all match the current request.
			for (int ii = 0; ii < cachedMapDepictables.size(); ii++) {
				if (cachedMapDepictableWFOs.get(ii).equals(
							mapGenerator.getWFO())
						&& cachedMapDepictableScales.get(ii).equals(
								mapGenerator.getScale())
						&& (cachedMapDepictables.get(ii).getKey() == key)) {
					cachedMapId = ii;
					break;
				}
			}
		}

		if (productInfo != null) {
			if (productInfo.getProductModel() == null) {
				Logger.logVerbose("Creating depictables for map (key " + key
					+ ").");
			} else {
				Logger.logVerbose("Creating depictables for \""
					+ productInfo.getProductModel().getName() + "\" (key "
					+ key + ", map key " + mapKey + ") with marker " + marker
					+ ".");
			}
		}

		if (cachedMapId != -1) {
			Logger.logVerbose("Found map in cache; no need to load from "
				+ "scratch.");
		} else if (marker != null) {
			Logger.logVerbose("File "
				+ marker.getFile(MARKER_DIRECTORY)
				+ " will be used to generate this product.");
			// Lock the marker file to prevent changes while it is in use,
			// then write the marker out.
			if (lockFile(marker.getFile(MARKER_DIRECTORY), true)) {
				marker.saveToFile(MARKER_DIRECTORY, true);
			} else {
				Logger.logProblem("Marker could not be saved to file, "
					+ "so product with key " + key + " will probably not be "
					+ "fetched properly.");
			}

			// For points, there is an additional file holding the point
			// label.
			if (marker instanceof MovablePoint) {
				// Fixed, shared path. Its current contents are kept in pointLabelContents and
				// written back after generation.
				File f = new File("/tmp/timeSeries.pointLabel");
				boolean exists;
				try {
					exists = f.exists();
				} catch (Exception e) {
					Logger.logProblem("Could not check to see if file "
						+ "\"" + f + "\" exists, so assuming it does not: "
						+ e);
					exists = false;
				}
				if (!lockFile(f, true)) {
					Logger.logProblem("File \"" + f + "\" could not be locked, "
						+ "so the point product may not be generated "
						+ "correctly.");
				} else {
					boolean skipWrite = false;
					if (exists) {
						try {
							FileReader fileIn = new FileReader(f);
							pointLabelContents = new char[(int) f.length()];
							fileIn.read(pointLabelContents, 0,
								pointLabelContents.length);
							fileIn.close();
						} catch (Exception e) {
							Logger.logProblem("Could not save original "
								+ "contents of file \"" + f + "\": " + e);
							pointLabelContents = null;
							// With no copy of the original, the file is left untouched rather than
							// overwritten.
							skipWrite = true;
						}
					}

					if (!skipWrite) {
						try {
							FileWriter fileOut = new FileWriter(f);
							fileOut.write(((MovablePoint) marker).getName());
							fileOut.flush();
							fileOut.close();
						} catch (Exception e) {
							Logger.logProblem("Could not write out the "
								+ "file \"" + f + "\": " + e);
						}
					}
				}
			}
		}

		// If we're dealing with a preprocessed image, we won't need to use a
		// data generator.  Otherwise, we can proceed normally.
		if (cachedMapId != -1) {
			// Rather than recreate the map from scratch, use the stored
			// version from the cache.
			Depictable d = cachedMapDepictables.get(cachedMapId);
			// The cached depictable goes to maps or products depending on whether the product has
			// a model, as in the preprocessed path.
			if (productInfo.getProductModel() == null) {
				maps.add(d);
			} else {
				products.add(d);
			}
			if (receiver != null) {
				// A cached map is delivered as frame 0 and not flagged as a map.
				receiver.receiveDepictable(key, false, 0, d);
			}
		} else if ((productInfo == null)
				|| !(productInfo instanceof PreprocessedProductInfo)) {
			// Fetch the appropriate number of depictables for the generator
			// to create.
			boolean atopMap = (productInfo != null)
				&& (productInfo.getProjection() == 2);

			// Keys -2 and -3 load with the third parameter set. Key -4 passes atopMap, which is
			// true only for projection 2. Any other key uses neither.
			if (generatorType == 2) {
				// Special map keys (-2, -3 and -4) change how the load is
				// done.
				if ((mapKey == -2L)
						|| (mapKey == -3L)) {
					dataGenerator.load(new AppGenerator.AppLoadParameters(
						key, false, true));
				} else if (mapKey == -4L) {
					dataGenerator.load(new AppGenerator.AppLoadParameters(
						key, atopMap, false));
				} else {
					dataGenerator.load(new AppGenerator.AppLoadParameters(
						key, false, false));
				}
			} else if (generatorType == 1) {
				// Lossy compression applies only to IFF and M_IMAGE
				// products.
				boolean useLossyCompression = lossyCompress
					&& ((productInfo.getDepictableType() == "IFF")
						|| (productInfo.getDepictableType() == "M_IMAGE"));

				// Special map keys (-2, -3 and -4) change how the load is
				// done.
				if ((mapKey == -2L)
						|| (mapKey == -3L)) {
					dataGenerator.load(new DataGenerator.DataLoadParameters(key,
						false, true, mapDrawTime, useLossyCompression, 0));
				} else if (mapKey == -4L) {
					dataGenerator.load(new DataGenerator.DataLoadParameters(
						key, atopMap, false, mapDrawTime,
						useLossyCompression, 0));
				} else {
					dataGenerator.load(new DataGenerator.DataLoadParameters(
						key, false, false, mapDrawTime, useLossyCompression,
						0));
				}
			} else if (generatorType == 4) {
				dataGenerator.load(new URLGenerator.URLLoadParameters(
					(URLProductInfo) productInfo));
			}
	
			Logger.logDebug("Creating " + frameCount + " "
				+ (frameCount == 1 ? "depictable " : "depictables ")
				+ "for key " + key + ".");
	
			if (mapMode == SINGLE_MAP) {
				Logger.logDebug("Also creating a map for key " + key + ".");
			} else if (mapMode == MULTIPLE_MAPS) {
				Logger.logDebug("Also creating multiple maps for key " + key
					+ ".");
			} else if (generatorType == 3) {
				Logger.logDebug("Depictable(s) being created for key " + key
					+ " is map.");
			} else {
				Logger.logDebug("No maps are required for key " + key + ".");
			}
	
			// Maps, if needed, are generated first, then the product.
			boolean doingMap = (generatorType != 3)
				&& (mapMode != NO_MAP);
			// Runs at most two passes: a map pass when doingMap starts true, then the product
			// pass. A map generator (type 3) goes straight to the product pass.
			while (!abort) {
				int frame = 0;

				// Names of the files used for each frame.
				String[] usedFiles = null;
	
				// If this will be a product with possibly multiple unique
				// frames, keep track of the files used for each frame so
				// that a file reused for a later frame can be detected.
				if (!doingMap && (productInfo != null)
						&& (generatorType != 4)
						&& (generatorType != 3) && 
						((productInfo.getProjection() != 4) && (productInfo
								.getProjection() != 5))) {
					// Only products from generator types other than 3 and 4, outside projections 4
					// and 5, are checked for reused files. Otherwise usedFiles stays null and
					// every returned file is used.
					usedFiles = new String[frameCount];
				}
	
				// The product pass covers frameCount frames. The map pass covers one frame for
				// SINGLE_MAP and frameCount frames for MULTIPLE_MAPS.
				while (!doingMap
						? (frame < frameCount)
						: ((mapMode == SINGLE_MAP)
							? (frame == 0) : (frame < frameCount))) {
					Depictable d = null;

					// Go to the appropriate frame so we can save it.
					int stepFlag = 0;
					// Flag value 2 is set only for frame 0, which starts both the map pass and the
					// product pass.
					if (frame == 0)
					{
						stepFlag |= 2;
					}
					dataGenerator.stepFrame(stepFlag);
	
					// If we're doing a map, we don't want an IFF depictable,
					// even if that's what the product is.
					String type = doingMap
						&& (generatorType != 3)
						? "DGM" : productInfo.getDepictableType();
					Logger.logVerbose("Depictable type of " + key + " is "
						+ type + ".");
	
					// Lossy compression is decided from the type actually exported, so a map pass,
					// which uses "DGM", never gets it.
					boolean useLossyCompression = lossyCompress
						&& ((type.equals("IFF") || type.equals("M_IMAGE")));
					int compression = 0;
					// Compression applies only to the product pass and never to map generator
					// output.
					if (!doingMap && compress
							&& (generatorType != 3)) {
						compression = productInfo.getCompression();
					}

					// Generate data for the product or map we've
					// requested from the input parameters.
					File f = null;
					startTimer();
					try {
						// The timeout timer interrupts the secretary thread, and the export
						// reports that as InterruptedException. That ends this pass and, through
						// abort, all later ones. The timer is stopped before leaving so it cannot
						// interrupt a later step.
						f = dataGenerator.export(key, frame, type,
							compression, doingMap);
					} catch (InterruptedException ie) {
						Logger.logVerbose("Export interrupted.");
						stopTimer();
						abort = true;
						break;
					}
					stopTimer();
					if (f == null) {
						Logger.logDebug("Data generator returned null file for "
							+ "frame " + frame + " of the "
							+ (doingMap ? "map." : "product."));
						d = Depictable.createDepictable(depictableClass);
					} else {
						// Check to see if this file has already been used
						// for another frame.
						if (usedFiles != null) {
							// Only base names are compared, cut at the last underscore:
							// "grid_0003.gif" and "grid_0004.gif" both become "grid". A name with
							// no underscore is compared whole.
							String fileName = f.getName();
							int endIndex = fileName.lastIndexOf('_');
							if (endIndex != -1) {
								fileName = fileName.substring(0, endIndex);
							}
							usedFiles[frame] = fileName;
	
							// Scan back from the previous frame. A run of the same base name
							// directly before this frame is accepted. A match found after a
							// different name has been passed stops the scan with ii >= 0, meaning
							// the file came back after another one. Example: base names A, B, A
							// leave ii = 0 at frame 2, so frame 2 gets an empty depictable; A, A,
							// A leave ii at -1 and all three are kept. Null entries count as
							// different.
							int ii = frame - 1;
							boolean foundDifferent = false;
							while (ii >= 0) {
								if ((usedFiles[ii] == null)
										|| !usedFiles[ii].equals(fileName)) {
									foundDifferent = true;
								} else if (foundDifferent) {
									break;
								}
								ii--;
							}

							if (ii >= 0) {
								Logger.logDebug("Data generator returned "
									+ "already-used file for frame " + frame
									+ " of the " + (doingMap ? "map" : "product")
									+ "(same as file for frame " + ii + "), "
									+ "so it will not be used.");
								d = Depictable.createDepictable(
									depictableClass);
							}
						}
						if (d == null) {
							if (type.equals("IFF")) {
								// Get the color labels for the product.
								String colorTable = null;
								File colorTableFile = null;
								Logger.logVerbose("Getting product " + key
									+ "'s color table labels for frame " + frame
									+ ".");
								try {
									colorTableFile =
										dataGenerator.exportColorTable(key,
											frame);
								} catch (InterruptedException ie) {
									Logger.logVerbose("Export of color table "
									 + "interrupted.");
									abort = true;
									// Leaves the frame loop without adding anything for this
									// frame; abort then ends the pass loop.
									break;
								}
								// A map generator takes the color table from mapInfo by key, so
								// setWFO() must have loaded mapInfo first. Other types take it
								// from the product information.
								if (generatorType == 3) {
									colorTable =
										((IFFVisualInfo)
										mapInfo.getVisualInfo(
										key)).getColorTable();
								} else {
									colorTable =
										((IFFVisualInfo)
										productInfo.getVisualInfo())
										.getColorTable();
								}
	
								// The HINT and LINT color tables use preset
								// stipple files.
								String presetStippleFile = null;
								if (colorTable.equals("HINT")) {
									presetStippleFile = "H-INT";
								} else if (colorTable.equals("LINT")) {
									presetStippleFile = "L-INT";
								}
								IFFDepictable.IFFColorLabelInfo colorLabelInfo = 
									new IFFDepictable.IFFColorLabelInfo(presetStippleFile, colorTableFile);

								// Create the depictable.
								try{
									d = new IFFDepictable(key, f, compression,
											productInfo, colorLabelInfo);
										changeDepictableLegendIfMap(d);
								}catch (Exception e) {
									Logger.logBug("SHOULDN'T HAPPEN.", e);
								}
								
								
							} else {
								// URL products fetch their data while the depictable is created,
								// so the timeout timer covers that step too.
								if (productInfo instanceof URLProductInfo) {
									startTimer();
								}

								// Create the depictable for a non-IFF product.
								try{
									d = Depictable.createDepictable(
											depictableClass, key, f,
											compression, productInfo);
									changeDepictableLegendIfMap(d);
								}catch (Exception e) {
									// Any exception from creating the depictable or trimming its
									// legend counts as an interruption and aborts the remaining
									// frames. d stays null and is replaced by an empty depictable
									// below.
									Logger.logVerbose("Fetch of depictable interrupted.");
									abort = true;
								}

								if (productInfo instanceof URLProductInfo) {
									stopTimer();
								}
							}
							// Every frame slot receives a depictable, so frame indexes passed to
							// the receiver stay continuous. A failed one, or an empty one without
							// a legend, becomes an empty placeholder; an empty one with a legend
							// is kept.
							if ((d == null)
									|| (d.isEmpty() && (d.getLegend() == null))) {
								Logger.logDebug("Can't create depictable for "
									+ "frame " + frame + " of the "
									+ (doingMap ? "map" : "product")
									+ " because depictable did not load "
									+ "properly.");
								d = Depictable.createDepictable(depictableClass);
							}
						}
					}
	
					if (doingMap) {
						maps.add(d);
					} else {
						if ((productInfo.getProjection() == 4) || 
								(productInfo.getProjection() == 5))
						{
							// Shorten the legend so that it only shows up to
							// the ")" mark.
							changeDepictableLegendIfTIMEHEIGHTORSERIES(d);
						}
						products.add(d);
					}
					if (receiver != null) {
						receiver.receiveDepictable(key, doingMap, frame, d);
					}
	
					frame++;
				}
	
				if (!doingMap) {
					break;
				}
				doingMap = false;
			}

			// Called whether or not the load was aborted.
			dataGenerator.loadComplete();
		} else {
			// Handle a preprocessed product load, which is a special case.
			PreprocessedProductInfo ppInfo =
				(PreprocessedProductInfo) productInfo;
			Logger.logDebug("Creating " + frameCount + " preprocessed "
				+ (frameCount == 1 ? "depictable " : "depictables ") + "for "
				+ (productInfo.getProductModel() == null ? "map " : "product ")
				+ "key " + key + ".");

			// Frames beyond the number of URLs reuse the last URL, command, processed file and
			// formatting file. With 3 URLs and frameCount 5, frames 3 and 4 both use index 2. At
			// least one URL is needed once frameCount is above zero.
			int originalUrlCount = ppInfo.getURLs().length;
			Depictable d;
			// Created once per provider and never ends. It waits for a reader, reads it to end of
			// stream outside the lock, then clears it so the next frame's process can be handed
			// over.
			if (subprocessThread == null) {
				subprocessThread = new Thread(new Runnable(){
					@Override
					public void run() {
						while (true) {
							// Wait until a subprocess's stderr is available,
							// then read it until it ends.
							synchronized (subprocessLock) {
								while (subprocessReader == null) {
									try {
										subprocessLock.wait();
									} catch (Exception e) {
										Logger.logBug("Interrupted.", e);
									}
								}
							}
							while (true) {
								try {
									String line = subprocessReader.readLine();
									if (line == null) {
										break;
									}
									Logger.logVerbose("From subprocess: "
										+ "\"" + line + "\".");
								} catch (Exception e) {
									Logger.logBug("Error while reading "
										+ "subprocess stderr.", e);
								}
							}
							synchronized (subprocessLock) {
								subprocessReader = null;
							}
						}
					}
				}, "DepictableProvider Stderr Reader");
				subprocessThread.start();
			}
			for (int ii = 0; ii < frameCount; ii++) {
				// The finished product depictable.
				d = null;

				// Pre-process data for the current frame.
				String command =
					ppInfo.getProcessingCommands()[
						((ii >= originalUrlCount) ? (originalUrlCount - 1) : ii)]
						+ " "
						+ ppInfo.getURLs()[
							((ii >= originalUrlCount)
								? (originalUrlCount - 1) : ii)]
						+ " "
						+ ppInfo.getProcessedFiles()[
							((ii >= originalUrlCount)
								? (originalUrlCount - 1) : ii)]
						+ " "
						+ ppInfo.getFormattingFiles()[
							((ii >= originalUrlCount)
								? (originalUrlCount - 1) : ii)];
				// Starts as failure, so an exec that throws falls through to an empty depictable
				// for this frame.
				int result = 1;

				// Execute the request to the subprocess.
				try {
					// Runtime.exec(String) splits the command on whitespace, so none of the four
					// parts may contain spaces.
					Process p = Runtime.getRuntime().exec(command);
					synchronized (subprocessLock) {
						// The reader is handed to the drain thread before waitFor(). A subprocess
						// that writes a lot to stderr therefore cannot block on a full pipe and
						// leave waitFor() waiting.
						subprocessReader = new BufferedReader(
							new InputStreamReader(p.getErrorStream()));
						subprocessLock.notifyAll();
					}
					p.waitFor();
					result = p.exitValue();
				} catch (InterruptedException ie) {
					Logger.logVerbose("Preprocessing interrupted.");
					abort = true;
					break;
				} catch (Exception e) {
					Logger.logBug("Attempt to execute \"" + command
						+ "\" failed.", e);
				}

				if (result == 0) {
					int compression = 0;
					File f = new File(
						ppInfo.getProcessedFiles()[
						((ii >= originalUrlCount)
							? (originalUrlCount - 1) : ii)]);
					// The processed file is packed in place, using the product's compression
					// setting, before the depictable reads it.
					if (compress) {
						// Preprocessed products are compressed if
						// compression is enabled.
						compression =
							productInfo.getCompression();
						Packer packer = Packer.getPacker(compression);
						packer.encodeData(f);
					}
					try{
						d = Depictable.createDepictable(depictableClass,
								key, f, compression, productInfo);
						changeDepictableLegendIfMap(d);
					}catch (Exception e) {
						Logger.logBug("SHOULDN'T HAPPEN.", e);
					}
					if (d.isEmpty()) {
						Logger.logDebug("Can't create depictable for "
							+ "frame " + ii + " of the product because "
							+ "depictable did not load properly.");
						d = Depictable.createDepictable(depictableClass);
					}
				} else {
					Logger.logDebug("Preprocessor returned null file for "
						+ "frame " + ii + " of the product.");
					d = Depictable.createDepictable(depictableClass);
				}
				// A product without a model is stored as a map.
				if (productInfo.getProductModel() == null) {
					maps.add(d);
				} else {
					products.add(d);
				}
				if (receiver != null) {
					receiver.receiveDepictable(key, false, ii, d);
				}
			}
		}
		
		// An aborted load stores nothing, so its depictables, marker and draw time are not kept
		// for this key.
		if (!abort) {
			// Store off the depictables as generated in case they are needed
			// again.
			if (mapMode != NO_MAP) {
				savedMaps.put(key, maps);
				savedMapsArePerFrame.put(key,
					mapMode != SINGLE_MAP);
			}
			savedProducts.put(key, products);
			savedMapKeys.put(key, mapKey);
			if (productInfo != null) {
				savedInfos.put(key, productInfo);
			}
			if (marker != null) {
				savedMarkers.put(key, marker);
			}
			savedTimes.put(key, mapDrawTime);
		}

		// If this is a newly generated map worth caching, add it to the
		// front of the cache, dropping the oldest entry if the cache is full.
		if ((MAXIMUM_MAPS_CACHED > 0) && !abort
				&& (dataGenerator instanceof MapGenerator)
				&& (cachedMapId == -1) && mapInfo.isCacheWorthy(key)) {
			// A cache hit never reaches here and does not move its entry, so eviction drops the
			// entry inserted longest ago. All three lists shift together, so one index addresses a
			// depictable, its scale and its WFO.
			MapGenerator mapGenerator = (MapGenerator) dataGenerator;
			if (cachedMapDepictables.size() == MAXIMUM_MAPS_CACHED) {
				cachedMapDepictables.removeLast();
				cachedMapDepictableScales.removeLast();
				cachedMapDepictableWFOs.removeLast();
			}
			// Needs at least one depictable. For a map generator the maps pass is skipped, so its
			// output normally sits in products.
			cachedMapDepictables.addFirst(maps.size() > 0 ? maps.get(0)
				: products.get(0));
			cachedMapDepictableScales.addFirst(mapGenerator.getScale());
			cachedMapDepictableWFOs.addFirst(mapGenerator.getWFO());
			Logger.logVerbose("Caching map depictable, map cache now at size = "
				+ cachedMapDepictables.size() + ".");
		}

		// Reset to the previously requested frame.
		if ((productInfo != null) && !productInfo.isPreprocessed()) {
			// After the export loop has stepped through the frames, frameIndex is set to the last
			// index and the earlier request is replayed directly on this thread rather than
			// queued.
			int index = frameIndex;
			frameIndex = frameCount - 1;
			(new SetFrameIndexOperation(index)).execute(this);
		}

		// The marker file is restored before it is unlocked, so no other lock holder sees the
		// temporary contents. The unlock is sent even when the lock at the start failed.
		if (marker != null) {
			// Restore the baseline file.
			if (!marker.restoreFile(MARKER_DIRECTORY)) {
				Logger.logProblem("Could not restore marker file.");
			}

			// Marker is no longer in use, so unlock it.
			lockFile(marker.getFile(MARKER_DIRECTORY), false);

			// If we modified a point label file, it should be restored.
			if (marker instanceof MovablePoint) {
				// Restore the label file.
				File f = new File("/tmp/timeSeries.pointLabel");
				if (pointLabelContents != null) {
					try {
						FileWriter fileOut = new FileWriter(f);
						fileOut.write(pointLabelContents, 0,
							pointLabelContents.length);
						fileOut.flush();
						fileOut.close();
					} catch (Exception e) {
						Logger.logProblem("File \"" + f + "\" could not be "
							+ "restored: " + e);
					}
				}

				// File is no longer in use, so unlock it.
				lockFile(f, false);

				// If there were no original contents, delete the file.
				if (pointLabelContents == null) {
					// pointLabelContents is null whenever nothing was read, and the file is
					// removed in that case.
					try {
						if (!f.delete()) {
							Logger.logProblem("Could not delete the file "
								+ "\"" + f + "\" for some reason.");
						}
					} catch (Exception e) {
						Logger.logProblem("Could not delete the file "
							+ "\"" + f + "\": " + e);
					}
				}
			}
		}

		if (receiver != null) {
			// Sent even when aborted; the last argument is 1 for an aborted load and 0 otherwise.
			receiver.finishedWithLoad(key, mapMode != NO_MAP, abort ? 1 : 0);
		}

		return true;
	}

	/**
	 * Create a depictable for the specified item.
	 * 
	 * @param key				Product key.
	 * @param productInfo		Information for the product.
	 * @param frame				Frame number.
	 * @param file				File containing the depictable data.  If this
	 * 							is null, then this method uses its generator
	 * 							to produce the depictable.
	 * @param convertToJpeg		True to convert to JPEG, false otherwise.
	 * @return					Always true.
	 */
	boolean createDepictable(long key, ProductInfo productInfo, int frame,
			File file, boolean convertToJpeg) {
		// Generate a depictable for the file.
		Depictable d = null;
		Logger.logDebug("Creating single depictable for key " + key
			+ " frame " + frame + " from "
			+ (file == null ? "generator." : ("file " + file + ".")));
		boolean abort = false;

		if (file != null) {
			File oldFile = file;
			if (convertToJpeg) {
				file = convertToJPEG(file);
				if (file == null) {
					d = new UnmappedRasterDepictable();
				}
			}

			if (d == null) {
				try{
					d = new UnmappedRasterDepictable(key, file, 0,
						productInfo);
					changeDepictableLegendIfMap(d);
				}catch (Exception e) {
					Logger.logBug("SHOULDN'T HAPPEN.", e);
				}
				if (d.isEmpty()) {
					Logger.logDebug("Can't create depictable for frame "
						+ frame + " from file " + file + " because depictable "
						+ "did not load properly.");
					d = new UnmappedRasterDepictable();
				}
				// Only a converted temp file is deleted; the caller's file is kept.
				// convertToJPEG() returns the same object for files already in JPEG, so nothing is
				// deleted then.
				if (oldFile != file) {
					try {
						file.delete();
					} catch (Exception e) {
						Logger.logProblem("Could not delete temp file "
							+ file + ": " + e);
					}
				}
			}
		} else {
			// Time out the export if it takes too long.
			startTimer();
			File f = null;
			try {
				f = dataGenerator.export(key, frame,
					productInfo.getDepictableType(), 0, false);
			} catch (InterruptedException ie) {
				Logger.logVerbose("Export interrupted.");
				// On interrupt f stays null, so an empty depictable is still delivered and
				// finishedWithLoad reports 1.
				abort = true;
			}
			stopTimer();
			if (f == null) {
				Logger.logVerbose("Data generator returned null "
					+ "file for the single frame of the product.");
				d = new UnmappedRasterDepictable();
			} else {
				File oldF = f;
				if (convertToJpeg) {
					f = convertToJPEG(f);
					if (f == null) {
						d = new UnmappedRasterDepictable();
					}
				}

				if (d == null) {
					try{
						d = new UnmappedRasterDepictable(key, f, 0,
							productInfo);
						changeDepictableLegendIfMap(d);
					}catch (Exception e) {
						Logger.logBug("SHOULDN'T HAPPEN.", e);
					}
					if (d.isEmpty()) {
						Logger.logDebug("Can't create depictable "
							+ "for the single frame of the product "
							+ "because depictable did not load "
							+ "properly.");
						d = new UnmappedRasterDepictable();
					}
					if (oldF != f) {
						try {
							f.delete();
						} catch (Exception e) {
							Logger.logProblem("Could not delete "
								+ "temp file " + f + ": " + e);
						}
					}
				}
			}
		}

		if (receiver != null) {
			receiver.receiveDepictable(key, false, frame, d);
			receiver.finishedWithLoad(key, false, abort ? 1 : 0);
		}
		return true;
	}

	/**
	 * Do an operation in the background.
	 * 
	 * @param op				The operation to perform.
	 */
	private void delegateToSecretary(DepictableOperation op) {
		// Hand off the operation to the back room.
		synchronized (operations) {
			operations.add(op);
			operations.notify();
		}
	}

	/**
	 * Acquire or release a file lock, as indicated.
	 * 
	 * @param file				File to be locked or unlocked.
	 * @param lock				True if the file is to be locked (thereby
	 * 							blocking access), false for unlocking.
	 * @return					True if successful.
	 */
	private boolean lockFile(File file, boolean lock) {
		// Without a controller address, both locking and unlocking report failure, and callers
		// carry on anyway.
		if (facAddress != null) {
			try {
				if (!lock) {
					faTransceiver.unlock(facAddress, file);
				} else if (faTransceiver.lock(facAddress, file, true, 20)) {
					return true;
				} else {
					Logger.logProblem("File could not be locked.");
					return false;
				}
				return true;
			} catch (Exception e) {
				Logger.logProblem("Problem contacting file access controller "
					+ "while trying to " + (lock ? "lock" : "unlock") + " "
					+ "file " + file + ": " + e);
				return false;
			}
		}
		Logger.logProblem("No file access controller is available to contact "
			+ "in order to " + (lock ? "lock" : "unlock") + " file " + file
			+ ".");
		return false;
	}

	/**
	 * Start the timer that will interrupt processing if it takes too long.
	 */
	private void startTimer() {
		if (exportTimeoutTimer != null) {
			exportTimeoutTimer.start();
		}
	}

	/**
	 * Stop the timer that will interrupt processing if it takes too long.
	 */
	private void stopTimer() {
		if (exportTimeoutTimer != null) {
			exportTimeoutTimer.stop();
		}
	}

	/**
	 * Convert the provided file into a JPEG for lossy compression.
	 * 
	 * @param file				File to convert.
	 * @return					Resulting file, or null if conversion failed.
	 */
	private File convertToJPEG(File file) {
		String extension =
			file.getName().toLowerCase();
		int dotIndex =
			extension.lastIndexOf('.');
		// "radar.PNG" gives "png". A name with no dot, or ending in a dot, gives null and is
		// converted.
		if ((dotIndex == -1) || (dotIndex == (extension.length() - 1))) {
			extension = null;
		} else {
			extension = extension.substring(dotIndex + 1);
		}

		if ((extension != null) && (extension.equals("jpg")
				|| extension.equals("jpeg"))) {
			Logger.logVerbose("Skipping conversion to JPEG, as the image "
				+ "is already of this format.");
		} else {
			Logger.logVerbose("Converting image to JPEG for lossy "
				+ "compression.");
			File tempFile = null;
			try {
				Logger.logVerbose("Original file is " + file.length()
					+ " bytes.");
				BufferedImage bi = ImageIO.read(file);

				// Output goes to a new temp file in the default temporary directory, and the input
				// file is not changed. The writer uses its default settings, since no
				// ImageWriteParam is passed.
				file = File.createTempFile("lossyCompressed", ".jpg");
				tempFile = file;

				ImageWriter jpegWriter =
					ImageIO.getImageWritersByFormatName("jpg").next();
				ImageOutputStream ios = ImageIO.createImageOutputStream(file);
				jpegWriter.setOutput(ios);
				jpegWriter.write(bi);
				ios.close();
				bi = null;
				jpegWriter.reset();
				System.gc();

				Logger.logVerbose("Created temp file " + file + " which is "
					+ file.length() + " bytes in size.");
			} catch (Exception e) {
				Logger.logProblem("Lossy compression of image failed: " + e);
				// A partly written temp file is deleted and null is returned; callers then use an
				// empty depictable.
				if (tempFile != null) {
					try {
						tempFile.delete();
					} catch (Exception ex) {
						Logger.logProblem("Could not delete temp file "
							+ tempFile + ": " + ex);
					}
				}
				file = null;
			}
		}
		return file;
	}

	/**
	 * If maps are being generated, strip the depictable's legend from its
	 * last period onward.
	 * 
	 * @param d					Depictable to process.
	 */
	private void changeDepictableLegendIfMap(Depictable d) {
		// Applies only to the map generator. The legend must contain a period, so "Rivers.x"
		// becomes "Rivers". A legend with none makes substring() throw, which every caller
		// catches.
		if (generatorType == 3) {
			String legend = d.getLegend();
			d.setLegend(legend.substring(0, legend.lastIndexOf(".")));
		}
	}
	
	/**
	 * If the display is representing a product that is reference point, time_height, or 
	 * time series, then the legend keeps the cursor information (e.g. the lat/lon).  
	 * this keeps the legend from using up too much real estate
	 * 
	 * @param d					Depictable to process.
	 */
	private void changeDepictableLegendIfTIMEHEIGHTORSERIES(Depictable d) {
		// The legend must be non-null, and this call is not inside a try.
		String legend = d.getLegend();
		String proj2d = "TSer";
		String proj3d = "Tsect";
		String closeBracket = ")";
		
		Logger.logDebug("DepicatableProvide....Legend: " + legend);
		
		// first check the cursor marker for the time series
		if (legend.indexOf(closeBracket) > 0) {
			// A ")" at index 1 or later keeps everything through the first one, so "TSer (35N 97W)
			// T" becomes "TSer (35N 97W)". A ")" at index 0 does not count.
			legend = legend.substring(0, legend.indexOf(closeBracket) + 1);
		} else if ((legend.indexOf(proj2d) >= 0) || (legend.indexOf(proj3d) >= 0)) {		
			// Otherwise a legend containing TSer or Tsect is cut to its first five characters, so
			// it must be at least five long.
			legend = legend.substring(0, 5);
		}
			
		Logger.logDebug("New Legend: " + legend);
		d.setLegend(legend);
	}		
}
