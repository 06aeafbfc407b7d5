package nlk.base;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.CloneXcp;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.ItemNotFoundXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.EmptyEnumeration;

/**
 * Base class for nodes in a ConceptMap node hierarchy.
 */
public class Node extends Entity
{
    // ------------ Transient members ---------------------------------------------
    
    /**
     * The local (possibly different from {@link #_phrase}) symbol under which this node is matched.
     */
    protected transient String _matchableSymbol;
    
    /**
     * List of {@link Connection}s going out from this {@link Node}.
     */
    protected transient ExtVector _outgoingConnections;
    
    /** 
     * List of {@link Connection}s pointing to this {@link Node}.
     */
    protected transient ExtVector _incomingConnections;
    
    /**
     * Reference to the local {@link ConceptMap} which this node belongs to.
     */
    protected transient ConceptMap _conceptMap;
    
    /**
     * The label of this concept node.
     */
    protected transient String _phrase;
    
    /**
     * The {@link ResourceGroup}s related to this node, keyed by their ids.
     */
    protected transient ExtHashtable _resourceGroups;
    
    /**
     * The collection of {@link Node}s within this {@link Node}, if this {@link Node} is a big node.
     * @see #getParentBigNodeRef() 
     * @see #isBigNode()
     */
    protected transient ExtVector _containedNodes;
    
    /**
     * The big {@link Node} which contains this {@link Node}, if any.
     * @see #isBigNode() 
     * @see #getParentBigNodeRef() 
     */
    protected transient Node _parentBigNode;
    
    /**
     * The transient {@link ResourceGroup}s related to this node, keyed by their ids.
     * They are not stored with the persistent resource groups.
     */
    protected transient ExtHashtable _transientResourceGroups;
    
    /**
     * Shortcut resource link of this node.
     */
    protected transient ResourceLink _shortcut;
    
    /**
     * Resource descriptor of this node's associated document. It does not need to be defined.
     */
    protected transient String _uri;
    
    /**
     * Main Constructor.
     * @param id unique identifier. 
     * @param subclassHashtableSize subclass's size added to the base class's size.
     */
    public Node( final ObjectId id, final int subclassHashtableSize )
    {
        // The id constructor sets no phrase and leaves the group fields at their declared
        // defaults, where _groupConnected is false instead of null.
        super( id, subclassHashtableSize + TRANSIENT_VARIABLE_COUNT );
        _parentBigNode = null;
        _shortcut = null;
        _uri = null;
    }
    
    
    /**
     * Constructor with a phrase.
     * @param phrase All created nodes have a matchable phrase.
     * @param subclassHashtableSize subclass's size added to the base class's size.
     */
    public Node( final String phrase, final int subclassHashtableSize )
    {
        super( subclassHashtableSize + TRANSIENT_VARIABLE_COUNT );
        if( null == phrase ) throw new NullPointerException("phrase");
        _phrase = phrase;
        _parentBigNode = null;
        _shortcut = null;
        _uri = null;
        _nodeLocked = false;
    	_groupType = null;
    	_groupOrder = null;
    	_groupConnected = null;
    }

    
    /**
     * Constructor with a concept map and a phrase.
     * Sets phrase as specified and assigns the local {@link ConceptMap} as containing this node. 
     * @param conceptMap the local {@link ConceptMap} that is to contain this node.
     * @param phrase All created nodes have a matchable phrase.
     * @param subclassHashtableSize subclass's size added to the base class's size.
     */
    public Node( final ConceptMap conceptMap, final String phrase, final int subclassHashtableSize )
    {
        super( subclassHashtableSize + TRANSIENT_VARIABLE_COUNT );
        if( null == conceptMap ) throw new NullPointerException("conceptMap");
        if( null == phrase ) throw new NullPointerException("phrase");
        _conceptMap = conceptMap;
        _phrase = phrase;
        _parentBigNode = null;
        _shortcut = null;
        _uri = null;
        _nodeLocked = false;
    	_groupType = null;
    	_groupOrder = null;
    	_groupConnected = null;
    }
    
    
    // -----------------------------------------------------------------
    //
    //   Public methods.
    //
    // -----------------------------------------------------------------


    @Override
    public Vector getDefaultKeys()
    {
        final Vector keysVector = super.getDefaultKeys();
        keysVector.add( CONCEPT_MAP_KEY );
        keysVector.add( INCOMING_CONNECTIONS_KEY );
        keysVector.add( MATCHABLE_SYMBOL_KEY );
        keysVector.add( OUTGOING_CONNECTIONS_KEY );
        keysVector.add( PHRASE_KEY );
        keysVector.add( RESOURCE_GROUPS_KEY );
        keysVector.add( CONTAINED_NODES_KEY );
        keysVector.add( PARENT_BIG_NODE_KEY );
        keysVector.add( SHORTCUT_KEY );
        keysVector.add( COMMENT_DISPLAY_KEY );
        keysVector.add( COMMENT_NOT_DISPLAY_KEY );
        keysVector.add( URI_KEY );
        keysVector.add( NODE_LOCKED_KEY );
        keysVector.add( GROUP_TYPE_KEY );
        keysVector.add( GROUP_ORDER_KEY );
        keysVector.add( GROUP_CONNECTED_KEY );
        keysVector.add( WEIGHT_KEY );
        keysVector.add( WEIGHT_IS_CHANGEABLE_KEY );
        keysVector.add( RULES_VECTOR_KEY );
        return keysVector;
    }


    
    /**
     * 
     * @param phrase
     * @throws NullPointerException if <code>phrase</code> is <code>null</code>.
     */
    public void setLabel( final String phrase )
    {
        // Null labels are rejected because the stored form treats a missing phrase as a version
        // mismatch.
        if( null == phrase ) throw new NullPointerException("phrase");
        _phrase = phrase;
        setModified();
    }
    
    
    /**
     * 
     * @param matchableSymbol
     * @throws NullPointerException if <code>matchableSymbol</code> is <code>null</code>.
     */
    public void setMatchableSymbol( final String matchableSymbol )
    {
        if( null == matchableSymbol ) throw new NullPointerException("matchableSymbol");
        _matchableSymbol = matchableSymbol;
        setModified();
    }
    
    
    /**
     * 
     * @param conceptMap
     * @throws NullPointerException if <code>conceptMap</code> is <code>null</code>.
     */
    public void setConceptMapRef( final ConceptMap conceptMap )
    {
        if( null == conceptMap ) throw new NullPointerException("conceptMap");
        _conceptMap = conceptMap;
        setModified();
    }

    
    
    @Override
    public void replaceGraphicalRep( 
    		final ObjectId oldId, final GraphicalContainer newContainer ) throws DuplicateElementXcp, ItemNotFoundXcp
    {
    	super.replaceGraphicalRep( oldId, newContainer );
    	
    	// Replace representation in resource groups:
    	Enumeration en = null;
    	Entity e = null;
    	// The collections are only walked when present; a node without groups or children only
    	// forwards the replacement to its superclass.
    	if( _resourceGroups != null )
    	{
	    	en = _resourceGroups.elements();
	    	while( en.hasMoreElements() )
	    	{
	    		e = (Entity)en.nextElement();
	    		e.replaceGraphicalRep( oldId, newContainer );
	    	}
    	}
    	
    	// Replace representation in transient resource groups:
    	if( _transientResourceGroups != null )
    	{
	    	en = _transientResourceGroups.elements();
	    	while( en.hasMoreElements() )
	    	{
	    		e = (Entity)en.nextElement();
	    		e.replaceGraphicalRep( oldId, newContainer );
	    	}
    	}
    	
    	// Replace representation in sub-nodes:
    	if( _containedNodes != null )
    	{
	    	en = _containedNodes.elements();
	    	while( en.hasMoreElements() )
	    	{
	    		e = (Entity)en.nextElement();
	    		e.replaceGraphicalRep( oldId, newContainer );
	    	}
    	}
    }



    /**
     * Adds all resource groups of the transmitted vector.
     * @param resourceGroups
     * @throws NullPointerException if <code>resourceGroups</code> or any of its elements
     *      are <code>null</code>.
     * @throws DuplicateElementXcp if a resource group in <code>resourceGroups</code> has
     *      an id that duplicates an id in the current _resourceGroups collection, or
     *      if two or more resource groups in <code>resourceGroups</code> have the same id.
     */
    public void addResourceGroupRefs( final Vector resourceGroups ) throws DuplicateElementXcp
    {
        if( null == resourceGroups ) throw new NullPointerException( "resourceGroups" );
        //  First, we check if two (or more) elements of the param vector have the same ObjectId ...
        final int n = resourceGroups.size();
        final Vector rgIds = new Vector( n );
        int k;
        for( k = 0; k < n; ++k )
        {
            // A null element throws NullPointerException here, before the later null check is
            // reached.
            rgIds.addElement( ( (ResourceGroup)resourceGroups.elementAt( k ) ).getId() );
        }
        // Ids are compared with ==, so two distinct ObjectId instances with equal values are not
        // caught here; the containsKey check further down uses the hashtable's own key comparison.
        for( int i = 0; i < n; ++i )
        {
            for( int j = i + 1; j < n; ++j )
            {
                if( rgIds.elementAt(i) == rgIds.elementAt(j) )
                { // Two resource groups in parameter have the same id!
                    throw new DuplicateElementXcp();
                }
            }
        }
        // Here we know that each element of the param vector have a different ObjectId.

        if( null == _resourceGroups )  // this is handling collection for resource group references.
        {
            _resourceGroups = new ExtHashtable( DEFAULT_RESOURCE_GROUPS_HASHTABLE_SIZE );
            put( RESOURCE_GROUPS_KEY, _resourceGroups );
        }

        // We must now check if any of the resource groups in parameter have the same ObjectId as
        //      one of the resource group refs of the private collection.
        Enumeration e = resourceGroups.elements();
        ResourceGroup rg;
        while( e.hasMoreElements() )
        {
            if( null == ( rg = (ResourceGroup)e.nextElement() ) )
            {
                throw new NullPointerException( "resourceGroup" );
            }
            if( _resourceGroups.containsKey( rg.getId() ) )
            {
                throw new DuplicateElementXcp( rg.getId().toString() );
                // Since nothing was added yet, we don't need to remove previously added ressource groups.
            }
        }

        // Now that we know for sure that all param ressource groups can be added, the add operation takes place.
        e = resourceGroups.elements();
        while( e.hasMoreElements() )
        {
            rg = (ResourceGroup)e.nextElement();
            rg.setNodeRef( this ); // cyclic.
            _resourceGroups.put( rg.getId(), rg );
        }
    }


    /**
     * 
     * @param resourceGroup
     * @throws NullPointerException if <code>resourceGroup</code> is <code>null</code>.
     * @throws DuplicateElementXcp if a resource group with the same id exists in the current _resourceGroups
     *      collection.
     */
    public void addResourceGroupRef( final ResourceGroup resourceGroup ) throws DuplicateElementXcp
    {
        if( null == resourceGroup )
        {
            throw new NullPointerException( "resourceGroup" );
        }

        // A newly created table is empty, so the duplicate check is only needed when the table
        // already existed.
        if( null == _resourceGroups )  // this is handling collection for resource group references.
        {
            _resourceGroups = new ExtHashtable( DEFAULT_RESOURCE_GROUPS_HASHTABLE_SIZE );
            put( RESOURCE_GROUPS_KEY, _resourceGroups );
        }
        else if( _resourceGroups.containsKey( resourceGroup.getId() ) )
        {
            throw new DuplicateElementXcp( resourceGroup.getId().toString() );
        }
        
        // The group gets its back reference to this node before it is stored, so anything held in
        // this node's table already points back here.
        resourceGroup.setNodeRef( this ); // cyclic.
        _resourceGroups.put( resourceGroup.getId(), resourceGroup );
    }
    

    /**
     * 
     * @param id id of the resource group to remove from the local resource group list.
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of resource 
     *      group refs currently associated to this node.
     */
    public void removeResourceGroup( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        // Removal that finds nothing, or finds no table at all, reports ItemNotFoundXcp instead of
        // failing silently.
        if( ( null == _resourceGroups )
         || ( null == _resourceGroups.remove( id ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
    }
    
    
    /**
     * The empty table and its hashtable entry are kept, so later adds reuse them.
     */
    public void removeAllResourceGroups()
    {
        if( _resourceGroups != null )
        {
            _resourceGroups.clear();
        }
    }


    /**
     * 
     * @param id id of the resource group ref to get from the local resource group list.
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of resource 
     *      group refs currently associated to this node.
     */
    public ResourceGroup getResourceGroupRef( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        final ResourceGroup resourceGroup;
        if( ( null == _resourceGroups )
         || ( null == ( resourceGroup = (ResourceGroup)_resourceGroups.get( id ) ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        return resourceGroup;
    }
    
    
    /**
     * 
     * @return true if node has resource groups assigned to it, false otherwise.
     */
    public boolean hasResourceGroups()
    {
    	if(  null != _resourceGroups
    		&& ! _resourceGroups.isEmpty() )
    	{
    		return true;
    	}
    	return false;
    }


    /**
     * @return resource group refs, or empty enum.
     */
    public Enumeration getResourceGroupRefs()
    {
        return ( null == _resourceGroups ) ? EmptyEnumeration.ENUMERATION :  _resourceGroups.elements();
    }
    
    
    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     */
    public boolean containsResourceGroup( final ObjectId id )
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        return ( null == _resourceGroups ) ? false :  _resourceGroups.containsKey( id );
    }
    
    
    /**
     * 
     * @param newConnection
     * @throws NullPointerException if <code>newConnection</code> is <code>null</code>.
     * @throws DuplicateElementXcp if the param connection duplicates an element of the current 
     *      _outgoingConnections collection (The objects are compared by id).
     */
    public void addOutgoingConnectionRef( final Connection newConnection ) throws DuplicateElementXcp
    {
        if( null == newConnection )
        {
            throw new NullPointerException( "newConnection" );
        }
        // Unlike resource groups and contained nodes, the connection vectors are not put into the
        // hashtable when created; they only reach it through the calls this class inherits.
        if( null == _outgoingConnections )
        {
            _outgoingConnections = new ExtVector( DEFAULT_OUTGOING_CONNECTIONS_VECTOR_SIZE );
        }
        else if( _outgoingConnections.containsElementWithId( newConnection.getId() ) )
        {
            throw new DuplicateElementXcp( newConnection.getId().toString() );
        }
        _outgoingConnections.addElement( newConnection );
    }
    
    
    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of connection
     *      refs currently associated to this node.
     */
    public void removeOutgoingConnection( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        if( null == _outgoingConnections )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        if( ! _outgoingConnections.removeElementWithId( id ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
    }
    
    
    /**
     * Drops the collection completely instead of clearing it, so hasOutgoingConnections() returns
     * false and the next add makes a fresh vector.
     */
    public void removeAllOutgoingConnections()
    {
        if( _outgoingConnections != null )
        {
            _outgoingConnections = null;
        }
        // The hashtable entry is removed even when there was no collection, so the stored state
        // never keeps a stale connection list.
        remove( OUTGOING_CONNECTIONS_KEY ); // updates hashtable
    }


    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of connection
     *      refs associated to this node.
     */
    public Connection getOutgoingConnectionRef( final ObjectId id ) throws ItemNotFoundXcp
    {
        // No null check is made on id; a null id reaches toString() only on the not-found path.
        final Connection connection; 
        if( ( null == _outgoingConnections )
         || ( null == ( connection = (Connection)_outgoingConnections.getElementWithId( id ) ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        return connection;
    }


    /**
     * @return outgoing connection refs, or empty enum
     */
    public Enumeration getOutgoingConnectionRefs()
    {
        return ( null == _outgoingConnections ) ? EmptyEnumeration.ENUMERATION : _outgoingConnections.elements();
    }
    
    
    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     */
    public boolean containsOutgoingConnection( final ObjectId id )
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        return ( null == _outgoingConnections ) ? false :  _outgoingConnections.containsElementWithId( id );
    }
    
    
    /**
     * 
     * @param newConnection
     * @throws NullPointerException if <code>newConnection</code> is <code>null</code>.
     * @throws DuplicateElementXcp if the param connection duplicates an element of the current incoming 
     *      connection collection (The objects are compared by id). 
     */
    public void addIncomingConnectionRef( final Connection newConnection ) throws DuplicateElementXcp
    {
        if( null == newConnection )
        {
            throw new NullPointerException( "newConnection" );
        }
        if( null == _incomingConnections )
        {
            _incomingConnections = new ExtVector( DEFAULT_INCOMING_CONNECTIONS_VECTOR_SIZE );
        }
        else if( _incomingConnections.containsElementWithId( newConnection.getId() ) )
        {
            throw new DuplicateElementXcp( newConnection.getId().toString() );
        }
        _incomingConnections.addElement( newConnection );
    }
    
    
    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of connection
     *      refs associated to this node.
     */
    public void removeIncomingConnection( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        if( null == _incomingConnections )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        if( ! _incomingConnections.removeElementWithId( id ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
    }
    
    
    /**
     * Same as the outgoing case: the collection is set to null and its hashtable entry is removed.
     */
    public void removeAllIncomingConnections()
    {
        if( _incomingConnections != null )
        {
            _incomingConnections = null;
        }
        remove( INCOMING_CONNECTIONS_KEY ); // updates hashtable
    }


    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of connection
     *      refs associated to this node.
     */
    public Connection getIncomingConnectionRef( final ObjectId id ) throws ItemNotFoundXcp
    {
        final Connection connection;
        if( ( null == _incomingConnections )
         || ( null == ( connection = (Connection)_incomingConnections.getElementWithId( id ) ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        return connection;
    }


    /**
     * @return incoming connection refs, or empty enum.
     */
    public Enumeration getIncomingConnectionRefs()
    {
        return ( null == _incomingConnections ) ? EmptyEnumeration.ENUMERATION : _incomingConnections.elements();
    }
    
    
    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     */
    public boolean containsIncomingConnection( final ObjectId id )
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        return ( null == _incomingConnections ) ? false :  _incomingConnections.containsElementWithId( id );
    }


    /**
     * @return true if node has outgoing connections assigned to it, false otherwise.
     */
    public boolean hasOutgoingConnections()
    {
        if( null == _outgoingConnections )
        {
            return false;
        }
        return ( ! _outgoingConnections.isEmpty() );
    }
    
    
    /**
     * @return true if node has incoming connections assigned to it, false otherwise.
     */
    public boolean hasIncomingConnections()
    {
        if( null == _incomingConnections )
        {
            return false;
        }
        return ( ! _incomingConnections.isEmpty() );
    }
    
    
    public String getLabel()
    {   
        return _phrase;
    }
    
    
    public String getMatchableSymbol()
    { 
        return _matchableSymbol;
    }
    
    
    public ConceptMap getConceptMapRef()
    {   
        return _conceptMap;
    }



    /**
     * Adds a node to this big node, removing it from its previous big node if any.
     */
    public void addNodeToBigNode( final Node node ) throws DuplicateElementXcp
    {
        if( null == node )
        {
            throw new NullPointerException( "node" );
        }
        // Make sure the new node is not this node or in the hierarchy of this one.
        Node otherBigNode = this;
        while( otherBigNode != null )
        {
            if( otherBigNode == node )
            {
               throw new IllegalArgumentException( "Big node contained in node " + node.getId() );
            }
            otherBigNode = otherBigNode.getParentBigNodeRef();
        }
        // A node can only be in one big node at a time, so it is detached from any other parent
        // first; failures there are swallowed, and the node is moved on regardless.
        otherBigNode = node.getParentBigNodeRef();
        if(   null != otherBigNode
            && this != otherBigNode )
        {
            try
            {
        	otherBigNode.removeNodeFromBigNode( node.getId() );
            }
            catch( Exception ex )
            {
            	// do nothing
            }
        }
        
        // Creating _containedNodes is what makes this node a big node, and it must happen before
        // setParentBigNodeRef, which rejects a parent whose isBigNode() is false.
        if( null == _containedNodes )
        {
            _containedNodes = new ExtVector( DEFAULT_CONTAINED_NODES_VECTOR_SIZE );
            put( CONTAINED_NODES_KEY, _containedNodes );
        }
        else if( _containedNodes.containsElementWithId( node.getId() ) )
        {
            throw new DuplicateElementXcp( node.getId().toString() );
        }
        
        // An order from 1 to size() inserts the node at that 1-based slot; any other value,
        // including null, 0, negatives or size()+1 and beyond, appends it and gives it order
        // size().
        Integer order = node.getGroupOrder();
        if( order != null 
                && order.intValue() > 0 
                && order.intValue() <= _containedNodes.size() )
        {
        	_containedNodes.insertElementAt( node, order.intValue() - 1 );  // 0 based
        	// The loop starts at the 0-based index just after the inserted node and sets each
        	// later node's order to index + 1; with 3 nodes and an order of 2, the new node goes
        	// to index 1 and the nodes now at indexes 2 and 3 get orders 3 and 4.
        	for( int index = order; index < _containedNodes.size(); index++ )  // Set the following Nodes group order
        	{
        		Node tn = (Node) _containedNodes.elementAt( index );
        		( (Node) _containedNodes.elementAt( index ) ).setGroupOrder( index + 1 );
        	}

        }
        else
        {
        	_containedNodes.addElement( node );
        	node.setGroupOrder( _containedNodes.size() );
        }
        
        // setParentBigNodeRef can only throw for a null parent or one that is not a big node, and
        // neither can happen here because _containedNodes was just created if needed.
        try 
        {
        	node.setParentBigNodeRef( this ); // cyclic.
        }
        catch( Exception ex )
        {
        	// ignore, should not be interesting here.
        }
    }
    
    
    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of node
     *      refs associated to this node.
     */
    public void removeNodeFromBigNode( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        if( null == _containedNodes )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        // getElementWithId() is called instead of just removeElementWithId() because the element
        //      must still be looked up.
        final Node node = (Node)_containedNodes.getElementWithId( id );
        if( _containedNodes.removeElementWithId( id ) )
        {
        	// removeParentBigNodeRef finds this node no longer contains the child, so it only
        	// nulls the child's parent field instead of calling back into this method.
        	node.removeParentBigNodeRef();  // Remove cyclic reference from contained node.
        	// When the last child leaves, the node stops being a big node: isBigNode() turns
        	// false, the hashtable entry is dropped and every graphical representation is
        	// collapsed.
        	if( _containedNodes.isEmpty() )
        	{
	            remove( CONTAINED_NODES_KEY );  // updates hashTable
	            _containedNodes = null;
	            
	            // Collapse graphical representations:
	    	    Enumeration enumGNodeRefs = getGraphicalRepRefs();
	    	    while( enumGNodeRefs.hasMoreElements() )
	    	    {
	    	        final GraphicalNode gNode = (GraphicalNode) enumGNodeRefs.nextElement();
	    	        gNode.setExpandedStatus(false);
	    	    }
        	}
        	else 
        	{
        		// Update remaining sibling nodes' group order:
        		if( getGroupType() != null 
        				&& getGroupType().intValue() != 0 )
        		{
	        		for( int i = 0; i < _containedNodes.size(); i++ )
	            	{
	            		( (Node) _containedNodes.elementAt( i ) ).setGroupOrder( i + 1 );
	            	}
        		}
        	}
        }
        else
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
    }


    public void removeAllNodesFromBigNode()
    {
        // Children are iterated over a copy because removeParentBigNodeRef on each child checks
        // this node's list, and the live list has already been emptied at this point.
        if( _containedNodes != null )
        {
            ExtVector tempVector = null;
            try 
            {
            	tempVector = (ExtVector) _containedNodes.clone();
            }
            catch( CloneNotSupportedException cnse )
            {
            	System.out.println("threw CloneNotSupportedException in Node>>removeAllNodesFromBigNode()");
            }
            // If clone failed, tempVector is still null here and this line throws.
            final Enumeration en = tempVector.elements();
            _containedNodes.removeAllElements();
            while( en.hasMoreElements() )
            {
                ( (Node)en.nextElement() ).removeParentBigNodeRef();   // Cyclic reference.
            }
            
            // Remove contained nodes from hashTable:
            remove( CONTAINED_NODES_KEY );
            _containedNodes = null;
        }

        // Collapse graphical representations:
	    Enumeration enumGNodeRefs = getGraphicalRepRefs();
	    while( enumGNodeRefs.hasMoreElements() )
	    {
	        final GraphicalNode gNode = (GraphicalNode) enumGNodeRefs.nextElement();
	        gNode.setExpandedStatus(false);
	    }
    }


    public Node getNodeWithinBigNodeRef( final ObjectId id ) throws ItemNotFoundXcp
    {
        final Node node;
        if( ( null == _containedNodes )
         || ( null == ( node = (Node)_containedNodes.getElementWithId( id ) ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        return node;
    }


    public Enumeration getNodeWithinBigNodeRefs()
    {
        return ( null == _containedNodes ) ? EmptyEnumeration.ENUMERATION : _containedNodes.elements();
    }


    public int getNodeWithinBigNodeCount()
    {
        return ( null == _containedNodes ) ? 0 : _containedNodes.size();
    }


    /**
     * @return the outgoing connection to the last node of a sequence group, or null.
     */
    public Connection getNodeWithinBigNodesConnected()
    {
    	if(    null == _containedNodes 
    		|| _containedNodes.isEmpty()
    		|| _outgoingConnections == null
    		|| _outgoingConnections.isEmpty() )
    	{
    		return null;
    	}
    	// Only group type 1 is treated as a sequence; for any other type, null is returned even if
    	// connections exist.
    	if( _groupType != null && _groupType.intValue() == 1 )
    	{
	    	// Get last node in sequence:
	    	Node ln = (Node) _containedNodes.lastElement();
	    	// Traverse the outgoing connections of this node:
	    	for( int i = 0; i < _outgoingConnections.size(); i++ )
	    	{
	    		// Connections are matched by identity against the last contained node, so the
	    		// result is the first outgoing connection that ends at that node.
	    		if( ( (Connection) _outgoingConnections.elementAt( i ) ).getSecondNodeRef() == ln )
	    		{
	    			// Second node is last node in sequence: group is connected
	    			return (Connection) _outgoingConnections.elementAt( i );
	    		}
	    	}
    	}
    	return null;
    }


    public boolean containsNodeInBigNode( final ObjectId id )
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        return ( null == _containedNodes ) ? false :  _containedNodes.containsElementWithId( id );
    }
    
    
    /**
     * Determine at run time if this is a big node. 
     */
    public boolean isBigNode()
    {
    	if( _containedNodes == null )
    		return false;
    	else
    		return true;
    }


    /**
     * Cross reference to the parent node if this node is an element of a big node. Invoked by 
     * {@link #addNodeToBigNode}
     * @throws InvalidParameterXcp if <code>node.isBigNode()</code> returns <code>false</code>.
     */
    protected void setParentBigNodeRef( final Node node )
            throws InvalidParameterXcp
    {
        // A parent must already be a big node, so it has to own _containedNodes before it is set
        // here.
        if( null == node )
        {
            throw new NullPointerException( "node" );
        }
        if( ! node.isBigNode() )
        {
            throw new InvalidParameterXcp( node.getId().toString() );
        }
        _parentBigNode = node;
    }


    /**
     * Cross reference to the parent node. Invoked by {@link #removeNodeFromBigNode}
     */
    protected void removeParentBigNodeRef()
    {
    	if( _parentBigNode == null )
    	{
    		return;
    	}
    	// This node might have already been removed from the parent node:
		if( _parentBigNode.containsNodeInBigNode( getId() ) )
		{
	    	try
	    	{
	    		_parentBigNode.removeNodeFromBigNode( getId() );
	    	}
	    	catch( Exception ex )
	    	{
	    		// ignore, should not be interesting here.
	    	}
		}
		_parentBigNode = null;
    }


    /**
     * Retrieve the node's parent big node, or null if no parent exists.
     * @return the _parentBigNode
     */
    public Node getParentBigNodeRef()
    {
        return _parentBigNode;
    }


    /**
     * @return true if shortcut is defined
     */
    public boolean hasShortCut()
    {
    	if( _shortcut == null )
    		return false;
    	else
    		return true;
    }



    /**
     * Unlike setURI and setLabel, changing the shortcut does not mark the node modified.
     */
    public void setShortCut( final ResourceLink shortcut )
            throws InvalidParameterXcp
    {
        if( null == shortcut )
        {
            throw new NullPointerException( "shortcut" );
        }
        _shortcut = shortcut;
    }


    public void removeShortcut()
    {
    	if( _shortcut == null )
    	{
    		return;
    	}
    	_shortcut = null;
    }

    public ResourceLink getShortcut()
    {
        return _shortcut;
    }




    /**
     * Set the URI for this node.
     */
    public void setURI( final String uri )
    {
    	if( null == uri )
    	{
    		throw new NullPointerException("uri");
    	}
        _uri = uri;
        setModified();
    }



    /**
     * Clean the URI for this node.
     */
    public void cleanURI()
    {
        _uri = null;
        setModified();
    }





    /**
     * Retrieve this node's URI.
     * @return URI, or null if not yet set.
     */
    public String getURI()
    {
        return _uri;
    }
    
    
    
    
    //----------------------------------------------------------------------------------------------
    //
    //			Node grouping methods:
    //
    //----------------------------------------------------------------------------------------------
	/**
	 * Set the group type for this node.
	 * @param iType
	 */
	public void setGroupType( final int iType )
	{
		if(    _groupType != null 	
			&& _groupType.intValue() == iType )
		{
			return;
		}
		_groupType = iType;
		setModified();
	}

	/**
	 * Clean the groupType variable for this node.
	 */
	public void removeGroupType()
	{
    	if( _groupType == null )
    	{
    		return;
    	}
    	_groupType = null;
        setModified();
	}

	/**
	 * 
	 * @return the group type; 0 for a big node without a group type, otherwise null if not set.
	 */
	public Integer getGroupType()
	{
		// A big node with no stored type reports 0, so callers cannot tell "unset" from an
		// explicit 0 once _containedNodes exists.
		if( _groupType == null && _containedNodes != null )
		{
			return 0;
		}
		else
		{
			return _groupType;
		}
	}


	/**
	 * Set the group order for this node.
	 * @param iOrder
	 */
	public void setGroupOrder( final int iOrder )
	{
		// Setting order 0 on an unset order is a no-op, so null and 0 count as the same "no
		// order"; any other change marks the node modified.
		if(    ( _groupOrder == null && iOrder == 0 ) 		// groupOrder == null is also allowed. 
			|| ( _groupOrder != null && _groupOrder.intValue() == iOrder ) )	
		{
			return;
		}
		_groupOrder = iOrder;
		setModified();
	}

	/**
	 * Clean the groupOrder variable for this node.
	 */
	public void removeGroupOrder()
	{
    	if( _groupOrder == null )
    	{
    		return;
    	}
    	_groupOrder = null;
        setModified();
	}

	/**
	 * 
	 * @return Integer, or null if not set.
	 */
	public Integer getGroupOrder()
	{
		return _groupOrder;
	}

	
	
	/**
	 * Set the group connected status for this node.
	 * @param bConnected
	 * @return the nodes whose status changed.
	 */
	public Vector setGroupConnected( final boolean bConnected )
	{
		Vector vChanged = new Vector();
		// Returns an empty vector when nothing changed, otherwise a vector holding only this node,
		// so callers can collect the changed nodes.
		if(  _groupConnected != null && _groupConnected.booleanValue() == bConnected )
		{
			return vChanged;
		}
		_groupConnected = bConnected;
		vChanged.add( this );
		setModified();
		return vChanged;
	}

	/**
	 * Clean the groupConnected variable for this node.
	 */
	public void removeGroupConnected()
	{
    	if( _groupConnected == null )
    	{
    		return;
    	}
    	_groupConnected = null;
        setModified();
	}

	/**
	 * 
	 * @return Boolean, or null if not set.
	 */
	public Boolean getGroupConnected()
	{
		return _groupConnected;
	}

	
	
	/**
	 * Set the locked status for this node and all contained nodes.
	 * @param locked
	 * @return the nodes whose status was set.
	 */
	public Vector setNodeLocked( final boolean locked )
	{
		// This node and every contained node at any depth are always set and marked modified; the
		// contains check only keeps the same node from being listed twice in the result.
		Vector vChanged = new Vector();
		vChanged.add( this );
		_nodeLocked = locked;
		setModified();
		if( _containedNodes != null && ! _containedNodes.isEmpty() )
		{
			Enumeration en = _containedNodes.elements();
			Node n = null;
			while( en.hasMoreElements() )
			{
				n = (Node) en.nextElement();
				if( ! vChanged.contains( n ) )
				{
					vChanged.addAll( n.setNodeLocked( locked ) );
				}
			}
		}
		return vChanged;
	}


	/**
	 * 
	 * @return true if this node is locked.
	 */
	public boolean getNodeLocked()
	{
		return _nodeLocked;
	}

	

    /**
     * 
     * @param resourceGroup
     * @throws NullPointerException if <code>resourceGroup</code> is <code>null</code>.
     * @throws DuplicateElementXcp if a resource group with the same id exists in the current
     *      _transientResourceGroups collection.
     */
    public void addTransientResourceGroupRef( final ResourceGroup resourceGroup ) throws DuplicateElementXcp
    {
        if( null == resourceGroup )
        {
            throw new NullPointerException( "resourceGroup" );
        }

        if( null == _transientResourceGroups )  // this is handling collection for resource group references.
        {
            _transientResourceGroups = new ExtHashtable( DEFAULT_RESOURCE_GROUPS_HASHTABLE_SIZE );
            // Transient groups are registered with putTrans under a literal key rather than put,
            // so they stay out of the persistent hashtable that RESOURCE_GROUPS_KEY uses.
            putTrans( "TRANSIENT_RESOURCE_GROUPS", _transientResourceGroups );
        }
        else if( _transientResourceGroups.containsKey( resourceGroup.getId() ) )
        {
            throw new DuplicateElementXcp( resourceGroup.getId().toString() );
        }
        
        resourceGroup.setNodeRef( this ); // cyclic.
        _transientResourceGroups.put( resourceGroup.getId(), resourceGroup );
    }
    

    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of resource 
     *      group refs currently associated to this node.
     */
    public void removeTransientResourceGroup( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        if( ( null == _transientResourceGroups )
         || ( null == _transientResourceGroups.remove( id ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
    }
    
    
    public void removeAllTransientResourceGroups()
    {
        if( _transientResourceGroups != null )
        {
            _transientResourceGroups.clear();
        }
    }


    /**
     * 
     * @param id
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     * @throws ItemNotFoundXcp if <code>id</code> cannot be found within the current collection of resource 
     *      group refs currently associated to this node.
     */
    public ResourceGroup getTransientResourceGroupRef( final ObjectId id ) throws ItemNotFoundXcp
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        ResourceGroup resourceGroup;
        if( ( null == _transientResourceGroups )
         || ( null == ( resourceGroup = (ResourceGroup)_transientResourceGroups.get( id ) ) ) )
        {
            throw new ItemNotFoundXcp( id.toString() );
        }
        return resourceGroup;
    }


    /**
     * @return true if node has transient resource groups assigned to it, false otherwise.
     */
    public boolean hasTransientResourceGroups()
    {
    	if(  null != _transientResourceGroups
    		&& ! _transientResourceGroups.isEmpty() )
    	{
    		return true;
    	}
    	return false;
    }

    /**
     * @return transient resource group refs, or empty enum
     */
    public Enumeration getTransientResourceGroupRefs()
    {
        return ( null == _transientResourceGroups ) 
                ? EmptyEnumeration.ENUMERATION 
                :  _transientResourceGroups.elements();
    }
    
    
    /**
     * 
     * @param id The ObjectId of the resource group being looked for by the invoking code. It
     *      cannot be <code>null</code>.
     * @return true if the <code>id</code> param is used to as a key for a resource group 
     *      within the collection of transient resource group refs. Else, <code>false</code>.
     * @throws NullPointerException if <code>id</code> is <code>null</code>.
     */
    public boolean containsTransientResourceGroup( final ObjectId id )
    {
        if( null == id )
        {
            throw new NullPointerException( "id" );
        }
        return ( null == _transientResourceGroups ) ? false :  _transientResourceGroups.containsKey( id );
    }
    
    
    /**
     * @return both static and transient resource group refs.
     */
    public Enumeration getAllResourceGroupRefs()
    {
        // When only one table exists, its own enumeration is returned; when both exist, the groups
        // are copied into a snapshot, persistent ones first, then transient ones.
        if( ( null == _resourceGroups )
         && ( null == _transientResourceGroups ) )
        {
            return EmptyEnumeration.ENUMERATION;
        }
        else if( null == _transientResourceGroups )
        {
            return _resourceGroups.elements();
        }
        else if( null == _resourceGroups )
        {
            return _transientResourceGroups.elements();
        }
        Enumeration en;
        Vector vAllResGrps = new Vector( 7 );
        en = _resourceGroups.elements();
        while( en.hasMoreElements() )
        {
            vAllResGrps.add( en.nextElement() );
        }
        en = _transientResourceGroups.elements();
        while( en.hasMoreElements() )
        {
            vAllResGrps.add( en.nextElement() );
        }
        return vAllResGrps.elements();
    }



    
    
    
    // -----------------------------------------------------------------
    //
    //   Overriden base class methods.
    //
    // -----------------------------------------------------------------

    
    /**
     * Make a copy of this Object that is appropriate for cut, copy, and paste operations.
     * This is a recursive operation.
     */
    @Override
    public Object copyForGUICutCopyPaste( Hashtable processedObjects ) throws CloneXcp
    {
        // processedObjects maps each original to its copy; reusing an existing entry keeps shared
        // sub-objects shared and stops recursion on cycles.
        if( processedObjects == null )
        {
            processedObjects = new Hashtable( 5 );
        }
        else if( processedObjects.containsKey( this ) )
        {
            return processedObjects.get( this );
        }
        Node copy = (Node)super.copyForGUICutCopyPaste( processedObjects );

        // The copy is detached from the map, its parent, its connections and its groups; children
        // and groups are then copied again below, so the copy owns fresh instances.
        copy._conceptMap = null;
        copy._parentBigNode = null;

        copy._containedNodes = null;

        copy._outgoingConnections = null;
        copy._incomingConnections = null;
        
        copy.remove( OUTGOING_CONNECTIONS_KEY );
        copy.remove( INCOMING_CONNECTIONS_KEY );
        copy.remove( CONTAINED_NODES_KEY );

        copy._resourceGroups = null;
        copy._transientResourceGroups = null;
        copy.remove( RESOURCE_GROUPS_KEY );
        copy.removeTrans( "TRANSIENT_RESOURCE_GROUPS" );	

        // A pasted copy always starts unlocked, whatever the state of the original.
        copy._nodeLocked = false;
        
        // The hashtable is rebuilt from the cleared fields before children are added, so
        // addNodeToBigNode and addResourceGroupRef store their fresh collections into a consistent
        // table.
        copy.updateHashtable();
        
        Enumeration en = null;
        if( isBigNode() )
        {
            en = getNodeWithinBigNodeRefs();
            while( en.hasMoreElements() )
            {
                final Node n = (Node)en.nextElement();
                final Node nCpy = (Node)n.copyForGUICutCopyPaste( processedObjects );
                // Failure to attach a copied child is ignored, so the copied tree can be missing
                // children without any error being reported.
                try
                {
                	copy.addNodeToBigNode( nCpy );
                }
                catch( Exception ex )
                {
                    // ignore.
                }
            }
        }

        en = getResourceGroupRefs();
        while( en.hasMoreElements() )
        {
            final ResourceGroup rg = (ResourceGroup)en.nextElement();
            final ResourceGroup rgCpy = (ResourceGroup)rg.copyForGUICutCopyPaste( processedObjects );
            try
            {
                // Unlike child nodes, a failure to attach a copied resource group aborts the whole
                // copy with a CloneXcp.
                copy.addResourceGroupRef( rgCpy );
            }
            catch( Exception xcp )
            {
                throw new CloneXcp( xcp.getMessage() );
            }
        }
        
        en = getTransientResourceGroupRefs();
        while( en.hasMoreElements() )
        {
            final ResourceGroup rg = (ResourceGroup)en.nextElement();
            final ResourceGroup rgCpy = (ResourceGroup)rg.copyForGUICutCopyPaste( processedObjects );
            try
            {
                copy.addTransientResourceGroupRef( rgCpy );
            }
            catch( Exception xcp )
            {
                throw new CloneXcp( xcp.getMessage() );
            }
        }
        
        return copy;
    }
    
    
    

    @Override
    public Object CloneConvertRefsToIDsAndAddToHT( Hashtable processedObjects ) throws CloneXcp
    {
        if( processedObjects == null )
        {
            processedObjects = new Hashtable( 5 );
        }
        else if( processedObjects.containsKey( this ) )
        {
            return processedObjects.get( this );
        }
        Node copy = (Node)super.CloneConvertRefsToIDsAndAddToHT( processedObjects );

        copy._conceptMap = null;
        copy._parentBigNode = null;

        copy._containedNodes = null;

        copy._outgoingConnections = null;
        copy._incomingConnections = null;

        copy._resourceGroups = null;
        copy._transientResourceGroups = null;

        copy.remove( OUTGOING_CONNECTIONS_KEY );
        copy.remove( INCOMING_CONNECTIONS_KEY );
        copy.remove( CONTAINED_NODES_KEY );
        copy.remove( RESOURCE_GROUPS_KEY );
        copy.removeTrans( "TRANSIENT_RESOURCE_GROUPS" );	
        
        copy.updateHashtable();
        
        // A map or parent that was already cloned in this pass is linked as an object; otherwise
        // only its id string is stored, for ConvertIDsToRefs to turn back into a reference later.
        if( _conceptMap != null )
        {
            copy._conceptMap = (ConceptMap)processedObjects.get( _conceptMap );
            if( copy._conceptMap == null )
            {
                copy.put( CONCEPT_MAP_KEY, _conceptMap.getId().toString() );
            }
            else
            {
                copy.put( CONCEPT_MAP_KEY, copy._conceptMap );
            }
        }
        if( _parentBigNode != null )
        {
            copy._parentBigNode = (Node)processedObjects.get( _parentBigNode );
            if( copy._parentBigNode == null )
            {
                copy.put( PARENT_BIG_NODE_KEY, _parentBigNode.getId().toString() );
            }
            else
            {
                copy.put( PARENT_BIG_NODE_KEY, copy._parentBigNode );
            }
        }
        
        Enumeration en = null;
        if( isBigNode() )
        {
            en = getNodeWithinBigNodeRefs();
            // The children vector is only created when there is at least one child, so an empty
            // big node's clone has no _containedNodes and isBigNode() is false for it.
            if( en.hasMoreElements() )
            {
                copy._containedNodes = new ExtVector( 11 );
            }
            while( en.hasMoreElements() )
            {
                final Node n = (Node)en.nextElement();
                final Node nCpy = (Node)n.CloneConvertRefsToIDsAndAddToHT( processedObjects );
                copy._containedNodes.addElement( nCpy );
            }
            if( _containedNodes != null && ! _containedNodes.isEmpty() )
            {
                copy.put( CONTAINED_NODES_KEY, copy._containedNodes );
            }
        }

        en = getResourceGroupRefs();
        if( en.hasMoreElements() )
        {
            copy._resourceGroups = new ExtHashtable( 11 );
        }
        while( en.hasMoreElements() )
        {
            final ResourceGroup rg = (ResourceGroup)en.nextElement();
            final ResourceGroup rgCpy = (ResourceGroup)rg.CloneConvertRefsToIDsAndAddToHT( processedObjects );
            copy._resourceGroups.put( rgCpy.getId(), rgCpy );
        }
        if( copy._resourceGroups != null && ! copy._resourceGroups.isEmpty() )
        {
            copy.put( RESOURCE_GROUPS_KEY, copy._resourceGroups );
        }
        
        en = getTransientResourceGroupRefs();
        if( en.hasMoreElements() )
        {
            copy._transientResourceGroups = new ExtHashtable( 11 );
            copy.putTrans( "TRANSIENT_RESOURCE_GROUPS", copy._transientResourceGroups );
        }
        while( en.hasMoreElements() )
        {
            final ResourceGroup rg = (ResourceGroup)en.nextElement();
            final ResourceGroup rgCpy = (ResourceGroup)rg.CloneConvertRefsToIDsAndAddToHT( processedObjects );
            copy._transientResourceGroups.put( rgCpy.getId(), rgCpy );
        }
        // The transient table is also written with plain put, so it ends up in the persistent
        // hashtable; ConvertIDsToRefs later moves it back to the transient store.
        if( copy._transientResourceGroups != null )
        {
            copy.put( "TRANSIENT_RESOURCE_GROUPS", copy._transientResourceGroups );
        }
        
        return copy;
    }
    


    /**
     * Converts the object's ObjectId foreign key references (which must be present as Strings in
     *      the hashtable) into object references. 
     * <p>Once the conversion is made, the following transient member variables are updated:
     * <ul>{@link #_conceptMap}</ul>
     * <ul>{@link #_matchableSymbol}</ul>
     * <ul>{@link #_phrase}</ul>
     * <ul>{@link #_resourceGroups}</ul>
     * <ul>{@link #_transientResourceGroups}</ul>
     * <ul>{@link #_containedNodes}</ul>
     * <ul>{@link #_parentBigNode}</ul>
     * If the stored phrase is null, the '???' symbol is assigned to phrase (in other words, 
     * <code>_phrase = "???"</code>; <code>setModified()</code>) 
     * @param idToObjectHashtable Hashtable with keys that are the foreign key ObjectIds, represented by their
     *     String equivalent, and values that are the actual objects to replace the ObjectId 
     *     foreign key references with.
     * @param processedObjects Collection of the objects processed so far. This argument is typically
     *      passed in by super and sub classes to prevent included objects being processed multiple times.
     *      <code>null</code> can be passed in by the client code to instantiate the collection.
     */
    @Override
    public void ConvertIDsToRefs( final Hashtable idToObjectHashtable, Vector processedObjects )
            throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        if( processedObjects == null )
        {
            processedObjects = new Vector( 11 );
        }
        // Membership in processedObjects is tested with equals over a Vector, so each check costs
        // time in proportion to the number of objects already processed.
        if( processedObjects.contains( this ) )
        {   // This object was already processed.
            return;
        }
        
        super.ConvertIDsToRefs( idToObjectHashtable, processedObjects );
        
        _matchableSymbol = (String)get( MATCHABLE_SYMBOL_KEY );
        _containedNodes = (ExtVector)get( CONTAINED_NODES_KEY );
        _phrase = (String)get( PHRASE_KEY );
        if( null == _phrase )
        {
            _phrase = DEFAULT_PHRASE;
            setModified();
        }
        _resourceGroups = (ExtHashtable)get( RESOURCE_GROUPS_KEY );
        
        // A concept map reference still held as an id string is swapped for the object when the
        // lookup gives a ConceptMap; otherwise the string stays in the hashtable and _conceptMap
        // is left as it was.
        Object obj = get( CONCEPT_MAP_KEY );
        if( obj instanceof String )
        {
            obj = idToObjectHashtable.get( obj );
            if( ( null != obj )  &&  ( obj instanceof ConceptMap ) )
            {
                _conceptMap = (ConceptMap)obj;
                put( CONCEPT_MAP_KEY, obj );
            }
        }
        
        obj = get( PARENT_BIG_NODE_KEY );
        _parentBigNode = null;
        if( obj != null )
        {
            if( obj instanceof String )
            {
                obj = idToObjectHashtable.get( obj );
                if( ( null != obj )  &&  ( obj instanceof Node ) )
                {
                    _parentBigNode = (Node)obj;
                    put( PARENT_BIG_NODE_KEY, obj );
                }
            }
            else if( obj instanceof Node )
            {
                _parentBigNode = (Node)obj;
            }
        }
        
        if( _resourceGroups != null )
        {
            final Enumeration en = _resourceGroups.elements();
            while( en.hasMoreElements() )
            {
                final ResourceGroup rg = (ResourceGroup)en.nextElement();
                rg.ConvertIDsToRefs( idToObjectHashtable, processedObjects );
            }
        }
        
        _transientResourceGroups = (ExtHashtable)get( "TRANSIENT_RESOURCE_GROUPS" );
        if( _transientResourceGroups != null )
        {
            final Enumeration en = _transientResourceGroups.elements();
            while( en.hasMoreElements() )
            {
                final ResourceGroup rg = (ResourceGroup)en.nextElement();
                rg.ConvertIDsToRefs( idToObjectHashtable, processedObjects );
            }
            
            // The loaded transient groups move from the persistent hashtable back to the transient
            // store, the reverse of the put done when cloning.
            putTrans( "TRANSIENT_RESOURCE_GROUPS", _transientResourceGroups );
            remove( "TRANSIENT_RESOURCE_GROUPS" );
        }
        
        if( _containedNodes != null && ! _containedNodes.isEmpty() )
        {
            final Enumeration en = _containedNodes.elements();
            while( en.hasMoreElements() )
            {
                final Node n = (Node)en.nextElement();
                n.ConvertIDsToRefs( idToObjectHashtable, processedObjects );
            }
        }
        // Locked status is stored as the string "true"; any other value or a missing entry reads
        // as unlocked, ignoring surrounding spaces and case.
        String tmp = (String)get( NODE_LOCKED_KEY );
        _nodeLocked = ( ( tmp != null && tmp.trim().equalsIgnoreCase( "true" ) ) ? true : false );
        _groupType = (Integer)get( GROUP_TYPE_KEY );
        _groupOrder = (Integer)get( GROUP_ORDER_KEY );
        _groupConnected = (Boolean)get( GROUP_CONNECTED_KEY );
    }


    /**
     * Updates transients from the hashtable.
     * <p><dt><b>Postconditions:</b><dd>
     * (1) <code>_phrase</code> is assigned {@link #DEFAULT_PHRASE} if <code>get(
     *      _phrase)</code> returns null. 
     * @throws IncompatibleVersionXcp if a stored member has an unexpected type.
     * @throws VersionMismatchXcp if one or more members were not up to date with this object, meaning
     *      the object is not in it's final state.
     * @throws EssentialFieldMissingXcp if an essential field is not found during the update.
     */
    @Override
    public void updateTransients() throws IncompatibleVersionXcp, VersionMismatchXcp, EssentialFieldMissingXcp
    {
        super.updateTransients();
        boolean versionMismatch = false;
        try
        {
            // Every cast here can fail on data of the wrong type; a ClassCastException becomes
            // IncompatibleVersionXcp, and fields read before the failure keep their new values.
            _conceptMap = (ConceptMap)get( CONCEPT_MAP_KEY );
            _matchableSymbol = (String)get( MATCHABLE_SYMBOL_KEY );
            _containedNodes = (ExtVector)get( CONTAINED_NODES_KEY );
            _parentBigNode = (Node)get( PARENT_BIG_NODE_KEY );
            _phrase = (String)get( PHRASE_KEY );
            // A missing phrase is replaced with DEFAULT_PHRASE and the node marked modified, and
            // VersionMismatchXcp is thrown only after all the other fields have been loaded.
            if( null == _phrase )
            {   // versionMismatch case 1.
                versionMismatch = true;
                _phrase = DEFAULT_PHRASE;
                setModified();
            }
            _resourceGroups = (ExtHashtable)get( RESOURCE_GROUPS_KEY );
            _shortcut = (ResourceLink)get( SHORTCUT_KEY );
            _uri = (String)get( URI_KEY );
            String tmp = (String)get( NODE_LOCKED_KEY );
            _nodeLocked = ( ( tmp != null && tmp.trim().equalsIgnoreCase( "true" ) ) ? true : false );
            _groupType = (Integer)get( GROUP_TYPE_KEY );
            _groupOrder = (Integer)get( GROUP_ORDER_KEY );
            _groupConnected = (Boolean)get( GROUP_CONNECTED_KEY );
        }
        catch( ClassCastException e1 )
        {
            e1.printStackTrace();
            throw new IncompatibleVersionXcp();
        }
        if( versionMismatch )
        {
            throw new VersionMismatchXcp();
        }
    }

    
    
    @Override
    public void updateHashtable()
    {
        super.updateHashtable();
        if( _phrase != null )
            put( PHRASE_KEY, _phrase );
        else remove( PHRASE_KEY );
        
        if( _matchableSymbol != null )
            put( MATCHABLE_SYMBOL_KEY, _matchableSymbol );
        else remove( MATCHABLE_SYMBOL_KEY );
        
        if( _conceptMap != null )
            put( CONCEPT_MAP_KEY, _conceptMap );
        else remove( CONCEPT_MAP_KEY );
        
        if( _parentBigNode != null )
            put( PARENT_BIG_NODE_KEY, _parentBigNode );
        else remove( PARENT_BIG_NODE_KEY );
        
        if( _shortcut != null )
            put( SHORTCUT_KEY, _shortcut );
        else remove( SHORTCUT_KEY );
        
        if( _uri != null )
            put( URI_KEY, _uri );
        else remove( URI_KEY );
        
        // Only a locked state is written; an unlocked node has no entry at all, which the readers
        // above treat as unlocked.
        if( _nodeLocked )
        	put( NODE_LOCKED_KEY, "true" );
        else remove( NODE_LOCKED_KEY );
        
        if( _groupType != null )
        	put( GROUP_TYPE_KEY, _groupType );
        else remove( GROUP_TYPE_KEY );

        if( _groupOrder != null )
        	put( GROUP_ORDER_KEY, _groupOrder );
        else remove( GROUP_ORDER_KEY );

        if( _groupConnected != null )
        	put( GROUP_CONNECTED_KEY, _groupConnected );
        else remove( GROUP_CONNECTED_KEY );

    }

    
    // -----------------------------------------------------------------
    //
    //		   Class members
    //
    // -----------------------------------------------------------------

    protected transient Boolean _nodeLocked = false;
    /**
     * Group type 1 marks a sequence for getNodeWithinBigNodesConnected; types other than 0 also
     * trigger order renumbering when a child is removed.
     */
    protected transient Integer _groupType = null;	// 0/1
    protected transient Integer _groupOrder = null;	// Any positive Integer
    /**
     * The constructors reset this to null, so a newly built node reports no connected status until
     * setGroupConnected is called.
     */
    protected transient Boolean _groupConnected = false;
    
    
    protected static final String DEFAULT_PHRASE = "???";
    
    private static final int DEFAULT_INCOMING_CONNECTIONS_VECTOR_SIZE = 6;
    private static final int DEFAULT_OUTGOING_CONNECTIONS_VECTOR_SIZE = 6;
    private static final int DEFAULT_RESOURCE_GROUPS_HASHTABLE_SIZE = 7;
    private static final int DEFAULT_CONTAINED_NODES_VECTOR_SIZE = 7;
    
    protected static final String CONCEPT_MAP_KEY = "_conceptMap";
    protected static final String INCOMING_CONNECTIONS_KEY = "_incomingConnections";
    protected static final String MATCHABLE_SYMBOL_KEY = "_matchableSymbol";
    protected static final String OUTGOING_CONNECTIONS_KEY = "_outgoingConnections";
    protected static final String PHRASE_KEY = "_phrase";
    protected static final String RESOURCE_GROUPS_KEY = "_resourceGroups";
    protected static final String CONTAINED_NODES_KEY = "_containedNodes";
    protected static final String PARENT_BIG_NODE_KEY = "_parentBigNode";
    protected static final String SHORTCUT_KEY = "_shortcut";
    protected static final String URI_KEY = "_uri";
    protected static final String NODE_LOCKED_KEY = "_nodeLocked";
    
    public static final String COMMENT_DISPLAY_KEY = "COMMENT_DISPLAY";
    public static final String COMMENT_NOT_DISPLAY_KEY = "COMMENT_NOT_DISPLAY";
    
    public static final String WEIGHT_KEY = "_weight";
    public static final String WEIGHT_IS_CHANGEABLE_KEY = "_weightIsChangable";
    public static final String RULES_VECTOR_KEY = "_rulesVector";
    
    public static final String GROUP_TYPE_KEY = "_groupType";
    public static final String GROUP_ORDER_KEY = "_groupOrder";
    public static final String GROUP_CONNECTED_KEY = "_groupConnected";
        
    /**
     * Added to each subclass's count to size the base hashtable in the constructors.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 6;
    
    private static final long serialVersionUID = 9039386936461877870L;
    
}   // End class Node.
