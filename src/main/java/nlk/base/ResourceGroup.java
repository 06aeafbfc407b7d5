/*
 * Models a group that belongs to at most one Node and owns two lists of ResourceLinks. Persistent
 * links are kept under RESOURCE_LINKS_KEY in the inherited keyed store, and transient links are
 * registered through putTrans. updateTransients reads the node and persistent links back from the
 * store into the fields, and updateHashtable writes the fields out again, so the two must stay in
 * step. Two copy paths exist: the GUI copy re-adds copied links through the add methods, while the
 * clone path may store the node as its id string, which ConvertIDsToRefs later resolves back into
 * a reference.
 */
package nlk.base;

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

public class ResourceGroup extends Entity implements Cloneable
{
	private static final long serialVersionUID = -3581612407403146057L;
	
	private static final int RESOURCE_LINKS_VECTOR_DEFAULT_SIZE = 17;
	/**
	 * Passed to both Entity constructors; two fields here, _resourceLinks and _node, are mirrored
	 * into the keyed store.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 2;
	protected static final String RESOURCE_LINKS_KEY = "_resourceLinks";
	protected static final String NODE_KEY = "_node";
	
	//Transients
	//Hashtable
	protected transient ExtVector _resourceLinks;
	/**
	 * _resourceLinks stays null until the first persistent link is added, and every reader checks
	 * for null before using it; _node is written under NODE_KEY by updateHashtable and read back
	 * by updateTransients.
	 */
	protected transient Node _node;
	//member vars
   protected transient ExtVector _transientResourceLinks = null;

	public ResourceGroup()
	{
		super(TRANSIENT_VARIABLE_COUNT);
	}

	public ResourceGroup(ObjectId id)
	{
		super(id, TRANSIENT_VARIABLE_COUNT);
	}
	
	public Vector getDefaultKeys()
	{
		// Extends the superclass key list with the two keys this class mirrors.
		Vector v = super.getDefaultKeys();
		v.add(RESOURCE_LINKS_KEY);
		v.add(NODE_KEY);
		return v;
	}	
	
	public void replaceGraphicalRep(ObjectId oldId, GraphicalContainer newContainer)
		throws DuplicateElementXcp, ItemNotFoundXcp
	{
		// The group's own representations are replaced first; then the same replacement is
		// forwarded to every link in both lists, either of which may be null.
		super.replaceGraphicalRep(oldId, newContainer);
		Enumeration en = null;
		if (null != _resourceLinks)
		{
			en = _resourceLinks.elements();
			while (en.hasMoreElements())
			{
				Entity e = (Entity)en.nextElement();
				e.replaceGraphicalRep(oldId, newContainer);
			}
		}
		if (null != _transientResourceLinks)
		{
			en = _transientResourceLinks.elements();
			while (en.hasMoreElements())
			{
				Entity e = (Entity)en.nextElement();
				e.replaceGraphicalRep(oldId, newContainer);
			}
		}
	}
	
	public void setNodeRef(Node node)
	{
		if (null == node)
			throw new NullPointerException("node");
			
		// If the current node still lists this group, the group is detached from it before the new
		// node is set. Any exception during the detach is swallowed, so the new node is assigned
		// regardless. The new node is not told about this group here.
		try
		{
			if (null != _node && _node.containsResourceGroup(getId()))
			{
				_node.removeResourceGroup(getId());
				_node = null;
			}
		}
		catch (Exception e)
		{}
		_node = node;
		setModified();
	}
	
	public Node getNodeRef()
	{
		return _node;		
	}
	
	public void clearNodeRef()
	{
		// Unlike setNodeRef, this does not remove the group from the node's own list.
		_node = null;
		setModified();
	}
	
	public void addResourceLinkRef(ResourceLink rl)
		throws DuplicateElementXcp
	{
		if (null == rl)
			throw new NullPointerException("rl");

		// A link already present in either list is rejected, judged by contains rather than by id.
		if (null != _transientResourceLinks && _transientResourceLinks.contains(rl))
			throw new DuplicateElementXcp(rl.getId().toString());  
		
		if (null == _resourceLinks)
		{
			// The vector is created lazily and put into the store once; later additions mutate
			// that same vector, so no further put is needed.
			_resourceLinks = new ExtVector(RESOURCE_LINKS_VECTOR_DEFAULT_SIZE);
			put(RESOURCE_LINKS_KEY, _resourceLinks);
		}
		else if (_resourceLinks.contains(rl))
			throw new DuplicateElementXcp(rl.getId().toString());  

		_resourceLinks.addElement(rl);
		// The link's back-reference is set only after it has been added successfully.
		rl.setResourceGroupRef(this);	
	}
   
   /**
    * Returns the total number of resource links (transient + persistent).
    * @returns Total number of resource links
    */
   public int getAllResourceLinksCount()
   {
		int num = 0;
		if (null != _transientResourceLinks)
			num += _transientResourceLinks.size();

		if (null != _resourceLinks)
			num += _resourceLinks.size();
      return num;
   }   
 
   /**
    * Returns an Enumeration over the transient and persistent
    * resource links.
    * @returns All resource link Enumeration
    */
   public Enumeration getAllResourceLinkRefs()
   {
		// A snapshot is built only when transient links exist and the persistent vector is
		// non-null, persistent links first. For example, two persistent and one transient link
		// give three elements in that order. Other paths return a live enumeration over a single
		// list.
		if (null != _transientResourceLinks && !_transientResourceLinks.isEmpty())
		{
			if (null == _resourceLinks)
				return _transientResourceLinks.elements();
			//both have stuff in them
			//copy in a composite Enumeration
			Vector vAllResLinks = new Vector(RESOURCE_LINKS_VECTOR_DEFAULT_SIZE);
			Enumeration en = _resourceLinks.elements();
			while (en.hasMoreElements())
				vAllResLinks.add(en.nextElement());
			en = _transientResourceLinks.elements();
			while (en.hasMoreElements())
				vAllResLinks.add(en.nextElement());
			return vAllResLinks.elements();
		}
		//tranresLinks is empty if it exists so we must return the resLinks Enumeration
      if (null == _resourceLinks)
      {
			//both tranLinks and resLinks are empty so return something usable
			return EmptyEnumeration.ENUMERATION;
      }
   	// Reached when the transient list is null or empty.
   	return _resourceLinks.elements();
   }

	public Enumeration getResourceLinkRefs()
	{
		if (null == _resourceLinks)
			return EmptyEnumeration.ENUMERATION;
		return _resourceLinks.elements();
	}
	
	public ResourceLink getResourceLinkRef(ObjectId id)
		throws ItemNotFoundXcp
	{
		if (null == id)
			throw new NullPointerException("id");
		if (null == _resourceLinks)
			throw new ItemNotFoundXcp(id.toString());
		// Lookup is by id, not by object equality.
		ResourceLink rl = (ResourceLink)_resourceLinks.getElementWithId(id);
		if (null == rl)
			throw new ItemNotFoundXcp(id.toString());
		return rl;
	}
	
	public boolean containsResourceLinkRef(ObjectId id)
	{
		if (null == _resourceLinks)
			return false;
		return _resourceLinks.containsElementWithId(id);
	}
	
	public int getResourceLinkCount()
	{
		if (null == _resourceLinks)
			return 0;
		return _resourceLinks.size();
	}
	
	public void removeResourceLink(ResourceLink resourceLink)
		throws ItemNotFoundXcp
	{
		if (null == resourceLink)
			throw new NullPointerException("resourceLink");
		
		// Throws when the list is absent or does not hold the link; the link's group reference is
		// left unchanged.
		if (null != _resourceLinks && _resourceLinks.removeElement(resourceLink))
			setModified();
		else
			throw new ItemNotFoundXcp("resourceLink");
	}

   /**
    * Adds a transient resource link to this resource group
    *
    * @param rl - Transient resource link to be added
    */
   public void addTransientResourceLinkRef(ResourceLink rl)
	   throws DuplicateElementXcp 
   {
		if (null == rl)
			throw new NullPointerException("rl");

		// Duplicates are checked against both lists, mirroring addResourceLinkRef.
		if ((null != _resourceLinks && _resourceLinks.contains(rl)) ||
			(null != _transientResourceLinks && _transientResourceLinks.contains(rl)))
			throw new DuplicateElementXcp(rl.getId().toString());  

		if (null == _transientResourceLinks)
		{
			_transientResourceLinks = new ExtVector(RESOURCE_LINKS_VECTOR_DEFAULT_SIZE);
			// Registered under a literal key through putTrans; the clone and ID-conversion paths
			// use the same literal, so the spellings must match.
			putTrans("TRANSIENT_RESOURCE_LINKS", _transientResourceLinks);
		}
		_transientResourceLinks.addElement(rl);
		rl.setResourceGroupRef(this);	
   }
   
   /**
    * Returns the transient resource link refered to by id.
    *
    * @param id - ObjectId of the item desired.
    *
    * @return the desired ResourceLink
    *
    * @throws NullPointerException
    * @throws ItemNotFoundXcp 
    */
   public ResourceLink getTransientResourceLinkRef(ObjectId id)
	   throws ItemNotFoundXcp 
   {
		if (null == id)
			throw new NullPointerException("id");

		ResourceLink rl = null;
		// The assignment inside the condition runs only when the vector exists, so the lookup
		// never touches a null list.
		if ( (null == _transientResourceLinks) ||
			(null == (rl = (ResourceLink)_transientResourceLinks.getElementWithId(id))))
		{
			throw new ItemNotFoundXcp(id.toString());
		}
	
		return rl;
   }

   /**
    * Tells whether a transient ResourceLink with the given id exists.
    *
    * @param id - ObjectId of the item desired.
    *
    * @return true if the transient ResourceLink is present
    */
   public boolean containsTransientResourceLinkRef(ObjectId id)  
   {
      if (null == _transientResourceLinks)
         return false;
      return _transientResourceLinks.containsElementWithId(id);
   }


   /**
    * Returns an Enumeration over the transient resource links.
    *
    * @return Transient ResourceLink Enumeration
    */
   public Enumeration getTransientResourceLinkRefs()  
   {
		// An empty vector and a missing vector both yield the shared empty enumeration.
		if ((null != _transientResourceLinks) && !_transientResourceLinks.isEmpty())
   		return _transientResourceLinks.elements();
		return EmptyEnumeration.ENUMERATION;
   }

   /**
    * Returns the number of transient ResourceLinks.
    *
    * @return Transient ResourceLink count
    */
   public int getTransientResourceLinkCount()  
   {
      if (null == _transientResourceLinks)
         return 0;
      return _transientResourceLinks.size();
   }
	
	public void removeTransientResourceLink(ResourceLink resourceLink)
		throws ItemNotFoundXcp
	{
		if (null == resourceLink)
			throw new NullPointerException("resourceLink");
		
		// Same contract as removeResourceLink, applied to the transient list.
		if ((null != _transientResourceLinks) && _transientResourceLinks.removeElement(resourceLink))
			setModified();
		else
			throw new ItemNotFoundXcp("resourceLink");
	}
   
   public void addGraphicalRepRef(GraphicalContainer gc, GraphicalEntity ge)
	throws DuplicateElementXcp
   {
		// Only a GraphicalResourceGroup, or null, is accepted. A graphical group whose resource
		// group has a different id is refused, while one with no resource group passes.
		if (ge instanceof GraphicalResourceGroup)
		{
			ResourceGroup rg = ((GraphicalResourceGroup)ge).getResourceGroupRef();
			if (null != rg && !(getId().equals(rg.getId())))
					throw new IllegalArgumentException("ge represents a resource group other than this one");
		}
		else if (null != ge)
			throw new IllegalArgumentException("ge not a GraphicalResourceGroup");
   	super.protectedAddGraphicalRepRef(gc, ge);
   }
   
	public void updateTransients()
		throws	IncompatibleVersionXcp,
				EssentialFieldMissingXcp,
				VersionMismatchXcp
	{
		super.updateTransients();
		try
		{
			// A stored value of the wrong type surfaces as IncompatibleVersionXcp. Transient links
			// are not restored here.
			_resourceLinks = (ExtVector)get(RESOURCE_LINKS_KEY);
			_node = (Node)get(NODE_KEY);
		}
		catch (ClassCastException e)
		{
			throw new IncompatibleVersionXcp();
		}
	}
	
	public void updateHashtable()
	{
		super.updateHashtable();
		
		// Each key is either written or removed, so a null field never leaves a stale entry in the
		// store.
		if (null != _resourceLinks)
			put(RESOURCE_LINKS_KEY, _resourceLinks);
		else
			remove(RESOURCE_LINKS_KEY);
		
		if (null != _node)
			put(NODE_KEY, _node);
		else
			remove(NODE_KEY);
	}
	
	public Object copyForGUICutCopyPaste(Hashtable processedObjects)
		throws CloneXcp
	{
		// processedObjects maps originals to their copies; returning an existing copy stops cycles
		// between nodes, groups and links.
		if (null == processedObjects)
			processedObjects = new Hashtable(5);
		if (processedObjects.containsKey(this))
			return (processedObjects.get(this));

		ResourceGroup copy = (ResourceGroup)super.copyForGUICutCopyPaste(processedObjects);
		// The superclass copy may carry over the node and link entries, so they are cleared from
		// both fields and store before rebuilding.
		copy._node = null;
		copy.remove(NODE_KEY);
		copy._resourceLinks = null;
		copy._transientResourceLinks = null;
		copy.remove(RESOURCE_LINKS_KEY);
      copy.removeTrans("TRANSIENT_RESOURCE_LINKS");
		copy.updateHashtable();

		if (null != _node)
		{
			// The node is only looked up, never copied, so it stays null unless the node was
			// already copied earlier in this pass.
			copy._node = (Node)processedObjects.get(_node);
			System.out.println("***>>> ResourceGroup.CopyGUI NodeRef = " + (null == copy._node ? "null" : "valid"));
		}
      
      //Do res links
		Enumeration en = getResourceLinkRefs();
		while (en.hasMoreElements())
		{
			ResourceLink rl = (ResourceLink)en.nextElement();
			ResourceLink rlCpy = (ResourceLink)rl.copyForGUICutCopyPaste(processedObjects);
			try
			{
				// Going through the add methods sets each copied link's back-reference to the copy
				// and turns a duplicate into a CloneXcp.
				copy.addResourceLinkRef(rlCpy);
			}
			catch (Exception xcp)
			{
				throw new CloneXcp(xcp.getMessage());
			}
		}
		en = getTransientResourceLinkRefs();
		while (en.hasMoreElements())
		{
			ResourceLink rl = (ResourceLink)en.nextElement();
			ResourceLink rlCpy = (ResourceLink)rl.copyForGUICutCopyPaste(processedObjects);
			try
			{
            copy.addTransientResourceLinkRef(rlCpy);
			}
			catch (Exception xcp)
			{
				throw new CloneXcp(xcp.getMessage());
			}
		}
		return copy;
	}
	
	public Object CloneConvertRefsToIDsAndAddToHT(Hashtable processedObjects)
		throws CloneXcp
	{
		if (null == processedObjects)
			processedObjects = new Hashtable(5);
		if (processedObjects.containsKey(this))
			return (processedObjects.get(this));

		// Same reset of inherited node and link entries as in the GUI copy.
		ResourceGroup copy = (ResourceGroup)super.CloneConvertRefsToIDsAndAddToHT(processedObjects);
		copy._node = null;
		copy.remove(NODE_KEY);
		copy._resourceLinks = null;
		copy._transientResourceLinks = null;
		copy.remove(RESOURCE_LINKS_KEY);
      copy.removeTrans("TRANSIENT_RESOURCE_LINKS");
		copy.updateHashtable();

		if (null != _node)
		{
			// An already-cloned node is stored as a reference; otherwise its id string is stored.
			// For example, a node not yet visited leaves NODE_KEY holding id.toString() until
			// ConvertIDsToRefs resolves it.
			copy._node = (Node)processedObjects.get(_node);
			if (null == copy._node)
				copy.put(NODE_KEY, _node.getId().toString());
			else
				copy.put(NODE_KEY, copy._node);
		}
      
      //Do res links
		Enumeration en = getResourceLinkRefs();
		if (en.hasMoreElements())
			copy._resourceLinks = new ExtVector(11);
		while (en.hasMoreElements())
		{
			ResourceLink rl = (ResourceLink)en.nextElement();
			ResourceLink rlCpy = (ResourceLink)rl.CloneConvertRefsToIDsAndAddToHT(processedObjects);
			// Links are appended directly, so setResourceGroupRef is not called on the clones.
			copy._resourceLinks.addElement(rlCpy);
		}
		// The key is written only when at least one link was cloned.
		if ((null != copy._resourceLinks) && !copy._resourceLinks.isEmpty())
			copy.put(RESOURCE_LINKS_KEY, copy._resourceLinks);
		en = getTransientResourceLinkRefs();
		if (en.hasMoreElements())
		{
			copy._transientResourceLinks = new ExtVector(RESOURCE_LINKS_VECTOR_DEFAULT_SIZE);
			// The transient vector goes into the ordinary store with put, not putTrans;
			// ConvertIDsToRefs moves it back into the transient store.
			copy.put("TRANSIENT_RESOURCE_LINKS", copy._transientResourceLinks);
		}
		while (en.hasMoreElements())
		{
			ResourceLink rl = (ResourceLink)en.nextElement();
			ResourceLink rlCpy = (ResourceLink)rl.CloneConvertRefsToIDsAndAddToHT(processedObjects);
	      copy._transientResourceLinks.addElement(rlCpy);
		}
		return copy;
	}
	
	public void ConvertIDsToRefs(Hashtable htIdToRef, Vector processedObjects)
		throws	IncompatibleVersionXcp,
				EssentialFieldMissingXcp,
				VersionMismatchXcp
	{
		if (null == processedObjects)
			processedObjects = new Vector(11);
		// processedObjects is a visited list that guards against revisiting the same group.
		if (processedObjects.contains(this))
			return;
			
		super.ConvertIDsToRefs(htIdToRef, processedObjects);
		Object obj = get(NODE_KEY);
		if (obj instanceof String)
		{
			// An id string is resolved through htIdToRef. If no Node is found, the string stays in
			// the store and _node keeps its earlier value.
			obj = htIdToRef.get(obj);
			if ((null != obj)&&(obj instanceof Node))
			{
				_node = (Node)obj;
				put(NODE_KEY, obj);
			}
		}
		else if (obj instanceof Node)
		{
			_node = (Node)obj;
		}
		// Each persistent link is then resolved recursively with the same map and visited list.
		_resourceLinks = (ExtVector)get(RESOURCE_LINKS_KEY);
		if (null != _resourceLinks && !_resourceLinks.isEmpty())
		{
			Enumeration en = _resourceLinks.elements();
			while (en.hasMoreElements())
			{
				ResourceLink rl = (ResourceLink)en.nextElement();
				rl.ConvertIDsToRefs(htIdToRef, processedObjects);
			}
		}
		ExtVector vTmp = (ExtVector)get("TRANSIENT_RESOURCE_LINKS");
		if (null != vTmp && !vTmp.isEmpty())
		{
         // Moves the transient vector from the ordinary store into the transient store, undoing
         // the put made by CloneConvertRefsToIDsAndAddToHT.
         _transientResourceLinks = vTmp;
         putTrans("TRANSIENT_RESOURCE_LINKS", _transientResourceLinks);
         remove("TRANSIENT_RESOURCE_LINKS");
			Enumeration en = _transientResourceLinks.elements();
			while (en.hasMoreElements())
			{
				ResourceLink rl = (ResourceLink)en.nextElement();
				rl.ConvertIDsToRefs(htIdToRef, processedObjects);
			}
		}
	}
		
}// End Class ResourceGroup
