package fsl.depict;

import fsl.broadcast.BroadcastClient;
import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.net.Address;
import fsl.net.URL;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.Packer;
import fsl.util.ScaleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BroadcastClient subclass containing functionality common to both
 * private and collaborative operations.
 */
public class DepictableClient extends BroadcastClient {

	private boolean collaborative;
	private DepictableClientUser user;
	private long primaryKey;
	private HashMap<String,Serializable> savedParameters = null;

	/** Clients made so far in this program; each is told apart by its count. */
	private static int clientCount = 0;

	/**
	 * Constructs a DepictableClient.
	 *
	 * @param userInterface an object implementing the {@link fsl.depict.DepictableClientUser
	 * DepictableClientUser} interface, to which internal events will be
	 * reported
	 * @param collaborative whether this is a collaborative connection
	 * (which makes a difference in the parameters which are set)
	 */
	public DepictableClient (DepictableClientUser userInterface,
			boolean collaborative) throws Exception {
		// The service name separates private from collaborative clients. The post-incremented
		// count gives each client in this program a distinct id: the first client gets "0", the
		// next "1", and so on.
		super (collaborative ? "collaborativeDepict" : "privateDepict",
			String.valueOf (clientCount++));
		this.collaborative = collaborative;
		user = userInterface;
	}

	/**
	 * Simple loop length accessor.
	 */
	public int getLoopLength() {
		// Unboxing throws a NullPointerException if "loop length" has never been set.
		return (Integer) parameters().get ("loop length");
	}

	/**
	 * Simple frame index accessor.
	 */
	public int getFrameIndex() {
		return (Integer) parameters().get ("frame index");
	}

	/**
	 * Handles any messages received from the server. Invokes an
	 * internal method if they are {@link
	 * fsl.depict.DepictableServer.MapFileUpdateMessage MapFileUpdateMessage}s
	 * containing an updated map file. Otherwise, calls super() to handle
	 * the event.
	 */
	public void handleMessageArrival (Address sender,
			Serializable message) {
		if (message instanceof DepictableServer.MapFileUpdateMessage)
			handleUpdatedMapFile (
				((DepictableServer.MapFileUpdateMessage)
					message).fileName,
				((DepictableServer.MapFileUpdateMessage)
					message).data);
		else
			super.handleMessageArrival (sender, message);
	}

	/**
	 * Decodes the given byte array, and writes the data to the file
	 * specified. Calls mapFileUpdated() in the user when it has
	 * written the file. If there is an error, a problem is logged.
	 *
	 * @param fileName the name of the map (without path information)
	 * @param data the byte array which has been sent
	 */
	protected void handleUpdatedMapFile (String fileName, byte[] data) {

		// Map data arrives gzip-packed and must be decoded before it is written.
		byte[] unzippedData = Packer.getPacker (Packer.GZIP)
			.decodeData (data);
		// This must name the same directory that performPostConnectionTasks scans. Otherwise the
		// timestamp comparison there would check files other than the ones written here.
		File mapDir = new File (System.getProperty (
				"fxc.home", "../..") +
			"/fsl/data/depictables/backgrounds/" +
			((LocalizationInfo)parameters().get ("WFO"))
				.getIdentifier());
		File mapFile = new File (mapDir, fileName);
		// The file name comes from the server message. A name containing ".." or an absolute path
		// could resolve outside mapDir, so nothing is written unless the canonical path stays
		// inside it.
		if (!isInsideDirectory (mapDir, mapFile)) {
			Logger.logProblem ("Could not save updated map file " +
					fileName + ": not within " + mapDir);
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream (mapFile);
			out.write (unzippedData);
			out.flush();
			out.close();
		}
		catch (Exception exception) {
			try { out.close(); }
			catch (Exception exception2) {}
			Logger.logProblem ("Could not save updated map file " +
					fileName + ": " + exception);
			return;
		}
		// This is reached only after a complete write. On failure the user gets no callback, only
		// the logged problem.
		user.mapFileUpdated (mapFile);
	}

	/**
	 * Determines whether the given file lies within the given directory.
	 */
	private static boolean isInsideDirectory (File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			// The trailing separator keeps a sibling from passing the prefix test. For example,
			// with dir "/a/b", the file "/a/bc/x" does not start with "/a/b/".
			if (!dirPath.endsWith (File.separator))
				dirPath += File.separator;
			return file.getCanonicalPath().startsWith (dirPath);
		}
		catch (IOException exception) {
			// A path that cannot be resolved counts as outside, so the write is refused.
			return false;
		}
	}

	/**
	 * Called when something goes wrong with the server, like
	 * when the network connection to the server drops.
	 */
	protected void handleServerError (BroadcastParticipant.Action action, Exception exception) {
		Logger.logDebug ("Error occurred while trying to talk to " +
				"server: " + exception);
		user.depictableServerDisconnected (exception);
	}

	/**
	 * Called when a connection cannot be established to any server
	 * specified. Logs this as a debugging message and notifies the user.
	 */
	protected void handleConnectionError (URL server, Exception exception) {
		Logger.logDebug ("Error while connecting to " + server +
				": " + exception);
		user.connectionFailed (exception);
	}

	/**
	 * Caches the parameters at the moment just before a connection
	 * is made. If the user is connecting privately, will use 
	 * these parameters to set up the initial state for the client.
	 * If a collaborative client, this method does nothing.
	 */
	protected void performPreConnectionTasks (URL serverAddress) {
		// Only private clients keep these values. savedParameters is read only in the private
		// branch of performPostConnectionTasks, so it stays null for collaborative clients.
		if (!collaborative)
			savedParameters = parameters();
	}

	/**
	 * In the event that the user is connecting collaboratively, this
	 * method will set the parameters controlled by the server to their
	 * current values, so as to work with everyone else who is on the
	 * server. If the client is connecting privately, this method will
	 * initialize as many parameters for the client as its current
	 * configuration might allow.
	 */
	protected void performPostConnectionTasks (URL serverAddress) {
		HashMap<String,Serializable> parameters = parameters();
		LocalizationInfo loc = (LocalizationInfo)parameters.get ("WFO");
		LocalizationInfo.setLocalizationInfo (loc);
		user.wfoSet (loc.getIdentifier());
		if (collaborative) {
			user.scaleSet ((String)parameters.get ("scale"));
			user.loadModeSet ((String)parameters.get ("load mode"));
			ZoomParameters zoom =
				(ZoomParameters)parameters.get ("zoom");
			user.zoomSet (zoom.getZoom(), zoom.getZoomLatLong());
			user.toolSet ((RunningTools)parameters.get
				("active tools"));
			user.animationEnabled ((Boolean)parameters.get
				("animation"));
			user.combineImagesEnabled ((Boolean)parameters.get
				("combineImages"));
			user.startingWithLoopLengthSet ((Integer)parameters.get
				("loop length"));
			user.finishedWithLoopLengthSet ((Integer)parameters.get
				("loop length"));
			user.frameIndexSet (((Integer)parameters.get
				("frame index")));
			user.mapsSet ((VisibleMaps)parameters.get
				("visible maps"));
		}
		else {
			// The saved scale may not exist in the new WFO. In that case take the scale at the
			// same index as in the old WFO, or the last scale if the new WFO has fewer. For
			// example, saved index 2 with only two scales falls back to index 1.
			if (loc.getScale ((String)savedParameters.get("scale"))
					== null) {
				ScaleInfo newScale = loc.getScale (
					LocalizationInfo.getLocalizationInfo (
					((LocalizationInfo)savedParameters.get ("WFO"))
					.getIdentifier())
					.getScale ((String)savedParameters.get
					("scale")).getIndex());
				if (newScale == null)
					newScale = loc.getScale (loc
						.getScaleCount() - 1);
				savedParameters.put ("scale",
					newScale.getIdentifier());
			}
			Logger.logVerbose ("Telling server to use " +
				new VisibleMaps (loc.getIdentifier(),
					(String)savedParameters
					.get("scale")) + ".");
			// Visible maps are rebuilt for the new WFO and the resolved scale, so the loop below
			// sends them to the server with the other saved values.
			savedParameters.put ("visible maps",
				new VisibleMaps (loc.getIdentifier(),
					(String)savedParameters
					.get("scale")));
			user.scaleSet ((String)savedParameters.get ("scale"));
			user.mapsSet ((VisibleMaps)savedParameters.get
				("visible maps"));
			// These three are not sent back. The WFO keeps the server's value, and the server's
			// map lists are compared with local files below.
			for (String name: savedParameters.keySet()) {
				if (name.equals ("WFO") ||
						name.equals ("map files") ||
						name.equals ("map timestamps"))
					continue;
				set (name, savedParameters.get (name));
			}
		}

		// Now check to see if the maps on the server are the most
		// recent ones. If not, request them.
		ArrayList<String> filesToSend = new ArrayList<String>();
		// Any failure here, such as missing server lists or an unreadable directory, is only
		// logged. In that case filesToSend stays empty and nothing is requested.
		try {
			String[] availableFiles =
				(String[])parameters.get ("map files");
			long[] availableTimestamps =
				(long[])parameters.get ("map timestamps");
			File localBaseDir = new File (
				System.getProperty ("fxc.home", "../..") +
				"/fsl/data/depictables/backgrounds/" +
				loc.getIdentifier());
			// Creating the directory keeps list() below from returning null for a WFO with no
			// local maps yet.
			if (!localBaseDir.exists())
				localBaseDir.mkdirs();
			String[] localFiles =
				localBaseDir.list (new FilenameFilter() {
					public boolean accept (File dir, String file) {
						return (new File (dir, file)).isFile();
					}
				});
			long[] localTimestamps = new long[localFiles.length];
			for (int i = 0; i < localFiles.length; i++)
				localTimestamps[i] = (new File (localBaseDir,
					localFiles[i])).lastModified();
			// availableTimestamps is indexed in step with availableFiles. A file is requested when
			// no local file has that name or the server's timestamp is newer than the local
			// lastModified().
			for (int i = 0; i < availableFiles.length; i++) {
				int index;
				for (index = 0; index < localFiles.length;
						index++)
					if (availableFiles[i].equals (
							localFiles[index]))
						break;
				if (index == localFiles.length ||
						availableTimestamps[i] > 
						localTimestamps[index])
					filesToSend.add (availableFiles[i]);
			}
		}
		catch (Exception exception) {
			Logger.logProblem ("Maps could not be checked against " +
					"those on the server: " + exception);
		}
		if (filesToSend.size() > 0) {
			String[] files = new String[filesToSend.size()];
			for (int i = 0; i < files.length; i++)
				files[i] = filesToSend.get (i);
			// All stale files go out in one request.
			transceiver().sendWhenIdle (server(),
				new DepictableServer.MapFilesRequestMessage (
				files));
		}

		// Update any products currently in the client. This can happen
		// if a disconnect occurred but the program continued in
		// some form.
		ArrayList<BroadcastItem> items = items();
		// Products already held are announced again with replace false, so the user can rebuild
		// its product list after a reconnect.
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				DepictablesRequest request = (DepictablesRequest)items.get (i);
				user.loadingProduct (request.getKey(),
					request.getMapKey(), request.getInfo(),
					request.needMaps(), request.getVisible(),
					false);
			}
		}
	}

	/**
	 * Called when a change has been made to the registry by the server.
	 * This makes appropriate calls to the client's user interface to 
	 * display things if that is called for.
	 */
	protected void performPostActionTasks (BroadcastParticipant.Action action) {

		if (action instanceof BroadcastParticipant.AdditionAction) {

			DepictablesRequest request =
				(DepictablesRequest)((BroadcastParticipant.AdditionAction)action)
				.getItem();
			user.loadingProduct (request.getKey(),
				request.getMapKey(), request.getInfo(),
				request.needMaps(), request.getVisible(),
				false);
			return;
		}
		if (action instanceof BroadcastParticipant.ReplacementAction) {

			DepictablesRequest request =
				(DepictablesRequest)((BroadcastParticipant.ReplacementAction)action)
				.getNewItem();
			user.loadingProduct (request.getKey(),
				request.getMapKey(), request.getInfo(),
				request.needMaps(), request.getVisible(),
				true);
			return;
		}
		if (action instanceof BroadcastParticipant.ClearAction) {

			// primaryKey is the last value of the "primaryMapKey" set action, or 0 if none has
			// arrived.
			user.depictablesCleared (primaryKey);
			return;
		}
		if (action instanceof BroadcastParticipant.ModificationAction) {

			DepictablesRequest request =
				(DepictablesRequest)((BroadcastParticipant.ModificationAction)action)
				.getItem();
			// A change code of 2 means the load failed; 3 means the
			// product was toggled.
			if (((BroadcastParticipant.ModificationAction)action).getChanges() ==
					2) {
				user.loadFailed (request.getKey());
				return;
			}
			if (((BroadcastParticipant.ModificationAction)action).getChanges() ==
					3) {
				user.productToggled (request.getKey(),
					request.getVisible());
				return;
			}
			// Frames built for another loop length would not line up with the current loop, so the
			// delivery is dropped.
			if (getLoopLength() != request.getLength()) {
				Logger.logDebug ("Received depictable with " +
					"obsolete loop length of " +
					request.getLength() + "; ignoring it, " +
					"since current length is " +
					getLoopLength());
				return;
			}
			// Frames not yet loaded are null and skipped. Map frames are delivered only when the
			// request needs maps.
			for (int i = 0; i < request.getLength(); i++) {
				Depictable depictable =
					request.getDepictable (i);
				if (depictable != null)
					user.depictableDelivered (
						request.getKey(),
						request.getMapKey(),
						false, i, depictable, false);
				if (request.needMaps()) {
					depictable =
						request.getMapDepictable (i);
					if (depictable != null)
						user.depictableDelivered
							(request.getKey(),
							request.getMapKey(),
							true, i, depictable,
							false);
				}
			}
			// Completion is judged on the registry's copy, found by equals, not on the item
			// carried by the action.
			ArrayList<BroadcastItem> objects = items();
			for (int i = 0; i < objects.size(); i++)
				if (objects.get (i).equals (request)) {
					if (((DepictablesRequest)objects.get (i)).isComplete())
						user.loadComplete (
							request.getKey());
					break;
				}
			return;
		}
		if (action instanceof BroadcastParticipant.RemovalAction) {

			DepictablesRequest request =
				(DepictablesRequest)((BroadcastParticipant.RemovalAction)action)
				.getItem();
			user.productRemoved (request.getKey());
			return;
		}
		if (action instanceof BroadcastParticipant.SetAction) {

			String parameter = ((BroadcastParticipant.SetAction)action).getName();
			Serializable value = ((BroadcastParticipant.SetAction)action).getValue();

			if (parameter.equals ("active tools"))
				user.toolSet ((RunningTools)value);
			else if (parameter.equals ("visible maps"))
				user.mapsSet ((VisibleMaps)value);
			else if (parameter.equals ("primaryMapKey"))
				primaryKey = (Long)value;
			else if (parameter.equals ("animation"))
				user.animationEnabled ((Boolean)value);
			else if (parameter.equals ("combineImages"))
				user.combineImagesEnabled ((Boolean)value);
			else if (parameter.equals ("loop length")) {
				// The user sees "starting", then every held request is resized and its frames
				// redelivered with finished true, then "finished". Callers can rely on that
				// bracket.
				int loopLength = (Integer)value;
				user.startingWithLoopLengthSet (loopLength);
				ArrayList<BroadcastItem> requests =
					items();
				ArrayList<BroadcastItem> newRequests;
				synchronized (requests) {
					newRequests = new ArrayList<
						BroadcastItem> (requests);
				}
				for (int index = 0; index < requests.size(); index++) {
					DepictablesRequest request =
						(DepictablesRequest)requests.get (index);
					request.setLength (loopLength);
					for (int i = 0; i < loopLength; i++) {
						Depictable depictable;
						if (request.needMaps()) {
							depictable =
								request
								.getMapDepictable
								(i);
							if (depictable !=
									null)
								user
								.depictableDelivered
								(request.getKey(),
								request
								.getMapKey(),
								true, i,
								depictable,
								true);
						}
						// For these two map keys only the map frames are redelivered.
						if (request.getMapKey() ==
								-2L ||
								request.getMapKey()
								== -3L)
							continue;
						depictable =
							request.getDepictable
								(i);
						if (depictable != null)
							user.depictableDelivered
								(request.getKey(),
								request.getMapKey(),
								false, i,
								depictable, true);
					}
				}
				user.finishedWithLoopLengthSet (loopLength);
			}
			else if (parameter.equals ("frame index"))
				user.frameIndexSet ((Integer)value);
			else if (parameter.equals ("scale"))
				user.scaleSet ((String)value);
			else if (parameter.equals ("load mode"))
				user.loadModeSet ((String)value);
			else if (parameter.equals ("zoom")) {
				ZoomParameters zoom = (ZoomParameters)value;
				user.zoomSet (zoom.getZoom(), zoom
					.getZoomLatLong());
			}
			else if (parameter.equals ("WFO")) {
				LocalizationInfo loc = (LocalizationInfo)value;
				LocalizationInfo.setLocalizationInfo (loc);
				user.wfoSet (loc.getIdentifier());
			}
			else if (parameter.equals ("restart provider")) {
				// Only a false value signals a reset to the user.
				if ((Boolean)value == false)
					user.depictableServerReset();
			}

			return;
		}
		if (action instanceof BroadcastParticipant.ShutDownAction) {
			// Null tells the user there is no exception to report for this orderly shutdown.
			user.depictableServerDisconnected (null);
			Logger.logEvent ("The depictable server is shutting down.");
			return;
		}
	}

	/**
	 * Handles finalization by disconnecting from the server.
	 */
	protected void finalize() {
		// This runs only if and when the collector finalizes the client.
		disconnect();
	}
}
