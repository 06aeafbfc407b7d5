package edu.cyverix.net.proxy;

/**
 * Holds SOCKS settings and owns one ProxySocketFactory. setProxy turns those settings into SOCKS
 * v5 configuration on that factory.
 */
public class SocksProxyConfig extends ProxyConfig {
    /** Default SOCKS v4/5 proxy server port number */
    public static final String DEFAULT_PORT = "1080";

    private String _username;
    private String _password;
    private ProxySocketFactory _proxySocketFactory;

    public SocksProxyConfig() {
        super("socks");
        _proxySocketFactory = new ProxySocketFactory();
        // The new factory already has no proxy; this call repeats that state.
        _proxySocketFactory.setNonProxy();
    }

    /** Constructs a SocksProxyConfig with the values given,
      * without authentication to the proxy.
      *
      * @param host the host (hostname or address) of the proxy server
      * @param port the port of the proxy server
      * @param directHosts a String array that contains information about
      *   hosts with which a direct connection is allowed
      */
    public SocksProxyConfig(String host, int port, String[] directHosts) {
        this(host, port, directHosts, null, null);
    }

    /** Constructs a SocksProxyConfig with the values given.
      * If no authentication to the proxy is used, the username and password
      * must be null values.
      *
      * @param host the host (hostname or address) of the proxy server
      * @param port the port of the proxy server
      * @param directHosts a String array that contains information about
      *   hosts with which a direct connection is allowed
      * @param username the username to use for authentication to the proxy server
      * @param password the password to use for authentication to the proxy server
      */
    public SocksProxyConfig(String host, int port, String[] directHosts, String username, String password) {
        // The factory is created without a proxy; nothing is applied until setProxy(true) is
        // called.
        super("socks", host, port, directHosts);

        // Credentials are kept only as a pair, so a lone username or a lone password is dropped.
        if (username == null || password == null) {
            _username = null;
            _password = null;
        } else {
            _username = username;
            _password = password;
        }

        _proxySocketFactory = new ProxySocketFactory();
    }

    /**
     * Returns the username to send to the proxy server
     * for authentication. If no username is used, the returned
     * value is null.
     *
     * @return the username
     */
    @Override
    public String getUsername() {
        return _username;
    }

    /**
     * Sets the username to send to the proxy server for authentication.
     * Use null for no username.
     *
     * @param username the username to use
     */
    @Override
    public void setUsername(String username) {
        _username = username;
        // Clearing the username also clears the password, which keeps the both-or-neither rule
        // from the constructor.
        if (_username == null) {
            _password = null;
        }
    }

    /**
     * Gets the password to send to the proxy server for authentication.
     * If no password is used, the returned value is null.
     *
     * @return the password
     */
    @Override
    public String getPassword() {
        return _password;
    }

    /**
     * Sets the password to send to the proxy server for authentication.
     * Use null for no password.
     *
     * @param password the password to use
     */
    @Override
    public void setPassword(String password) {
        _password = password;
        // The reverse of setUsername: a null password also clears the username.
        if (_password == null) {
            _username = null;
        }
    }

    /** Returns the ProxySocketFactory object that this SocksProxyConfig object creates.
      * This ProxySocketFactory is used for UDP DatagramSocket objects too.
      *
      * @return the ProxySocketFactory object that this SocksProxyConfig object creates
      * @see edu.cyverix.net.proxy.ProxySocketFactory
      */
    public ProxySocketFactory getProxySocketFactory() {
        return _proxySocketFactory;
    }

    /** Sets the proxy server state. Depending on the value of boolean b,
      * it sets the proxy as activated/disabled.
      * If no valid host and port information have been specified,
      * this method will not activate the proxy.
      *
      * @param b the proxy server state
      */
    @Override
    public void setProxy(boolean b) {

        // Without a proxy host, no proxy will be used.
        if (_host.equalsIgnoreCase("")) {
            // An empty host turns the proxy off even when b is true. A null _host would throw
            // here.
            _proxySocketFactory.setNonProxy();
            return;
        }

        // If the address is invalid when enabling, the call returns and the factory keeps whatever
        // state it had before.
        if (b && getProxyAddress() == null) {
            System.out.println("The proxy address is incorrect: " + _host);
            return;
        }

        try {
            // Activates the use of a proxy with the indicated parameters.
            // ProxySocketFactory will try to connect through the proxy whenever possible.
            if (b) {
                // The pair is checked again because the setters can change it one at a time.
                if (_username != null && _password != null) {
                    _proxySocketFactory.setSocks5Proxy(getProxyAddress(), _directHosts, _username, _password);
                } else {
                    _proxySocketFactory.setSocks5Proxy(getProxyAddress(), _directHosts);
                }

            } else {    // Does not use a proxy.
                _proxySocketFactory.setNonProxy();
            }
        } catch (Exception xcp) {
            // Setup errors are only printed, so the caller cannot tell whether the proxy was
            // enabled.
            xcp.printStackTrace();
        }
    }

}
