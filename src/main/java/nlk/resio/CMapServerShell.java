/*
 * Boots the server process from its settings file and then keeps it running until the JVM exits.
 * `main` runs a fixed sequence: loggers, settings, root folder and lock file, authentication and
 * system properties, network identity, SLP scope, web server choice, socket setup, server list,
 * remote server, service registration and finally the embedded web server. Every step reads or
 * fills the static fields at the end of the class, so the order of calls matters.
 * `initRegistrationParameters` sets `_paramsInited`, and each method that calls `checkParams`
 * throws until it has run. A shutdown hook installed first runs `shutdownServer`, which undoes the
 * startup steps in turn.
 */
package nlk.resio;

import edu.cyverix.server.Service;
import edu.cyverix.utils.logger.InitializationException;
import edu.cyverix.utils.logger.LogAdmin;
import edu.cyverix.utils.logger.NoLoggerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import nlk.base.Authentication;
import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.indexer.CMIndex;
import nlk.serverManager.ServerManager;
import nlk.serverManager.ServerManagerConfig;
import nlk.util.CmapMailer;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;
import nlk.util.JarMappingsLoader;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.ServerList;
import nlk.util.ServerRegistrar;
import nlk.xml.CXLImporter;

import us.quadenia.net.HTTPSockets.HTTPSocket;
import us.quadenia.net.ssl.AuthenticatedSocketFactory;
import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.CustomSSLSocketFactory;
import us.quadenia.net.ssl.PKIParams;
import us.quadenia.net.ssl.PKISetupHelper;
import us.quadenia.net.ssl.SSLSetupHelper;
import us.quadenia.server.JigsawStarter;
import us.quadenia.server.LiteWebStarter;
import us.quadenia.server.TomcatStarter;
import us.quadenia.server.WebServerStarter;
import us.quadenia.slp.SLPConfig;
import us.quadenia.util.FileMultipleAppInstancesManager;

/**
 * Holds only static state and static methods, so one server process has exactly one set of these
 * values, filled in by `main`.
 */
public class CMapServerShell {

    /**
     * Runs each startup step in the order listed below, because later steps read fields and
     * settings that earlier steps write. Any `Throwable` from the main block goes to
     * `StartupMonitor.abort`; the server-list check after that block still runs.
     */
    public static void main (String[] args) throws Exception {
        String funcname = "CMapServerShell::main: ";
        try {
            // Installed before anything else, so a JVM exit caused by a later `System.exit` call
            // in this class still runs `shutdownServer`. Errors inside the hook are only printed,
            // so shutdown cannot throw out of the hook thread.
            Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    shutdownServer();
                } catch (Throwable xcp) {
                    xcp.printStackTrace();
                }
            }
            });

            // Logging is configured before the settings object exists, so `initLoggers` reads
            // serverconfig.txt by itself or falls back to built-in defaults.
            initLoggers();

            StartupMonitor.checkServerConfigurationFile();

            if (args.length > 0) {
                System.out.println (funcname + "Starting CmapServer with args: ");
                for (int ii = 0; ii < args.length; ii++)
                    System.out.println ("[" + ii + "] " + args[ii]);
            }
            else
                System.out.println (funcname + "Starting CmapServer with no args.");

            // Every later step reads its configuration through this one settings object, which the
            // static helpers at the end of the class query.
            _cmapServerSettings = new CMapServerSettings();

            String rootFolderPath = null;
            try {
                // The root folder comes from `server.rootfolder`. It is created when missing, and
                // the process exits with status 1 when it cannot be created.
                rootFolderPath = (String) _cmapServerSettings.get("server.rootfolder");
                if (InitUtils.folderExists(rootFolderPath) == false) {
                    boolean createdFolder = InitUtils.createFolder(rootFolderPath);
                    if (createdFolder == false) {
                        System.out.println();
                        System.out.println (funcname + "****** The CmapServer cannot continue because the root folder " + rootFolderPath + " does not exist and cannot be created.\nPlease check permissions and/or change the root folder path variable server.rootfolder in the file serverconfig.txt\nbefore restarting the CmapServer.");
                        System.exit (1);
                    }
                }
                // The lock file lives inside the root folder. Two servers that share a root folder
                // therefore collide, while servers with different root folders do not.
                checkForMultipleCmapServerInstances (rootFolderPath, ".cmapserver.lock");
            }
            catch (Exception xcp) {
                System.out.println (funcname + "Exception during root folder check: " + xcp);
                xcp.printStackTrace (System.out);
                System.exit (1);
            }

            // `initAuthentication` copies settings into the system properties before
            // `dumpSysProperties` prints them, so the masking list in `dumpSysProperties` is what
            // keeps those passwords out of the output. `initDnsContext` must precede
            // `initRegistrationParameters`, because `getFQDN` uses `_dctx`.
            initCXLParsingBackupChecks();
            initAuthentication();
            initDnsContext();
            initStartupTimestamp();
            // `_version` must be set before `initBuildNumberString` runs, because the build number
            // is derived from that field.
            _version = initVersionString();
            _buildNumber = initBuildNumberString();
            CmapMailer.init (_cmapServerSettings);
            System.out.println (funcname + "System Properties:");
            dumpSysProperties();

            StartupMonitor.init (_cmapServerSettings, _dctx);

            initMIMETypeMappings();


            // Sets the ports, identity and connection mode, and sets `_paramsInited`.
            // `initConnectionMode`, `initServerListManager`, `registerServices` and
            // `startWebServer` all call `checkParams`, and the pre-start checks below read
            // `_serverPort` and `_webserverPort`.
            initRegistrationParameters();
            initScope();		
            initWebServerConfiguration (args);

            StartupMonitor.checkAdminAccount();
            StartupMonitor.checkPreServerStartup (_serverPort);
            StartupMonitor.checkPreWebServerStartup (_webserverPort);

            // Socket factories are installed before the server list manager and the remote server
            // start, so any connection those later steps open uses the chosen mode.
            initConnectionMode();
            initServerListManager();
            
            // The remote server is created and its project manager and home-folders directory are
            // set up before `registerServices`. `registerService` asks it for all service names,
            // and `getServerAttributes` asks the privileged server for the home-folders directory
            // id.
            _remoteServer = new RemoteServer (_cmapServerSettings);
            
            _remoteServer.startProjectManager();
            
            _remoteServer.createHomeFoldersDirectory();
                          
            registerServices();
            
            // The remote server is started only after services are registered with SLP.
            _remoteServer.startServer();

            try {
                String keystore = getNonEmptyString("ssl.keystore");
                
                if (keystore == null) {
                        keystore = ".keystore";
                }
                char[] pwdArray = null;
                String password = getNonEmptyString("ssl.keystore.password");
                if (password == null)
                        password = getNonEmptyString("ssl.keystore.password.auto");
                if (password != null)
                        pwdArray = password.toCharArray();

                KeyStore cmapKs = java.security.KeyStore.getInstance("JKS");
                // A null password array, when no password setting exists at all, is passed
                // straight to `KeyStore.load`.
                cmapKs.load (new FileInputStream (keystore), pwdArray);
                String alias = cmapKs.aliases().nextElement();
                java.security.Key cmapPrivateKey = cmapKs.getKey (alias, pwdArray);
                java.security.cert.Certificate cmapCertificate = cmapKs.getCertificate(alias);
                java.security.PublicKey cmapPublicKey = cmapCertificate.getPublicKey();
                JWTManager myJWTManager = JWTManager.getInstance(cmapPrivateKey, cmapPublicKey, (String)_cmapServerSettings.get("admin.account"), (String)_cmapServerSettings.get("admin.password"));
                System.out.println ("JWTManager init ok " + myJWTManager.getJWTIssuer());
            } catch (Exception xcp) {
                xcp.printStackTrace();
                System.out.println ("JWTManager init failed");
            }

            startWebServer();
        }
        catch (Throwable xcp) {
            StartupMonitor.abort ("The CmapServer failed to initialize.", xcp);
        }
        
        // `_serverList` is set only when a service of type "cmapV3" registers successfully, so
        // every use here first checks it for null. `waitTilStable` is given up to 10 seconds.
        int maxSeconds = 10;
        if ((_serverList != null) && (_serverList.getServersList ("cmapV3") != null))
            System.out.println (funcname + "_serverList size for CmapV3 servers == " + _serverList.getServersList ("cmapV3").size());
        if (_serverList != null)
            _serverList.waitTilStable (maxSeconds);
        if ((_serverList != null) && (_serverList.getServersList ("cmapV3") != null))
            System.out.println (funcname + "After call to _serverList.waitTailStable(" + maxSeconds + "), the _serverList size for CmapV3 servers == " + _serverList.getServersList ("cmapV3").size());
        // The local server id should now be in the list, because `registerService` calls
        // `setLocalServerInfo` with it. A null result prints an error and a stack trace but does
        // not stop the server.
        ServerInfo si = (_serverList != null) ? _serverList.getServerInfo (_serverId) : null;
        if (si == null) {
            System.out.println (funcname + "ERROR: _serverList.getServerList (_serverId) should return non-null because _serverId is my local serverId!");
            Thread.dumpStack();
        }
        else
            System.out.println (funcname + "_serverList contains my _serverId " + _serverId + ", which is correct.");

        StartupMonitor.done();
    }

    /**
     * Builds the lock path from the folder and the file name. For example, "/srv/root" and
     * ".cmapserver.lock" give "/srv/root/.cmapserver.lock" where the separator is "/". The process
     * exits with status 2 when `FileMultipleAppInstancesManager` refuses to run.
     */
    public static void checkForMultipleCmapServerInstances( String lockFolder, String lockFile) {
        final String funcname = "CMapServerShell::checkForMultipleCmapServerInstances: ";
        String lockFilePath = lockFolder + File.separator + lockFile;
        System.out.println ("Check for multiple instances of the CmapServer running. Checking for lockfile " + lockFilePath);
        FileMultipleAppInstancesManager fmaim = new FileMultipleAppInstancesManager (lockFilePath);
        System.out.println (funcname + "fmaim = new FileMultipleAppInstancesManager (" + lockFilePath + ") == " + fmaim);
        if (fmaim.isAllowedToRun() == false) {
            System.out.println (funcname + "\n***** Terminating because apparently another instance of the CmapServer is already running on root folder " + lockFilePath);
            System.out.println (funcname + "\n***** If you believe that no other instance of the CmapServer is running, then you must manually remove the file " + lockFilePath + " and then restart the CmapServer.");
            System.exit (2);
        }
     }

    /**
     * One loader for "mappings.txt" feeds both the icon mapper and the MIME type mapper, so both
     * read the same mapping file.
     */
    private static void initMIMETypeMappings() {
        
        JarMappingsLoader jml = new JarMappingsLoader ("mappings.txt");
        IconMapper.load (jml, false);
        MIMETypeFileInfoMapper.load (jml, false);
    }

    /**
     * Uses serverconfig.txt from the working directory when that file exists. Otherwise it builds
     * default properties: files under ../logs with prefix "cmapserver", at most 5242880 bytes (5 ×
     * 1024 × 1024) per file, and 10 files.
     */
    private static void initLoggers()
        throws InitializationException, NoLoggerException, IOException
    {
        File f = new File ("serverconfig.txt");
        if (f.exists()) {
            LogAdmin.getLogAdmin ("serverconfig.txt");
        } else {
            Properties p = new Properties();
            p.put ("logger.enabled", "yes");
            p.put ("logger.file.path", "../logs");
            p.put ("logger.file.prefix", "cmapserver");
            p.put ("logger.file.size", "5242880");
            p.put ("logger.file.number", "10");
            System.out.println ("No logger configuration was found.\n" +
                                "Using default logger configuration:\n" + p.toString());
            LogAdmin.getLogAdmin (p);
        }
    }

    /**
     * Chooses the SLP scope by edition and sets SLP port 4747 as a default. Internal and public
     * editions get the default public scope as their default `useScopes` value. A public edition
     * is also forced to that scope through a system property. A commercial edition keeps its
     * configured list but aborts if the list names any public scope. An internal edition takes the
     * configured scope string as is.
     */
    private static void initScope() {
        if (isInternalVersion() || isPublicVersion())
            SLPConfig.setDefault ("net.slp.useScopes", getDefaultPublicScope());
        SLPConfig.setDefault ("net.slp.port", "4747");

        if (!isInternalVersion()) {
            if (isPublicVersion()) {
                _scope = getDefaultPublicScope();
                System.out.println ("Setting scope to: " + _scope);
                System.getProperties().put ("net.slp.useScopes", _scope);
            }

            if (isCommercialVersion()) {
                // The configured list is trimmed and lowercased, and the public scope is
                // lowercased too, so the match below ignores case.
                _scope = SLPConfig.getSLPConfig().getScopeString().trim().toLowerCase();
                // The public scope value may itself be a list; spaces and commas both split it
                // into tokens.
                StringTokenizer stoken = new StringTokenizer (getDefaultPublicScope().toLowerCase(), " ,");
                while (stoken.hasMoreElements()) {
                    String scopeItem = stoken.nextToken ();
                    // The pattern matches when the token appears as a whole list entry, with
                    // optional spaces around it. For a token "x", the list "team, x" matches:
                    // "team," is consumed by "(.*,)*" and " x" by "\s*x". The list "xy" does not
                    // match, because after "x" only spaces, a comma or the end may follow.
                    String regExp = "(.*,)*\\s*" + scopeItem + "\\s*(,.*)*";

                    if (_scope.matches (regExp)) {
                        StartupMonitor.abort ("Invalid list of scopes: " + _scope +
                                          ". This version of the CmapServer can't be part of the \"" + getDefaultPublicScope() + "\" network(s)." +
                                          " Please change the SLP configuration file to use a valid scope list.");
                    }
                }
            }
        } else
                _scope = SLPConfig.getSLPConfig().getScopeString();
    }

    /**
     * Positional arguments override the settings: args[0] is the home directory, args[1] the web
     * server name and args[2] the config file. For example, a single argument sets only the home
     * directory, and the name and config file still come from the settings.
     */
    private static void initWebServerConfiguration (String[] args) {
    
        System.out.println ("CMapServerShell::initWebServerConfiguration: args.length == " + args.length);
        for (int ii = 0; ii < args.length; ii++)
            System.out.println ("args[" + ii + "] == " + args[ii]);


        if (args.length >= 1)
            _webserverHomeDirectory = args[0];
        else
            _webserverHomeDirectory = (String) _cmapServerSettings.get ("webserver.home.directory");

        if (args.length >= 2)
            _webserverName = args[1];
        else
            _webserverName = (String) _cmapServerSettings.get ("webserver.program.name");

        if (args.length >= 3)
            _webserverConfigFile = args[2];
        else
            _webserverConfigFile = (String) _cmapServerSettings.get ("webserver.config.file");

        // A missing home directory aborts with usage text. A missing name falls back to
        // "jigsaw.webserver", and the config file may stay null.
        if (_webserverHomeDirectory == null) {
            final String myClassName = "nlk.resio.CMapServerShell";
            StartupMonitor.abort ("Usage: java " + myClassName + " (and specify the value for webserver.home.directory in the configuration file)" +
                                "\n   or\njava " + myClassName + " <webserver home directory>");
        }
        if (_webserverName == null) {
            String defaultWebserverName = "jigsaw.webserver";
            System.out.println ("Since no webserver was specified, we will default to " + defaultWebserverName);
            _webserverName = defaultWebserverName;
        }

        System.out.println ("CMapServerShell::initWebServerConfiguration: _webserverHomeDirectory == " + _webserverHomeDirectory);
        System.out.println ("CMapServerShell::initWebServerConfiguration: _webserverName == " + _webserverName);
        System.out.println ("CMapServerShell::initWebServerConfiguration: _webserverConfigFile == " + _webserverConfigFile);
    }

    /**
     * Installs the socket factories for the connection mode fixed by `checkConnectionMode`. SSL
     * mode prepares a keystore and custom factories, PKI mode uses an authenticated factory built
     * from `_pkiParams`, and normal mode installs nothing here. `RequestHandler` gets its default
     * factory in every mode.
     */
    private static void initConnectionMode() throws Exception {
        final String funcname = "CMapServerShell::initConnectionMode: ";
        checkParams();
        if (usesSSLConnMode()) {
            boolean resetKeyStore = false;
            String keystore = getNonEmptyString("ssl.keystore");
            
            // The default ".keystore" is not checked for existence, but a keystore path given in
            // the settings must exist.
            if (keystore == null) {
                    keystore = ".keystore";
            } else {
                    File f = new File(keystore);
                    if (!f.exists())
                        StartupMonitor.abort(funcname + "Keystore file not found: " + f.getAbsolutePath());   
            }
            String password = getNonEmptyString ("ssl.keystore.password");
            char[] keyStorePassword;
            // Password order: an explicit `ssl.keystore.password` must open the keystore, or
            // startup aborts. Otherwise the saved `ssl.keystore.password.auto` is used. If neither
            // exists, a random password is generated, saved under the auto key, and
            // `resetKeyStore` is passed as true to `setupSSL`.
            if (password == null) {
                    password = getNonEmptyString ("ssl.keystore.password.auto");
                    if (password != null)
                            keyStorePassword = password.toCharArray();
                    else {
                        resetKeyStore = true;
                        keyStorePassword = SSLSetupHelper.generateRandomPassword(); 
                        // Saving the generated password lets later steps, the JWT setup in `main`
                        // and `startWebServer`, open the same keystore with it.
                        _cmapServerSettings.storeParam ("ssl.keystore.password.auto", new String (keyStorePassword));
                    }
            } else {
                    keyStorePassword = password.toCharArray();
                    if (SSLSetupHelper.checkKeyStore (keystore, keyStorePassword) == false)
                            StartupMonitor.abort (funcname + "Invalid keystore format or incorrect password for keystore: " + keystore);
            }
            SSLSetupHelper.setupSSL (_serverName, _serverOrg, keystore, keyStorePassword, resetKeyStore);
            HTTPSocket.setDefaultSSLSocketFactory(new CustomSSLSocketFactory());
            HTTPSocket.setDefaultHostnameVerifier (new CustomHostnameVerifier());
            
        } else if (usesPKIConnMode()) {
            
            // `_pkiParams` was filled by `initPKIParams` during `initRegistrationParameters`.
            AuthenticatedSocketFactory asf = new AuthenticatedSocketFactory(_pkiParams);
            HTTPSocket.setDefaultSSLSocketFactory(asf);
            HTTPSocket.setDefaultHostnameVerifier(new CustomHostnameVerifier());
            
        } else {
            System.out.println(funcname + "No setup is required.");
        }

        RequestHandler.setDefaultSocketFactory(_cmapServerSettings);
    }

    /**
     * Builds a Jigsaw starter with its admin interface turned off. In PKI mode it requires the CA
     * certificate file to exist, uses it as the trust store, expects a PKCS12 keystore and
     * requires client certificates. Every other mode clears the trust store, expects a JKS
     * keystore and does not ask for client certificates.
     */
    private static WebServerStarter configureJigsawWebServer() {

        JigsawStarter js = new JigsawStarter (_webserverHomeDirectory);

        js.setAdminEnabled (false);

        if (usesPKIConnMode()) {
            String caCertFile = _pkiParams._caCert;
            
            // A null CA certificate path or a path that does not exist leads to the abort below.
            if ((caCertFile != null) && ((new File(caCertFile).isFile()) || ((new File(caCertFile)).exists()))) {
                js.setGenericTrustStore("us.quadenia.net.ssl.JigsawTrustStore", caCertFile, "changeit");
                js.setKeyStoreType("PKCS12");

                js.setNeedClientAuth (true);


            } else {
                StartupMonitor.abort ("Missing PKI arguments: the CA certificate cannot be found. Please check the CA certificate parameter in the configuration file.");
                return null;
            }
        } else {
            js.unsetGenericTrustStore();
            js.setKeyStoreType("JKS");
            
            js.setNeedClientAuth (false);
        }
        return js;
    }

    private static WebServerStarter configureLiteWebServer() {

        return new LiteWebStarter (_webserverHomeDirectory);
    }

    /**
     * Falls back to a default Tomcat setup when the named config file is not found.
     */
    private static WebServerStarter configureTomcatWebServer() {

        TomcatStarter ts;
        try {
            ts = new TomcatStarter (_webserverHomeDirectory, _webserverConfigFile);
        }
        catch (FileNotFoundException xcp) {
            System.out.println ("Web server configuration file not found: " + xcp.getMessage());
            System.out.println ("Using defaults for Tomcat Web Server.");
            ts = new TomcatStarter (_webserverHomeDirectory);
        }

        // A blank or all-space bind address is ignored, so Tomcat keeps its own default address.
        String bindAddr = (String) _cmapServerSettings.get ("server.bind.address");
        if (bindAddr != null) {
            bindAddr = bindAddr.trim();
            if (bindAddr.length() > 0) {
                ts.setProperty ("address", bindAddr);
            }
        }
        
        String usesNIO = (String) _cmapServerSettings.get ("tomcat.nio");
        if (usesNIO != null) {
            usesNIO = usesNIO.trim();
            // `Boolean.valueOf` gives true only for "true" in any letter case. For example, "yes"
            // turns NIO off, while a missing setting leaves the Tomcat default untouched.
            boolean b = Boolean.valueOf (usesNIO).booleanValue();
            ts.setNIOEnabled (b);
        }

        // In PKI mode, client certificates are required and checked against the CA certificate.
        // CRL lookup settings are passed only when an LDAP host is configured.
        if (usesPKIConnMode()) {
            ts.setNeedClientAuth (true);
            ts.setProperty ("rootCert", _pkiParams._caCert);
            if (_pkiParams._ldapHost != null) {
                ts.setProperty ("crlLdapHost", _pkiParams._ldapHost);
                ts.setProperty ("crlLdapPort", String.valueOf (_pkiParams._ldapPort));
            }
        }
                
        String redirectHttpPort = (String) _cmapServerSettings.get ("redirect.http.port");
        // A value that is not a number throws `NumberFormatException`, which reaches the catch
        // block in `main` and aborts startup.
        if (redirectHttpPort != null)
            ts.setHttpRedirectPort (Integer.parseInt (redirectHttpPort));

        return ts;
    }

    /**
     * Picks a starter by name, ignoring case, and configures ports, certificates and logs before
     * starting it. An unknown name only sends a notice and returns. In that case no web server
     * runs, and `shutdownServer` skips stopping one because `_webServerStarter` stays null.
     */
    private static void startWebServer() throws Exception {
        
        checkParams();
        
        if (_webserverName.equalsIgnoreCase ("jigsaw.webserver")) {
            _webServerStarter = configureJigsawWebServer();
        }
        else if (_webserverName.equalsIgnoreCase ("lite.webserver")) {
            _webServerStarter = configureLiteWebServer();
        }
        else if (_webserverName.equalsIgnoreCase ("tomcat.webserver")) {
            _webServerStarter = configureTomcatWebServer();
        }
        else {
            final String msg = "Unknown web server definition: " + _webserverName;
            StartupMonitor.notify (msg, null);
            return;
        }

        String wsRootFolder = (String) _cmapServerSettings.get ("webserver.root.folder");
        if (wsRootFolder != null)
            _webServerStarter.setProperty ("webserver.root.folder", wsRootFolder);
        
        // HTTP and HTTPS are both given the same port. `checkConnectionMode` leaves the mode as
        // exactly "pki", "ssl" or "normal", so exactly one of the two daemons is enabled.
        int daemonPort = _webserverPort;
        
        boolean httpEnabled = usesNormalConnMode();
        _webServerStarter.setHTTPEnabled (httpEnabled);
        _webServerStarter.setHTTPPort (daemonPort);
        
        boolean httpsEnabled = usesPKIConnMode() || usesSSLConnMode();
        _webServerStarter.setHTTPSEnabled (httpsEnabled);
        _webServerStarter.setHTTPSPort (daemonPort);
        
        if (!httpEnabled && !httpsEnabled)
            StartupMonitor.abort ("Invalid webserver configuration: no HTTP or HTTPS daemon is enabled. Please check the connection mode parameter in the configuration file.");
            
        // PKI mode serves with the server certificate and password from `_pkiParams`.
        if (usesPKIConnMode()) {
            _webServerStarter.setKeyStoreFile (_pkiParams._privateCert);
            _webServerStarter.setKeyStorePassword (_pkiParams._privateCertPassword);
        }
        else if (usesSSLConnMode()) {
            String leFullchain = getNonEmptyString("letsencryptFullchainFile");
            String lePrivKey = getNonEmptyString("letsencryptPrivateKeyFile");
            
            // In SSL mode, when both the fullchain and private key files are configured, both must
            // exist and their absolute paths are passed on. Otherwise the keystore is used.
            if (leFullchain != null && lePrivKey != null) {
                File fc = new File(leFullchain);
                File pk = new File(lePrivKey);

                if (!fc.exists())
                    StartupMonitor.abort("Let's Encrypt fullchain file not found: " + fc.getAbsolutePath());
                if (!pk.exists())
                    StartupMonitor.abort("Let's Encrypt private key file not found: " + pk.getAbsolutePath());

                _webServerStarter.setLetsEncryptFullchainFile(fc.getAbsolutePath());
                _webServerStarter.setLetsEncryptPrivateKeyFile(pk.getAbsolutePath());
            } else {

                // When no keystore is configured, this path is built from the settings working
                // directory, unlike the plain relative ".keystore" used in `initConnectionMode`.
                String keystore = getNonEmptyString ("ssl.keystore", _cmapServerSettings.getWorkingDirectory() + File.separator + ".keystore");
                File f = new File(keystore);
            
                if (f.exists()) {
                    _webServerStarter.setKeyStoreFile(f.getAbsolutePath());
                    String password = getNonEmptyString("ssl.keystore.password", getNonEmptyString ("ssl.keystore.password.auto"));
                    _webServerStarter.setKeyStorePassword (password);      			
                } else
                    StartupMonitor.abort("Keystore file not found: " + f.getAbsolutePath());
            }
        }
        
        // The logs directory is passed on only when it exists and is a directory, and it is given
        // as an absolute path.
        String logsDirStr = (String) _cmapServerSettings.get ("logger.file.path");
        if (logsDirStr != null) {
            File f = new File (logsDirStr);
            if (f.exists() && f.isDirectory())
                _webServerStarter.setProperty ("logs.directory", f.getAbsolutePath());
        }

        // Web server logging stays off unless the setting is "true" or "yes".
        _webServerStarter.setLoggingEnabled (getBool("webserver.logging.enabled", false));

        // The post-start check gets the port and whether HTTPS is on. A false result from
        // `startWebServer` aborts startup.
        if (_webServerStarter.startWebServer())
            StartupMonitor.checkPostWebServerStartup (daemonPort, httpsEnabled);
        else
            StartupMonitor.abort ("Failed to start the web server on port " + _webserverPort + " (see log file for details).");
    }

    /**
     * Works out the address, hostname, name, id, ports and connection mode that are advertised
     * over SLP. Values missing from the settings are computed and stored as transient settings.
     * `_paramsInited` is set only at the very end, so an exception from `checkConnectionMode`
     * leaves the guard in `checkParams` closed.
     */
    public static void initRegistrationParameters() throws Exception {
        
        String bindAddr = getNonEmptyString ("server.bind.address");
        InetAddress serverInetAddr;
        // A configured bind address is resolved by name. An unresolvable name throws, and the
        // exception reaches `main`. Without a bind address, the first suitable local IPv4 address
        // is used.
        if (bindAddr != null)
            serverInetAddr = InetAddress.getByName (bindAddr);
        else
            serverInetAddr = getLocalInetAddress();

        _serverIPAddr = getNonEmptyString("server.ip.address");

        if (_serverIPAddr == null) {
            System.out.println ("IP address not found in configuration file.");
            if (serverInetAddr != null) {
                _serverIPAddr = serverInetAddr.getHostAddress();
            }
            else {
                _serverIPAddr = "127.0.0.1";
            }
            _cmapServerSettings.putTransient ("server.ip.address", _serverIPAddr);
        }
        else
            System.out.println ("IP address found in configuration file: " + _serverIPAddr);

        System.out.println ("Use IP address: " + _serverIPAddr);
        
        _serverHostname = getNonEmptyString("server.hostname");
        // Hostname fallback order: the setting, then the DNS PTR name of the chosen address, then
        // the IP text. "localhost" is used only when no address was found.
        if (_serverHostname == null) {
            System.out.println ("Hostname not found in configuration file.");
            if (serverInetAddr != null) {
                _serverHostname = getFQDN (serverInetAddr);
                if (_serverHostname == null) {
                    System.out.println ("A known FQDN was not found. Use IP address as the hostname.");
                    _serverHostname = _serverIPAddr;
                }
            }
            else {
                _serverHostname = "localhost";
            }
            _cmapServerSettings.putTransient ("server.hostname", _serverHostname);
        }
        else
            System.out.println ("Hostname found in configuration file: " + _serverHostname);

        System.out.println ("Use hostname: " + _serverHostname);
        _serverName = (String) _cmapServerSettings.getRequired("server.name");
        _serverOrg = getString("server.org", "");
        _serverId = new ServerId ((String) _cmapServerSettings.get("server.id"));
    
        // The name must begin with a letter or a digit. For example, "_lab" aborts, while "1lab"
        // passes.
        if (!Character.isLetterOrDigit (_serverName.charAt(0))) {
            StartupMonitor.abort ("Invalid server name: " +
                               _serverName +
                               "\nThe name of the CmapServer must start with a letter or a digit.");
        }
    
        String serverId = (String) _cmapServerSettings.get("server.id");
        // A missing or blank `server.id` gets a newly generated `ServerId('S')`, which is saved to
        // the settings. Otherwise the trimmed value is used.
        if (serverId == null || serverId.trim().equals("")) {
          _serverId = new ServerId('S');
          _cmapServerSettings.storeParam("server.id", _serverId.toString());
        }
        else {
          _serverId = new ServerId(serverId.trim());
        }

      // Defaults used when a value is missing or not an integer: registration lifetime 900, server
      // port 4447 and web server port 8001.
      _registrationLifetime = getInt ("server.registration.lifetime", "900");
      _serverPort = getInt("server.port", "4447");
      _webserverPort = getInt ("webserver.port", "8001");    
      // The mode is lowercased here and then reduced to a single keyword by `checkConnectionMode`.
      // For example, "SSL" becomes "ssl".
      _serverConnMode = getNonEmptyString( "server.connection.mode", "normal");
      _serverConnMode = _serverConnMode.toLowerCase();

      checkConnectionMode();
      _paramsInited = true;
    }

    /**
     * Starts an address verifier for the hostname and, when it differs, the IP address, on the
     * server port. The listener it installs does nothing when addresses are verified.
     */
    public static void initAddressVerifier() {

      Vector addrs = new Vector();
      addrs.addElement (_serverHostname);
      if (!_serverHostname.equals (_serverIPAddr))
          addrs.addElement (_serverIPAddr);

      _avClient = new AddressVerifierClient (addrs, _serverPort);
      _avClient.addAddressVerifierListener
      (new AddressVerifierClient.AddressVerifierListener() {
          public void addressesVerified (Vector addrs) {
          }
          });
      _avClient.start();
  }

  /**
   * Registers every service of the privileged server that has a non-null type. Server-wide
   * attributes are computed once and merged into each service's attributes by `registerService`.
   */
  public static void registerServices() throws Exception {
    String funcname = "CMapServerShell::registerServices: ";
    
    checkParams();
    
    Hashtable servicesHashtable = PrivServer.getPrivServer().getAllServices();

    Hashtable serverAttrs = getServerAttributes();
    if (serverAttrs == null)
        serverAttrs = new Hashtable (0);

    Enumeration services = servicesHashtable.elements();
    while (services.hasMoreElements()) {
      Service service = (Service)services.nextElement();
      String serviceName = service.getServiceName();
      String serviceType = service.getServiceType();
      Hashtable attrs = service.getAttributes ();
      if (serviceType != null)
        registerService (serviceName, serviceType, attrs, serverAttrs);
      }

    
    }



    /**
     * Sets up the server list manager with agent info such as "id=S123,ver=5.03.01". It also sets
     * secure mode for SSL or PKI and caches the "cmapV3" list for 30 × 60 × 1000 = 1,800,000 ms,
     * which is 30 minutes. `ServerManager.init` may throw up to the caller, but errors after it
     * are only printed.
     */
    private static void initServerListManager() throws Exception {
            
        checkParams();
        final String funcname = "CMapServerShell:initServerListManager: ";

        ServerManager.init (_cmapServerSettings);
        
        try {
            boolean secureMode = usesPKIConnMode() || usesSSLConnMode();
            ServerManager slm = ServerManager.getInstance();
            String agentInfo = "id=" + _cmapServerSettings.get ("server.id") + ",ver=" + getVersion();
            slm.setAgentInfo (agentInfo);
            System.out.println (funcname + "Using secure mode? " + (secureMode ? "yes" : "no"));
            slm.setSecureMode (secureMode);
            slm.cacheList ("cmapV3", 30 * 60 * 1000, 0);
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

  /**
   * Builds one `ServerInfo` and registers it through `ServerRegistrar` with
   * `_registrationLifetime`. The three null checks fail fast with the argument name as the
   * message.
   */
  private static void registerService (String serviceName, String serviceType,
                                       Hashtable attrs, Hashtable serverAttrs) {

      if (serviceName == null)
          throw new NullPointerException ("serviceName");
      if (serviceType == null)
          throw new NullPointerException ("serviceType");
      if (serverAttrs == null)
          throw new NullPointerException ("serverAttrs");

      if (attrs == null)
          attrs = new Hashtable (serverAttrs.size());

      // Server attributes are written into the table the service returned, so a service key with
      // the same name is overwritten. For example, a service's own "serverVersion" is replaced by
      // the server's value.
      attrs.putAll (serverAttrs);

      try {
        Vector serviceNames = _remoteServer.getNamesOfAllServices();
        ServerInfo serverInfo = new ServerInfo (
                                    _serverName, _serverOrg, _serverHostname, _serverIPAddr, _serverPort,
                                    _serverId.toString(), serviceNames, serviceType, attrs);
        serverInfo.setDeveloperVersion();
        System.out.println ("CMapServerShell: serverInfo.getDeveloperVersion() == " + serverInfo.getDeveloperVersion());
        ServerRegistrar.register (serverInfo, _registrationLifetime);
        // Only the "cmapV3" service sets `_serverList` and records local server info. The
        // stability check in `main` depends on this.
        if (serviceType.equals ("cmapV3")) {
            _serverList = ServerList.getServerList();
            _serverList.setLocalServerInfo (_serverId, serverInfo);
        }
      }
      catch (Exception xcp) {
          System.out.println ("Could not register the service " + serviceName + " with SLP.");
          xcp.printStackTrace();
      }
  }
  
  /**
   * Takes the first line of the classpath resource nlk/util/version.txt. It falls back to
   * "5.03.01" when the resource is missing or empty or cannot be read, then trims the result and
   * stores it under "serverVersion", which `getVersion` reads back.
   */
  private static String initVersionString() {
      String funcname = "CMapServerShell::initVersionString: ";
      ClassLoader classLoader = CMapServerShell.class.getClassLoader();
      String defaultVersionString = "5.03.01";
      InputStream is = null;
      String version = null;

      try {
          is = classLoader.getResourceAsStream ("nlk/util/version.txt");
          if (is == null)
              System.out.println (funcname + "Error: Failed to access nlk/util/version.txt.");
          else {
              BufferedReader br = new BufferedReader (new InputStreamReader (is));
              version = br.readLine();
              if (version == null)
                  System.out.println (funcname + "Error: Successfullly opened nlk/util/version.txt but failed to extract version string.");
          }
      }
      catch (Exception xcp) {
          System.out.println (funcname + "Error getting version from nlk/util/version.txt: " + xcp.getMessage());
      }
      finally {
          try {
            is.close();
          }
          catch (Exception xcp) {
        	  
          }
      }
      if (version == null) {
          System.out.println (funcname + "Since version is still not set, we will set it to " + defaultVersionString);
          version = defaultVersionString;
      }

      version = version.trim();

      System.out.println (funcname + "Version: " + version);
      _cmapServerSettings.putTransient ("serverVersion", version);
      return version;
  }

  /**
   * Derives the build number from `_version` with `GeneralUtils.versionToBuildNumber`. When that
   * fails or gives null, `createArtificialBuildNumber` is used instead. The trimmed result is
   * stored under "server.build.number".
   */
  private static String initBuildNumberString() {
      String funcname = "CMapServerShell::initBuildNumberString: ";
      ClassLoader classLoader = CMapServerShell.class.getClassLoader();

      String buildNumber = null;
        try {
            if ((buildNumber == null) && (_version != null)) {
                System.out.println (funcname + "Trying to generate build number from version string " + _version);
                try {
                    buildNumber = GeneralUtils.versionToBuildNumber (_version);
                }
                catch (Exception xcp) {
                    xcp.printStackTrace();
                    System.out.println (funcname + "Failed to generate build number from version string " + _version);
                }
                
            }
        }
        catch (Exception xcp) {
            System.out.println (funcname + "Error generating build number from version string " + xcp.getMessage());
        }

        if (buildNumber == null) {
            System.out.println (funcname + "Since buildNumber is still not set, we will call GeneralUtils.createArtificialBuildNumber (" + _version + ")");
            buildNumber = GeneralUtils.createArtificialBuildNumber (_version);
            System.out.println (funcname + "createArtificialBuildNumber (" + _version + ") created buildNumber " + buildNumber);
        }

      buildNumber = buildNumber.trim();

      System.out.println (funcname + "BuildNumber: " + buildNumber);
      _cmapServerSettings.putTransient ("server.build.number", buildNumber);
      return buildNumber;
  }

  /**
   * Reads the value that `initVersionString` stored. It is null before that step runs.
   */
  public static String getVersion() {
      return ((String) _cmapServerSettings.get ("serverVersion"));
  }

  public static String getBuildNumber() {
      return (String) _cmapServerSettings.get ("server.build.number");
  }

  /**
   * The startup time is kept as epoch milliseconds in text form and advertised as the
   * "serverStartup" attribute.
   */
  private static void initStartupTimestamp() {
      String now = String.valueOf (System.currentTimeMillis());
      _cmapServerSettings.putTransient ("serverStartup", now);
  }

  /**
   * Collects the attributes that every registered service advertises: version, build, startup
   * time, web port, connection mode, authentication modes, hidden-item handling and home-folders
   * support.
   */
  private static Hashtable getServerAttributes() {

      String funcname = "CMapServerShell::getServerAttributes: ";
      Hashtable serverAttrs = new Hashtable();
      String version = getVersion();
      if (version != null)
          serverAttrs.put ("serverVersion", version);

      String buildNumber = getBuildNumber();
      if (buildNumber != null)
          serverAttrs.put ("server.build.number", buildNumber);

      String startup = (String) _cmapServerSettings.get ("serverStartup");
      serverAttrs.put ("serverStartup", startup);
 

      serverAttrs.put ("webserverPortNumber", String.valueOf (_webserverPort));

      serverAttrs.put ("serverConnectionMode", _serverConnMode);
      serverAttrs.put (Authentication.USER_AUTHENTICATION_KEY, Authentication.getModesAsString());

      // Defaults to "false". `initAuthentication` sets it to "true" whenever the authentication
      // mode is not the standard one.
      if (_cmapServerSettings.get ("sendtoindexserver.removeHidden") != null)
          serverAttrs.put ("sendtoindexserver.removeHidden", _cmapServerSettings.get ("sendtoindexserver.removeHidden"));
      else
          serverAttrs.put ("sendtoindexserver.removeHidden", "false");

      serverAttrs.put ("supports.home.folders.directory", "false");

      // Home-folders support is advertised as "true" only when the privileged server returns a
      // folder id. A `ResioXcp` is treated silently as not supported, while other exceptions are
      // printed.
      try {
          if (PrivServer.getPrivServer().getHomeFoldersDirectoryFolderId() != null)
            serverAttrs.put ("supports.home.folders.directory", "true");          
      }
      catch (Exception e) {
          if (!(e instanceof ResioXcp))
              e.printStackTrace();
      }

      return serverAttrs;
  }

  private static InetAddress getLocalInetAddress() {
      System.out.println ("Checking network interfaces:");
      InetAddress ipAddress = null;
      try {
          Enumeration e = NetworkInterface.getNetworkInterfaces();
          if (e != null) {
                  while (e.hasMoreElements()) {
                          NetworkInterface ni = (NetworkInterface) e.nextElement();
                          System.out.println ("Found network interface: " + ni.getName());
                          Enumeration ias = ni.getInetAddresses();
                          while (ias.hasMoreElements()) {
                                  InetAddress ia = (InetAddress) ias.nextElement();
                                  System.out.println ("   " + ni.getName() + ": " + ia.getHostAddress());
                                  if ((ia instanceof Inet4Address) &&
                                          (!ni.getName().equals ("lo")) &&
                                          (!ia.getHostAddress().startsWith ("127")) &&
                                          (ipAddress == null))
                                  {
                                          ipAddress = ia;
                                  }
                  }
          }
      } else {
          System.out.println ("No network interface was found.");
      }
      if (ipAddress == null) {
          System.out.println ("No address but localhost was found.");
          ipAddress = InetAddress.getLocalHost();
      }
    }
    catch (Exception xcp) {
        StartupMonitor.abort ("Unable to determine IP address of the server's machine.", xcp);
    }
    if (ipAddress != null)
        System.out.println( "Returning: " + ipAddress.getHostAddress());
    return ipAddress;
  }

  /**
   * Looks up the PTR record of the address through `_dctx` and returns the first value. It returns
   * null when `_dctx` is null, when the lookup fails or when no PTR value exists.
   */
  private static String getFQDN (InetAddress localInetAddr) {

      if (localInetAddr == null)
        throw new NullPointerException ("localInetAddr");
      
      String hostname = null;
      String arpaAddr = "";
      byte[] addr = localInetAddr.getAddress();
      // Build the reverse-lookup name from the address bytes in reverse order
      for (int ii = addr.length - 1; ii >= 0; ii--) {
        arpaAddr += (addr[ii] & 0xFF)+ ".";
      }

      boolean resolved = false;
      try {
          if (_dctx != null) {
              Attributes attrs1 = _dctx.getAttributes (arpaAddr+"in-addr.arpa", new String[] { "PTR" });
              if (attrs1 != null) {
                    Attribute attrib = attrs1.get ("PTR");
                    if (attrib != null) {
                        NamingEnumeration attrvals = attrib.getAll();
                        if (attrvals != null) {
                            while ((hostname == null) && (attrvals.hasMore()))
                              hostname = attrvals.next().toString();
                            if (hostname != null) {
                                // Only a value ending in "." has the dot removed and counts as
                                // resolved. A value without the dot is still returned, but the
                                // "can't be resolved" message is printed anyway.
                                if (hostname.endsWith (".")) {
                                    hostname = hostname.substring (0, hostname.length() - 1);
                                    resolved = true;
                                }
                            }
                        }
                    }
              }
          }
      }
      catch (NamingException xcp) {
      }
      
      if (!resolved) {
          System.out.println ("IP address can't be resolved by the name service.");
      }

      return hostname;
  }

  /**
   * Turns the configured mode into one keyword by substring test, in the order pki, then ssl, then
   * normal. For example, "ssl-pki" becomes "pki", and "plain" throws `IllegalArgumentException`.
   * PKI mode also sets "pki.enable" and loads `_pkiParams`. The result is stored back as a
   * transient setting.
   */
  private static void checkConnectionMode() throws Exception {
    if (_serverConnMode.indexOf ("pki") >= 0) {
        _cmapServerSettings.put ("pki.enable", "true");
        _serverConnMode = "pki";
        initPKIParams();
    }
    else if (_serverConnMode.indexOf ("ssl") >= 0) {
        _serverConnMode = "ssl";
    }
    else if (_serverConnMode.indexOf ("normal") >= 0) {
        _serverConnMode = "normal";
    }
    else
        throw new IllegalArgumentException ("Connection mode not supported: " + _serverConnMode);

    _cmapServerSettings.putTransient ("server.connection.mode", _serverConnMode);
  }

  /**
   * A substring test; once `checkConnectionMode` has run, it means the same as an equality test.
   */
  private static boolean usesSSLConnMode() {
      if (_serverConnMode.indexOf("ssl") >= 0)
          return true;
      return false;
  }

  private static boolean usesPKIConnMode() {
      if (_serverConnMode.indexOf("pki") >= 0)
          return true;
      return false;
  }
  
  private static boolean usesNormalConnMode() {
      if (_serverConnMode.indexOf("normal") >= 0)
          return true;
      return false;
  }

  /**
   * Guards every step that needs the ports, addresses or connection mode set by
   * `initRegistrationParameters`.
   */
  private static void checkParams() throws Exception {
      if (!_paramsInited)
          throw new Exception("Registration parameters haven't been initialized. Call initRegistrationParameters() first.");
  }

  /**
   * A keystore password without the "encrypted_" prefix is encrypted and saved back to the
   * settings, and a failed save is only printed. The helper then imports the server and CA
   * certificates. A null path for either one throws, which fails the whole
   * `initRegistrationParameters` call.
   */
  private static void initPKIParams() throws Exception {
      String privateCertPassword = (String) _cmapServerSettings.get ("pki.keystore.password");
      if (privateCertPassword != null && privateCertPassword.trim().length() > 0) {
          if (!privateCertPassword.startsWith("encrypted_")) {
              privateCertPassword = PKIParams.encryptPassword(privateCertPassword);
              System.out.println("The keystore password has been encrypted.");
              try {
                  _cmapServerSettings.storeParam("pki.keystore.password", privateCertPassword);
              } catch (ResioXcp xcp){
                  xcp.printStackTrace();
              }
          }
      }
      
      PKISetupHelper pkiConfig = new PKISetupHelper(_cmapServerSettings);
      pkiConfig.setParams(PKIParams.getPKIParams(_cmapServerSettings));
      pkiConfig.checkImportServerCert();
      pkiConfig.checkImportTrustedCACert();
      _pkiParams = pkiConfig.getParams();

      if (_pkiParams._privateCert == null)
          throw new Exception("Server's certificate not found: " + _pkiParams._privateCert);
      if (_pkiParams._caCert == null)
          throw new Exception("CA certificate not found: " + _pkiParams._caCert);
      
      System.out.println ("=============== PKI Params =================");
      System.out.println ("CA Cert:      " + _pkiParams._caCert);
      System.out.println ("Private Cert: " + _pkiParams._privateCert);
      System.out.println ("LDAP Host:    " + _pkiParams._ldapHost);
      System.out.println ("LDAP Port:    " + _pkiParams._ldapPort);
      System.out.println ("LDAP Mode:    " + _pkiParams._ldapMode);
      System.out.println ("============================================");

      // The loaded parameters are also stored as a transient setting under "pki.params".
      _cmapServerSettings.putTransient ("pki.params", _pkiParams);
  }

    public static boolean isInternalVersion() {
        return ServerManager.isInternalVersion();
    }

    public static boolean isPublicVersion() {
        return ServerManager.isPublicVersion();
    }

    public static boolean isCommercialVersion() {
        return ServerManager.isCommercialVersion();
    }

    public static String getDefaultPublicScope() {
        return ServerManagerConfig.DEFAULT_PUBLIC_SCOPE;
    }

   /**
    * Prints a copy of the system properties, so the password entries are masked only in the output
    * and keep their real values. Output order follows the hash table and is not sorted.
    */
   private static void dumpSysProperties() {
        Properties props = new Properties();
        props.putAll (System.getProperties());
        if (props.containsKey ("ldap.user.directory.authUserPwd"))
            props.put ("ldap.user.directory.authUserPwd", "<not printed>");
        if (props.containsKey  ("pki.keystore.password"))
            props.put ("pki.keystore.password", "<not printed>");
        if (props.containsKey ("admin.password"))
            props.put ("admin.password", "<not printed>");
        if (props.containsKey ("ssl.keystore.password"))
            props.put ("ssl.keystore.password", "<not printed>");
        if (props.containsKey ("ssl.keystore.password.auto"))
            props.put ("ssl.keystore.password.auto", "<not printed>");
        Enumeration e = props.keys();
        String key;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            System.out.println (key + "=" + props.getProperty(key));
        }
    }

    
    /**
     * Like `getNonEmptyString`, but a missing or blank value throws an exception that names the
     * key.
     */
    private static String getRequired (String key) throws Exception {
        String value = getNonEmptyString(key);
        if (value == null)
            throw new Exception ("Missing value for '" + key + "'. Please check the configuration file.");
        return value;
    }

    /**
     * For example, a setting of "  " gives the default, and a setting of " x " gives "x".
     */
    private static String getNonEmptyString (String key, String defaultValue) {
        String s = getNonEmptyString(key);
        if (s != null)
            return s;
        return defaultValue;
    }
    
    /**
     * Trims the value and turns an empty result into null. A value stored as a non-String, such as
     * the `PKIParams` object, throws `IllegalArgumentException` instead.
     */
    private static String getNonEmptyString (String key) {

        Object value = _cmapServerSettings.get (key);
        if (value == null)
            return null;
        if (value instanceof String) {
            String str = (String)value;
            str = str.trim();
            if (str.length() == 0)
                str = null;
            return str;
        }
        throw new IllegalArgumentException(key + " is not mapped to a String value");
    }

    /**
     * Unlike `getNonEmptyString`, this neither trims nor treats an empty string as missing, so ""
     * is returned as is.
     */
    private static String getString (String key, String defaultValue) {

        Object value = _cmapServerSettings.get (key);
        if (value == null)
            return defaultValue;
        if (value instanceof String)
            return (String)value;
        throw new IllegalArgumentException(key + " is not mapped to a String value");
    }

    /**
     * A value that is not an integer is reported and replaced by the default. For example, "80a"
     * for `webserver.port` gives 8001. The default text is parsed as well, so it must itself be an
     * integer.
     */
    private static int getInt (String key, String defaultValue) {

        String intStr = getNonEmptyString(key);
        if (intStr != null) {
            try {
                return Integer.parseInt(intStr);
            } catch (NumberFormatException nfXcp) {
                System.out.println (intStr + " is not an integer.");
                System.out.println ("For key " + key + " returning default value: " + defaultValue);
            }
        }
        return Integer.parseInt (defaultValue);
    }

    /**
     * Only "true" or "yes", in any letter case, give true. Any other non-blank text gives false,
     * and a missing or blank value gives the default.
     */
    private static boolean getBool (String key, boolean defaultValue) {
    
        String boolStr = getNonEmptyString (key);
        if (boolStr != null) {
            if (boolStr.equalsIgnoreCase ("true") || boolStr.equalsIgnoreCase ("yes"))
                return true;
            else
                return false;
        }
        return defaultValue;
    }

    /**
     * Sets `CXLImporter`'s static debug folder from the settings, which may be null, and creates
     * the folder and its parents when it is missing.
     */
    public static void initCXLParsingBackupChecks() {

        CXLImporter.IMPORT_ERROR_DEBUG_FOLDER =  (String) _cmapServerSettings.get ("logger.cxl.error.file.path");
        if (CXLImporter.IMPORT_ERROR_DEBUG_FOLDER != null)
        {
            File f = new File(CXLImporter.IMPORT_ERROR_DEBUG_FOLDER);
            if (!f.exists())
                    f.mkdirs();
        }
    }

    /**
     * Copies the authentication, LDAP, email confirmation and PKI settings into the system
     * properties, where `Authentication.init` and other code read them. Certificate and hostname
     * validation are turned on only when the setting is "true".
     */
    public static void initAuthentication() {

        String funcname = "CMapServerShell:initAuthentication: ";
        
        String authenticationModes = (String) _cmapServerSettings.get ("user.authentication");
        System.out.println (funcname + "Before calling Authentication.init, authenticationsModes == " + authenticationModes);
        // An unset authentication setting means the standard mode.
        if (authenticationModes == null)
            authenticationModes = Authentication.AUTHENTICATION_STANDARD_STR;
        System.getProperties().setProperty ("user.authentication", authenticationModes);
        
        String ldapUserDirectoryIP = (String)_cmapServerSettings.get ("ldap.user.directory.ip");
        if (ldapUserDirectoryIP != null)
            System.getProperties().setProperty ("ldap.user.directory.ip", ldapUserDirectoryIP);
        
        String ldapUserDirectoryURL = (String)_cmapServerSettings.get ("ldap.user.directory.url");
        if (ldapUserDirectoryURL != null)
            System.getProperties().setProperty ("ldap.user.directory.url", ldapUserDirectoryURL);
        
        // Only a true value is copied, so an absent or false setting leaves any existing system
        // property as it is.
        boolean debugLdap = Boolean.valueOf((String)_cmapServerSettings.get ("ldap.user.directory.debug"));
        if (debugLdap)
            System.getProperties().setProperty ("ldap.user.directory.debug", String.valueOf(debugLdap));
        
        String ldapUserDirectoryPort = (String)_cmapServerSettings.get ("ldap.user.directory.port");
        if (ldapUserDirectoryPort != null)
            System.getProperties().setProperty ("ldap.user.directory.port", ldapUserDirectoryPort);
        
        String ldapUserDirectoryUsersBaseDN = (String)_cmapServerSettings.get ("ldap.user.directory.usersBaseDN");
        if (ldapUserDirectoryUsersBaseDN != null)
            System.getProperties().setProperty ("ldap.user.directory.usersBaseDN", ldapUserDirectoryUsersBaseDN);
        
        String ldapUserDirectoryGroupsBaseDN = (String)_cmapServerSettings.get ("ldap.user.directory.groupsBaseDN");
        if (ldapUserDirectoryGroupsBaseDN != null)
            System.getProperties().setProperty ("ldap.user.directory.groupsBaseDN", ldapUserDirectoryGroupsBaseDN);
        
        String ldapUserDirectoryUserAttr = (String)_cmapServerSettings.get ("ldap.user.directory.userAttr");
        if (ldapUserDirectoryUserAttr != null)
            System.getProperties().setProperty ("ldap.user.directory.userAttr", ldapUserDirectoryUserAttr);
        
        String ldapUserDirectoryGroupAttr = (String)_cmapServerSettings.get ("ldap.user.directory.groupAttr");
        if (ldapUserDirectoryGroupAttr != null)
            System.getProperties().setProperty ("ldap.user.directory.groupAttr", ldapUserDirectoryGroupAttr);
        
        String ldapUserDirectoryMaxResults = (String)_cmapServerSettings.get ("ldap.user.directory.maxResults");
        if (ldapUserDirectoryMaxResults != null)
            System.getProperties().setProperty ("ldap.user.directory.maxResults", ldapUserDirectoryMaxResults);

        String enableUserCreation = (String)_cmapServerSettings.get ("ldap.user.directory.createUsers.enable");
        if (enableUserCreation != null)
            System.getProperties().setProperty ("ldap.user.directory.createUsers.enable", enableUserCreation);		
        
        String ldapAuthId = (String)_cmapServerSettings.get ("ldap.user.directory.authUserDN");
        if (ldapAuthId != null)
            System.getProperties().setProperty ("ldap.user.directory.authUserDN", ldapAuthId);
        
        String ldapAuthPwd = (String)_cmapServerSettings.get ("ldap.user.directory.authUserPwd");
        if (ldapAuthPwd != null)
            System.getProperties().setProperty ("ldap.user.directory.authUserPwd", ldapAuthPwd);
        
        String createUserAttr = (String)_cmapServerSettings.get ("ldap.user.directory.createUsers.userAttr");
        if (createUserAttr != null)
            System.getProperties().setProperty ("ldap.user.directory.createUsers.userAttr", createUserAttr);
        
        String createUserBaseDN = (String)_cmapServerSettings.get ("ldap.user.directory.createUsers.usersBaseDN");
        if (createUserBaseDN != null)
            System.getProperties().setProperty ("ldap.user.directory.createUsers.usersBaseDN", createUserBaseDN);
        
        String createUserObjectClasses = (String)_cmapServerSettings.get ("ldap.user.directory.createUsers.objectClasses");
        if (createUserObjectClasses != null)
            System.getProperties().setProperty ("ldap.user.directory.createUsers.objectClasses", createUserObjectClasses);

        String displayUserAttr = (String)_cmapServerSettings.get ("ldap.user.directory.displayUserAttr");
        if (displayUserAttr != null)
            System.getProperties().setProperty ("ldap.user.directory.displayUserAttr", displayUserAttr);
        
        String confirmEmailPrefix = (String)_cmapServerSettings.get ("cloud.confirmEmail.urlPrefix");
        if (confirmEmailPrefix != null)
            System.getProperties().setProperty ("cloud.confirmEmail.urlPrefix", confirmEmailPrefix);
        
        String confirmEmailNewSuffix = (String)_cmapServerSettings.get ("cloud.confirmEmail.newSuffix");
        if (confirmEmailNewSuffix != null)
            System.getProperties().setProperty ("cloud.confirmEmail.newSuffix", confirmEmailNewSuffix);
        
        String confirmEmailModifySuffix = (String)_cmapServerSettings.get ("cloud.confirmEmail.modifySuffix");
        if (confirmEmailModifySuffix != null)
            System.getProperties().setProperty ("cloud.confirmEmail.modifySuffix", confirmEmailModifySuffix);

        String ldapUserDirectoryConnectionMode = (String)_cmapServerSettings.get ("ldap.user.directory.connection.mode");
        if (ldapUserDirectoryConnectionMode != null)
            System.getProperties().setProperty ("ldap.user.directory.connection.mode", ldapUserDirectoryConnectionMode);

        String pkiKeystore = (String)_cmapServerSettings.get ("pki.keystore");
        if (pkiKeystore != null)
            System.getProperties().setProperty ("pki.keystore", pkiKeystore);
        String pkiKeystorePassword = (String)_cmapServerSettings.get ("pki.keystore.password");
        if (pkiKeystorePassword != null)
            System.getProperties().setProperty ("pki.keystore.password", pkiKeystorePassword);
        String pkiCaCert = (String)_cmapServerSettings.get ("pki.ca.certificate");
        if (pkiCaCert != null)
            System.getProperties().setProperty ("pki.ca.certificate", pkiCaCert);
        
        String validateCertsStr = (String)_cmapServerSettings.get (Config.VALIDATE_SERVER_CERTS);
        if (validateCertsStr != null)
            System.getProperties().setProperty (Config.VALIDATE_SERVER_CERTS, validateCertsStr);
        // `Boolean.valueOf(null)` is false, so validation is off when the setting is absent.
        boolean validateCerts = Boolean.valueOf(validateCertsStr).booleanValue();
        CustomSSLSocketFactory.setValidateCertificates (validateCerts);
        CustomHostnameVerifier.setValidateHostnames (validateCerts);


        // Copy remaining settings into the system properties without overriding existing ones
        Properties p = _cmapServerSettings.getProperties();
        String key, value;
        Iterator propIter = p.stringPropertyNames().iterator();
        while (propIter.hasNext()) {
            key = (String)propIter.next();
            // Keys set explicitly above are already present and are skipped, as are keys already
            // set on the JVM command line.
            if (System.getProperties().getProperty (key) == null) {
                value = (String)_cmapServerSettings.get (key);
                if (value != null)
                    System.getProperties().setProperty (key, value);
            }
        }

        // Any non-standard authentication mode makes the server advertise that hidden items are
        // removed for the index server.
        if (authenticationModes.equals (Authentication.AUTHENTICATION_STANDARD_STR) == false)
            _cmapServerSettings.putTransient ("sendtoindexserver.removeHidden", "true");
        
        // Runs last, so it sees every property set above.
        Authentication.init();
    }

    /**
     * Creates a JNDI DNS context, which `getFQDN` uses. A `NamingException` leaves `_dctx` null,
     * so hostname lookup returns null and shutdown skips closing the context.
     */
    private static void initDnsContext() {
        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        try {
            _dctx = new InitialDirContext (env);
        }
        catch (NamingException e) {}
    }

    /**
     * Builds a status report while it closes the DNS context, saves the server-list cache,
     * deregisters from SLP, then stops the web server, the privileged server, the databases and
     * the indexer. The first three steps each catch their own exception and record it as Failed,
     * so the later steps still run. The report goes to `StartupMonitor` and to standard output.
     */
    private static void shutdownServer() {
        String funcname = "CMapServerShell::shutdown: ";
        StringBuffer shutdownMsg = new StringBuffer();
        
        System.out.println (funcname + "Server is going down.");
        
        try {
            if (_dctx != null)
                _dctx.close();
            shutdownMsg.append ("Cleanup...                         [OK]\n");
        }
        catch (Exception xcp) {
            shutdownMsg.append ("Cleanup...                         [Failed: " + xcp.getMessage() + "]\n");
        }

        try {
            // The cache is saved only when `ServerManager` was initialized, which does not happen
            // if startup failed earlier.
            if (ServerManager.isInited()) {
                ServerManager slm = ServerManager.getInstance();
                slm.saveCache();
                shutdownMsg.append ("Saving cache...                    [OK]\n");
            }
        }
        catch (Exception xcp) {
            shutdownMsg.append ("Saving cache...                    [Failed: " + xcp.getMessage() + "]\n");
        }

        try {
            ServerRegistrar.deregister();
            shutdownMsg.append ("Deregistering from SLP...          [OK]\n");
        }
        catch (Exception xcp) {
            shutdownMsg.append ("Deregistering from SLP...          [Failed: " + xcp.getMessage() + "]\n");
        }

        // The web server is stopped only when a starter was configured in `startWebServer`.
        if (_webServerStarter != null) {
            _webServerStarter.stopWebServer();
            shutdownMsg.append ("Shutting down web server...        [OK]\n");
        }

        if (PrivServer.getPrivServer() != null) {
            PrivServer.getPrivServer().shutdown();
            shutdownMsg.append ("Shutting down privileged server... [OK]\n");
        }
        // The status text is appended around each call, so an exception from the call leaves the
        // report unfinished.
        shutdownMsg.append ("Shutting down databases...");
        ProjectManager.shutdown();
        shutdownMsg.append ("         [OK]\n");
        
        shutdownMsg.append ("Shutting down indexer...");
        CMIndex.closeAll();
        shutdownMsg.append ("           [OK]\n");
        
        shutdownMsg.append ("\nCmapServer shutdown complete.");
            
        StartupMonitor.notifyExiting (shutdownMsg.toString());
        System.out.print (shutdownMsg.toString());
    }

    /**
     * Read by `initBuildNumberString`; it is set from `initVersionString`'s return value.
     */
    private static String _version;
    private static String _buildNumber;

    /**
     * Created first in `main` and read by almost every other method here.
     */
    private static CMapServerSettings _cmapServerSettings;

    private static RemoteServer _remoteServer;

    /**
     * Null until `startWebServer` chooses a known server name; `shutdownServer` checks it.
     */
    private static WebServerStarter _webServerStarter;
    /**
     * Set in `registerService` only for the "cmapV3" service type; otherwise it stays null.
     */
    public static ServerList _serverList;
    /**
     * Set in `initRegistrationParameters`, either from the settings or newly generated.
     */
    public static ServerId _serverId;

    private static String _serverIPAddr;
    private static String _serverOrg;
    private static String _serverName;
    private static String _webserverName;
    /**
     * Set by `initScope` for every edition except a commercial one whose list check aborts.
     */
    private static String _scope;
    private static String _serverHostname;
    private static int _serverPort;
    private static int _webserverPort;
    private static String _webserverHomeDirectory;
    private static String _webserverConfigFile;
    /**
     * After `checkConnectionMode` runs, always exactly "pki", "ssl" or "normal".
     */
    private static String _serverConnMode;
    /**
     * Set only in PKI mode by `initPKIParams`.
     */
    private static PKIParams _pkiParams;

    /**
     * Null when the DNS context could not be created.
     */
    private static DirContext _dctx;

    /**
     * Passed to `ServerRegistrar.register` for every service; 900 by default.
     */
    private static int _registrationLifetime;
    private static AddressVerifierClient _avClient;

    /**
     * Set true only at the end of a successful `initRegistrationParameters`.
     */
    private static boolean _paramsInited = false;

}
