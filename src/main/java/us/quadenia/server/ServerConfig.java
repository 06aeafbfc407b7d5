package us.quadenia.server;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

import us.quadenia.net.ssl.PKIParams;
import us.quadenia.util.ConfigHandler;

/**
 * Configuration of a server run by GenericServerShell: the properties of its configuration file
 * (system properties and transient values take precedence), with defaults for the settings the
 * shell needs. Also serves as the server's AppSettings; values stored encrypted
 * ("encrypted_...") are returned decrypted by get.
 */
public class ServerConfig extends ConfigHandler implements AppSettings {

    /** System property naming the configuration file. */
    public static final String CONFIG_FILE_KEY = "server.config.file";

    /** Name of the configuration file looked for in the working directory. */
    public static final String CONFIG_FILE_NAME = "server.conf";

    /** Where the configuration file is looked for first. */
    public static final String DEFAULT_CONFIG_FILE_LOCATION = "../conf/" + CONFIG_FILE_NAME;

    /** Directory of the service jar and zip files loaded when none are configured. */
    public static final String DEFAULT_SERVICES_DIR_LOCATION = "../services";

    /**
     * The working directory is the absolute parent of the located configuration file; when none is
     * found, or it has no parent, it is the process's current directory (user.dir).
     */
    public ServerConfig(String configFilename) {
        super(configFilename);
        String path = locateConfigFile(configFilename);
        File dir = (path == null) ? null : new File(path).getAbsoluteFile().getParentFile();
        _workingDirectory = (dir == null) ? System.getProperty("user.dir") : dir.getPath();
    }

    /** Defaults for the settings GenericServerShell reads. */
    public Properties getDefaultProperties() {
        Properties p = new Properties();
        // All defaults are strings, as a properties file holds them; configured values replace
        // them.
        p.setProperty("server.port", "4447");
        // The interface the server socket listens on (0.0.0.0 for all of them).
        p.setProperty("server.bind.address", "127.0.0.1");
        p.setProperty("server.socket.backlog", "50");
        p.setProperty("server.socket.read.timeout", "0");
        p.setProperty("server.concurrent.client.limit", "50");
        p.setProperty("server.connection.mode", "normal");
        // Registration lifetime in seconds: 900 is 15 minutes.
        p.setProperty("server.slp.registration.lifetime", "900");
        p.setProperty("server.ssl.keystore.file", ".keystore");
        p.setProperty("server.ssl.keystore.password.file", ".keystore.password");
        p.setProperty("webserver.run", "false");
        p.setProperty("webserver.port", "8080");
        p.setProperty("webserver.logging.enabled", "false");
        return p;
    }

    // ------------------------------------------------------------------ AppSettings

    /** The directory of the configuration file (the current directory when there is none). */
    public String getWorkingDirectory() {
        return _workingDirectory;
    }

    /**
     * The key is turned into a string, so a null key throws NullPointerException; values stored
     * encrypted come back decrypted.
     */
    public Object get(Object key) {
        String value = getString(key.toString());
        return PKIParams.decryptPassword(value);
    }

    /**
     * Only value.toString() is kept, so the value's type is lost when it is read back, and a null
     * value throws NullPointerException.
     */
    public void put(Object key, Serializable value) {
        put(key.toString(), value.toString());
    }

    /**
     * Writes only when get finds no value, so an existing value is never replaced.
     */
    public void putDefault(Object key, Serializable value) {
        if (get(key) == null)
            put(key, value);
    }

    public void putTransient(Object key, Serializable value) {
        putTransient(key.toString(), value.toString());
    }

    /**
     * As putDefault, but the value is not written to the configuration file.
     */
    public void putTransientDefault(Object key, Serializable value) {
        if (get(key) == null)
            putTransient(key, value);
    }

    public Object removeTransient(Object key) {
        return removeTransient(key.toString());
    }

    public Object remove(Object key) {
        return remove(key.toString());
    }

    /**
     * A value counts as encrypted when it starts with PKIParams.ENCRYPTED_PREFIX; a missing key
     * gives false.
     */
    public boolean isEncrypted(String key) {
        String value = getString(key);
        return value != null && value.startsWith(PKIParams.ENCRYPTED_PREFIX);
    }

    /** The server's configuration records no history, so this is whether the value is encrypted now. */
    public boolean wasAlreadyEncrypted(String key) {
        return isEncrypted(key);
    }

    /**
     * Encrypts a clear-text value in place; missing or already encrypted values are left alone, so
     * calling it twice changes nothing.
     */
    public void ensureEncrypted(String key) {
        String value = getString(key);
        if (value != null && !value.startsWith(PKIParams.ENCRYPTED_PREFIX))
            put(key, PKIParams.encryptPassword(value));
    }

    /**
     * Set once in the constructor; never changes afterwards.
     */
    private final String _workingDirectory;
}
