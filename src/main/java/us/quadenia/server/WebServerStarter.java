package us.quadenia.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * Starts and stops the web server that runs alongside a server (Jigsaw, LiteWebServer, embedded
 * Tomcat, ...). The server configures it (ports, HTTP/HTTPS, key store, generic properties such
 * as webserver.root.folder and logs.directory) and then calls startWebServer.
 */
public abstract class WebServerStarter {

    /**
     * @param webServerHome the web server's home directory
     */
    public WebServerStarter(String webServerHome) {
        // initialize runs here, before the subclass's field initializers; anything it sets in
        // fields that have initializers is overwritten.
        if (webServerHome == null)
            throw new NullPointerException("webServerHome");
        _webServerHome = webServerHome;
        initialize(webServerHome, null);
    }

    /**
     * @param webServerHome the web server's home directory
     * @param webServerConfigFile the web server's configuration file
     * @exception FileNotFoundException if the configuration file does not exist
     */
    public WebServerStarter(String webServerHome, String webServerConfigFile) throws FileNotFoundException {
        if (webServerHome == null)
            throw new NullPointerException("webServerHome");
        // Checked before initialize, so initialize gets either an existing file or null.
        if (webServerConfigFile != null && !new File(webServerConfigFile).isFile())
            throw new FileNotFoundException(webServerConfigFile);
        _webServerHome = webServerHome;
        initialize(webServerHome, webServerConfigFile);
    }

    /** Called by the constructors to read the home directory and configuration file (may be null). */
    protected abstract void initialize(String webServerHome, String webServerConfigFile);

    /** Starts the web server; returns whether it started. */
    public abstract boolean startWebServer();

    public abstract boolean restartWebServer();

    public abstract boolean stopWebServer();

    public abstract void setHTTPEnabled(boolean enabled);

    public abstract boolean isHTTPEnabled();

    public abstract void setHTTPSEnabled(boolean enabled);

    public abstract boolean isHTTPSEnabled();

    public abstract void setHTTPPort(int port);

    public abstract int getHTTPPort();

    public abstract void setHTTPSPort(int port);

    public abstract int getHTTPSPort();

    public abstract void setKeyStoreFile(String pathToFile);

    public abstract void setKeyStorePassword(String password);

    /** Whether HTTPS clients must present a certificate. */
    public abstract void setNeedClientAuth(boolean clientAuth);

    public abstract void setLoggingEnabled(boolean enabled);

    public abstract boolean isLoggingEnabled();

    /** The directory the web applications are deployed in. */
    public abstract String getWebAppsDir();

    /** Sets a generic property of the web server (such as webserver.root.folder or logs.directory). */
    public void setProperty(String key, String value) {
        // A null value removes the key, so getProperty returns null for it again.
        if (value == null)
            _properties.remove(key);
        else
            _properties.setProperty(key, value);
    }

    /** The generic property key, or null if it was not set. */
    public String getProperty(String key) {
        return _properties.getProperty(key);
    }

    public String getWebServerHome() {
        return _webServerHome;
    }

    /**
     * PEM certificate chain (as written by a Let's Encrypt client) to serve HTTPS with, in place
     * of the key store; used together with setLetsEncryptPrivateKeyFile.
     */
    public void setLetsEncryptFullchainFile(String path) {
        _letsEncryptFullchainFile = path;
    }

    public String getLetsEncryptFullchainFile() {
        return _letsEncryptFullchainFile;
    }

    /** PEM private key that goes with the Let's Encrypt certificate chain. */
    public void setLetsEncryptPrivateKeyFile(String path) {
        _letsEncryptPrivateKeyFile = path;
    }

    public String getLetsEncryptPrivateKeyFile() {
        return _letsEncryptPrivateKeyFile;
    }

    /** Whether both Let's Encrypt files are set. */
    public boolean usesLetsEncrypt() {
        // With only one of the two files set, the key store is used.
        return _letsEncryptFullchainFile != null && _letsEncryptPrivateKeyFile != null;
    }

    private final String _webServerHome;
    /**
     * Initialized before the constructor body, so it is ready when initialize reads generic
     * properties.
     */
    private final Properties _properties = new Properties();
    private String _letsEncryptFullchainFile = null;
    private String _letsEncryptPrivateKeyFile = null;
}
