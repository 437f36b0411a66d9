package fsl.net;

import fsl.util.Logger;

import java.awt.Color;
import java.io.Serializable;
import java.net.InetAddress;

/** This class encapsulates client information. */
public class ClientInfo implements Serializable, Cloneable {
    /* FIELDS */

    /** The client name */
    protected String    name;
    /** The client address */
    protected InetAddress address;
    /** The color for the client to use */
    protected Color     color = null;

    /* METHODS */

    /** Constructor. */
    public ClientInfo() { this.name = null; this.color = null; this.address = URL.getLocalHost(); }
    /** Constructor.  @param name The client's name.  */
    public ClientInfo(String name) { this.name = name; this.color = Color.black; this.address = URL.getLocalHost(); }
    /** Constructor.  @param name The client's name.  @param color The color for the client to use. */
    public ClientInfo(String name,Color color) { this.name = name; this.color = color; this.address = URL.getLocalHost(); }

    /** Clones the record.  */
    public Object clone() {
        ClientInfo info = null;
        try { info = (ClientInfo)super.clone(); }
        catch (Exception ex) { Logger.logBug("Clone error.",ex); }
        return info;
    }
    /** Tests for equality. */
    public boolean equals(Object object) {
                              return object instanceof ClientInfo &&
                                  (name == ((ClientInfo)object).name || (name != null && name.equals(((ClientInfo)object).name))) &&
                                  (color == ((ClientInfo)object).color || (color != null && color.equals(((ClientInfo)object).color))) &&
                                  (address == ((ClientInfo)object).address || (address != null && address.equals(((ClientInfo)object).address)));
    }
    /** Returns a hash code value for the object.  See {Object#hashCode()}. */
    public int hashCode() { return (int)(((name== null ? 0 : (long)name.hashCode())+(color== null ? 0 : (long)color.hashCode())+
                                          (address == null ? 0 : (long)address.hashCode())) % Integer.MAX_VALUE); }
    /** Gets the client's name.  @return the name. */
    public String getName() { return this.name; }
    /** Gets the desired color for the client to use.  @return the color. */
    public Color getColor() { return this.color; }
    /** Gets the client's host machine address.  @return the host address. */
    public InetAddress getAddress() { return this.address; }
    /** Returns the object as a string. */
    public String toString() { return name+"-"+color+"@"+address.getHostAddress(); }
}
