package nlk.compare;

import core.base.Core;
import core.util.CoreProgressDialog;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalConceptMap;
import nlk.base.Node;
import nlk.compare.gui.CompareOptions;
import nlk.compare.textCompare.EntityEquality;
import nlk.compare.textCompare.TextComparator;
import nlk.compare.textCompare.TextCompareTool;
import nlk.util.CMapComponent;

/**
 * This class is used to provide detailed comparison between two specified CMapComponents.
 * It takes into consideration as many factors as specified in the specified CompareOptions object
 * that is passed into the instance constructor.
 * After an instance of this class is created:
 * 1) Invoke the runComparison() method to perform text comparisons between components.
 * 2) Use the getConceptMatches() and getLinkingPhraseMatches() methods to retrieve a list of matches between entities.
 * 3) Use the getConnectionMatches() method to retrieve a list of connections that are present in both CMapComponents
 * NOTE: This class is for side-by-side comparisons (i.e. two CMapComponents on the screen) ONLY!
 * This class should *NOT* be used for intra-CMapComponent comparisons!!!
 */
public class TwoCmapComparison {

    //
    // public constants
    //
    public static final int FULL_MATCH = 100;
    /**
     * Only recorded when both end nodes match, so connection matches currently always carry
     * FULL_MATCH.
     */
    public static final int HALF_MATCH = 50;

    //
    // private instance variables
    //
    private CMapComponent _sourceCMapComp = null;
    private CMapComponent _targetCMapComp = null;
	private GraphicalConceptMap _sourceMap = null;
	private GraphicalConceptMap _targetMap = null;

	private CompareOptions _options = null;

	// this hashtable is meant to hold the results of direct comparisons BETWEEN
	// concept text values (i.e. it will NOT contain conceptText comparisons that
	// are a resulting trickle down from linking phrases comparisons being identical).
	private Hashtable _conceptTextMatches = null;
    // this hashtable is meant to hold the results of direct comparisons BETWEEN
    // linkingPhrase text values (i.e. it will NOT contain conceptText comparisons that
    // are a resulting trickle down from linking phrases comparisons being equal).
    private Hashtable _linkingPhraseTextMatches = null;
	// this hashtable is meant to hold the results of comparisons BETWEEN
	// Node labels of both concepts and linking phrases. NOTE: this hashtable is
	// populated before method runConnectionsCompare() is called, which relies on it.
	private Hashtable _nodeTextMatches = null;
	// this hashtable holds matches between connections whose end nodes both
	// have text matches in the target map.
	private Hashtable _connectionMatches = null;

	// this hashtable mirrors exactly (but in reverse) the data in _conceptTextMatches
	private Hashtable _reverseConceptTextMatches = null;
    // this hashtable mirrors exactly (but in reverse) the data in _linkingPhraseTextMatches
    private Hashtable _reverseLinkingPhraseTextMatches = null;
	// this hashtable mirrors exactly (but in reverse) the data in _nodeTextMatches
	private Hashtable _reverseNodeTextMatches = null;
	// this hashtable mirrors exactly (but in reverse) the data in _connectionMatches
	private Hashtable _reverseConnectionMatches = null;

	/**
	 * Counts every source connection visited, including ones skipped for lack of node matches; it
	 * is not reset, so calling runConnectionsCompare twice doubles it.
	 */
	private int _totalConnectionCount = 0;

	private TextCompareTool _textCompTool = null;
	
	private CoreProgressDialog _progressDlg = null;

	/**
	 *
	 * @param core the application core providing the working directory.
	 * @param sourceCMapComp the source CMapComponent. ie. this is the Map where target Map data is being mapped to!!!
	 * @param targetCMapComp the target CMapComponent. ie. this is the Map whose data is mapped INTO the sourceCMapComp!!!
	 * @param compareOptions the compareOptions object with user specified comparison options.
	 * @param progressDlg progress dialog object that must be updated.
	 */
	public TwoCmapComparison(Core core,
            CMapComponent sourceCMapComp,
							 CMapComponent targetCMapComp,
							 CompareOptions compareOptions,
							 CoreProgressDialog progressDlg) {

		_sourceCMapComp = sourceCMapComp;
		_targetCMapComp = targetCMapComp;

        _sourceMap = _sourceCMapComp.getGraphicalConceptMapRef();
        _targetMap = _targetCMapComp.getGraphicalConceptMapRef();

        _options = compareOptions;

		_progressDlg = progressDlg;
		
		_conceptTextMatches = new Hashtable();
		_linkingPhraseTextMatches = new Hashtable();
		_nodeTextMatches = new Hashtable();
		_connectionMatches = new Hashtable();

		_reverseConceptTextMatches = new Hashtable();
		_reverseLinkingPhraseTextMatches = new Hashtable();
		_reverseNodeTextMatches = new Hashtable();
		_reverseConnectionMatches = new Hashtable();

        String workingDir = core.getAppSettings().getWorkingDirectory();
        _textCompTool = new TextCompareTool(
                workingDir, _options._textComparatorSequenceNums, _sourceMap, _targetMap, _options._wordMatchPct);
        
	}
	
    /**
     * Connection comparison needs _nodeTextMatches filled, so both node passes run whenever
     * connections are compared, even if their own options are off, and they must run first.
     */
    public void runComparison() {
    	// check boolean settings in CompareOptions to decide which text compare routines to run!!!
    	if (this._options._compareConceptText || this._options._compareConnections)
    		runConceptTextCompare();
    	
    	if (this._options._compareLPText || this._options._compareConnections)
    		runLinkingPhrasesTextCompare();

        if (this._options._compareConnections)
			runConnectionsCompare(false);
        
        // Read after all passes so any error raised by the text comparators during this run is
        // exposed through getException().
        this._exception = this._textCompTool.getException();
	}
    
    private Exception _exception = null;
    public Exception getException() {
    	return _exception;
    }
    
	/**
	 * Removes duplicate matches in the Vector of EntityEquality objects by keeping only
	 * those with the lowest ComparatorSequenceNumber.
	 * @param targetEntityVector the Vector of EquityEquality objects whose duplicates should be removed.
	 */
	public void removeDuplicateMatches(Vector targetEntityVector) {
		
		// find the sequence value with the lowest order
		EntityEquality minEE = null;
		// First pass finds the entry with the lowest comparator sequence number; an empty vector
		// leaves minEE null and the second loop never runs.
		for (int i = 0; i < targetEntityVector.size(); i++) {
			if (minEE == null) // if nothing has been selected yet, just select first one.
				minEE = (EntityEquality)targetEntityVector.elementAt(i);
			else {
				EntityEquality ee = (EntityEquality)targetEntityVector.elementAt(i);
				if (ee.getComparator().getCompareSequenceNum().compareTo(
						minEE.getComparator().getCompareSequenceNum()) < 0)
						minEE = ee;
			}
		}

		// discard everything that has a higher sequence value than the leading candidate..
		for (int i = 0; i < targetEntityVector.size(); i++) {
			EntityEquality ee = (EntityEquality)targetEntityVector.elementAt(i);
			if (ee.getComparator().getCompareSequenceNum().compareTo(
					minEE.getComparator().getCompareSequenceNum()) > 0) {
					// Stepping i back after removal keeps the next element, which has shifted into
					// slot i, from being skipped. Ties with the minimum are all kept, so
					// duplicates can remain.
					targetEntityVector.remove(i);
					i--;	
			}
		} // for
	
	}
	
	public void runConceptTextCompare() {

        Enumeration srcNodeEnum = _sourceMap.getConceptMapRef().getConceptRefs();
        // Abort is checked once per source node, so a cancel takes effect only after the current
        // node has been compared with every target node.
        while (srcNodeEnum.hasMoreElements() && ((_progressDlg == null) || !_progressDlg.checkAbort())) {
            Node srcNode = (Node)srcNodeEnum.nextElement();
            String srcStr = srcNode.getLabel();

			// Walk trough _targetMap to find the same NodeLabel as current SourceNode.
	        Enumeration tgtNodeEnum = _targetMap.getConceptMapRef().getConceptRefs();
			while (tgtNodeEnum.hasMoreElements()) {
				Node tgtNode = (Node)tgtNodeEnum.nextElement();
				String tgtStr = tgtNode.getLabel();

				// Apply all active text comparators to the two labels.
				Vector textMatchers = _textCompTool.compare(srcStr, tgtStr);
				// Every comparator that reports a match is recorded separately, so one node pair
				// can appear several times in the same vector, once per comparator.
				if (textMatchers != null && textMatchers.size() > 0) {
					for (int m = 0; m < textMatchers.size(); m++) {
						TextComparator textMatcher =
							(TextComparator)textMatchers.elementAt(m);

						// Each match goes into four tables: concept-only and combined node tables,
						// each forward and reversed, keeping the reverse tables exact mirrors.
						recordMatch(srcNode, tgtNode,
								textMatcher, _conceptTextMatches,
								FULL_MATCH);
						recordMatch(tgtNode, srcNode,
								textMatcher, _reverseConceptTextMatches,
								FULL_MATCH);	
						recordMatch(srcNode, tgtNode,
								textMatcher, _nodeTextMatches,
								FULL_MATCH);
						recordMatch(tgtNode, srcNode,
								textMatcher, _reverseNodeTextMatches,
								FULL_MATCH);						
					}										
				}
			} // for each concept node in target map
        }
	} 

	/**
	 * Appends one EntityEquality under srcEntity, creating the vector on first use; duplicates are
	 * never filtered here.
	 */
	public void recordMatch(Entity srcEntity, Entity tgtEntity,
            TextComparator textMatcher,	Hashtable recordTable, int matchConfidence) {
		EntityEquality ee = new EntityEquality(textMatcher, srcEntity, tgtEntity, matchConfidence);
		Vector existingMatches = (Vector)recordTable.get(srcEntity);
		if (existingMatches == null) {
			existingMatches = new Vector();
			existingMatches.add(ee);
			recordTable.put(srcEntity, existingMatches);
		}
		else
			existingMatches.add(ee);
	}
	
	public void runLinkingPhrasesTextCompare()  {

		Enumeration srcNodeEnum = _sourceMap.getConceptMapRef().getLinkingPhraseRefs();
		// Same pattern as the concept pass, but for linking phrases; both passes add to
		// _nodeTextMatches, which therefore mixes concepts and linking phrases.
		while (srcNodeEnum.hasMoreElements() && ((_progressDlg == null) || !_progressDlg.checkAbort())) {
			Node srcNode = (Node)srcNodeEnum.nextElement();
			String srcStr = srcNode.getLabel();

			// Walk trough _targetMap to find the same NodeLabel as current SourceNode.
			Enumeration tgtNodeEnum = _targetMap.getConceptMapRef().getLinkingPhraseRefs();
			while (tgtNodeEnum.hasMoreElements()) {
				Node tgtNode = (Node)tgtNodeEnum.nextElement();
				String tgtStr = tgtNode.getLabel();

				// Apply all active text comparators to the two labels.
				Vector textMatchers = _textCompTool.compare(srcStr, tgtStr);
				if (textMatchers != null && textMatchers.size() > 0) {
					for (int m = 0; m < textMatchers.size(); m++) {
						TextComparator textMatcher =
							(TextComparator)textMatchers.elementAt(m);

                        recordMatch(srcNode, tgtNode,
                                textMatcher, _linkingPhraseTextMatches,
                                FULL_MATCH);
                        recordMatch(tgtNode, srcNode,
                                textMatcher, _reverseLinkingPhraseTextMatches,
                                FULL_MATCH);
						recordMatch(srcNode, tgtNode,
								textMatcher, _nodeTextMatches,
								FULL_MATCH);
						recordMatch(tgtNode, srcNode,
								textMatcher, _reverseNodeTextMatches,
								FULL_MATCH);						
					}					
				}
			} // for each linking phrase node in target map
		}

	}
	
	/**
	 * directedConnections is not read; only first-to-first and second-to-second end node pairings
	 * are tested, so a reversed target connection never matches.
	 */
	public void runConnectionsCompare(boolean directedConnections) {
		
        Enumeration srcConnEnum = _sourceMap.getConceptMapRef().getConnectionRefs();
        // Declared outside both loops, so it holds the comparator from the last end node match
        // found, which may come from an earlier target connection.
        TextComparator currentTextComp = null;
		while (srcConnEnum.hasMoreElements() && ((_progressDlg == null) || !_progressDlg.checkAbort())) {
			_totalConnectionCount++;
			
            Connection srcConn = (Connection)srcConnEnum.nextElement();
            Node srcNode1 = srcConn.getFirstNodeRef();
            Node srcNode2 = srcConn.getSecondNodeRef();

            Vector srcNode1Matches = (Vector)_nodeTextMatches.get(srcNode1);
            Vector srcNode2Matches = (Vector)_nodeTextMatches.get(srcNode2);
            
            // can't compare connections unless at least one of the nodes has a matching TextComparator
            // in the target map
            if ((srcNode1Matches == null || srcNode1Matches.size() == 0) &&
            		(srcNode2Matches == null || srcNode2Matches.size() == 0))
            	continue;
            
            // Walk trough targetMap's connections to find a connection
            // linked to nodes with text matches matching the linked nodes of the current
            // search connection
			Enumeration tgtConnEnum = _targetMap.getConceptMapRef().getConnectionRefs();
			while (tgtConnEnum.hasMoreElements()) {
                Connection tgtConn = (Connection)tgtConnEnum.nextElement();
                Node tgtNode1 = tgtConn.getFirstNodeRef();
                Node tgtNode2 = tgtConn.getSecondNodeRef();
                
                // the following boolean flag records if a match can be made between
                // the currently selected targetConnection and srcNode1 or srcNode2.
                // if both can be matched, then a match will be recorded between the connections
                // themselves!
                boolean matched1 = false;
                boolean matched2 = false;

                // find out if source Node1 matched anything in target map and if it's currently
                // selected target Connection being examined.
                if (srcNode1Matches != null) {
                    for (int snx = 0; snx < srcNode1Matches.size(); snx++) {
                        EntityEquality srcNode1Match = (EntityEquality)srcNode1Matches.elementAt(snx);
                        // Identity comparison: the match must point to the very node object at
                        // this end of the target connection.
                        if (srcNode1Match.getTargetEntity() == tgtNode1) {
                            matched1 = true;
                            currentTextComp = srcNode1Match.getComparator();
                        }
                    } // for srcNode1Matches
                }
                
                // find out if source Node2 matched anything in target map and if it's currently
                // selected target Connection.
                if (srcNode2Matches != null) {
                    for (int snx = 0; snx < srcNode2Matches.size(); snx++) {
                        EntityEquality srcNode2Match = (EntityEquality)srcNode2Matches.elementAt(snx);
                        if (srcNode2Match.getTargetEntity() == tgtNode2) {
                            matched2 = true;
                            // When both ends match, the comparator of the second end wins and is
                            // the one stored with the connection match.
                            currentTextComp = srcNode2Match.getComparator();
                        }
                    }
                } // for srcNode2Matches                

                // A connection match is recorded only when both end nodes match.
                if (matched1 && matched2) {
                	int matchLvl = (matched1 && matched2) ? FULL_MATCH : HALF_MATCH;
                	
                    recordMatch(srcConn, tgtConn, currentTextComp,
                    		_connectionMatches, matchLvl);
                    recordMatch(tgtConn, srcConn, currentTextComp,
                    		_reverseConnectionMatches, matchLvl);

                }
			} // for each connection in target conceptMap
		} // for each connection in source conceptMap
	}
	
	/**
	 * Gets the CmapComponent which is the source of this comparison.
	 */
	public CMapComponent getSourceCMapComponent() { return _sourceCMapComp; }
	
	/**
	 * Gets the CmapComponent which is being compared against the source.
	 */
	public CMapComponent getTargetCMapComponent() { return _targetCMapComp; }
	
	/**
	 * Gets the source graphical concept map.
	 * @return the source graphical concept map.
	 */
	public GraphicalConceptMap getSourceCmap() { return _sourceMap; }
	
	/**
	 * Gets the target graphical concept map being compared to the source.
	 * @return the target graphical concept map being compared to the source.
	 */
	public GraphicalConceptMap getTargetCmap() { return _targetMap; }

	public Hashtable getAllConceptMatches() { return _conceptTextMatches; }
    public Hashtable getAllLinkingPhraseMatches() { return _linkingPhraseTextMatches; }
	public Hashtable getAllConnectionMatches() { return _connectionMatches; }
	public int getTotalConnectionCount() { return _totalConnectionCount; }
	public Vector getActiveTextComparators() { return _textCompTool.getActiveTextComparators(); }

	
	/**
	 * Returns source entities whose best match, after sorting their match vector in place, was
	 * made by exactly this comparator instance, so each entity is credited to one comparator.
	 */
	public static Vector getSrcEntitiesMatchedByComparator(Hashtable entityEqualHt, TextComparator textComp) {
		Vector tCompSrcEntities = new Vector();
		Enumeration srcEntityEnum = entityEqualHt.keys();
		
		while (srcEntityEnum.hasMoreElements()) {
			Entity srcEntity = (Entity)srcEntityEnum.nextElement();
			Vector eeVector = (Vector)entityEqualHt.get(srcEntity);
			
			// only entities whose first match (after sorting) uses textComp are counted
			if (eeVector.size() > 0) {
				// Sorts the stored vector itself, so the order seen through the match getters
				// changes as a side effect.
				Collections.sort(eeVector);
				EntityEquality firstEE = (EntityEquality)eeVector.elementAt(0);
				if (firstEE.getComparator() == textComp)
					tCompSrcEntities.add(srcEntity);
			}
		}
		
		return tCompSrcEntities;
	}

	/**
	 * Builds a flat display list: per comparator with any credited entities, one summary line
	 * followed by its per-entity detail lines sorted alphabetically. For example, 3 entities
	 * produce a summary reading 3 using plus the comparator name, then 3 leaf lines.
	 */
	public static Vector getTextCompareStatistics(
			Hashtable entityEqualHt, Vector textComparators) {

		Vector textCompareStats = new Vector();
		entityEqualHt.size();
		
		for (int i = 0; i < textComparators.size(); i++) {
			TextComparator tComp = (TextComparator)textComparators.elementAt(i);
			Vector tCompSrcEntities = getSrcEntitiesMatchedByComparator(entityEqualHt, tComp);
			if (tCompSrcEntities.size() > 0) {
				String statStr = "     " +
					tCompSrcEntities.size()
					+ " using " + tComp.getComparatorName();
				CompareStatistic stat = new CompareStatistic(
						tComp, statStr, tCompSrcEntities);
				textCompareStats.add(stat);

				Vector leafStats = new Vector(tCompSrcEntities.size());
				for (int w = 0; w < tCompSrcEntities.size(); w++) {
					// Stops at the first non-Node entity, dropping detail lines for it and every
					// entity after it.
					if (!(tCompSrcEntities.elementAt(w) instanceof Node)) break; // for now only supports nodes!
					Node srcEntity = (Node)tCompSrcEntities.elementAt(w);
	
					// Line breaks and tabs in labels become spaces so each statistic stays on one
					// display line; the leading spaces indent leaves under their summary.
					String matchDetail = "          " + srcEntity.getLabel().replaceAll("[\n\r\t]", " ") + " = ";
					Vector tgtMatches = (Vector)entityEqualHt.get(srcEntity);
					boolean first = true;
					
					for (int tw = 0; tw < tgtMatches.size(); tw++) {
						EntityEquality ee = (EntityEquality)tgtMatches.elementAt(tw);
						// Matches comparators by name rather than by instance, listing every
						// target this comparator matched, not only the best one.
						if (ee.getComparator().getComparatorName().equals(tComp.getComparatorName())) {
							Node tgtNode = (Node)ee.getTargetEntity();
							if (!first) matchDetail += ", ";
							matchDetail += tgtNode.getLabel().replaceAll("[\n\r\t]", " ");
							first = false;
						}
					} // for each tgtMatch to current srcEntity
				
					Vector statVector = new Vector();
					statVector.add(srcEntity);
					CompareStatistic indivStat = new CompareStatistic(
							tComp, matchDetail, statVector);
					leafStats.add(indivStat);
				} // for each source leaf node

				// sort the leaf statistic in alphabetical order...
				Collections.sort(leafStats);
				textCompareStats.addAll(leafStats);
				
			} // if (tCompSrcEntities.size() > 0)
		} // for i = each different textComparator used in comparison...


		return textCompareStats;
	}
	
	public Vector getTextMatches(Entity srcEntity) {
		return (Vector)_nodeTextMatches.get(srcEntity);
	}
	
	public Vector getReverseTextMatches(Entity tgtEntity) {
		return (Vector)_reverseNodeTextMatches.get(tgtEntity);
	}

	public Vector getConnectionMatches(Entity srcEntity) {
		return (Vector)_connectionMatches.get(srcEntity);
	}
	
	public Vector getReverseConnectionMatches(Entity tgtEntity) {
		return (Vector)_reverseConnectionMatches.get(tgtEntity);
	}
    
	public Vector getConceptMatches(Entity srcEntity) {
		return (Vector)_conceptTextMatches.get(srcEntity);
	}
    
    public Vector getReverseConceptMatches(Entity tgtEntity) {
        return (Vector)_reverseConceptTextMatches.get(tgtEntity);
    }
	
	public Vector getLinkingPhraseMatches(Entity srcEntity) {
		return (Vector)_linkingPhraseTextMatches.get(srcEntity);
	}
	
	public Vector getReverseLinkingPhraseMatches(Entity tgtEntity) {
		return (Vector)_reverseLinkingPhraseTextMatches.get(tgtEntity);
	}
}
