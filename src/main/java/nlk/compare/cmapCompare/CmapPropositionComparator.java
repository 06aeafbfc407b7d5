package nlk.compare.cmapCompare;

import core.base.Core;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.ExtColor;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.compare.CompareStatistic;
import nlk.compare.TwoCmapComparison;
import nlk.compare.textCompare.EntityEquality;

//matches propositions
public class CmapPropositionComparator extends BaseCmapComparator {

	private class Proposition {
		
		public Connection _inConn = null;
		public Connection _outConn = null;
		public Node _inConnConcept = null;
		public Node _outConnConcept = null;
		public LinkingPhrase _lp = null;
		
		public Proposition(Connection outConn, LinkingPhrase lp, Connection inConn) {
			_outConn = outConn;
			_inConn = inConn;
			_lp = lp;
			
			//from the perspective of the LP, not the connection outgoing refs
			_inConnConcept = _inConn.getFirstNodeRef();
			_outConnConcept = _outConn.getSecondNodeRef();
		}
		
		public Vector getAllEntities() {
			Vector v = new Vector();
			v.add(_inConn);
			v.add(_outConn);
			v.add(_lp);
			v.add(_outConn.getFirstNodeRef());
			v.add(_inConn.getSecondNodeRef());
			return v;
		}
		
	}
	
	private Hashtable _matchedPropositionEntities = null;
	private Hashtable _reverseMatchedPropositionEntities = null;  //the other direction, from the target to the source
	//all matched source to matched target propositions, this is a convenient reference to the actual matched propositions for reporting purposes 
	//(since _matchedPropositionEntities is just a matrix of entities, the relationship between which connection or which linking phrase, etc.. is in the other comparators)
	private Hashtable _matchedSrcPropToTargetPropVector = null;   
	private int _totalConnectionCount = 0;
	private int _matchedPropositionCount = 0;
	
	public Integer getCompareSequenceNum() { return 10; }	
	public String getComparatorName() { return "Propositions" ; }
	public String getComparatorDescription() { return "Compare full propositions only."; }
	
	/**
	 * The entity maps are created only here, so calling compare again adds to them rather than
	 * starting empty.
	 */
	public void initialize(Core core) {
		super.initialize(core);
		_matchedPropositionEntities = new Hashtable();
		_reverseMatchedPropositionEntities = new Hashtable();	
	}

	public void compare(TwoCmapComparison textCompareResult) {
		_textCompareResult = textCompareResult;
	
		_totalConnectionCount = textCompareResult.getTotalConnectionCount();
		
		Vector connsIntoLPs = new Vector();
		Vector connsOutofLPs = new Vector();
		// Rebuilt on every compare, unlike _matchedPropositionEntities.
		_matchedSrcPropToTargetPropVector = new Hashtable();

		// 1. separate the in and out connections from the map
		separateInOutLPConnections(textCompareResult.getAllConnectionMatches().keys(), connsIntoLPs, connsOutofLPs);

		// 2. build the source propositions from the matched connections
		Vector srcProps = getMatchedPropositions(connsIntoLPs, connsOutofLPs);

		// 3. iterate over the set of matched propositions from source and add to
		// _matchedPropositionEntities
		for (int i = 0; i < srcProps.size(); i++) {
			Proposition srcProp = (Proposition) srcProps.elementAt(i);
			Hashtable targetPropositions = getPropositionEntityEqualities(srcProp);
			// putAll replaces existing keys, so a concept or connection shared by several source
			// propositions keeps only the vector built for the last proposition handled.
			_matchedPropositionEntities.putAll(targetPropositions);
		}
	}

	private Hashtable getPropositionEntityEqualities(Proposition matchedSrcProposition) {
		Hashtable srcEntityToVectorOfTargetEntityEqualities = new Hashtable();
		Vector inConnTgtMatchEes = (Vector)_textCompareResult.getAllConnectionMatches().get(matchedSrcProposition._inConn);
		Vector outConnTgtMatchEes = (Vector)_textCompareResult.getAllConnectionMatches().get(matchedSrcProposition._outConn); 
		Vector inConnTgtMatchConns = getTargetEntities(inConnTgtMatchEes);
		Vector outConnTgtMatchConns = getTargetEntities(outConnTgtMatchEes);
		
		Vector lpTgtMatchEqs = (Vector)_textCompareResult.getAllLinkingPhraseMatches().get(matchedSrcProposition._lp);
		Vector lpTgtMatches = getTargetEntities(lpTgtMatchEqs);
		
		Vector inConceptTgtMatchEqs = (Vector)_textCompareResult.getAllConceptMatches().get(matchedSrcProposition._inConnConcept);
		Vector outConceptTgtMatchEqs = (Vector)_textCompareResult.getAllConceptMatches().get(matchedSrcProposition._outConnConcept);
		Vector inConceptTgtMatches = getTargetEntities(inConceptTgtMatchEqs);
		Vector outConceptTgtMatches = getTargetEntities(outConceptTgtMatchEqs);
		
		//Now get all target matching propositions
		Vector matchedTgtPropositions = getMatchedPropositions(inConnTgtMatchConns, outConnTgtMatchConns);
		// A source proposition counts once however many target propositions match it, and not at
		// all when none do.
		if (matchedTgtPropositions.size()>0) _matchedPropositionCount++;
		
		for (int i=0;i<matchedTgtPropositions.size();i++) {
			Proposition tgtProp = (Proposition)matchedTgtPropositions.elementAt(i);
			//maintain relationship between source and target propositions for reporting purposes
			{
				Vector existingProps = (Vector)_matchedSrcPropToTargetPropVector.get(matchedSrcProposition);
				if (existingProps==null) {
					existingProps = new Vector();
					_matchedSrcPropToTargetPropVector.put(matchedSrcProposition, existingProps);
				}
				existingProps.add(tgtProp);
			}
			//record the matched target entities (again, maintaining that relationship for reporting purposes, 
			//i.e. the index must be preserved)
			appendToHashtableValueVector(matchedSrcProposition._inConn, 
					inConnTgtMatchEes.elementAt(inConnTgtMatchConns.indexOf(tgtProp._inConn)), 
					srcEntityToVectorOfTargetEntityEqualities);
			appendToHashtableValueVector(matchedSrcProposition._outConn, 
					outConnTgtMatchEes.elementAt(outConnTgtMatchConns.indexOf(tgtProp._outConn)), 
					srcEntityToVectorOfTargetEntityEqualities);
			appendToHashtableValueVector(matchedSrcProposition._lp, 
					lpTgtMatchEqs.elementAt(lpTgtMatches.indexOf(tgtProp._lp)), 
					srcEntityToVectorOfTargetEntityEqualities);
			appendToHashtableValueVector(matchedSrcProposition._inConnConcept, 
					inConceptTgtMatchEqs.elementAt(inConceptTgtMatches.indexOf(tgtProp._inConnConcept)), 
					srcEntityToVectorOfTargetEntityEqualities);
			appendToHashtableValueVector(matchedSrcProposition._outConnConcept, 
					outConceptTgtMatchEqs.elementAt(outConceptTgtMatches.indexOf(tgtProp._outConnConcept)), 
					srcEntityToVectorOfTargetEntityEqualities);
		}
	
		return srcEntityToVectorOfTargetEntityEqualities;
	}	
	
	/**
	 * The first value for a key creates its vector, and later values for that key are added to it.
	 */
	private void appendToHashtableValueVector(Object key, Object value, Hashtable ht) {		
		Vector v = null;
		if (ht.containsKey(key)) {
			v = (Vector)ht.get(key);
			v.add(value);
		} else {
			v = new Vector();
			v.add(value);
			ht.put(key, v);
		}
	}
	
	private void separateInOutLPConnections(Enumeration connectionEnum, Vector connsIntoLPs, Vector connsOutofLPs) {
		while(connectionEnum.hasMoreElements()) {
			Connection conn = (Connection)connectionEnum.nextElement();
			// The first-node test comes first, so a connection between two linking phrases is
			// filed only as outgoing. Connections that touch no linking phrase are dropped.
			if (conn.getFirstNodeRef() instanceof LinkingPhrase) {
				connsOutofLPs.add(conn);
			} else if (conn.getSecondNodeRef() instanceof LinkingPhrase) {
				connsIntoLPs.add(conn);
			}
		}
	}
	
	/**
	 * Every in/out pair sharing the same LP instance (compared by identity) becomes a proposition,
	 * so an LP with 2 incoming and 3 outgoing connections yields 6.
	 */
	private Vector getMatchedPropositions(Vector connsIntoLPs, Vector connsOutofLPs) {
	
		Vector propositions = new Vector();;
		for (int i=0;i<connsIntoLPs.size();i++) {
			Connection inConn = (Connection)connsIntoLPs.elementAt(i);
			LinkingPhrase inLP = (LinkingPhrase)inConn.getSecondNodeRef();
			for (int o=0;o<connsOutofLPs.size();o++) {
				Connection outConn = (Connection)connsOutofLPs.elementAt(o);
				LinkingPhrase outLP = (LinkingPhrase)outConn.getFirstNodeRef();
				//if we have matched connections leading into and out of the same LP, we have a proposition, add
				if (inLP==outLP) {
					Proposition p = new Proposition(outConn, inLP, inConn);
					propositions.add(p);
				}
			}
		}
		return propositions;
	}

	public void compare2(TwoCmapComparison textCompareResult) {
		_textCompareResult = textCompareResult;
	
		_totalConnectionCount = textCompareResult.getTotalConnectionCount();
		Hashtable matchedSrcConcepts = textCompareResult.getAllConceptMatches();
		Hashtable matchedSrcLPs = textCompareResult.getAllLinkingPhraseMatches();
		Hashtable matchedSrcConnections = textCompareResult.getAllConnectionMatches();
		
		// walk the source LPs
		Enumeration srcLPEnum = matchedSrcLPs.keys();
		while (srcLPEnum.hasMoreElements()) {
			LinkingPhrase srcLP = (LinkingPhrase) srcLPEnum.nextElement();
			
			Enumeration srcLPIncomingConnEnum = srcLP.getIncomingConnectionRefs();
		
			while (srcLPIncomingConnEnum.hasMoreElements()) {
				Connection inConn = (Connection) srcLPIncomingConnEnum.nextElement();
				
				if (!matchedSrcConnections.containsKey(inConn)) continue;
				Enumeration srcLPOutgoingConnEnum = srcLP.getOutgoingConnectionRefs();
				while (srcLPOutgoingConnEnum.hasMoreElements()) {
					Connection outConn = (Connection) srcLPOutgoingConnEnum.nextElement();
					if (!matchedSrcConnections.containsKey(outConn)) continue;

					//count the matched source proposition
					_matchedPropositionCount++;
					
					Vector allTargetLPEes = (Vector)matchedSrcLPs.get(srcLP);
					Vector allTargetInConnEes = (Vector)matchedSrcConnections.get(inConn);
					Vector allTargetOutConnEes = (Vector)matchedSrcConnections.get(outConn);
					Vector allTargetInConceptEes = (Vector)matchedSrcConcepts.get(inConn.getFirstNodeRef());
					Vector allTargetOutConceptEes = (Vector)matchedSrcConcepts.get(outConn.getSecondNodeRef());
					
					//matched entities (in a vector since a particular entity may enter into more than one match)
					Vector matchedTargetLPs = new Vector();
					Vector matchedTargetInConns = new Vector();
					Vector matchedTargetOutConns = new Vector();
					Vector matchedTargetInConcepts = new Vector();
					Vector matchedTargetOutConcepts = new Vector();
					
					Vector allTargetLPs = getTargetEntities(allTargetLPEes);
					Vector allTargetInConns = getTargetEntities(allTargetInConnEes);
					Vector allTargetOutConns = getTargetEntities(allTargetOutConnEes);
					Vector allInConcepts = getTargetEntities(allTargetInConceptEes);
					Vector allOutConcepts = getTargetEntities(allTargetOutConceptEes);
					
					// One target LP can satisfy several in/out combinations, and each adds one
					// entry to all five vectors. Element k of each vector together forms one
					// target proposition, so the five adds must stay together and in step.
					for (int tlp=0;tlp<allTargetLPs.size();tlp++) {
						//get a target LP and verify that it has valid incoming and outgoing connections
						LinkingPhrase tgtLP = (LinkingPhrase)allTargetLPs.elementAt(tlp);
						
						//look for a match of incoming and outgoing connections to this LP
						Enumeration tgtLPInConnEnum = tgtLP.getIncomingConnectionRefs();
						
						//1. find the index at which the target LP specified incoming connection matches an incoming connection
						//2. verify that same index target concept matches one of the incoming source concepts
						//3. repeat for outgoing connections/concepts
						//4. add the equalities of all matched parts
						while (tgtLPInConnEnum.hasMoreElements()) {
							Connection tgtInConn = (Connection)tgtLPInConnEnum.nextElement();
							if (allTargetInConns.contains(tgtInConn)) {
								// The index is taken from the target entity vector but used on the
								// equality vector; the two line up only because getTargetEntities
								// keeps order.
								int inConnIdx = allTargetInConns.indexOf(tgtInConn);
								if (allInConcepts.contains(tgtInConn.getFirstNodeRef())) {
									int inConceptIdx = allInConcepts.indexOf(tgtInConn.getFirstNodeRef());
									//now look for an outward matching connection
									Enumeration tgtLPOutConnEnum = tgtLP.getOutgoingConnectionRefs();
									while (tgtLPOutConnEnum.hasMoreElements()) {
										Connection tgtOutConn = (Connection)tgtLPOutConnEnum.nextElement();
										if (allTargetOutConns.contains(tgtOutConn)) {
											int outConnIdx = allTargetOutConns.indexOf(tgtOutConn);
											if (allOutConcepts.contains(tgtOutConn.getSecondNodeRef())) {
												int outConceptIdx = allOutConcepts.indexOf(tgtOutConn.getSecondNodeRef());
												//we have a match, add (the vectors must be added in exactly the same order)
												matchedTargetLPs.add(allTargetLPEes.elementAt(tlp));
												matchedTargetInConns.add(allTargetInConnEes.elementAt(inConnIdx));
												matchedTargetOutConns.add(allTargetOutConnEes.elementAt(outConnIdx));
												matchedTargetInConcepts.add(allTargetInConceptEes.elementAt(inConceptIdx));
												matchedTargetOutConcepts.add(allTargetOutConceptEes.elementAt(outConceptIdx));
											}
										}
									}									
								}
							}
						}
					}
					
					//at this point, if we have a match, we'll have these vectors segmented around each matched target LP, if they contain size()>1, then we have proposition LPs which can't be differentiated
					_matchedPropositionEntities.put(srcLP, matchedTargetLPs);
					_matchedPropositionEntities.put(inConn, matchedTargetInConns);
					_matchedPropositionEntities.put(outConn, matchedTargetOutConns);
					_matchedPropositionEntities.put(inConn.getFirstNodeRef(), matchedTargetInConcepts);
					_matchedPropositionEntities.put(outConn.getSecondNodeRef(), matchedTargetOutConcepts);
				}
			}
		}

		// Only compare2 applies the styling itself; compare only fills the maps.
		styleAllSourceEntities(true);
	}
	
	/**
	 * Returns an empty vector for null input, so callers need no null check. The output order
	 * matches the input order.
	 */
	private Vector getTargetEntities(Vector entityEqualityVector) {
		Vector targetEntities = new Vector();
		
		if (entityEqualityVector==null) return targetEntities;
		
		//first segment out the list of target entity proposition equality (since each source entity could have multiple matches)
		for (int i=0;i<entityEqualityVector.size();i++) {
			EntityEquality ee = (EntityEquality)entityEqualityVector.elementAt(i);
			targetEntities.add(ee.getTargetEntity());
		}
		
		return targetEntities;
	}
	
	public CompareStatistic getStatistics() {
	    
		int lpCnt = _textCompareResult.getSourceCmap().getConceptMapRef().getNumLinkingPhrases();
		// Propositions are taken as total connections less linking phrases. For example, 10
		// connections and 4 LPs give 6, and 2 matched reports 33% because integer division
		// truncates. A total of zero reports 0% and avoids division by zero.
		int totalCnt=_totalConnectionCount-lpCnt;
	    String stats = "Matched " +_matchedPropositionCount+" of "+ totalCnt+" (";
	    int percentage = totalCnt==0?0: (_matchedPropositionCount*100)/totalCnt;
	    stats += percentage + "%)  propositions.";
	    
		return new CompareStatistic(this, stats, getAllMatchingSourceEntities());
	}	
	
	//get labels of propositions that matched, along with labels of target propositions
	//this allows verbose users to review all of the alternative wording of propositions between source and target
	public Vector getTextCompareStatistics() {
		Vector stats = new Vector();
		
		Enumeration srcPropEnum = _matchedSrcPropToTargetPropVector.keys();
		while (srcPropEnum.hasMoreElements()) {
			Proposition prop = (Proposition)srcPropEnum.nextElement();
			// Produces lines like "     A lp B = C lp D, E lp F". Newlines, returns and tabs in
			// labels become spaces so each proposition stays on one line.
			String propStr = "     "+prop._inConnConcept.getLabel() + " " + prop._lp.getLabel() + " " + prop._outConnConcept.getLabel();
			propStr = propStr.replaceAll("[\n\r\t]", " ");
			Vector tgtPropVector = (Vector)_matchedSrcPropToTargetPropVector.get(prop);
			
			for (int t=0;t<tgtPropVector.size();t++) {
				if (t==0) {
					propStr = propStr + " = ";
				} else {
					propStr = propStr + ", ";
				}
				Proposition tgtProp = (Proposition)tgtPropVector.elementAt(t);
				String tStr = tgtProp._inConnConcept.getLabel() + " " + tgtProp._lp.getLabel() + " " + tgtProp._outConnConcept.getLabel();
				tStr = tStr.replaceAll("[\n\r\t]", " "); 
				propStr = propStr + tStr; 
			}
			// Holds the five entities of the source proposition for this report line.
			Vector propEntitiesVector = new Vector();
			propEntitiesVector.add(prop._outConnConcept);
			propEntitiesVector.add(prop._lp);
			propEntitiesVector.add(prop._inConnConcept);
			propEntitiesVector.add(prop._inConn);
			propEntitiesVector.add(prop._outConn);
			CompareStatistic compStat = new CompareStatistic(this, propStr, propEntitiesVector);
			stats.add(compStat);
		}
		// Hashtable keys come back in no fixed order; sorting keeps the report order stable.
		Collections.sort(stats);
		return stats;
	}	
	
	public void styleAllSourceEntities(boolean mark) {
		styleSourceEntities(_matchedPropositionEntities, mark);
	}

	public void styleAllTargetEntities(boolean mark) {
		styleTargetEntities(_matchedPropositionEntities, mark);
	}

	public Vector getMatchingTargetEntities(Entity sourceEntity) {
		return (Vector)_matchedPropositionEntities.get(sourceEntity);
	}

	public Vector getMatchingSourceEntities(Entity targetEntity) {
		return (Vector)_reverseMatchedPropositionEntities.get(targetEntity);
	}
	
	public Vector getAllMatchingSourceEntities() {
		return new Vector(_matchedPropositionEntities.keySet());
	}
	
	/**
	 * matchLevel is not used; connections get the connection color and every other entity gets the
	 * general exact-match color.
	 */
	public ExtColor getMatchColor(Entity e, int matchLevel) {
		if (e instanceof Connection) {
			return CmapConnectionComparator.COLOR_CONN_EXACT_MATCH;
		} else {
			return BaseCmapComparator.COLOR_EXACT_MATCH;
		}
	}
	
	/**
	 * Gives the style property to color for each entity type, and null for any other type.
	 */
	public String getMatchStyle(Entity e) {
		if (e instanceof Concept) return "nlk.base.graphicalconcept.background.color";
		if (e instanceof LinkingPhrase) return "nlk.base.graphicallinkingphrase.background.color";
		if (e instanceof Connection) return "nlk.base.graphicalconnection.line.color";
		return null;
	}
}
