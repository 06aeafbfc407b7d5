package nlk.base;

import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/*******************************************************************************
* This class is the entity represented by a GraphicalResourceLink.
* Each instance of this class holds a link to a resource, given by a
* ResourceReference and optionally by a URL string.
* 
* The resource is identified as follows :<br>
* &nbsp;&nbsp;server identifier -  where this resource came from,<br>
* &nbsp;&nbsp;parent folder identifier - the immediate parent directory to   this
* resource found in persistence,<br>&nbsp;&nbsp;file identifier - extended  persistent
* storage identifier for this resource.<br><br>
* 
* Because of this approach, the server id, folder id, and resource id are stored in 
* an object of ResourceReference class.
*******************************************************************************/
public class ResourceLink extends Entity implements Cloneable{

	/**
	* The parent ResourceGroup.
	*/
	protected transient ResourceGroup _resourceGroup;
	/**
	* The label for this Entity, used as the resource name.
	*/
	protected transient String _label;
	/**
	* The description for this Entity
	*/
	protected transient String _description;
	/**
	* Reference to the Resource
	*/
	protected transient ResourceReference _resourceReference;
	/**
	 * Derived copies of resource details kept alongside the reference; all are optional and
	 * cleared independently of _resourceReference.
	 */
	protected transient String _cachedResourceName;
	protected transient MIMEType _cachedResourceMIMEType;
	protected transient ExtVector _cachedPathToResource;
	protected transient String _urlString;

	// Keys
	//
	protected static final String RESOURCEGROUP_KEY = "_resourceGroup";
	protected static final String RESOURCE_REFERENCE_KEY = "_resourceRef";

	protected static final String LABEL_KEY = "_resourceName";
	protected static final String DESCRIPTION_KEY = "_resourceDescription";

	protected static final String CACHED_RESOURCE_NAME_KEY = "_cachedResourceName";
	protected static final String CACHED_RESOURCE_MIMETYPE_KEY = "_cachedResourceMIMEType";
	protected static final String CACHED_PATH_TO_RESOURCE_KEY = "_cachedPathToResource";
	protected static final String URL_STRING_KEY = "_urlString";
	public static final String POSITIONAL_CLUE_KEY = "_positionalClue";

	// transients
	private static final int TRANSIENT_VARIABLE_COUNT = 9;
	static final private long serialVersionUID = 3710965634277171730L;

	/**
	* Default constructor for ResourceLink class.
	*/
	public ResourceLink() {
		// Nine transient fields are mirrored into the base hashtable, and this count matches the
		// nine keys added in getDefaultKeys.
		super( TRANSIENT_VARIABLE_COUNT );
	}

	/**
	* another constructor, receives ObjectId of the object to be created
	* Fully constructed Objects.
	* @param id ObjectId associated with this ResourceLink
	*/
	public ResourceLink( ObjectId id ) {
		super( id, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	* another constructor, for the case where we don't have parent established
	* yet.
	* @param label A label for the Entity
	* @param description The description for the Entity
	* @throws NullPointerException if any of the parameters is null
	*/
	public ResourceLink( ResourceReference resourceReference, String label, String description, String cachedResourceName, MIMEType cachedResourceMIMEType, Vector cachedPathToResource ) {
		super( TRANSIENT_VARIABLE_COUNT );
		if ( null == resourceReference )
			throw new NullPointerException( "resourceReference" );
		if ( null == label )
			throw new NullPointerException( "label" );
		if ( null == description )
			throw new NullPointerException( "description" );
		if ( null == cachedResourceName )
			throw new NullPointerException( "cachedResourceName" );
		if ( null == cachedResourceMIMEType )
			throw new NullPointerException( "cachedResourceMIMEType" );
		if ( null == cachedPathToResource )
			throw new NullPointerException( "cachedPathToResource" );

		// All six arguments are checked before any field is assigned, so a NullPointerException
		// leaves no field partly set.
		_resourceReference = resourceReference;
		_label = label;
		_description = description;
		_cachedResourceName = cachedResourceName;
		_cachedResourceMIMEType = cachedResourceMIMEType;
		// The setter copies the caller's Vector into an ExtVector, so later changes to the
		// argument do not reach this link; it also marks the link modified.
		setCachedPathToResource( cachedPathToResource );
	}

	// Determine the keys necessary to build an object. This method is used
	// to fill the contents of the object from persistence.
	//
	/**
	* returns a Vector with all keys for this class of objects
	* Expecting keys when we're reading a stream or buffer point and may want to determine what objects of 
	* types may be in that buffer or stream. 
	* @return a Vector with all keys for this class of objects.
	*/
	public Vector getDefaultKeys() {
		// Keys are appended after the base class keys; POSITIONAL_CLUE_KEY is listed here although
		// this class keeps no field for it.
		Vector v = super.getDefaultKeys();
		v.add( RESOURCEGROUP_KEY );
		v.add( RESOURCE_REFERENCE_KEY );
		v.add( LABEL_KEY );
		v.add( DESCRIPTION_KEY );
		v.add( CACHED_RESOURCE_NAME_KEY );
		v.add( CACHED_RESOURCE_MIMETYPE_KEY );
		v.add( CACHED_PATH_TO_RESOURCE_KEY );
		v.add( POSITIONAL_CLUE_KEY );
		v.add( URL_STRING_KEY );
		return v;
	}

// Property access methods for resource link

	/**
	* Get the parent ResourceGroup reference.  This method does not change the "modified" status of this entity
	* @return the parent ResourceGroup reference
	*/
	public ResourceGroup getResourceGroupRef() {
		return _resourceGroup;
	}
	/**
	* Set the parent ResourceGroup.
	* @param rg the parent ResourceGroup
	* @throws NullPointerException if rg is null
	*/
	public void setResourceGroupRef( ResourceGroup rg ) {
		if ( null == rg )
			throw new NullPointerException( "rg" );
		_resourceGroup = rg;
		// Every setter and clear method marks the entity modified, even when the new value equals
		// the old one.
		setModified();
	}
	public ResourceReference getResourceReferenceRef() {
		return _resourceReference;
	}

	public void setResourceReferenceRef( ResourceReference rr ) {
		if ( null == rr )
			throw new NullPointerException( "rr" );

		_resourceReference = rr;

		setModified();
	}

	/**
	/* Clears the ResourceReference resourceRef
	*/
	public void clearResourceReference() {
		// After this call the persisted form drops RESOURCE_REFERENCE_KEY, because updateHashtable
		// removes keys whose field is null.
		_resourceReference = null;
		setModified();
	}

	/**
	* Get the name of the object reference by this object.
	* @return String of name of object reference by this ResourceLink
	*/
	public String getResourceName() {
		return _label;
	}
	/**
	* Set the name of the Resource represented by this ResourceLink.
	* @param label The String representing a name of Resource referenced.
	* @throws NullPointerException if label parameter passed as null
	*/
	public void setResourceName( String label ) {
		if ( null == label )
			throw new NullPointerException( "label" );
		_label = label;
		setModified();
	}
	/**
	/* Clears the resourceName
	*/
	public void clearResourceName() {
		_label = null;
		setModified();
	}
	/**
	* Get the description of the object represented by this ResourceLink.
	* @return String describing the object represented by this ResourceLink.
	*/
	public String getResourceDescription() {
		return _description;
	}

	/**
	* Set the description for this ResourceLink.
	* @param description The String describing the Resource represented by this ResourceLink.
	* @throws NullPointerException if description parameter passed as null
	*/
	public void setResourceDescription( String description ) {
		if ( null == description )
			throw new NullPointerException( "description" );
		_description = description;
		setModified();
	}

	/**
	/* Clears the resourceDescription
	*/
	public void clearResourceDescription() {
		_description = null;
		setModified();
	}

	/**
	/* Returns  a reference for the Cached ResourceName _cachedResourceName
	/*  Ownership of the returned String is transferred to the client
	*/
	public String getCachedResourceName() {
		return _cachedResourceName;
	}

	/**
	/* Sets the Cached ResourceName to the parameter value
	/* Value for ownership of the ResourceName for this object is transferred as well.
	/* @param name The new cached ResourceName.
	*/
	public void setCachedResourceName( String name ) {

		// Unlike the constructor, this setter accepts null, which has the same effect as
		// clearCachedResourceName.
		_cachedResourceName = name;

		setModified();
	}

	/**
	/* Clears the Cached ResourceName.
	*/
	public void clearCachedResourceName() {
		_cachedResourceName = null;
		setModified();
	}

	/**
	/* Returns  a reference for the Cached ResourceMIMEType _cachedResourceMIMEType
	/*	Ownership of the returned object is transferred to the client
	*/
	public MIMEType getCachedResourceMIMEType() {
		return _cachedResourceMIMEType;
	}

	/**
	/* Sets the Cached ResourceMIMEType to the parameter value
	/* Value for ownership of the ResourceMIMEType for this object is transferred as well.
	/* @param cachedResourceMIMEType The new cached ResourceMIMEType
	*/
	public void setCachedResourceMIMEType( MIMEType cachedResourceMIMEType ) {

		_cachedResourceMIMEType = cachedResourceMIMEType;

		setModified();
	}


	/**
	/* Clears the cachedResourceMIMEType.
	*/
	public void clearCachedResourceMIMEType() {
		_cachedResourceMIMEType = null;
		setModified();
	}
	/**
	/* Returns  a the Cached ResourcePath _cachedPathToResource
	/*	Ownership of the returned Vector is transferred to the client.
	/* 	This method returns a new Vector holding the same elements.
	/* @return cached ResourcePath
	*/
	public Vector getCachedPathToResource() {
		if ( _cachedPathToResource == null )
			return null;
		else {
			// A fresh Vector is returned each time, so callers can change it without touching the
			// cached path; the elements themselves are shared.
			Vector cachedPathToResource = new Vector(_cachedPathToResource.size());

			for ( int i = 0; i < _cachedPathToResource.size(); i++ ) {
				cachedPathToResource.addElement(_cachedPathToResource.elementAt(i));
			}

			return cachedPathToResource;
		}
	}

	/**
	/* Sets the  cachedPathToResource  to the parameter value.
	/* Value for ownership of the ResourceLevel for this object is transfered as well.
	* This method stores a different representation of Vector passed in.
	/* The elements are copied into a new ExtVector.
	/* @param cachedPathToResource The new path to resource
	*/
	public void setCachedPathToResource( Vector cachedPathToResource ) {

		// A null argument throws NullPointerException here, before any field changes; use
		// clearCachedPathToResource to remove the path.
		_cachedPathToResource = new ExtVector( cachedPathToResource.size() );

		for ( int i = 0; i < cachedPathToResource.size(); i++ ) {
			_cachedPathToResource.addElement( cachedPathToResource.elementAt( i ) );
		}

		setModified();
	}

	/**
	/* Clears the cachedPathToResource
	*/
	public void clearCachedPathToResource() {
		_cachedPathToResource = null;
		setModified();
	}
	/**
	/* Returns  a reference for the URL _urlString
	/*  Ownership of the returned String is transferred to the client
	*/
	public String getURLString() {
		return _urlString;
	}

	/**
	/* Sets the URLString to the parameter value
	/* Value for ownership of the URLString for this object is transferred as well.
	/* @param urlString The new URL
	*/
	public void setURLString( String urlString ) {
		_urlString = urlString;
		setModified();
	}

	/**
	/* Clears the URL.
	*/
	public void clearURLString() {
		_urlString = null;
		setModified();
	}
	/**
	* This method adds a GraphicalEntity to this resource link.<br>
	* The GraphicalEntity must be a GraphicalResourceLink that either references this
	* Entity or no resource link at all.<br>
	* @param gc The GraphicalContainer associated with GraphicalEntity ge.
	* @param ge The GraphicalEntity to be added to this resource link
	* @exception DuplicateElementXcp if GraphicalEntity passed in already associated with this Entity.
	* @throws IllegalArgumentException when:<br>
	* 1) supplied GraphicalEntity represents a resource link other than this one.<br>
	* 2) supplied GraphicalEntity is not a GraphicalResourceLink.<br>
	*/
	public void addGraphicalRepRef( GraphicalContainer gc, GraphicalEntity ge ) throws DuplicateElementXcp {
		// Double check that this graphical representation applies to me
		if ( ge instanceof GraphicalResourceLink ) {
			ResourceLink rl = ((GraphicalResourceLink)ge).getResourceLinkRef();
			// A GraphicalResourceLink that references no link yet is accepted, and so is a null
			// ge; only a link with a different id is rejected.
			if ( rl != null && ! getId().equals( rl.getId() ) ) {
				throw new IllegalArgumentException( "ge represents a resource link other than this one" );
			}
		}
		else if ( ge != null ) {
			throw new IllegalArgumentException( "ge not a GraphicalResourceLink" );
		}
		super.protectedAddGraphicalRepRef( gc, ge );
	}

	/**
	* This method updates all the transient variables with their persistent counterparts
	* This method should be called whenever the object has been loaded from persistent storage.
	* @throws IncompatibleVersionXcp - The version of this class being loaded is incompatible with a previous version 
	* of this class.
	* @throws EssentialFieldMissingXcp - A field in the persistent store which is essential to the object could 
	* not be found.  
	* @throws VersionMismatchXcp - The serial version field in the persistent store does not match with the current version.
	* 
	*/
	public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
		try {
			// The base fields are restored first, then each transient is read back from the
			// hashtable under the same key updateHashtable wrote it to.
			super.updateTransients();

			_resourceGroup = (ResourceGroup) get( RESOURCEGROUP_KEY );

			_label = (String) get( LABEL_KEY );
			_description = (String) get( DESCRIPTION_KEY );
			_resourceReference = (ResourceReference) get( RESOURCE_REFERENCE_KEY );

			_cachedResourceName = (String) get( CACHED_RESOURCE_NAME_KEY );
			_cachedResourceMIMEType = (MIMEType) get( CACHED_RESOURCE_MIMETYPE_KEY );
			// The cast requires the stored path to be an ExtVector, which is the type
			// setCachedPathToResource always stores.
			_cachedPathToResource = (ExtVector) get( CACHED_PATH_TO_RESOURCE_KEY );
			_urlString = (String) get( URL_STRING_KEY );
		} catch (ClassCastException e) {
			// A stored value of the wrong type is treated as data from an incompatible class
			// version, not as a programming error.
			throw new IncompatibleVersionXcp();
		}
	}

	/**
	 * Writes each non-null transient under its key and removes the key when the field is null, so
	 * stale values never survive a clear.
	 */
	public void updateHashtable() {
		super.updateHashtable();

		if ( _resourceGroup != null ) {
			put( RESOURCEGROUP_KEY, _resourceGroup );
		}
		else {
			remove( RESOURCEGROUP_KEY );
		}

		if ( _resourceReference != null ) {
			put( RESOURCE_REFERENCE_KEY, _resourceReference );
		}
		else {
			remove( RESOURCE_REFERENCE_KEY );
		}

		if ( _label != null ) {
			put( LABEL_KEY, _label );
		}
		else {
			remove( LABEL_KEY );
		}

		if ( _description != null ) {
			put( DESCRIPTION_KEY, _description );
		}
		else {
			remove( DESCRIPTION_KEY );
		}

		if ( _cachedResourceName != null ) {
			put( CACHED_RESOURCE_NAME_KEY, _cachedResourceName );
		}
		else {
			remove( CACHED_RESOURCE_NAME_KEY );
		}

		if ( _cachedResourceMIMEType != null ) {
			put( CACHED_RESOURCE_MIMETYPE_KEY, _cachedResourceMIMEType );
		}
		else {
			remove( CACHED_RESOURCE_MIMETYPE_KEY );
		}

		if ( _cachedPathToResource != null ) {
			put( CACHED_PATH_TO_RESOURCE_KEY, _cachedPathToResource );
		}
		else {
			remove( CACHED_PATH_TO_RESOURCE_KEY );
		}

		if ( _urlString != null ) {
			put( URL_STRING_KEY, _urlString );
		}
		else {
			remove( URL_STRING_KEY );
		}
	}

	/*****************************************************************************
	* Method overridden from base to clone objects appropriately for a cut copy paste 
	* operation.  The resource reference is copied; the parent ResourceGroup is taken
	* from the hashtable of already processed objects.
	* @param processedObjects This hashtable contains objects and their clones added 
	* to this container thru a GUI cut copy paste operation.
	* @return Cloned object.
	* @throws CloneXcp Error occured during the cloning process.
	******************************************************************************/
	public Object copyForGUICutCopyPaste( java.util.Hashtable processedObjects ) throws nlk.exception.CloneXcp {

		if ( processedObjects == null )
			processedObjects = new Hashtable( 7 );

		// Returning the clone already recorded keeps objects shared in the copied graph shared in
		// the copy, and stops cycles from recursing forever.
		if ( processedObjects.containsKey( this ) )
			return processedObjects.get( this );

		ResourceLink copy = (ResourceLink)super.copyForGUICutCopyPaste( processedObjects );

		ResourceReference rr = _resourceReference;
		if ( rr != null ) {
			try {
				// Building the copy from toString gives it its own ResourceReference, so changing
				// the copy's reference cannot affect the original.
				copy._resourceReference = new ResourceReference( _resourceReference.toString() );
			} catch ( Exception xcp ) {
				throw new CloneXcp(xcp.getMessage());
			}
		}

		if ( _resourceGroup != null ) {
			// The clone of the parent is used only when that parent was copied earlier in this
			// operation; otherwise the copy's group becomes null.
			copy._resourceGroup = (ResourceGroup)processedObjects.get( _resourceGroup );
			System.out.println("***>>> ResourceLink.CopyGUI resGrpRef = " + (copy._resourceGroup == null ? "null" : "valid"));
		}

		// The hashtable is refreshed last, after the transients are fixed, so it holds the copied
		// reference and the remapped parent.
		copy.updateHashtable();

		return copy;
	}

	/***************************************************************************
	* During the first pass in cut copy paste, generate a clone and convert all references to ids.
	* If a clone of the parent ResourceGroup is present in the hashtable then it is put, else the id
	* of the original ResourceGroup is put. The ids are resolved in the second pass.
	* @param processedObjects This hashtable contains objects and their clones added to this container
	* @return Cloned object.
	* @throws CloneXcp Error occured during the cloning process.
	***************************************************************************/
	public Object CloneConvertRefsToIDsAndAddToHT( Hashtable processedObjects ) throws CloneXcp {

		if ( processedObjects == null )
			processedObjects = new Hashtable( 7 );

		if ( processedObjects.containsKey( this ) )
			return processedObjects.get( this );

		ResourceLink copy = (ResourceLink)super.CloneConvertRefsToIDsAndAddToHT( processedObjects );

		try {
			// Unlike copyForGUICutCopyPaste there is no null check; a link without a resource
			// reference throws NullPointerException here, which the catch wraps as CloneXcp.
			copy._resourceReference = new ResourceReference( _resourceReference.toString() );
		} catch ( Exception xcp ) {
			throw new CloneXcp(xcp.getMessage());
		}

		// The group is cleared before updateHashtable so the cloned entry is removed; the correct
		// value is written just below.
		copy._resourceGroup = null;

		copy.updateHashtable();
		if ( _resourceGroup != null ) {
			copy._resourceGroup = (ResourceGroup)processedObjects.get( _resourceGroup );
			if ( copy._resourceGroup == null ) {
				// When the parent was not cloned its id string is stored in place of the object,
				// and ConvertIDsToRefs resolves it in the second pass.
				copy.put( RESOURCEGROUP_KEY, _resourceGroup.getId().toString() );
			}
			else {
				copy.put( RESOURCEGROUP_KEY, copy._resourceGroup );
			}
		}

		return copy;
	}

	/**
	/* During the second pass of cut copy paste, for every persistent object, fix all the Id references and convert them to object references
	* @param htIdToRef Hashtable mapping ids to object references.
	* @param processedObjects Vector that maintains list of objects already worked on.
	*/
	public void ConvertIDsToRefs( Hashtable htIdToRef, Vector processedObjects ) throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

		if ( processedObjects == null )
			processedObjects = new Vector( 11 );

		// Each object is converted only once per pass; this check also ends recursion through
		// cyclic references.
		if ( processedObjects.contains( this ) )
			return;

		super.ConvertIDsToRefs( htIdToRef, processedObjects );

		_label = (String) get( LABEL_KEY );
		_description = (String) get( DESCRIPTION_KEY );
		// _resourceGroup and _urlString are not read here; updateTransients at the end reloads
		// every field, including these.
		_resourceReference = (ResourceReference) get( RESOURCE_REFERENCE_KEY );
		_cachedResourceName = (String) get( CACHED_RESOURCE_NAME_KEY );
		_cachedResourceMIMEType = (MIMEType) get(CACHED_RESOURCE_MIMETYPE_KEY );
		_cachedPathToResource = (ExtVector) get( CACHED_PATH_TO_RESOURCE_KEY );

		Object obj = get( RESOURCEGROUP_KEY );
		if ( obj instanceof String ) {
			// An id that does not map to a ResourceGroup stays a String in the hashtable, and the
			// ResourceGroup cast in updateTransients then raises IncompatibleVersionXcp.
			obj = htIdToRef.get( (String) obj );
			if ( obj != null && obj instanceof ResourceGroup ) {
				put( RESOURCEGROUP_KEY, obj );
			}
		}

		updateTransients();
	}
}
