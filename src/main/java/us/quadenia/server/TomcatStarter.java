/*
 * Runs an embedded Tomcat that serves the web applications under the home directory over HTTP,
 * HTTPS or both. The setters only record ports, key store, client authentication, protocol and
 * logging; startWebServer reads them to build connectors (createConnectors, createSSLHostConfig,
 * setConnectorProperties), deploys each application through deployWebApps and deploy, starts
 * Tomcat, and keeps the instance in _tomcat only when every connector started. stopWebServer and
 * restartWebServer tear that instance down, so settings changed while it runs take effect on the
 * next start. The start, stop, restart and port methods are synchronized on the instance; the
 * setters are not.
 */
package us.quadenia.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

import us.quadenia.net.ssl.CrlLdapTrustManager;

/**
 * Runs the web applications of the web server home in an embedded Tomcat. Every directory under
 * &lt;home&gt;/webapps is deployed with its WEB-INF/web.xml (ROOT as the root context, or the
 * directory in the webserver.root.folder property in its place), and static files are served.
 *
 * HTTP and/or HTTPS are served on the configured ports; HTTPS uses the key store (JKS or PKCS-12)
 * or the Let's Encrypt PEM files, and with client authentication the client
 * certificates are checked by CrlLdapTrustManager against the rootCert property's CAs (and the
 * revocation lists at crlLdapHost:crlLdapPort). The entries of the configuration file (a
 * properties file) and the properties address, maxThreads, connectionTimeout, acceptCount and
 * maxConnections are set on the connectors; with no address the connectors listen on loopback.
 */
public class TomcatStarter extends WebServerStarter {

    /**
     * Connector protocol class names; setNIOEnabled picks one of them, and createConnectors uses
     * it for every connector it builds.
     */
    public static final String NIO_PROTOCOL = "org.apache.coyote.http11.Http11NioProtocol";
    public static final String NIO2_PROTOCOL = "org.apache.coyote.http11.Http11Nio2Protocol";

    public TomcatStarter(String tomcatHome) {
        super(tomcatHome);
    }

    /** @exception FileNotFoundException if the configuration file does not exist */
    public TomcatStarter(String tomcatHome, String webServerConfigFile) throws FileNotFoundException {
        super(tomcatHome, webServerConfigFile);
    }

    /**
     * Runs from the superclass constructor, before this class's field initializers. It sets only
     * _home and _connectorProps, which have no initializers and therefore keep these values. A
     * null configuration file leaves _connectorProps empty.
     */
    protected void initialize(String webServerHome, String webServerConfigFile) {
        _home = new File(webServerHome).getAbsoluteFile();
        _connectorProps = new Properties();
        if (webServerConfigFile != null) {
            try {
                InputStream is = new FileInputStream(webServerConfigFile);
                try {
                    _connectorProps.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException xcp) {
                // A read failure is logged and not rethrown, so construction succeeds and the
                // connectors are built without those entries.
                log("cannot read " + webServerConfigFile + ": " + xcp.getMessage());
            }
        }
    }

    /** Builds and starts Tomcat; returns whether every connector is up. */
    public synchronized boolean startWebServer() {
        // A running instance is kept as is, so a second call is a no-op that reports success;
        // restartWebServer is the way to apply new settings.
        if (_tomcat != null)
            return true;
        // Without this check createConnectors would return an empty list and connectors.get(0)
        // below would throw.
        if (!_httpEnabled && !_httpsEnabled) {
            log("neither HTTP nor HTTPS is enabled");
            return false;
        }
        Tomcat tomcat = new Tomcat();
        try {
            tomcat.setBaseDir(_home.getPath());
            tomcat.getHost().setAppBase(getWebAppsDir());
            // Only the contexts added in deployWebApps run; Tomcat does not deploy the webapps
            // directory by itself.
            tomcat.getHost().setAutoDeploy(false);
            // No global default web.xml is merged, so the default servlet and welcome files come
            // from the listener added in deploy instead.
            tomcat.setAddDefaultWebXmlToWebapp(false);

            List<Connector> connectors = createConnectors();
            for (Connector c : connectors)
                tomcat.getService().addConnector(c);
            // The list is never empty here: HTTPS enabled adds the HTTPS connector first,
            // otherwise HTTP is enabled and its connector is added. getLocalPort reads this first
            // connector.
            tomcat.setConnector(connectors.get(0));

            deployWebApps(tomcat);

            if (_loggingEnabled) {
                AccessLogValve accessLog = new AccessLogValve();
                String logsDir = getProperty("logs.directory");
                accessLog.setDirectory(logsDir != null ? logsDir : new File(_home, "logs").getPath());
                accessLog.setPrefix("tomcat_access");
                accessLog.setSuffix(".log");
                accessLog.setPattern("common");
                tomcat.getHost().getPipeline().addValve(accessLog);
            }

            tomcat.start();
            // tomcat.start() can return even when a connector failed to bind, so each connector's
            // state is checked; one failure stops and destroys the whole server.
            for (Connector c : connectors) {
                if (c.getState() != LifecycleState.STARTED) {
                    log("connector on port " + c.getPort() + " did not start");
                    tomcat.stop();
                    tomcat.destroy();
                    return false;
                }
                // getLocalPort is the port actually bound, which differs from the configured one
                // when that is 0.
                log("listening for " + c.getScheme() + " on port " + c.getLocalPort());
            }
            // Set only after every connector started, so _tomcat is null after any failed start
            // and a later call tries again from scratch.
            _tomcat = tomcat;
            return true;
        } catch (Exception xcp) {
            log("cannot start Tomcat: " + xcp.getMessage());
            xcp.printStackTrace();
            // Cleanup errors are swallowed so the original failure is the one logged and false is
            // returned.
            try {
                tomcat.stop();
                tomcat.destroy();
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public synchronized boolean restartWebServer() {
        stopWebServer();
        // Stops first even if stopping fails, because stopWebServer clears _tomcat in any case and
        // startWebServer then builds a new instance.
        return startWebServer();
    }

    public synchronized boolean stopWebServer() {
        if (_tomcat == null)
            return true;
        try {
            _tomcat.stop();
            _tomcat.destroy();
            return true;
        } catch (Exception xcp) {
            log("cannot stop Tomcat: " + xcp.getMessage());
            return false;
        } finally {
            // Cleared even when stop or destroy throws, so the next start never reuses a
            // half-stopped instance.
            _tomcat = null;
        }
    }

    /** The port the first connector of the running server listens on, or -1 when stopped. */
    public synchronized int getLocalPort() {
        // With HTTPS enabled this is the HTTPS port, otherwise the HTTP port, because of the order
        // in createConnectors.
        return _tomcat == null ? -1 : _tomcat.getConnector().getLocalPort();
    }

    public void setHTTPEnabled(boolean enabled) {
        _httpEnabled = enabled;
    }

    public boolean isHTTPEnabled() {
        return _httpEnabled;
    }

    public void setHTTPSEnabled(boolean enabled) {
        _httpsEnabled = enabled;
    }

    public boolean isHTTPSEnabled() {
        return _httpsEnabled;
    }

    public void setHTTPPort(int port) {
        _httpPort = port;
    }

    public int getHTTPPort() {
        return _httpPort;
    }

    public void setHTTPSPort(int port) {
        _httpsPort = port;
    }

    public int getHTTPSPort() {
        return _httpsPort;
    }

    public void setKeyStoreFile(String pathToFile) {
        if (pathToFile == null)
            throw new NullPointerException("pathToFile");
        _keyStoreFile = pathToFile;
    }

    public void setKeyStorePassword(String password) {
        _keyStorePassword = password;
    }

    public void setNeedClientAuth(boolean clientAuth) {
        _needClientAuth = clientAuth;
    }

    /** Uses the NIO connector (true, the default) or the NIO2 one (false). */
    public void setNIOEnabled(boolean enabled) {
        _nio = enabled;
    }

    /**
     * With HTTPS enabled, also listens for HTTP on port and redirects those requests to HTTPS;
     * 0 for none.
     */
    public void setHttpRedirectPort(int port) {
        _httpRedirectPort = port;
    }

    /** Writes an access log (to logs.directory, or &lt;home&gt;/logs). */
    public void setLoggingEnabled(boolean enabled) {
        _loggingEnabled = enabled;
    }

    public boolean isLoggingEnabled() {
        return _loggingEnabled;
    }

    public String getWebAppsDir() {
        return new File(_home, "webapps").getPath();
    }

    // ------------------------------------------------------------------------------------

    private List<Connector> createConnectors() {
        // One protocol for all connectors; the default (_nio true) is NIO.
        String protocol = _nio ? NIO_PROTOCOL : NIO2_PROTOCOL;
        List<Connector> list = new ArrayList<Connector>();
        // HTTPS comes first so it is the connector startWebServer registers with setConnector.
        if (_httpsEnabled) {
            Connector https = new Connector(protocol);
            https.setPort(_httpsPort);
            https.setScheme("https");
            https.setSecure(true);
            https.setProperty("SSLEnabled", "true");
            https.addSslHostConfig(createSSLHostConfig());
            setConnectorProperties(https);
            list.add(https);
            // Plain HTTP on the redirect port with redirectPort set to the HTTPS port; with 80 and
            // 8443, requests on 80 that need confidentiality are sent to 8443.
            if (_httpRedirectPort > 0) {
                Connector redirect = new Connector(protocol);
                redirect.setPort(_httpRedirectPort);
                redirect.setRedirectPort(_httpsPort);
                setConnectorProperties(redirect);
                list.add(redirect);
            }
        }
        // When both are enabled on the same port only the HTTPS connector is made; with 8443 and
        // 8443 the list holds one connector, as two cannot bind the same port.
        if (_httpEnabled && !(_httpsEnabled && _httpPort == _httpsPort)) {
            Connector http = new Connector(protocol);
            http.setPort(_httpPort);
            // Gives the plain HTTP connector the HTTPS port as its redirect target too, used by
            // the CONFIDENTIAL constraint added in deploy.
            if (_httpsEnabled)
                http.setRedirectPort(_httpsPort);
            setConnectorProperties(http);
            list.add(http);
        }
        return list;
    }

    private SSLHostConfig createSSLHostConfig() {
        SSLHostConfig shc = new SSLHostConfig();
        SSLHostConfigCertificate cert = new SSLHostConfigCertificate(shc, SSLHostConfigCertificate.Type.UNDEFINED);
        // The Let's Encrypt PEM files take precedence over any key store once both are set.
        if (usesLetsEncrypt()) {
            cert.setCertificateFile(getLetsEncryptFullchainFile());
            cert.setCertificateKeyFile(getLetsEncryptPrivateKeyFile());
        } else {
            // Thrown from inside createConnectors, caught in startWebServer, which then logs it
            // and returns false.
            if (_keyStoreFile == null)
                throw new IllegalStateException("HTTPS is enabled but no key store is set");
            cert.setCertificateKeystoreFile(new File(_keyStoreFile).getAbsolutePath());
            if (_keyStorePassword != null)
                cert.setCertificateKeystorePassword(_keyStorePassword);
            cert.setCertificateKeystoreType(keyStoreType(_keyStoreFile));
        }
        shc.addCertificate(cert);

        // Client certificates are required whenever client authentication is on; without a
        // rootCert property the trust manager class is left unset.
        if (_needClientAuth) {
            shc.setCertificateVerification("required");
            String rootCert = getProperty("rootCert");
            if (rootCert != null) {
                String ldapHost = getProperty("crlLdapHost");
                String ldapPort = getProperty("crlLdapPort");
                // The LDAP port defaults to 389; a non-numeric crlLdapPort throws
                // NumberFormatException, which startWebServer catches and reports as a failed
                // start.
                CrlLdapTrustManager.configure(rootCert, ldapHost,
                                              ldapPort == null ? 389 : Integer.parseInt(ldapPort.trim()));
                shc.setTrustManagerClassName(CrlLdapTrustManager.class.getName());
            }
        }
        return shc;
    }

    /** "PKCS12" if the file is a PKCS-12 key store, else "JKS". */
    private static String keyStoreType(String file) {
        try {
            InputStream is = new FileInputStream(file);
            try {
                // a PKCS-12 file is a DER SEQUENCE; a JKS file starts with the magic 0xFEEDFEED
                return is.read() == 0x30 ? "PKCS12" : "JKS";
            } finally {
                is.close();
            }
        } catch (IOException xcp) {
            // A missing or unreadable file falls back to JKS; an empty file also gives JKS, since
            // read() then returns -1.
            return "JKS";
        }
    }

    private void setConnectorProperties(Connector c) {
        // Configuration-file entries are applied first, so the generic properties set below
        // override them for the same key.
        for (Enumeration e = _connectorProps.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            c.setProperty(key, _connectorProps.getProperty(key));
        }
        String[] keys = {"address", "maxThreads", "connectionTimeout", "acceptCount", "maxConnections"};
        for (int i = 0; i < keys.length; i++) {
            String value = getProperty(keys[i]);
            if (value != null)
                c.setProperty(keys[i], value);
        }
        // Unless an address is given (the server's server.bind.address, or "address" in the
        // configuration file), the connectors listen on loopback only.
        if (getProperty("address") == null && _connectorProps.getProperty("address") == null)
            c.setProperty("address", InetAddress.getLoopbackAddress().getHostAddress());
    }

    /** Deploys each directory of the webapps directory, and the root folder if one is set. */
    private void deployWebApps(Tomcat tomcat) {
        String rootFolder = getProperty("webserver.root.folder");
        boolean rootDeployed = false;
        if (rootFolder != null && new File(rootFolder).isDirectory()) {
            deploy(tomcat, "", new File(rootFolder).getAbsolutePath());
            rootDeployed = true;
        }
        File[] dirs = new File(getWebAppsDir()).listFiles();
        if (dirs != null) {
            for (int i = 0; i < dirs.length; i++) {
                if (!dirs[i].isDirectory())
                    continue;
                String name = dirs[i].getName();
                if (name.equals("ROOT")) {
                    if (!rootDeployed) {
                        deploy(tomcat, "", dirs[i].getAbsolutePath());
                        rootDeployed = true;
                    }
                } else {
                    deploy(tomcat, "/" + name, dirs[i].getAbsolutePath());
                }
            }
        }
        // Missing both a root folder and webapps/ROOT is only logged; the other applications are
        // still deployed.
        if (!rootDeployed)
            log("no root web application (no " + new File(getWebAppsDir(), "ROOT") + ")");
    }

    /**
     * An empty path is the root context; any other path is "/" plus the directory name.
     */
    private void deploy(Tomcat tomcat, String path, String docBase) {
        log("deploying " + docBase + " at '" + (path.length() == 0 ? "/" : path) + "'");
        final Context ctx = tomcat.addWebapp(path, docBase);
        // library jars' manifest Class-Path entries often name jars that are not shipped
        StandardJarScanner scanner = new StandardJarScanner();
        scanner.setScanManifest(false);
        ctx.setJarScanner(scanner);
        // After web.xml is read: serve static files unless the application maps "/" itself.
        ctx.addLifecycleListener(new LifecycleListener() {
            public void lifecycleEvent(LifecycleEvent event) {
                // Other lifecycle events are ignored; only the configure-start event comes after
                // the context's own web.xml was parsed.
                if (!Lifecycle.CONFIGURE_START_EVENT.equals(event.getType()))
                    return;
                // Checks both the servlet name and the "/" mapping so an application's own default
                // servlet or root mapping is left alone.
                if (ctx.findChild("default") == null && ctx.findServletMapping("/") == null) {
                    Tomcat.addServlet(ctx, "default", "org.apache.catalina.servlets.DefaultServlet");
                    ctx.addServletMappingDecoded("/", "default");
                }
                // index.html and index.htm are added only when the application's web.xml lists no
                // welcome files.
                if (ctx.findWelcomeFiles().length == 0) {
                    ctx.addWelcomeFile("index.html");
                    ctx.addWelcomeFile("index.htm");
                }
            }
        });
        // With a redirect port, every URL of every application requires a confidential transport,
        // so Tomcat redirects plain HTTP requests to the connector's redirect port.
        if (_httpsEnabled && _httpRedirectPort > 0) {
            SecurityConstraint sc = new SecurityConstraint();
            sc.setUserConstraint("CONFIDENTIAL");
            SecurityCollection all = new SecurityCollection();
            all.addPatternDecoded("/*");
            sc.addCollection(all);
            ctx.addConstraint(sc);
        }
    }

    private void log(String msg) {
        System.out.println("TomcatStarter:: " + msg);
    }

    /**
     * No initializers on _home and _connectorProps: initialize sets them during the superclass
     * constructor, and an initializer here would run afterwards and overwrite them.
     */
    private File _home;
    private Properties _connectorProps;
    private Tomcat _tomcat = null;

    /**
     * Defaults: HTTP only, on 8080, HTTPS port 8443 when enabled, no redirect connector, NIO
     * protocol, no client authentication and no access log.
     */
    private boolean _httpEnabled = true;
    private boolean _httpsEnabled = false;
    private int _httpPort = 8080;
    private int _httpsPort = 8443;
    private int _httpRedirectPort = 0;
    private String _keyStoreFile = null;
    private String _keyStorePassword = null;
    private boolean _needClientAuth = false;
    private boolean _nio = true;
    private boolean _loggingEnabled = false;
}
