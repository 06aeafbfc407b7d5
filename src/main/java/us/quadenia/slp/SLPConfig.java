package us.quadenia.slp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Service location settings (the net.slp.* properties). A value comes from, in order: the system
 * properties, the transient values, the SLP configuration file, the defaults.
 *
 * The configuration file is named by the system property net.slp.configFile, or is slp.conf in
 * the working directory or in ../conf. Properties used:
 * <ul>
 * <li>net.slp.useScopes: comma-separated scopes (default "DEFAULT")
 * <li>net.slp.port: UDP port agents listen on (default 427)
 * <li>net.slp.DAAddresses: comma-separated directory agents, host[:port[:webServerPort]]
 * <li>net.slp.multicastAddress: multicast group for discovery without directory agents (unset:
 *     only the local host's agent is asked)
 * <li>net.slp.multicastTTL (default 255), net.slp.multicastMaximumWait in ms (default 3000)
 * <li>net.slp.isDA: "true" makes this host's agent accept registrations from others
 * <li>net.slp.interfaces: the address of the interface the agent listens on (default loopback,
 *     127.0.0.1; 0.0.0.0 for all); with a multicast group it is joined on that interface
 * </ul>
 */
public class SLPConfig {

    public static final String CONFIG_FILE_KEY = "net.slp.configFile";
    public static final String CONFIG_FILE_NAME = "slp.conf";

    public static final String SCOPES_KEY = "net.slp.useScopes";
    public static final String PORT_KEY = "net.slp.port";
    public static final String DA_ADDRESSES_KEY = "net.slp.DAAddresses";
    public static final String MULTICAST_ADDRESS_KEY = "net.slp.multicastAddress";
    public static final String MULTICAST_TTL_KEY = "net.slp.multicastTTL";
    public static final String MAX_WAIT_KEY = "net.slp.multicastMaximumWait";
    public static final String IS_DA_KEY = "net.slp.isDA";
    public static final String INTERFACES_KEY = "net.slp.interfaces";

    public static final String DEFAULT_SCOPE = "DEFAULT";

    private static final Properties _defaults = new Properties();
    static {
        _defaults.setProperty(SCOPES_KEY, DEFAULT_SCOPE);
        _defaults.setProperty(PORT_KEY, "427");
        _defaults.setProperty(DA_ADDRESSES_KEY, "");
        _defaults.setProperty(MULTICAST_TTL_KEY, "255");
        _defaults.setProperty(MAX_WAIT_KEY, "3000");
        _defaults.setProperty(IS_DA_KEY, "false");
        _defaults.setProperty(INTERFACES_KEY, InetAddress.getLoopbackAddress().getHostAddress());
    }

    private static SLPConfig _instance = null;

    /** The configuration, read from its file the first time. */
    public static synchronized SLPConfig getSLPConfig() {
        if (_instance == null)
            _instance = new SLPConfig();
        return _instance;
    }

    /** Sets the default value of key (used when no other source has it). */
    public static void setDefault(String key, String value) {
        synchronized (_defaults) {
            _defaults.setProperty(key, value);
        }
    }

    private SLPConfig() {
        _file = locateFile();
        if (_file != null) {
            try {
                InputStream is = new FileInputStream(_file);
                try {
                    _persistent.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException xcp) {
                System.out.println("SLPConfig: cannot read " + _file + ": " + xcp.getMessage());
            }
        }
    }

    /** The value of key, or null. */
    public String get(String key) {
        String value = System.getProperty(key);
        if (value != null)
            return value;
        synchronized (this) {
            value = _transients.getProperty(key);
            if (value == null)
                value = _persistent.getProperty(key);
        }
        if (value != null)
            return value;
        synchronized (_defaults) {
            return _defaults.getProperty(key);
        }
    }

    /** The value of key as an int, or def when it is missing or not a number. */
    public int getInt(String key, int def) {
        String value = get(key);
        if (value == null)
            return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException xcp) {
            return def;
        }
    }

    public boolean getBoolean(String key) {
        return Boolean.valueOf(String.valueOf(get(key)).trim()).booleanValue();
    }

    /** Sets key in the configuration file (in memory only when there is no file). */
    public synchronized void put(String key, String value) {
        _transients.remove(key);
        _persistent.setProperty(key, value);
        if (_file != null) {
            try {
                OutputStream os = new FileOutputStream(_file);
                try {
                    _persistent.store(os, "SLP configuration");
                } finally {
                    os.close();
                }
            } catch (IOException xcp) {
                System.out.println("SLPConfig: cannot write " + _file + ": " + xcp.getMessage());
            }
        }
    }

    /** Sets key in memory only, over the file's value. */
    public synchronized void putTransient(String key, String value) {
        _transients.setProperty(key, value);
    }

    public synchronized String removeTransient(String key) {
        return (String) _transients.remove(key);
    }

    /** The scopes of net.slp.useScopes. */
    public Scopes getScopes() {
        return new Scopes(get(SCOPES_KEY));
    }

    /** The scopes as configured, a comma-separated list. */
    public String getScopeString() {
        return getScopes().toString();
    }

    /** The UDP port of the agents. */
    public int getPort() {
        return getInt(PORT_KEY, 427);
    }

    /**
     * The address the agent listens on: the first of net.slp.interfaces (comma-separated), loopback
     * when it is empty.
     */
    public InetAddress getInterface() throws UnknownHostException {
        String value = get(INTERFACES_KEY);
        if (value != null) {
            int comma = value.indexOf(',');
            value = (comma < 0 ? value : value.substring(0, comma)).trim();
        }
        if (value == null || value.length() == 0)
            return InetAddress.getLoopbackAddress();
        return InetAddress.getByName(value);
    }

    public String getConfigFile() {
        return _file;
    }

    private static String locateFile() {
        String path = System.getProperty(CONFIG_FILE_KEY);
        if (path != null)
            return new File(path).getAbsolutePath();
        File f = new File(CONFIG_FILE_NAME);
        if (f.isFile())
            return f.getAbsolutePath();
        f = new File(".." + File.separator + "conf" + File.separator + CONFIG_FILE_NAME);
        if (f.isFile())
            return f.getAbsolutePath();
        return null;
    }

    private final String _file;
    private final Properties _persistent = new Properties();
    private final Properties _transients = new Properties();
}
