package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.Cloner;

/**
 * The persistence base of the model. Everything an object stores lives in one table of named
 * values, its id included (under "_id"); subclasses keep fields for quick access, marked
 * transient, and copy them to the table in updateHashtable() and back in updateTransients().
 * A second table holds transient values that are never stored. The modified flag tells the
 * freezers which objects changed since they were loaded or saved.
 * <p>
 * A new object (no id given) gets a fresh id and starts modified; an object made with an id is
 * being loaded and starts unmodified.
 */
public class BaseStorableObject implements StorableObject, Base, Serializable, Cloneable
{
	public static final String ID_KEY = "_id";

	private static final int DEFAULT_HASHTABLE_SIZE = 5;

	/** Number of entries this class keeps in the table (the id). */
	private static final int VARIABLE_COUNT = 1;

	/** Stored values, the id included. */
	private Hashtable _hashtable;

	/** The id, kept in step with the "_id" entry. */
	private transient ObjectId _id;

	/** Values kept only in memory. */
	private transient Hashtable _transHashtable;

	private transient boolean _modified;

	/** The table is what this object carries (id form): writing it does not update it from the fields. */
	private transient boolean _tableOnly;

	public BaseStorableObject()
	{
		this(DEFAULT_HASHTABLE_SIZE);
	}

	/**
	 * A new object with a fresh id.
	 * @param subclassHashtableSize entries the subclasses expect to store
	 */
	public BaseStorableObject(int subclassHashtableSize)
	{
		this(new ObjectId(), subclassHashtableSize);
		// Set after this(...), which clears the flag, so that the freezers save a new object.
		_modified = true;
	}

	/**
	 * An object with a known id, as built when loading.
	 */
	public BaseStorableObject(ObjectId id)
	{
		this(id, DEFAULT_HASHTABLE_SIZE);
	}

	/**
	 * An object with a known id, as built when loading.
	 * @param subclassHashtableSize entries the subclasses expect to store
	 */
	public BaseStorableObject(ObjectId id, int subclassHashtableSize)
	{
		if (null == id)
			throw new NullPointerException("id");
		// The id takes one entry. max(1, ...) keeps a negative size from making Hashtable throw: 5
		// gives 6, and -4 gives 1.
		_hashtable = new Hashtable(Math.max(1, subclassHashtableSize + VARIABLE_COUNT));
		_id = id;
		_hashtable.put(ID_KEY, id);
		_modified = false;
	}

	//------------------------------------------------------------------ id

	public ObjectId getId()
	{
		return _id;
	}

	public final ObjectId getIdNonTransient()
	{
		return (ObjectId) _hashtable.get(ID_KEY);
	}

	/**
	 * Gives this object another id (a copy that must not clash with its original, a resource
	 * stored under a new id).
	 */
	public void setIdToNewId(ObjectId id)
	{
		if (null == id)
			throw new NullPointerException("id");
		_id = id;
		_hashtable.put(ID_KEY, id);
		setModified();
	}

	//------------------------------------------------------------------ stored values

	public Object get(String key)
	{
		return _hashtable.get(key);
	}

	public Object get(ObjectId key)
	{
		// ObjectId keys are stored under their string form, so get(id) and get(id.toString()) find
		// the same entry.
		return _hashtable.get(key.toString());
	}

	/**
	 * Stores value under key and flags the object modified. The id key sets the id (and must
	 * have an ObjectId); a null value removes the key.
	 * @return the previous value, or null
	 */
	public Object put(String key, Object value)
	{
		if (null == key)
			throw new NullPointerException("key");
		// "_id" in any case sets the id, but the id is stored under "_id". A value that is not an
		// ObjectId throws ClassCastException.
		if (ID_KEY.equalsIgnoreCase(key)) {
			if (null == value)
				throw new NullPointerException("value");
			ObjectId id = (ObjectId) value;
			Object old = _hashtable.put(ID_KEY, id);
			_id = id;
			// Putting the same id again leaves the flag alone. A first id (old is null) flags the
			// object modified.
			if (!id.equals(old))
				setModified();
			return old;
		}
		if (null == value)
			return remove(key);
		// Flags the object modified even when the value equals the one already stored.
		setModified();
		return _hashtable.put(key, value);
	}

	public Object put(ObjectId key, Object value)
	{
		return put(key.toString(), value);
	}

	/**
	 * Removes the value under key; the object is flagged modified when there was one. The id
	 * cannot be removed.
	 */
	public Object remove(String key)
	{
		if (null == key)
			throw new NullPointerException("key");
		// The id stays: "_id" in any case returns null and changes nothing.
		if (ID_KEY.equalsIgnoreCase(key))
			return null;
		Object old = _hashtable.remove(key);
		if (old != null)
			setModified();
		return old;
	}

	public Object remove(ObjectId key)
	{
		return remove(key.toString());
	}

	public boolean putIfNotThere(String key, Object value)
	{
		if (_hashtable.containsKey(key))
			return false;
		put(key, value);
		return true;
	}

	public boolean putIfNotThere(ObjectId key, Object value)
	{
		return putIfNotThere(key.toString(), value);
	}

	public boolean containsKey(String key)
	{
		return _hashtable.containsKey(key);
	}

	/**
	 * Stored keys, "_id" first, in the same order as getValues().
	 */
	public Enumeration getKeys()
	{
		Vector keys = new Vector(_hashtable.size());
		// Hashtable order is unspecified. Both methods walk the same table, so keys and values
		// line up as long as the table is not changed in between.
		keys.add(ID_KEY);
		for (Enumeration en = _hashtable.keys(); en.hasMoreElements();) {
			Object k = en.nextElement();
			if (!ID_KEY.equals(k))
				keys.add(k);
		}
		return keys.elements();
	}

	/**
	 * Stored values, the id first, in the same order as getKeys().
	 */
	public Enumeration getValues()
	{
		Vector values = new Vector(_hashtable.size());
		values.add(_hashtable.get(ID_KEY));
		for (Enumeration en = _hashtable.keys(); en.hasMoreElements();) {
			Object k = en.nextElement();
			if (!ID_KEY.equals(k))
				values.add(_hashtable.get(k));
		}
		return values.elements();
	}

	/**
	 * A copy of the stored table.
	 */
	public Hashtable cloneHashtable()
	{
		return (Hashtable) _hashtable.clone();
	}

	/**
	 * The keys this class and its subclasses store as their own fields; anything else in the
	 * table was added from outside. Subclasses add theirs to the Vector returned here.
	 */
	public Vector getDefaultKeys()
	{
		Vector v = new Vector();
		v.add(ID_KEY);
		return v;
	}

	/**
	 * The keys that make up the short description of an object, sent before the bulky values
	 * (thumbnails...); subclasses add theirs.
	 */
	public static Vector getPreThumbnailKeys()
	{
		Vector v = new Vector();
		v.add(ID_KEY);
		return v;
	}

	/**
	 * Removes every stored value except the id.
	 */
	public void removeAllData()
	{
		ObjectId id = (ObjectId) _hashtable.get(ID_KEY);
		// More than one entry means something besides the id is stored.
		boolean hadData = _hashtable.size() > 1;
		_hashtable.clear();
		_hashtable.put(ID_KEY, id);
		if (hadData)
			setModified();
	}

	//------------------------------------------------------------------ transient values

	public final Object getTrans(Object key)
	{
		if (_transHashtable == null)
			return null;
		return _transHashtable.get(key);
	}

	public final void putTrans(Object key, Object value)
	{
		// Made on first use. A null value removes the key, since Hashtable cannot hold null.
		if (_transHashtable == null)
			_transHashtable = new Hashtable(3);
		if (value == null)
			_transHashtable.remove(key);
		else
			_transHashtable.put(key, value);
	}

	public final Object removeTrans(Object key)
	{
		if (_transHashtable == null)
			return null;
		return _transHashtable.remove(key);
	}

	public final void removeAllTrans()
	{
		// Dropped rather than cleared; every accessor handles a null table.
		_transHashtable = null;
	}

	public final Enumeration getTransKeys()
	{
		if (_transHashtable == null)
			return new Hashtable().keys();
		return _transHashtable.keys();
	}

	//------------------------------------------------------------------ modified flag

	public boolean isModified()
	{
		return _modified;
	}

	protected void setModified()
	{
		_modified = true;
	}

	public void clearModified()
	{
		_modified = false;
	}

	//------------------------------------------------------------------ table <-> fields

	/**
	 * Takes the id from the table; subclasses then read their own fields from it.
	 * @throws EssentialFieldMissingXcp if the table has no id
	 */
	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		Object id = _hashtable.get(ID_KEY);
		if (null == id)
			throw new EssentialFieldMissingXcp(ID_KEY);
		try {
			// An id of another type means an incompatible version, not a missing field.
			_id = (ObjectId) id;
		}
		catch (ClassCastException e) {
			throw new IncompatibleVersionXcp("class cast exception:\n" + GenericXcp.getGenericStackTrace(e));
		}
	}

	/**
	 * Writes the id to the table; subclasses then write their own fields.
	 */
	public void updateHashtable()
	{
		if (_id != null)
			_hashtable.put(ID_KEY, _id);
	}

	//------------------------------------------------------------------ copies

	/**
	 * A shallow copy: its own tables holding the same values, the same id.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		BaseStorableObject copy = (BaseStorableObject) super.clone();
		// super.clone() shares the tables and copies _id and the flags. The tables are duplicated
		// so that puts on the copy leave the original alone.
		copy._hashtable = (Hashtable) _hashtable.clone();
		if (_transHashtable != null)
			copy._transHashtable = (Hashtable) _transHashtable.clone();
		return copy;
	}

	/**
	 * A deep copy with the same id: stored StorableObjects are cloned (each once in a pass,
	 * through processedObjects), other values are copied through their String constructor.
	 * The copy's fields are rebuilt from its copied table; both keep their modified flags.
	 */
	public Object clone(Hashtable processedObjects) throws CloneXcp
	{
		if (processedObjects == null)
			processedObjects = new Hashtable(5);
		else if (processedObjects.containsKey(this))
			return processedObjects.get(this);

		// updateHashtable() in registeredClone may flag this object modified, so the flag is put
		// back on both objects afterwards.
		boolean preservedValue = _modified;
		BaseStorableObject copy = registeredClone(processedObjects);

		Cloner.deepCopy(copy, processedObjects);
		// a value Cloner could not copy comes back null, which drops its key: keep the original
		for (Enumeration en = _hashtable.keys(); en.hasMoreElements();) {
			Object k = en.nextElement();
			if (!copy._hashtable.containsKey(k))
				copy._hashtable.put(k, _hashtable.get(k));
		}

		try {
			// Rebuilds the copy's fields from its copied table, so they refer to the copied values
			// and not to the original's.
			copy.updateTransients();
		}
		catch (Exception xcp) {
			throw new CloneXcp(xcp.getMessage());
		}

		copy._modified = preservedValue;
		_modified = preservedValue;
		return copy;
	}

	/** A clone of this object, its table brought up to date first, registered in processedObjects. */
	private BaseStorableObject registeredClone(Hashtable processedObjects) throws CloneXcp
	{
		// Subclass fields are transient, so the table is refreshed before it is copied.
		updateHashtable();
		BaseStorableObject copy;
		try {
			copy = (BaseStorableObject) clone();
		}
		catch (CloneNotSupportedException xcp) {
			throw new CloneXcp(xcp.getMessage());
		}
		// Registered before anything is copied further, so references back to this object resolve
		// to this copy.
		processedObjects.put(this, copy);
		return copy;
	}

	/**
	 * A copy for the cut/copy/paste buffers: its own tables holding the same values and a new
	 * id, so it can be pasted beside the original. Subclasses replace the values that must not
	 * be shared.
	 */
	public Object copyForGUICutCopyPaste(Hashtable processedObjects) throws CloneXcp
	{
		if (processedObjects == null)
			processedObjects = new Hashtable(5);
		else if (processedObjects.containsKey(this))
			return processedObjects.get(this);

		boolean preservedValue = _modified;
		BaseStorableObject copy = registeredClone(processedObjects);

		// A new id lets the pasted copy sit beside the original. The copy is flagged modified so
		// that it gets saved.
		ObjectId newId = new ObjectId();
		copy._id = newId;
		copy._hashtable.put(ID_KEY, newId);
		copy._modified = true;
		_modified = preservedValue;
		return copy;
	}

	/**
	 * A copy with the same id, made to travel without the object graph around it (to another
	 * client, into the history): subclasses replace their references to other objects in the
	 * copy's table by those objects' ids; ConvertIDsToRefs turns them back.
	 */
	public Object CloneConvertRefsToIDsAndAddToHT(Hashtable processedObjects) throws CloneXcp
	{
		if (processedObjects == null)
			processedObjects = new Hashtable(5);
		else if (processedObjects.containsKey(this))
			return processedObjects.get(this);

		boolean preservedValue = _modified;
		BaseStorableObject copy = registeredClone(processedObjects);
		// the copy's table, not its fields, is what it carries from here on (ids for references)
		copy._tableOnly = true;

		copy._modified = preservedValue;
		_modified = preservedValue;
		return copy;
	}

	/**
	 * Turns the ids left by CloneConvertRefsToIDsAndAddToHT back into references. At this level
	 * the object is registered as processed and its id taken from its table; subclasses resolve
	 * their own references through htIdToRef (id string to object).
	 */
	public void ConvertIDsToRefs(Hashtable htIdToRef, Vector processedObjects)
			throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		if (processedObjects != null) {
			// Vector.contains uses equals; each object is converted once per pass.
			if (processedObjects.contains(this))
				return;
			processedObjects.addElement(this);
		}
		Object id = _hashtable.get(ID_KEY);
		if (null == id)
			throw new EssentialFieldMissingXcp(ID_KEY);
		// An id that is not an ObjectId throws ClassCastException here; nothing in this method
		// catches it.
		_id = (ObjectId) id;
		// Back to field form, so the next write refreshes the table from the fields.
		_tableOnly = false;
	}

	//------------------------------------------------------------------ serialization

	/**
	 * Writes the table, brought up to date from the fields first.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The fields are transient: the table travels, so it is brought up to date first (a map
		// or resource info sent to a server, or serialized as a part, arrives whole). A copy in
		// the id form, or an object read in that form and not yet given its references back,
		// goes as its table is.
		if (!_tableOnly)
			updateHashtable();
		out.defaultWriteObject();
	}

	/**
	 * Reads the table and, once the whole graph has been read, lets the object rebuild its
	 * fields from it (the values it refers to are complete by then). The object comes back
	 * unmodified. An object written in the id form of CloneConvertRefsToIDsAndAddToHT holds ids
	 * where its fields want objects, so rebuilding may fail for it: it then keeps what it could
	 * rebuild and gets the rest from ConvertIDsToRefs, as its receiver calls it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		if (_hashtable == null)
			throw new InvalidObjectException("no table");
		_id = (ObjectId) _hashtable.get(ID_KEY);
		if (_id == null)
			throw new InvalidObjectException("no id");
		_modified = false;
		in.registerValidation(new ObjectInputValidation() {
			public void validateObject()
			{
				try {
					updateTransients();
				}
				catch (GenericXcp xcp) {
					// id form, or an older version the object has fixed up
					_tableOnly = true;
				}
				catch (RuntimeException xcp) {
					// id form: a field's value is an id
					_tableOnly = true;
				}
				// updateTransients may put values while fixing up an older version, which flags
				// the object. It still comes back unmodified.
				clearModified();
			}
		}, 0);
	}

	public String toString()
	{
		return getClass().getName() + ":" + _id;
	}

	// the serialization ID
	private static final long serialVersionUID = 1L;
}
