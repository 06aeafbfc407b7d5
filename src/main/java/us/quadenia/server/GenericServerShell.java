package us.quadenia.server;

import edu.cyverix.net.socket.ConnHandlerThreadCache;
import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.ConnManager;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceManager;
import edu.cyverix.utils.logger.InitializationException;
import edu.cyverix.utils.logger.LogAdmin;
import edu.cyverix.utils.logger.NoLoggerException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import us.quadenia.net.HTTPSockets.HTTPSocket;
import us.quadenia.net.ssl.AuthenticatedServerSocketFactory;
import us.quadenia.net.ssl.AuthenticatedSocketFactory;
import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.PKIParams;
import us.quadenia.net.ssl.PKISetupHelper;
import us.quadenia.net.ssl.SSLSetupHelper;
import us.quadenia.util.UniqueId;

/**
 * This class is a wrapper around generic service management classes such as
 * GenericTCPServer and ConnManager. A simple service management control
 * interface (start/stop) is provided.
 * Also the default behavior for this shell can be adapted for particular
 * cases.
 */

public class GenericServerShell {
    
    protected GenericTCPServer _server;
    
    protected ServerConfig _serverConf;
    
    protected ServiceManager _serviceManager;
    
    protected ServerSocketFactory _serverSockFactory;
    
    protected WebServerStarter _wsStarter;
    
    protected Registrar _registrar;
    
    protected String _serverId;
    
    protected String _serverIPAddr;
    
    protected String _serverHostname;
    
    protected int _serverPort;
    
    protected int _backlog;
    
    protected int _readTimeout;
    
    protected int _numThreads;
    
    protected int _registrationLifetime;
    
    protected String _connMode;
    
    protected Hashtable _serverAttrs;
    
    protected PKIParams _pkiParams;
    
    // Well known server attributes
    protected static final String SERVER_NAME_ATTR = "name";
    protected static final String SERVER_ORG_ATTR = "servOrg";
    protected static final String SERVER_ID_ATTR = "id";
    protected static final String SERVER_HOSTNAME_ATTR = "hostName";
    protected static final String WEBSERVER_PORT_ATTR = "webserverPortNumber";
    protected static final String SERVER_CONN_MODE_ATTR = "serverConnectionMode";
    protected static final String SERVER_STARTUP_ATTR = "serverStartup";
    
    
    /**
     * Creates a default service server shell
     * with a default service manager.
     */
    public GenericServerShell() {
        this(new DefaultServiceManager());
    }
    
    /**
     * Creates a service server shell with a specific service manager
     * and otherwise default setting.
     */
    public GenericServerShell(ServiceManager serviceManager) {
        if (serviceManager == null) {
            throw new NullPointerException("serviceManager");
        }
        _serviceManager = serviceManager;
        _serverAttrs = new Hashtable();
        
        try {
            // Logging is set up before the configuration is loaded, and a failure here is only
            // printed, so the constructor goes on without a logger instead of aborting.
            initLogging();
        }
        catch(Exception xcp) {
            xcp.printStackTrace();
        }
        
        // config init
        // loadConfig() will exit if it can't find a configuration file.
        // Further code could execute after loadConfig() only in case
        // of successful behavior.
        loadConfig();
        // Must follow loadConfig(), because both the id lookup and initServerAttrs() read
        // _serverConf and the hostname that loadConfig() fills in.
        checkServerId();
        // Runs before setupConnectionMode(). That method only checks the mode string stored in
        // _connMode, so the "serverConnectionMode" attribute holds the raw configured value even
        // if the mode later proves unsupported.
        initServerAttrs();
        
        // set up the connection mode
        if(!setupConnectionMode()){
            // The process ends here, so a shell that is constructed successfully always has a
            // non-null _serverSockFactory.
            exitWithMessage("Could not setup server connection mode. Please check configuration params.");
        }
        
    }
    
    /**
     * Creates a service server shell with a specific service manager
     * and a custom web server starter and otherwise default setting
     */
    public GenericServerShell(ServiceManager serviceManager, 
                              WebServerStarter wsStarter) {
        // The two-argument form only adds the web server starter. Config loading, id and attribute
        // setup and the connection mode all run first in the single-argument constructor.
        this(serviceManager);
        _wsStarter = wsStarter;
    }
    
    /**
     * Creates a service server shell with a specific service manager,
     * custom web server starter, and a custom Registrar.
     */
    public GenericServerShell(ServiceManager serviceManager,
                              WebServerStarter wsStarter,
                              Registrar registrar) {
        this(serviceManager, wsStarter);
        _registrar = registrar;
    }
    
    /**
     * Creates a service server shell with a specific service manager,
     * and a custom Registrar.
     */
    public GenericServerShell(ServiceManager serviceManager,
                              Registrar registrar) {
        // A null starter means startWebServer() will later build one from the
        // "webserver.starter.class" entry, if the configuration names one.
        this(serviceManager, null, registrar);
    }
    
    /**
     * Load services and make them available over a server socket.
     */
    public void startServer() {
        
        log("=================================================");
        log("=== startServer() ===");
        log("=================================================\n");

        // Sets the Server startup time
        _serverAttrs.put(SERVER_STARTUP_ATTR, 
                         String.valueOf((new java.util.Date()).getTime()));
        
        // Create the server
        GenericTCPServer.ConnHandler connHandler = getConnHandler();
        // The thread cache wraps the handler so no more than _numThreads connections are served at
        // once ("server.concurrent.client.limit").
        ConnHandlerThreadCache connHandlerTC = 
                new ConnHandlerThreadCache(connHandler);
        connHandlerTC.setThreadLimit(_numThreads);
        
        // Load services
        loadServices();
        // Register services with some location protocol
        registerServices();
        try {
            log("creating TCP server on port " + _serverPort + 
                " with socket factory: " + _serverSockFactory.getClass().getName());
            // An IOException here, such as a port already in use, is only printed. The web server
            // is then not started and isRunning() stays false.
            // The interface to listen on (server.bind.address, as the CmapServer reads it).
            String bindAddr = _serverConf.getString("server.bind.address");
            InetAddress ifAddress = (bindAddr == null || bindAddr.trim().length() == 0)
                    ? null : InetAddress.getByName(bindAddr.trim());
            _server = new GenericTCPServer(_serverSockFactory,
                                           connHandlerTC,
                                           _serverPort,
                                           _backlog,
                                           ifAddress);
            log("running the server.");
            _server.start();
            // The web server starts only after the TCP server's start() has returned without an
            // IOException.
            startWebServer();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Shuts down the server waiting for connections
     * and closes all currently opened sockets
     */
    public void stopServer() {
        stopWebServer();
        // This assumes startServer() has already run. Before that _server is null and this call
        // throws NullPointerException.
        _server.terminate();
    }
    
    /**
     * Gets the connection handler
     */
    public GenericTCPServer.ConnHandler getConnHandler() {
        ConnManager cm = new ConnManager(_serviceManager);
        // Reads the timeout from the configuration again rather than using the cached
        // _readTimeout. Both come from the same "server.socket.read.timeout" key.
        cm.setRequestReadTimeout(_serverConf.getInt("server.socket.read.timeout"));
        return cm;
    }
    
    /**
     * Answers true if the server's thread is running
     * Returns false if not yet started, being shut down,
     * or shut down
     */
    public boolean isRunning() {
        return (_server != null && _server.isRunning());
    }
    
    /**
     * Accessed to the server configuration
     */
    public ServerConfig getServerConfiguration() {
        return _serverConf;
    }
    
    /**
     * Gets the connection mode, which cand be one of:
     * normal non-secure TCP connection
     * ssl - SSL connection
     * pki - SSL connection with an authentication scheme based in
     * public key certificates
     */
    public String getConnectionMode() {
        return _connMode;
    }
    
    /**
     * Loads the server's configuration from a file
     */
    protected void loadConfig() {
        
        String configFilename = locateConfigFile();
        
        if (configFilename == null) {
            // exitWithMessage() calls System.exit(1), so the code below never sees a null file
            // name.
            exitWithMessage("Could not find configuration file.");
        }
        
        log("will load config file: (" + configFilename + ").");
        
        // Create the server configuration from the located file
        _serverConf = new ServerConfig(configFilename);
        _serverConf.printConfig();
        
        // Sets up all the Server's parameters
        _serverPort = _serverConf.getInt("server.port");
        _backlog = _serverConf.getInt("server.socket.backlog");
        _readTimeout = _serverConf.getInt("server.socket.read.timeout");
        _numThreads = _serverConf.getInt("server.concurrent.client.limit");
        _connMode = _serverConf.getString("server.connection.mode");
        _registrationLifetime = _serverConf.getInt("server.slp.registration.lifetime");
        // The IP check must come before the hostname check, because checkHostname()
        // reverse-resolves _serverIPAddr when no hostname is configured.
        checkIPAddress();
        checkHostname();
    }
    
    /**
     * Checks the IP address configured for this server.
     * An unconfigured or invalid IP address for the server
     * will make the system use the IPv4 address of the first non-loopback interface.
     * If no other interfaces can be found but the loopback one,
     * then the system will use the local host address
     */
    protected void checkIPAddress() {
        
        // checks if the configured IP address is valid
        // if it is, then we set the server IP using the address
        // configured
        String tentativeIPAddr = 
            _serverConf.getString("server.ip.address");
        if(tentativeIPAddr != null) {
            try {
                // getByName accepts a host name as well as a literal address, so a configured name
                // is resolved. _serverIPAddr always ends up holding the textual address.
                InetAddress inetAddr = InetAddress.getByName(tentativeIPAddr);
                _serverIPAddr = inetAddr.getHostAddress();
                return;
            }
            catch(Exception ex) {
                log(tentativeIPAddr + " is not a valid IP address.");
            }
        }
        
        // getLocalInetAddress() returns null only if the lookup failed.
        InetAddress inetAddr = getLocalInetAddress();
        if (inetAddr == null) { // something's wrong. let's exit
            exitWithMessage("Cannot find a valid IP address. Will exit.");
        }
        
        _serverIPAddr = inetAddr.getHostAddress();
        log("Will work with the interface " + _serverIPAddr);
        
    }
    
    /**
     * Tries to resolve the configured hostname for this machine,
     * if any, using the DNS. In case there's none configure
     * and the IP can't be resolved by reverse-DNS, then it'll
     * use it
     * 
     */
    protected void checkHostname() {
        
        // checks if a hostname is configured
        // if there isn't any, the uses the IP to check it with the
        // DNS
        _serverHostname = _serverConf.getString("server.hostname");
        if (_serverHostname == null) {
            // No hostname configured.
            // try to resolve it from the IP address that we just calculated
            
            String hostname = null;
            
            // reverse IP address to host name
            // Get 4-byte IP
            String arpaAddr = ""; 
            try {
                byte[] addr = InetAddress.getByName(_serverIPAddr).getAddress();
                for (int i = addr.length - 1; i >= 0; i--){
                    arpaAddr += (addr[i] & 0xff) + ".";
                }
                
                // Get HOSTNAME record
                try {
                    Hashtable env = new Hashtable();
                    // Uses the JDK's built-in JNDI DNS provider to query the PTR record directly.
                    env.put("java.naming.factory.initial", 
                            "com.sun.jndi.dns.DnsContextFactory");
                    DirContext ictx = new InitialDirContext( env );
                    Attributes attrs1 = ictx.getAttributes( arpaAddr + "in-addr.arpa", new String[] { "PTR" });
                    Attribute attrib = attrs1.get( "PTR" );
                    
                    NamingEnumeration attrvals = (attrib == null) ? null : attrib.getAll();
                    // Only the first PTR value is kept, even when several names are returned.
                    while( hostname == null && attrvals != null && attrvals.hasMore()){
                        hostname = attrvals.next().toString();
                    }
                    if(hostname != null && hostname.endsWith(".")){
                        // DNS names come back fully qualified with a trailing dot. For example,
                        // "host.example.org." becomes "host.example.org".
                        hostname = hostname.substring(0, hostname.length() - 1 );
                    }
                    
                    // Sets the server's hostname to the host name we just found
                    _serverHostname = hostname;
                    
                }
                catch (NamingException nXcp) {
                    log("IP address " + _serverIPAddr + 
                        " can't be resolved by the name service.");
                }
            }
            catch(UnknownHostException uhXcp) {
                uhXcp.printStackTrace();
            }
            
            // If the hostname still hasn't been found, at this point we set it to the
            // server's IP address
            if (_serverHostname == null) {
                // The fallback is the IP text. So _serverHostname is never null after this method,
                // whether the reverse lookup failed or found no name.
                _serverHostname = _serverIPAddr;
            }
            
        }
        log("Will work with the hostname " + _serverHostname);
    }
    
    protected String locateConfigFile() {
        
        // The system property overrides the default location. The working-directory file is tried
        // only when that path is not an existing regular file. When neither exists, null is
        // returned.
        String configFile = System.getProperty(ServerConfig.CONFIG_FILE_KEY,
                                               ServerConfig.DEFAULT_CONFIG_FILE_LOCATION);
        File f = new File(configFile);
        if(!(f.exists() && f.isFile())){
            configFile = null;
            // Look for a config file in the current working dir
            f = new File(ServerConfig.CONFIG_FILE_NAME);
            if(f.exists() && f.isFile()) {
                configFile = f.getAbsolutePath();
            }
        }
        
        return configFile;
    }
    
    /**
     * Gets the password to access the keystore.
     *
     */
    protected char[] getKeyStorePassword() {
        char[] res = null;
        try {
            String file = getAbsolutePath(_serverConf.getString("server.ssl.keystore.password.file"));
            File f = new File(file);
            // A missing password file returns null. setupConnectionMode() treats that as a signal
            // to generate a new random password and reset the keystore.
            if(! (f.exists() && f.isFile())) {
                return null;
            }
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            // Only the first line of the file is used as the password.
            String line = raf.readLine();
            if(line != null) {
                res = line.toCharArray();
            }
            raf.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            res = null;
        }
        return res;
    }
    
    /**
     * Retrieves or creates an Id for this server's instance
    **/
    protected void checkServerId() {
        
        // Checks if there's an id specified
        if(_serverConf.contains("server.id")) {
            _serverId = _serverConf.getString("server.id");
        }

        // If not, then generate one
        else {
            _serverId = new UniqueId().toString();
            log("creating a new identification for this server: [" + _serverId + "]");
            // The new id is written back into the configuration, so later lookups of "server.id"
            // return it.
            _serverConf.put("server.id", _serverId);
        }
        
    }
    
    /**
     * Sets the password for the keystore
     */
    protected boolean setKeyStorePassword(char[] passwd) {
        boolean res;
        try {
            String file = getAbsolutePath(_serverConf.getString("server.ssl.keystore.password.file"));
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Truncating first ensures that a shorter new password does not leave old trailing
            // bytes. The password is written with no newline, and getKeyStorePassword() reads it
            // back with readLine().
            raf.setLength(0);
            // writeBytes keeps only the low byte of each char, so only single-byte characters
            // round-trip.
            raf.writeBytes(new String(passwd));
            raf.close();
            res = true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            res = false;
        }
        return res;
    }
    
    /**
     * Setups the connection mode for this server according to the
     * value specified in the cpnfiguration file. That could be:
     * normal - no SSL at all
     * ssl - uses an internal keystore whose password is stored in the
     * configured keystore password file
     * pki - uses the public key certificate parameters from the configuration
     */
    protected boolean setupConnectionMode() {
        
        if(_connMode.equals("ssl")){
            log("setupConnectionMode :: setting up for SSL mode.");
            
            boolean resetKeyStore = false;
            
            // Check if we have a password for the key store
            char[] keyStorePassword = getKeyStorePassword();
            
            // if we don't have it, then generate a random one
            if(keyStorePassword == null){
                // A freshly generated password cannot open an existing keystore, so setupSSL() is
                // told to recreate it.
                resetKeyStore = true;
                keyStorePassword = SSLSetupHelper.generateRandomPassword();
                
                // Save this password in the keystore password file
                boolean savedPwd = setKeyStorePassword(keyStorePassword);
                // The password is saved before the keystore is built. This lets a later startup,
                // and startWebServer(), read the same password back.
                if(!savedPwd) {
                    log("setupConnectionMode :: problems saving the keystore password!");
                    return false;
                }
            }
            
            // setup SSL with this keystore
            
            String file = getAbsolutePath(_serverConf.getString("server.ssl.keystore.file"));
            String serverName = _serverConf.getString("server.name", "serverName");
            String serverOrg = _serverConf.getString("server.org", "serverOrg");
            
            try {
                SSLSetupHelper.setupSSL(serverName, serverOrg, file, keyStorePassword, resetKeyStore);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                return false;
            }
            // In SSL mode the server uses the JVM's default SSL factory. This relies on setupSSL()
            // having configured the default keystore.
            _serverSockFactory = SSLServerSocketFactory.getDefault();
        }
        
        else if(_connMode.equals("pki")) {
            log("setupConnectionMode :: setting up for PKI mode.");
            // The "pki.enable" flag is set as a transient entry before initPKIParams() reads the
            // configuration.
            _serverConf.putTransient("pki.enable", "true");
            if(!initPKIParams()) return false;
            
            try {
                AuthenticatedSocketFactory asf = new AuthenticatedSocketFactory(_pkiParams);
                // Sets the process-wide default for outgoing HTTPSocket connections, not just for
                // this server.
                HTTPSocket.setDefaultSSLSocketFactory(asf);
                HTTPSocket.setDefaultHostnameVerifier(new CustomHostnameVerifier());
                
                log("setupConnectionMode :: create authenticated socket factory with PKI params.");
                _serverSockFactory = new AuthenticatedServerSocketFactory(_pkiParams);
            }
            catch(Exception xcp) {
                xcp.printStackTrace();
                return false;
            }
        }
        
        else if(_connMode.equals("normal")) {
            log("setupConnectionMode:: setting up for normal mode.");
            _serverSockFactory = ServerSocketFactory.getDefault();
        }
        
        else {
            log("setupConnectionMode:: Unsupported mode: " + _connMode);
            return false;
        }
        
        log("setupConnectionMode :: successful.");
        return true;
    }
    
    /**
     * Gets server specific attributes to be used in location protocols
     */
    protected Hashtable getServerAttributes() {
        return _serverAttrs;
    }
    
    /**
     * Initializes the server's custom attributes
     */
    protected void initServerAttrs() {
        
        // Initializes the basic attributes
        _serverAttrs.put(SERVER_ID_ATTR, _serverId);
        _serverAttrs.put(SERVER_CONN_MODE_ATTR, _connMode);
        _serverAttrs.put(SERVER_HOSTNAME_ATTR, _serverHostname);
        
        if(_serverConf.contains("server.name")) {
            _serverAttrs.put(SERVER_NAME_ATTR, _serverConf.getString("server.name"));
        }
        if(_serverConf.contains("server.org")) {
            _serverAttrs.put(SERVER_ORG_ATTR, _serverConf.getString("server.org"));
        }
        
        // The web server port is advertised as a string attribute only when it is configured,
        // whether or not the web server actually runs.
        if(_serverConf.contains("webserver.port")) {
            _serverAttrs.put(WEBSERVER_PORT_ATTR, _serverConf.getString("webserver.port"));
        }
        
    }
    
    /**
     * Gets the service description files and loads the
     * services accordingly
     */
    protected void loadServices() {
        
        // Retrieve list of service description files
        File[] serviceFiles = getServiceFilesList();
        
        // if there's no service files, then exit somewhat loudly
        if(serviceFiles == null || serviceFiles.length == 0) {
            // Exits the process, so the loop below always has at least one file.
            exitWithMessage("No services were found.");
        }
        
        // Load services from each of the service files
        for(int i=0; i<serviceFiles.length; i++) {
            File file = serviceFiles[i];
            String filename = file.getAbsolutePath();
            log("loadServices:: loading (" + filename + ")");
            // The shell passes itself, so each service manager can reach this instance while
            // loading.
            _serviceManager.loadServices(this, filename);
        }
        
    }
    
    /**
     * Registers each loaded service with some service locator
     * if a Registrat has been specified to this GenericServerShell
     */
    protected void registerServices() {
        // No registrar specified
        // services won't be registered on any SL
        if(_registrar == null) {
            log("Services won't be registered with any location protocol." +
                "\nNo Registrar implementation has been provided.");
        }
        else { // Register each of the services on every service location protocol
            Enumeration services = _serviceManager.getAllServices().elements();
            Hashtable serverAttrs = getServerAttributes();
            // iterate for each service on each SLP
            while(services.hasMoreElements()) {
                Service service = (Service)services.nextElement();
                String serviceType = service.getServiceType();
                // Services without a type are skipped and never registered.
                if(serviceType != null) {
                    // Register this service on a location protocol
                    boolean registered = _registrar.registerService(
                                     _serverIPAddr,
                                     _serverPort,
                                     service.getServiceName(),
                                     serviceType,
                                     service.getAttributes(),
                                     serverAttrs,
                                     _registrationLifetime);
                    if(!registered) {
                        log("registerServices:: Problem registering the service (" +
                            serviceType + ")");
                    }
                }
            }
        }
    }
    
    /**
     * Starts the web server
     */
    protected void startWebServer() {
        
        if(! _serverConf.getBoolean("webserver.run")) {
            log("startWebServer :: webserver not required to run. Won't start one.");
            return;
        }
        
        // Check for the home dir
        if(!_serverConf.contains("webserver.home.dir")) {
            log("startWebServer :: the value for webserver.home in the " +
                "config file can't be found. Cannot start web server.");
            return;
        }
        
        // Check for the web server starter class
        if(!_serverConf.contains("webserver.starter.class")) {
            log("startWebServer :: cannot find the class name for " +
                "the WebServerStarter implementation.");
            return;
        }
        
        // If there's no custom WebServerStarter, then
        // we create an instance of the specified class
        if(_wsStarter == null) {
            String wsHome = _serverConf.getString("webserver.home.dir");
            File dir = new File(wsHome);
            if(! (dir.exists() && dir.isDirectory()) ) {
                log("startWebServer :: the value for webserver.home in " +
                    "the config file is invalid. Cannot start web server.");
                return;
            }
            log("startWebServer :: found webserver home at [" + wsHome + "]");
                
            String className = _serverConf.getString("webserver.starter.class");
            String webServerConfigFile = _serverConf.getString("webserver.config.file");
            try {
                Class cl = Class.forName(className);
                // When "webserver.config.file" is set, the class must have a (String, String)
                // constructor; otherwise it needs a (String) constructor. A missing constructor is
                // logged and the web server is skipped.
                if(webServerConfigFile != null) {
                    Constructor cons =
                            cl.getConstructor(new Class[] { String.class, String.class });
                    _wsStarter = (WebServerStarter) cons.newInstance(new Object[] {wsHome, webServerConfigFile });
                }
                else {
                    Constructor cons = 
                            cl.getConstructor(new Class[] { String.class });
                    _wsStarter = (WebServerStarter) cons.newInstance(new Object[] { wsHome });
                }
            }
            catch(Exception ex) {
                log("startWebServer :: error loading webserver :: " + ex.getMessage());
                log("startWebServer :: no webserver will be started");
                ex.printStackTrace();
                return;
            }
        }
        
        // sets the web server root directory, if defined
        if(_serverConf.contains("webserver.root.folder")) {
            _wsStarter.setProperty("webserver.root.folder",
                                   _serverConf.getString("webserver.root.folder"));
        }
        
        // Resets the Jigsaw specific settings to their defaults
        if(_wsStarter instanceof JigsawStarter) {
            JigsawStarter js = (JigsawStarter) _wsStarter;
            js.unsetGenericTrustStore();
            js.setKeyStoreType("JKS");
            js.setNeedClientAuth(false);
        }
        
        // Sets up the port
        _wsStarter.setHTTPPort(_serverConf.getInt("webserver.port"));
        
        // Sets up the keystore parameters
        
        if(_connMode.equals("ssl")) {
            _wsStarter.setHTTPEnabled(false);
            _wsStarter.setHTTPSEnabled(true);
            _wsStarter.setHTTPSPort(_serverConf.getInt("webserver.port"));
            
            String keyStoreFile = 
                getAbsolutePath(_serverConf.getString("server.ssl.keystore.file"));
            _wsStarter.setKeyStoreFile(keyStoreFile);
            
            // This reads the same file written during setupConnectionMode(). If that file has
            // since become unreadable, the null result makes new String(...) throw.
            String keyStorePassword = new String(getKeyStorePassword());
            _wsStarter.setKeyStorePassword(keyStorePassword);
            
        }
        else if(_connMode.equals("pki")) {
            _wsStarter.setHTTPEnabled(false);
            _wsStarter.setHTTPSEnabled(true);
            _wsStarter.setHTTPSPort(_serverConf.getInt("webserver.port"));
            _wsStarter.setNeedClientAuth(true);
            
            _wsStarter.setKeyStoreFile(_pkiParams._privateCert);
            _wsStarter.setKeyStorePassword(_pkiParams._privateCertPassword);
            
            if(_wsStarter instanceof JigsawStarter) {
                JigsawStarter js = (JigsawStarter) _wsStarter;
                String caCertFile = _pkiParams._caCert;
                if(caCertFile != null) {
                    File f = new File(caCertFile);
                    // The check passes if the path exists at all, even when it is a directory.
                    if(f.isFile() || f.exists()) {
                        js.setGenericTrustStore("us.quadenia.net.ssl.JigsawTrustStore",
                                                caCertFile,
                                                "changeit");
                        // PKCS12 is selected only together with the CA trust store. Without a
                        // usable CA file, the JKS type from the reset above remains in place.
                        js.setKeyStoreType("PKCS12");
                    }
                }
            }
            
        }
        else if(_connMode.equals("normal")){
            _wsStarter.setHTTPSEnabled(false);
            _wsStarter.setHTTPEnabled(true);
        }
        else {
            log("startWebServer :: unsupported connection mode " + _connMode);
            // Unreachable in practice, because the constructor already exits on an unsupported
            // mode.
            return;
        }
        
        // If a logs directory has been configured for the server, then
        // sets up the logs directory for the web server
        // according to the specified in the server
        
        
        String logsDirStr = _serverConf.getString("logger.file.path");
        // The web server's logs go to the server's log directory only if that directory already
        // exists.
        if(logsDirStr != null) {
            File f = new File(logsDirStr);
            if(f.exists() && f.isDirectory()) {
                _wsStarter.setProperty("logs.directory",
                                       f.getAbsolutePath());
            }
        }
        
        _wsStarter.setLoggingEnabled(_serverConf.getBoolean("webserver.logging.enabled", false));
        
        // actually start the server
        log("starting the webserver.");
        _wsStarter.startWebServer();
    }
    
    /**
     * Stops the web server, if it has been started (or an instance of a
     * web server has been created)
     */
    protected void stopWebServer() {
        if(_wsStarter != null) {
            log("stopping the webserver.");
            _wsStarter.stopWebServer();
        }
    }
    
    /**
     * Gets the list of service description files
     */
    protected File[] getServiceFilesList() {
        
        // First check if a list of services has been defined.
        Vector list = _serverConf.getStringList("server.service.files");
        
        if(list != null && !list.isEmpty()) {
            log("Load services from the following files: ");
            int nFiles = list.size();
            File[] res = new File[nFiles];
            for(int i=0; i<nFiles; i++){
                // Listed files are made absolute but are not checked for existence or type, unlike
                // files found by the directory scan.
                File f = new File((String)list.get(i)).getAbsoluteFile();
                log(f.toString());
                res[i] = f;
            }
            return res;
        }
        
        // If not, then we'll try to load services from
        // the default services directory, or from the
        // current directory if that one doesn't exist.
        
        String strDir = ServerConfig.DEFAULT_SERVICES_DIR_LOCATION;
        File dir = new File(strDir);
        if(!dir.isDirectory()) {
            log(strDir + " does not exist.");
            // Falls back to the current working directory. listFiles() may still return null, and
            // loadServices() treats that as "no services".
            dir = new File(".");
        }
        
        return dir.listFiles(new ServiceFileFilter());
        
    }
    
    protected static void log(String str) {
        System.out.println("[GenericServerShell] " + str);
    }
    
    protected void exitWithMessage(String msg) {
        log(msg);
        // Ends the whole JVM with status 1, so callers never regain control.
        System.exit(1);
    }
    
    /**
     * Init public key certificate parameters.
     * @return flag indication result of process
     */
    protected boolean initPKIParams() {
        try {
            PKISetupHelper pkiSetupHelper = new PKISetupHelper(_serverConf);
            String privateCertPassword = _serverConf.getString("pki.keystore.password");
            if((privateCertPassword != null) &&
                    !privateCertPassword.startsWith("encrypted_")) {
                privateCertPassword = PKIParams.encryptPassword(privateCertPassword);
                log("The keystore password has been encrypted.");
                _serverConf.put("pki.keystore.password", privateCertPassword);
            }
            
            pkiSetupHelper.setParams(PKIParams.getPKIParams(_serverConf, false));
            // The server certificate and CA certificate are imported before the params are read
            // back, so the checks below see the result of the import.
            pkiSetupHelper.checkImportServerCert();
            pkiSetupHelper.checkImportTrustedCACert();
            _pkiParams = pkiSetupHelper.getParams();
            if(_pkiParams._privateCert == null) {
                throw new Exception("Server's certificate not found: " +
                        _pkiParams._privateCert);
            }
            
            if((_pkiParams._caCert == null)) {
                throw new Exception("CA certificate not found: " +
                        _pkiParams._caCert);
            }
            log("=============== PKI Params =================");
            log("CA Cert:      " + _pkiParams._caCert);
            log("Private Cert: " + _pkiParams._privateCert);
            log("LDAP Host:    " + _pkiParams._ldapHost);
            log("LDAP Port:    " + _pkiParams._ldapPort);
            log("LDAP Mode:    " + _pkiParams._ldapMode);
            log("============================================");
            return true;
        }
        catch(Exception xcp) {
            log("initPKIParams :: cannot create PKI parameters.");
            xcp.printStackTrace();
            return false;
        }
    }
    
    /**
     * Inits the logger, using the logger configured for his server.
     * If none is configured, then it inits one using default parameters.
    */
    protected void initLogging() throws 
                                       InitializationException, 
                                       NoLoggerException,
                                       IOException {
        // If no configuration file was found, locateConfigFile() returns null and new File(null)
        // throws. The constructor catches this, and loadConfig() then exits.
        String configFile = locateConfigFile();
        File f = new File(configFile);
        if(f.exists()) {
            // Init the logger with this configuration file
            LogAdmin.getLogAdmin(configFile);
        }
        else {
            // No logger configuration was specified.
            // Use default logger configuration, including file logging
            // to the directory "../logs"
            
            Properties p = new Properties();
            p.put("logger.enabled", "yes");
            p.put("logger.file.path", "../logs");
            p.put("logger.file.prefix", "server");
            // The default log file size is 5 MB (5 × 1024 × 1024 bytes), with 10 files kept.
            p.put("logger.file.size", "5242880");
            p.put("logger.file.number", "10");
            
            System.out.println("No logger configuration was found.\n"+
                               "Using default logger configuration:\n" + p.toString());
            LogAdmin.getLogAdmin(p);
        }
        
    }
    
    private String getAbsolutePath(String filename) {
        File f = new File(filename);
        return f.getAbsolutePath();
    }
    
    
    /**
     * Gets the InetAddress for the local host machine.
     * If host has more than one physical interface, than it will
     * take the first one that has a non-loopback IPv4 address assigned to it.
     * If there's only loopback interface available, then it will return
     * the local host address.
     * @return IP Address for the local host
     */
    private static InetAddress getLocalInetAddress() {

        log("Checking network interfaces:");

        InetAddress ipAddress = null;
        try {

            // Iterate all NICs
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            if(e != null) {
                while(e.hasMoreElements())
                {
                    NetworkInterface ni = (NetworkInterface) e.nextElement();
                    log("Found network interface: " + ni.getName());

                    // Iterate all IP addresses assigned to each card
                    Enumeration ias = ni.getInetAddresses();
                    while(ias.hasMoreElements()) {
                        InetAddress ia = (InetAddress) ias.nextElement();
                        log("   " + ni.getName() + ": " + ia.getHostAddress());

                        if(ia instanceof Inet4Address) {
                            // The first IPv4 address that is not on "lo" and does not start with
                            // "127" wins. Later matches are ignored because ipAddress is no longer
                            // null.
                            if(!ni.getName().equals("lo") &&
                               !ia.getHostAddress().startsWith("127") &&
                                    ipAddress == null) {
                                ipAddress = ia;
                            }
                        }
                    }
                }

            }
            else {
                log("No network interface was found.");
            }

            // No address but loopback was found. Using localhost.
            if(ipAddress == null) {
                log("No address but localhost was found.");
                // getLocalHost() may itself resolve to a loopback address.
                ipAddress = InetAddress.getLocalHost();
            }

        }
        catch(Exception xcp) {
            // On any exception a null result is returned, and checkIPAddress() exits on that.
            log("Unable to determine IP address of the server's machine.");
            xcp.printStackTrace();
        }

        if(ipAddress != null) {
            log("Returning: " + ipAddress.getHostAddress());
        }
        
        return ipAddress;
    }
    
    /**
     * Thist class is a very basic implementation of a FileFilter.
     * It accepts for service descriptions relative files with extensions
     * either .zip or .jar
     */
    class ServiceFileFilter implements FileFilter {
        
        /*
         * accept only if it is a file and it has a .jar or a .zip extension.
         */
        public boolean accept(File file){
            String name = file.getName();
            // Only regular files ending in ".jar" or ".zip" are accepted, and the match is
            // case-sensitive.
            boolean aux= (file.isFile() &&
                          ( name.endsWith(".jar") ||
                            name.endsWith(".zip")));
            return aux;
        }
    }
    
    /**
     * This is the default ServiceManager to be used by the GenericServerShell.
     * It treats no request as repeatable.
     */
    public static class DefaultServiceManager extends ServiceManager {

        public boolean isRepeatableRequest(String serviceName, Serializable request) {
            // Every request is treated as not repeatable.
            return false;
        }
        
    }

    public static void main(String[] args) {
        GenericServerShell gss = new GenericServerShell();
        gss.startServer();
    }
    
}
