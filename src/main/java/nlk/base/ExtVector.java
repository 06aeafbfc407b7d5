package nlk.base;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.Cloner;
import nlk.util.VectorElementsEnumeration;
import nlk.util.VectorKeysEnumeration;

/**
* Class ExtVector
*
*/
public class ExtVector implements StorableObject,Serializable,Cloneable
{
	/* Constructors */

	/**
	* ExtVector constructor
	*
	*/
	public ExtVector()
	{
		// Each new vector gets a fresh ObjectId. The modified flag starts as true, so a new vector
		// is written on the first save.
		_v = new Vector();
		_id   = new ObjectId();
	}

	/**
	* ExtVector constructor
	*
	* @param initialCapacity
	*
	*/
	public ExtVector(int initialCapacity)
	{
		_v = new Vector(initialCapacity);
		_id = new ObjectId();
	}

	/**
	* ExtVector constructor
	*
	* @param id - ObjectId
	* This object cannot have a null id.
	* @exception NullPointerException - thrown if id is null
	*/
	public ExtVector(ObjectId id)
	{
		if(null == id) throw new NullPointerException("id");
		_v = new Vector();
		_id = id;
		// A vector built from an existing id is treated as already stored, so it is not written
		// until it changes.
		_modified = false;
	}

	/**
	* ExtVector constructor
	*
	* @param v
	*
	*/
	public ExtVector(Vector v)
	{
		this();
		for(int i=0;i<v.size();i++)
		{
			addElement((v.elementAt(i)));
		}
	}

	/* Methods */

	/**
	* @return a clone of Vector
	*
	*/
	public Vector getVector()
	{
		// Returns a shallow copy, so adding to or removing from the result does not affect this
		// vector.
		return (Vector) _v.clone();
	}

	/**
	* @return an array of all members in ExtVector
	*
	*/
	public Object[] toArray()
	{
		return _v.toArray();
	}

	/**
	* @param i
	* 
	* @return the i'th object in ExtVector
	*
	*/
	public Object elementAt(int i)
	{
		return _v.elementAt(i);
	}

	/**
	* @return the first object in ExtVector
	*
	*/
	public Object firstElement()
	{
		return _v.firstElement();
	}

	/**
	* @return the last object in ExtVector
	*
	*/
	public Object lastElement()
	{
		return _v.lastElement();
	}

	/**
	* @return an enumeration of all members in ExtVector
	*
	*/
	public Enumeration elements()
	{
		return _v.elements();
	}

	/**
	* @return a boolean of if a ExtVector is empty or not.
	*
	*/
	public boolean isEmpty()
	{
		return _v.isEmpty();
	}

	/**
	* @param o
	*
	* @return if the object exists in ExtVector
	*
	*/
	public boolean contains(Object o)
	{
		return _v.contains(o);
	}

	/**
	* @param elem
	* 
	* @return the index of object
	*
	*/
	public int indexOf(Object elem)
	{
		return _v.indexOf(elem);
	}

	/**
	* @param elem
	* @param index
	*
	* @return the index of object from a starting index
	*
	*/
	public int indexOf(Object elem, int index)
	{
		return _v.indexOf(elem,index);
	}

	/**
	* @param elem
	*
	* @return the most recent index of the object
	*
	*/
	public int lastIndexOf(Object elem)
	{
		return _v.lastIndexOf(elem);
	}

	/**
	* @param elem
	* @param index
	*
	* @return the index of the last index of the object.
	*
	*/
	public int lastIndexOf(Object elem, int index)
	{
		return _v.lastIndexOf(elem, index);
	}

	/**
	* @return size of the ExtVector
	*
	*/
	public int size()
	{
		return _v.size();
	}

	/**
	* @param element
	*
	*/
	public void addElement(Object element)
	{
		qualifyElement(element);
		_v.addElement(element);
		setModified();
	}

	/**
	* @param element
	* @param index a negative index is treated as 0
	*
	*/
	public void insertElementAt(Object element, int index)
	{
		qualifyElement(element);
		// A negative index is clamped to 0. An index above size() still throws from Vector.
		if (index < 0)
			index = 0;
		_v.insertElementAt(element, index);
		setModified();
	}

	/**
	* @param obj
	* @param index
	*
	*/
	public void setElementAt(Object obj, int index)
	{
		qualifyElement(obj);
		_v.setElementAt(obj, index);
		setModified();
	}

	/**
	* @param element
	*
	* @exception NullPointerException
	*
	*/
	public boolean removeElement(Object element)
	{
		if(null == element) throw new NullPointerException("element");
		if(_v.removeElement(element))
		{
			setModified();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	* Out of range indexes are ignored.
	*
	* @param index
	*
	*/
	public void removeElementAt(int index)
	{
		if (index >= 0 && index < _v.size())
		{
			_v.removeElementAt(index);
			setModified();
			return;
		}
	}

	public void removeAllElements()
	{
		_v.removeAllElements();
		setModified();
	}

	/**
	* @return the ObjectId of object
	*
	*/
	public ObjectId getId()
	{
		return _id;
	}

	public final ObjectId getIdNonTransient()
	{
		return _id;
	}

	/**
	* The index of element if preceded by "vec_"
	* The size of collection if the key is _size.
	* The id of collection if the key is _id.
	* @param key
	* @param value
	*
	* @exception NullPointerException if key is null
	* @exception IllegalArgumentException
	* Will be thrown if the key is not "vec_" followed by an index 0 or higher,
	* "_size" or "_id".
	*/
	public Object put(String key, Object value)
	{
		if(null == key) throw new NullPointerException("key");
		if(key.startsWith("vec_"))
		{
			String s = key.substring(4);
			// A non-numeric suffix throws NumberFormatException, and a negative one makes
			// setElementAt throw.
			int i = Integer.valueOf(s).intValue();
			if(i >= _v.size())
				_v.setSize(i+1);
			// Values set here bypass qualifyElement because they come from storage.
			_v.setElementAt(value,i);
		}
		else if(key.equalsIgnoreCase(ID_KEY))
		{
			_id = (ObjectId) value;
		}
		else if(key.equalsIgnoreCase("_size"))
		{
			int i = ((Integer) value).intValue();
			// "_size" only ever grows the vector and never truncates it.
			if(i > _v.size())
				_v.setSize(i);
		}
		else
		{
			throw new java.lang.IllegalArgumentException(
			  "key is " + key + " but should only be " + ID_KEY + ", _size, " +
			  "vec_0, vec_1, etc."
			);
		}
		// Any successful put marks the vector as modified, including when only the id is set.
		setModified();
		return null;
	}

	/**
	* @param key
	* @param value
	*
	*/
	public Object put(ObjectId key, Object value)
	{
		// Uses the id's string form as the key, so it goes through the same checks as the String
		// keys.
		return put(key.toString(),value);
	}

	/**
	* @param id
	* 
	* @return a boolean of if the id matches the id of an object
	*
	*/
	public boolean containsElementWithId(ObjectId id)
	{
		return getIndexOfElementWithId(id) != -1;
	}

	/**
	* @param id
	* 
	* @return a boolean of if an object has been removed
	*
	*/
	public boolean removeElementWithId(ObjectId id)
	{
		if(null == id) throw new NullPointerException("id");
		int i = getIndexOfElementWithId(id);
		if(i!=-1)
		{
			// The flag is set before the removal, and the removal cannot fail at this point
			// because the index was just found.
			setModified();
			_v.removeElementAt(i);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	* @param id
	*
	*/
	public StorableObject getElementWithId(ObjectId id)
	{
		int i = getIndexOfElementWithId(id);
		if(i==-1)
			return null;
		else
			return (StorableObject) this.elementAt(i);
	}

	/**
	* Will return -1 if there is no matching element in the Collection.
	* Will expect a valid ObjectID.
	* Will not validate id since failure means there is no matching element.
	* @param id The id to find, if null, -1 will be returned.
	*
	*/
	protected int getIndexOfElementWithId(ObjectId id)
	{
		if(id == null) return -1;
		int size = _v.size();
		Object obj = null;
		for (int i = 0; i < size; i++)
		{
			obj = _v.elementAt(i);
			// Only StorableObject elements can match an id. Null and plain elements are skipped.
			if( (null != obj) && (obj instanceof StorableObject) &&
			    (((StorableObject) obj).getId().equals(id)) )
			{
				return i;
			}
		}
		return -1; //no element found with this objectId
	}

	/**
	* @return an enumeration of the keys of all members in ExtVector
	*
	*/
	public Enumeration getKeys()
	{
		// The keys and values enumerations are walked in parallel by freezers, so they must stay
		// in the same order.
		return new VectorKeysEnumeration(_v,ID_KEY);
	}

	/**
	* @return an enumeration of the values of all members in ExtVector
	*
	*/
	public Enumeration getValues()
	{
		return new VectorElementsEnumeration(_v,_id);
	}

	/**
	* @exception IncompatibleVersionXcp
	* @exception EssentialFieldMissingXcp
	* @exception VersionMismatchXcp
	*
	*/
	public void updateTransients()
	throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		if(null==_id) throw new EssentialFieldMissingXcp("_id");
		if(null==_v) throw new EssentialFieldMissingXcp("_v");
	}

	public void updateHashtable()
	{ }

	/**
	* @return a boolean of if ExtVector is modified or not
	*
	*/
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

	/**
	* @param processedObjects
	* 
	* @return the clone of this ExtVector, reusing clones already in processedObjects
	* 
	* @exception CloneXcp
	*
	*/
	public Object clone(Hashtable processedObjects)
	throws CloneXcp
	{
		boolean preservedValue = _modified;
		ExtVector clone;
		try
		{
			// clone() already gives the copy a new id and its own shallow Vector, whose slots are
			// replaced below.
			clone = (ExtVector) clone();
		}
		catch(CloneNotSupportedException xcp)
		{
			throw new CloneXcp(xcp.getMessage());
		}
		processedObjects.put(this,clone);
		int numObjects = _v.size();
		for(int i=0;i<numObjects;i++)
		{
			Object object = _v.elementAt(i);
			Object clonedObject;
			if(object instanceof StorableObject)
			{
				StorableObject storableObject = (StorableObject) object;
				clonedObject = processedObjects.get(storableObject);
				if(clonedObject==null)
					clonedObject = storableObject.clone(processedObjects);
			}
			else if(object==null)
			{
				clonedObject = null;
			}
			else
			{
				// Elements that are not storable are copied with Cloner rather than shared.
				clonedObject = Cloner.getCopy(object);
			}
			clone._v.setElementAt(clonedObject,i);
		}
		// Cloning does not change this vector's modified flag, and the clone inherits the same
		// flag.
		clone._modified = preservedValue;
		_modified = preservedValue;
		return clone;
	}

	public Object clone()
	throws CloneNotSupportedException
	{
		ExtVector clone = (ExtVector) super.clone();
		// A clone is a distinct stored object, so it gets a new id rather than sharing this one.
		clone._id = new ObjectId();
		clone._v = (Vector) _v.clone();
		return clone;
	}

	/**
	* Makes sure element will be Storable.
	* If the element is an instance of StorableObject, this is quick.
	* Else, a String constructor will be checked for. Note there is no verification that the String constructor will
	* recreate the element.
	* If the element is not a StorableObject and there is no String constructor,
	* IllegalArgumentException will occur.
	* The _storableObjects hashtable is used to keep track of classes that were already qualified once.
	* @param element The element to qualify
	* @throws IllegalArgumentException when element is not an instance of StorableObject
	* and no String constructor can be found.
	*/
	public void qualifyElement(Object element)
	{
		if(null==element) return;
		Class elementClass = element.getClass();
		// Results are cached per class in a static table shared by all instances, so each class is
		// checked only once.
		if(null==_storableObjects.get(elementClass))
		{
			if( !(element instanceof StorableObject) )
			{
				Class stringClass = null;
				try
				{
					stringClass = Class.forName("java.lang.String");
				}
				catch(Exception xcp) {}
				Class classArray[] = new Class[1];
				classArray[0] = stringClass;

				try
				{
					// Only the existence of a public String constructor is checked; the
					// constructor is never called.
					elementClass.getConstructor(classArray);
				}
				catch(Exception xcp)
				{
					throw new java.lang.IllegalArgumentException(elementClass.getName());
				}
			}
			_storableObjects.put(elementClass,elementClass);
		}
	}

	public String toString()
	{
		return _v.toString();
	}

	protected ObjectId _id;
	private transient boolean _modified = true;
	private Vector _v;
	private static Hashtable _storableObjects = new Hashtable();
	protected static final String ID_KEY = "_id";
	private static final long serialVersionUID = -4400359234109520497L;
}
