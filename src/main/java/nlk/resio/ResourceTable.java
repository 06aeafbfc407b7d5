package nlk.resio;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import nlk.base.ObjectId;

/**
 * The server's table of resource entries by resource id. Kept whole in memory when the server has
 * no resource entry database; with one it is a cache of the most recently used entries, bounded by
 * setMaxSize, and the database keeps them all.
 */
public class ResourceTable implements Serializable
{
    public ResourceTable()
    {
        this(false);
    }

    /** @param backedByDb entries dropped from a bounded table are still in the database */
    public ResourceTable(boolean backedByDb)
    {
        _backedByDb = backedByDb;
        // A table backed by the database keeps access order (third argument), so the eldest entry
        // is the least recently used. Otherwise it keeps insertion order and never drops entries.
        _map = new LinkedHashMap(1024, 0.75f, backedByDb)
        {
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                // Called after each put; drops at most one eldest entry. Only a database-backed
                // table with a positive bound drops anything; a bound of 0 (or null) means
                // unbounded.
                return _backedByDb && _maxSize > 0 && size() > _maxSize;
            }
        };
    }

    /** Bounds a table backed by the database to maxSize entries (least recently used go first). */
    public void setMaxSize(Integer maxSize)
    {
        _maxSize = (maxSize != null) ? maxSize.intValue() : 0;
    }

    /**
     * Synchronized even for a read: in access order a get moves the entry to the end, which
     * changes the map.
     */
    public synchronized ResourceEntry get(ObjectId resourceId)
    {
        return (ResourceEntry) _map.get(resourceId);
    }

    public synchronized ResourceEntry put(ObjectId resourceId, ResourceEntry entry)
    {
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        if (entry == null)
            throw new NullPointerException("entry");
        // Putting an id already present replaces and returns the old entry.
        return (ResourceEntry) _map.put(resourceId, entry);
    }

    public synchronized ResourceEntry remove(ObjectId resourceId)
    {
        return (ResourceEntry) _map.remove(resourceId);
    }

    public boolean isEmpty()
    {
        return _map.isEmpty();
    }

    public int size()
    {
        return _map.size();
    }

    /** The (resource id, entry) pairs; iterate while synchronized on this table. */
    public Set entrySet()
    {
        // This is the live view, not a copy. The map's iterators fail fast, so a put or get from
        // another thread during iteration can throw ConcurrentModificationException.
        return _map.entrySet();
    }

    /** The resource ids (a snapshot). */
    public synchronized Enumeration getKeys()
    {
        // Copied under the lock, so the enumeration does not change with the table.
        return new Vector(_map.keySet()).elements();
    }

    /** The entries (a snapshot). */
    public synchronized Enumeration getResourceEntries()
    {
        return new Vector(_map.values()).elements();
    }

    private final boolean _backedByDb;
    private int _maxSize = 0;
    private final LinkedHashMap _map;

    private static final long serialVersionUID = 7786341296180322710L;
}
