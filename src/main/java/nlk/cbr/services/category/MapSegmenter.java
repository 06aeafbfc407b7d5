/*
 * Tags each concept of a concept map as major or minor for a category, depending on whether its
 * label shares a keyword with the category, and then greys out one group in the drawing.
 * segmentMap stores the tag with putTrans, using the tag name as both key and value.
 * hideMajorConcepts and hideMinorConcepts read that tag to lower the transparency of tagged
 * concepts, of linking phrases left without untagged concepts on both sides, and of their
 * connections. showAll resets the transparencies and unsegmentMap drops the tags, so segmentation
 * must come before hiding.
 */
package nlk.cbr.services.category;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.cbr.TextParser;
import nlk.cbr.Util;
import nlk.cbr.services.category.dataModel.Category;

public class MapSegmenter
{
	/**
	 * Tag key and value; hideConcepts and inferMajorConcepts only test whether it is present.
	 */
	private static final String MAJOR_CONCEPT = "majorConcept";
	private static final String MINOR_CONCEPT = "minorConcept";
	/**
	 * Transparency given to hidden elements; showAll puts back 1.0.
	 */
	private static final float GREYOUT_LEVEL = 0.2f;

	/**
	 * A concept with zero label keywords among the category keywords is tagged minor, and one with
	 * one or more is tagged major. Tags are only added here, so segmenting again without
	 * unsegmentMap can leave a concept with both. The result is always true.
	 */
	public static boolean segmentMap(GraphicalConceptMap gCmap, Category category, boolean enableInference) throws Exception
	{
		// Matching is by string equality, so category and label keywords must come out of their
		// sources in the same form.
		HashSet keywordSet = new HashSet(47);
		System.out.println("Category keywords:");
		for(Enumeration enumKeywords = category.getKeywords(); enumKeywords.hasMoreElements();)
		{
			String keyword = (String) enumKeywords.nextElement();
			System.out.println(keyword);
			keywordSet.add(keyword);
		}
		ConceptMap cmap = gCmap.getConceptMapRef();
		for(Enumeration enumConcepts = cmap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			String label = concept.getLabel();
			int numKeywordDetectedInCategory = 0;
			for(Enumeration enumKeywords = TextParser.getKeywordsFromConcept(label).elements(); enumKeywords.hasMoreElements();)
			{
				String keyword = (String) enumKeywords.nextElement();
				if(keywordSet.contains(keyword))
					numKeywordDetectedInCategory++;
			}
			if(numKeywordDetectedInCategory == 0)		// No keyword of the category detected, so it is a minor concept
			{
				concept.putTrans(MINOR_CONCEPT, MINOR_CONCEPT);
				continue;
			}
			concept.putTrans(MAJOR_CONCEPT, MAJOR_CONCEPT);
		}
		// Inference runs only after every concept is tagged, because it starts from the full set
		// of major concepts.
		if(enableInference)
			inferMajorConcepts(cmap);
		return true;
	}

	/**
	 * Greys out concepts tagged major, along with the linking phrases and connections hideConcepts
	 * ties to them.
	 */
	public static void hideMajorConcepts(GraphicalConceptMap gCmap) throws Exception
	{
		hideConcepts(MAJOR_CONCEPT, gCmap);
	}

	public static void hideMinorConcepts(GraphicalConceptMap gCmap) throws Exception
	{
		hideConcepts(MINOR_CONCEPT, gCmap);
	}

	/**
	 * Only the tags go; transparency is untouched, so hidden elements stay greyed until showAll.
	 */
	public static void unsegmentMap(GraphicalConceptMap gCmap) throws Exception
	{
		ConceptMap conceptMap = gCmap.getConceptMapRef();
		for(Enumeration enumConcepts = conceptMap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			concept.removeTrans(MAJOR_CONCEPT);
			concept.removeTrans(MINOR_CONCEPT);
		}
	}

	/**
	 * Connections are reset only through the linking phrases they attach to, not through concepts.
	 */
	public static void showAll(GraphicalConceptMap gCmap) throws Exception
	{
		ConceptMap conceptMap = gCmap.getConceptMapRef();
		ObjectId gContainerId = gCmap.getGraphicalContainerId();
		for(Enumeration enumConcepts = conceptMap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			GraphicalConcept gConcept = (GraphicalConcept) concept.getGraphicalRepRef(gContainerId);
			gConcept.setTransparencyLevel(1.0f);
		}
		for(Enumeration enumLinkingPhrase = conceptMap.getLinkingPhraseRefs(); enumLinkingPhrase.hasMoreElements();)
		{
			LinkingPhrase linkingPhrase = (LinkingPhrase) enumLinkingPhrase.nextElement();
			GraphicalLinkingPhrase gLinkingPhrase = (GraphicalLinkingPhrase) linkingPhrase.getGraphicalRepRef(gContainerId);
			gLinkingPhrase.setTransparencyLevel(1.0f);
			setConnectionsTransparencyLevel(linkingPhrase, gContainerId, 1.0f);
		}
	}

	private static void setConnectionsTransparencyLevel(Node node, ObjectId gContainerId, float level) throws Exception
	{
		for(Enumeration enumConnections = node.getOutgoingConnectionRefs(); enumConnections.hasMoreElements();)
		{
			Connection connection = (Connection) enumConnections.nextElement();
			GraphicalConnection gConnection = (GraphicalConnection) connection.getGraphicalRepRef(gContainerId);
			gConnection.setTransparencyLevel(level);
		}
		for(Enumeration enumConnections = node.getIncomingConnectionRefs(); enumConnections.hasMoreElements();)
		{
			Connection connection = (Connection) enumConnections.nextElement();
			GraphicalConnection gConnection = (GraphicalConnection) connection.getGraphicalRepRef(gContainerId);
			gConnection.setTransparencyLevel(level);
		}
	}

	/**
	 * In the first pass, every tagged concept and all its connections drop to GREYOUT_LEVEL. In
	 * the second pass, a linking phrase is spared only if it has at least one untagged concept
	 * feeding it and one untagged concept it points to; otherwise it and its connections are
	 * greyed. Example when hiding minor concepts: A(major) -> lp -> B(minor) greys lp, while
	 * A(major) -> lp -> C(major) leaves it. Nothing is raised back, so successive hides
	 * accumulate.
	 */
	private static void hideConcepts(String conceptType, GraphicalConceptMap gCmap) throws Exception
	{
		ConceptMap conceptMap = gCmap.getConceptMapRef();
		ObjectId gContainerId = gCmap.getGraphicalContainerId();
		for(Enumeration enumConcepts = conceptMap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			if(concept.getTrans(conceptType) != null)
			{
				GraphicalConcept gConcept = (GraphicalConcept) concept.getGraphicalRepRef(gContainerId);
				gConcept.setTransparencyLevel(GREYOUT_LEVEL);
				greyoutConnections(concept, gContainerId);
			}
		}
		for(Enumeration enumLinkingPhrase = conceptMap.getLinkingPhraseRefs(); enumLinkingPhrase.hasMoreElements();)
		{
			LinkingPhrase linkingPhrase = (LinkingPhrase) enumLinkingPhrase.nextElement();
			boolean hasCorrespondingConceptsIncoming = false;
			for(Enumeration enumConnections = linkingPhrase.getIncomingConnectionRefs(); enumConnections.hasMoreElements();)
			{
				Connection connection = (Connection) enumConnections.nextElement();
				Concept concept = (Concept) connection.getFirstNodeRef();
				// If concept is not of the same type as the one we are interested in
				if(concept.getTrans(conceptType) == null)
					hasCorrespondingConceptsIncoming = true;
			}
			boolean hasCorrespondingConceptsOutgoing = false;
			for(Enumeration enumConnections = linkingPhrase.getOutgoingConnectionRefs(); enumConnections.hasMoreElements();)
			{
				Connection connection = (Connection) enumConnections.nextElement();
				Concept concept = (Concept) connection.getSecondNodeRef();
				// If concept is not of the same type as the one we are interested in
				if(concept.getTrans(conceptType) == null)
					hasCorrespondingConceptsOutgoing = true;
			}
			// A linking phrase with no incoming or no outgoing connections keeps a false flag and
			// is greyed too.
			if(!(hasCorrespondingConceptsIncoming && hasCorrespondingConceptsOutgoing))
			{
				GraphicalLinkingPhrase gLinkingPhrase = (GraphicalLinkingPhrase) linkingPhrase.getGraphicalRepRef(gContainerId);
				gLinkingPhrase.setTransparencyLevel(GREYOUT_LEVEL);
				greyoutConnections(linkingPhrase, gContainerId);
			}
		}
	}

	private static void greyoutConnections(Node node, ObjectId gContainerId) throws Exception
	{
		for(Enumeration enumConnections = node.getIncomingConnectionRefs(); enumConnections.hasMoreElements();)
		{
			Connection connection = (Connection) enumConnections.nextElement();
			GraphicalConnection gConnection = (GraphicalConnection) connection.getGraphicalRepRef(gContainerId);
			gConnection.setTransparencyLevel(GREYOUT_LEVEL);
		}
		for(Enumeration enumConnections = node.getOutgoingConnectionRefs(); enumConnections.hasMoreElements();)
		{
			Connection connection = (Connection) enumConnections.nextElement();
			GraphicalConnection gConnection = (GraphicalConnection) connection.getGraphicalRepRef(gContainerId);
			gConnection.setTransparencyLevel(GREYOUT_LEVEL);
		}
	}

	/**
	 * Pushes the major tag upward, using the vector as a stack. Each concept that reaches a major
	 * one through a linking phrase becomes major, loses its minor tag, and is pushed in turn. A
	 * concept is pushed only when it gains the tag, so each is handled at most once and the loop
	 * ends. Example: A -> lp1 -> B -> lp2 -> C, with A a root and C major, makes B and then A
	 * major.
	 */
	private static void inferMajorConcepts(ConceptMap cmap)
	{
		Vector rootNodes = getRootNodes(cmap);
		if(rootNodes.size() == 0)
			return;		// Since there are no root nodes there is nothing to infer
		Vector majorConcepts = new Vector();
		for(Enumeration enumConcepts = cmap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			if(concept.getTrans(MAJOR_CONCEPT) != null)
			{
				majorConcepts.addElement(concept);
				System.out.println("Major concept: " + concept.getLabel());
			}
		}
		while(!majorConcepts.isEmpty())
		{
			Concept majorConcept = (Concept) majorConcepts.remove(majorConcepts.size() - 1);
			// Roots from the fallback in getRootNodes may have incoming connections; those are not
			// followed.
			if(rootNodes.contains(majorConcept))
				continue;		// It is a root node
			for(Enumeration enumConnectionsToLP = majorConcept.getIncomingConnectionRefs(); enumConnectionsToLP.hasMoreElements();)
			{
				Connection connectionToLP = (Connection) enumConnectionsToLP.nextElement();
				// The first node of a concept's incoming connection is cast to a linking phrase,
				// and that phrase's own sources are cast to concepts, so each inner step climbs
				// one concept.
				LinkingPhrase linkingPhrase = (LinkingPhrase) connectionToLP.getFirstNodeRef();
				for(Enumeration enumConnectionsToC = linkingPhrase.getIncomingConnectionRefs(); enumConnectionsToC.hasMoreElements();)
				{
					Connection connectionToC = (Connection) enumConnectionsToC.nextElement();
					Concept inferredMajorConcept = (Concept) connectionToC.getFirstNodeRef();
					// If concept is not already major
					if(inferredMajorConcept.getTrans(MAJOR_CONCEPT) == null)
					{
						System.out.println("Inferred major concept: " + inferredMajorConcept.getLabel());
						inferredMajorConcept.putTrans(MAJOR_CONCEPT, MAJOR_CONCEPT);
						inferredMajorConcept.removeTrans(MINOR_CONCEPT);
						majorConcepts.addElement(inferredMajorConcept);
					}
				}
			}
		}
	}

	/**
	 * Returns concepts with outgoing but no incoming connections. If there are none, it falls back
	 * to the concepts whose outgoing minus incoming link count, as reported by Util, is largest,
	 * keeping all ties.
	 */
	private static Vector getRootNodes(ConceptMap cmap)
	{
		Vector rootConcepts = new Vector(7);
		for(Enumeration enumConcepts = cmap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			if(concept.hasOutgoingConnections() && !concept.hasIncomingConnections())
				rootConcepts.addElement(concept);
		}
		if(rootConcepts.size() > 0)
			return rootConcepts;
		// Since there are no root concepts, find those with most outgoing links
		// as compared to incoming and use them as root concepts
		int maxNumOutgoingMinusIncoming = 0;
		// Because the maximum starts at 0, concepts with a difference of 0 are collected until a
		// positive one appears, and all-negative differences give an empty vector. Example:
		// differences 0, 2, -1, 2 keep the first concept, then only the first 2, then both 2s.
		for(Enumeration enumConcepts = cmap.getConceptRefs(); enumConcepts.hasMoreElements();)
		{
			Concept concept = (Concept) enumConcepts.nextElement();
			int numOutgoing = Util.getNumOutgoingLinks(concept);
			int numIncoming = Util.getNumIncomingLinks(concept);
			if(numOutgoing - numIncoming > maxNumOutgoingMinusIncoming)
			{
				rootConcepts.removeAllElements();
				rootConcepts.addElement(concept);
				maxNumOutgoingMinusIncoming = numOutgoing - numIncoming;
				// Skips the equality test below, which would otherwise add the same concept a
				// second time.
				continue;
			}
			if(numOutgoing - numIncoming == maxNumOutgoingMinusIncoming)
				rootConcepts.addElement(concept);
		}
		return rootConcepts;
	}
}
