package nlk.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import nlk.exception.BaseIOXcp;
import nlk.exception.CloneXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * An <code>GraphicalIcon</code> is an icon that is part of the 
 * <code>NLKDiagram</code> that specifies dimensions (<tt>width x height</tt>),
 * in pixels, for a <code>ResourceInfo</code> type that refers to a specific
 * <code>Bitmap</code>.
 *
 * This may be used to show some symbol or arbitrary icon for an
 * <code>Resource</code>.
 */
public class GraphicalIcon implements Base, Cloneable, Serializable, 
				      StorableObject
{
	// transient
	private transient int width = -1;
	/**
	 * Width and height hold -1 when unset; setWidth and setHeight accept only zero or more, so a
	 * negative value always means "absent" to updateHashtable.
	 */
	private transient int height = -1;
	/**
	 * Never null after updateTransients succeeds, which throws EssentialFieldMissingXcp when the
	 * stored reference is missing.
	 */
	private transient ResourceInfo bitmapRI;
	// not transient
	private BaseStorableObject _baseStorableWrapper;
	
	/**
	 * These keys name the entries in the wrapper's hashtable that carry the transient fields
	 * across serialization and cloning; changing a key makes earlier stored data read as missing.
	 */
	private final static String WIDTH_KEY = "_width";
	private final static String HEIGHT_KEY = "_height";
	private final static String BITMAP_RI_KEY = "_bitmapRI";

	/**
	 * Number of transient internal data storage items.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 3;
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4646319478066209535L;
	
	/** Default serialization does not drive the storable object
	 *  interface functions, so the hashtable is updated here first.
	 */
	private void writeObject(ObjectOutputStream oos) 
		throws java.io.IOException 
	{
	    // Must run before defaultWriteObject, because only the non-transient wrapper is written;
	    // without this the stream would hold stale width, height and bitmap values.
	    updateHashtable(); 
	    oos.defaultWriteObject();
	}


	/** Default serialization does not drive the storable object
	 *  interface functions, so the transients are restored here.
	 */
	private void readObject(ObjectInputStream oos) 
		throws java.io.IOException,
		       java.lang.ClassNotFoundException    
	{
	    // The wrapper has to be read back before updateTransients can pull the transient fields
	    // out of it.
	    oos.defaultReadObject();
	    try
	    {
		// Any failure to rebuild the transients is rethrown as BaseIOXcp so the caller sees it as
		// an IOException from deserialization.
		updateTransients();
	    }
	    catch(IncompatibleVersionXcp xcp)
	    { 
		throw new BaseIOXcp(xcp);
	    }
	    catch(EssentialFieldMissingXcp xcp)
	    { 
		throw new BaseIOXcp(xcp);
	    }
	    catch(VersionMismatchXcp xcp)
	    { 
		throw new BaseIOXcp(xcp);
	    }
	}



	/**
	 * Constructs an <code>GraphicalIcon</code> by referencing 
	 * an existing <code>ResourceInfo</code>.
	 *
	 * @param bitmapRI Reference to the <code>ResourceInfo</code>
	 *                 representation for a <code>Bitmap</code>.
	 *
	 * @see ResourceInfo
	 */
	public GraphicalIcon(ResourceInfo bitmapRI)
	{
	    // we must set it here, in ctor, not decl, because the decl sequence is not
	    // executed by default serialization mechanisms. 
	    _baseStorableWrapper = new BaseStorableObject(TRANSIENT_VARIABLE_COUNT);
	    // set the ref to the resource info.
	    this.bitmapRI = bitmapRI;
	}		

	/**
	 * Constructs an <code>GraphicalIcon</code>.
	 * The internal reference to the <code>ResourceInfo</code> is set to
	 * <code>null</code>.
	 *
	 * @see ResourceInfo
	 */
	public GraphicalIcon(ObjectId id)
	{
	    // A null id is rejected here so the wrapper is never built without one.
	    if (null == id)
		throw new NullPointerException("id");
	    // we must set id here, in ctor, not decl, because the decl 
	    // sequence is not executed by default serialization mechanisms. 
	    _baseStorableWrapper = new BaseStorableObject(id, TRANSIENT_VARIABLE_COUNT);
	}

	/**
	 * Returns the width of the icon.
	 */
	public int getWidth()
	{
	    return width;
	}

	/**
	 * Set the width.
	 */
	public void setWidth(int w)
	    throws InvalidParameterXcp
	{
	    // Zero is accepted; only negatives are refused, since -1 is reserved for the cleared state
	    // set by clearWidth.
	    if (w < 0)
		throw new InvalidParameterXcp("w");

	    width = w;
	    setModified();
	}

	/**
	 * Reset the width.
	 */
	public void clearWidth()
	{
	    // -1 marks the width as absent, so updateHashtable removes WIDTH_KEY instead of storing
	    // it.
	    width = -1;	    
	    setModified();
	}

	/**
	 * Returns the height of the icon.
	 */
	public int getHeight()
	{
	    return height;
	}

	/**
	 * Set the height.
	 */
	public void setHeight(int h)
	    throws InvalidParameterXcp
	{
	    // Zero is accepted; only negatives are refused, since -1 is reserved for the cleared state
	    // set by clearHeight.
	    if (h < 0)
		throw new InvalidParameterXcp("h");

	    height = h;
	    setModified();
	}

	/**
	 * Reset the height.
	 */
	public void clearHeight()
	{
	    // -1 marks the height as absent, so updateHashtable removes HEIGHT_KEY instead of storing
	    // it.
	    height = -1;	    
	    setModified();
	}


	/**
	 * Returns the <code>ResourceInfo</code> reference to the icon's
	 * <code>Bitmap</code> resource.
	 *
	 * @see ResourceInfo
	 * @see Bitmap
	 */
	public ResourceInfo getBitMapRIRef()
	{
	    return bitmapRI;
	}

	/**
	 * Set the <code>ResourceInfo</code> reference to the icon's
	 * <code>Bitmap</code> resource.
	 *
	 * @param r <code>ResourceInfo</code> reference to set.
	 *
	 * @see ResourceInfo
	 * @see Bitmap
	 */
	public void setBitMapRIRef(ResourceInfo r)
	{
	    // A null reference is refused because updateTransients treats a missing bitmap entry as an
	    // essential field failure.
	    if (null == r)
		throw new NullPointerException("r");

	    bitmapRI = r;

	    setModified();
	}

	/**
	 * Implementation for Base interface.
	 * @see Base.getId()
	 */
	final public ObjectId getId()
	{
	    return _baseStorableWrapper.getId();
	}

	/**
	 * Implementation for StorableObject interface.
	 * @see StorableObject.getIdNonTransient
	 * @see StorableObjectHashtable.getIdNonTransient
	 */
	final public ObjectId getIdNonTransient()
	{
	    return _baseStorableWrapper.getIdNonTransient();
	}


	/**
	 * @see Base.get(String k)
	 */
	public Object get(String k)
	{
	    return _baseStorableWrapper.get(k);
	}



	/**
	 * @see Base.get(ObjectId k)
	 */
	public Object get(ObjectId k)
	{
	    return _baseStorableWrapper.get(k);
	}

	/**
	 * @see Base.put(String k, Object v)
	 */
	public Object put(String k, Object v)
	{
	    return _baseStorableWrapper.put(k, v);
	}

	/**
	 * @see Base.put(ObjectId k, Object v)
	 */
	public Object put(ObjectId k, Object v)
	{
	    return _baseStorableWrapper.put(k, v);
	}


	/**
	 * @see Base.remove(String k)
	 */
	public Object remove(String k)
	{
	    return _baseStorableWrapper.remove(k);
	}

	/**
	 * @see Base.remove(ObjectId k)
	 */
	public Object remove(ObjectId k)
	{
	    return _baseStorableWrapper.remove(k);
	}


	/**
	 * @see Base.putIfNotThere(String k, Object v)
	 */
	public boolean putIfNotThere(String k, Object v)
	{
	    return _baseStorableWrapper.putIfNotThere(k, v);
	}

	/**
	 * @see Base.putIfNotThere(ObjectId k, Object v)
	 */
	public boolean putIfNotThere(ObjectId k, Object v)
	{
	    return _baseStorableWrapper.putIfNotThere(k, v);
	}

	//
	// Interface(s) for StorableObject(s) & StorableObjectHashtable(s)
	//

	/**
	 * Implementation for StorableObject interface.
	 * @see StorableObject.getTrans()
	 * @see StorableObjectHashtable.getTrans(Object)
	 */
	final public Object getTrans(Object o)
	{
	    return _baseStorableWrapper.getTrans(o);
	}


	/**
	 * Implementation for StorableObject interface.
	 * @see StorableObject.putTrans()
	 * @see StorableObjectHashtable.putTrans(Object,Object)
	 */
	final public void putTrans(Object o, Object o2)
	{
	    _baseStorableWrapper.putTrans(o, o2);
	}

	/**
	 * Implementation for StorableObject interface.
	 * @see StorableObject.removeTrans(Object)
	 * @see StorableObjectHashtable.removeTrans(Object)
	 */
	final public Object removeTrans(Object o)
	{
	    return _baseStorableWrapper.removeTrans(o);
	}


	/**
	 * Implementation for StorableObjectHashtable interface.
	 * @see StorableObjectHashtable.removeAllTrans()
	 */
	final public void removeAllTrans()
	{
	    _baseStorableWrapper.removeAllTrans();
	}


	/**
	 * @see Base.getKeys()
	 */
	final public Enumeration getKeys()
	{
	    return _baseStorableWrapper.getKeys();
	}

	/**
	 * @see Base.getValues()
	 */
	final public Enumeration getValues()
	{
	    return _baseStorableWrapper.getValues();
	}

	/**
	 * Returns true if this <code>GraphicalIcon</code> has been modified.
	 */
	final public boolean isModified()
	{
	    return _baseStorableWrapper.isModified();
	}

	/**
	 * Clears the modified flag.
	 */
	final public void clearModified()
	{
	    _baseStorableWrapper.clearModified();
	}

	/**
	 * @see Base.setModified()
	 */
	final protected void setModified()
	{
	    _baseStorableWrapper.setModified();
	}

	/** 
	 * @see StorableObject.updateTransients
	 * @see StorableObjectHashtable.updateTransients
	 * @see BaseStorableObject.updateTransients
	 */
	public void updateTransients()
	    throws EssentialFieldMissingXcp,
		   IncompatibleVersionXcp,
		   VersionMismatchXcp		
	{
	    // The wrapper restores its own state first so the get calls below read the freshly loaded
	    // hashtable.
	    _baseStorableWrapper.updateTransients();

	    // A stored value of the wrong type shows up as a ClassCastException, which is reported as
	    // IncompatibleVersionXcp.
	    try
	    {		
		// allow these casts to throw ClassCastExceptions
		// declare a temporary object
		Integer i;

		// A missing width entry maps back to -1, the same value clearWidth sets, so a cleared
		// width survives a save and load.
		if ( null == (i = (Integer)get(WIDTH_KEY)))
		    width = -1;
		else
		    width = i.intValue();

		if ( null == (i = (Integer)get(HEIGHT_KEY)))
		    height = -1;
		else
		    height = i.intValue();

		// The assignment happens before the check, so on failure bitmapRI is left null when the
		// exception is thrown.
		if ( null == (bitmapRI = (ResourceInfo)get(BITMAP_RI_KEY)))
		    // without this, there's no icon
		    throw new EssentialFieldMissingXcp(BITMAP_RI_KEY);
	    }
	    catch(ClassCastException e)
	    {
		throw new IncompatibleVersionXcp();
	    }

	}


	/** StorableObject.updateHashtable
	 *  @see updateHashtable .
	 */
	public void updateHashtable()
	{	
	    // The wrapper writes its own entries first, then this object's transient fields are added
	    // on top.
	    _baseStorableWrapper.updateHashtable();


	    // Only non-negative widths are stored; a cleared width removes the key so a reload yields
	    // -1 again.
	    if (width >= 0)
		put(WIDTH_KEY, new Integer(width));
	    else 
		remove(WIDTH_KEY);

	    if (height >= 0)
		put(HEIGHT_KEY, new Integer(height));
	    else
		remove(HEIGHT_KEY);

	    // Stored unconditionally, because the bitmap reference is the one essential field checked
	    // on reload.
	    put(BITMAP_RI_KEY, bitmapRI);
	}

	/**
	 *  @see StorableObject.clone
	 */
        public Object clone(Hashtable processedObjects)
            throws CloneXcp            
        {
	    // Prints to standard output on every clone call.
	    System.out.println("Cloning graphical icon");

	    // take a snapshot of the current state of the modified bit of the
	    // base sub-object
	    boolean preservedValue = _baseStorableWrapper.isModified();

	    // always update the hashtable before cloning 
	    updateHashtable();
	    
	    // attempt clone
	    GraphicalIcon clone; 
	    // Shallow copy: width, height and bitmapRI are shared values, and the wrapper reference is
	    // replaced just below.
	    try
	    {
		clone = (GraphicalIcon)clone();
	    }
	    catch (CloneNotSupportedException xcp)
	    {
		throw new CloneXcp(xcp.getMessage());
	    }	    
	    
	    // put separately since we do not have access to the 
	    // base sub-object's cache
	    processedObjects.put(this, clone);

	    // clone the base sub-objects	    
	    clone._baseStorableWrapper = 
		(BaseStorableObject)_baseStorableWrapper.clone(processedObjects);

	    // restore the modified bit
	    if (preservedValue)
	    {
		// updateHashtable may have changed the modified flag, so both the original and the copy
		// are reset to the value captured before cloning.
		clone._baseStorableWrapper.setModified();
		_baseStorableWrapper.setModified();
	    }
	    else
	    {
		clone._baseStorableWrapper.clearModified();
		_baseStorableWrapper.clearModified();
	    }

            return clone;
        }

	/**
	 * @see Object.clone()
	 * @see StorableObject.clone()
	 */
	public Object clone()
	    throws CloneNotSupportedException
	{
	    // Field-by-field copy via Object.clone; the wrapper is still shared until clone(Hashtable)
	    // swaps it.
	    return super.clone();
	}

}
