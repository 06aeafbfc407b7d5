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
 * Instances of Connection define a binary relationship between two nodes (Nodes may be of type Concept or LinkingPhrase).
 * A connection may hold a back pointer to the ConceptMap it belongs to.
 */
public class Connection extends Entity
{
	/**
	 * Sets the Qualifier of this Connection. This
	 * replaces any Qualifier previously associated with this Connection.
	 * @param qualifier The instance of Qualifer to be set
	 */
	public void setQualifierRef( Qualifier qualifier )
	{
		if ( qualifier == null )
		{
			throw new NullPointerException( "qualifier" );
		}
		_qualifier = qualifier;
		setModified();
	}

	/**
	 * Returns the Qualifier associated with this Connection, if one exists.
	 * @return An instance of Qualifer associated with this Connection.
	 */
	public Qualifier getQualifierRef()
	{
		return _qualifier;
	}

	/**
	 * Returns the first node of this Connection.
	 */
	public Node getFirstNodeRef()
	{
		return _firstNode;
	}

	/**
	 * Requires _secondNode to be set, since its id is compared. A node with the same id as the
	 * second node is rejected. Only the field changes; the Hashtable entry follows on
	 * updateHashtable.
	 */
	public void setFirstNodeRef( Node firstNode )
		throws InvalidParameterXcp
	{
		if ( firstNode == null )
		{
			throw new NullPointerException( "node" );
		}
		if ( firstNode.getId().equals( _secondNode.getId() ) )
		{
			throw new InvalidParameterXcp( "new node has same id as existing second node: " +
										   " " + _secondNode.getId() );
		}
		_firstNode = firstNode;
		setModified();
	}

	public Node getSecondNodeRef()
	{
		return _secondNode;
	}

	/**
	 * Mirrors setFirstNodeRef: requires _firstNode to be set and rejects a node with its id.
	 */
	public void setSecondNodeRef( Node secondNode )
		throws InvalidParameterXcp
	{
		if ( secondNode == null )
		{
			throw new NullPointerException( "node" );
		}
		if ( secondNode.getId().equals( _firstNode.getId() ) )
		{
			throw new InvalidParameterXcp( "new node has same id as existing first node: " +
										   " " + _firstNode.getId() );
		}
		_secondNode = secondNode;
		setModified();
	}

	/**
	 * Matches by id, not identity, so another instance of an endpoint still finds the other end.
	 * Throws InvalidParameterXcp when oneNode is neither endpoint.
	 */
	public Node getOtherNodeRef( Node oneNode )
		throws InvalidParameterXcp
	{
		if ( oneNode.getId().equals( _firstNode.getId() ) )
		{
			return _secondNode;
		}
		if ( oneNode.getId().equals( _secondNode.getId() ) )
		{
			return _firstNode;
		}
		throw new InvalidParameterXcp();
	}

	/**
	 * Sets the ConceptMap to which this Connection belongs.
	 * @param conceptMap The instance of ConceptMap to be set
	 */
	public void setConceptMapRef( ConceptMap conceptMap )
	{
		if ( conceptMap == null )
		{
			throw new NullPointerException( "conceptMap" );
		}
		_conceptMap = conceptMap;
		setModified();
	}

	/**
	 * Returns the ConceptMap to which this Connection belongs.
	 */
	public ConceptMap getConceptMapRef()
	{
		return _conceptMap;
	}

	/**
	 * Returns true iff the receiving Connection is to be treated as bidirectional.
	 */
	public boolean isBidirectional()
	{
		// An unset value (null) reads as unidirectional.
		return _bidirectional == null ? false : _bidirectional.booleanValue();
	}

	/**
	 * Sets the bidirectional sense of the receiving connection to given value
	 */
	public void setBidirectional( boolean bidirectional )
	{
		// Only a real change marks the Connection modified. The first call always counts as a
		// change, because null differs from both values.
		if ( _bidirectional == null ||
			 _bidirectional.booleanValue() != bidirectional )
		{
			_bidirectional = bidirectional;
			setModified();
		}
	}

	/**
	 * Adds an instance of Proposition to the receiving Connection.
	 * @param proposition The instance of Proposition to be added
	 */
	public void addPropositionRef( Proposition proposition )
		throws DuplicateElementXcp
	{
		if ( proposition == null )
		{
			throw new NullPointerException( "proposition" );
		}
		// The vector is created lazily, and the same object is stored in the Hashtable, so later
		// additions appear there without updateHashtable. A new vector is empty, so the duplicate
		// check is only needed on the else branch.
		if ( _propositions == null )
		{
			_propositions = new ExtVector( PROPOSITIONS_VECTOR_SIZE );
			put( PROPOSITIONS_KEY, _propositions );
		}
		else if ( _propositions.containsElementWithId( proposition.getId() ) )
		{
			throw new DuplicateElementXcp( proposition.getId().toString() );
		}
		_propositions.addElement( proposition );
	}

	/**
	 * Removes all instances of Proposition previously associated with
	 * this Connection instance.
	 */
	public void removeAllPropositions()
	{
		if ( _propositions != null )
		{
			_propositions.removeAllElements();
		}
	}

	/**
	 * Removes the specified instance of Proposition from this Connection
	 * instance.
	 * @param id The instance of ObjectId representing the Proposition to be removed
	 */
	public void removeProposition( ObjectId id )
		throws ItemNotFoundXcp
	{
		if ( null == id )
		{
			throw new NullPointerException( "id" );
		}
		// Throws ItemNotFoundXcp both when no proposition was ever added and when the id is not
		// among them.
		if ( null == _propositions )
		{
			throw new ItemNotFoundXcp( id.toString() );
		}
		if ( ! _propositions.removeElementWithId( id ) )
		{
			throw new ItemNotFoundXcp( id.toString() );
		}
	}

	/**
	 * Returns an instance of Enumeration over PropositionRefs 
	 * associated with this Connection instance.
	 * @return An instance of Enumeration over PropositionRefs
	 * associated with this Connection instance
	 */
	public Enumeration getPropositionRefs()
	{
		if ( null == _propositions )
		{
			// Callers always get an Enumeration, never null.
			return EmptyEnumeration.ENUMERATION;
		}
		return _propositions.elements();
	}

	/**
	 * Adds the given GraphicalEntity as a graphical representation of
	 * the receiving Connection within the context in which it appears in the
	 * given GraphicalContainer.
	 *
	 * If gc represents a concept map other than _conceptMap (if _conceptMap != null), an IllegalArgumentException is thrown.
	 */
	public void addGraphicalRepRef( GraphicalContainer gc,
									GraphicalEntity ge )
		throws DuplicateElementXcp
	{
		// Same rules as Concept.addGraphicalRepRef: a container without a concept map, a
		// GraphicalConnection without a connection, or a null ge skips the matching check.
		if ( _conceptMap != null &&
			 gc instanceof GraphicalConceptMap )
		{
			ConceptMap cmap = ((GraphicalConceptMap) gc).getConceptMapRef();
			if ( cmap != null && ! _conceptMap.getId().equals( cmap.getId() ) )
			{
				throw new IllegalArgumentException( "gc represents a concept map other than the one that contains this connection" );
			}
		}
		if ( ge instanceof GraphicalConnection )
		{
			Connection conn = ((GraphicalConnection) ge).getConnectionRef();
			if ( conn != null && ! getId().equals( conn.getId() ) )
			{
				throw new IllegalArgumentException( "ge represents a connection other than this one" );
			}
		}
		else if ( ge != null )
		{
			throw new IllegalArgumentException( "ge not a GraphicalConnection" );
		}
		super.protectedAddGraphicalRepRef( gc, ge );
	}


	///////////////////////////////////////////////////////////////////////
	/////////  Implement ClipboardNLObject Interface
	///////////////////////////////////////////////////////////////////////

	/**
	 * Create a copy of this Connection with deep copies of its two nodes
	 * and without its concept map and propositions.
	 */
	public Object copyForGUICutCopyPaste( java.util.Hashtable newlyCopiedEntities )
		throws CloneXcp
	{
		// The table maps originals to copies within one copy operation. If this Connection is
		// already a key, its earlier copy is returned, so a connection reached twice is copied
		// once.
		if ( null == newlyCopiedEntities )
		{
			newlyCopiedEntities = new Hashtable( 5 );
		}
		else if ( newlyCopiedEntities.containsKey( this ) )
		{
			return newlyCopiedEntities.get( this );
		}

		// Call super class implementation
		Connection copy = (Connection) super.copyForGUICutCopyPaste( newlyCopiedEntities );

		// Null out references that required backpointers
		copy._conceptMap = null;
		// The copy keeps no concept map or propositions. Only the nodes are put back below.
		copy._firstNode = null;
		copy._propositions = null;
		copy._secondNode = null;

		// Now remove corresponding key entries from Internal Hashtable representation
		copy.remove( CONCEPT_MAP_KEY );
		copy.remove( PROPOSITIONS_KEY );
		copy.remove( FIRST_NODE_KEY );
		copy.remove( SECOND_NODE_KEY );

		// Now perform deep copy of nodes
		copy._firstNode = (Node) getFirstNodeRef().copyForGUICutCopyPaste( newlyCopiedEntities );
		copy._secondNode = (Node) getSecondNodeRef().copyForGUICutCopyPaste( newlyCopiedEntities );

		// Now store the copied nodes in the Hashtable
		copy.put( FIRST_NODE_KEY, copy._firstNode );
		copy.put( SECOND_NODE_KEY, copy._secondNode );

		// Copy over _bidirectional if non-null
		if ( _bidirectional != null )
		{
			copy.put( BIDIRECTIONAL_KEY, _bidirectional );
		}

		// Now restore the nodes' backpointers to the copy
		try
		{
			// The copied nodes must list the copy among their connections: the first as outgoing,
			// the second as incoming, matching the originals.
			copy._firstNode.addOutgoingConnectionRef( copy );
			copy._secondNode.addIncomingConnectionRef( copy );
		}

		catch ( DuplicateElementXcp dx )
		{
			// A duplicate back pointer is only printed and the copy is still returned. Any other
			// failure aborts with CloneXcp.
			System.out.println( "Connection::copyForGUICutCopyPaste: ERROR setting node backpointers for copy" );
		}

		catch ( Exception xcp )
		{
			throw new CloneXcp( "Unable to set a Node's Backpointer" );
		}

		return copy;
	}

	/**
	 * Create a copy of this Connection in which the nodes, and the concept map
	 * if it has no new copy, are stored as id strings.
	 */
	public Object CloneConvertRefsToIDsAndAddToHT( java.util.Hashtable newConcepts )
		throws CloneXcp
	{
		// Same table rule as copyForGUICutCopyPaste.
		if ( newConcepts == null )
		{
			newConcepts = new Hashtable( 5 );
		}
		else if ( newConcepts.containsKey( this ) )
		{
			return newConcepts.get( this );
		}

		// Call super class implementation
		Connection copy = (Connection) super.CloneConvertRefsToIDsAndAddToHT( newConcepts );

		// Null out references that required backpointers
		copy._conceptMap = null;
		copy._firstNode = null;
		copy._propositions = null;
		copy._secondNode = null;

		// Now remove corresponding key entries from Internal Hashtable representation
		copy.remove( CONCEPT_MAP_KEY );
		copy.remove( FIRST_NODE_KEY );
		copy.remove( SECOND_NODE_KEY );

		// copy references to _conceptMap back into _conceptMap
		if ( _conceptMap != null )
		{
			// Prefers the concept map copy already made in this operation. Otherwise only its id
			// string is kept, for ConvertIDsToRefs to resolve.
			copy._conceptMap = (ConceptMap) newConcepts.get( _conceptMap );

			// If there is no new copy of _conceptMap, store its id
			if ( copy._conceptMap == null )
			{
				copy.put( CONCEPT_MAP_KEY, _conceptMap.getId().toString() );
			}
			// Otherwise reference to new clone of _conceptMap
			else
			{
				copy.put( CONCEPT_MAP_KEY, copy._conceptMap );
			}
		}

		// Store Node ids; ConvertIDsToRefs turns them back into references
		copy.put( FIRST_NODE_KEY, _firstNode.getId().toString() );
		copy.put( SECOND_NODE_KEY, _secondNode.getId().toString() );

		// Copy over _bidirectional if non-null
		if ( _bidirectional != null )
		{
			copy.put( BIDIRECTIONAL_KEY, _bidirectional );
		}

		return copy;
	}

	/**
	 * Convert String ids stored in this Hashtable to actual object references
	 * and restore the nodes' backpointers to this Connection.
	 */
	public void ConvertIDsToRefs( Hashtable oldIDsToNewRefs,
								  Vector firstTouch )
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		// Connections already in firstTouch are skipped, so a revisit returns at once.
		if ( firstTouch == null )
		{
			firstTouch = new Vector( 11 );
		}
		else if ( firstTouch.contains( this ) )
		{
			return;
		}

		// Call super class implementation
		super.ConvertIDsToRefs( oldIDsToNewRefs, firstTouch );

		Object newRef, idString;

		// _conceptMap
		idString = get( CONCEPT_MAP_KEY );
		// Only String values are treated as ids; an entry that is already a reference is left
		// alone. An id with no ConceptMap in the table stays a string without notice.
		if ( idString instanceof String )
		{
			newRef = oldIDsToNewRefs.get( idString );
			if ( newRef != null && newRef instanceof ConceptMap )
			{
				_conceptMap = (ConceptMap) newRef;
				put( CONCEPT_MAP_KEY, newRef );
			}
		}

		// _firstNode
		idString = get( FIRST_NODE_KEY );
		if ( idString instanceof String )
		{
			newRef = oldIDsToNewRefs.get( idString );
			// An id that maps to nothing or to a non-Node keeps its string entry, and _firstNode
			// keeps its earlier value. The problem is only printed.
			if ( newRef != null && newRef instanceof Node )
			{
				_firstNode = (Node) newRef;
				put( FIRST_NODE_KEY, newRef );

				// Now add Backpointer
				try
				{
					// Registers this Connection as outgoing on the resolved first node. A
					// duplicate is printed and ignored.
					_firstNode.addOutgoingConnectionRef( this );
				}
				catch ( DuplicateElementXcp e )
				{
					System.out.println( "Connection:ConvertIDsToRefs: " +
										"DuplicateElementXcp restoring _firstNode outgoing backpointer" );
				}
			}
			else
			{
				System.out.println( "Connection:ConvertIDsToRefs: Node not found 1: " + newRef );
			}
		}
		else
		{
			System.out.println( "Connection:ConvertIDsToRefs: id not instanceof String 1: " + idString );
		}

		// _secondNode
		idString = get( SECOND_NODE_KEY );
		if ( idString instanceof String )
		{
			newRef = oldIDsToNewRefs.get( idString );
			if ( newRef != null && newRef instanceof Node )
			{
				_secondNode = (Node) newRef;
				put( SECOND_NODE_KEY, newRef );

				// Now add Backpointer
				try
				{
					// The second node records this Connection as incoming.
					_secondNode.addIncomingConnectionRef( this );
				}
				catch ( DuplicateElementXcp e )
				{
					System.out.println( "Connection:ConvertIDsToRefs: " +
										"DuplicateElementXcp restoring _secondNode incoming backpointer" );
				}
			}
			else
			{
				System.out.println( "Connection:ConvertIDsToRefs: Node not found 2: " + newRef );
			}
		}
		else
		{
			System.out.println( "Connection:ConvertIDsToRefs: id not instanceof String 2: " + idString );
		}
	}

	/**
	 * Set the transient fields from the values restored in the Hashtable
	 */
	public void updateTransients()
		throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();
		// A value of the wrong type in the Hashtable surfaces as IncompatibleVersionXcp.
		try
		{
			_qualifier = (Qualifier) get( QUALIFIER_KEY );
			_firstNode = (Node) get( FIRST_NODE_KEY );
			// Both nodes are required. A missing second node is detected only after _qualifier and
			// _firstNode are already assigned.
			if ( null == _firstNode )
			{
				throw new EssentialFieldMissingXcp( FIRST_NODE_KEY );
			}
			_secondNode = (Node) get( SECOND_NODE_KEY );
			if ( null == _secondNode )
			{
				throw new EssentialFieldMissingXcp( SECOND_NODE_KEY );
			}
			_conceptMap = (ConceptMap) get( CONCEPT_MAP_KEY );
			_propositions = (ExtVector) get( PROPOSITIONS_KEY );
			_bidirectional = (Boolean) get( BIDIRECTIONAL_KEY );
		}
		catch ( ClassCastException xcp )
		{
			throw new IncompatibleVersionXcp();
		}
	}

	/**
	 * Synchronize the Hashtable fields with the transient fields of the instance.
	 */
	public void updateHashtable()
	{
		// _propositions is not written here, because addPropositionRef stores the vector itself in
		// the Hashtable.
		super.updateHashtable();
		if ( _conceptMap != null )
		{
			put( CONCEPT_MAP_KEY, _conceptMap );
		}
		else
		{
			remove( CONCEPT_MAP_KEY );
		}
		// Nodes are always put, and Hashtable rejects null values, so both nodes must be set.
		// Optional fields are removed when null so no stale entry survives.
		put( FIRST_NODE_KEY, _firstNode );
		if ( _qualifier != null )
		{
			put( QUALIFIER_KEY, _qualifier );
		}
		else
		{
			remove( QUALIFIER_KEY );
		}
		put( SECOND_NODE_KEY, _secondNode );
		if ( _bidirectional != null )
		{
			put( BIDIRECTIONAL_KEY, _bidirectional );
		}
		else
		{
			remove( BIDIRECTIONAL_KEY );
		}
	}

	public String prettyPrint() {
		StringBuffer sb = new StringBuffer();
		sb.append("Connection:");
		sb.append(getId().toString());
		sb.append(":");
		
		sb.append("\n");
		
		return sb.toString();
	}

	/**
	 * The concept map containing the Connection.
	 */
	protected transient ConceptMap _conceptMap;

	/**
	 * The first member of the pair connected by this Connection.
	 */
	protected transient Node _firstNode;

	/**
	 * The Propositions associated with this Connection.
	 */
	protected transient ExtVector _propositions;

	/**
	 * The qualifier for this Connection.
	 */
	protected transient Qualifier _qualifier;

	/**
	 * The second member of the pair connected by this Connection.
	 */
	protected transient Node _secondNode;

	/**
	 * Denotes whether the Connection is to be considered bidirectional or
	 * uni-directional; null if never set.
	 */
	protected transient Boolean _bidirectional;

	private static final int PROPOSITIONS_VECTOR_SIZE = 6;

	/**
	 * Construct a Connection that is an association between two nodes of
	 * a concept map. The Connection "connects" two Concept or LinkingPhrase
	 * objects.
	 *
	 * Throws an InvalidParameterXcp if firstNode and secondNode have the same
	 * id.
	 */
	public Connection( Node firstNode, Node secondNode )
		throws InvalidParameterXcp
	{
		super( TRANSIENT_VARIABLE_COUNT );
		if ( null == firstNode )
		{
			throw new NullPointerException( "firstNode" );
		}
		if ( null == secondNode )
		{
			throw new NullPointerException( "secondNode" );
		}
		if ( firstNode.getId().equals( secondNode.getId() ) )
		{
			throw new InvalidParameterXcp( "identical nodes; both contain id " + secondNode.getId() );
		}
		_firstNode = firstNode;
		_secondNode = secondNode;
		_bidirectional = null;
	}

	/**
	 * Same as other ctor but places connection in conceptMap.
	 */
	public Connection( Node firstNode, Node secondNode, ConceptMap conceptMap )
		throws InvalidParameterXcp
	{
		super( TRANSIENT_VARIABLE_COUNT );
		if ( null == conceptMap )
		{
			throw new NullPointerException( "conceptMap" );
		}
		if ( null == firstNode )
		{
			throw new NullPointerException( "firstNode" );
		}
		if ( null == secondNode )
		{
			throw new NullPointerException( "secondNode" );
		}
		if ( firstNode.getId().equals( secondNode.getId() ) )
		{
			throw new InvalidParameterXcp( "identical nodes; both contain id " + secondNode.getId() );
		}
		_firstNode = firstNode;
		_secondNode = secondNode;
		_conceptMap = conceptMap;
	}

	/**
	 * Leaves both nodes unset. The node setters need the other node set, and updateHashtable needs
	 * both.
	 */
	public Connection( ObjectId objectId )
	{
		super( objectId, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	 * Adds this class's Hashtable keys to the superclass defaults.
	 */
	public Vector getDefaultKeys()
	{
		Vector tempKeys = super.getDefaultKeys();
		tempKeys.add( CONCEPT_MAP_KEY );
		tempKeys.add( FIRST_NODE_KEY );
		tempKeys.add( PROPOSITIONS_KEY );
		tempKeys.add( QUALIFIER_KEY );
		tempKeys.add( SECOND_NODE_KEY );
		tempKeys.add( BIDIRECTIONAL_KEY );
		return tempKeys;
	}

	/**
	 * Entries are stored under these strings, so changing one leaves entries stored under the old
	 * name unread by updateTransients.
	 */
	private static final String CONCEPT_MAP_KEY			= "_conceptMap";
	private static final String FIRST_NODE_KEY			= "_firstNode";
	private static final String PROPOSITIONS_KEY		= "_propositions";
	private static final String QUALIFIER_KEY			= "_qualifier";
	private static final String SECOND_NODE_KEY			= "_secondNode";
	private static final String BIDIRECTIONAL_KEY		= "_bidirectional";
	private static final long serialVersionUID			= 127595270178126242L;

	private static final int TRANSIENT_VARIABLE_COUNT	= 5;
}
