package fsl.net;

import fsl.util.Logger;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/** This basic class encapsulates the network address of a source or destination for communication [a
    Cloneable] */
public class Address implements Serializable, Cloneable {
    /* FIELDS */

    /** The URL object holding address information */
    public URL            url;
    /** The type of application that the address is for [matches {Transceiver#type}] */
    public String         type;
    /** The identifier for the transceiver that the address is for [matches {Transceiver#identifier}] */
    public String         identifier  = null;
    /** The timestamp from which the address is valid to receive messages [used to disambiguate addresses with the
        same URL and transceiver type] */
    private long          timestamp   = 0;
    /** The time at which this class was loaded, used as the timestamp of locally created addresses */
    private static final long STARTUP_TIMESTAMP     = System.currentTimeMillis();

    /* METHODS */

    /** Returns the given address as a URL-encoded string.  @param address The address to convert. */
    public static String convertAddressToURLEncodedString(Address address) {
        try {
            return URLEncoder.encode(address.url.toString(),"UTF-8")+(",")+
                URLEncoder.encode(address.type,"UTF-8")+(",")+
                URLEncoder.encode(Long.toString(address.timestamp),"UTF-8")+(",")+
                (address.identifier != null ? URLEncoder.encode(address.identifier,"UTF-8") : "");
        }   catch (Exception ex) { Logger.logBug("SHOULDN'T HAPPEN.",ex); }
        return null;
    }

    /** Returns the URL-encoded string as an address.  @param str The string to convert. */
    public static Address convertURLEncodedStringToAddress(String str) {
        String[] parts = str.split(",",-1);
        if (parts.length != 4) {
            Logger.logProblem("Malformed URL-encoded address \""+str+"\"");
            return null;
        }
        final long INVALID_TIMESTAMP = -1;
        long timestamp = INVALID_TIMESTAMP;
        try {
            for (int i = 0; i < parts.length; i++) parts[i] = URLDecoder.decode(parts[i],"UTF-8");
            timestamp = Long.parseLong(parts[2]);
        }   catch (Exception ex) { Logger.logBug("SHOULDN'T HAPPEN.",ex); return null; }
        try {
            return new Address(parts[0],-1,parts[1],(parts[3].length() == 0 ? null : parts[3]),timestamp);
        }   catch (Exception ex) {
            Logger.logProblem("Bad address \""+parts[0]+"\", unable to resolve: "+ex);
            return null;
        }
    }

    /** Returns the given address array as a URL-encoded string.
        @param addresses The addresses to convert. */
    public static String convertAddressesToURLEncodedString(Address[] addresses) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) buf.append(";");
            buf.append(convertAddressToURLEncodedString(addresses[i]));
        }
        return buf.toString();
    }

    /** Returns the URL-encoded string as a set of addresses.
        @param str The string to convert. */
    public static Address[] convertURLEncodedStringToAddresses(String str) {
        String[] strs = str.split(";",0);
        Address[] addresses = new Address[strs.length];
        for (int i = 0; i < strs.length; i++) {
            addresses[i] = convertURLEncodedStringToAddress(strs[i]);
            if (addresses[i] == null) return null;
        }
        return addresses;
    }

    /** Sorts a set of destination addresses according to the transceivers recorded for them.  Targets with no
        recorded transceiver are added to the given list of bad targets. */
    public static HashMap<Address,Address[]> sortTargetsByRecipients(Address[] targets,HashMap<Address,Address> transceivers,Object lock,
                                                              ArrayList<Address> badTargets)
    {
        HashMap<Address,Address[]> sortedTargets = new HashMap<Address,Address[]>();
        boolean haveBadTargets = false;
        Address[] transceiversArray = new Address[targets.length];
        HashMap<Address,Integer> transceiverCounts = new HashMap<Address,Integer>();
        for (int i = 0; i < targets.length; i++) {
            synchronized (lock) { transceiversArray[i] = transceivers.get(targets[i]); }
            if (transceiversArray[i] == null) { badTargets.add(targets[i]); haveBadTargets = true; continue; }
            int count = 0;
            Integer countObject = transceiverCounts.get(transceiversArray[i]);
            if (countObject != null) count = countObject.intValue();
            transceiverCounts.put(transceiversArray[i],Integer.valueOf(count+1));
        }
        Set transceiverSet = transceiverCounts.keySet();
        Address[] transceiverArray = new Address[transceiverSet.size()];
        transceiverSet.toArray(transceiverArray);
        if (transceiverArray.length == 1 && !haveBadTargets) sortedTargets.put(transceiverArray[0],targets);
        else if (transceiverArray.length == 0) {}
        else {
            int[] counters = new int[transceiverArray.length];
            for (int i = 0; i < transceiverArray.length; i++) {
                sortedTargets.put(transceiverArray[i],new Address[transceiverCounts.get(transceiverArray[i]).intValue()]);
                transceiverCounts.put(transceiverArray[i],Integer.valueOf(0));
            }
            for (int i = 0; i < targets.length; i++) {
                if (transceiversArray[i] == null) continue;
                int counter = transceiverCounts.get(transceiversArray[i]).intValue();
                sortedTargets.get(transceiversArray[i])[counter] = targets[i];
                transceiverCounts.put(transceiversArray[i],Integer.valueOf(counter+1));
            }
        }
        return sortedTargets;
    }

    /** Returns a string consisting of the given set of addresses. */
    public static String toString(Address[] addresses) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < addresses.length; i++) buf.append((i == 0 ? "" : (i == addresses.length-1 ? ", and " : ", "))+
                                                              addresses[i]);
        return buf.toString();
    }

    /** Constructs an address from the given port and type pair for the local host.
        @param port The port number.  @param type The type of application. */
    public Address(int port,String type) { this(new URL(port),type); }

    /** Constructs the address from a socket address, file, and type.
        @param host The host.  @param file The file.  @param type The type of application. */
    public Address(InetSocketAddress host,String file,String type) {
        this.url = new URL(host,file); this.type = type;
        this.timestamp = (type.equals("repeater") || type.equals("dispatcher") ?
                          0 : STARTUP_TIMESTAMP);
    }

    /** Constructs the address from a URL object and type pair.
        @param url The URL object.  @param type The type of application. */
    public Address(URL url,String type) { this(url,type,null); }

    /** Constructs the address from a URL object, type pair, and identifier string.
        @param url The URL object.  @param type The type of application.  @param id The identifier string. */
    public Address(URL url,String type,String id) {
        this.url = url; this.type = type; this.identifier = id;
        this.timestamp = (type.equals("repeater") || type.equals("dispatcher") ?
                          0 : STARTUP_TIMESTAMP);
    }

    /** Constructs the address from a protocol, socket address, file, type, and identifier.
        @param protocol The protocol.  @param host The host.
        @param file The file.  @param type The type of application.  @param identifier The identifier. */
    public Address(String protocol,InetSocketAddress host,String file,String type,String identifier) {
        this.url  = new URL(protocol,host,file); this.type = type; this.identifier = identifier;
        this.timestamp = (type.equals("repeater") || type.equals("dispatcher") ?
                          0 : STARTUP_TIMESTAMP);
    }

    /** Constructs the address from an address specification and type pair [time-stamp resolved locally].
        @param addressSpec A generalized address specification, as described at the top of {URL}.
        @param type The type of application. */
    public Address(String addressSpec,int port,String type) throws Exception { this(addressSpec,port,type,null); }

    /** Constructs the address from an address specification and type pair [time-stamp resolved locally].
        @param addressSpec A generalized address specification, as described at the top of {URL}.
        @param type The type of application.
        @param id The identifier to associate with the type. */
    public Address(String addressSpec,int port,String type,String id) throws Exception {
        this(addressSpec,port,type,id,(type.equals("repeater") || type.equals("dispatcher") ?
                                       0 : STARTUP_TIMESTAMP));
    }

    /** Constructs the address from an address specification and type pair.
        @param addressSpec A generalized address specification, as described at the top of {URL}.
        @param type The type of application.
        @param id The identifier to associate with the type.
        @param time The timestamp corresponding to the address. */
    public Address(String addressSpec,int port,String type,String id,long time) throws Exception {
        this.url  = new URL(addressSpec,port); this.type = type; this.identifier = id;
        this.timestamp = time;
    }

    /** Tests for equality. */
    public boolean equals(Object object) {
                              return object instanceof Address &&
                                  url.equals(((Address)object).url) &&
                                  type.equals(((Address)object).type) &&
                                  ((identifier == null && ((Address)object).identifier == null) || (identifier != null && identifier.equals(((Address)object).identifier))) &&
                                  (timestamp == 0 || ((Address)object).timestamp == 0 || timestamp == ((Address)object).timestamp);
    }

    /** Returns a hash code value for the object.  See {Object#hashCode()}. */
    public int hashCode() { return (int)(((long)url.hashCode() + type.hashCode() +
                                          (identifier != null ? identifier.hashCode() : 0)) % Integer.MAX_VALUE); }
    /** Returns a readable string. */
    public String toString() { return url.toString()+" (type = "+type+
                                   (identifier != null ? ", identifier = "+identifier : "")+
                                   ", timestamp = "+timestamp+")"; }
}
