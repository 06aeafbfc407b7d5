package nlk.cbr.services.category.dataModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.TextParser;

/**
 * A concept map as a weighted keyword vector. Concept keywords are weighted by link counts and
 * depth from the roots, then normalised by _maxWeight. Link keywords are added only through
 * includeLinks.
 */
public class TFIDFCMapRep
	extends DocumentRep
	implements Cloneable
{
	public static final float	weightOutgoing	= 0.93f;
	public static final float	weightIncoming	= 4.96f;
	public static final float	delta			= (float)3.6;

	public static final float	relevanceLinks  = 0.0f;	// how important are the labels
														// that connect the concepts

	protected float				_maxWeight; // before normalization

	/**
	 * Per-concept data kept during a traversal: the shortest distance found from any root, plus
	 * the linked concept counts taken when the concept is first seen.
	 */
	public class ExtNode
	{
		public int			_rootDistance; // distance from root of graph
		public int			_numOutgoingLinks;
		public int			_numIncomingLinks;
		public SimpleNode	_simpleNode;

		public ExtNode(SimpleNode simpleNode, int rootDistance,
				int numIncomingLinks, int numOutgoingLinks)
		{
			_simpleNode = simpleNode;
			_rootDistance = rootDistance;
			_numIncomingLinks = numIncomingLinks;
			_numOutgoingLinks = numOutgoingLinks;
		}
	}

	public TFIDFCMapRep()
	{
		super();
		_maxWeight = 0.0f;
	}

	public TFIDFCMapRep(SimpleCMap simpleCMap)
	{
		super();
		_documentInfo = simpleCMap.getCMapInfo();
		_maxWeight = 0.0f;
		traverseMapForConcepts(simpleCMap);
	}

	/**
	 * Appends link keywords to a representation already built from concepts.
	 */
	public void includeLinks(SimpleCMap simpleCMap)
	{
		traverseMapForLinks(simpleCMap);
	}

	public ObjectId getServerId()
	{
		return ((CMapInfo)_documentInfo).getServerId();
	}

	public ObjectId getProjectId()
	{
		return ((CMapInfo)_documentInfo).getProjectId();
	}

	public ObjectId getResourceId()
	{
		return ((CMapInfo)_documentInfo).getResourceId();
	}

	public String getCMapName()
	{
		return ((CMapInfo)_documentInfo).getName();
	}

	public String getProjectName()
	{
		return ((CMapInfo)_documentInfo).getProjectName();
	}

	public float similareTo(TFIDFCMapRep cmapRep)
	{
		return super.similareTo((DocumentRep)cmapRep);
	}

	/**
	 * _maxWeight is copied explicitly on top of what the base clone provides.
	 */
	public Object clone()
	{
		TFIDFCMapRep clone = (TFIDFCMapRep)super.clone();
		clone._maxWeight = this._maxWeight;
		return clone;
	}

	/**
	 * Builds the concept keyword entries. One distance table is shared by all roots, so each
	 * concept keeps its smallest distance from any root.
	 */
	private void traverseMapForConcepts(SimpleCMap simpleCMap)
	{
		Vector rootConcepts = getRootNodes(simpleCMap);
		Hashtable processedConcepts = new Hashtable();
		SimpleNode concept;

		// process each root node (separately) and add them to the processedConcepts. The
		// processedConcepts are ExtNode: store additional information apart from the SimpleNode
		// like distanceFromRoot.
		Enumeration e = rootConcepts.elements();
		while (e.hasMoreElements())
		{
			concept = (SimpleNode)e.nextElement();
			traverse(concept, 0, processedConcepts);
		}

		processConcepts(processedConcepts);

		// A zero maximum means no keyword was added, so the division below is skipped.
		if (_maxWeight == 0.0f)
			return;

		int numEntries = _sparseVector.size();
		for (int i = 0; i < numEntries; i++)
		{
			KeywordRep keywordRep = (KeywordRep)_sparseVector.elementAt(i);
			// After this step every concept keyword lies in (0, 1], and the largest is exactly 1.
			// The weight is set equal to the adjusted weight.
			keywordRep.setAdjWeight(keywordRep.getAdjWeight() / _maxWeight);
			keywordRep.setWeight(keywordRep.getAdjWeight());
		}

		// sort the sparse vector according to the keywords
		Collections.sort(_sparseVector, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					return ((KeywordRep)o1).getKeyword().compareTo(((KeywordRep)o2).getKeyword());// ascending sort
				}
			});
	}

	/**
	 * Walks concept to linking phrase to concept. Distance counts concept hops, so linking phrases
	 * add nothing to it.
	 */
	private void traverse(SimpleNode concept, int distanceFromRoot, Hashtable nodesProcessed)
	{
		SimpleNode targetConcept;
		SimpleNode linkingPhrase;

		// check if this concept was already processed
		ExtNode extNode = (ExtNode)nodesProcessed.get(concept.getId());
		if (extNode != null)
		{
			// A concept already reached at an equal or shorter distance is not expanded again,
			// which also ends recursion on cycles. A shorter path lowers the stored distance and
			// re-walks its targets so they can be lowered as well.
			if (extNode._rootDistance <= distanceFromRoot)
				return;
			else
				extNode._rootDistance = distanceFromRoot;
		}
		else
		{
			// count the number of outgoing and incoming concepts that are linked to this
			int numOutgoingCon = concept.getNumLinkedOutgoingConcepts();
			int numIncomingCon = concept.getNumLinkedIncomingConcepts();

			nodesProcessed.put(concept.getId(), new ExtNode(concept, distanceFromRoot, numIncomingCon,
					numOutgoingCon));
		}

		// get all the links to targets
		Enumeration enumOutgoingLinksToL = concept.getOutgoingNodes();
		while (enumOutgoingLinksToL.hasMoreElements())
		{
			linkingPhrase = (SimpleNode)enumOutgoingLinksToL.nextElement();

			// get the target concepts
			Enumeration enumOutgoingLinksToC = linkingPhrase.getOutgoingNodes();
			while (enumOutgoingLinksToC.hasMoreElements())
			{
				targetConcept = (SimpleNode)enumOutgoingLinksToC.nextElement();

				traverse(targetConcept, distanceFromRoot + 1, nodesProcessed);
			}
		}
	}

	// process the concepts, based on the defined criteria, and store the words with their
	// frequency in the TF-IDF doc rep
	private void processConcepts(Hashtable processedConcepts) // keys are concept ids, values ExtNode
	{
		ExtNode extNode;
		String keyword;
		float weight;
		int termFreq; // term frequency
		KeywordRep keywordRep;
		Hashtable terms = new Hashtable(); // keys are String->keyword, values
										   // KeywordRep->(TDIDFWeight)

		Enumeration enumKeys = processedConcepts.keys();
		while (enumKeys.hasMoreElements())
		{
			extNode = (ExtNode)processedConcepts.get(enumKeys.nextElement());

			// get the keywords and frequencies for this concept
			Hashtable nodeKeywordFreq = new Hashtable(13); // nodes typically are short, keys are strings->keyword,
														   // values are Integers->term frequency
			Vector keywordsConcept = TextParser.getKeywordsFromConcept(extNode._simpleNode.getLabel());
			int numEntries = keywordsConcept.size();

			// compute term frequency
			for (int i = 0; i < numEntries; i++)
			{
				keyword = (String)keywordsConcept.elementAt(i);
				Integer freqKeyword = (Integer)nodeKeywordFreq.get(keyword);
				if (freqKeyword == null)
					nodeKeywordFreq.put(keyword, 1);
				else
				{
					int newFreq = freqKeyword.intValue() + 1;
					nodeKeywordFreq.put(keyword, newFreq);
				}
			}

			// add the keywords of the node to the terms Hashtable
			Enumeration enumKeywords = nodeKeywordFreq.keys();
			while (enumKeywords.hasMoreElements())
			{
				keyword = (String)enumKeywords.nextElement();
				termFreq = ((Integer)nodeKeywordFreq.get(keyword)).intValue();

				// compute the tf-idf weight
				double power = (1.0 / delta);
				// Adding 1 keeps distance 0 from dividing by zero and gives roots a factor of 1.
				double inverseDistance = (1.0 / (extNode._rootDistance + 1));

				// Weight is termFreq times (0.93 per outgoing plus 4.96 per incoming linked
				// concept) times (1/(rootDistance+1))^(1/3.6). For example, a keyword seen once in
				// a concept at distance 1 with 2 outgoing and 1 incoming links gives 1 * (1.86 +
				// 4.96) * 0.5^0.278, which is about 6.82 * 0.825, or 5.63. Roots (distance 0) are
				// not damped.
				weight = (termFreq * (weightOutgoing * extNode._numOutgoingLinks + weightIncoming
						* extNode._numIncomingLinks) * (float)Math.pow(inverseDistance, power));

				// A concept with no linked neighbours weighs 0, so its keywords never enter the
				// sparse vector.
				if (weight > 0.0f)
				{
					// get (or create) the term in the HashTable to add the weight
					keywordRep = (KeywordRep)terms.get(keyword);
					if (keywordRep == null)
					{
						keywordRep = new KeywordRep(keyword);
						terms.put(keyword, keywordRep);
						_sparseVector.addElement(keywordRep);
					}

					// A keyword found in several concepts accumulates its weights in one shared
					// KeywordRep, and the maximum is tracked on that sum.
					weight += keywordRep.getAdjWeight();
					keywordRep.setAdjWeight(weight);

					if (weight > _maxWeight)
						_maxWeight = weight;
				}
			}
		} // closes while for each node
	}

	/**
	 * Repeats the concept traversal to get distances, then adds link keywords and sorts again. It
	 * does not change _maxWeight.
	 */
	private void traverseMapForLinks(SimpleCMap simpleCMap)
	{
		Vector rootConcepts = getRootNodes(simpleCMap);
		Hashtable processedConcepts = new Hashtable();
		SimpleNode concept;

		// process each root node (separately) and add them to the processedConcepts hashtable
		// processedConcepts are ExtNode: store additional information apart from the SimpleNode
		// like distanceFromRoot.
		Enumeration e = rootConcepts.elements();
		while (e.hasMoreElements())
		{
			concept = (SimpleNode)e.nextElement();
			traverse(concept, 0, processedConcepts);
		}

		processLinks(simpleCMap, processedConcepts);

		// sort the sparse vector according to the keywords
		Collections.sort(_sparseVector, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					return ((KeywordRep)o1).getKeyword().compareTo(((KeywordRep)o2).getKeyword());// ascending sort
				}
			});
	}

	// process the links of the concepts, based on the defined criteria, and store the words with
	// their frequency in the TF-IDF doc rep
	private void processLinks(SimpleCMap simpleCMap, Hashtable processedConcepts) // keys are concept ids,
																				 // values ExtNode
	{
		float weight;
		int numNeighbors;
		float newKeywordWeight;
		float maxWeight = 0.0f; // before normalization
		KeywordRep keywordRep;
		Hashtable terms = new Hashtable(); // keys are String->keyword, values
										   // KeywordRep->(TDIDFWeight)

		System.out.println("Processing links for " + simpleCMap.getCMapInfo().getName());
		Enumeration enumLinks = simpleCMap.getLinkingPhrases(); // for each linking phrase
		while (enumLinks.hasMoreElements())
		{
			SimpleNode linkingPhrase = (SimpleNode)enumLinks.nextElement();

			// compute the weight for this linking phrase from the surrounding concepts
			weight = 0.0f;
			numNeighbors = 0;

			// traverse all incoming concepts for this linking phrase
			Enumeration enumIncoming = linkingPhrase.getIncomingNodes();
			while (enumIncoming.hasMoreElements())
			{
				SimpleNode concept = (SimpleNode)enumIncoming.nextElement();

				// get the ext nodes - the traversed nodes because only those are considered
				ExtNode extNode = (ExtNode)processedConcepts.get(concept.getId());
				if (extNode == null)
					continue; // not a node in our rooted graph

				double power = (1.0 / delta);
				double inverseDistance = (1.0 / (extNode._rootDistance + 1));

				weight += (weightOutgoing * extNode._numOutgoingLinks + weightIncoming
						* extNode._numIncomingLinks) * (float)Math.pow(inverseDistance, power);
				numNeighbors++;
			}

			// traverse all outgoing concepts for this linking phrase
			Enumeration enumOutgoing = linkingPhrase.getOutgoingNodes();
			while (enumOutgoing.hasMoreElements())
			{
				SimpleNode concept = (SimpleNode)enumOutgoing.nextElement();

				// get the ext nodes - the traversed nodes because only those are considered
				ExtNode extNode = (ExtNode)processedConcepts.get(concept.getId());
				if (extNode == null)
					continue; // not a node in our rooted graph

				double power = (1.0 / delta);
				double inverseDistance = (1.0 / (extNode._rootDistance + 1));

				weight += (weightOutgoing * extNode._numOutgoingLinks + weightIncoming
						* extNode._numIncomingLinks) * (float)Math.pow(inverseDistance, power);
				numNeighbors++;
			}

			// A linking phrase whose concepts were all unreachable from the roots contributes
			// nothing. Skipping it also avoids dividing by zero.
			if (numNeighbors == 0)
				continue;

			// average over the neighbouring concepts
			weight /= (float)numNeighbors;

			// add the keywords of the node to the HashTable of terms from the document
			String keyword;
			Vector keywordsLinkingPhrase = TextParser.getKeywordsFromLinkingPhrase(linkingPhrase
					.getLabel());
			int numEntries = keywordsLinkingPhrase.size();
			for (int i = 0; i < numEntries; i++)
			{
				keyword = (String)keywordsLinkingPhrase.elementAt(i);

				// get (or create) the term in the HashTable to add the weight
				keywordRep = (KeywordRep)terms.get(keyword);
				if (keywordRep == null)
				{
					keywordRep = new KeywordRep(keyword);
					terms.put(keyword, keywordRep);
				}

				newKeywordWeight = keywordRep.getAdjWeight() + weight;
				keywordRep.setAdjWeight(newKeywordWeight);
				if (newKeywordWeight > maxWeight)
					maxWeight = newKeywordWeight;
			}
		} // closes while for each linking phrase

		// normalize with respect to max weight
		if (maxWeight == 0.0f)
			return;

		Enumeration enumKeywords = terms.keys();
		while (enumKeywords.hasMoreElements())
		{
			keywordRep = (KeywordRep)terms.get(enumKeywords.nextElement());

			// relevanceLinks scales every link keyword, so at 0.0 each one is added with weight 0.
			// Link terms are kept in their own table, so a word that already appears as a concept
			// keyword is added a second time as a separate entry.
			weight = relevanceLinks * (keywordRep.getAdjWeight() / maxWeight);
			keywordRep.setAdjWeight(weight);
			keywordRep.setWeight(weight);
			// Entries are appended only here, after scaling, so unnormalised link weights never
			// enter the sparse vector. When maxWeight is 0, nothing is appended at all.
			_sparseVector.addElement(keywordRep);
		}
	}

	/**
	 * Returns the root nodes of the concept tree: those who have only outgoing links at the first
	 * level (partial roots), if they don't exist, the node with maximum out-in is returned.
	 */
	private Vector getRootNodes(SimpleCMap simpleCMap)
	{
		Vector rootConcepts = new Vector(7);
		SimpleNode nextConcept;

		// find the root nodes
		Enumeration e = simpleCMap.getConcepts();
		while (e.hasMoreElements())
		{
			nextConcept = (SimpleNode)e.nextElement();

			// Isolated concepts with no connections are never roots.
			if (!nextConcept.hasIncomingConnections() && nextConcept.hasOutgoingConnections())
				rootConcepts.addElement(nextConcept);
		}

		// if no root nodes found, find max outgoing-incoming nodes
		if (rootConcepts.size() > 0)
			return rootConcepts;

		// Starting at 0 means only concepts with out minus in of at least 0 can become fallback
		// roots. Ties are all kept, so several roots are possible.
		int maxNumOutgoingMinusIncoming = 0;
		Enumeration degreeConcepts = simpleCMap.getConcepts();
		while (degreeConcepts.hasMoreElements())
		{
			nextConcept = (SimpleNode)degreeConcepts.nextElement();

			int numOutgoing = nextConcept.getNumLinkedOutgoingConcepts();
			int numIncoming = nextConcept.getNumLinkedIncomingConcepts();

			// A strictly larger difference discards earlier candidates. For example, differences
			// 0, 2, 2 leave the last two.
			if (numOutgoing - numIncoming > maxNumOutgoingMinusIncoming)
			{
				rootConcepts.removeAllElements();
				rootConcepts.addElement(nextConcept);
				maxNumOutgoingMinusIncoming = numOutgoing - numIncoming;
			}
			else
			// same
			if (numOutgoing - numIncoming == maxNumOutgoingMinusIncoming)
				rootConcepts.addElement(nextConcept);
		}

		return rootConcepts;
	}

	// debug function
	private void printExtNodes(Hashtable extNodes)
	{
		ExtNode extNode;
		Enumeration enumElements;

		enumElements = extNodes.elements();
		while (enumElements.hasMoreElements())
		{
			extNode = (ExtNode)enumElements.nextElement();

			System.out.print("Node: " + extNode._simpleNode.getLabel());
			System.out.print("\t\t\tD " + extNode._rootDistance);
			System.out.print("\t\t\tO " + extNode._numOutgoingLinks);
			System.out.println("\t\t\tI " + extNode._numIncomingLinks);
		}
	}
}
