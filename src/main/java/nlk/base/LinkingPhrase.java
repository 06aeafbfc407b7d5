package nlk.base;

import java.util.Enumeration;

import nlk.exception.DuplicateElementXcp;

/**
 *	A linking phrase defines the relationship between two concepts.
 */
public class LinkingPhrase extends Node
	{
	protected static final String DEFAULT_PHRASE = "<link>";
	/*
	 *----------------------------------------------------------------
	 * CONSTRUCTOR AND INITIALIZATION
	 *----------------------------------------------------------------
	 */
	
	/**
	 *	Create LinkingPhrase with a default phrase.
	 *	<br>
	 *	Use only to read existing map.
	 */
	public LinkingPhrase ()
		{ super(DEFAULT_PHRASE, TRANSIENT_VARIABLE_COUNT); }
	
	/**
	 *	Create LinkingPhrase with a default phrase.
	 *	<br>
	 *	Use only to read existing map in a specific ConceptMap.
	 */
	public LinkingPhrase(ConceptMap conceptMap)
		{ super(conceptMap, DEFAULT_PHRASE, TRANSIENT_VARIABLE_COUNT); }
	
	/**
	 *	Create LinkingPhrase with the given phrase.
	 *
	 *	@param phrase		Phrase between the two concepts.
	 */
	public LinkingPhrase(String phrase)
		{ super (phrase, TRANSIENT_VARIABLE_COUNT); }
   
	/**
	 *	Create LinkingPhrase with the given phrase.
	 *
	 *	@param phrase		Phrase between the two concepts.
	 *	@param conceptMap	ConceptMap to which this object belongs
	 */
	public LinkingPhrase(ConceptMap conceptMap, String phrase)
		{ super (conceptMap, phrase, TRANSIENT_VARIABLE_COUNT); }
   
	/**
	 *	Create LinkingPhrase with the given ObjectId.
	 */
	public LinkingPhrase(ObjectId id)
		{ super(id, TRANSIENT_VARIABLE_COUNT); }

	/*
	 *----------------------------------------------------------------
	 * 	PUBLIC INTERFACE METHODS
	 *----------------------------------------------------------------
	 */
	
	/**
	 *	Add given GraphicalEntity as a graphical representation and save
	 *	GraphicalContainer link.
	 *
	 *	@throws		DuplicateElementXcp		Attempt to add same element twice
	 */
	public void addGraphicalRepRef(GraphicalContainer gc, GraphicalEntity ge)
		throws DuplicateElementXcp
		{
		if (_conceptMap != null && gc instanceof GraphicalConceptMap)
			{
			ConceptMap cmap = ((GraphicalConceptMap)gc).getConceptMapRef();
			// Phrases compare by id, not identity, so an equal copy of the same map is accepted. A
			// phrase with no map, or a container that is not a concept map, skips this check.
			if (cmap != null && !_conceptMap.getId().equals(cmap.getId()))
				throw new IllegalArgumentException("gc represents a concept map" + 
				                                   " other than the one that" + 
				                                   " contains this linking phrase");
			}
		// A null ge passes these checks and goes to the superclass unchanged.
		if (ge instanceof GraphicalLinkingPhrase)
			{
			LinkingPhrase lp = ((GraphicalLinkingPhrase)ge).getLinkingPhraseRef();
			if (lp != null && !getId().equals(lp.getId()))
				throw new IllegalArgumentException("ge represents" + 
				                                   " a linking phrase other than this one");
			}
		else if (ge != null)
			throw new IllegalArgumentException("ge not a GraphicalLinkingPhrase"); 
		
		super.protectedAddGraphicalRepRef(gc, ge);
		}
	
	/**
	 * Only the far end of each connection is checked: the first node of an incoming one and the
	 * second node of an outgoing one. Returns true on the first Concept found.
	 */
	public boolean isLinkedToConcept() 
		{
		Connection conn;

		for (Enumeration incomingConns = getIncomingConnectionRefs(); incomingConns.hasMoreElements();) 
			{
			conn = (Connection) incomingConns.nextElement();
			if (conn.getFirstNodeRef() instanceof Concept) 
				return true;
			}
         
		for (Enumeration outgoingConns = getOutgoingConnectionRefs(); outgoingConns.hasMoreElements();) 
			{
			conn = (Connection) outgoingConns.nextElement();
			if(conn.getSecondNodeRef() instanceof Concept) 
				return true;
			}   

		/* if neither direction contains a concept, then this is a disconnected
		 * link.
		 */
		return false;
		}
	
	/**
	 * Zero because this class saves no fields of its own beyond Node's.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;  // change count if adding more transient variables.
	private static final long serialVersionUID = -5556351953714949117L;
	}
