package nlk.serverManager;

import java.util.Vector;

/**
 * Which servers are used most: the server manager enters each server it loads from its cache,
 * whose entries carry how often each server was used (usage rank). The list is kept in falling
 * order of usage, one entry per server key, and holds at most MAX_MOST_USED entries.
 */
public class ServerStats
{
    public static final int MAX_MOST_USED = 20;

    private ServerStats()
    {
    }

    /**
     * Enters a server in the most-used list, or updates its entry (by key) to the given one; the
     * list is then ordered again and cut to MAX_MOST_USED.
     */
    public static void addToMostUsedList(ServerEntry se)
    {
        if (se == null)
            return;
        synchronized (_mostUsed)
        {
            // Any entry with the same key is removed first, so each server is listed once.
            for (int i = 0; i < _mostUsed.size(); i++)
                if (((ServerEntry) _mostUsed.elementAt(i)).getKey().equals(se.getKey()))
                {
                    _mostUsed.removeElementAt(i);
                    break;
                }
            int pos = 0;
            // The new entry goes after every entry of equal or higher usage, so among equal ranks
            // the earlier entries stay first. For ranks 9, 5, 5 and a new 5, the new entry goes at
            // position 3.
            while (pos < _mostUsed.size()
                   && ((ServerEntry) _mostUsed.elementAt(pos)).getLastUsageRank() >= se.getLastUsageRank())
                pos++;
            _mostUsed.insertElementAt(se, pos);
            // The least used entries fall off the end.
            if (_mostUsed.size() > MAX_MOST_USED)
                _mostUsed.setSize(MAX_MOST_USED);
        }
    }

    /** The most used servers of a service type, most used first. */
    public static Vector getMostUsedList(String serviceType)
    {
        Vector v = new Vector();
        synchronized (_mostUsed)
        {
            for (int i = 0; i < _mostUsed.size(); i++)
            {
                ServerEntry se = (ServerEntry) _mostUsed.elementAt(i);
                // A null service type gives the servers of all types.
                if (serviceType == null || serviceType.equals(se.getServiceType()))
                    v.addElement(se);
            }
        }
        return v;
    }

    private static final Vector _mostUsed = new Vector();
}
