package edu.cyverix.utils;

import java.io.Serializable;

/**
 * Settings of an application: values by key, read from and written to the application's
 * persistent store, plus transient values that live only in memory and take precedence.
 * Values stored encrypted (a String beginning with "encrypted_") are returned decrypted by get.
 */
public interface AppSettings
{
    /** Directory where the application keeps its own files (profile, caches, temporary files). */
    public String getWorkingDirectory();

    /** The value for key: transient first, then persistent; null when there is none. */
    public Object get(Object key);

    /** Stores value under key in the persistent store. */
    public void put(Object key, Serializable value);

    /** put(key, value) only when get(key) is null. */
    public void putDefault(Object key, Serializable value);

    /** Stores value under key in memory only. */
    public void putTransient(Object key, Serializable value);

    /** putTransient(key, value) only when get(key) is null. */
    public void putTransientDefault(Object key, Serializable value);

    /** Removes the transient value of key and returns it. */
    public Object removeTransient(Object key);

    /** Removes the persistent value of key and returns it. */
    public Object remove(Object key);

    /** Whether the value of key is stored encrypted. */
    public boolean isEncrypted(String key);

    /** Whether the value of key was already stored encrypted when the settings were read. */
    public boolean wasAlreadyEncrypted(String key);

    /** Stores the value of key encrypted if it is not yet. */
    public void ensureEncrypted(String key);
}
