package edu.cyverix.utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import us.quadenia.net.ssl.PKIParams;

/**
 * Settings kept in a "key=value" configuration file (see ConfigFileHandler). put and remove write
 * the file at once; values are stored as text (the value's toString). Transient values live in
 * memory only and take precedence. A value stored encrypted ("encrypted_...") is returned
 * decrypted by get.
 */
public class AppSettingsImpl implements AppSettings
{
    /**
     * Reads the configuration file configFileName (a relative name is taken from the current
     * directory). A missing file leaves the settings empty; it is created by the first put.
     */
    public AppSettingsImpl(String configFileName)
    {
        if (configFileName == null)
            throw new NullPointerException("configFileName");
        // Made absolute so that getParent in getWorkingDirectory has a directory even for a bare
        // name like "app.cfg".
        _configFile = new File(configFileName).getAbsoluteFile();
        if (_configFile.isFile()) {
            try {
                _config.load(_configFile.getPath());
                // Recorded once, at load. Later ensureEncrypted calls do not add to this set, so
                // wasAlreadyEncrypted separates values found encrypted in the file from ones
                // encrypted during this run.
                for (String key : _config.keySet()) {
                    if (isEncryptedValue(_config.getProperty(key)))
                        _encryptedAtLoad.add(key);
                }
            }
            catch (IOException xcp) {
                // A read failure is only printed; the settings then start empty.
                System.out.println("AppSettingsImpl: could not read the configuration file " + _configFile + ": " + xcp);
            }
        }
        else {
            System.out.println("AppSettingsImpl: the configuration file " + _configFile + " does not exist.");
        }
    }

    /**
     * The "profile.dir" setting when there is one, otherwise the directory of the configuration
     * file.
     */
    public String getWorkingDirectory()
    {
        Object dir = get(PROFILE_DIR_KEY);
        // A blank "profile.dir" counts as unset.
        if (dir instanceof String && ((String) dir).trim().length() > 0)
            return ((String) dir).trim();
        return _configFile.getParent();
    }

    public Object get(Object key)
    {
        if (key == null)
            return null;
        Object value = _transients.get(key);
        // A transient value wins even over a persistent value put after it.
        if (value == null)
            value = _config.getProperty(key.toString());
        // Decrypted on every read; the stored text keeps its prefix.
        if (value instanceof String && isEncryptedValue((String) value))
            return PKIParams.decryptPassword((String) value);
        return value;
    }

    public void put(Object key, Serializable value)
    {
        if (key == null)
            throw new NullPointerException("key");
        if (value == null)
            throw new NullPointerException("value");
        try {
            // Only the text form is stored, so get returns a String, not the object that was put.
            putAndStore(key.toString(), value.toString());
        }
        catch (IOException xcp) {
            // A write failure is only printed; the value stays set in memory.
            System.out.println("AppSettingsImpl: could not write the configuration file " + _configFile + ": " + xcp);
        }
    }

    /** Sets key to value and writes the configuration file, reporting a write that failed. */
    protected void putAndStore(String key, String value) throws IOException
    {
        _config.setProperty(key, value);
        _config.save(_configFile.getPath());
    }

    public void putDefault(Object key, Serializable value)
    {
        if (get(key) == null)
            put(key, value);
    }

    public void putTransient(Object key, Serializable value)
    {
        _transients.put(key, value);
    }

    public void putTransientDefault(Object key, Serializable value)
    {
        if (get(key) == null)
            putTransient(key, value);
    }

    public Object removeTransient(Object key)
    {
        return _transients.remove(key);
    }

    public Object remove(Object key)
    {
        if (key == null)
            return null;
        Object old = _config.removeProperty(key.toString());
        // The file is written only when a key was actually removed.
        if (old != null)
            save();
        return old;
    }

    public boolean isEncrypted(String key)
    {
        // Looks at the stored text itself, without decrypting it.
        Object value = _transients.get(key);
        if (value == null)
            value = _config.getProperty(key);
        return value instanceof String && isEncryptedValue((String) value);
    }

    /** Whether the file already held the value of key encrypted when it was read. */
    public boolean wasAlreadyEncrypted(String key)
    {
        return _encryptedAtLoad.contains(key);
    }

    public void ensureEncrypted(String key)
    {
        String value = _config.getProperty(key);
        // Only the persistent value is encrypted; a transient value under key is left alone. A
        // value that already has the prefix is not encrypted twice.
        if (value != null && !isEncryptedValue(value))
            put(key, PKIParams.encryptPassword(value));
    }

    private static boolean isEncryptedValue(String value)
    {
        return value.startsWith(ENCRYPTED_PREFIX);
    }

    private void save()
    {
        try {
            _config.save(_configFile.getPath());
        }
        catch (IOException xcp) {
            System.out.println("AppSettingsImpl: could not write the configuration file " + _configFile + ": " + xcp);
        }
    }

    private static final String PROFILE_DIR_KEY = "profile.dir";
    private static final String ENCRYPTED_PREFIX = "encrypted_";

    private final File _configFile;
    private final ConfigFileHandler _config = new ConfigFileHandler();
    private final Hashtable<Object, Object> _transients = new Hashtable<Object, Object>();
    private final Set<String> _encryptedAtLoad = new HashSet<String>();
}
