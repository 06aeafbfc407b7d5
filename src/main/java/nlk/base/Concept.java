package nlk.base;

import nlk.exception.DuplicateElementXcp;

public class Concept extends Node
{
	/**
	 * Returns an instance of Concept with phrase = DEFAULT_PHRASE
	 */
	public Concept()
	{
		super( DEFAULT_PHRASE, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	 * Returns an instance of Concept with phrase = DEFAULT_PHRASE
	 * and _conceptMap = conceptMap.
	 */
	public Concept( ConceptMap conceptMap )
	{
		super( conceptMap, DEFAULT_PHRASE, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	 * Returns an instance of Concept with the given phrase.
	 */
	public Concept( String phrase )
	{
		super( phrase, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	 * Returns an instance of Concept with the given phrase
	 * and _conceptMap = conceptMap.
	 */
	public Concept( ConceptMap conceptMap, String phrase )
	{
		super( conceptMap, phrase, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	 * Returns an instance of Concept with the given id.
	 */
	public Concept( ObjectId objectId )
	{
		super( objectId, TRANSIENT_VARIABLE_COUNT );
	}

	/**
	 * Rejects a container bound to a different concept map, or an entity that is not a
	 * GraphicalConcept or stands for another concept. A container without a concept map, a
	 * GraphicalConcept without a concept, or a null entity skips the matching check and is passed
	 * on.
	 */
	public void addGraphicalRepRef( GraphicalContainer myGraphicalContainer,
									GraphicalEntity targetedEntity )
			  throws DuplicateElementXcp
	{
		if ( _conceptMap != null &&
			 myGraphicalContainer instanceof GraphicalConceptMap )
		{
			// Ensure that the GraphicalConceptMap represents the same _conceptMap.
			ConceptMap cmap = ((GraphicalConceptMap) myGraphicalContainer).getConceptMapRef();
			if ( cmap != null && ! _conceptMap.getId().equals( cmap.getId() ) )
			{
				throw new IllegalArgumentException( "gc represents a concept map other than the one that contains this concept" );
			}
		}
		if ( targetedEntity instanceof GraphicalConcept )
		{
			Concept concept = ((GraphicalConcept) targetedEntity).getConceptRef();
			if ( concept != null && ! getId().equals( concept.getId() ) )
			{
				throw new IllegalArgumentException( "ge represents a concept other than this one" );
			}
		}
		else if ( targetedEntity != null )
		{
			throw new IllegalArgumentException( "ge not a GraphicalConcept" );
		}
		super.protectedAddGraphicalRepRef( myGraphicalContainer, targetedEntity );
	}

	/**
	 * Produces one line "Concept:<label>:<id>:<number of graphical reps>" ending in a newline.
	 */
	public String prettyPrint() {
		StringBuffer sb = new StringBuffer();
		sb.append("Concept:");
		sb.append(getLabel());
		sb.append(":");
		sb.append(getId().toString());
		sb.append(":");
		sb.append(getNumGraphicalReps());
		
		sb.append("\n");
		
		return sb.toString();
	}
	
	private static final long serialVersionUID = -2217934502693679509L;

	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	protected static final String DEFAULT_PHRASE = "<concept>";
}
