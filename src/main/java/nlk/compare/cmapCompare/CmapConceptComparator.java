/*
 * Highlights the concepts in the source map that the text comparison matched by setting their
 * background color, and reports what share of the source map's concepts matched. Every method
 * reads the stored comparison result, so compare must run before statistics, styling or lookups.
 * The hashtable of concept matches is keyed by matched source concepts, and its per-entity lookups
 * give the matching targets.
 */
package nlk.compare.cmapCompare;

import java.util.Vector;

import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.compare.CompareStatistic;
import nlk.compare.TwoCmapComparison;

/**
 * This is a simple comparator that assigns style to
 * the background of the concept given two concept maps.
 */
public class CmapConceptComparator extends BaseCmapComparator
{
	public Integer getCompareSequenceNum()
	{
		// The tool sorts comparators by this number in ascending order, so this one runs after
		// those numbered 20 and 30.
		return 40;
	}

	public String getComparatorName()
	{
		return "Concepts";
	}

	public String getComparatorDescription()
	{
		return "Compare concepts only.";
	}

	public void compare(TwoCmapComparison textCompareResult) 
	{
		// Stores the result first, because the styling call below reads it.
		super.compare(textCompareResult);
		styleAllSourceEntities(MARK_MATCHED);
	}

	public CompareStatistic getStatistics()
	{
		int totalCnt = _textCompareResult.getSourceCmap().getConceptMapRef().getNumConcepts();
		int matchCnt = _textCompareResult.getAllConceptMatches().size();
		// Integer percentage: for example, 2 of 3 concepts gives 200/3 = 66%. An empty source map
		// reports 0% instead of dividing by zero.
		String stats =  "Matched " + matchCnt + " of " + totalCnt + " (" + 
		(totalCnt == 0 ? 0 : (matchCnt*100)/totalCnt) + "%)  concepts.";
		return new CompareStatistic(this, stats, getAllMatchingSourceEntities());
	}
	
	public Vector getTextCompareStatistics()
	{
		return TwoCmapComparison.getTextCompareStatistics(_textCompareResult.getAllConceptMatches(),
															_textCompareResult.getActiveTextComparators());
	}
	
	public ExtColor getMatchColor(Entity e, int matchLevel)
	{
		return COLOR_EXACT_MATCH;
	}

	public String getMatchStyle(Entity e)
	{
		// markMatch caches the entity's earlier value under this key before writing the match
		// color, and unmarkMatch puts that value back.
		return "nlk.base.graphicalconcept.background.color";
	}

	public Vector getAllMatchingSourceEntities()
	{
		return new Vector(_textCompareResult.getAllConceptMatches().keySet());
	}

	public Vector getMatchingTargetEntities(Entity sourceEntity)
	{
		return _textCompareResult.getConceptMatches(sourceEntity);
	}

	public Vector getMatchingSourceEntities(Entity targetEntity)
	{
		return _textCompareResult.getReverseConceptMatches(targetEntity);
	}
	
	public void styleAllSourceEntities(boolean mark)
	{
		styleSourceEntities(_textCompareResult.getAllConceptMatches(), mark);
	}

	public void styleAllTargetEntities(boolean mark)
	{
		styleTargetEntities(_textCompareResult.getAllConceptMatches(), mark);
	}
}
