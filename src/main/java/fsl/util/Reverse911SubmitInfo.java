package fsl.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Reverse-911 databases to which polygons are submitted, read from the
 * Reverse911Databases.txt file: a line per database holding its URL, the
 * customer ID and the user ID under which to submit, then optionally the
 * key store and the trust store of its HTTPS connection, each as file, type
 * and password ("-" for a store not used).  A store file that is not
 * absolute is found in the configuration folder.
 */
public class Reverse911SubmitInfo {
	protected static final File CONFIG_DIRECTORY =
		new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config");

	protected static final File DATABASES_FILE =
		new File(CONFIG_DIRECTORY, "Reverse911Databases.txt");

	protected static Reverse911SubmitInfo reverse911SubmitInfo = null;

	protected URL[] databaseAddresses;

	/** The columns of each database's line, by its URL. */
	protected HashMap<String, String[]> databases = new HashMap<String, String[]>();

	public static synchronized Reverse911SubmitInfo getReverse911SubmitInfo() {
		if (reverse911SubmitInfo == null) {
			reverse911SubmitInfo = new Reverse911SubmitInfo();
			ArrayList<URL> addresses = new ArrayList<URL>();
			ConfigTable table = new ConfigTable(DATABASES_FILE);
			for (int i = 0; i < table.getLineCount(); i++) {
				if (table.getColumnCount(i) == 0) // Skip blank lines
					continue;
				String[] columns = table.getLine(i);
				if (columns.length != 3 && columns.length != 6 && columns.length != 9) {
					Logger.logProblem("Line " + (i + 1) + " of " + DATABASES_FILE
						+ " does not hold a URL, customer and user IDs and "
						+ "the key and trust stores; ignored.");
					continue;
				}
				try {
					URL url = new URL(columns[0]);
					addresses.add(url);
					reverse911SubmitInfo.databases.put(url.toString(), columns);
				} catch (Exception ex) {
					Logger.logProblem("Line " + (i + 1) + " of " + DATABASES_FILE
						+ " holds a bad URL: " + ex);
				}
			}
			reverse911SubmitInfo.databaseAddresses = addresses.toArray(new URL[addresses.size()]);
		}
		return reverse911SubmitInfo;
	}

	/**
	 * Returns the URLs of the databases, in the order of the file.
	 */
	public URL[] getDatabaseAddresses() {
		return databaseAddresses;
	}

	public String getCustomerID(URL database) {
		return getColumn(database, 1);
	}

	public String getUserID(URL database) {
		return getColumn(database, 2);
	}

	/**
	 * Returns the key store file of the database's connection, or null if
	 * it uses none.
	 */
	public File getKeyStoreFile(URL database) {
		return getFile(getColumn(database, 3));
	}

	public String getKeyStoreType(URL database) {
		return getColumn(database, 4);
	}

	public String getKeyStorePassword(URL database) {
		return getColumn(database, 5);
	}

	/**
	 * Returns the trust store file of the database's connection, or null if
	 * it uses none.
	 */
	public File getTrustStoreFile(URL database) {
		return getFile(getColumn(database, 6));
	}

	public String getTrustStoreType(URL database) {
		return getColumn(database, 7);
	}

	public String getTrustStorePassword(URL database) {
		return getColumn(database, 8);
	}

	protected String getColumn(URL database, int column) {
		String[] columns = databases.get(database.toString());
		if (columns == null || column >= columns.length || columns[column].equals("-"))
			return null;
		return columns[column];
	}

	protected File getFile(String name) {
		if (name == null)
			return null;
		File file = new File(name);
		return file.isAbsolute() ? file : new File(CONFIG_DIRECTORY, name);
	}
}
