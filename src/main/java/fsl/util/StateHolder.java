package fsl.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Holds state that is kept from one run to the next (window locations, user
 * choices and the like) in a file. Each value is stored under its owner and a
 * key; the owner is an object or a class, and an object stands for its class,
 * so that values stored by one instance are found by another instance or by
 * the class itself.
 * <p>
 * A file whose name ends in ".xml" is written as XML; any other file is
 * written with Java serialization. The state is read when the holder is
 * created and written by save().
 */
public class StateHolder {
	private File stateFile;
	private HashMap<String, HashMap<String, Object>> state = new HashMap<String, HashMap<String, Object>>();
	private boolean validStateFile = false;

	/**
	 * Creates a state holder for the specified file, reading the state in it
	 * if it exists.
	 */
	public StateHolder(File stateFile) {
		this.stateFile = stateFile;
		if (!stateFile.exists())
			return;
		try {
			state = read(stateFile);
			validStateFile = true;
		} catch (Exception e) {
			Logger.logProblem("Could not read state file \"" + stateFile
					+ "\": " + e);
		}
	}

	/**
	 * Returns true if the state file existed and could be read.
	 */
	public boolean foundValidStateFile() {
		return validStateFile;
	}

	/**
	 * Returns the value stored for the owner under the key, or null if there
	 * is none.
	 */
	public synchronized Object get(Object owner, String key) {
		HashMap<String, Object> values = state.get(getOwnerName(owner));
		return (values == null ? null : values.get(key));
	}

	/**
	 * Stores the value for the owner under the key, replacing any value
	 * stored there before.
	 */
	public synchronized void add(Object owner, String key, Object value) {
		String name = getOwnerName(owner);
		HashMap<String, Object> values = state.get(name);
		if (values == null) {
			values = new HashMap<String, Object>();
			state.put(name, values);
		}
		values.put(key, value);
	}

	/**
	 * Removes the value stored for the owner under the key.
	 */
	public synchronized void remove(Object owner, String key) {
		HashMap<String, Object> values = state.get(getOwnerName(owner));
		if (values != null)
			values.remove(key);
	}

	/**
	 * Writes the state to the state file.
	 */
	public synchronized void save() {
		write(stateFile);
	}

	/**
	 * Writes the state read from the state file as XML, to a file of the same
	 * name ending in ".xml".
	 */
	public void convertToXML() {
		convert(".xml");
	}

	/**
	 * Writes the state read from the state file with Java serialization, to a
	 * file of the same name ending in ".state".
	 */
	public void convertToBinary() {
		convert(".state");
	}

	private synchronized void convert(String suffix) {
		if (!validStateFile) {
			Logger.logProblem("No valid state file \"" + stateFile
					+ "\" to convert.");
			return;
		}
		String name = stateFile.getName();
		int dot = name.lastIndexOf('.');
		File file = new File(stateFile.getParentFile(),
				(dot == -1 ? name : name.substring(0, dot)) + suffix);
		if (write(file))
			Logger.logEvent("Wrote the state of \"" + stateFile + "\" to \""
					+ file + "\".");
	}

	private static String getOwnerName(Object owner) {
		return (owner instanceof Class ? (Class) owner : owner.getClass())
				.getName();
	}

	private static boolean isXML(File file) {
		return file.getName().endsWith(".xml");
	}

	private static XStream createXStream() {
		XStream xstream = new XStream(new DomDriver());
		xstream.allowTypesByWildcard(new String[] { "fsl.**", "java.awt.**" });
		return xstream;
	}

	private static HashMap<String, HashMap<String, Object>> read(File file)
			throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			if (isXML(file))
				return (HashMap<String, HashMap<String, Object>>) createXStream()
						.fromXML(in);
			return (HashMap<String, HashMap<String, Object>>) new ObjectInputStream(
					in).readObject();
		} finally {
			in.close();
		}
	}

	private boolean write(File file) {
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					file));
			try {
				if (isXML(file))
					createXStream().toXML(state, out);
				else {
					ObjectOutputStream objectOut = new ObjectOutputStream(out);
					objectOut.writeObject(state);
					objectOut.flush();
				}
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Logger.logProblem("Could not write state file \"" + file + "\": "
					+ e);
			return false;
		}
	}
}
