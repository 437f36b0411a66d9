package fsl.net;

import fsl.util.Logger;
import fsl.util.Version;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URL implements Serializable, Cloneable {

    protected static final InetAddress DEFAULT_IP_ADDRESS;
    /**
     * Used in place of loopback hosts and by the port-only constructor; it equals
     * DEFAULT_IP_ADDRESS unless the system property names another host.
     */
    protected static final InetAddress LOCAL_IP_ADDRESS;
    protected static final long VERSION_NUMBER = Version.getSerializingVersionNumber();

    private static final Pattern URL_PATTERN;

    static {
        // Order matters: getLocalAddress falls back to DEFAULT_IP_ADDRESS, which would still be
        // null if these two assignments were swapped.
        DEFAULT_IP_ADDRESS = getDefaultAddress();
        LOCAL_IP_ADDRESS = getLocalAddress();
        // Group 1 is the run of letters before "://" and may be empty; group 2 is everything after
        // it, and strings without "://" do not match at all.
        URL_PATTERN = Pattern.compile("^([a-zA-Z]*)://(.*)$");
    }

    public String protocol;
    public InetSocketAddress socketAddress;
    public String file;
    /**
     * Starts as this build's serializing version, and as a public field it is serialized with the
     * URL, so a received instance carries the sender's number, which VersionMismatchException
     * reports.
     */
    public long serializingVersionNumber = VERSION_NUMBER;

    public static InetAddress getLocalHost() {
        return LOCAL_IP_ADDRESS;
    }

    /**
     * Each string is parsed on its own; any that throws during parsing or resolution is logged and
     * left out, so the list may be shorter than the input.
     */
    public static ArrayList<URL> getURLs(String[] rawURLs, int defaultPort) {
        ArrayList<URL> result = new ArrayList<URL>();

        for (int i = 0; i < rawURLs.length; i++) {
            Logger.logDebug("Parsing " + rawURLs[i] + " for a URL.");
            try{
                result.add(new URL(rawURLs[i], defaultPort));
            } catch (Exception e) {
                Logger.logProblem("Cannot resolve \"" + rawURLs[i] + "\" " +
                    "to URL; skipping.");
            }
        }
        return result;
    }

    public static String convertURLToURLEncodedString(URL url) {
        try {
            return URLEncoder.encode(url.toString(), "UTF-8");
        } catch (Exception e) {
            Logger.logBug("SHOULDN'T HAPPEN.", e);
            return null; // will never happen
        }
    }

    public static URL convertURLEncodedStringToURL(String s) {
        // NOTE: we pass in -1 for the value of defaultPort because all url
        // encoded strings that we expect to be passed are ones that were
        // originally converted from URLs and thus should already have port
        // numbers explicitly specified in them.
        try {
            return new URL(URLDecoder.decode(s, "UTF-8"), -1);
        } catch (Exception e) {
            Logger.logBug("SHOULDN'T HAPPEN.", e);
            return null; // will never happen
        }
    }

    public URL(int port) {
        this("raw", new InetSocketAddress(LOCAL_IP_ADDRESS, port), "");
    }

    public URL(InetSocketAddress socketAddress, String file) {
        this("raw", socketAddress, file);
    }

    public URL(String protocol, InetSocketAddress socketAddress, String file) {
        this.protocol = protocol;
        this.socketAddress = socketAddress;
        // A null or empty file becomes "/", so equals, hashCode and toString never see a null
        // path.
        this.file = ((file == null) || (file.length() == 0) ? "/" : file);
    }

    public URL(String rawURLString, int defaultPort) throws Exception {
        // Construct URL string from raw string.
        String urlString = null;
        Matcher matcher = URL_PATTERN.matcher(rawURLString);
        if (matcher.matches()) {
            this.protocol = matcher.group(1).toLowerCase();
            // Rewriting to http lets java.net.URL split host, port and path even for schemes it
            // has no handler for.
            urlString = "http://" + matcher.group(2);
        } else {
            urlString = "http://" + rawURLString;
        }

        // Protocol is still null when the pattern didn't match, and empty for input such as
        // "://host".
        if ((this.protocol == null) || (this.protocol.length() == 0)) {
            this.protocol = "raw";
        }

        // Extract elements from URL string.
        java.net.URL url = new java.net.URL(urlString);

        InetAddress address = InetAddress.getByName(url.getHost());
        // Mapping loopback to the configured address makes parsed URLs compare and print like
        // those built by URL(int).
        if (address.isLoopbackAddress()) {
            address = LOCAL_IP_ADDRESS;
        }
        this.socketAddress = new InetSocketAddress(address,
            (url.getPort() == -1 ? defaultPort : url.getPort()));
        this.file = url.getPath();
        if ((this.file == null) || (this.file.length() == 0)) {
            this.file = "/";
        }
    }

    public boolean equals(Object o) {
        // Protocol, port and file must match exactly; addresses match if equal or if both are one
        // of the two local addresses.
        return o instanceof URL && this.protocol.equals(((URL)o).protocol) &&
            this.socketAddress.getPort() == ((URL)o).socketAddress.getPort() &&
            ((this.socketAddress.getAddress().equals(
            ((URL)o).socketAddress.getAddress())) || (isLocalHost(
            this.socketAddress.getAddress()) && isLocalHost(
            ((URL)o).socketAddress.getAddress()))) &&
            this.file.equals(((URL)o).file);
    }

    public int hashCode() {
        // Local addresses contribute 0 so that URLs equal through the local-host rule hash alike;
        // the sum is formed as a long and reduced modulo Integer.MAX_VALUE before narrowing.
        return (int)((this.protocol.hashCode() +
            (isLocalHost(this.socketAddress.getAddress()) ? 0L :
            this.socketAddress.getAddress().hashCode()) +
            this.socketAddress.getPort() + this.file.hashCode()) % Integer.MAX_VALUE);
    }

    public String toString() {
        return this.protocol + "://" +
            this.socketAddress.getAddress().getHostAddress() + ":" +
            this.socketAddress.getPort() + this.file;
    }

    private boolean isLocalHost(InetAddress testIP) {
        return testIP.equals(DEFAULT_IP_ADDRESS) ||
            testIP.equals(LOCAL_IP_ADDRESS);
    }

    private static InetAddress getDefaultAddress() {
        InetAddress defaultAddress = null;
        try {
            defaultAddress = InetAddress.getLocalHost();
        } catch (Exception e) {
            Logger.logBug("Fatal error:  Could not determine local host " +
                "machine's IP address.", e);
            // Exiting here happens during class initialization, so no URL can be used on a machine
            // whose own address cannot be resolved.
            System.exit(1);
        }
        return defaultAddress;
    }

    private static InetAddress getLocalAddress() {
        InetAddress localAddress = null;
        // An unset or blank property falls back to DEFAULT_IP_ADDRESS; otherwise the named host
        // must resolve or the process exits.
        String hostname = System.getProperty("fxc.transceiver.hostaddress", null);
        if ((hostname == null) || hostname.trim().equals("")) {
            localAddress = DEFAULT_IP_ADDRESS;
        } else {
            try {
                localAddress = InetAddress.getByName(hostname);
            } catch (Exception e) {
                Logger.logBug("Fatal error:  Could not resolve specified " +
                    "local host machine's IP address \"" + hostname + "\".", e);
                System.exit(1);
            }
        }
        return localAddress;
    }

}
