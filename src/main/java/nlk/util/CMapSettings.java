package nlk.util;

import core.util.SysUtils;

import edu.cyverix.utils.AppSettings;
import edu.cyverix.utils.ConfigFileHandler;
import edu.cyverix.utils.XmlProperties;
import edu.cyverix.utils.XmlPropertiesException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.base.ServerId;
import nlk.exception.cmapSettings.CMapSettingsXcp;

import us.quadenia.net.ssl.PKIParams;

public class CMapSettings
        implements AppSettings
{
    public CMapSettings()
    {
        String funcname = "CMapSettings::<init>: ";

        String configFilePath = null;

        if ( _instance != null ) {
            (new NullPointerException(funcname + "Probable error: Creating a second instance of CMapSettings!!!!")).printStackTrace();
        }

        _instance = this;
        
        _userName = System.getProperty("user.name");
        _userHomeDir = System.getProperty("user.home");

        String startupDir = System.getProperty("user.dir");
        System.out.println(funcname + "Startup Dir: " + startupDir);
        
        configFilePath = SysUtils.locatePackagedFile(CONFIG_FILE_NAME).getAbsolutePath();
        
        System.out.println(funcname + "Path to config file: " + configFilePath);

        try
        {
            loadConfig(configFilePath);
        }
        catch ( Exception xcp )
        {
            System.out.println(funcname + "The config file " + configFilePath + " apparently doesn't exist, but this is OK.");
        }

        String workingDirectory = (String) get("profile.dir");
        boolean invalidWorkingDirectory = false;

        if ( workingDirectory != null &&
             ! workingDirectory.equals("") ) {
            System.out.println(funcname + "The value for the profile directory " + workingDirectory + " was retrieved via the key \"profile.dir\"");
            File workingDir = new File(workingDirectory);

            if ( ! workingDir.exists() ) {
                System.out.println(funcname + "Since directory " + workingDirectory + " doesn't exist, we will try to create it.");
                if ( ! workingDir.mkdirs() ) {
                    System.out.println(funcname + "Failed to create directory " + workingDirectory);
                    invalidWorkingDirectory = true;
                }
            }
            else if ( ! workingDir.isDirectory() ) {
                System.out.println(funcname + "The path " + workingDirectory + " already exists but it is not a directory. It is probably a file.");
                invalidWorkingDirectory = true;
            }
                    
            if ( invalidWorkingDirectory ) {
                System.out.println(funcname + "We have determined that we cannot use the value " + workingDirectory + 
                                   "that we obtained from the \"profile.dir\" entry in cmaptools.cfg, " + 
                                   "so we will use a heuristic to determine some other directory for the " +
                                   "user's profile directory.");
                workingDirectory = null;
            }
        }

        _cmsHelper = new CMapSettingsHelper(workingDirectory);

        // This key is used to determine if CmapTools should attempt to delete
        // the profile.

        String deletePasswordsOnExit = (String) get("delete.passwords.on.exit");
        boolean deleteProfileAndPasswordsFile = false;

        if ( deletePasswordsOnExit != null ) {
            if ( deletePasswordsOnExit.equalsIgnoreCase("true") ) {
                deleteProfileAndPasswordsFile = true;
            }
            else {
                deleteProfileAndPasswordsFile = false;
            }
        }

        if ( deleteProfileAndPasswordsFile ) {
            System.out.println(funcname + "Will attempt to delete the user's profile or the passwords file.");
            deleteXmlProfile();
        }
        else {
            System.out.println(funcname + "Will not attempt to delete the user's profile or the passwords file.");
        }

        try
        {
            loadXmlProfile();
        }
        catch ( Exception xcp )
        {
            xcp.printStackTrace();
        }

        putDefault("server.rootfolder", _cmsHelper.getDefaultRootDir());

        String rootFolderStr = (String) get("server.rootfolder");
        updateTransientValueOfRootFolder(rootFolderStr);

        //
        // The following will preserve the server ID, if it already exists.

        putDefault("server.id", (new ServerId('C')).toString());

        // _transients is not a persistent store, so the following
        // entries will not permanently change to persistent store
        // anything.

        remove("root.folder.password");

        String passwordString = (String) get("root.folder.password");
        System.out.println(funcname + "After calling remove, get (root.folder.password) returned " + (passwordString == null ? "null" : "a non-null value"));

        putTransientDefault("root.folder.account", "admin");

        putTransientDefault("root.folder.password", encrypt("admin"));

        putTransientDefault("project.cache.size", "500");

        putTransientDefault("cmap.representation", "serialized");

        // The id this client's requests carry, for the modules that read it from the settings.

        if ( get("client.id") == null ) {
            putTransient("client.id", nlk.resio.RequestHandler.getClientId());
        }

        String tmpStr = null;

        if ( (tmpStr = (String) get("generate.thumbnails")) != null ) {
            putTransient("generate.thumbnails", tmpStr);
        }

        if ( (tmpStr = (String) get("erase.thumbnails")) != null ) {
            putTransient("erase.thumbnails", tmpStr);
        }

        if ( (tmpStr = (String) get("save.as.xml")) != null ) {
            putTransient("save.as.xml", tmpStr);
        }

        if ( (tmpStr = (String) get("verify.xml")) != null ) {
            putTransient("verify.xml", tmpStr);
        }
    }

    private void updateTransientValueOfRootFolder(String rootFolderStr)
    {
        String funcname = "CMapSettings::updateTransientValueOfRootFolder: ";

        System.out.println(funcname + "The string for key server.rootfolder is " + rootFolderStr);

        File rootFolder = new File(rootFolderStr);

        try
        {
            putTransient("server.rootfolder", rootFolder.getCanonicalPath());
            System.out.println(funcname + "We have changed it to " + (String) get("server.rootfolder"));
        }
        catch ( IOException xcp )
        {
            xcp.printStackTrace();
            System.out.println(funcname + "We could not change it to a canonical form!");
        }
    }

    public String getConfigFile()
    {
        return (System.getProperty("user.dir") + File.separator + CONFIG_FILE_NAME);
    }

    @Override
    public String getWorkingDirectory()
    {
        return _cmsHelper.getWorkingDirectory();
    }

    @Override
    public Object get(Object key)
    {
        String funcname = "CMapSettings::get: ";

        Object value = getStored(key);
        
        if ( value instanceof String &&
             isEncryptedValue((String) value) ) {
            return (decrypt((String) value));
        }

        return value;
    }

    /**
     * The value as it is stored, still encrypted if it was: from the transient settings, else
     * the profile, else the config file.
     */
    private Object getStored(Object key)
    {
        if ( key == null ) {
            return null;
        }

        // Get the value from the transient settings. If
        // it's not found there look in the profile and then
        // in the config file.

        Object value = _transients.get(key);

        if ( value == null ) {
            value = _xmlProfile.get(key);
        }

        if ( value == null &&
             key instanceof String ) {
            value = _config.getProperty((String) key);
        }

        return value;
    }

    public Object getRequired(Object key)
        throws CMapSettingsXcp
    {
        Object param = get(key);
        
        if ( param == null ) {
            if ( key instanceof String ) {
                throw new CMapSettingsXcp(3, (String) key);
            } else {
                throw new CMapSettingsXcp(3, key.toString());
            }
        }
        return param;
    }

    @Override
    public void put(Object key, Serializable value)
    {
        String funcname = "CMapSettings::put: ";

        try
        {
            _xmlProfile.put(key, value);
        }
        catch ( XmlPropertiesException xpXcp )
        {
            xpXcp.printStackTrace();
        }

        if ( key instanceof String ) {
            if ( ((String) key).equalsIgnoreCase("server.rootfolder") ) {
                // Keep the canonical form of the root folder in the transient values.

                updateTransientValueOfRootFolder((String) value);
            }
            else if ( ((String) key).equalsIgnoreCase("root.folder.password") ) {
                putTransient(key, value);
            }
        }
    }

    @Override
    public void putDefault(Object key, Serializable value)
    {
        if ( get(key) == null ) {
            put(key, value);
        }
    }

    /**
     * Put a transient value in the hashtable. Transient value are
     * general settings that are not persisted. Has the same effect
     * as put(key, value) but does not write the key/value pair
     * to the disk.
     */
    
    @Override
    public void putTransient(Object key, Serializable value)
    {
        _transients.put(key, value);
    }

    /**
     * Put a transient default value in the hashtable. Transient values are
     * general settings that are not persisted. Has the same effect
     * as putDefault(key, value) but does not write the key/value pair
     * to the disk.
     */

    @Override
    public void putTransientDefault(Object key, Serializable value)
    {
        if ( get(key) == null ) {
            putTransient(key, value);
        }
    }
    
    @Override
    public Object removeTransient(Object key)
    {
        return _transients.remove(key);
    }

    @Override
    public Object remove(Object key)
    {
        try
        {
            return _xmlProfile.remove(key);
        }
        catch ( XmlPropertiesException xpXcp )
        {
            xpXcp.printStackTrace();
        }

        return null;
    }

    private void loadConfig(String configFilePath)
        throws CMapSettingsXcp
    {
        if ( configFilePath == null ) {
            throw (new NullPointerException("configFilePath"));
        }

        try
        {
            _configFilePath = (new File(configFilePath)).getCanonicalPath();
        }
        catch ( Exception xcp )
        {
            System.out.println("stack trace #1 in CMapSettings.loadConfig");
            xcp.printStackTrace();
            throw new CMapSettingsXcp(CMapSettingsXcp.FILE_NOT_FOUND, configFilePath);
        }
        
        File configFile = new File(_configFilePath);

        if ( ! configFile.exists() ) {
            System.err.println("The configuration file " + _configFilePath + " does not exist.");
            throw new CMapSettingsXcp(1, _configFilePath);
        }

        try
        {
            _config.load(_configFilePath);
        }
        catch ( Exception xcp )
        {
            System.out.println("stack trace #2 in CMapSettings.loadConfig");
            xcp.printStackTrace();
            throw new CMapSettingsXcp(2, _configFilePath);
        }
    }

    public void deleteXmlProfile() {
        String funcname = "CMapSettings::deleteXmlProfile: ";

        File newXmlProfile = null;
        File directory = new File(_cmsHelper.getWorkingDirectory());

        if ( directory.exists() ) {
            // Check if the profile is there.
            newXmlProfile = new File(_cmsHelper.getXmlProfilePathname());

            String profilePathname = null;

            try {
                profilePathname = newXmlProfile.getCanonicalPath();
            } catch ( IOException xcp ) {
                xcp.printStackTrace();
            }

            if ( newXmlProfile.exists() ) {
                System.out.println(funcname + "Attempting to delete the profile " + profilePathname);

                if ( newXmlProfile.delete() ) {
                    System.out.println(funcname + "Successfully deleted the profile " + profilePathname);
                }
                else {
                    System.out.println(funcname + "ERORR! Failed to delete the profile " + profilePathname);
                }
            }
        }
    }

    private void loadXmlProfile()
            throws Exception
    {
        String funcname = "CMapSettings::loadXmlProfile: ";

        System.out.println(funcname + "_cmsHelper == " + _cmsHelper);
        System.out.println(funcname + "_cmsHelper.getWorkingDirectory() == " + _cmsHelper.getWorkingDirectory());

        File directory = new File(_cmsHelper.getWorkingDirectory());

        if ( ! directory.exists() ) {
            // Apparently this is the first time CmapTools has been
            // run for this user on this system.

            System.out.println(funcname + "Apparently the profile directory doesn't exist.");

            try
            {
                if ( ! directory.mkdirs() ) {
                    System.out.println(funcname + "Could not create the profile directory.");
                }
            }
            catch ( SecurityException xcp )
            {
                xcp.printStackTrace();
                return;
            }

            try {
                File rootdir = new File(_cmsHelper.getDefaultRootDir());
                if ( ! rootdir.exists() ) {
                    try {
                        if ( ! rootdir.mkdirs() ) {
                            System.out.println(funcname + "Could not create the root directory.");
                        }
                    } catch ( SecurityException xcp ) {
                        xcp.printStackTrace();
                        return;
                    }
                }

                _xmlProfile = new XmlProperties(_cmsHelper.getXmlProfilePathname());
                put("server.rootfolder", _cmsHelper.getDefaultRootDir());
            } catch ( Exception xcp ) {
                xcp.printStackTrace();
                return;
            }
        }
        else {
            // The directory exists, but does the profile exist?
            System.out.println(funcname + "Apparently the profile exists.");

            File newXmlProfile = new File(_cmsHelper.getXmlProfilePathname());
            if ( newXmlProfile.exists() ) {
                _xmlProfile = new XmlProperties(_cmsHelper.getXmlProfilePathname());
            }
            else {
                // The XML profile does not exist yet. If the user has an
                // old serialized profile, its entries are copied into the
                // new XML profile.

                _xmlProfile = new XmlProperties(_cmsHelper.getXmlProfilePathname());

                File oldProfile = new File(_cmsHelper.getProfilePathname());
                if ( oldProfile.exists() ) {
                    System.out.println(funcname + "Apparently the old profile exists. Load the profile into memory.");

                    try
                    {
                        FileInputStream fStream = new FileInputStream(_cmsHelper.getProfilePathname());
                        ObjectInputStream iStream = new ObjectInputStream(fStream);

                        _profile = (Hashtable) iStream.readObject();
                        iStream.close();

                        Enumeration keys = _profile.keys();

                        if ( keys.hasMoreElements() ) {
                            while ( keys.hasMoreElements() ) {
                                Object key = keys.nextElement();

                                // Keys that are not strings are still added to the XML profile.

                                if ( ! (key instanceof String) ) {
                                    System.out.println(funcname + "WARNING!! The key object in the old profile is not compatible with the XML profile");
                                    System.out.println(funcname + "The object key will be added as string");
                                }

                                Object value = _profile.get(key);

                                put(key, (Serializable) value);
                            }

                            System.out.println(funcname + "====================================================================");
                        } else {
                            System.out.println(funcname + "THE PROFILE IS EMPTY!");
                        }

                        // The old profile has been read, so we'll rename it
                        // to indicate that it's old!

                        File profileFile = new File(_cmsHelper.getProfilePathname());
                        profileFile.renameTo(new File(_cmsHelper.getProfilePathname() + ".old"));
                    } catch ( Exception xcp ) {
                        System.out.println(funcname + "The old profile could not be loaded succesfully. Adding the root folder key to the XML profile.");

                        if ( _xmlProfile != null ) {
                            put("server.rootfolder", _cmsHelper.getDefaultRootDir());
                        }
                    }
                }
            }
        }

        System.out.println(funcname + " returning.");
    }

    private void loadProfile()
    {
        _profile = new Hashtable<Object, Object>();
        System.out.println("loadProfile: _cmsHelper == " + _cmsHelper);
        System.out.println("loadProfile: _cmsHelper.getWorkingDirectory() == " + _cmsHelper.getWorkingDirectory());
        File directory = new File(_cmsHelper.getWorkingDirectory());

        if ( ! directory.exists() ) {
            // Apparently this is the first time CmapTools has been
            // run for this user on this system.

            System.out.println("Apparently the profile directory doesn't exist.");

            try
            {
                if ( ! directory.mkdirs() ) {
                }
            }
            catch ( SecurityException xcp )
            {
                xcp.printStackTrace();
                return;
            }

            try
            {
                File rootdir = new File(_cmsHelper.getDefaultRootDir());
                if ( ! rootdir.exists() ) {
                    try
                    {
                        if ( ! rootdir.mkdirs() ) {
                        }
                    }
                    catch ( SecurityException xcp )
                    {
                        xcp.printStackTrace();
                        return;
                    }
                }

                put("server.rootfolder", _cmsHelper.getDefaultRootDir());
            }
            catch ( Exception xcp )
            {
                xcp.printStackTrace();
                return;
            }
        }
        else {
            System.out.println("Apparently the profile directory exists. Load the profile into memory.");

            try
            {
                FileInputStream fStream = new FileInputStream(_cmsHelper.getProfilePathname());
                ObjectInputStream iStream = new ObjectInputStream(fStream);

                _profile = (Hashtable) iStream.readObject();
                iStream.close();

                // Print the string entries of the profile.

                Enumeration keys = _profile.keys();

                if ( keys.hasMoreElements() ) {
                    System.out.println("CMapSettings::loadProfile: Here are the string values in the profile.");
                    System.out.println("====================================================================");

                    while ( keys.hasMoreElements() ) {
                        Object key = keys.nextElement();

                        if ( key instanceof String ) {
                            Object value = _profile.get(key);

                            if ( value instanceof String ) {
                                System.out.println(((String) key) + " ============> " + ((String) value));
                            }
                        }
                    }

                    System.out.println("====================================================================");
                }
                else {
                    System.out.println("THE PROFILE IS EMPTY!");
                }
            }
            catch ( Exception xcp )
            {
                System.out.println("\u0007Could not load the profile into memory. This was unexpected.");
                xcp.printStackTrace();
                System.out.println("Will try to re-create the profile file " + _cmsHelper.getProfilePathname());

                try
                {
                    // If we could not read in the profile, then we will
                    // try to re-create the profile.

                    File rootdir = new File(_cmsHelper.getDefaultRootDir());
                    if ( ! rootdir.exists() ) {
                        try
                        {
                            if ( ! rootdir.mkdirs() ) {
                            }
                        }
                        catch ( SecurityException secXcp )
                        {
                            secXcp.printStackTrace();
                            return;
                        }
                    }

                    put("server.rootfolder", _cmsHelper.getDefaultRootDir());

                    System.out.println("Apparently, we re-created the profile, " + 
                                       "since we wrote out " + _cmsHelper.getDefaultRootDir());
                }
                catch ( Exception rootXcp )
                {
                    rootXcp.printStackTrace();
                    return;
                }
            }
        }
    }

    public static synchronized CMapSettings getCMapSettings()
    {
        // Returns the shared instance, creating it if needed.

        if ( _instance != null ) {
            return _instance;
        }
        else {
            return (new CMapSettings());
        }
    }

    public boolean isEncryptedValue(String value)
    {
        return value.startsWith("encrypted_");
    }

    @Override
    public boolean isEncrypted(String key)
    {
        // Look at the stored value as is, since get() returns it decrypted.

        String value = (String) getStored(key);

        if ( value == null ) {
            return false;
        }

        return isEncryptedValue(value);
    }

    @Override
    public boolean wasAlreadyEncrypted(String key)
    {
        return false;
    }

    public String encrypt(String value)
    {
        return PKIParams.encryptPassword(value);
    }

    private String decrypt(String value)
    {
        return (PKIParams.decryptPassword(value));
    }

    @Override
    public void ensureEncrypted(String key)
    {
        String curValue = (String) get(key);

        if ( curValue != null && ! isEncryptedValue(curValue) ) {
            System.out.println("The value for key " + key + " is not encrypted, so we'll encrypt it.");

            try
            {
                put(key, encrypt(curValue));
            }
            catch ( Exception xcp )
            {
                xcp.printStackTrace();
            }
        }
    }

    private Hashtable _profile;
    private Hashtable _transients = new Hashtable<Object, Object>();
    private ConfigFileHandler _config = new ConfigFileHandler();
    private CMapSettingsHelper _cmsHelper;

    private String _configFilePath;
    private String _userHomeDir;
    private String _userName;

    private static CMapSettings _instance;
    private XmlProperties _xmlProfile = new XmlProperties();
    private static String PROFILE_DIR_KEY = "profile.dir";
    private static String CONFIG_FILE_KEY = "config.file";
    private static String CONFIG_FILE_NAME = "cmaptools.cfg";
    private final static String CMAPS = "My Cmaps";
}
