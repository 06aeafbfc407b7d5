/*
 * Highlights the source connections that the text comparison matched by recoloring their lines,
 * and reports how many of all connections matched. The total is captured when compare runs, so
 * getStatistics gives a meaningful count only after compare. Unlike the concept and linking phrase
 * comparators, this one adds no per-text-comparator statistics.
 */
package nlk.compare.cmapCompare;

import java.util.Vector;

import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.compare.CompareStatistic;
import nlk.compare.TwoCmapComparison;

/**
 * This class assigns colors to the connections given
 * two concept maps that have been text compared.
 */
public class CmapConnectionComparator extends BaseCmapComparator
{
	/**
	 * Default highlighting color when two connections exactly match
	 */
	public static final ExtColor COLOR_CONN_EXACT_MATCH = new ExtColor(51, 204, 0);
	
	/**
	 * Set by compare from the comparison result; it stays 0 until then.
	 */
	private int _totalConnectionCount = 0;
	
	public Integer getCompareSequenceNum()
	{
		// This is the lowest of the three numbers shown here, so after sorting this comparator
		// runs first.
		return 20;
	}

	public String getComparatorName()
	{
		return "Connections";
	}

	public String getComparatorDescription()
	{
		return "Compare connections only.";
	}

	public void compare(TwoCmapComparison textCompareResult) 
	{
		super.compare(textCompareResult);
		// The total comes from the comparison result rather than the source map, and is kept so
		// getStatistics can use it later.
		_totalConnectionCount = textCompareResult.getTotalConnectionCount();
		styleAllSourceEntities(MARK_MATCHED);
	}

	public CompareStatistic getStatistics()
	{
		int matchCnt = _textCompareResult.getAllConnectionMatches().size();
		// For example, 1 match of 4 gives 100/4 = 25%. A zero total prints 0%.
		String stats =  "Matched " + matchCnt + " of " + _totalConnectionCount + " (" + 
			(_totalConnectionCount == 0 ? 0 : (matchCnt*100)/_totalConnectionCount) + "%)  connections.";
		return new CompareStatistic(this, stats, getAllMatchingSourceEntities());
	}
	
	public Vector getTextCompareStatistics()
	{
		// An empty Vector makes the tool's addAll add nothing for this comparator.
		return new Vector();
	}
	
	public ExtColor getMatchColor(Entity e, int matchLevel)
	{
		// a match level of 50 denotes a half-matched connection
		if(matchLevel == TwoCmapComparison.HALF_MATCH)
			return COLOR_HALF_MATCH;
		else
			return COLOR_CONN_EXACT_MATCH;
	}

	public Vector getAllMatchingSourceEntities()
	{
		return new Vector(_textCompareResult.getAllConnectionMatches().keySet());
	}
	
	public void styleAllSourceEntities(boolean mark)
	{
		styleSourceEntities(_textCompareResult.getAllConnectionMatches(), mark);
	}

	public void styleAllTargetEntities(boolean mark)
	{
		styleTargetEntities(_textCompareResult.getAllConnectionMatches(), mark);
	}

	public Vector getMatchingTargetEntities(Entity sourceEntity)
	{
		return _textCompareResult.getConnectionMatches(sourceEntity);
	}
	
	public Vector getMatchingSourceEntities(Entity targetEntity)
	{
		return _textCompareResult.getReverseConnectionMatches(targetEntity);
	}

	public String getMatchStyle(Entity e)
	{
		// The line color is saved before marking and restored on unmarking under this key.
		return "nlk.base.graphicalconnection.line.color";
	}
}
