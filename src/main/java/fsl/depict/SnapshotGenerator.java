/*
 * Implements Generator by asking a snapshot server, reached over RMI, for each exported frame; all
 * other Generator calls do nothing. The remote stub is cached in server and pinged before each
 * export. A failed ping drops the stub, and a fresh lookup follows, so a restarted server is found
 * again without restarting this side.
 */
package fsl.depict;

import fsl.util.Logger;
import fsl.util.SystemProperties;

import java.io.File;
import java.net.InetAddress;
import java.rmi.Naming;

public class SnapshotGenerator implements Generator {
	/**
	 * Cached RMI stub; null until the first successful lookup and again after a failed ping.
	 */
	private SnapshotServer server = null;

	public void clear() { }

	public void load(Generator.LoadParameters param) { }

	public void setPreferredFrameCount(int count) { }

	public void setScale(String scale) { }

	public void setMagnification(float zoom) throws IllegalArgumentException { }

	public void setDensity(float density) throws IllegalArgumentException { }

	public void stepFrame(int frame) throws IllegalArgumentException { }

	public File export(long depictKey, int frame, String depictableType, int packerCode, boolean isMap) throws InterruptedException {
		if (server!=null) {
			try {
				server.ping();
			} catch (Exception e) {
				Logger.logVerbose("Snapshot server no longer alive; attempting to find a new one to talk to.");
				server = null;
			}
		}
		if (server==null) {
			try {
				server = (SnapshotServer)Naming.lookup("rmi://" + InetAddress.getLocalHost().getHostAddress() + ":" + SystemProperties.getPropertyAsInteger("fxc.snapshot.port",1099) + "/SnapshotServer");
				server.ping();
			} catch (Exception e) {
				Logger.logProblem("Cannot find snapshot server to which to connect, and thus cannot request FXA snapshots.");
				return null;
			}
		}
		File f = null;
		try {
			// Only the frame reaches the server; depictKey, type, packer code and isMap are
			// ignored. Remote errors are logged and yield null.
			f = server.getSnapshot(frame);
			if (f==null) Logger.logProblem("Snapshot server did not generate file.");
		} catch (Exception e) {
			Logger.logProblem("Problem contacting snapshot server: " + e);
		}
		return f;
	}

	public File exportColorTable(long depictKey, int frame) throws InterruptedException {
		Logger.logBug("NOT IMPLEMENTED.",new Exception());
		return null;
	}

	public void loadComplete() { }

	public void unload(long depictKey, boolean informServer) { }

	public void setLoadMode(String loadMode) { }

	public void setWFO(String wfo) { }

	public void finish() { }
}
