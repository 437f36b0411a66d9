/*
 * Maps alias socket addresses to actual host socket addresses, reading the pairs from a named
 * config file under the fxc.home config directory. getAddressAliasFolder caches one parsed
 * instance per file, so each file is read once and later calls share the same map. The private
 * constructor turns each two-token line into an alias-to-host entry, and logs and skips malformed
 * lines. translate then looks up a socket address and falls back to the address it was given.
 */
package fsl.util;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

// =====================================================================================
public class AddressAliasFolder
    {
    // =================================================================================
    // Data members

    static private HashMap<File, AddressAliasFolder> aliasFolders =
        new HashMap<File, AddressAliasFolder>();

        // used by getAddressAliasFolder()

    private HashMap<InetSocketAddress, InetSocketAddress> aliases =
        new HashMap<InetSocketAddress, InetSocketAddress>();

        // key = alias address & port, value = host (actual) address & port

    // =================================================================================
    // Public Static methods

    static public synchronized AddressAliasFolder getAddressAliasFolder(String filename)
        {
        // When the fxc.home property is unset, the path resolves relative to the working
        // directory, as ../../fsl/data/config/<filename>.
        File file = new File(System.getProperty("fxc.home", "../..")
          + "/fsl/data/config", filename);
        // The File is the cache key, and the method is synchronized so two threads asking for the
        // same file cannot both build and store a folder.
        AddressAliasFolder folder = aliasFolders.get(file);
        if (folder == null)
            {
            folder = new AddressAliasFolder(file);
            aliasFolders.put(file, folder);
            }
        return folder;
        }

    // =================================================================================
    // Miscellaneous private methods

    // Prints out an error message when reading a config table.

    static private void printErrorMessage(int line, String message)
        {
        Logger.logProblem("line " + (line+1) + ": " + message);
        }

    // =================================================================================
    // Constructor

    private AddressAliasFolder(File file)
        {
        ConfigTable configTable = new ConfigTable(file);
        int lineCount = configTable.getLineCount();

        for (int i = 0; i < lineCount; ++i)
            {
            String[] tokens = configTable.getLine(i);
            if (tokens == null)
                continue;
            // Exactly two tokens are expected, alias first and actual host second; any other count
            // is logged and the line ignored.
            if (tokens.length == 2)
                {
                InetAddress adds[] = new InetAddress[2];
                int ports[] = new int[2];
                int j;
                for (j = 0; j < 2; ++j)
                    {
                    // Splits at the first colon, so "host:8080" gives host "host" and port 8080.
                    int loc = tokens[j].indexOf(':');
                    if (loc == -1)
                        {
                        printErrorMessage(i, "syntax error: "
                          + (j==0? "alias" : "actual") + " should be \"address:port\".");
                        break; // outside for
                        }
                    try
                        {
                        // An unresolvable host or a non-numeric port both land in the catch below,
                        // which abandons the line.
                        adds[j] = InetAddress.getByName(tokens[j].substring(0, loc));
                        ports[j] = Integer.parseInt(tokens[j].substring(loc+1));
                        }
                    catch (Exception x)
                        {
                        printErrorMessage(i, "Cannot resolve host \"" + tokens[j]
                          + "\" to address and port.");
                        break; // outside for
                        }
                    }

                // j reaches 2 only when neither token broke out of the loop, so a partly parsed
                // line never adds an entry.
                if (j == 2) // all went well
                    {
                    // A later line with the same alias replaces the earlier mapping.
                    aliases.put(new InetSocketAddress(adds[0], ports[0]),
                      new InetSocketAddress(adds[1], ports[1]));
                    }
                }
            else
                {
                printErrorMessage(i, "syntax error: "
                  + "should be \"aliasAddress:aliasPort hostAddress:hostPort\".");
                }
            }
        }

    /**
     * Addresses without an alias pass through unchanged, so callers can translate every address.
     * Matching uses InetSocketAddress equality of address and port.
     */
    public InetSocketAddress translate(InetSocketAddress aliasAddress)
        {
        if (aliases.containsKey(aliasAddress))
            return aliases.get(aliasAddress);
        else
            return aliasAddress;
        }
    }
