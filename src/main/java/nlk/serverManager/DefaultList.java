package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.cmapSrvLoc.util.ServerCacheFileMgr;

/**
 * The servers every server manager knows of without finding them: a list kept in a file of
 * server records (service type, address and port a line, as ServerCacheFileMgr reads them). The
 * file is the one named by the system property server.manager.default.list (a CmapServer copies
 * its settings into the system properties at startup), or defaultservers.txt in the working
 * directory; without the file the list is empty. Entries of the list are added to the server
 * lists as if from the cache, and are shown in My Places.
 */
public class DefaultList
{
    /** The system property (or setting) that names the file of the default servers. */
    public static final String DEFAULT_LIST_FILE_KEY = "server.manager.default.list";
    /**
     * Used when the property is unset or blank.
     */
    public static final String DEFAULT_LIST_FILE_NAME = "defaultservers.txt";

    private DefaultList()
    {
    }

    /** Copies of the default entries for a service type (changes to them do not change the list). */
    public static Enumeration getDefaultListOfServers(String serviceType)
    {
        Vector entries = entriesOf(serviceType);
        Vector copies = new Vector(entries.size());
        for (int i = 0; i < entries.size(); i++)
            copies.addElement(((ServerEntry) entries.elementAt(i)).getCopy());
        return copies.elements();
    }

    /** Whether an entry stands for a server of the default list. */
    public static boolean isDefaultServer(String serviceType, ServerEntry se)
    {
        return getDefaultServerEntry(serviceType, se) != null;
    }

    /**
     * The default entry for the server an entry stands for (the same key, or the same address or
     * host name and the same port), or null when the server is not in the default list.
     */
    public static ServerEntry getDefaultServerEntry(String serviceType, ServerEntry se)
    {
        // A null entry is never a default server.
        if (se == null)
            return null;
        ServerInfo si = se.getServerInfoRef();
        Vector entries = entriesOf(serviceType);
        for (int i = 0; i < entries.size(); i++)
        {
            ServerEntry def = (ServerEntry) entries.elementAt(i);
            ServerInfo dsi = def.getServerInfoRef();
            // A matching key is enough. Otherwise the port must match, and then one of the
            // addresses or host names, compared without case.
            if (def.getKey().equals(se.getKey()))
                return def;
            if (dsi.getPortNumber() != si.getPortNumber())
                continue;
            // The default's address may match the entry's address, its registered address or its
            // host name, so an entry named by host can match a default given by address.
            if (same(dsi.getIPAddress(), si.getIPAddress()) || same(dsi.getIPAddress(), si.getRegIPAddress())
                || same(dsi.getIPAddress(), si.getHostName()) || same(dsi.getHostName(), si.getHostName()))
                return def;
        }
        return null;
    }

    /** Reads the list again (after its file has changed). */
    public static synchronized void reload()
    {
        // The file is read again on the next call that needs the list, not here.
        _lists = null;
    }

    private static boolean same(String a, String b)
    {
        // A null on either side never matches, so two entries without host names are not taken as
        // the same server.
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    private static synchronized Vector entriesOf(String serviceType)
    {
        // Loaded on first use. This is synchronized with reload, so a load is never mixed with a
        // reset.
        if (_lists == null)
            _lists = load();
        Vector v = (Vector) _lists.get(serviceType);
        // An unknown service type gives an empty list, never null.
        return (v != null) ? v : new Vector();
    }

    /** Service type to the Vector of its default entries. */
    private static Hashtable load()
    {
        Hashtable lists = new Hashtable();
        String file = System.getProperty(DEFAULT_LIST_FILE_KEY);
        if (file == null || file.trim().length() == 0)
            file = DEFAULT_LIST_FILE_NAME;
        ServerCacheFileMgr mgr = new ServerCacheFileMgr(file.trim());
        for (int t = 0; t < ServerManager.SERVICE_TYPES.length; t++)
        {
            String type = ServerManager.SERVICE_TYPES[t];
            Vector v = new Vector();
            try
            {
                // If a record fails, the entries read before it are kept and the rest of that type
                // is dropped. The other types are still read.
                for (Enumeration e = mgr.getServers(type); e.hasMoreElements();)
                {
                    ServerEntry se = new ServerEntry((ServerInfo) e.nextElement(), new SourceInfo());
                    se.getSourceInfoRef().setFromCache(true);
                    v.addElement(se);
                }
            }
            catch (RuntimeException xcp)
            {
                // a record without address or port, or with a port that is not a number
                System.out.println("DefaultList: skipping the default " + type + " servers of " + file + ": " + xcp);
            }
            lists.put(type, v);
        }
        return lists;
    }

    private static Hashtable _lists;
}
