package edu.cyverix.gnutella;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * A bounded map from an ID (a message ID, or a servent ID for query hits) to the connection it
 * arrived on. The first connection stored for an ID wins.
 */
public class RoutingTable
{
    /**
     * Class constructor.
     */
    public RoutingTable(int maxSize)
    {
       _routeTable = new Hashtable();
       _maxSize = maxSize;
    }

    /**
     * Adds the messageID and connection object to the table.
     *
     * @param msgID		The messageID from a received message.
     * @param connection	The connection the message was received on.
     */
    public synchronized boolean put(String msgID, Connection connection) {
	// A repeated ID is rejected. Callers treat false as "already seen" and drop the message.
	if (containsID(msgID)) return false;
        // Eviction starts only once size exceeds maxSize, so the table can hold maxSize + 1
        // entries. The entry removed is whichever the Hashtable iterates first, not the oldest
        // one.
        if (_routeTable.size() > _maxSize)
        {
           //table is full: evict one entry
           Set set = _routeTable.keySet();
           Iterator iterator=set.iterator();
           if (iterator.hasNext())
           {
              iterator.next();
              iterator.remove();
           }
        }
       _routeTable.put(msgID, connection);
	return true;
    }

    /**
     * Retrieves the connection object associated with the passed in messageID.
     *
     * @param msgID 	The messageID to lookup the connection for.
     */
    public synchronized Connection get(String msgID) {
        return (Connection) _routeTable.get(msgID);
    }

    public synchronized Enumeration getAll() {
        return _routeTable.keys();
    }

    public boolean containsID(String msgID) {
        return _routeTable.containsKey(msgID);
    }

    /**
     * Removes the entry for the passed in messageID.
     *
     * @param msgID		The messageID to remove the connection entry for.
     */
    public synchronized void remove(String msgID) {
        if (null != msgID) {
            _routeTable.remove(msgID);
        }
    }

    private Hashtable _routeTable;
    private  int _maxSize;
}
