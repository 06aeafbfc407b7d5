/*
 * Describes one located server as a HostConnectionInfo whose attribute table carries the service
 * type and whatever the server advertised, while the name, organization, host name, addresses,
 * status and flags live in fields. The first two constructors chain into the last one, which works
 * out the web port and connection mode from the attributes and copies the services and attributes
 * it is given. Identity is the key built by createKey from the current address, port and service
 * type, and equals, hashCode and toString all use it. The web port and secure mode setters also
 * write the matching attribute, which keeps getCopy consistent with the live values.
 */
package nlk.cmapSrvLoc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import edu.cyverix.net.HostConnectionInfo;

/**
 * What a client or a server knows about one located server: its name, organization, host,
 * address, port, id, the services it runs and its service type, plus any extra attributes it
 * advertised (web server port, connection mode, version, authentication modes ...).
 * The status ("up", "down", "trying", "unknown") is kept by the server manager as it pings.
 */
public class ServerInfo extends HostConnectionInfo implements Serializable
{
    /**
     * Status values; setStatus takes any non-null string, and a new object starts as
     * STATUS_UNKNOWN.
     */
    public static final String STATUS_UP = "up";
    public static final String STATUS_DOWN = "down";
    public static final String STATUS_TRYING = "trying";
    public static final String STATUS_UNKNOWN = "unknown";

    /**
     * Keys into the attribute table for what a server advertises; the getters below read them
     * back, most giving "" or 0 when the key is absent.
     */
    public static final String WEBSERVER_PORT_KEY = "webserverPortNumber";
    public static final String CONN_MODE_KEY = "serverConnectionMode";
    public static final String SERVER_VERSION_KEY = "serverVersion";
    public static final String BUILD_NUMBER_KEY = "server.build.number";
    public static final String SERVER_STARTUP_KEY = "serverStartup";
    public static final String AUTHENTICATION_KEY = "user.authentication";
    public static final String DEVELOPER_VERSION_KEY = "developerVersion";
    public static final String HOME_FOLDERS_DIR_KEY = "supports.home.folders.directory";
    public static final String PACKAGE_ADDRESS_KEY = "packageAddress";

    /** The developer version this code speaks; servers older than it report less. */
    public static final int DEVELOPER_VERSION = 8;

    /**
     * A server known only by its address, port and service type (for example one read from a
     * cache file or a web search server given in the settings).
     */
    public ServerInfo(String ipAddress, int port, String serviceType)
    {
        this(ipAddress, null, ipAddress, ipAddress, port, createKey(ipAddress, port, serviceType),
             new Vector(), serviceType, new Hashtable());
    }

    public ServerInfo(String serverName, String serverOrg, String hostName, String ipAddress, int port,
                      String serverId, Vector services, String serviceType)
    {
        this(serverName, serverOrg, hostName, ipAddress, port, serverId, services, serviceType, new Hashtable());
    }

    public ServerInfo(String serverName, String serverOrg, String hostName, String ipAddress, int port,
                      String serverId, Vector services, String serviceType, Hashtable attributes)
    {
        // The superclass call must come first, so the web port and connection mode are worked out
        // inline from the raw attributes; a missing or non-String CONN_MODE_KEY value gives
        // NORMAL_CONN_MODE.
        super(ipAddress, port, webPort(attributes),
              (attributes != null && attributes.get(CONN_MODE_KEY) instanceof String)
                  ? (String) attributes.get(CONN_MODE_KEY) : NORMAL_CONN_MODE);
        // Checked only after super because a constructor call must be the first statement; the
        // service type is part of every key.
        if (serviceType == null)
            throw new NullPointerException("serviceType");
        _serverName = serverName;
        _serverOrg = serverOrg;
        // A null host name falls back to the address, so getServerURL has a host to print.
        _hostName = (hostName != null) ? hostName : ipAddress;
        _regIPAddress = ipAddress;
        _serverId = serverId;
        // Copies the caller's services so later changes to that Vector do not show here; a null
        // Vector gives an empty list.
        _services = (services != null) ? new Vector(services) : new Vector();
        // The attributes go into a fresh table and SERVICE_TYPE is put last, so it overrides any
        // service type already in the given attributes.
        Hashtable attrs = new Hashtable();
        if (attributes != null)
            attrs.putAll(attributes);
        attrs.put(SERVICE_TYPE, serviceType);
        setAttributes(attrs);
        // Registration time is the moment of construction; getCopy overwrites it so a copy keeps
        // the original time.
        _dateOfReg = System.currentTimeMillis();
    }

    /**
     * A value that is missing or does not parse gives 80; it is trimmed first, so " 8080" gives
     * 8080 while "abc" gives 80.
     */
    private static int webPort(Hashtable attributes)
    {
        if (attributes == null)
            return 80;
        Object o = attributes.get(WEBSERVER_PORT_KEY);
        if (o == null)
            return 80;
        try
        {
            return Integer.parseInt(o.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return 80;
        }
    }

    /** The key under which a server is listed: service type, address and port. */
    public static String createKey(String ipAddress, int port, String serviceType)
    {
        if (serviceType != null)
            return serviceType + "://" + ipAddress + ":" + port;
        return ipAddress + ":" + port;
    }

    public String getKey()
    {
        // Built from the current address, port and service type rather than fixed at construction,
        // so any later change to these also changes equals and hashCode.
        return createKey(getIPAddress(), getPortNumber(), getServiceType());
    }

    // ------------------------------------------------------------------ identity

    public String getServerName()
    {
        return _serverName;
    }

    public String getServerOrg()
    {
        return _serverOrg;
    }

    public String getHostName()
    {
        return _hostName;
    }

    public void setHostName(String hostName)
    {
        if (hostName == null)
            throw new NullPointerException("hostName");
        _hostName = hostName;
    }

    public String getServerId()
    {
        return _serverId;
    }

    public String getServiceType()
    {
        // Read from the attribute table, where the constructor stores it under SERVICE_TYPE.
        return (String) get(SERVICE_TYPE);
    }

    public Enumeration getServices()
    {
        return _services.elements();
    }

    public long getDateOfReg()
    {
        return _dateOfReg;
    }

    // ------------------------------------------------------------------ addresses

    public void setPortNumber(int port)
    {
        // Ports below 1 are rejected with IllegalArgumentException.
        if (port < 1)
            throw new IllegalArgumentException("Invalid port");
        _port = port;
    }

    public void setWebserverPortNumber(int port)
    {
        // Values below 1 fall back to 80, e.g. 0 gives 80, and the attribute is rewritten as a
        // string so webPort reads the same value back from a copied table.
        _webserverPort = (port < 1) ? 80 : port;
        put(WEBSERVER_PORT_KEY, String.valueOf(_webserverPort));
    }

    /** The address the server registered itself with. */
    public String getRegIPAddress()
    {
        return _regIPAddress;
    }

    public void setRegIPAddress(String ipAddress)
    {
        if (ipAddress == null)
            throw new NullPointerException("ipAddress");
        _regIPAddress = ipAddress;
    }

    /** An address found to answer when the registered one did not (set by the pinger). */
    public String getValidIpAddr()
    {
        return _validIpAddr;
    }

    public void setValidIpAddr(String ipAddress)
    {
        // Null clears the remembered valid address but leaves the inherited _ipAddress as it was;
        // a non-null address overwrites _ipAddress too.
        _validIpAddr = ipAddress;
        if (ipAddress != null)
            _ipAddress = ipAddress;
    }

    /** http base address of the server's web server, e.g. http://host:8080 */
    public String getServerURL()
    {
        String scheme = secureModeSupported() && !normalModeSupported() ? "https" : "http";
        return scheme + "://" + _hostName + ":" + getWebserverPortNumber();
    }

    public HostConnectionInfo toHostConnectionInfo()
    {
        HostConnectionInfo hci = new HostConnectionInfo(getIPAddress(), getPortNumber(),
                                                        getWebserverPortNumber(), getConnectionMode());
        // The attribute table is copied, so changes made through the returned object do not reach
        // this one's table.
        hci.setAttributes(new Hashtable(getAttributes()));
        hci.setLocal(isLocal());
        return hci;
    }

    public void setSecureMode(boolean secure)
    {
        setConnectionMode(secure ? SSL_CONN_MODE : NORMAL_CONN_MODE);
        // The mode is mirrored into the attributes so that a ServerInfo built from them, as
        // getCopy does, starts with the same mode.
        put(CONN_MODE_KEY, getConnectionMode());
    }

    public boolean getSecureMode()
    {
        return secureModeSupported();
    }

    // ------------------------------------------------------------------ state

    public String getStatus()
    {
        return _status;
    }

    public void setStatus(String status)
    {
        // Any non-null string is accepted, not only the STATUS_ constants.
        if (status == null)
            throw new NullPointerException("status");
        _status = status;
    }

    public boolean isPreferred()
    {
        return _preferred;
    }

    public void setPreferred(boolean preferred)
    {
        _preferred = preferred;
    }

    public boolean getHideInMyPlaces()
    {
        return _hideInMyPlaces;
    }

    public void setHideInMyPlaces(boolean hide)
    {
        _hideInMyPlaces = hide;
    }

    // ------------------------------------------------------------------ advertised attributes

    /** An attribute the server advertised, "" when it advertised none. */
    private String attribute(String key)
    {
        Object v = get(key);
        // Values are expected to be Strings; another Serializable stored under the key would make
        // the cast throw ClassCastException.
        return (v != null) ? (String) v : "";
    }

    public String getServerVersion()
    {
        return attribute(SERVER_VERSION_KEY);
    }

    public void setServerVersion(String version)
    {
        // A null version removes the attribute, after which getServerVersion returns "".
        put(SERVER_VERSION_KEY, version);
    }

    public String getBuildNumber()
    {
        return attribute(BUILD_NUMBER_KEY);
    }

    public void setBuildNumber(String buildNumber)
    {
        put(BUILD_NUMBER_KEY, buildNumber);
    }

    public String getServerStartup()
    {
        return attribute(SERVER_STARTUP_KEY);
    }

    public String getAuthenticationModes()
    {
        return attribute(AUTHENTICATION_KEY);
    }

    public void setAuthenticationModes(String modes)
    {
        put(AUTHENTICATION_KEY, modes);
    }

    /** Marks this info as coming from a server of this code's developer version. */
    public void setDeveloperVersion()
    {
        // Writes the constant as a string, "8", which getDeveloperVersion parses back.
        put(DEVELOPER_VERSION_KEY, String.valueOf(DEVELOPER_VERSION));
    }

    /** The developer version the server advertised, 0 when it advertised none. */
    public int getDeveloperVersion()
    {
        // Missing or unparsable values give 0; the text is trimmed, so " 8 " reads as 8 and "x" as
        // 0.
        Object v = get(DEVELOPER_VERSION_KEY);
        if (v == null)
            return 0;
        try
        {
            return Integer.parseInt(v.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public boolean supportsHomeFolders()
    {
        // A server advertising 8 qualifies; one advertising nothing reads as 0 and does not.
        return getDeveloperVersion() >= 7;
    }

    public boolean supportsDefaultHomeFoldersDirectory()
    {
        // Only the exact String "true" counts; "TRUE" or a Boolean value does not.
        return "true".equals(get(HOME_FOLDERS_DIR_KEY));
    }

    /** The directory of places through which the server was found; null when found by broadcast. */
    public String getDaAddress()
    {
        return _daAddress;
    }

    public void setDaAddress(String daAddress)
    {
        _daAddress = daAddress;
    }

    public String getPackageAddress()
    {
        // Unlike the getters built on attribute(), this returns null rather than "" when nothing
        // is stored.
        return (String) get(PACKAGE_ADDRESS_KEY);
    }

    public void setPackageAddress(String address)
    {
        // Same effect as put with null, which also removes the key.
        if (address == null)
            getAttributes().remove(PACKAGE_ADDRESS_KEY);
        else
            put(PACKAGE_ADDRESS_KEY, address);
    }

    public Object get(String key)
    {
        return getAttributes().get(key);
    }

    public Object put(String key, Serializable value)
    {
        // A null value removes the key and returns the old value, since a Hashtable cannot hold
        // null values.
        if (value == null)
            return getAttributes().remove(key);
        return getAttributes().put(key, value);
    }

    public Object put(String key, String value)
    {
        // Routes String values through the Serializable version, so a null String also removes the
        // key.
        return put(key, (Serializable) value);
    }

    /** A copy that can be changed without changing this one. */
    public ServerInfo getCopy()
    {
        // The service type is removed because the constructor puts it back from getServiceType().
        Hashtable attrs = new Hashtable(getAttributes());
        attrs.remove(SERVICE_TYPE);
        // The constructor re-derives web port and connection mode from the attributes and sets the
        // registration address to getIPAddress(), so the lines below overwrite those and the other
        // fields with this object's current values; the services Vector is copied by the
        // constructor.
        ServerInfo copy = new ServerInfo(_serverName, _serverOrg, _hostName, getIPAddress(), getPortNumber(),
                                         _serverId, _services, getServiceType(), attrs);
        copy._webserverPort = _webserverPort;
        copy._connMode = _connMode;
        copy._regIPAddress = _regIPAddress;
        copy._validIpAddr = _validIpAddr;
        copy._status = _status;
        copy._preferred = _preferred;
        copy._hideInMyPlaces = _hideInMyPlaces;
        copy._dateOfReg = _dateOfReg;
        copy._daAddress = _daAddress;
        copy.setLocal(isLocal());
        return copy;
    }

    public boolean equals(Object o)
    {
        // Two infos are equal when their keys match, whatever their names, status or attributes.
        if (!(o instanceof ServerInfo))
            return false;
        return getKey().equals(((ServerInfo) o).getKey());
    }

    public int hashCode()
    {
        return getKey().hashCode();
    }

    public String toString()
    {
        return (_serverName != null ? _serverName : "") + " [" + getKey() + "] " + _status;
    }

    private String _serverName;
    private String _serverOrg;
    private String _hostName;
    private String _serverId;
    private Vector _services;
    private String _regIPAddress;
    /**
     * Set by setValidIpAddr; null until an answering address is recorded.
     */
    private String _validIpAddr;
    private String _status = STATUS_UNKNOWN;
    private boolean _preferred = false;
    private boolean _hideInMyPlaces = false;
    /**
     * Milliseconds since the epoch, from System.currentTimeMillis.
     */
    private long _dateOfReg;
    private String _daAddress;

    private static final long serialVersionUID = 2164839357010275423L;
}
