package edu.cyverix.net.proxy;

import java.net.InetSocketAddress;
import java.util.Vector;

/**
 * The proxy server used for one protocol (its type: "http", "https", "socks"): host, port, the
 * hosts reached directly, and optional credentials. setProxy puts the configuration in force.
 *
 * For the URL protocols ("http", "https", "ftp") this is done through the Java networking
 * properties &lt;type&gt;.proxyHost and &lt;type&gt;.proxyPort, the direct hosts through
 * http.nonProxyHosts (or ftp.nonProxyHosts) and the credentials through http.proxyUsername and
 * http.proxyPassword, which URLProxyConn reads. SocksProxyConfig replaces this for SOCKS.
 */
public class ProxyConfig
{
    /** A configuration of the given type with no proxy server. */
    public ProxyConfig(String type)
    {
        this(type, "", 0, new String[0]);
    }

    public ProxyConfig(String type, String host, int port, String[] directHosts)
    {
        if (type == null)
            throw new NullPointerException("type");
        // Lower-cased so the property names are "http.proxyHost" and the like, whatever case was
        // given.
        _type = type.toLowerCase();
        // Never null, so isConfigured and getInfo can test its length directly.
        _host = (host == null) ? "" : host.trim();
        _port = port;
        // The caller's array is kept, not copied.
        _directHosts = (directHosts == null) ? new String[0] : directHosts;
    }

    public String getType()
    {
        return _type;
    }

    /** Host of the proxy server; "" when there is none. */
    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public String[] getDirectHosts()
    {
        return _directHosts;
    }

    /** Whether a proxy host and a valid port are set. */
    public boolean isConfigured()
    {
        // Valid ports are 1 to 65535.
        return _host.length() > 0 && _port > 0 && _port < 65536;
    }

    /**
     * The address of the proxy server, or null when none is configured or the host cannot be
     * resolved.
     */
    public InetSocketAddress getProxyAddress()
    {
        if (!isConfigured())
            return null;
        InetSocketAddress address = new InetSocketAddress(_host, _port);
        // The host name is looked up again on every call.
        return address.isUnresolved() ? null : address;
    }

    /**
     * The type, host and port as three Strings, for display; the port is "" when there is no
     * host.
     */
    public Vector getInfo()
    {
        Vector v = new Vector(3);
        v.addElement(_type);
        v.addElement(_host);
        v.addElement(_host.length() > 0 && _port > 0 ? Integer.toString(_port) : "");
        return v;
    }

    /** User name for the proxy server, or null. */
    public String getUsername()
    {
        return _username;
    }

    public void setUsername(String username)
    {
        _username = username;
    }

    /** Password for the proxy server, or null. */
    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        _password = password;
    }

    /**
     * Puts this configuration in force (b true and a proxy configured) or removes it (otherwise).
     */
    public void setProxy(boolean b)
    {
        String hostProp = _type + ".proxyHost";
        String portProp = _type + ".proxyPort";
        // Every type but "ftp" uses http.nonProxyHosts; the https proxy reads that same property.
        String nonProxyProp = (_type.equals("ftp") ? "ftp" : "http") + ".nonProxyHosts";

        if (b && isConfigured()) {
            System.setProperty(hostProp, _host);
            System.setProperty(portProp, Integer.toString(_port));
            // The http and https configurations share this property, so the last setProxy call
            // decides it. It is joined with '|', the property's separator: {"localhost", "*.lan"}
            // gives "localhost|*.lan".
            if (_directHosts.length > 0)
                System.setProperty(nonProxyProp, String.join("|", _directHosts));
            else
                System.clearProperty(nonProxyProp);
            if (_type.equals("http")) {
                // Credentials are set for the "http" type only, and only when both are present.
                if (_username != null && _password != null) {
                    System.setProperty("http.proxyUsername", _username);
                    System.setProperty("http.proxyPassword", _password);
                }
                else {
                    System.clearProperty("http.proxyUsername");
                    System.clearProperty("http.proxyPassword");
                }
            }
        }
        else {
            // Removing an "https" configuration leaves the shared direct hosts and the
            // credentials; only "http" clears them.
            System.clearProperty(hostProp);
            System.clearProperty(portProp);
            if (_type.equals("http")) {
                System.clearProperty(nonProxyProp);
                System.clearProperty("http.proxyUsername");
                System.clearProperty("http.proxyPassword");
            }
        }
    }

    protected String _type;
    protected String _host;
    protected int _port;
    protected String[] _directHosts;
    private String _username;
    private String _password;
}
