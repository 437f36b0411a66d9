/*
 * Reads a host configuration file into a map from host name to a chain of URLs, and caches one
 * such table per file. getHostFolder resolves the file name under the fxc.home property and builds
 * each table only once, under a class-wide lock. The constructor checks each line's URLs, assigns
 * default ports and drops lines that fail. It then always adds "No Server" as the default host,
 * which getHosts lists last.
 */
package fsl.util;

import fsl.net.URL;

import java.io.File;
import java.util.HashMap;

public class HostFolder {
	private static HashMap<File, HostFolder> hostFolders = new HashMap<File, HostFolder>();
	
	public static synchronized HostFolder getHostFolder(String fileName) {
		// With fxc.home unset, "hosts.txt" resolves to "../../fsl/data/config/hosts.txt"; the
		// resulting File is the cache key.
		File f = new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config", fileName);
		
		HostFolder hf = hostFolders.get(f);
		if (hf == null) {
			hf = new HostFolder(f);
			hostFolders.put(f, hf);
		}
		
		return hf;
	}

	/**
	 * Line indexes are zero-based, so messages add one to show the file's own line number.
	 */
	private static void printErrorMessage(int lineIndex, String msg) {
		Logger.logProblem("line " + (lineIndex + 1) + ": " + msg);
	}

	private HashMap<String, URL[]> hosts = new HashMap<String, URL[]>();
	private String defaultHost = null;

	private HostFolder(File filename) {
		/* -----------------------------------------------------------------------
		 * read in host folder
		 * ----------------------------------------------------------------------- */
		ConfigTable table = new ConfigTable(filename);
		int cnt = table.getLineCount();

		for(int i=0; i<cnt; i++) {
			String s[] = table.getLine(i);
			if(s == null)
				continue;

			// A line with only a name has no URL to connect through.
			if(s.length < 2)
				printErrorMessage(i, "syntax error: should be \"hostName hostURL hostURL?...\".");
			else if(s[0].equals("No Server"))
				;
			else {
				// Every field after the name becomes one URL in order; for "A x y z", x and y
				// default to port 1128, z to 1129.
				URL[] u = new URL[s.length - 1];
				// http URLs use 80; otherwise the last URL uses 1129 and the others 1128
				for(int j=1; j<s.length; ++j) {
					if(s[j].equals(""))
						u[j-1] = new URL((j == s.length - 1) ? 1129 : 1128);
					else {
						try {
							boolean isHttp = s[j].toLowerCase().startsWith("http:");
							u[j-1] = new URL(s[j], isHttp ? 80 :
								(j == s.length - 1) ? 1129 : 1128);
						} catch(Exception e) {
							printErrorMessage(i, "Cannot resolve URL \"" + s[j] + "\" to valid address.");
							// Stopping here leaves the later slots, including the last, null, so
							// the check below drops the whole line.
							break;
						}
					}
					
					if (u[j-1].protocol.equals("http") &&
							(j == u.length || (j > 1 && u[j-2].protocol.equals("http")))) {
						printErrorMessage(i, (j == u.length) ? "Host cannot be a web server." :
							"Cannot have HTTP repeaters communicating directly with one another without an intermediary RAW repeater.");
						u[j-1] = null;
						break;
					}
				}
				
				if (u[u.length-1] == null)
					continue;  // an error left this host's URL list incomplete
				
				Logger.logVerbose("Adding " + s[0] + " to hosts list.");
				hosts.put(s[0], u);		
			}
		}
		
		/* -----------------------------------------------------------------------
		 * must always have the server "No Server"
		 * ----------------------------------------------------------------------- */
		URL[] u = new URL[1];
		// "No Server" is added after the loop with only the default port, so it exists even when
		// the file is empty or unreadable.
		u[0] = new URL(1129);
		Logger.logVerbose("Adding No Server to hosts list (as default).");
		defaultHost = "No Server";
		hosts.put(defaultHost, u);
	}

	/**
	 * Returns null for a name that was never added.
	 */
	public URL[] getURLs(String server) {
		/* -----------------------------------------------------------------------
		 * return the servers URL
		 * ----------------------------------------------------------------------- */
		return hosts.get(server);
	}

	public String getDefaultHost() {
		return defaultHost;
	}
	
	/**
	 * The array has room for every host; the default fills the final slot and the others follow
	 * the map's iteration order.
	 */
	public String[] getHosts() {
		/* -----------------------------------------------------------------------
		 * return a list of the servers
		 * ----------------------------------------------------------------------- */
		String s[] = new String[hosts.size()];
		int j = 0;
		for(String str : hosts.keySet())
			if (!str.equals(defaultHost))
				s[j++] = str;
		s[s.length-1] = defaultHost;
		return s;
	}
}
