package nlk.base;

import edu.cyverix.exception.GenericXcp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;
import nlk.util.SingleEnumeration;

/**
 * Class Entity is the base class for entities.
 * An Entity can have multiple graphical representations of which one is selected at any instance.
 */

public class Entity extends BaseStorableObject 
{

	/**
	 * ID of the container that holds the selected graphical rep
	 */
	transient private ObjectId _selectedGraphicalRepContainerId;

	transient private GraphicalEntity _selectedGraphicalRep;
	transient private ExtHashtable _graphicalReps;


	private static final int DEFAULT_GRAPHICAL_REPS_HASHTABLE_SIZE = 5;

	protected static final String SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY = "_selectedGraphicalRepContainerId";
	protected static final String SELECTED_GRAPHICAL_REP_KEY = "_selectedGraphicalRep";
	protected static final String GRAPHICAL_REPS_KEY = "_graphicalReps";
	private static final int TRANSIENT_VARIABLE_COUNT = 3;

	// the serialization ID
	private static final long serialVersionUID = 4993776873021292718L;

/**
 * 
 * @param subclassHashtableSize     requested size of the hashtable for the 
 *      class extending this class.
 */
public Entity(int subclassHashtableSize)
	{
	// The parent's storage is sized for the three keys this class adds plus whatever the subclass
	// requests, e.g. 3 + 4 gives 7 slots.
	super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
	}



/**
 * 
 * @param id                the Id of this object
 * @param subclassHashtableSize     requested size of the hashtable for the 
 *      class extending this class.
 */
protected Entity(ObjectId id, int subclassHashtableSize)
	{
	// Same sizing rule as the other constructor: three slots for this class's own keys plus the
	// subclass's share.
	super(id, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
	}


public Vector getDefaultKeys()
	{
	// Keys are appended to the parent's list, so the parent's keys always come first.
	Vector v =  super.getDefaultKeys();

	v.add(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY);
	v.add(SELECTED_GRAPHICAL_REP_KEY);
	v.add(GRAPHICAL_REPS_KEY);

	return v;
	}


/**
 * This is just a holder method that should have been overridden by the base-classes.
 * 
 * @param gc        the graphical container to add
 * @param ge        the graphical rep to add
 * @exception DuplicateElementXcp
 * @exception IllegalStateException      always
 * @see #protectedAddGraphicalRepRef(GraphicalContainer, GraphicalEntity)
 */
public void addGraphicalRepRef(GraphicalContainer gc, GraphicalEntity ge)
    throws DuplicateElementXcp, IllegalStateException
	{
	// Subclasses expose adding by overriding this and calling protectedAddGraphicalRepRef; calling
	// it on a plain Entity always throws.
	throw new IllegalStateException("***>>> This method should be overridden by base classes.");
    }

/**
 * Add a graphical rep to this entity.
 * <br><b>Algorithm:</b>
 * The first graphical rep becomes the selected graphical rep.
 * Subsequent graphical rep refs are added to the graphical rep hashtable.
 * 
 * @param gc        the graphical container to add
 * @param ge        the graphical rep to add
 * @exception NullPointerException       if <I>gc</I> or <I>ge</I> is null
 * @exception DuplicateElementXcp        if <I>gc.getId()</I> is already used
 */
protected void protectedAddGraphicalRepRef(GraphicalContainer gc, GraphicalEntity ge)
    throws DuplicateElementXcp
	{
	// Verify
	if (null == gc) {
		throw new NullPointerException("gc");
		}
	if (null == ge) {
		throw new NullPointerException("ge");
		}

	// If we have no selected graphicalrep
	if (null == _selectedGraphicalRep) {

		// set our selected graphical rep
		_selectedGraphicalRep = ge;
		// Only the first rep is kept outside the hashtable; the table is created when a second rep
		// arrives.
		ge.setGraphicalContainerRef(gc);
		_selectedGraphicalRepContainerId = gc.getId();

		// flag ourself as modified
		setModified();

		}
	else if (null == _graphicalReps) {

		// We have no graphical reps; the selected one becomes the first hashtable entry

		// is it already set to this entity??
		if (_selectedGraphicalRepContainerId.equals(gc.getId())) {
			// The selected rep is not yet in any table, so duplicates must be checked against its
			// container ID here.
			throw new DuplicateElementXcp(gc.getId().toString());
			}

		// create our graphicalreps container
		_graphicalReps = new ExtHashtable(DEFAULT_GRAPHICAL_REPS_HASHTABLE_SIZE);
		// The table is stored under its key at creation so later saves include it; the selected
		// rep goes in as well, so the table holds every rep, selected one included.
		put(GRAPHICAL_REPS_KEY, _graphicalReps);
		// add the selected graphical rep
		_graphicalReps.put(_selectedGraphicalRepContainerId, _selectedGraphicalRep);

		// add this graphical rep
		ge.setGraphicalContainerRef(gc);
		_graphicalReps.put(gc.getId(),  ge);
		}
	else {
		// We already have one or more graphical reps; add this one

		// is it already set to this entity??
		if (_graphicalReps.containsKey(gc.getId())) {
			// Once the table exists it holds every rep, so a single lookup covers the selected one
			// too.
			throw new DuplicateElementXcp(gc.toString());
			}

		ge.setGraphicalContainerRef(gc);
		_graphicalReps.put(gc.getId(),  ge);
		}
	}

/**
 * Remove a graphical rep from this entity.
 * 
 * @param containerId       ID of the graphical container to remove
 * @exception NullPointerException       if <I>containerId</I> is null
 * @exception ItemNotFoundXcp       if <I>containerId</I> is not found
 */
public void removeGraphicalRep(ObjectId containerId)
    throws ItemNotFoundXcp
	{
	if (null == containerId) {
		throw new NullPointerException("containerId");
		}

	// is there anything to remove?
	if (null == _selectedGraphicalRep  &&  null == _graphicalReps) {
		// Having no selected rep and no table means the entity has no reps at all.
		throw new ItemNotFoundXcp(containerId.toString());
		}

	if (null == _graphicalReps) {
		// the only graphical rep is the selected one
		if (!_selectedGraphicalRepContainerId.equals(containerId)) {
			// With no table, the selected rep is the only rep, so any other ID is unknown.
			throw new ItemNotFoundXcp(containerId.toString());
			}

		// remove the selected rep
		_selectedGraphicalRep = null;
		_selectedGraphicalRepContainerId = null;

		// Both stored keys are cleared so that a later save or reload does not restore the removed
		// rep.
		boolean containerIdRemoved = null != remove(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY);
		boolean graphicalRepRemoved = null != remove(SELECTED_GRAPHICAL_REP_KEY);

		// flag ourself as modified, if necessary
		if ( !containerIdRemoved  &&  !graphicalRepRemoved ) {
			setModified();
			}

		}
	else {
		// we have multiple graphical reps

		if (_selectedGraphicalRepContainerId.equals(containerId)) {

			// remove it from the hashtable
			_graphicalReps.remove(containerId);

			// now set a new selected
			_selectedGraphicalRepContainerId = new ObjectId((String)_graphicalReps.keys().nextElement());
			// The table's keys are strings, so the first remaining key is wrapped back into an
			// ObjectId. Which rep becomes selected follows the table's iteration order, which is
			// not defined.
			_selectedGraphicalRep = (GraphicalEntity) _graphicalReps.get(_selectedGraphicalRepContainerId);
			setModified();
			}
		else {

			// Removing a non-selected rep leaves the selection unchanged.
			if (!_graphicalReps.containsKey(containerId)) {
				throw new ItemNotFoundXcp(containerId.toString());
				}
			_graphicalReps.remove(containerId);
			}

		// if only one graphical rep is left, drop the hashtable
		if (_graphicalReps.size() == 1) {

			// With a single rep left, the entity goes back to the one-rep form: the selected
			// fields alone, no table. The selected rep is still set at this point, so that form
			// holds.
			_graphicalReps = null;
			if (null == remove(GRAPHICAL_REPS_KEY)) {
				setModified();
				}
			}
		}
	}

/**
 * Remove all data from the Entity
 *
 */
public void removeAllData()
	{
	super.removeAllData();

	// The reps are cleared after the parent has cleared its data, so the removals here find no
	// stored keys left.
	removeAllGraphicalReps();
    }
    

/**
 * Convenience method to remove multiple graphicalreps
 */
public void removeAllGraphicalReps()
	{

	// if we have no selected graphical rep, we have none
	if (null == _selectedGraphicalRep) {
		// Every state that has reps also has a selected rep, so a null selection means there is
		// nothing to clear.
		return;
		} 

	_selectedGraphicalRep = null;
	_selectedGraphicalRepContainerId = null;
	_graphicalReps = null;

	boolean graphicalRepContainerIdRemoved = null != remove(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY);
	boolean graphicalRepRemoved = null != remove(SELECTED_GRAPHICAL_REP_KEY);
	boolean graphicalRepsRemoved = null != remove(GRAPHICAL_REPS_KEY);
	}

/**
 * Determine if the entity is represented by a graphical container
 *
 * @param containerId       the container ID to check
 * @return true             if it does contain this represenation, otherwise false
 */
public boolean containsGraphicalRep(ObjectId containerId)
	{
	if (null == containerId) {
		throw new NullPointerException("containerId");
		}

	// if we have no selected graphical rep, we have none
	if (_selectedGraphicalRepContainerId != null) {

		// if this is the selected one, all is good
		if (_selectedGraphicalRepContainerId.equals(containerId)) {
			return true;
			}

		// if we have reps and contains this one
		if (_graphicalReps != null) {
			// The table holds every rep, so a table miss is final.
			return _graphicalReps.containsKey(containerId);
			}
		}

	return false;
	}

/**
 * Replace the a graphical rep.
 * 
 * @param oldId             the old ID
 * @param newContainer         the new graphical rep to add
 * @exception NullPointerException       if <I>oldId</I> or <I>newContainer</I> is null
 * @exception DuplicateElementXcp        if <I>newContainer.getId()</I> is already used
 * @exception ItemNotFoundXcp       if <I>oldId</I> is not found
 */
	public void replaceGraphicalRep(ObjectId oldId, GraphicalContainer newContainer)
    throws DuplicateElementXcp, ItemNotFoundXcp
	{
	if (null == oldId) {
		throw new NullPointerException("oldId");
		}
	if (null == newContainer) {
		throw new NullPointerException("newContainer");
		}

	// nothing to do if the container does not change
	if (oldId.toString().equals(newContainer.getId().toString())) {
		// IDs are compared as strings, so two ObjectId instances with the same text count as the
		// same container.
		return;
		}

	// the new container must not already hold a rep of this entity
	if (containsGraphicalRep(newContainer.getId())) {
		// The check runs before any change, so a rejected call leaves the entity as it was.
		throw new DuplicateElementXcp("newContainer");
		}

	// find and replace
	// if we have no selected graphical rep, we have none
	if (_selectedGraphicalRepContainerId != null) {

		// if this is the selected one, all is good
		if (_selectedGraphicalRepContainerId.equals(oldId)) {
			_selectedGraphicalRepContainerId = newContainer.getId();
			// The rep object stays the same; only its container reference and the key it is filed
			// under change.
			_selectedGraphicalRep.setGraphicalContainerRef(newContainer);
			if (_graphicalReps != null) {
				_graphicalReps.remove(oldId);
				_graphicalReps.put(newContainer.getId(), _selectedGraphicalRep);
				}
			setModified();
			return;
			}

		// if we have reps and contains this one
		if (_graphicalReps != null) {
			GraphicalEntity currGraphicalRep = (GraphicalEntity) _graphicalReps.get(oldId);
			if (currGraphicalRep != null) {
				// The old key is removed before the new one is added, since the table is keyed by
				// container ID.
				_graphicalReps.remove(oldId);
				currGraphicalRep.setGraphicalContainerRef(newContainer);
				_graphicalReps.put(newContainer.getId(), currGraphicalRep);
				setModified();
				return;
				}
			}
		}

	// not found
	throw new ItemNotFoundXcp("GraphicalRep Container ID: " + oldId.toString());
	}


/**
 * Return the selected graphical rep for this entity
 * 
 * @return the currently selected graphical rep for this entity
 */
public GraphicalEntity getSelectedGraphicalRepRef()
	{
	return _selectedGraphicalRep;
    }
    
    
/**
 * Return the specified graphical rep for this entity
 * 
 * @param containerId      the container ID of the graphical rep to return
 * @return the specified graphical rep for this container ID
 */
public GraphicalEntity getGraphicalRepRef(ObjectId containerId)
    throws ItemNotFoundXcp
	{
	if (null == containerId) {
		throw new NullPointerException("containerId");
		}

	GraphicalEntity ge = null;
	if (_selectedGraphicalRepContainerId != null  &&
		_selectedGraphicalRepContainerId.equals(containerId)) {
		// The selected rep is checked first, which is the only place to look when no table exists.
		ge = _selectedGraphicalRep;
		}
	if (null == ge  &&  _graphicalReps != null) {
		ge = (GraphicalEntity) _graphicalReps.get(containerId);
		}

	if (null == ge) {
		throw new ItemNotFoundXcp(containerId.toString());
		}

	return ge;
    }
    
    
/**
 * Return the graphical reps for this entity
 * 
 * @return the graphical reps for this container ID
 */
public Enumeration getGraphicalRepRefs()
	{
	// of we have one graphical rep
	if (_selectedGraphicalRep != null  &&  null == _graphicalReps) {
		// A single rep lives only in the selected field, so it is wrapped in a one-element
		// enumeration.
		return new SingleEnumeration(_selectedGraphicalRep);
		}

	// if we have multiple graphical reps
	if (_graphicalReps != null) {
		// The table already contains the selected rep, so it is not added a second time.
		return _graphicalReps.elements();
		}

	// no graphical reps
	return EmptyEnumeration.ENUMERATION;
    }
    
/**
 * Return the number of graphical reps for this entity
 * 
 * @return the number of graphical reps this Entity has
 */
public int getNumGraphicalReps()
	{
	// of we have one graphical rep
	if (_selectedGraphicalRep != null  &&  null == _graphicalReps) {
		// The count must match what getGraphicalRepRefs returns for the same state.
		return 1;
		}

	// if we have multiple graphical reps
	if (_graphicalReps != null) {
		return _graphicalReps.size();
		}

	// no graphical reps
	return 0;
    }
    
    
/**
 * Select a graphical rep for this entity
 * 
 * @param containerId      the container ID of the graphical rep to select
 * @exception NullPointerException if containerId is null
 * @exception ItemNotFoundXcp if this entityu does not have containerId as a representation
 */
public void selectGraphicalRep(ObjectId containerId)
    throws ItemNotFoundXcp
	{
	if (null == containerId) {
		throw new NullPointerException("containerId");
		}

	if (null == _selectedGraphicalRep) {
		// No selected rep means no reps at all, so every ID is unknown.
		throw new ItemNotFoundXcp(containerId.toString());
		}

	if (_graphicalReps != null) {
		if (!_graphicalReps.containsKey(containerId)) {
				throw new ItemNotFoundXcp(containerId.toString());
				}

		_selectedGraphicalRep = (GraphicalEntity) _graphicalReps.get(containerId);
		_selectedGraphicalRepContainerId = containerId;
		setModified();
		}
	else {
		// we have one graphical rep but it has a differentID
		if (!_selectedGraphicalRepContainerId.equals(containerId)) {
			// With a single rep, selecting it changes nothing, so the modified flag is not set.
			throw new ItemNotFoundXcp(containerId.toString());
			}
		}
	}

    
/**
 * updateTransients to Entity (for default loading).
 * 
 * <UL>
 * <LI> populates _selectedGraphicalRep from the hashtable
 * <LI> populates _selectedGraphicalRepContainerId from the hashtable
 * <LI> populates _graphicalReps from the hashtable (if any)
 * </UL>
 * 
 * @throws IncompatibleVersionXcp    if one of the stored values is not of the expected type
 * @throws EssentialFieldMissingXcp  if a required value is missing
 * @throws VersionMismatchXcp	if a version mismatches
 */
public void updateTransients()
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

	super.updateTransients();

	try {
		_selectedGraphicalRep = (GraphicalEntity) get(SELECTED_GRAPHICAL_REP_KEY);
		_selectedGraphicalRepContainerId = (ObjectId) get(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY);
		if (_selectedGraphicalRepContainerId != null) {
			// The ID text is interned and stored back, so copies of the same ID share one string.
			_selectedGraphicalRepContainerId = new ObjectId(_selectedGraphicalRepContainerId.toString().intern());
			put(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY, _selectedGraphicalRepContainerId);
			}
	
		// A table is optional; it is absent whenever the entity has fewer than two reps.
		_graphicalReps  = (ExtHashtable)get(GRAPHICAL_REPS_KEY);

		}
	catch (ClassCastException e) {
		// A stored value of the wrong type is reported as a version incompatibility instead of a
		// ClassCastException.
		throw new IncompatibleVersionXcp("class cast exception:\n" + GenericXcp.getGenericStackTrace(e));
		}
    }



/**
 * updateHashtable to Entity (just before saving so transients are sync'd).
 * 
 */
public void updateHashtable()
	{

	super.updateHashtable();

	if (_selectedGraphicalRepContainerId != null) {
		// Null fields remove their keys, so the stored data never keeps a rep that has been
		// cleared.
		put(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY, _selectedGraphicalRepContainerId);
		}
	else {
		remove(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY);
		}

	if (_selectedGraphicalRep != null) {
		put(SELECTED_GRAPHICAL_REP_KEY, _selectedGraphicalRep);
		}
	else {
		remove(SELECTED_GRAPHICAL_REP_KEY);
		}

	}





/**
 * Specialized copy method for GUI cut/copy/paste. 
 * Copies the entity and only its selected graphical rep, which gets a new ID
 * derived from the copy's ID.
 *
 * @param processedObjects the hashtable of alreay processed objects.
 * @return Object the copy
 * @throws CloneXcp
 * 	
 * @see nlk.base.StorableObject#copyForGUICutCopyPaste(Hashtable)
 */
public Object copyForGUICutCopyPaste(Hashtable processedObjects) throws CloneXcp {
	
	if (processedObjects == null) {
		// create Hashtable of clones
		processedObjects = new Hashtable(5);
		}	
	else if (processedObjects.containsKey(this)) {
		// An object already copied in this pass is returned as is, so shared or cyclic references
		// produce only one copy.
		return (processedObjects.get(this));
		}
	
	// clone superclass
	Entity copy = (Entity) super.copyForGUICutCopyPaste(processedObjects);
	
	// remove all graphical reps
	copy.removeAllGraphicalReps();
	
	// copy the selected graphical rep and assign it to the copy's selected graphical rep
	GraphicalEntity ge = this.getSelectedGraphicalRepRef();
	if (ge != null) {
		GraphicalEntity geCpy = (GraphicalEntity) ge.copyForGUICutCopyPaste(processedObjects);
		// The copied rep's ID is built from the copy's own ID, e.g. a copy with ID "42" gets
		// "ge:42".
		geCpy.setIdToNewId(new ObjectId("ge:" + copy.getId().toString()));
		
		try {
			copy._selectedGraphicalRep = geCpy;
			// The copy's rep points at the original's container, so the pasted entity appears in
			// the same container.
			copy._selectedGraphicalRep.setGraphicalContainerRef(ge.getGraphicalContainerRef());
			copy._selectedGraphicalRepContainerId = ge.getGraphicalContainerRef().getId();
			} 
		catch (Exception xcp) {
			// for debugging
			xcp.printStackTrace();
			
			throw new CloneXcp(xcp.getMessage());
			}
		}
	
	// sync the copy's hashtable with its transients
	copy.updateHashtable();
	
	// return this to the caller
	return copy;
	}
	
	
/**
 * Clones this object converting refs to IDs as necessary.
 * 
 * @param processedObjects A hashtable of processed objects
 * @throws CloneXcp when cloning, converting refs to IDs or adding this obj to hashtable 
 * fails
 * @see nlk.base.StorableObject#CloneConvertRefsToIDsAndAddToHT(Hashtable)
 */
public Object CloneConvertRefsToIDsAndAddToHT(Hashtable processedObjects) throws CloneXcp
	{
	// if the processedObjects is null
	if (null == processedObjects) {

		// create Hashtable of clones
		processedObjects = new Hashtable(5);
		}

	// or this object has already been added to the hashtable, return it
	else if (processedObjects.containsKey(this)) {
		// The same cycle guard as the GUI copy: each object is copied only once per pass.
		return processedObjects.get(this);
		}

	// clone superclass
	Entity copy = (Entity) super.CloneConvertRefsToIDsAndAddToHT(processedObjects);

	// remove all graphical reps
	copy.removeAllGraphicalReps();

	// get the selected and copy it
	GraphicalEntity ge = this.getSelectedGraphicalRepRef();
	if (ge != null) {

		GraphicalEntity geCpy = (GraphicalEntity) ge.CloneConvertRefsToIDsAndAddToHT(processedObjects);

		if (geCpy != null) {
			// assign it to the cpy's selected graphical rep
			copy._selectedGraphicalRep = geCpy;
			// The hashtable entries are written directly because this path does not call
			// updateHashtable.
			copy.put(SELECTED_GRAPHICAL_REP_KEY, geCpy);
			}

		if (ge.getGraphicalContainerRef() != null) {
			copy._selectedGraphicalRepContainerId = ge.getGraphicalContainerRef().getId();
			copy.put(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY, copy._selectedGraphicalRepContainerId);
			}
		}

	// return the copy
	return copy;
	}


/**
 * Convert IDs in this Entity to references.
 * 
 * @param processedObjects A vector of processed objects
 * @param htIdToRef The hashtable to lookup objects
 * @throws IncompatibleVersionXcp  if an embeded object's version is not that of this object
 * @throws EssentialFieldMissingXcp if a key is missing
 * @throws VersionMismatchXcp if a version mismatches
 * @see nlk.base.StorableObject#ConvertIDsToRefs(Hashtable, Vector )
 */
public void ConvertIDsToRefs(Hashtable htIdToRef, Vector processedObjects)
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{

	// If null
	if (processedObjects == null) {
		// create Vector
		processedObjects = new Vector(11);
		} 
	// If already processed
	else if (processedObjects.contains(this)) {
		// A Vector of visited objects keeps cyclic graphs from being converted more than once.
		return ;
		}

	// call our super
	super.ConvertIDsToRefs(htIdToRef, processedObjects);

	_selectedGraphicalRep  = (GraphicalEntity) get(SELECTED_GRAPHICAL_REP_KEY);
	_selectedGraphicalRepContainerId = (ObjectId) get(SELECTED_GRAPHICAL_REP_CONTAINER_ID_KEY);
	_graphicalReps = ( ExtHashtable)get(GRAPHICAL_REPS_KEY);

	if (_selectedGraphicalRep != null) {
		
		(_selectedGraphicalRep).ConvertIDsToRefs( htIdToRef, processedObjects ) ;
		}


	if (_graphicalReps != null) {
		Enumeration enKeys = _graphicalReps.keys();
		Object objValue = null;
		// ExtHashtable stores its keys as strings
		String key = null;
		while (enKeys.hasMoreElements()) {
			key = (String)enKeys.nextElement();
			objValue = _graphicalReps.get(key);

			if (objValue != null && objValue instanceof GraphicalEntity ) {
				((GraphicalEntity)objValue).ConvertIDsToRefs( htIdToRef, processedObjects ) ;
				} 
			}
		}

	}


	

}
