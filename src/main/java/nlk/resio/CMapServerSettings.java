package nlk.resio;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import edu.cyverix.utils.AppSettingsImpl;
import edu.cyverix.utils.ConfigFileHandler;
import nlk.exception.resio.ResioXcp;

/**
 * The settings of a CmapServer, read from its configuration file (serverconfig.txt in the
 * directory the server runs in, unless the system property cmapserver.config.file names another
 * file): server.name, server.port, server.rootfolder, webserver.port, webserver.home.directory,
 * and so on. Values computed at startup are kept as transients.
 */
public class CMapServerSettings extends AppSettingsImpl
{
    public static final String CONFIG_FILE_PROPERTY = "cmapserver.config.file";

    public CMapServerSettings()
    {
        // The system property, when set, takes the place of the default path.
        this(System.getProperty(CONFIG_FILE_PROPERTY, Config.DEFAULT_SERVER_CONFIG_FILE_PATH));
    }

    public CMapServerSettings(String configFileName)
    {
        super(configFileName);
        // The absolute path is fixed here, so a later change of the working directory does not
        // move the file.
        _configFile = new File(configFileName).getAbsoluteFile();
    }

    /** The file these settings are read from and stored to. */
    public File getConfigFile()
    {
        return _configFile;
    }

    /**
     * The value of a setting that must be there.
     *
     * @exception IllegalStateException when the setting is missing or empty
     */
    public Object getRequired(String key)
    {
        Object value = get(key);
        // A value that is blank after trimming counts as missing, the same as no value.
        if (value == null || value.toString().trim().length() == 0)
            throw new IllegalStateException("Missing value for '" + key + "' in " + _configFile
                                            + ". Please check the configuration file.");
        return value;
    }

    /** Stores a value in the configuration file (it stays there for the next start). */
    public void storeParam(String key, String value) throws ResioXcp
    {
        try {
            // putAndStore writes the value to the file. An IOException comes back as ResioXcp.
            putAndStore(key, value);
        }
        catch (IOException xcp) {
            throw new ResioXcp(xcp);
        }
    }

    public void put(String key, String value)
    {
        // The casts select the put(Object, Serializable) overload; without them this method would
        // call itself.
        put((Object) key, (Serializable) value);
    }

    /** The settings stored in the configuration file, as they are in the file. */
    public Properties getProperties()
    {
        // The file is read anew on every call, so values put but not stored are not included.
        Properties p = new Properties();
        // With no file, or when reading fails (the failure is only printed), the result is empty.
        // Keys with null values are left out.
        if (_configFile.isFile())
        {
            ConfigFileHandler cfh = new ConfigFileHandler();
            try
            {
                cfh.load(_configFile.getPath());
                for (String key : cfh.keySet())
                {
                    String v = cfh.getProperty(key);
                    if (v != null)
                        p.setProperty(key, v);
                }
            }
            catch (IOException xcp)
            {
                System.out.println("CMapServerSettings: could not read " + _configFile + ": " + xcp);
            }
        }
        return p;
    }

    private final File _configFile;
}
