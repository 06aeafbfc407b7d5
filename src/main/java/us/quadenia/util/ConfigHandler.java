/*
 * Resolves string settings from four sources in a fixed precedence: system properties, then
 * in-memory transients, then properties loaded from a config file, then defaults from
 * getDefaultProperties. It also converts those values to lists, ints and booleans. The constructor
 * must locate and load the file before the defaults and transients exist, because every lookup
 * reads all layers. Changes through put and remove go to the file-backed layer and are written
 * back at once, while transients live only in memory. Subclasses supply defaults by overriding
 * getDefaultProperties.
 */
package us.quadenia.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class that loads the properties with the following precedence:
 *
 * (1) system properties
 * (2) transient properties (put at runtime in memory)
 * (3) server properties (persisted by [re]storing to a file)
 * (4) default properties (programmed in the src code)
 *
 */
public class ConfigHandler {
    public ConfigHandler(String configFilename) {
        initProps(configFilename);
        _defaultProps = getDefaultProperties();
        _transients = new Properties();
    }

    public String getString(String propName) {
        // The nested defaults make the lookup fall through layer by layer. For example, with no
        // system property, no transient and a file value of "8080", the result is "8080" even if a
        // default exists. The result is null only when no layer has the key.
        String sAux = System.getProperty(propName, _transients.getProperty(propName, _serverProps.getProperty(propName,
                _defaultProps.getProperty(propName))));
        return sAux;

    }

    public String getString(String propertyName, String defaultValue) {
        String sAux = this.getString(propertyName);
        if (sAux == null) {
            sAux = defaultValue;
        }
        return sAux;
    }

    /** Splits properties using "," as the delimiter */
    public Vector getStringList(String propertyName) {
        return getStringList(propertyName, ",");
    }

    public Vector getStringList(String propertyName, String delim) {
        String sAux = getString(propertyName);
        if (sAux == null) {
            return null;
        }
        // StringTokenizer drops empty tokens, so "a,,b" yields two elements, and an empty value
        // yields an empty Vector rather than null.
        StringTokenizer stok = new StringTokenizer(sAux, delim);
        Vector vAux = new Vector(stok.countTokens());
        while (stok.hasMoreTokens()) {
            vAux.addElement(stok.nextToken());
        }

        return vAux;
    }

    public int getInt(String propertyName, int defaultValue) {
        try {
            // Any failure, whether a missing key or a non-numeric value such as "12x", falls back
            // to defaultValue.
            return getInt(propertyName);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public int getInt(String propertyName) {
        String strAux = getString(propertyName);
        if (strAux == null) {
            throw new NullPointerException("property does not exist: " + propertyName);
        }

        return Integer.parseInt(strAux);
    }

    public boolean getBoolean(String propertyName, boolean defaultValue) {
        try {
            return getBoolean(propertyName);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String propertyName) {
        String strAux = getString(propertyName);
        if (strAux == null) {
            throw new NullPointerException("property does not exist: " + propertyName);
        }

        // parseBoolean is true only for "true", ignoring case, and any other text, including
        // "yes", gives false. So the overload with a default falls back only for a missing key.
        return Boolean.parseBoolean(strAux);
    }

    /**
     * Returns null if no config file is found
     */
    public String locateConfigFile(String configFilename) {
        String filepath = null;

        File fileAux = new File(configFilename);
        // A relative name is resolved against the working directory first; isFile rejects a
        // directory of that name.
        if (fileAux.isFile()) {
            filepath = fileAux.getAbsolutePath();
        } else {
            // fall back to the ../conf directory
            fileAux = new File("../conf/" + configFilename);
            if (fileAux.isFile()) {
                filepath = fileAux.getAbsolutePath();
            }
        }
        return filepath;
    }

    public boolean contains(String key) {
        String str = getString(key);
        if (str == null) {
            return false;
        }
        // Whitespace-only values count as absent here, though getString would return them.
        if (str.trim().equals("")) {
            return false;
        }
        return true;
    }

    public void putTransient(String key, String value) {
        _transients.put(key, value);
    }

    public Object removeTransient(String key) {
        return _transients.remove(key);
    }

    public synchronized void put(String key, String value) {
        _serverProps.put(key, value);
        // Writes the whole file-backed set on every change; synchronized keeps concurrent puts and
        // removes from interleaving their edits and saves.
        save();
    }

    public synchronized Object remove(String key) {
        Object value = _serverProps.remove(key);
        save();
        return value;
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    /**
     * This method should be overridden by subclasses
     */
    public Properties getDefaultProperties() {
        System.out.println("ConfigHandler :: getDefaultProperties() has not been overriden. ** WARNING **");
        return new Properties();
    }

    public void printConfig() {
        System.out.println("**************************************************");
        System.out.println("Config values:\n");
        // Only the file-backed layer is printed; system, transient and default values are not
        // shown.
        Enumeration enumAux = _serverProps.keys();
        while (enumAux.hasMoreElements()) {
            String key = (String) enumAux.nextElement();
            System.out.println(key + " : " + _serverProps.getProperty(key));
        }
        System.out.println("**************************************************");
    }

    /**
     * Loads the properties. Uses the specified config file, or the one in ../conf.
     */
    private void initProps(String configFilename) {
        _configFile = locateConfigFile(configFilename);

        // The layer is created even when no file is found, so lookups still work with it empty.
        _serverProps = new ExtProperties();

        if (_configFile == null) {
            System.out.println("ConfigHandler :: config file [" + configFilename + "] was NOT found.");
        } else {
            System.out.println("ConfigHandler :: config file [" + _configFile + "] WAS found.");
            _serverProps.load(_configFile);
        }
    }

    private void save() {
        try {
            _serverProps.save(_configFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String _configFile = null;
    private Properties _defaultProps;
    private Properties _transients;
    private ExtProperties _serverProps;
}
