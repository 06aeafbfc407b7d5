package nlk.cbr;

import core.base.Core;

import java.util.Hashtable;

import nlk.base.ConceptMap;
import nlk.cbr.services.CBRQueryManager;
import nlk.util.CMapComponent;

/**
 *  Tracks the user's work session on a concept map and decides when
 *  suggestions are due.
 */
public class CBRProactiveSuggester extends CBRSuggester {

    /**
     *  The maximum number of classification concepts that will be suggested.
     */
    public static final int MAX_NUM_SUGGESTIONS = 20;

    // Numerical values for scoring data.
    private static final int WEIGHT_NEW_CONCEPT = 8;
    /**
     * Example score: 3 new, 1 deleted, 2 modified and 5 structural changes give 24+4+12+5 = 45.
     */
    private static final int WEIGHT_DEL_CONCEPT = 4;
    private static final int WEIGHT_MODIFIED_CONCEPT = 6;
    private static final int WEIGHT_STRUCTURE_CHANGES = 1;

    // Thresholds for small and large senarios in terms
    // of the size of the concept map.
    private static final int THRESHOLD_LARGE_MAP = 50;
    /**
     * A map with 10 or fewer concepts and linking phrases uses this lower limit. For example, a
     * score of 45 resets the report on a small map but not on a large one.
     */
    private static final int THRESHOLD_SMALL_MAP = 30;

    // Number of concepts at which a map is considered large ...
    private static final int THRESHOLD_LARGE = 10;


    /**
     *  Constructs a proactive suggester.
     *
     *@param  core             Ref to the core.
     *@param  module           Ref to the CBR module.
     *@param  cbrQueryManager  Ref to the CBR query manager.
     */
    public CBRProactiveSuggester(Core core,
                                 core.base.Module module,
                                 CBRQueryManager cbrQueryManager) {
        super(core, module, cbrQueryManager);
        // The map is created fresh here, so any contents set by the superclass constructor are
        // replaced.
        _suggestionsForMaps = new Hashtable();
    }


    /**
     *  Evaluates a users work history and resets it once enough has changed.
     *
     *@param  cmapComponent  Ref to the CMap Component.
     *@param  cmap           Ref to the ConceptMap.
     *@param  report         Ref to the CMapHistoryReport.
     */
    public void evaluateReport(CMapComponent cmapComponent,
                               ConceptMap cmap,
                               CMapHistoryReport report) {
        // Weight the changes of the work session.
        int value = report.getNumNewConcepts() * WEIGHT_NEW_CONCEPT
                + report.getNumDelConcepts() * WEIGHT_DEL_CONCEPT
                + report.getNumModifiedConcepts() * WEIGHT_MODIFIED_CONCEPT
                + report.getNumStructuralChanges() * WEIGHT_STRUCTURE_CHANGES;

        // The size of the map selects the threshold.
        if (cmap.getNumConcepts() + cmap.getNumLinkingPhrases() > THRESHOLD_LARGE) {
            // The comparison is strict: a score of exactly 50, or exactly 30 on a small map, does
            // not trigger a reset.
            if (value > THRESHOLD_LARGE_MAP) {
                report.getCMapWnd();
                // After a reset, counting for the window starts again from zero.
                report.resetAll();
            }
        } else {
            if (value > THRESHOLD_SMALL_MAP) {
                report.getCMapWnd();
                report.resetAll();
            }
        }
    }
}
