package edu.cyverix.net.proxy;

import edu.cyverix.net.IEConfig;
import edu.cyverix.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Keeps the application's HTTP and HTTPS proxy configuration, stored in its settings, and puts
 * it in force. Three modes: no proxy, a proxy given by the user ("manual"), or the proxy of the
 * system's Internet settings ("auto", read through IEConfig where available).
 *
 * Settings keys: proxy.mode (none, manual, auto), proxy.http.host, proxy.http.port,
 * proxy.https.host, proxy.https.port, proxy.username, proxy.password (kept encrypted; the HTTP
 * proxy's credentials), proxy.https.username, proxy.https.password (kept encrypted; the HTTPS
 * proxy's, an empty name for none, and the HTTP proxy's when absent), proxy.direct.hosts (hosts
 * separated by ';').
 */
public class ProxyManager
{
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    public static final String MODE_NONE = "none";
    public static final String MODE_MANUAL = "manual";
    public static final String MODE_AUTO = "auto";

    /**
     * Reads the proxy configuration from settings, puts it in force and returns the manager
     * (one per application; a later call rereads the given settings).
     */
    public static synchronized ProxyManager init(AppSettings settings)
    {
        if (settings == null)
            throw new NullPointerException("settings");
        if (_instance == null)
            _instance = new ProxyManager();
        _instance.load(settings);
        return _instance;
    }

    private ProxyManager()
    {
    }

    /** The configuration for protocol "http" or "https"; null for any other. */
    public synchronized ProxyConfig getProxy(String protocol)
    {
        if (HTTP.equalsIgnoreCase(protocol))
            return _http;
        if (HTTPS.equalsIgnoreCase(protocol))
            return _https;
        return null;
    }

    /** Whether HTTP and HTTPS use the same proxy server. */
    public synchronized boolean isSameAddress()
    {
        return _http.isConfigured()
            && _http.getHost().equalsIgnoreCase(_https.getHost())
            && _http.getPort() == _https.getPort();
    }

    /** The hosts reached without proxy, separated by "; ". */
    public synchronized String getDirectHostsAsString()
    {
        return String.join("; ", _directHosts);
    }

    /** Whether the proxy is taken from the system's Internet settings. */
    public synchronized boolean isAuto()
    {
        return MODE_AUTO.equals(_mode);
    }

    /** Whether a proxy given by the user is used. */
    public synchronized boolean useProxy()
    {
        return MODE_MANUAL.equals(_mode);
    }

    /**
     * Checks that the system's proxy settings can be read.
     *
     * @throws ProxyManagerException when they cannot (e.g. no registry access on this platform)
     */
    public void checkAutoDetection() throws ProxyManagerException
    {
        readSystemConfig();
    }

    /**
     * Uses the proxy of the system's Internet settings from now on (no proxy when they cannot be
     * read or enable none) and stores that choice.
     */
    public synchronized void setAuto()
    {
        _mode = MODE_AUTO;
        save();
        apply();
    }

    /**
     * Stores and puts in force a configuration given by the user.
     *
     * @param use whether the proxy is used at all
     * @param proxyConfig "all=host:port", or entries "proto=host:port[:user:password]" separated
     *        by ';' (proto http or https); "" for none
     * @param directHosts hosts reached without proxy, separated by ';', ',' or white space
     */
    public synchronized void setUseProxy(boolean use, String proxyConfig, String directHosts)
    {
        _directHosts = splitHosts(directHosts);
        String[] http = { "", "0", null, null };
        String[] https = { "", "0", null, null };
        if (proxyConfig != null) {
            StringTokenizer entries = new StringTokenizer(proxyConfig, ";");
            while (entries.hasMoreTokens()) {
                String entry = entries.nextToken().trim();
                if (entry.length() == 0)
                    continue;
                int eq = entry.indexOf('=');
                String proto = (eq < 0) ? "all" : entry.substring(0, eq).trim().toLowerCase();
                String[] parts = entry.substring(eq + 1).split(":", 4);
                String[] values = {
                    parts[0].trim(),
                    parts.length > 1 ? parts[1].trim() : "0",
                    parts.length > 2 ? parts[2] : null,
                    parts.length > 3 ? parts[3] : null
                };
                if (proto.equals("all") || proto.equals(HTTP))
                    http = values;
                if (proto.equals("all") || proto.equals(HTTPS))
                    https = values;
            }
        }
        _http = makeConfig(HTTP, http[0], http[1], http[2], http[3]);
        _https = makeConfig(HTTPS, https[0], https[1], https[2], https[3]);
        _mode = use ? MODE_MANUAL : MODE_NONE;
        save();
        apply();
    }

    private void load(AppSettings settings)
    {
        synchronized (this) {
            _settings = settings;
            String mode = (String) settings.get(MODE_KEY);
            _mode = (MODE_AUTO.equals(mode) || MODE_MANUAL.equals(mode)) ? mode : MODE_NONE;
            String user = (String) settings.get(USERNAME_KEY);
            String password = (String) settings.get(PASSWORD_KEY);
            String httpsUser = (String) settings.get(HTTPS_USERNAME_KEY);
            String httpsPassword = (String) settings.get(HTTPS_PASSWORD_KEY);
            // Settings stored before HTTPS kept credentials of its own give it the shared ones.
            if (httpsUser == null) {
                httpsUser = user;
                httpsPassword = password;
            }
            _directHosts = splitHosts((String) settings.get(DIRECT_HOSTS_KEY));
            _http = makeConfig(HTTP, (String) settings.get(HTTP_HOST_KEY), (String) settings.get(HTTP_PORT_KEY),
                               user, password);
            _https = makeConfig(HTTPS, (String) settings.get(HTTPS_HOST_KEY), (String) settings.get(HTTPS_PORT_KEY),
                                httpsUser, httpsPassword);
            // Until a choice is stored, proxy properties given to the virtual machine are left
            // as they are.
            if (mode != null)
                apply();
        }
    }

    private void save()
    {
        if (_settings == null)
            return;
        _settings.put(MODE_KEY, _mode);
        _settings.put(HTTP_HOST_KEY, _http.getHost());
        _settings.put(HTTP_PORT_KEY, Integer.toString(_http.getPort()));
        _settings.put(HTTPS_HOST_KEY, _https.getHost());
        _settings.put(HTTPS_PORT_KEY, Integer.toString(_https.getPort()));
        _settings.put(DIRECT_HOSTS_KEY, String.join(";", _directHosts));
        if (_http.getUsername() != null && _http.getPassword() != null) {
            _settings.put(USERNAME_KEY, _http.getUsername());
            _settings.put(PASSWORD_KEY, _http.getPassword());
            _settings.ensureEncrypted(PASSWORD_KEY);
        }
        else {
            _settings.remove(USERNAME_KEY);
            _settings.remove(PASSWORD_KEY);
        }
        if (_https.getUsername() != null && _https.getPassword() != null) {
            _settings.put(HTTPS_USERNAME_KEY, _https.getUsername());
            _settings.put(HTTPS_PASSWORD_KEY, _https.getPassword());
            _settings.ensureEncrypted(HTTPS_PASSWORD_KEY);
        }
        else {
            _settings.put(HTTPS_USERNAME_KEY, "");
            _settings.remove(HTTPS_PASSWORD_KEY);
        }
    }

    /** Puts the current mode in force. */
    private void apply()
    {
        if (MODE_AUTO.equals(_mode)) {
            boolean enabled = false;
            String[] direct = new String[0];
            ProxyConfig http = new ProxyConfig(HTTP);
            ProxyConfig https = new ProxyConfig(HTTPS);
            try {
                IEConfig ie = readSystemConfig();
                if (ie.proxyIsEnable()) {
                    enabled = true;
                    direct = ie.getDirectHosts();
                    http = new ProxyConfig(HTTP, ie.getProxyHost(HTTP), ie.getProxyPort(HTTP), direct);
                    https = new ProxyConfig(HTTPS, ie.getProxyHost(HTTPS), ie.getProxyPort(HTTPS), direct);
                }
            }
            catch (ProxyManagerException xcp) {
                System.out.println("ProxyManager: automatic proxy detection failed, no proxy is used: " + xcp.getMessage());
            }
            http.setProxy(enabled);
            https.setProxy(enabled);
        }
        else {
            boolean use = MODE_MANUAL.equals(_mode);
            _http.setProxy(use);
            _https.setProxy(use);
        }
    }

    private static IEConfig readSystemConfig() throws ProxyManagerException
    {
        try {
            return new IEConfig();
        }
        catch (Throwable t) {
            throw new ProxyManagerException("the system proxy settings cannot be read: " + t.getMessage(), t);
        }
    }

    private ProxyConfig makeConfig(String type, String host, String port, String user, String password)
    {
        int p = 0;
        try {
            if (port != null)
                p = Integer.parseInt(port.trim());
        }
        catch (NumberFormatException xcp) {
            p = 0;
        }
        ProxyConfig config = new ProxyConfig(type, host, p, _directHosts);
        if (user != null && password != null && user.length() > 0) {
            config.setUsername(user);
            config.setPassword(password);
        }
        return config;
    }

    private static String[] splitHosts(String hosts)
    {
        List<String> list = new ArrayList<String>();
        if (hosts != null) {
            StringTokenizer st = new StringTokenizer(hosts, ";, \t\r\n");
            while (st.hasMoreTokens())
                list.add(st.nextToken());
        }
        return list.toArray(new String[list.size()]);
    }

    private static final String MODE_KEY = "proxy.mode";
    private static final String HTTP_HOST_KEY = "proxy.http.host";
    private static final String HTTP_PORT_KEY = "proxy.http.port";
    private static final String HTTPS_HOST_KEY = "proxy.https.host";
    private static final String HTTPS_PORT_KEY = "proxy.https.port";
    private static final String USERNAME_KEY = "proxy.username";
    private static final String PASSWORD_KEY = "proxy.password";
    private static final String HTTPS_USERNAME_KEY = "proxy.https.username";
    private static final String HTTPS_PASSWORD_KEY = "proxy.https.password";
    private static final String DIRECT_HOSTS_KEY = "proxy.direct.hosts";

    private static ProxyManager _instance;

    private AppSettings _settings;
    private String _mode = MODE_NONE;
    private ProxyConfig _http = new ProxyConfig(HTTP);
    private ProxyConfig _https = new ProxyConfig(HTTPS);
    private String[] _directHosts = new String[0];
}
