package nlk.acl.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import nlk.base.ObjectId;

import us.quadenia.net.ssl.PKIParams;

/**
 * The accounts a user chose to remember, per server, kept in an XML profile file in the working
 * directory (passwords stored encrypted, as the settings store theirs). The accounts of a server are handed to requests in the form the servers check
 * permissions with: a Vector of Vectors (account, password).
 */
public class XmlProfileHelper
{
    public static final String PROFILE_FILE_NAME = "accountsprofile.xml";

    /** The helper for the profile in workingDirectory (one per directory). */
    public static synchronized XmlProfileHelper getXmlProfileHelper(String workingDirectory)
    {
        File f = new File(workingDirectory == null ? "." : workingDirectory, PROFILE_FILE_NAME).getAbsoluteFile();
        XmlProfileHelper h = (XmlProfileHelper) _helpers.get(f.getPath());
        if (h == null)
        {
            h = new XmlProfileHelper(f);
            _helpers.put(f.getPath(), h);
        }
        return h;
    }

    /** Forgets every remembered account of the profile in workingDirectory. */
    public static synchronized void resetAccountsProfile(String workingDirectory)
    {
        // Takes the class lock and then the helper's lock, so no other change to this profile runs
        // in between.
        XmlProfileHelper h = getXmlProfileHelper(workingDirectory);
        synchronized (h)
        {
            h._accounts.clear();
            h.save();
        }
    }

    private XmlProfileHelper(File file)
    {
        _file = file;
        load();
    }

    public synchronized void addPrincipal(String userId, String password, ObjectId serverId)
    {
        if (userId == null)
            throw new NullPointerException("userId");
        if (password == null)
            throw new NullPointerException("password");
        if (serverId == null)
            throw new NullPointerException("serverId");
        // Stored under "serverId|userId". For example, server id S1 and user u1 give the key
        // "S1|u1". The password is stored encrypted and the file is rewritten on every change.
        _accounts.setProperty(key(serverId, userId), PKIParams.encryptPassword(password));
        save();
    }

    public synchronized void removePrincipal(String userId, ObjectId serverId)
    {
        // Null arguments are ignored here, whereas addPrincipal throws for them.
        if (userId == null || serverId == null)
            return;
        // The file is rewritten only when an account was actually removed.
        if (_accounts.remove(key(serverId, userId)) != null)
            save();
    }

    /** Renames the remembered account oldUserId of the server to newUserId, keeping its password. */
    public synchronized void updatePrincipal(String oldUserId, String newUserId, ObjectId serverId)
    {
        if (oldUserId == null || newUserId == null || serverId == null)
            return;
        // The stored value is still encrypted and is moved as is. If newUserId already has an
        // entry, that entry is overwritten.
        String pwd = (String) _accounts.remove(key(serverId, oldUserId));
        if (pwd != null)
        {
            _accounts.setProperty(key(serverId, newUserId), pwd);
            save();
        }
    }

    public synchronized void updatePassword(String userId, String newPassword, ObjectId serverId)
    {
        updatePassword(userId, newPassword, serverId, false);
    }

    /**
     * Changes the remembered password of an account; with addIfMissing an account not remembered
     * yet is added.
     */
    public synchronized void updatePassword(String userId, String newPassword, ObjectId serverId, boolean addIfMissing)
    {
        // Null arguments leave the profile unchanged and report nothing.
        if (userId == null || newPassword == null || serverId == null)
            return;
        String k = key(serverId, userId);
        if (_accounts.containsKey(k) || addIfMissing)
        {
            _accounts.setProperty(k, PKIParams.encryptPassword(newPassword));
            save();
        }
    }

    /** The remembered accounts of the server: a Vector of Vectors (account, password). */
    public synchronized Vector getPrincipals(ObjectId serverId)
    {
        Vector result = new Vector();
        if (serverId == null)
            return result;
        // Only keys starting with the server id followed by the separator match, so server "S1"
        // does not pick up accounts of "S10".
        String prefix = serverId.toString() + SEPARATOR;
        // The TreeSet gives a sorted copy of the keys, so the accounts come out ordered by user
        // id.
        for (Object o : new TreeSet(_accounts.keySet()))
        {
            String k = (String) o;
            if (k.startsWith(prefix))
            {
                Vector pair = new Vector(2);
                pair.add(k.substring(prefix.length()));
                // Passwords are handed out decrypted.
                pair.add(PKIParams.decryptPassword(_accounts.getProperty(k)));
                result.add(pair);
            }
        }
        return result;
    }

    private static String key(ObjectId serverId, String userId)
    {
        return serverId.toString() + SEPARATOR + userId;
    }

    private void load()
    {
        // With no file yet, the profile starts empty.
        if (!_file.isFile())
            return;
        try (InputStream in = new FileInputStream(_file))
        {
            _accounts.loadFromXML(in);
        }
        catch (IOException xcp)
        {
            // A read failure is printed, not thrown. The helper goes on with what was read, and
            // the next save overwrites the file.
            System.out.println("XmlProfileHelper: could not read " + _file + ": " + xcp);
        }
    }

    private void save()
    {
        File dir = _file.getParentFile();
        // Creates the working directory when it does not exist, so the first save can succeed.
        if (dir != null && !dir.exists())
            dir.mkdirs();
        try (OutputStream out = new FileOutputStream(_file))
        {
            // Every call rewrites the whole file from memory. A write failure is only printed, so
            // memory and file can then differ.
            _accounts.storeToXML(out, "remembered accounts");
        }
        catch (IOException xcp)
        {
            System.out.println("XmlProfileHelper: could not write " + _file + ": " + xcp);
        }
    }

    private static final String SEPARATOR = "|";
    /**
     * Keyed by absolute path. Helpers are kept for the life of the class.
     */
    private static final Hashtable _helpers = new Hashtable();

    private final File _file;
    private final Properties _accounts = new Properties();
}
