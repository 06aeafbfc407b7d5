package us.quadenia.slp.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import us.quadenia.slp.Scopes;
import us.quadenia.slp.misc.DAAddress;

/**
 * A service as registered and found over SLP: its type (such as cmapV3), host address and port,
 * scopes, attributes and registration lifetime. Its service URL is service:type://address:port.
 */
public class ServiceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @param attributes ServiceInfoAttribute elements, or null
     * @param lifetime seconds a directory agent keeps the registration
     */
    public ServiceInfo(String serviceType, String ipAddress, int port, Vector scopes, Vector attributes,
                       int lifetime) {
        // The type is stored without "service:"; getURL adds it back.
        _serviceType = stripPrefix(serviceType);
        _ipAddress = ipAddress;
        _port = port;
        _scopes = new Scopes(scopes);
        // Copied, so later changes to the caller's Vector do not reach this service; null gives no
        // attributes.
        _attributes = (attributes == null) ? new Vector() : new Vector(attributes);
        _lifetime = lifetime;
    }

    /** Attributes from a table; a Vector value gives several values, anything else its string. */
    public static Vector attributesFromTable(Hashtable table) {
        Vector v = new Vector();
        if (table == null)
            return v;
        // Hashtable key order is unspecified, so the attribute order is too. A null table gives an
        // empty Vector.
        for (Enumeration e = table.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            Object value = table.get(key);
            Vector values = new Vector();
            if (value instanceof Vector) {
                for (Enumeration j = ((Vector) value).elements(); j.hasMoreElements();)
                    values.addElement(String.valueOf(j.nextElement()));
            } else {
                values.addElement(String.valueOf(value));
            }
            v.addElement(new ServiceInfoAttribute(key.toString(), values));
        }
        return v;
    }

    /** The type without "service:", e.g. cmapV3. */
    public String getServiceType() {
        return _serviceType;
    }

    public String getIpAddress() {
        return _ipAddress;
    }

    public int getPort() {
        return _port;
    }

    public Vector getScopes() {
        return _scopes.getScopeVector();
    }

    public Scopes getScopeList() {
        return _scopes;
    }

    /** ServiceInfoAttribute elements. */
    public Vector getAttributes() {
        return _attributes;
    }

    /** The first value of attribute id, or null. */
    public String getAttribute(String id) {
        for (Enumeration e = _attributes.elements(); e.hasMoreElements();) {
            ServiceInfoAttribute a = (ServiceInfoAttribute) e.nextElement();
            // Ids match ignoring case and the first match wins. An attribute with no values gives
            // null, the same as a missing one.
            if (a.getId().equalsIgnoreCase(id))
                return a.getValues().isEmpty() ? null : a.getValues().firstElement().toString();
        }
        return null;
    }

    public int getLifetime() {
        return _lifetime;
    }

    /** service:type://address:port */
    public String getURL() {
        return "service:" + _serviceType + "://" + _ipAddress + ":" + _port;
    }

    /** The directory agent the service was found through, or null if its own agent answered. */
    public DAAddress getDAAddress() {
        return _daAddress;
    }

    public void setDAAddress(DAAddress da) {
        _daAddress = da;
    }

    /** Whether type names this service's type (with or without "service:", any case). */
    public boolean isOfType(String type) {
        return _serviceType.equalsIgnoreCase(stripPrefix(type));
    }

    /** Parses service:type://address:port into a ServiceInfo with the given scopes and attributes. */
    public static ServiceInfo fromURL(String url, Vector scopes, Vector attributes, int lifetime) {
        String s = url.trim();
        int sep = s.indexOf("://");
        if (sep < 0)
            throw new IllegalArgumentException("not a service URL: " + url);
        String type = s.substring(0, sep);
        String hostPort = s.substring(sep + 3);
        int slash = hostPort.indexOf('/');
        if (slash >= 0)
            hostPort = hostPort.substring(0, slash);
        // The last colon is used, so colons inside an IPv6 host stay with the host.
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0)
            throw new IllegalArgumentException("no port in service URL: " + url);
        String host = hostPort.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        // A port that is not a number throws NumberFormatException.
        return new ServiceInfo(type, host, Integer.parseInt(hostPort.substring(colon + 1)), scopes, attributes,
                               lifetime);
    }

    public boolean equals(Object o) {
        // Equality is by URL ignoring case; scopes, attributes, lifetime and DA are not compared.
        return (o instanceof ServiceInfo) && ((ServiceInfo) o).getURL().equalsIgnoreCase(getURL());
    }

    public int hashCode() {
        // Lower-casing keeps hashCode consistent with the case-insensitive equals.
        return getURL().toLowerCase().hashCode();
    }

    public String toString() {
        return getURL() + " scopes=" + _scopes + " attrs=" + _attributes;
    }

    private static String stripPrefix(String type) {
        String t = type.trim();
        // 8 is the length of "service:", which is matched ignoring case.
        if (t.regionMatches(true, 0, "service:", 0, 8))
            t = t.substring(8);
        return t;
    }

    private final String _serviceType;
    private final String _ipAddress;
    private final int _port;
    private final Scopes _scopes;
    private final Vector _attributes;
    private final int _lifetime;
    /**
     * Unlike the other fields this one can change: Locator sets it after a reply is parsed.
     */
    private DAAddress _daAddress = null;
}
