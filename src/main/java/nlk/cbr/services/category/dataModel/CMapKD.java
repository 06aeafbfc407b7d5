/*
 * Builds, in the constructor, a table of how close pairs of keywords sit in a concept map. For
 * every concept it takes the keywords of its label and walks outward in both directions, one
 * concept per step through linking phrases. For each keyword of the start concept paired with each
 * keyword of a reached concept, it records the smallest step count seen. getDistance answers from
 * that table.
 */
package nlk.cbr.services.category.dataModel;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import nlk.cbr.TextParser;

public class CMapKD
{
	/**
	 * The walk stops when the step count reaches this, so stored distances run from 0 to 3 and
	 * getDistance gives 1 to 4 for distinct related keywords.
	 */
	public static final int MAXIMUM_DISTANCE = 4;
	/**
	 * Maps the lexicographically smaller keyword to a table from the larger keyword to its
	 * smallest distance, so each unordered pair is stored once.
	 */
	private Hashtable _primaryKeywords = new Hashtable(203);

	public CMapKD(SimpleCMap simpleCMap)
	{
		for(Enumeration allConcepts = simpleCMap.getConcepts(); allConcepts.hasMoreElements();)
			addConceptToKD((SimpleNode) allConcepts.nextElement());
	}

	private void addConceptToKD(SimpleNode concept)
	{
		Vector keywords = TextParser.getKeywordsFromConcept(concept.getLabel());
		addKeywordsToKD(keywords, concept);
	}

	private void addKeywordsToKD(Vector keywords, SimpleNode concept)
	{
		addDistanceToKD(keywords, concept, 0);		// Add distance with the concept itself
		// A single set for each start concept, shared by both walks.
		HashSet conceptPairIds = new HashSet();
		addIncomingConceptsToKD(keywords, concept, 0, conceptPairIds);
		addOutgoingConceptsToKD(keywords, concept, 0, conceptPairIds);
	}

	private void addIncomingConceptsToKD(Vector keywords, SimpleNode concept, int distance, HashSet conceptPairIds)
	{
		// The prefix increment means a call with distance 0 visits neighbours at 1. Branching both
		// ways from every neighbour makes distance count hops regardless of link direction.
		if(++distance < MAXIMUM_DISTANCE)
			for(Iterator inConcepts = getInConcepts(concept); inConcepts.hasNext();)
			{
				SimpleNode nextConcept = (SimpleNode) inConcepts.next();
				String pairIds = nextConcept.getId().toString() + concept.getId().toString();
				// Pairs of ids are kept in both orders while on the current path, so an edge is not
				// walked twice along one path; they are removed on return so other paths may use it.
				if(conceptPairIds.contains(pairIds))	// Pair a result of concept plus nextConcept has been processed
					continue;
				// Add pair according to both order of ids, so that this pair is not processed again along the current path
				conceptPairIds.add(pairIds);
				pairIds = concept.getId().toString() + nextConcept.getId().toString();
				conceptPairIds.add(pairIds);
				addDistanceToKD(keywords, nextConcept, distance);
				addIncomingConceptsToKD(keywords, nextConcept, distance, conceptPairIds);
				addOutgoingConceptsToKD(keywords, nextConcept, distance, conceptPairIds);
				// pairIds now holds the reversed order, so both orders are removed.
				conceptPairIds.remove(pairIds);
				conceptPairIds.remove(nextConcept.getId().toString() + concept.getId().toString());
			}
	}

	private void addOutgoingConceptsToKD(Vector keywords, SimpleNode concept, int distance, HashSet conceptPairIds)
	{
		if(++distance < MAXIMUM_DISTANCE)
			for(Iterator outConcepts = getOutConcepts(concept); outConcepts.hasNext();)
			{
				SimpleNode nextConcept = (SimpleNode) outConcepts.next();
				String pairIds = nextConcept.getId().toString() + concept.getId().toString();
				if(conceptPairIds.contains(pairIds))	// Pair a result of concept plus nextConcept has been processed
					continue;
				// Add pair according to both order of ids, so that this pair is not processed again along the current path
				conceptPairIds.add(pairIds);
				pairIds = concept.getId().toString() + nextConcept.getId().toString();
				conceptPairIds.add(pairIds);
				addDistanceToKD(keywords, nextConcept, distance);
				addOutgoingConceptsToKD(keywords, nextConcept, distance, conceptPairIds);
				addIncomingConceptsToKD(keywords, nextConcept, distance, conceptPairIds);
				conceptPairIds.remove(pairIds);
				conceptPairIds.remove(nextConcept.getId().toString() + concept.getId().toString());
			}
	}

	/**
	 * Equal keywords are skipped, and an existing entry is only ever lowered. Example: start
	 * keyword water and reached keyword rain at distance 1 store rain -> water = 1, since rain
	 * sorts first.
	 */
	private void addDistanceToKD(Vector keywords, SimpleNode concept, int distance)
	{
		Vector keywordsConcept = TextParser.getKeywordsFromConcept(concept.getLabel());
		int numKeywords = keywords.size();
		for(int i = 0; i < numKeywords; i++)
		{
			String keyword = (String) keywords.elementAt(i);
			int numKeywordsConcepts = keywordsConcept.size();
			for(int j = 0; j < numKeywordsConcepts; j++)
			{
				String primaryKeyword = keyword;
				String secondaryKeyword = (String) keywordsConcept.elementAt(j);
				int result = primaryKeyword.compareTo(secondaryKeyword);
				if(result == 0)
					continue;
				if(result > 0)
				{
					primaryKeyword = secondaryKeyword;
					secondaryKeyword = keyword;
				}
				Hashtable secondaryKeywords = (Hashtable) _primaryKeywords.get(primaryKeyword);
				if(secondaryKeywords != null)
				{
					Integer oldDistance = (Integer) secondaryKeywords.get(secondaryKeyword);
					if(oldDistance == null)
						secondaryKeywords.put(secondaryKeyword, distance);
					// If new distance is shorter than old record
					else if(oldDistance.intValue() > distance)
						// Replace existing distance
						secondaryKeywords.put(secondaryKeyword, distance);
				}
				else
				{
					secondaryKeywords = new Hashtable(101);
					_primaryKeywords.put(primaryKeyword, secondaryKeywords);
					secondaryKeywords.put(secondaryKeyword, distance);
				}
			}
		}
	}

	/**
	 * Concepts two nodes back through a linking phrase; the HashSet drops repeats, such as a
	 * concept linked through two phrases.
	 */
	private static Iterator getInConcepts(SimpleNode concept)
	{
		HashSet inConcepts = new HashSet();
		for(Enumeration incomingNodesCL = concept.getIncomingNodes(); incomingNodesCL.hasMoreElements();)
		{
			SimpleNode linkingPhrase = (SimpleNode) incomingNodesCL.nextElement();
			for(Enumeration incomingNodesLC = linkingPhrase.getIncomingNodes(); incomingNodesLC.hasMoreElements();)
				inConcepts.add(incomingNodesLC.nextElement());
		}
		return inConcepts.iterator();
	}

	private static Iterator getOutConcepts(SimpleNode concept)
	{
		HashSet outConcepts = new HashSet();
		for(Enumeration outgoingNodesCL = concept.getOutgoingNodes(); outgoingNodesCL.hasMoreElements();)
		{
			SimpleNode linkingPhrase = (SimpleNode) outgoingNodesCL.nextElement();
			for(Enumeration outgoingNodesLC = linkingPhrase.getOutgoingNodes(); outgoingNodesLC.hasMoreElements();)
				outConcepts.add(outgoingNodesLC.nextElement());
		}
		return outConcepts.iterator();
	}

	/**
	 * Keywords in the same concept give 1, and keywords one concept apart give 2. Equal keywords
	 * give 0 without a lookup, and -1 means the pair was never reached within the limit.
	 */
	public int getDistance(String keyword1, String keyword2)
	{
		int result = keyword1.compareTo(keyword2);
		if(result == 0)
			return 0;
		Hashtable secondaryKeywords;
		Integer distance;
		if(result < 0)
		{
			secondaryKeywords = (Hashtable) _primaryKeywords.get(keyword1);
			if(secondaryKeywords != null)
			{
				distance = (Integer) secondaryKeywords.get(keyword2);
				if(distance != null)
					return distance.intValue() + 1;
			}
		}
		else
		{
			secondaryKeywords = (Hashtable) _primaryKeywords.get(keyword2);
			if(secondaryKeywords != null)
			{
				distance = (Integer) secondaryKeywords.get(keyword1);
				if(distance != null)
					return distance.intValue() + 1;
			}
		}
		return -1;		// No relation
	}

	/**
	 * The printed values are one less than what getDistance returns.
	 */
	public void print()
	{
		for(Enumeration enumPrimKeyword = _primaryKeywords.keys(); enumPrimKeyword.hasMoreElements();)
		{
			String primKeyword = (String) enumPrimKeyword.nextElement();
			Hashtable secondaryKeywords = (Hashtable) _primaryKeywords.get(primKeyword);
			for(Enumeration enumSecKeyword = secondaryKeywords.keys(); enumSecKeyword.hasMoreElements();)
			{
				String secKeyword = (String) enumSecKeyword.nextElement();
				Integer distance = (Integer) secondaryKeywords.get(secKeyword);
				System.out.println("dist(" + primKeyword + "," + secKeyword + ") = " + distance.intValue());
			}
		}
	}
}
