package nlk.base;

import java.util.Enumeration;

/**
 * Common face of the model's objects: an id, a table of stored values (what is saved) and a
 * table of transient values (kept only in memory).
 */
public interface Base
{
	ObjectId getId();

	Object get(String key);

	Object get(ObjectId key);

	Object put(String key, Object value);

	Object put(ObjectId key, Object value);

	Object remove(String key);

	Object remove(ObjectId key);

	/**
	 * Stores the value only if the key has none.
	 * @return true if the value was stored
	 */
	boolean putIfNotThere(String key, Object value);

	boolean putIfNotThere(ObjectId key, Object value);

	/**
	 * Transient values take any object as key and are never stored; the other get/put/remove
	 * methods work on stored values.
	 */
	Object getTrans(Object key);

	void putTrans(Object key, Object value);

	Object removeTrans(Object key);

	void removeAllTrans();

	Enumeration getKeys();

	Enumeration getValues();
}
