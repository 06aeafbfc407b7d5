package edu.cyverix.net.proxy;

import edu.cyverix.net.DatagramSocketFactory;
import edu.cyverix.net.NetUtils;
import edu.cyverix.net.SocketFactory;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import socks.AuthenticationNone;
import socks.InetRange;
import socks.Proxy;
import socks.Socks4Proxy;
import socks.Socks5DatagramSocket;
import socks.Socks5Proxy;
import socks.SocksException;
import socks.SocksSocket;
import socks.UserPasswordAuthentication;

/** This class implements a SocketFactory and a DatagramSocketFactory.
 *  Based on the parameters it is set, it allows to work with proxy servers.
 *  <br><br>
 *  It is important to set this factory as the
 *  <a href="edu.cyverix.net.SocketFactorySelector" target="_top">SocketFactorySelector</a>'s factory.
 *  To do it, add the following line in your application:
 *  <br>
 *  <code>SocketFactorySelector.setSocketFactory(new ProxySocketFactory());</code>
 *  <br><br>
 *  After the ProxySocketFactory is set as the <code>SocketFactorySelector</code>'s factory,
 *  the <code>createSocket()</code> and <code>createDatagramSocket()</code> will call the
 *  corresponding methods of the ProxySocketFactory in order to create
 *  a Socket for TCP and UDP protocols.
 *  <br><br>
 *  This library supports Socket (TCP) and DatagramSocket (UDP) connections
 *  through SOCKS v4 and v5 proxy servers, and HTTP proxy servers.
 *  <br><br>
 *  For UDP connections, only SOCKS v5 proxy servers are supported.
 *  <br><br>
 *  The following example uses the ProxySocketFactory in a program where the
 *  server address of a SOCKS proxy is specified. First the ProxySocketFactory
 *  is set to the SocketFactorySelector, then a Socket is created for a specified
 *  host and port, and finally the connection is handled.
 *  <br><br>
 *  The following is a short example:
 *  <br>
 *  <code><font size="2">
 *  ...
 *  <br><br>
 *  // The address of the SOCKS server.
 *  String _proxyServer   = ...; // host name or address of the SOCKS server
 *  int    _proxyPort     = 1080;
 *  <br><br>
 *  // Parameters of some of the remote hosts that
 *  // will be contacted.
 *  // The proxy will not be used to contact these hosts.
 * <br>&nbsp;&nbsp;&nbsp;&nbsp; String[] _remoteHosts  = {
 * <br>&nbsp;&nbsp;&nbsp;&nbsp;     "localhost", "127.0.0.1", "192.168.*"
 * <br>&nbsp;&nbsp;&nbsp;&nbsp; };
 * <br><br>
 *  // The ProxySocketFactory is set as the SocketFactorySelector's factory.
 *  // All Sockets created with the SocketFactorySelector will be created,
 *  // depending on the hosts and ports wanted, through the proxy or not.
 *  // Try to execute a SocketFactorySelector.setSocketFactory() after using
 *  // the ProxySocketFactory, this change will change the ProxySocketFactory
 *  // nature, and no proxy will be used.
 *  SocketFactorySelector.setSocketFactory(new ProxySocketFactory(_proxyServer, _proxyPort, _remoteHosts));
 * <br><br>
 *  // First we create a Socket for TCP protocol to a specified host and port.
 *  // During this task, it is possible that a SocksException is thrown.
 *  // When we use ProxySocketFactory, this factory attempts to create a Socket
 *  // (depending on the parameters), if the attempt fails,
 *  // you do not have to care about handling the exception,
 *  // the factory tries to create a plain Socket:
 *  String _destinationHost     = "www.yahoo.com";
 *  int    _destinationTcpPort  = 80;
 *  Socket _socket              = null;
 *  _socket = SocketFactorySelector.createSocket(_destinationHost, _destinationTcpPort);
 * <br><br>
 *  BufferedWriter  _bw     = null;
 *  BufferedReader  _br     = null;
 *  String          _line   = null;
 * <br><br>
 *  _bw=new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
 *  _br=new BufferedReader(new InputStreamReader( _socket.getInputStream() ));
 *  _bw.write("Message that is being send" + "\n");
 *  _bw.flush();
 *  _line = _br.readLine();
 *  System.out.println("Entered string: [" + _line + "]");
 * <br><br>
 *  // We close the Socket.
 *  if (_bw != null) {
 *      _bw.close();
 *      _bw = null;
 *  }
 * <br><br>
 *  if (_br != null) {
 *      _br.close();
 *      _br = null;
 *  }
 * <br><br>
 *  if (_socket != null) {
 *      _socket.close();
 *      _socket = null;
 *  }
 *  ...
 * <br></font></code>
 *
 *  @see edu.cyverix.net.DatagramSocketFactory
 *  @see edu.cyverix.net.SocketFactory
 *  @see edu.cyverix.net.SocketFactorySelector
 *  @see edu.cyverix.net.proxy.SocksProxyConfig
 *  @see edu.cyverix.net.proxy.HttpProxyConfig
 *
 **/
public class ProxySocketFactory implements SocketFactory, DatagramSocketFactory {
    /** Indicates if the proxy will be used. */
    private boolean _useProxy;
    /**
     * Not read or written by any method of this class; each instance keeps its own _useProxy,
     * while the proxy settings themselves go to the library-wide default proxy.
     */
    private static ProxySocketFactory _thisFactory = null;

    /** Creates a ProxySocketFactory with no proxy. */
    public ProxySocketFactory() {
        // _useProxy would already be false by default; the call keeps the no-proxy state explicit
        // and follows the same path as a later switch-off.
        setNonProxy();
    }

    /** Creates a ProxySocketFactory with the corresponding proxy parameters,
     *  for a SOCKS v4 server.
     *
     *  @param proxyHost the hostname or IP of the proxy server.
     *  @param proxyPort the port of the proxy server, usually 1080.
     *  @param directHosts the list of hosts and networks that can be contacted
     *                     directly without passing through the proxy server.
     *  @throws SocksException if the proxy configuration failed.
     *  @throws UnknownHostException if no IP address for the proxyHost could be found.
     */
    public ProxySocketFactory(String proxyHost, int proxyPort, String[] directHosts) throws SocksException, UnknownHostException {
        // A host name is resolved here; if that fails the address is unresolved and
        // setSocks4Proxy throws the declared UnknownHostException.
        InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
        // Any constructor that configures a proxy replaces the process-wide default proxy, so the
        // most recently built factory decides which proxy every SocksSocket uses.
        setSocks4Proxy(proxyAddress, directHosts);
    }

    /** Creates a ProxySocketFactory with the corresponding proxy parameters,
     *  for a SOCKS v4 server.
     *
     *  @param proxyHost the IP address of the proxy server.
     *  @param proxyPort the port of the proxy server, usually 1080.
     *  @param directHosts the list of hosts and networks that can be contacted
     *                     directly without passing through the proxy server.
     *  @throws SocksException if the proxy configuration failed.
     *  @throws UnknownHostException if no IP address for the proxyHost could be found.
     */
    public ProxySocketFactory(InetAddress proxyHost, int proxyPort, String[] directHosts) throws SocksException, UnknownHostException {
        InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
        setSocks4Proxy(proxyAddress, directHosts);
    }

    /** Creates a ProxySocketFactory with the corresponding proxy parameters
     *  for a SOCKS v5 server with user name and password authentication.
     *
     *  @param proxyHost the hostname or address of the proxy server.
     *  @param proxyPort the port of the proxy server, usually 1080.
     *  @param directHosts the list of hosts and networks that can be contacted
     *                     directly without passing through the proxy server.
     *  @throws SocksException if the proxy configuration failed.
     *  @throws UnknownHostException if no IP address for the proxyHost could be found.
     */
    public ProxySocketFactory(String proxyHost, int proxyPort, String[] directHosts, String username, String password) throws SocksException, UnknownHostException {
        // Unlike the SOCKS v4 constructors, an unresolved host ends in a SocksException from
        // setSocks5Proxy rather than an UnknownHostException.
        InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
        setSocks5Proxy(proxyAddress, directHosts, username, password);
    }

    /** Creates a ProxySocketFactory with the corresponding proxy parameters
     *  for a SOCKS v5 server with user name and password authentication.
     *
     *  @param proxyHost the IP address of the proxy server.
     *  @param proxyPort the port of the proxy server, usually 1080.
     *  @param directHosts the list of hosts and networks that can be contacted
     *                     directly without passing through the proxy server.
     *  @throws SocksException if the proxy configuration failed.
     *  @throws UnknownHostException if no IP address for the proxyHost could be found.
     */
    public ProxySocketFactory(InetAddress proxyHost, int proxyPort, String[] directHosts, String username, String password) throws SocksException, UnknownHostException {
        InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost, proxyPort);
        setSocks5Proxy(proxyAddress, directHosts, username, password);
    }

    /** Creates a Socket for TCP connections or a plain Socket if it couldn't be created.
     *
     * @param address the IP address of the server to which we connect.
     * @param port the TCP port of the server to which we connect.
     * @return A connected Socket or a plain Socket (no proxy) if the connected Socket could not be created.
     * @throws IOException if no Socket could be established.
     */
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        // Both conditions must hold: the proxy must be configured and NetUtils must report the
        // address as remote. Otherwise the connection is made directly.
        if (_useProxy && NetUtils.isRemoteAddress(address)) {
            try {
                // SocksSocket relies on the library-wide default proxy set by
                // Proxy.setDefaultProxy, not on any field of this factory.
                return new SocksSocket(address, port);
            } catch (Exception xcp) {
                // Uses print with no line break, unlike the other overloads, so the next output
                // continues on the same line.
                System.out.print("The connection to " + address + ":" + port +
                                 " could not be made using the proxy. We will try a direct connection.");
            }
        }

        // Creates a plain socket if no proxy is used, or if it failed to connect using the proxy.
        return new Socket(address, port);
    }

    /** Creates a Socket for TCP protocol or a plain Socket if it couldn't be created.
     *
     * @param host the IP address or the name of the server to which we connect.
     * @param port the TCP port of the server to which we connect.
     * @return A connected Socket or a plain Socket (no proxy) if the connected
     *         Socket could not be created.
     * @throws IOException if no Socket could be established.
     * @throws UnknownHostException if no IP address is found for the host.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Only the host string is checked here; NetUtils decides whether a name counts as remote.
        if (_useProxy && NetUtils.isRemoteHost(host)) {
            try {
                return new SocksSocket(host, port);
            } catch (Exception xcp) {
                System.out.println("The connection to " + host + ":" + port +
                                   " could not be made using the proxy. We will try a direct connection.");
            }
        }

        // Creates a plain socket if no proxy is used, or if it failed to connect using the proxy.
        return new Socket(host, port);
    }

    /** Creates a Socket for TCP protocol or a plain Socket for TCP if it couldn't be created
     *  and connected with the time-out value supplied.
     *
     * @param address the IP address of the server to which we connect.
     * @param port the TCP port of the server to which we connect.
     * @param timeout the time-out value for the connection.
     * @return A connected Socket or a plain Socket (no proxy) if none connected Socket could be created.
     * @throws IOException if no Socket could be established.
     */
    @Override
    public Socket createSocket(InetAddress address, int port, int timeout) throws IOException {
        if (_useProxy && NetUtils.isRemoteAddress(address)) {
            try {
                // A proxy set with a user name and password is reached as in the overloads without
                // a timeout, since the unconnected socket below cannot send them; the timeout then
                // holds only for the direct attempt.
                if (sendsUserPassword()) {
                    Socket s = new SocksSocket(address, port);
                    s.setTcpNoDelay(true);
                    return s;
                }
                // An unconnected SocksSocket is built first so that the timeout can be passed to
                // connect; the two-argument constructors offer no timeout.
                Socket s = newSocksSocket();
                // Nagle is disabled before connect on both the proxy and the direct path, so
                // sockets from the timeout overloads behave alike.
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(address, port), timeout);
                return s;
            } catch (Exception xcp) {
                System.out.println("The connection to " + address + ":" + port +
                                   " could not be made using the proxy. We will try a direct connection.");
            }
        }

        // The direct attempt gets a fresh timeout. If the proxy attempt timed out, the total wait
        // can therefore approach twice the timeout.
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        // A timeout of 0 means wait without limit, as in Socket.connect.
        s.connect(new InetSocketAddress(address, port), timeout);
        return s;
    }

    /** Creates a Socket for TCP protocol or a plain Socket for TCP if it couldn't be created
     *  and connected with the time-out value supplied.
     *
     * @param host the IP address or the name of the server to which we connect.
     * @param port the TCP port of the server to which we connect.
     * @param timeout the time-out value for the connection.
     * @return A connected Socket or a plain Socket (no proxy) for TCP if none connected Socket could be created.
     * @throws IOException if no Socket could be established.
     * @throws UnknownHostException if no IP address is found for the host.
     */
    @Override
    public Socket createSocket(String host, int port, int timeout) throws IOException, UnknownHostException {
        if (_useProxy && NetUtils.isRemoteHost(host)) {
            try {
                if (sendsUserPassword()) {
                    Socket s = new SocksSocket(host, port);
                    s.setTcpNoDelay(true);
                    return s;
                }
                // InetSocketAddress tries to resolve the host here. Whether an unresolved address
                // still reaches the proxy depends on SocksSocket.
                Socket s = newSocksSocket();
                s.setTcpNoDelay(true);
                s.connect(new InetSocketAddress(host, port), timeout);
                return s;
            } catch (Exception xcp) {
                System.out.println("The connection to " + host + ":" + port +
                                   " could not be made using the proxy. We will try a direct connection.");
            }
        }

        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port), timeout);
        return s;
    }

    /** Closes a proxy socket whose attempt failed, if one was made; it is abandoned either way. */
    private static void closeAbandoned(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException closeXcp) {
                // The proxy socket is abandoned either way.
            }
        }
    }

    /** Creates a Socket for TCP connections, with the specified local parameters.
     *  Or a plain Socket for TCP if it couldn't be created and connected
     *  using the proxy.
     *
     * @param address the IP address to which we connect.
     * @param port the TCP port to which we connect.
     * @param localAddress the local IP address to bind the Socket.
     * @param localPort the local TCP port to bind the Socket.
     * @return A connected Socket with the specified local parameters, or
     *  a plain Socket with the specified local parameters for TCP if none connected
     *  Socket could be created.
     * @throws IOException if no Socket could be established.
     */
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        if (_useProxy && NetUtils.isRemoteAddress(address)) {
            Socket s = null;
            try {
                s = newSocksSocket();
                // Binding must happen before connect. A failed proxy attempt closes its socket so
                // the direct bind below can use the local port.
                s.bind(new InetSocketAddress(localAddress, localPort));
                // No timeout is given, so the connect blocks until it succeeds or the system gives
                // up.
                s.connect(new InetSocketAddress(address, port));
                return s;
            } catch (Exception xcp) {
                closeAbandoned(s);
                System.out.println("The connection to " + address + ":" + port +
                                   " could not be made using the proxy. We will try a direct connection.");
            }
        }

        // Creates a plain Socket if no proxy is used,
        // or if it failed to connect using the proxy.
        Socket s = new Socket();
        // A localPort of 0 lets the system choose an ephemeral port, and a null localAddress binds
        // to the wildcard address.
        s.bind(new InetSocketAddress(localAddress, localPort));
        s.connect(new InetSocketAddress(address, port));
        return s;
    }

    /** Creates a TCP Socket, with the specified local host name and local port.
     *  If the socket could not be created using the proxy configuration, a plain
     *  socket with the specified local parameters for TCP will be created.
     *
     * @param host the host name with which we connect the Socket.
     * @param port the TCP port with which we connect the Socket.
     * @param localHost the local IP address to bind the Socket.
     * @param localPort the local TCP port to bind the Socket.
     * @return a TCP Socket bound to the local host and port.
     * @throws IOException if no Socket could be established.
     * @throws UnknownHostException if no IP address is found for the host.
     */
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        if (_useProxy && NetUtils.isRemoteHost(host)) {
            Socket s = null;
            try {
                s = newSocksSocket();
                // Same bind-then-connect order as the InetAddress overload; a failed proxy
                // attempt closes its socket to free the local port.
                s.bind(new InetSocketAddress(localHost, localPort));
                s.connect(new InetSocketAddress(host, port));
                return s;
            } catch (Exception xcp) {
                closeAbandoned(s);
                System.out.println("The connection to " + host + ":" + port +
                                   " could not be made using the proxy. We will try a direct connection.");
            }
        }

        // Creates a plain Socket if no proxy is used,
        // or if it failed to connect using the proxy.
        Socket s = new Socket();
        s.bind(new InetSocketAddress(localHost, localPort));
        s.connect(new InetSocketAddress(host, port));
        return s;
    }

    /** Creates a UDP DatagramSocket, it uses the proxy if the proxy is set, if not
     *  a plain socket is created.
     *
     * @return the created DatagramSocket.
     * @throws SocketException if there are problems with the creation of the DatagramSocket.
     */
    @Override
    public DatagramSocket createDatagramSocket() throws SocketException {
        try {
            // UDP is attempted only through SOCKS v5. After setSocks4Proxy, _useProxy is true as
            // well, so the Socks5DatagramSocket attempt is expected to fail and the plain socket
            // is used.
            if (_useProxy) {
                try {
                    return new Socks5DatagramSocket();
                } catch (Exception xcp) {
                    System.out.println("The datagram socket could not be created " +
                                       "using the proxy. We will try to create a plain datagram socket.");
                }
            }
            // Only the plain DatagramSocket can throw the SocketException caught below, and it is
            // rethrown unchanged.
            return new DatagramSocket();
        } catch (SocketException sXcp) {
            throw sXcp;
        }
    }

    /** Creates a DatagramSocket bound to the specified local port, it uses the
     *  proxy if the proxy is set, if not a plain socket with the specified local port is created.
     *
     * @param port the local port to which the DatagramSocket will be bound.
     * @return the created DatagramSocket.
     * @throws SocketException if there are problems with the creation of the DatagramSocket.
     */
    @Override
    public DatagramSocket createDatagramSocket(int port) throws SocketException {
        try {
            if (_useProxy) {
                try {
                    // A failed proxy attempt may still hold the local port, which can make the
                    // plain socket on the same port fail.
                    return new Socks5DatagramSocket(port);
                } catch (Exception xcp) {
                    System.out.println("The datagram socket could not be created " +
                                       "using the proxy. We will try to create a plain datagram socket.");
                }
            }
            return new DatagramSocket(port);
        } catch (SocketException sXcp) {
            throw sXcp;
        }
    }

    /** Creates a DatagramSocket bound to the specified local port and address, it uses the
     *  proxy if the proxy is set, if not a plain socket with the specified local port and address is created.
     *
     * @param port the local port to which the DatagramSocket will be bound.
     * @param laddr the local address to which the DatagramSocket will be bound.
     * @return the created DatagramSocket.
     * @throws SocketException if there are problems with the creation of the DatagramSocket.
     */
    @Override
    public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
        try {
            if (_useProxy) {
                try {
                    // The argument order here is port first, then address, matching
                    // DatagramSocket(int, InetAddress).
                    return new Socks5DatagramSocket(port, laddr);
                } catch (Exception xcp) {
                    System.out.println("The datagram socket could not be created " +
                                       "using the proxy. We will try to create a plain datagram socket.");
                }
            }
            return new DatagramSocket(port, laddr);
        } catch (SocketException sXcp) {
            throw sXcp;
        }
    }

    /** Does not set any proxy parameters. */
    public void setNonProxy() {
        // Only this factory's flag is cleared; the library-wide default proxy stays set and other
        // users of it keep using it.
        _useProxy = false;
    }

    /**
     * Configures a SOCKS v5 proxy server, with anonymous authentication.
     *
     * @throws SocksException if the InetSocketAddress is unresolved
     *   or the proxy host could not be found.
     */
    public void setSocks5Proxy(InetSocketAddress proxyAddress,
                               String[] directHosts) throws SocksException {
        if (proxyAddress == null) {
            throw new NullPointerException("proxyAddress");
        }

        // A null address means the InetSocketAddress was never resolved.
        if (proxyAddress.getAddress() == null) {
            throw new SocksException(131072);
        }

        try {
            // getHostName() may perform a reverse lookup, so the proxy is named by the host name
            // found for its IP, not necessarily the name the caller gave.
            Socks5Proxy proxy = new Socks5Proxy(proxyAddress.getAddress().getHostName(), proxyAddress.getPort());
            proxy.setDirect(getInetRange(directHosts));
            // Method 0 is registered as the no-authentication method offered to the server.
            proxy.setAuthenticationMethod(0, new AuthenticationNone());
            // With false, destination names are handed to the proxy to resolve instead of being
            // looked up locally.
            proxy.resolveAddrLocally(false);
            Proxy.setDefaultProxy(proxy);
            // The flag is set only after the default proxy is installed, so a failure above leaves
            // _useProxy as it was.
            _useProxy = true;
        } catch (UnknownHostException xcp) {
            // This is the same SocksException code thrown for an unresolved address above.
            throw new SocksException(131072);
        }
    }

    /**
     * Configures a SOCKS v5 proxy server, with user name and password authentication.
     *
     * @throws SocksException if the InetSocketAddress is unresolved
     *   or the proxy host could not be found.
     */
    public void setSocks5Proxy(InetSocketAddress proxyAddress, String[] directHosts,
                               String username, String password) throws SocksException {
        if (proxyAddress == null) {
            throw new NullPointerException("proxyAddress");
        }

        if (username == null) {
            throw new NullPointerException("username");
        }

        if (password == null) {
            throw new NullPointerException("password");
        }

        if (proxyAddress.getAddress() == null) {
            throw new SocksException(131072);
        }

        try {
            Socks5Proxy proxy = new Socks5Proxy(proxyAddress.getAddress().getHostName(), proxyAddress.getPort());
            proxy.setDirect(getInetRange(directHosts));
            // Method 0 (no authentication) is offered alongside method 2, so the server may pick
            // either.
            proxy.setAuthenticationMethod(0, new AuthenticationNone());
            proxy.setAuthenticationMethod(2, new UserPasswordAuthentication(username, password));
            proxy.resolveAddrLocally(false);
            Proxy.setDefaultProxy(proxy);
            _useProxy = true;
        } catch (UnknownHostException xcp) {
            throw new SocksException(131072);
        }
    }

    /**
     * Configures a SOCKS v4 proxy server.
     *
     * @throws SocksException if the InetSocketAddress could not be used.
     * @throws UnknownHostException if the proxy host could not be resolved to an IP address.
     */
    public void setSocks4Proxy(InetSocketAddress proxyAddress,
                               String[] directHosts) throws SocksException, UnknownHostException {
        // A null proxyAddress ends in a NullPointerException and an unresolved one in an
        // UnknownHostException. The third argument passes an empty user string.
        if (proxyAddress.getAddress() == null) {
            throw new UnknownHostException(proxyAddress.getHostName());
        }
        Socks4Proxy proxy = new Socks4Proxy(proxyAddress.getAddress().getHostName(),
                                            proxyAddress.getPort(), "");
        // A null directHosts array fails here with a NullPointerException, in all setup methods,
        // before any default proxy is changed.
        proxy.setDirect(getInetRange(directHosts));
        Proxy.setDefaultProxy(proxy);
        _useProxy = true;
    }

    /** Returns the direct-hosts the proxyServer has been set to.
     *
     * @return an InetRange containing all the information.
     */
    public InetRange getDirectHosts() {
        if (_useProxy) {
            // Returns the range of the current default proxy, which may have been set by another
            // factory.
            return Proxy.getDefaultProxy().getDirect();
        } else {
            // A new empty range is returned on every call, so changes to it have no effect.
            return new InetRange();
        }
    }

    /**
     * Creates an InetRange from the specified String array.
     */
    private InetRange getInetRange(String[] hosts) {
        InetRange iRange = new InetRange();
        // Each entry is passed to InetRange.add as given; patterns like "192.168.*" are
        // interpreted by InetRange.
        for (int i = 0; i < hosts.length; i++) {
            iRange.add(hosts[i]);
        }

        return iRange;
    }


    /** True when the default proxy is a SOCKS v5 one set with a user name and password. */
    private static boolean sendsUserPassword() {
        return Proxy.getDefaultProxy() instanceof Socks5Proxy
            && ((Socks5Proxy) Proxy.getDefaultProxy())
                   .getAuthenticationMethod(UserPasswordAuthentication.METHOD_ID) != null;
    }

    /** An unconnected socket whose connect goes through the default SOCKS proxy; the served
     *  SocksSocket has no unconnected form. It offers the proxy no user name and password. */
    private static Socket newSocksSocket() {
        return new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(
                Proxy.getDefaultProxy().getInetAddress(), Proxy.getDefaultProxy().getPort())));
    }
}
