/*
 * Answers keyword queries with ranked proposition suggestions. queryIndex finds a category for the
 * query through CategoryIndexManager, fetches the propositions of the maps assigned to that
 * category and scores them with the category's keyword correlations. queryIndexWithoutCategory
 * searches the whole corpus and scores by keyword overlap. Both keep only propositions that share
 * a keyword with the query, merge duplicates, sort by falling relevance and print the results.
 */
package nlk.cbr.services;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.cbr.CBRSuggestion;
import nlk.cbr.TextParser;
import nlk.cbr.Util;
import nlk.cbr.services.category.CBRIndexHelper;
import nlk.cbr.services.category.CategoryIndexManager;
import nlk.cbr.services.category.dataModel.Category;
import nlk.cbr.services.category.dataModel.DocumentInfo;
import nlk.cbr.services.category.dataModel.SimpleProposition;

public class CBRQueryManager
{
	private CategoryIndexManager _categoryIndexManager;
	
	public CBRQueryManager(int percentageBreadth)
	{
		_categoryIndexManager = new CategoryIndexManager(percentageBreadth);
	}

	public Vector queryIndex(CBRQuery cbrQuery) throws Exception
	{
		Category category = _categoryIndexManager.getCategory(cbrQuery);
		if (category == null)
			throw new Exception("No suitable category found for '" + cbrQuery + "'");

		// Ids are compared as strings, so each map counts once and the target can be removed by
		// its string form.
		HashSet resourceIds = new HashSet(37);
		Enumeration enumInfos = category.getAssignedDocumentInfos();
		while (enumInfos.hasMoreElements())
		{
			DocumentInfo docuInfo = (DocumentInfo)enumInfos.nextElement();
			resourceIds.add(docuInfo.getId().toString());
		}
		// Remove the target map from the list of maps.
		DocumentInfo targetMapInfo = cbrQuery.getDocumentRep().getDocumentInfo();
		// The target map is removed only here; queryIndexWithoutCategory keeps it in its corpus.
		resourceIds.remove(targetMapInfo.getId().toString());

		Vector simplePropositions = CBRIndexHelper.getPropositionsInCorpus(resourceIds);
		Vector suggestions = generateFilterAndRank(category, cbrQuery.getKeywords(), simplePropositions);
		System.out.println("Accessed " + resourceIds.size() + " concept maps.");
		System.out.println("CBR query results: " + simplePropositions.size() + " propositions; filtered and ranked: "
			+ suggestions.size() + " propositions");
		sortByRelevance(suggestions);
		printSuggestions(suggestions);

		return suggestions;
	}

	public void setSearchPreference(int percentageBreadth)
	{
		_categoryIndexManager.setSearchPreference(percentageBreadth);
	}
	
	public boolean isLocalServiceAvailable()
	{
		return _categoryIndexManager.isServiceAvailable();
	}
	
	public Vector queryIndexWithoutCategory(CBRQuery cbrQuery) throws Exception
	{
		Vector simplePropositions = CBRIndexHelper.getPropositionsInCorpus();
		Vector suggestions = generateFilterAndRank(cbrQuery.getKeywords(), simplePropositions);
		System.out.println("Simple query results: " + simplePropositions.size() + " propositions; filtered and ranked: "
			+ suggestions.size() + " propositions");
		sortByRelevance(suggestions);
		printSuggestions(suggestions);

		return suggestions;
	}


	public Category getCategory(ObjectId resourceId, int level) throws Exception
	{
		return _categoryIndexManager.getCategory(resourceId, level);
	}
	
	private Vector generateFilterAndRank(Category category, Vector keywordsTarget, Vector simplePropositions)
	{
		// Proposition text is split with the concept stop list, not the linking-phrase list.
		Vector suggestions = new Vector(Math.max(simplePropositions.size(), 20));
		MIMEType cmapMIMEType = Util.getCMapMIMEType();
		int numEntries = simplePropositions.size();
		for (int i = 0; i < numEntries; i++)
		{
			SimpleProposition simpleProposition = (SimpleProposition) simplePropositions.elementAt(i);
			String suggestionLabel = simpleProposition.getProposition();
			Vector keywordsSource = TextParser.getKeywordsFromConcept(suggestionLabel);
			if (hasCommonKeywords(keywordsSource, keywordsTarget))
			{
				float relevance = computeRelevance(keywordsSource, keywordsTarget, category);
				CBRSuggestion suggestion =
					new CBRSuggestion(
						suggestionLabel,
						simpleProposition.getServerId(),
						simpleProposition.getProjectId(),
						simpleProposition.getResourceId(),
						relevance,
						cmapMIMEType,
						CBRSuggestion.PROPOSITION_TYPE,
						true);
				// CBRSuggestion.equals decides what counts as a duplicate. Only the first matching
				// suggestion is kept, and it takes the higher relevance. The linear search makes
				// the merge quadratic in the number of suggestions.
				CBRSuggestion otherSuggestion = getIdenticalSuggestion(suggestion, suggestions);
				if (otherSuggestion == null)
					suggestions.addElement(suggestion);
				else
				{
					if (suggestion.getRelevance() > otherSuggestion.getRelevance())
						otherSuggestion.setRelevance(suggestion.getRelevance());
				}
			}
		}

		return suggestions;
	}
	
	private CBRSuggestion getIdenticalSuggestion(CBRSuggestion suggestion, Vector suggestions)
	{
		Enumeration enumSuggestions = suggestions.elements();
		while (enumSuggestions.hasMoreElements())
		{
			CBRSuggestion otherSuggestion = (CBRSuggestion) enumSuggestions.nextElement();
			if (otherSuggestion.equals(suggestion)) return otherSuggestion;
		}
		
		return null;
	}
	
	private float computeRelevance(Vector sourceKeywords, Vector targetKeywords, Category category)
	{
		float relevance = 0f;

		// This is the integer mean of the two counts. It is at least 1 here, because
		// hasCommonKeywords already needs both lists to be non-empty. Example: 3 source and 2
		// target keywords give 2 slots for 6 pair correlations. If the two highest are 0.9 and
		// 0.5, relevance is (0.9 + 0.5) / 2 = 0.7.
		int avgNumKeywords = (sourceKeywords.size() + targetKeywords.size()) / 2;
		float[] relevances = new float[avgNumKeywords];
		
		for (int i = 0; i < avgNumKeywords; i++)
			relevances[i] = 0.0f;

		int numSourceKws = sourceKeywords.size();
		for (int i = 0; i < numSourceKws; i++)
		{
			String sourceKeyword = (String) sourceKeywords.elementAt(i);

			int numTargetKws = targetKeywords.size();
			for (int j = 0; j < numTargetKws; j++)
			{
				String targetKeyword = (String) targetKeywords.elementAt(j);

				float newRelevance = category.getKeywordsDistanceCorrelation(targetKeyword, sourceKeyword);
				// Correlations not above zero never enter, because every slot starts at zero and
				// an insert needs a strictly larger value.
				sortedInsert(newRelevance, relevances, avgNumKeywords);
			}
		}
		
		for (int i = 0; i < avgNumKeywords; i++)
			relevance += relevances[i];

		// Return the average.
		return relevance / avgNumKeywords;
	}

	private boolean hasCommonKeywords(Vector keywordsSource, Vector keywordsTarget)
	{
		int numKeywordsSource = keywordsSource.size();
		for (int i = 0; i < numKeywordsSource; i++)
		{
			if (keywordsTarget.contains(keywordsSource.elementAt(i)))
				return true;
		}
		
		return false;
	}

	/**
	 * Insert a value and keep the array sorted from large to small.
	 */
	private void sortedInsert(float value, float[] array, int size)
	{
		// When the array is full, the smallest value drops off the end. A value equal to a slot
		// goes after it. Example: inserting 0.6 into [0.9, 0.5] gives [0.9, 0.6].
		for (int i = 0; i < size; i++)
		{
			// Find slot.
			if (value > array[i])
			{
				// Shift stuff down.
				for (int j = size - 1; j > i; j--)
					array[j] = array[j - 1];

				// Insert it.
				array[i] = value;
				return;
			}
		}
	}
	
	private Vector sortByRelevance(Vector suggestions)
	{
		Collections.sort(suggestions, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				// A negative difference sorts o1 after o2, which gives falling relevance.
				// Collections.sort is stable, so equal scores keep their order of insertion. The
				// list is sorted in place; both callers ignore the return value.
				float diff = ((CBRSuggestion)o1).getRelevance() - ((CBRSuggestion)o2).getRelevance();
				if (diff < 0f)
					return 1;
				else if (diff > 0f)
					return -1;
				else
					return 0;
			}
		});

		return suggestions;
	}
	
	private void printSuggestions(Vector suggestions)
	{
		int numEntries = suggestions.size();
		for (int i = 0; i < numEntries; i++)
		{
			CBRSuggestion suggestion = (CBRSuggestion) suggestions.elementAt(i);
			System.out.println(suggestion.getLabel() + "\t" + suggestion.getRelevance());
		}
	}

	private Vector generateFilterAndRank(Vector keywordsTarget, Vector simplePropositions)
	{
		Vector suggestions = new Vector(Math.max(simplePropositions.size(), 20));
		MIMEType cmapMIMEType = Util.getCMapMIMEType();
		int numEntries = simplePropositions.size();
		for (int i = 0; i < numEntries; i++)
		{
			SimpleProposition simpleProposition = (SimpleProposition) simplePropositions.elementAt(i);
			String suggestionLabel = simpleProposition.getProposition();
			Vector keywordsSource = TextParser.getKeywordsFromConcept(suggestionLabel);
			if (hasCommonKeywords(keywordsSource, keywordsTarget))
			{
				// Without a category, relevance is the raw overlap count rather than an average of
				// correlations.
				float relevance = computeRelevance(keywordsSource, keywordsTarget);
				CBRSuggestion suggestion =
					new CBRSuggestion(
						suggestionLabel,
						simpleProposition.getServerId(),
						simpleProposition.getProjectId(),
						simpleProposition.getResourceId(),
						relevance,
						cmapMIMEType,
						CBRSuggestion.PROPOSITION_TYPE,
						true);
				CBRSuggestion otherSuggestion = getIdenticalSuggestion(suggestion, suggestions);
				if (otherSuggestion == null)
					suggestions.addElement(suggestion);
				else
				{
					if (suggestion.getRelevance() > otherSuggestion.getRelevance())
						otherSuggestion.setRelevance(suggestion.getRelevance());
				}
			}
		}

		return suggestions;
	}

	// Counts the source keywords that also appear among the target keywords.
	private float computeRelevance(Vector keywordsSource, Vector keywordsTarget)
	{
		// Repeated source keywords each count. Example: source [heat, flow, heat] with target
		// [heat] gives 2.
		int commonKeywords = 0;
		int numKeywordsSource = keywordsSource.size();
		for (int i = 0; i < numKeywordsSource; i++)
		{
			String keyword = (String) keywordsSource.elementAt(i);
			if (keywordsTarget.contains(keyword))
				commonKeywords++;
		}
		
		return commonKeywords;
	}	
}
