/*
 * Holds one statistic as a display string, the object that produced it, and a vector of related
 * entities, and orders statistics by their string.
 */
package nlk.compare;

import java.util.Vector;

public class CompareStatistic implements Comparable {

    
	private Object _statisticProvider = null;
	private String _statisticString = null;
	
	// the following vector stores the sourceCMapComp Entities which are connected
	// to this comparison statistic in the GUI.
	private Vector _srcCmapEntities = null;
	
    public CompareStatistic(Object provider, String stats, Vector srcCmapEntities) {
    	_statisticProvider = provider;
    	_statisticString = stats;
    	_srcCmapEntities = srcCmapEntities;
    }

    
    public Object get_statisticProvider() { return _statisticProvider; }
    public String get_statisticString() { return _statisticString; }
    public Vector get_srcCmapEntities() { return _srcCmapEntities; }
    
	/**
	 * Orders by the display string alone, so sorting gives alphabetical order. Any argument that
	 * is not a CompareStatistic compares as equal (0). A null string on either side throws
	 * NullPointerException.
	 */
	public int compareTo(Object arg0) {
		if (arg0 instanceof CompareStatistic) {
			CompareStatistic cs = (CompareStatistic)arg0;
			return _statisticString.compareTo(cs._statisticString);
		}
		else
			return 0;
	}
	
 }
