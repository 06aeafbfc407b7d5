package edu.cyverix.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most a given number of objects by key. When a new object would exceed the size, the
 * least recently used one (added or got longest ago) is dropped. Safe for use by several threads.
 */
public class Cache
{
    public Cache(int size)
    {
        if (size < 1)
            throw new IllegalArgumentException("size < 1");
        _size = size;
        // The third argument, true, orders entries by access, so get moves an entry to the newest
        // end and removeEldestEntry drops the least recently used after each put. The initial
        // capacity is capped at 1024 so that a large size allocates nothing up front.
        _map = new LinkedHashMap<Object, Object>(Math.min(size, 1024), 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > _size;
            }
        };
    }

    /** Stores obj under key, replacing any object stored under it. */
    public synchronized void addObject(Object key, Object obj)
    {
        _map.put(key, obj);
    }

    /** The object stored under key, or null when none is (or it was dropped). */
    public synchronized Object getObject(Object key)
    {
        return _map.get(key);
    }

    /** Removes and returns the object stored under key, or null. */
    public synchronized Object removeObject(Object key)
    {
        return _map.remove(key);
    }

    private final int _size;
    private final LinkedHashMap<Object, Object> _map;
}
