package fsl.depict;

import fsl.util.LoadModeInfo;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.Packer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * A generator which is actually the dataGen process.
 *
 */
public class DataGenerator implements Generator {

	/**
	 * Frame step values for stepFrame().
	 */
	public static final int STEP_FORWARD  = 0;
	public static final int STEP_BACKWARD = 1;
	public static final int STEP_FIRST    = 2;
	public static final int STEP_LAST     = 3;

	/**
	 * Reader for standard error of the dataGen process.
	 */
	private BufferedReader errorReader = null;

	/**
	 * Thread which reads standard error from the dataGen process.
	 */
	private Thread errorReaderThread = null;

	/**
	 * Localization information.
	 */
	private LocalizationInfo localization;

	/**
	 * Where dataGen saves its output.
	 */
	private File dataGenOutputFile;

	/**
	 * Information about the modes displays can be loaded in and what they
	 * mean and are called in the menus.
	 */
	private LoadModeInfo loadModeInfo = LoadModeInfo.getLoadModeInfo();

	/**
	 * The index of the scale to reset to when a load on data scale ends.
	 */
	private int savedScaleIndex = -1;

	/**
	 * Whether an explicit scale setting was required as a prerequisite
	 * for a load on data scale.
	 */
	private boolean dataScaleRequiredScaleChange = false;

	/**
	 * The process data is generated from.
	 */
	private Process dataGenProcess = null;

	/**
	 * The mode (valid_time_seq, focus_fhr_seq, etc.) data is loaded under.
	 */
	private String loadMode = "valid_time_seq";

	/**
	 * The number of frames to try to load.
	 */
	private int frameCount = 1;


	/**
	 * Parameters to be given to load() to load depictables in this generator.
	 */
	public static class DataLoadParameters implements LoadParameters {
		/**
		 * The key of the depictable to load.
		 */
		private long depictKey;

		/**
		 * Whether the depictable's scale should override the current
		 * scale, if different.
		 */
		private boolean useDataScale;

		/**
		 * Whether the depictable should be loaded with "thsload" rather than
		 * "load".
		 */
		private boolean reloadOnLoopDecrease;

		/**
		 * The time to load the data for, or 0 to load the most recent.
		 */
		private int clockTime;

		/**
		 * Whether images should be combined into one image.
		 */
		private boolean combineImages;

		/**
		 * The time resolution to display.
		 */
		private int timeResolution;

		/**
		 * Creates the parameters.
		 *
		 * @param depictKey The key of the depictable to load.
		 * @param useDataScale Whether the depictable's scale should
		 * override the current scale, if different.
		 * @param reloadOnLoopDecrease Whether the depictable should be loaded
		 * with "thsload" rather than "load".
		 * @param clockTime The time to load the data for, or 0 to load the
		 * most recent.
		 * @param combineImages Whether images should be combined into one
		 * image.
		 * @param timeResolution The time resolution to display.
		 */
		public DataLoadParameters(long depictKey, boolean useDataScale,
								  boolean reloadOnLoopDecrease, int clockTime,
								  boolean combineImages, int timeResolution) {
			this.depictKey = depictKey;
			this.useDataScale = useDataScale;
			this.reloadOnLoopDecrease = reloadOnLoopDecrease;
			// A clockTime of 0 makes load() send "maxfuture" in place of a time.
			this.clockTime = clockTime;
			this.combineImages = combineImages;
			this.timeResolution = timeResolution;
		}

		/**
		 * Accessor for depictKey.
		 */
		public long getDepictKey() { return depictKey; }

		/**
		 * Accessor for useDataScale.
		 */
		public boolean useDataScale() { return useDataScale; }

		/**
		 * Accessor for reloadOnLoopDecrease.
		 */
		public boolean reloadOnLoopDecrease() { return reloadOnLoopDecrease; }

		/**
		 * Accessor for clockTime.
		 */
		public int getClockTime() { return clockTime; }

		/**
		 * Accessor for combineImages.
		 */
		public boolean combineImage() { return combineImages; }

		/**
		 * Accessor for timeResolution.
		 */
		public int getTimeResolution() { return timeResolution; }
	}


	/**
	 * Starts the dataGen process and waits for its initialization output.
	 */
	public DataGenerator() {

		// Pick a temp file to use to read/write with the dataGen process.
		dataGenOutputFile = new File(System.getProperty("fxc.home", "../..") +
									"/fsl/data/state",
									"dataGenOutput" + System.getProperty("fxc.file.id", ""));
		// A file left over from an earlier run would otherwise be read as the initialization
		// reply.
		deleteOutputFile();

		// Run the dataGen process.
		try {
			// The command string is split on whitespace, so the output path must contain none.
			dataGenProcess = Runtime.getRuntime().exec("dataGen " +
													dataGenOutputFile. toString ( ));
		} catch (Exception e) {
			Logger.logBug("Can't start dataGen process.", e);
			dataGenProcess = null;
			return;
		}

		// Create a thread to read whatever may come from stderr.
		errorReader = new BufferedReader(
			new InputStreamReader(dataGenProcess.getErrorStream()));
		errorReaderThread = new Thread("DataGenerator Stderr Reader") {

			/**
			 * Reads from stderr.
			 */
			public void run() {
				try {
					while(true) {
						// finish() sets errorReader to null, so this check ends the loop on its
						// next pass.
						if (errorReader == null)
							return;

						// Read a line.  null means the end of file was reached
						// (presumably the dataGen process exited).
						String line = errorReader.readLine();
						if (Thread.interrupted())
							return;
						else if (line == null) {
							Logger.logVerbose("EOF on stderr output from dataGen process; assuming process exited.");
							// Clearing dataGenProcess makes every later getFromScript() throw
							// InterruptedException at once, instead of polling forever for a file
							// that will never appear.
							dataGenProcess = null;
							return;
						}

						// Otherwise, write it to the logger.
						Logger.logVerbose("From dataGen process: \"" + line + "\".");

						// Bail out if interrupted.  This check is needed so
						// that during finish(), we don't continue with another
						// read once the interrupt is taken care of while
						// waiting for input.
						if (Thread.interrupted())
							return;

					}
				} catch (Exception e) {
					Logger.logVerbose("Error output will no longer be read because " + e +
								  "was encountered.");
				}
			}

		};
		errorReaderThread.start();

		// Read an initialization string.
		try {
			// This blocks, polling every 250 ms, until dataGen writes its first reply. If it is
			// interrupted the constructor still completes.
			getFromScript();
		} catch (InterruptedException ie) {
			Logger.logBug("Wait for initialization string interrupted.", ie);
		}

	}

	/**
	 * Performs any finalization necessary before shutdown.  The generator
	 * will not be used again.
	 */
	public void finish() {

		// Shutdown & remove the error reader.
		if (errorReaderThread != null) {
			try {
				// This interrupt clears errorReaderThread's flag, which it checks after each
				// readLine().
				errorReaderThread.interrupt();
			} catch (Exception e) {}
		}
		if (errorReader != null) {
			// Deselect, but don't close, because errorReaderThread might still
			// be using it.
			errorReader = null;
		}

		// Destroy the dataGen process.
		if (dataGenProcess != null)
			dataGenProcess.destroy();

	}

	/**
	 * Removes all the products loaded into this module, restoring the saved
	 * scale if a data scale load changed it.
	 */
	public void clear() {
		// The flag is cleared before the scale is restored, so the next data-scale load can change
		// the scale again.
		if (dataScaleRequiredScaleChange) {
			dataScaleRequiredScaleChange = false;
			sendToScript("set_scale " + savedScaleIndex);
		}
		sendToScript("clear");
	}

	/**
	 * Loads the depictable with the given parameters (see DataLoadParameters
	 * object for details).
	 */
	public void load(LoadParameters pp) {
		DataLoadParameters p = (DataLoadParameters)pp;

		// Check for a load mode ID of null, which should never happen.
		if (loadMode == null) {
			Logger.logProblem("Cannot load with load mode of null.");
			return;
		}

		// On the first load while the depictable's scale override is in
		// effect, limit the current scale to the maximum scale the
		// localization allows for a data scale.
		int maxDataScaleIndex =
			localization.getMaxScaleForDataScale();
		// savedScaleIndex stays -1 until setScale() is called, so no scale change happens before
		// that. Once changed, the flag keeps later loads from sending set_scale again until
		// clear() resets it.
		if (p.useDataScale() && !dataScaleRequiredScaleChange)
			if (savedScaleIndex > maxDataScaleIndex) {
				dataScaleRequiredScaleChange = true;
				sendToScript("set_scale " + maxDataScaleIndex);
			}

		// Convert the combineImage boolean into a string that can be added
		// to cmd.
		String combineImageValue = "false";
		if (p.combineImage())
			combineImageValue = "true";

		// Now load the file, marked with the key, the clock time, whether to
		// combine images, the load mode (focus_fhr_seq, valid_time_seq,
		// etc.), and the time resolution.
		sendToScript((p.reloadOnLoopDecrease() ? "thsload " : "load ") +
					 p.getDepictKey() + (p.useDataScale() ? " =___" : "") +
					  (p.getClockTime() == 0 ? " maxfuture " :
					   " " + p.getClockTime() + " ") +
					  "0" + " " + combineImageValue + " " + loadMode +
					  " " + p.getTimeResolution());

	}

	/**
	 * Sets the number of frames to try to load for looping products.
	 */
	public void setPreferredFrameCount(int frameCount) {
		this.frameCount = frameCount;
		sendToScript("set_preferred_frame_count " + frameCount);
	}

	/**
	 * Sets the scale to the given scale, to which all displays will be
	 * rescaled.
	 */
	public void setScale(String scaleName) {
		// Storing the index lets load() compare against it and clear() restore it after a
		// data-scale load.
		savedScaleIndex = localization.getScale(scaleName).
										getIndex();
		sendToScript("set_scale " + savedScaleIndex);
	}


	/**
	 * Sets the magnification of RADAR images.
	 */
	public void setMagnification(float magnification)
		throws IllegalArgumentException {

		// Ensure that the magnification is greater than or equal to 0.
		if (magnification < 0)
			throw new IllegalArgumentException("magnification is negative");

		// Now set it.
		sendToScript("set_mvi_ratio " + magnification);

	}


	/**
	 * Sets the density of RADAR images.
	 */
	public void setDensity(float density)
		throws IllegalArgumentException {

		// Ensure that the density is greater than or equal to 0.
		if (density < 0)
			throw new IllegalArgumentException("density is negative");

		// Now set it.
		sendToScript("set_rel_pict_density 0 " + density);

	}

	/**
	 * Steps the displayed frame forward, backward, to the first or to the
	 * last frame.
	 */
	public void stepFrame(int step)
		throws IllegalArgumentException {

		// Each step constant maps to one step_frame argument. Any other value sends nothing and
		// throws.
		switch(step) {
		case STEP_FORWARD:
			sendToScript("step_frame forward");
			break;
		case STEP_BACKWARD:
			sendToScript("step_frame backward");
			break;
		case STEP_FIRST:
			sendToScript("step_frame first");
			break;
		case STEP_LAST:
			sendToScript("step_frame last");
			break;
		default:
			throw new IllegalArgumentException("frame step isn't valid");
		}

	}


 /**
	 * Exports data in the given format for a given key, encodes it with the
	 * given pack type, and returns the exported file.
	 */
	public File export(long key, int index, String type, int packType,
				 boolean extractOneFileFromDgmTar) throws InterruptedException {

		// Send the export command to script and await the filename (or
		// filenames) that should be exported.
		sendToScript( "export " + (extractOneFileFromDgmTar ? "MAP" : type));
		String fileName = getFromScript();
		if (fileName == null) {
			Logger.logProblem("No files exported for depict key " + key + ".");
			return null;
		}

		// Pick out the one file we were looking for in the list from the
		// script: the first one when extracting from a DGM tar, otherwise
		// the last one (skipping the first line unless the type is IFF).
		File fileToExport = null;
		// hour counts every line, empty ones too, so index 0 is always the script's first line.
		int hour = 0;
		for(StringTokenizer sTok = new StringTokenizer(fileName, "\n");
			sTok.hasMoreTokens();) {

			// Get the token.
			String token = sTok.nextToken().trim();

			// Break out if we reach EOF.
			if (token.equals("EOF"))
				break;

			// If we have the file to export, set it.
			if (!token.equals("") &&
				((extractOneFileFromDgmTar && fileToExport == null) ||
				 ((!extractOneFileFromDgmTar) && (hour > 0 ||
					type.equals("IFF")))))
				fileToExport = new File(token);
			// For lines "a", "b", "c" and type GIF the result is c. A single line "a" gives null
			// unless the type is IFF or a DGM tar is being extracted. Anything after an "EOF" line
			// is ignored.
			hour++;
		}

		// Select the file to export from our list.
		if (fileToExport != null) {
			Logger.logDebug("File to export is \"" + fileToExport +
							"\".");

			// Perform the encoding to the correct pack type.
			Packer.getPacker(packType).
				encodeData(fileToExport);
			Logger.logDebug("Performed data encoding of type " +
							packType + ".");
		}
		else
			Logger.logDebug("No file was received to be exported.");

		// Return the file that was exported.
		return fileToExport;

	}

  /**
	 * Gets the ICT file for the given key to export
	 */
	public File exportColorTable(long key,int frame) throws InterruptedException {

		// Send the export command to script and await the filename (or
		// filenames) that should be exported.
		sendToScript( "export ICT");
		String fileName = getFromScript();
		if (fileName == null) {
			Logger.logProblem("No files exported for depict key " + key + ".");
			return null;
		}

		// Pick out the last non-empty file name in the list from the
		// script.
		File fileToExport = null;
		int hour = 0;
		for(StringTokenizer sTok = new StringTokenizer(fileName, "\n");
			sTok.hasMoreTokens();) {

			// Get the token.
			String token = sTok.nextToken().trim();

			// Break out if we reach EOF.
			if (token.equals("EOF"))
				break;

			// If we have the file to export, set it.
			if (!token.equals(""))
				fileToExport = new File(token);
			hour++;
		}

		if (fileToExport != null)
			Logger.logDebug("File to export is \"" + fileToExport +
							"\".");
		else
			Logger.logDebug("No file was received to be exported.");

		// Return the file that was exported.
		return fileToExport;

	}

	/**
	 * Called when all products have been loaded into a map.
	 */
	public void loadComplete() {
		// Do nothing.
	}

	/**
	 * Unloads the file with the given key, reloading it if requested.
	 */
	public void unload(long dialogKey, boolean reloadAnyway) {

		// Check for a load mode ID of null, which should never happen.
		if (loadMode == null) {
			Logger.logProblem("Cannot load with load mode of null.");
			return;
		}

		// Parameters for the reload: no combined images, the current load
		// mode (focus_fhr_seq, valid_time_seq, etc.) and time resolution 0.
		int time = 0;
		boolean combineImage = false;
		int timeResolution = 0;

		// Try reloading it, if necessary.
		sendToScript( "unload " + dialogKey);
		if(reloadAnyway) {
			// This produces the same layout load() sends for clock time 0. For key 7: "load 7
			// maxfuture 0 false valid_time_seq 0".
			sendToScript("load " + dialogKey + " maxfuture " + time +
					" " + combineImage + " " + loadMode + " " + timeResolution);
		}

	}

	/**
	 * Sets the load mode to the given mode (focus fhr sequence, loop frames,
	 * valid time sequence, etc.).
	 */
	public void setLoadMode(String loadMode) {
		// If getID() yields null, load() and unload() log a problem and send nothing.
		this.loadMode = loadModeInfo.getID(loadMode);
	}

	/**
	 * Sets the local WFO.
	 */
	public void setWFO(String wfo) {
		localization = LocalizationInfo.getLocalizationInfo(wfo);
	}


	/**
	 * Waits for the dataGen process to generate an output file, and return
	 * the output.
	 */
	private String getFromScript() throws InterruptedException {

		while(true) {

			// Bail out if the thread was interrupted.
			if (Thread.interrupted())
				throw new InterruptedException("Thread interrupted while not sleeping.");

			// If the dataGen process isn't running, bail out immediately because
			// no output will come.
			if (dataGenProcess == null)
				throw new InterruptedException("No dataGen process is running, so request for input is being ignored.");

			// If the data gen output file exists, collect the output, and
			// continue on.
			if (dataGenOutputFile.exists()) {

				// Read it back.
				StringBuffer output = new StringBuffer();
				try {

					String line;
					FileReader readBackingStore =
						new FileReader(dataGenOutputFile);
					BufferedReader reader = new BufferedReader(readBackingStore);
					while ((line = reader.readLine()) != null) {
						if (output.length() > 0)
							output.append('\n');
						output.append(line);
					}

					reader.close();
				} catch (Exception e) {
					Logger.logBug("Error while reading script output file.", e);
				}

				// The lines are joined with '\n' and no trailing newline. A read error is logged
				// and whatever was collected is returned, possibly an empty string.
				return output.toString();

			}

			// Sleep for a bit before trying again.
			Thread.currentThread();
			Thread.sleep(250);

		}

 	}

	/**
	 * Sends "s" to the dataGen process's standard input.
	 */
	private void sendToScript(String s) {

		// In any case, be sure to delete the output file, so it isn't
		// detected before it is recreated.
		deleteOutputFile();

		// Write it into the stdin of the script.
		try {
			// The output file was deleted just above, before the command goes out, so the next
			// getFromScript() waits for the reply to this command and not for an earlier one. The
			// order matters: deleting after writing could remove a reply that has already arrived.
			dataGenProcess.getOutputStream().write(s.getBytes());
			dataGenProcess.getOutputStream().write("\n".getBytes());
			dataGenProcess.getOutputStream().flush();

		} catch (Exception e) {
			Logger.logBug("Error sending command \"" + s +
						  "\" to dataGen.", e);
			// Any failure to write, including a process that never started, ends the whole JVM
			// with status 1 instead of returning to the caller.
			System.exit(1);
		}

	}

	/**
	 * Deletes the dataGenOutputFile, logging a failure.
	 */
	private void deleteOutputFile() {

		// If the output file exists, delete it.
		try {
			// A failed delete is only logged, so a stale file may then be taken as the next reply.
			if (dataGenOutputFile.exists())
				if (!dataGenOutputFile.delete())
					throw new Exception("delete() returned false");

		} catch (Exception e) {
			Logger.logBug("Could not delete output file!", e);
		}

	}

}
