package nlk.bigChanges;

import core.base.Core;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.event.bigChanges.CMapBigChangeEvt;
import nlk.event.bigChanges.CMapMostInLinksConceptChangedEvt;
import nlk.event.bigChanges.CMapMostOutLinksConceptChangedEvt;
import nlk.event.bigChanges.CMapMostOverallLinksConceptChangedEvt;
import nlk.event.bigChanges.CMapNumConceptsChangedEvt;
import nlk.util.CMapComponent;

// This class is in charge of really checking the changes in a map.
// There is one instance of this class per each opened map.

class BigChangesAnalyzer {
    
    /**
     * Holds one analyzer's state for a single cmap window; the map reference is fixed here, so a
     * component whose map changes later is not followed.
     */
    public BigChangesAnalyzer (Core core, CMapComponent cmc, BigChangesMod mod) {
        _core = core;
        _cmapComp = cmc;
        _ownerCmap = cmc.getGraphicalConceptMapRef ().getConceptMapRef ();
        _ownerMod = mod;
    }

    // =============================
    // =============================
    // Handlers for cmap events
    // We can't have a single event handler for all events here, because some need
    // more info than others (concept vs. link added, etc)

    protected void conceptAdded (Concept concept) {
        
        // Stamp taken before any report so the posted event carries the time of this change.
        _lastEvtTimestamp = new Date ().getTime ();
        // We're not going to call check vectors of concepts this time,
        // we don't even need to find upstream and downstream concepts,
        // as the concept was just added and it haven't a single link.

        // Check if we should report for the change in number of concepts
        int currNumConcepts = _ownerCmap.getNumConcepts ();
        // Below MIN_NUM_CONCEPTS nothing is checked and _lastNumConceptsReported stays put, so the
        // first report compares against the last value reached at or above the floor.
        if (currNumConcepts >= MIN_NUM_CONCEPTS) {
            // Threshold is 20% of the last reported count, rounded up; with 10 reported it is 2,
            // so a report fires at 12 concepts. With 0 reported it is 0, so the first add at 5
            // concepts reports at once.
            int change = calculateNumConceptsToReportChange ();
            // Only growth counts here; a map that shrank without reaching the lower bound keeps
            // the old baseline.
            if (currNumConcepts >= change + _lastNumConceptsReported) {
                // the concept map just grew a _change_ amount of concepts. Report here!
                reportNumConceptsChanged ();
                // Set the new considered value for _lastNumConceptsReported
                _lastNumConceptsReported = currNumConcepts;
            }
        }
    }

    /**
     * Mirror of conceptAdded for shrinking; the baseline only moves when a report fires.
     */
    protected void conceptDeleted (Concept concept) {

        _lastEvtTimestamp = new Date ().getTime ();
        // We're not going to call check vectors of concepts this time,
        // we don't even need to find upstream and downstream concepts,
        // as the concept was just deleted and it haven't a single link.

        // Check if we should report for the change in number of concepts
        int currNumConcepts = _ownerCmap.getNumConcepts ();
        // A deletion that drops the map below MIN_NUM_CONCEPTS is not checked at all, so the
        // baseline keeps its higher value.
        if (currNumConcepts >= MIN_NUM_CONCEPTS) {
            int change = calculateNumConceptsToReportChange ();
            // With 20 reported the threshold is 4, so a report fires at 16 concepts or fewer.
            if (currNumConcepts <= _lastNumConceptsReported - change) {
                // the concept map just shrunk a _change_ amount of concepts. Report here!
                reportNumConceptsChanged ();
                // Set the new considered value for _lastNumConceptsReported
                _lastNumConceptsReported = currNumConcepts;
            }
        }
    }

    /**
     * Any link change can shift which concepts have the most neighbours, so all three rankings are
     * recomputed.
     */
    protected void connectionAdded (Connection conn) {

        // We're going to check if another concept has _now_ more incoming or outgoing
        // links than the concepts with more concepts, and notify that
        checkVectors ();
    }

    protected void connectionDeleted (Connection conn) {

        // We're going to check if another concept has _now_ more incoming or outgoing
        // links than the concepts with more concepts, and notify that
        checkVectors ();
    }

    protected void conceptReplaced(Concept oldConc, Concept newConc) {
        // TODO: Not implemented yet
    }

    protected void conceptTextChanged (Concept conc) {
        // TODO: do this event matters?
    }

    // =============================
    // =============================
    // Methods for finding upstream and downstream concepts, and checking if
    // the concepts which have more downstream (outgoing) or upstream (incoming) concepts
    // have chaged
    
    protected Vector getUpstreamConcepts (Node node) {
        // A fresh visited list per call keeps separate queries from sharing state.
        return getUpstreamConcepts (node, new Vector ());
    }

    /**
     * Walks backwards through linking phrases to the concepts feeding this node. A concept reached
     * by two paths can be listed twice, and concepts are never added to visited, so only linking
     * phrases stop cycles.
     */
    protected Vector getUpstreamConcepts (Node node, Vector visited) {

        Vector res = new Vector ();
        // Marked before recursing so a cycle of linking phrases cannot loop forever.
        visited.add (node);
        Enumeration en = node.getIncomingConnectionRefs ();
        while (en.hasMoreElements ()) {
            Connection conn = (Connection) en.nextElement ();
            Node nAux = conn.getFirstNodeRef ();
            // The start node itself is in visited, so a self-loop through a phrase does not count
            // it.
            if (nAux instanceof Concept && !visited.contains (nAux)) res.add (nAux);
            else if (nAux instanceof LinkingPhrase && !visited.contains (nAux)){
                Vector vAux = getUpstreamConcepts (nAux, visited);
                res.addAll (vAux);
            }
        }
        return res;
    }
    
    protected Vector getDownstreamConcepts (Node node) {
        return getDownstreamConcepts (node, new Vector ());
    }

    /**
     * Same walk forwards; unlike the upstream walk, concepts are added without a visited check, so
     * the start concept can count itself through a loop.
     */
    protected Vector getDownstreamConcepts (Node node, Vector visited) {
        
        Vector res = new Vector ();
        visited.add (node);
        Enumeration en = node.getOutgoingConnectionRefs ();
        while (en.hasMoreElements ()) {
            Connection conn = (Connection) en.nextElement ();
            Node nAux = conn.getSecondNodeRef ();
            if (nAux instanceof Concept) res.add (nAux);
            else if (nAux instanceof LinkingPhrase && !visited.contains (nAux)){
                Vector vAux = getDownstreamConcepts (nAux, visited);
                res.addAll (vAux);
            }
        }
            
        return res;
    }

    /**
     * Returns every concept tied for the highest count. Because the running maximum starts at 0, a
     * map with no links returns all concepts.
     */
    protected Vector getConceptsWithMoreDownstreamConcepts () {

        Enumeration concsEnum = _ownerCmap.getConceptRefs ();
        Vector res = new Vector ();
        int highestNumLinks = 0;
        while (concsEnum.hasMoreElements ()) {
            Concept conc = (Concept) concsEnum.nextElement ();
            int aux = getDownstreamConcepts (conc).size ();
            // A strictly higher count discards the earlier ties before the equality test re-adds
            // this concept.
            if (aux > highestNumLinks){
                res.clear ();
                highestNumLinks = aux;
            }
            if (aux == highestNumLinks) res.add (conc);
        }
        return res;
    }

    protected Vector getConceptsWithMoreUpstreamConcepts () {

        Enumeration concsEnum = _ownerCmap.getConceptRefs ();
        Vector res = new Vector ();
        int highestNumLinks = 0;
        while (concsEnum.hasMoreElements ()) {
            Concept conc = (Concept) concsEnum.nextElement ();
            int aux = getUpstreamConcepts (conc).size ();
            if (aux > highestNumLinks){
                res.clear ();
                highestNumLinks = aux;
            }
            if (aux == highestNumLinks) res.add (conc);
        }
        return res;
    }

    protected Vector getConceptsWithMoreOverallConcepts () {

        Enumeration concsEnum = _ownerCmap.getConceptRefs ();
        Vector res = new Vector ();
        int highestNumLinks = 0;
        while (concsEnum.hasMoreElements ()) {
            Concept conc = (Concept) concsEnum.nextElement ();
            // Counts are summed, so a concept reached both ways is counted twice.
            int aux = getUpstreamConcepts (conc).size () + getDownstreamConcepts (conc).size ();
            if (aux > highestNumLinks){
                res.clear ();
                highestNumLinks = aux;
            }
            if (aux == highestNumLinks) res.add (conc);
        }
        return res;
    }

    /**
     * Each ranking is compared and, if changed, stored before being reported. The report methods
     * read the stored field, so the event carries the new ranking.
     */
    protected void checkVectors () {
        
        _lastEvtTimestamp = new Date ().getTime ();
        Vector vAux = getConceptsWithMoreUpstreamConcepts ();
        // Changes are detected as set differences; a reordering of the same concepts is not
        // reported.
        if (!compareVectors (vAux, _conceptsWithMoreUpstreamConcepts)) {
            _conceptsWithMoreUpstreamConcepts = vAux;
            reportChangesInVOCWMoreInLinks ();
        }
        
        vAux = getConceptsWithMoreDownstreamConcepts ();
        if (!compareVectors (vAux, _conceptsWithMoreDownstreamConcepts)){
            _conceptsWithMoreDownstreamConcepts = vAux;
            reportChangesInVOCWMoreOutLinks ();
        }
        
        vAux = getConceptsWithMoreOverallConcepts ();
        if (!compareVectors (vAux, _conceptsWithMoreOverallConcepts)){
            _conceptsWithMoreOverallConcepts = vAux;
            reportChangesInVOCWMoreOverallLinks ();
        }
    }

    protected void setReportEvents(boolean report) {
        _mustReportEvents = report;
    }

    private int calculateNumConceptsToReportChange () {
        // Float multiply then ceiling: 7 reported gives 1.4, so 2.
        float aux = _lastNumConceptsReported * CHANGE_PERCENTAGE;
        return (int) Math.ceil (aux);
    }
    
    private void reportNumConceptsChanged () {
        CMapNumConceptsChangedEvt evt = new CMapNumConceptsChangedEvt (_ownerMod);
        // This event carries the upstream ranking, not a concept list tied to the count.
        evt._vectorOfConcepts = _conceptsWithMoreUpstreamConcepts;
        evt._cmapComp = _cmapComp;
        evt._timestampGenerated = _lastEvtTimestamp;
        postEventToCore (evt);
    }

    private void reportChangesInVOCWMoreInLinks () {
        CMapMostInLinksConceptChangedEvt evt = new CMapMostInLinksConceptChangedEvt (_ownerMod);
        evt._vectorOfConcepts = _conceptsWithMoreUpstreamConcepts;
        evt._cmapComp = _cmapComp;
        evt._timestampGenerated = _lastEvtTimestamp;
        postEventToCore (evt);
    }

    private void reportChangesInVOCWMoreOutLinks () {
        CMapMostOutLinksConceptChangedEvt evt = new CMapMostOutLinksConceptChangedEvt (_ownerMod);
        evt._vectorOfConcepts = _conceptsWithMoreDownstreamConcepts;
        evt._cmapComp = _cmapComp;
        evt._timestampGenerated = _lastEvtTimestamp;
        postEventToCore (evt);
    }

    private void reportChangesInVOCWMoreOverallLinks () {
        CMapMostOverallLinksConceptChangedEvt evt = new CMapMostOverallLinksConceptChangedEvt (_ownerMod);
        evt._vectorOfConcepts = _conceptsWithMoreOverallConcepts;
        evt._cmapComp = _cmapComp;
        evt._timestampGenerated = _lastEvtTimestamp;
        postEventToCore (evt);
    }    

    /**
     * Every report passes these gates: too small a map or a muted analyzer drops the event without
     * queuing it.
     */
    private void postEventToCore (CMapBigChangeEvt evt) {
        if (_ownerCmap.getNumConcepts () < MIN_NUM_CONCEPTS) {
            System.out.println ("BCA:: postEventToCore >> not reporting the event. Not enough concepts in map.");
            return;
        }
        if (_mustReportEvents) {
            try {
                System.out.println ("BCA:: postEventToCore [" + evt + "]");
                // Errors from the core are printed and swallowed so a failing listener does not
                // break map editing.
                _core.postModuleEvt (evt);
            } catch (Exception ex) {
                ex.printStackTrace ();
            }
        }
        else
            System.out.println ("BCA:: postEventToCore >> not reporting the event. (_mustReportEvents is false)");
    }

    // assume both vectors are Vectors of Concepts
    private boolean compareVectors (Vector v1, Vector v2) {
        // Sizes first, then containment; with duplicate entries this can judge unequal sets equal.
        if (v1.size () != v2.size ()) return false;
        return (v1.containsAll (v2));
    }
    
    // =============================
    // ===============================
    // Fields

    private static final float CHANGE_PERCENTAGE = 0.20f;
    private static final int MIN_NUM_CONCEPTS = 5;
    private CMapComponent _cmapComp = null;
    private ConceptMap _ownerCmap = null;
    private Core _core = null;
    private BigChangesMod _ownerMod = null;
    private Vector _conceptsWithMoreDownstreamConcepts = new Vector ();
    private Vector _conceptsWithMoreUpstreamConcepts = new Vector ();
    private Vector _conceptsWithMoreOverallConcepts = new Vector ();
    private boolean _mustReportEvents = true;
    private int _lastNumConceptsReported = 0;
    private long _lastEvtTimestamp;
    private final boolean _debug = false;
}
