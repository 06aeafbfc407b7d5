package nlk.base;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 *  Base class for resources. A Resource keeps a revision number and a
 *  reference to its ResourceInfo container, and can serialize itself
 *  to a byte array.
 */
public class Resource
    extends Entity
    implements Cloneable
{
    /**
     * Initial buffer size for serialization. The stream grows beyond it when needed, so this only
     * limits reallocation.
     */
    private static int BAOS_BLOCK_SIZE = 40960;

    /** Returns the serialized form as byte[], or null if serialization fails.
     */
    
    public byte[] getBytes()
    {
        // Every failure, including Errors, is printed and turned into a null return, so callers
        // must check for null.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(BAOS_BLOCK_SIZE);
            SerializingObjectFreezer sfreezer = new SerializingObjectFreezer(baos);
            sfreezer.saveObjectAsNew(this);
            return(baos.toByteArray());
        } // try
        catch (Throwable t) {
            t.printStackTrace();
            return (null);
        } // catch
    } // getBytes()
    
/**
 *  Creates a new Resource with the default revision number.
 *
 *  @param  subclassHashtableSize Number of String-Object registrations used by a 
 *          specialization of the Resource to store its data in the Hashtable.  
 *          This value is used to size the Hashtable to avoid expensive resizing 
 *          operations.
 */
    protected Resource (int subclassHashtableSize)
    {
        // Adds this class's own two entries to the subclass count so the hashtable is sized for
        // both.
        super(subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
        _revisionNumber = DEFAULT_REVISION_NUMBER;
    } // Resource(int) ...

/**
 *  Creates a new Resource with the indicated ObjectId.
 *
 *  @param  id      ObjectId to assign to this Resource.
 *
 *  @param  subclassHashtableSize Number of String-Object registrations used by a 
 *          specialization of the Resource to store its data in the Hashtable.  
 *          This value is used to size the Hashtable to avoid expensive resizing 
 *          operations.
 */
    protected Resource (ObjectId id, int subclassHashtableSize)
    {
        // Unlike the other constructors, this leaves the revision number null until
        // updateTransients loads it.
        super(id, subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
    } // Resource(ObjectId, int) ...

/**
 *  Creates a new Resource with the indicated revision number.
 *
 *  @param  revisionNumber  String containing the revision number of the 
 *          Resource.
 *
 *  @param  subclassHashtableSize Number of String-Object registrations 
 *          used by a specialization of the Resource to store its data in the 
 *          Hashtable.  This value is used to size the Hashtable to avoid
 *          expensive resizing operations.
 */
    protected Resource (String revisionNumber, int subclassHashtableSize)
    {
        super(subclassHashtableSize + TRANSIENT_VARIABLE_COUNT);
        if (null == revisionNumber)
            throw new NullPointerException("revisionNumber");
        _revisionNumber = revisionNumber;
    } // Resource(String, int) ...

/**
 *  Gets all the keys under which fields managed by this class in the
 *  Hashtable data store are stored.
 *
 *  @return     Vector containing all the String keys.
 */
    public Vector getDefaultKeys ()
    {
        Vector  v = super.getDefaultKeys();
    // add class-specific fields
        v.add(REVISION_NUMBER_KEY);
        v.add(RESOURCE_INFO_KEY);
        return v;
    } // getDefaultKeys() ...

/**
 *  Gets the current revision number.
 *
 *  @return     String containing the current revision number.
 */
    public String getRevisionNumber ()
    {
        return _revisionNumber;
    } // getRevisionNumber() ...

/** 
 *  Clears the data from the resource and clears the resource reference
 *  held by its ResourceInfo.
 */

    public void removeAllData ()
    {
        super.removeAllData ();
        // Breaks the back reference from the ResourceInfo so that it no longer points at this
        // emptied resource.
        if (_resourceInfo != null)
            _resourceInfo.clearResourceRef ();
    } // removeAllData()

/**
 *  Changes the current revision number.
 *
 *  @param  revisionNumber  String containing the revision number to
 *          use.
 */
    public void setRevisionNumber (String revisionNumber)
    {
        if (null == revisionNumber)
            throw new NullPointerException("revisionNumber");
        _revisionNumber = revisionNumber;
    // modified
        setModified();
    } // setRevisionNumber(String) ...

/**
 *  Removes any current revision number.
 */
    public void clearRevisionNumber ()
    {
        _revisionNumber = null;
    // modified
        setModified();
    } // clearRevisionNumber() ...

/**
 *  Get the ResourceInfo container object for this resource.
 */
    public ResourceInfo getResourceInfoRef ()
    {
        return _resourceInfo;
    } // getResourceInfoRef() ...

/**
 *  Sets the ResourceInfo container object for this resource.
 */
    public void setResourceInfoRef (ResourceInfo resourceInfo)
    {
        if (null == resourceInfo)
            throw new NullPointerException("resourceInfo");
        // Unlike setRevisionNumber, this does not call setModified, although updateHashtable does
        // persist the reference.
        _resourceInfo = resourceInfo;
    } // setResourceInfoRef (ResourceInfo) ...

/**
 *  For internal use only.
 */
    public void updateTransients ()
        throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
               VersionMismatchXcp
    {
        super.updateTransients();
        // Nothing in this method sets the flag, so VersionMismatchXcp is never thrown from here.
        boolean      versionMismatch = false;
    // update class-specific fields
        try {
            // Missing keys yield null fields; a value of the wrong type is reported as
            // IncompatibleVersionXcp.
            _revisionNumber = (String)get(REVISION_NUMBER_KEY);
            _resourceInfo = (ResourceInfo)get(RESOURCE_INFO_KEY);
        } // try ...
        catch (ClassCastException e) {
            throw new IncompatibleVersionXcp();
        } // catch ...
    // version mismatch?
        if (versionMismatch)
            throw new VersionMismatchXcp();
    } // updateTransients() ...

/**
 *  For internal use only.
 */
    public void updateHashtable ()
    {
        super.updateHashtable();
        // Null fields remove their keys, so cleared values do not come back from an older stored
        // entry.
        if (_revisionNumber != null)
            put(REVISION_NUMBER_KEY, _revisionNumber);
        else
            remove(REVISION_NUMBER_KEY);
        if (_resourceInfo != null)
            put(RESOURCE_INFO_KEY, _resourceInfo);
        else
            remove(RESOURCE_INFO_KEY);
    } // updateHashtable() ...

//////////////////////////////////////////////////////////////////////////////
//
//           Data Members
/////////////////////////////////
// transients
//
    protected transient String _revisionNumber;
    protected transient ResourceInfo _resourceInfo;
//
///////////////////////////////////
// persistents
//
    protected static final String REVISION_NUMBER_KEY = "_revisionNumber";
    protected static final String RESOURCE_INFO_KEY = "_resourceInfo";
//
///////////////////////////////////
//
    private static final String DEFAULT_REVISION_NUMBER = "1.0";
    /**
     *  Number of super-class transient variables in this class.
     */
    private static final int TRANSIENT_VARIABLE_COUNT   = 2;

    private static final long serialVersionUID = -6177189849671985344l;
} // Resource ...
