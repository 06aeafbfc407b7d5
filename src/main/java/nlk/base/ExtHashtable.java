package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.Cloner;
import nlk.util.HashtableElementsEnum;
import nlk.util.HashtableKeysEnum;

public class ExtHashtable implements StorableObject, Serializable, Cloneable 
{
	/**
	 * A new table gets a fresh ID and starts as modified, meaning not yet saved.
	 */
	protected ObjectId _id = new ObjectId();
	private transient boolean _modified = true;
	private Hashtable _container;
	private static final String ID_KEY = "_id";

	public ExtHashtable()
	{
		super();
		_container = new Hashtable();
	}

	public ExtHashtable( int initialCapacity )
	{
		super();
		_container = new Hashtable( initialCapacity );
	}

	public ExtHashtable( int initialCapacity, float loadFactor ) throws IllegalArgumentException
	{
		super();
		_container = new Hashtable( initialCapacity, loadFactor );
	}

	public ExtHashtable(ObjectId id)
	{
		super();
		if (null == id) {
			throw new NullPointerException("id");
			}
		_id = id;
		// A table built with an existing ID is treated as loaded, so it starts unmodified.
		_modified = false;
		_container = new Hashtable();
	}

	public ObjectId getId()
	{
		return _id;
	}

	public final ObjectId getIdNonTransient()
	{
		return _id;
	}

	public Object get( ObjectId key )
	{
		// Keys are always stored as strings, so an ObjectId and its text find the same entry.
		return _container.get( key.toString() );
	}

	public boolean equals( Object o )
	{
		if( o instanceof ExtHashtable ) {
			// Only the contents are compared; two tables with different IDs and the same entries
			// are equal.
			return _container.equals( ( (ExtHashtable) o )._container );
		}
		else {
			return false;
		}
	}

	public Object get( String key )
	{
		return _container.get( key );
	}

	public Object put( String key, Object value )
	{
		// If this is the id
		if( key.equalsIgnoreCase( ID_KEY ) ) {
			// Verify
			if( null == value ) {
				// The ID key, matched without regard to case, sets the ID instead of adding an
				// entry and does not set the modified flag.
				throw new NullPointerException( "value" );
			}

			// set/reset it
			_id = (ObjectId) value;
			return null;
		}
		else {
			// Flag ourself as modified
			setModified();
			return _container.put( key, value );
		}
	}

	public Object put( ObjectId key, Object value )
	{
		return put( key.toString(), value );
	}

	public boolean containsKey( Object key )
	{
		// The key is converted to its string form, the same as in put.
		return _container.containsKey( key.toString() );
	}

	public Object remove( Object key )
	{
		// Flag ourself as modified
		setModified();

		// The table is flagged as modified even when the key is absent.
		return _container.remove( key.toString() );
	}

	public Enumeration elements()
	{
		return _container.elements();
	}

	public boolean contains( Object value )
	{
		return _container.contains( value );
	}

	public int size()
	{
		return _container.size();
	}

	public boolean isEmpty()
	{
		return _container.isEmpty();
	}

	public Enumeration keys()
	{
		return _container.keys();
	}

	public void clear()
	{
		// Flag ourself as modified
		setModified();
		_container.clear();
	}

	/**
	 * Get Enumeration of the Keys of Hashtable excluding the ID key.
	 *
	 * @see StorableObject
	 * @return an enumeration of keys
	 */
	public Enumeration getKeys()
	{
		return new HashtableKeysEnum( _container, ID_KEY );
	}

	/**
	 * Get Enumeration of the Values of Hashtable excluding the ID.
	 *
	 * @see StorableObject
	 * @return an enumeration of values
	 */
	public Enumeration getValues()
	{
		return new HashtableElementsEnum( _container, _id );
	}

	/**
	 * updateTransients to this object (for default loading).
	 *
	 * <UL>
	 * <LI> verifies that _id and the container are set
	 * </UL>
	 *
	 * @throws EssentialFieldMissingXcp  if _id or the container is missing
	 */
	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		if( null == _id ) {
			throw new EssentialFieldMissingXcp( "_id" );
		}

		if( null == _container ) {
			throw new EssentialFieldMissingXcp( "_container" );
		}
	}

	/**
	 * Update the hashable with values of the transients.
	 */
	public void updateHashtable()
	{
	}

	public boolean isModified()
	{
		return _modified;
	}

	/**
	 * Flag this object as having been modified since the last save.
	 */
	protected void setModified()
	{
		_modified = true;
	}

	/**
	 * Clear the modified flag.
	 */
	public void clearModified()
	{
		_modified = false;
	}

	/**
	 * Make a deepcopy of this ExtHashtable.
	 *
	 * This method also copies all values in the hashtable and
	 * calls clone() on any StorableObjects in the hashtable.
	 *
	 * @param processedObjects a hashtable of processed objects
	 * @return the new copy of the object
	 * @throws CloneXcp if the clone method on this or any other class fails
	 */
	public Object clone( Hashtable processedObjects ) throws CloneXcp
	{
		// Putting the copied values below sets the modified flag, so the flag is saved here and
		// restored afterwards.
		boolean saveModified = this._modified;

		// clone this object
		ExtHashtable copy;

		try {
			copy = (ExtHashtable) this.clone();
		} catch( java.lang.CloneNotSupportedException xcp ) {
			throw new CloneXcp( xcp.getMessage() );
		}
		// add this cloned object to the hashtable
		processedObjects.put( this, copy );
		// clone each value
		Enumeration enumKeys = this.keys();
		String key;
		Object objValue;
		Object cloneValue;
		while( enumKeys.hasMoreElements() ) {
			key = (String) enumKeys.nextElement();
			objValue = copy.get( key );
			cloneValue = null;
			if( objValue instanceof StorableObject ) {
				// A value already copied in this pass is reused, so shared values stay shared in
				// the copy.
				cloneValue = processedObjects.get( objValue );
				if( cloneValue == null ) {
					cloneValue = ( (StorableObject) objValue ).clone( processedObjects );
				}
			}
			else {
				// Values that are not StorableObjects are copied through Cloner.
				cloneValue = Cloner.getCopy( objValue );
			}
			copy.put( key, cloneValue );
		}
		copy._modified = saveModified;
		this._modified = saveModified;
		// return the clone to the caller
		return copy;
	}

	/**
	 * Implement the inherited clone() so deepcopy can call it.
	 *
	 * The majority of the work is done here so that deeper class implementations of clone
	 * can re-use this method to perform their work.
	 *
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws java.lang.CloneNotSupportedException
	{

		// Clone base class attributes
		ExtHashtable clone = (ExtHashtable) super.clone();

		// New ID
		clone._id = new ObjectId();

		// clone the hashtable
		clone._container = (Hashtable) _container.clone();

		return clone;
	}

	public String toString()
	{
		return _container.toString();
	}

	// the serialization ID
	private static final long serialVersionUID = 3904585346111338484L;
}
