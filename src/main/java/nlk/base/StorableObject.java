package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * An object that persists as an id plus a table of named values. The freezers walk getKeys()
 * and getValues() in step (the first key is the id key "_id" with the object's ObjectId as its
 * value), writing a StorableObject value as its id; the defrosters build the object through its
 * ObjectId constructor, put every stored value back under its key and call updateTransients()
 * so the object rebuilds its fields from the table. updateHashtable() is the opposite step,
 * called before saving so the table holds the current field values.
 */
public interface StorableObject
{
	/**
	 * The object's id as a field; getIdNonTransient gives the one kept in the table, which is what
	 * the freezers write.
	 */
	ObjectId getId();

	/** The id as stored in the table. */
	ObjectId getIdNonTransient();

	/**
	 * Stores a value; the id key sets the object's id.
	 * @return the previous value, or null
	 */
	Object put(String key, Object value);

	/**
	 * As put(String, Object), with an ObjectId as the key.
	 */
	Object put(ObjectId key, Object value);

	/** The stored keys, the id key first; same order as getValues(). */
	Enumeration getKeys();

	/** The stored values, the id first; same order as getKeys(). */
	Enumeration getValues();

	/** Rebuilds the object's fields from its table (after loading). */
	void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp;

	/** Brings the table up to date with the object's fields (before saving). */
	void updateHashtable();

	/** Whether the object changed since it was loaded or last saved. */
	boolean isModified();

	/**
	 * Marks the object unchanged, as after a save, so isModified reports false until its next
	 * change.
	 */
	void clearModified();

	/**
	 * Deep copy: stored StorableObjects are cloned too, each once; processedObjects maps the
	 * originals already copied in this pass to their copies.
	 */
	Object clone(Hashtable processedObjects) throws CloneXcp;
}
