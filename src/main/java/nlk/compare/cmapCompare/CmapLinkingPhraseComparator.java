/*
 * Highlights the linking phrases in the source map that the text comparison matched by setting
 * their background color, and reports the matched fraction of the source map's linking phrases
 * along with per-text-comparator statistics. All lookups go through the stored comparison result,
 * so compare must be called before the statistics, styling or matching methods.
 */
package nlk.compare.cmapCompare;

import java.util.Vector;

import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.compare.CompareStatistic;
import nlk.compare.TwoCmapComparison;

/**
 * This class assigns colors to the linking phrases given
 * two concept maps that have been text compared.
 */
public class CmapLinkingPhraseComparator extends BaseCmapComparator
{
	public Integer getCompareSequenceNum()
	{
		// In the sorted order this comes between connections (20) and concepts (40).
		return 30;
	}

	public String getComparatorName()
	{
		return "Linking Phrases";
	}

	public String getComparatorDescription()
	{
		return "Compare linking phrases only.";
	}

	public void compare(TwoCmapComparison textCompareResult) 
	{
		// Must come before the styling call, which reads the stored result.
		super.compare(textCompareResult);
		styleAllSourceEntities(MARK_MATCHED);
	}

	public CompareStatistic getStatistics()
	{
		int totalCnt = _textCompareResult.getSourceCmap().getConceptMapRef().getNumLinkingPhrases();
		int matchCnt = _textCompareResult.getAllLinkingPhraseMatches().size();
		// For example, 3 of 8 gives 300/8 = 37%, with the fraction truncated. A map with no
		// linking phrases prints 0%.
		String stats =  "Matched " + matchCnt + " of " + totalCnt + " (" + 
			(totalCnt == 0 ? 0 : (matchCnt*100)/totalCnt) + "%)  linking phrases.";
		return new CompareStatistic(this, stats, getAllMatchingSourceEntities());
	}
	
	public Vector getTextCompareStatistics()
	{
		return TwoCmapComparison.getTextCompareStatistics(_textCompareResult.getAllLinkingPhraseMatches(),
														_textCompareResult.getActiveTextComparators());
	}

	public ExtColor getMatchColor(Entity e, int matchLevel)
	{
		return COLOR_EXACT_MATCH;
	}

	public Vector getAllMatchingSourceEntities()
	{
		// Builds a fresh Vector of the hashtable keys, which are the matched source phrases. The
		// compare tool checks this Vector with containsAll before styling targets.
		return new Vector(_textCompareResult.getAllLinkingPhraseMatches().keySet());
	}
	
	public void styleAllSourceEntities(boolean mark)
	{
		styleSourceEntities(_textCompareResult.getAllLinkingPhraseMatches(), mark);
	}

	public void styleAllTargetEntities(boolean mark)
	{
		styleTargetEntities(_textCompareResult.getAllLinkingPhraseMatches(), mark);
	}

	public Vector getMatchingTargetEntities(Entity sourceEntity)
	{
		return _textCompareResult.getLinkingPhraseMatches(sourceEntity);
	}
	
	public Vector getMatchingSourceEntities(Entity targetEntity)
	{
		return _textCompareResult.getReverseLinkingPhraseMatches(targetEntity);
	}

	public String getMatchStyle(Entity e)
	{
		// The background value stored under this key is cached before marking and put back on
		// unmarking.
		return "nlk.base.graphicallinkingphrase.background.color";
	}
}
