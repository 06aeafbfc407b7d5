package nlk.compare.cmapCompare;

import core.base.Core;
import core.util.I18N;

import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.Entity;
import nlk.compare.CompareStatistic;
import nlk.compare.TwoCmapComparison;
import nlk.compare.gui.CompareOptions;
import nlk.compare.textCompare.TextCompareTool;

/**
 * This util class is used as an interface between the GUI and
 * the map comparison logic executed by the various comparator classes 
 * loaded at runtime by this utility class instance.
 */
public class CmapCompareTool
{
	private Vector _cmapComparatorRegistry = null;
	private I18N _i18n = null;
	private CompareOptions _options = null;
	private Core _core;
	private TextCompareTool _textCompTool = null;
	
	public CmapCompareTool(Core core, CompareOptions options)
	{
		_core = core;
		_cmapComparatorRegistry = new Vector();
		_options = options;
		_i18n = new I18N(CmapCompareTool.class.getPackage().getName() + ".encodings.CmapCompareTool");

		// get a list of the classes that implement the Compare Interface
		String entityCompareClassList = _i18n.getString("mapComparatorClasses");	
		// The class list is a "|"-separated string of fully qualified names of CmapComparator
		// classes.
		StringTokenizer st = new StringTokenizer(entityCompareClassList, "|");
		
		while(st.hasMoreTokens())
		{
			try
			{
				String clsName = st.nextToken();

				Class cls = Class.forName(clsName);
				CmapComparator tComp = (CmapComparator)cls.newInstance();
				// The comparator is instantiated before the check because its sequence number is
				// only available from an instance.
				if(options._cmapComparatorSequenceNums.contains(tComp.getCompareSequenceNum()))
				{
					tComp.initialize(_core);
					_cmapComparatorRegistry.add(tComp);
				}
			}
			catch(Exception e){e.printStackTrace();}				
		}
		// sort the vector using the sequence number 
		Collections.sort(_cmapComparatorRegistry, new CmapComparatorSorter());
		// The text comparators chosen in the options; the maps are not known here.
		_textCompTool = new TextCompareTool(_core.getAppSettings().getWorkingDirectory(),
				options._textComparatorSequenceNums, null, null, options._wordMatchPct);
	}
	
	public Vector compare(TwoCmapComparison textCompareResult)
	{
		Vector stats = new Vector();
		
		// call all map comparator classes
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator cComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			// Concrete comparators style matched source entities here, so running compare also
			// highlights the map.
			cComp.compare(textCompareResult);
			
			CompareStatistic stat = cComp.getStatistics();
			stats.add(stat);
			
			// add textCompareStats to compare stats
			Vector textCompStats = cComp.getTextCompareStatistics();
			stats.addAll(textCompStats);
		}
		return stats;
	}

	public void markAllSourceMatches(boolean mark)
	{
		// go through all source comparators and mark matching entities
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator tComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			tComp.styleAllSourceEntities(mark);
		}		
	}
	
	public void markAllTargetMatches(boolean mark)
	{
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator tComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			tComp.styleAllTargetEntities(mark);
		}
	}

	public void markTargetMatches(Entity srcEntity, boolean mark)
	{
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator tComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			tComp.styleTargetEntities(srcEntity, mark);
		}
	}

	public void markTargetMatches(Vector srcEntityVector, boolean mark)
	{
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator cComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			
			// Only mark Target entities if all given source entities are matched by this comparator
			if(cComp.getAllMatchingSourceEntities().containsAll(srcEntityVector))
				cComp.styleTargetEntities(srcEntityVector, mark);
		}		
	}
	
	public void markSourceMatches(Entity tgtEntity, boolean mark)
	{
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator cComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			cComp.styleSourceEntities(tgtEntity, mark);
		}		
	}

	public void markSourceMatches(Vector tgtEntityVector, boolean mark)
	{
		for(int i = 0; i < _cmapComparatorRegistry.size(); i++)
		{
			CmapComparator cComp = (CmapComparator) _cmapComparatorRegistry.elementAt(i);
			cComp.styleSourceEntities(tgtEntityVector, mark);
		}		
	}

	public Vector getCmapComparators()
	{
		return _cmapComparatorRegistry;
	}
	
	public Vector getTextComparators()
	{
		return _textCompTool.getActiveTextComparators();
	}
	
	private class CmapComparatorSorter implements Comparator
	{
		/**
		 * Orders comparators by ascending getCompareSequenceNum.
		 */
		public int compare(Object o1, Object o2)
		{
			Integer seq1 = ((CmapComparator) o1).getCompareSequenceNum(); 
			Integer seq2 = ((CmapComparator) o2).getCompareSequenceNum(); 

			return seq1.compareTo(seq2);
		}
	}
	
}
