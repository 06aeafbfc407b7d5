package nlk.cbr;

import core.base.Core;
import core.base.CorePopup;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosingEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.cbr.services.CBRQueryManager;
import nlk.cbr.services.category.MapSegmenter;
import nlk.cbr.services.category.dataModel.Category;
import nlk.cmap.CMapWnd;
import nlk.event.cbr.CBRSettingsUpdateEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapEntityEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.suggestions.SuggestionDoubleClickedEvt;
import nlk.event.suggestions.SuggestionEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelCreatedEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelDestroyedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentCreatedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentEvt;
import nlk.suggestions.GenericSuggestionsPanelComponent;
import nlk.suggestions.Suggestion;
import nlk.suggestions.SuggestionsPanel;
import nlk.util.CMapComponent;

/**
 *  This is a relatively high-level class that listens for events in the
 *  module.  Many of the methods listed here, provide access to a set of CBR
 *  services.
 */
public class CBRModHelper {
    /**
     *  The ID to use for component to display the CBR suggestions.
     */
    protected static String CBR_SUGGESTIONS_PANEL = "cbrSuggestionsPanel";

    /**
     *  The key for accessing the CBR breadth threshold stored in CMapSettings.
     */
    protected static String CBR_SEARCH_SETTINGS_KEY = "cbrSearchSettingsKey";

    /**
     *  The default search breadth to use with the CBR library.  Larger values
     *  cause the IR query to be broadened.
     */
    protected static int DEFAULT_PERCENTAGE_BREADTH = 80;

    /**
     *  Graphical component that has listeners from which the CBR module
     *  obtains data.
     */
    private CBRMod _module;

    /**
     *  Ref to the core object.
     */
    private Core _core;

    /**
     *  Handles proactive suggestions for the CBR module.
     */
    private CBRProactiveSuggester _suggester;

    /**
     *  Maps CMapWnds to their associated CMap history reports.
     */
    private Hashtable _cmapHistoryReports;

    /**
     *  Handles queries to CBR library.
     */
    private CBRQueryManager _cbrQueryManager;

    /**
     *  Handles access of strings from resource bundles.
     */
    private I18N _i18N;
    /**
     * Last search breadth received, passed to each suggestions panel component created later so
     * that it starts with the current preference instead of the default.
     */
    private int _searchPreferenceSetting;

    /**
     *  Constructs a CBR module helper.
     *
     *@param  core    The core associated with this plugin.
     *@param  module  The CBRMod associated with CBR Mod Helper.
     */
    public CBRModHelper(Core core, CBRMod module) {
        _core = core;
        _module = module;

        // Keyed by CMapWnd. A history report is created lazily on the first modification event for
        // a window and removed when that window closes.
        _cmapHistoryReports = new Hashtable(7);
        _i18N = new I18N("nlk.cbr.encodings.CBRMod");

        // Util is initialised once per helper, before any handler can call Util.openResource for a
        // double-clicked suggestion.
        Util.init();
    }

    /**
     *  Handles popup actions.
     *
     *@param  evt                     Event object describing this action.
     *@exception  java.lang.Exception  Thrown upon failure.
     */
    public void popupOpeningHdlr(PopupOpeningEvt evt) throws Exception {
        // The popup's window is cast to CMapWnd, so this handler assumes popups only open on
        // concept map windows.
        CMapWnd cmapWnd = (CMapWnd) (evt._corePopup.getComponentsWindow());
        // Both popup entries follow the window's vote for the Tools menu item, which is switched
        // on and off as suggestion panels are created and destroyed.
        boolean state = cmapWnd.getMenuItemEnableVote(_module, "Tools/suggestionsForConcept");
        evt._corePopup.setMenuItemEnableVote(_module, "SuggestionsForConcept", state);
        evt._corePopup.setMenuItemEnableVote(_module, "SuggestionsForConceptCI", state);
    }

    /**
     *  Handles user requests for suggestions for a specific concept.
     *
     *@param  evt  Event object describing this action.
     */
    public void suggestionsForConceptEvtHdlr(MenuItemChosenEvt evt) {
        // Only popup menus carry the component whose selection is read below. Choices from other
        // menu containers are ignored.
        if (!(evt.menuContainer instanceof CorePopup)) {
            return;
        }

        CorePopup cpopup = (CorePopup) evt.menuContainer;
        CMapComponent cmc = (CMapComponent) cpopup.getPopupComponent();

        // Only the first selected entity is used. If nothing is selected, or the first selection
        // is not a concept (for example a connection), no suggestions are requested.
        Enumeration e = cmc.getSelectedGraphicalEntitys();
        GraphicalEntity ge = null;
        if (e.hasMoreElements()) {
            ge = (GraphicalEntity) e.nextElement();
            if (ge instanceof GraphicalConcept) {
                ConceptMap conceptMap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
                Concept concept = ((GraphicalConcept) ge).getConceptRef();
                Vector selConcepts = new Vector(1);
                selConcepts.addElement(concept);
                // The final false is the only difference from the CI handler below, which passes
                // true for the same single concept.
                _suggester.showSuggestions((CMapWnd) cmc.getContainingCoreWnd(),
                        conceptMap, selConcepts, false);
            }
        }
    }

    /**
     *  Handles user requests for suggestions for a specific concept.
     *
     *@param  evt  Event object describing this action.
     */
    public void suggestionsForConceptCIEvtHdlr(MenuItemChosenEvt evt) {
        // Same flow as suggestionsForConceptEvtHdlr, but the request passes true as the last
        // argument.
        if (!(evt.menuContainer instanceof CorePopup)) {
            return;
        }

        CorePopup cpopup = (CorePopup) evt.menuContainer;
        CMapComponent cmc = (CMapComponent) cpopup.getPopupComponent();
        Enumeration e = cmc.getSelectedGraphicalEntitys();
        GraphicalEntity ge = null;
        if (e.hasMoreElements()) {
            ge = (GraphicalEntity) e.nextElement();
            if (ge instanceof GraphicalConcept) {
                ConceptMap conceptMap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
                Concept concept = ((GraphicalConcept) ge).getConceptRef();
                Vector selConcepts = new Vector(1);
                selConcepts.addElement(concept);
                _suggester.showSuggestions((CMapWnd) cmc.getContainingCoreWnd(),
                        conceptMap, selConcepts, true);
            }
        }
    }

    /**
     *  Handles user requests for suggestions for a entire cmap.
     *
     *@param  evt  Event object describing this action.
     */
    public void suggestionsForCMapEvtHdlr(MenuItemChosenEvt evt) {
        if (!(evt.menuContainer instanceof CorePopup)) {
            return;
        }

        CorePopup cpopup = (CorePopup) evt.menuContainer;
        CMapComponent cmc = (CMapComponent) cpopup.getPopupComponent();
        ConceptMap conceptMap = cmc.getGraphicalConceptMapRef().getConceptMapRef();
        // Every concept in the map is collected. An empty map produces no request.
        Vector selConcepts = new Vector(50);
        Enumeration enumConcepts = conceptMap.getConceptRefs();
        while (enumConcepts.hasMoreElements()) {
            selConcepts.addElement(enumConcepts.nextElement());
        }

        if (selConcepts.size() > 0) {
            _suggester.showSuggestions((CMapWnd) cmc.getContainingCoreWnd(),
                    conceptMap, selConcepts, true);
        }
    }

    /**
     *  Handles user requests for segmenting an entire cmap.
     *
     *@param  evt  Event object describing this action.
     */
    public void segmentCMapEvtHdlr(MenuItemChosenEvt evt) {
        if (!(evt.menuContainer instanceof CorePopup)) {
            return;
        }

        CorePopup cpopup = (CorePopup) evt.menuContainer;
        CMapComponent cmc = (CMapComponent) cpopup.getPopupComponent();

        // The segmentation dialog only opens when the query manager reports its local service as
        // available. Otherwise the menu choice does nothing.
        if (_cbrQueryManager.isLocalServiceAvailable()) {
            SegmentationServiceDlg dlg = new SegmentationServiceDlg((CMapWnd) cpopup.getComponentsWindow());
            dlg.setSegmentationServiceHdlr(new SegmentationListener(cmc, dlg));
            dlg.setUndoServiceHdlr(new SegmentationUndoListener(cmc));
            dlg.setMajorMinorServiceHdlr(new MajorMinorListener(cmc, dlg));
            dlg.setVisible(true);
        }
    }

    /**
     *  Handles window closing actions.
     *
     *@param  evt  Event object describing this action.
     */
    public void cmapWndClosingHdlr(WndClosingEvt evt) {
        // Dropping the report lets a reopened window start counting from zero. The suggester also
        // forgets this window's panel.
        _cmapHistoryReports.remove((CMapWnd) evt._coreWnd);
        _suggester.removeSuggestionPanelForWindow((CMapWnd) evt._coreWnd);
    }

    /**
     *  Handles the tracking and evaluating of the user's work sesssion.
     *
     *@param  evt  Event object describing this action.
     */
    public void cmapModificiationHdlr(CMapEntityEvt evt) {
        // Modifications are scored per window. The report accumulates across events until the
        // suggester resets it after crossing a threshold.
        System.out.println("Run CMap Modification Handler");

        CMapWnd cmapWnd = (CMapWnd) evt._cmapComp.getContainingCoreWnd();
        ConceptMap cmap = evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
        CMapHistoryReport cmapHistoryReport = (CMapHistoryReport) _cmapHistoryReports.get(cmapWnd);

        // The first event for a window creates its report, so counting starts from that event.
        if (cmapHistoryReport == null) {
            cmapHistoryReport = new CMapHistoryReport(cmapWnd);
            _cmapHistoryReports.put(cmapWnd, cmapHistoryReport);
        }



        if (evt instanceof CMapConceptAddedEvt) {
            cmapHistoryReport.incrNumNewConcepts();
            _suggester.evaluateReport(evt._cmapComp, cmap, cmapHistoryReport);

        } else if (evt instanceof CMapConceptTextModifiedEvt) {
            cmapHistoryReport.incrNumModifiedConcepts();
            _suggester.evaluateReport(evt._cmapComp, cmap, cmapHistoryReport);

        } else if (evt instanceof CMapConnectionAddedEvt) {
            cmapHistoryReport.incrNumStructuralChanges();
            _suggester.evaluateReport(evt._cmapComp, cmap, cmapHistoryReport);

        } else if (evt instanceof CMapVectorOfEntitiesDeletedEvt) {

            // One deletion event can carry several entities. Concepts and connections are counted
            // separately, and other entity types add nothing.
            Vector vector = ((CMapVectorOfEntitiesDeletedEvt) evt)._vEntities;
            GraphicalEntity gEntity;

            // With a null vector nothing is counted and the report is not evaluated.
            if (vector != null) {
                Enumeration enumEntities = vector.elements();
                while (enumEntities.hasMoreElements()) {
                    gEntity = (GraphicalEntity) enumEntities.nextElement();
                    if (gEntity instanceof GraphicalConcept) {
                        cmapHistoryReport.incrNumDelConcepts();
                    } else if (gEntity instanceof GraphicalConnection) {
                        cmapHistoryReport.incrNumStructuralChanges();
                    }
                }

                _suggester.evaluateReport(evt._cmapComp, cmap, cmapHistoryReport);
            }

        }

        System.out.println("Exit CMap Modification Handler");
    }

    /**
     *  Handles the CBR Settings update event. Passes the updated preference
     *  value to the query manager and stores it for new suggestion panels.
     *
     *@param  evt  Event object describing this action.
     */
    public void cbrSettingsUpdateHdlr(CBRSettingsUpdateEvt evt) {
        // The new breadth takes effect on queries immediately and is remembered for panels created
        // afterwards.
        _cbrQueryManager.setSearchPreference(evt._percentageBreadth);
        _searchPreferenceSetting = evt._percentageBreadth;
    }

    /**
     *  Handles the SuggestionsPanel Created event. 1) Get the Suggestions
     *  Panel and and add a Component to it 2) Create the SuggestionPanel
     *  Component and add it
     *
     *@param  evt                     Event object describing this action.
     *@exception  java.lang.Exception  Thrown upon failure.
     */
    public void suggestionsPanelCreatedHdlr(SuggestionsPanelCreatedEvt evt) throws Exception {
        SuggestionsPanelCreatedEvt pce = evt;
        SuggestionsPanel suggestionsPanel = pce.getSuggestionsPanel();
        CMapWnd cmapWnd = pce.getCMapWnd();
        // Creating a panel enables the concept-suggestion menu item. suggestionsPanelDestroyedHdlr
        // disables it again.
        cmapWnd.setMenuItemEnableVote(_module, "Tools/suggestionsForConcept", true);
        try {
            CBRSuggestionsPanelComponent component;

            // The component starts from the last breadth setting, either from startQueryManager or
            // from the latest settings update.
            component = new CBRSuggestionsPanelComponent(_module,
                    _i18N.getString("suggestionPanelLabel"),
                    CBR_SUGGESTIONS_PANEL, suggestionsPanel, 2000, _searchPreferenceSetting);

            // Moving the panel's own breadth control changes the query manager directly but does
            // not update _searchPreferenceSetting.
            component.addChangeListener(new MyChangeListener(component) {

                public void stateChanged(ChangeEvent e) {
                    int selection = _component.getSearchPreference();
                    _cbrQueryManager.setSearchPreference(selection);

                }
            });

            suggestionsPanel.addSuggestionsPanelComponent(CBR_SUGGESTIONS_PANEL, component);

        } catch (Exception ex) {
            // A failure here leaves the panel without a CBR component, but the menu item has
            // already been enabled above.
            ex.printStackTrace();
        }
    }

    /**
     *  Handles SuggestionsPanelDestroyedEvt.
     *
     *@param  evt                     Event object describing this action.
     *@exception  java.lang.Exception  Thrown upon failure.
     */
    public void suggestionsPanelDestroyedHdlr(SuggestionsPanelDestroyedEvt evt) throws Exception {
        CMapWnd cmapWnd = evt.getCMapWnd();
        cmapWnd.setMenuItemEnableVote(_module, "Tools/suggestionsForConcept", false);
    }

    /**
     *  Handles SuggestionsPanelComponentEvts.
     *
     *@param  evt  Event object describing this action.
     */
    public void suggestionsPanelComponentHdlr(SuggestionsPanelComponentEvt evt) {
        if (evt instanceof SuggestionsPanelComponentCreatedEvt) {
            SuggestionsPanelComponentCreatedEvt cce = (SuggestionsPanelComponentCreatedEvt) evt;
            GenericSuggestionsPanelComponent panelComponent = cce.getSuggestionsPanelComponent();

            // Every newly created suggestions panel component is turned into a per-window target
            // for proactive suggestions.
            panelComponent.setDisplaysNewAsUnread(false);
            CMapWnd cmapWnd = evt.getCMapWnd();

            _suggester.addSuggestionPanelForWindow(cmapWnd, new MapSuggestions(panelComponent));
        }
    }

    /**
     *  Handles suggestion events.
     *
     *@param  evt  Event object describing this action.
     */
    public void suggestionHdlr(SuggestionEvt evt) {}

    /**
     *  Handles actions when a suggestion is selected in the CBRSuggestionsPanelComponent.
     *
     *@param  evt  Event object describing the double-clicked suggestion.
     */
    public void suggestionSelectedHdlr(SuggestionDoubleClickedEvt evt) {
        Suggestion suggestion = evt.getSuggestion();
        CBRSuggestion cbrSuggestion = (CBRSuggestion) suggestion.getSuggestionObject();
        Util.openResource(_core, _module, cbrSuggestion);
    }


    /**
     *  Start the query manager.
     *
     *@param  percentageBreadth  The initial search breadth preference.
     */
    public void startQueryManager(int percentageBreadth) {
        // _cbrQueryManager and _suggester are null until this runs, so every handler that uses
        // them depends on it being called first.
        _cbrQueryManager = new CBRQueryManager(percentageBreadth);
        _suggester = new CBRProactiveSuggester(_core, _module, _cbrQueryManager);
        _searchPreferenceSetting = percentageBreadth;
    }

    /**
     *  Segment a concept map and change its appearance.
     *
     *@param  cmapId            object id for the concept map
     *@param  cmapComponent     component displaying the concept map
     *@param  gCmap             graphical concept map displayed by the component
     *@param  level             representation levle
     *@param  showMajor         whether to show the major concepts or not
     *@param  showMinor         whether to show the minor concepts or not
     *@param  enableInference   whether to perform inference on major levels
     */
    private void segmentCMap(ObjectId cmapId,
            CMapComponent cmapComponent,
            GraphicalConceptMap gCmap,
            int level,
            boolean showMajor,
            boolean showMinor,
            boolean enableInference) {
        Category category = null;
        try {
            System.out.println("Access category at level: " + level);

            // Any exception from the lookup is reported as missing data. A null category is
            // reported separately as too little information.
            category = _cbrQueryManager.getCategory(cmapId, level);
        } catch (Exception xcp) {
            CoreOptionPane.showMessage("Segment Concept Map", "Cannot perform operation due to missing data!", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (category == null) {
            CoreOptionPane.showMessage("Segment Concept Map", "Cannot perform operation because not enough information is available!", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        try {
            MapSegmenter.segmentMap(gCmap, category, enableInference);
            // Only one group is hidden. When both major and minor are unchecked, only the major
            // concepts are hidden.
            if (!showMajor) {
                MapSegmenter.hideMajorConcepts(gCmap);
            } else if (!showMinor) {
                MapSegmenter.hideMinorConcepts(gCmap);
            }
            cmapComponent.redrawAll();
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     *  Undo the segmentation of a concept map.
     *
     *@param  cmapComponent   component displaying the concept map
     */
    private void undoSegmentCMap(CMapComponent cmapComponent) {
        GraphicalConceptMap gCmap = cmapComponent.getGraphicalConceptMapRef();
        try {
            // The map is redrawn even if unsegmenting fails, so the display reflects whatever
            // state remains.
            MapSegmenter.unsegmentMap(gCmap);
            MapSegmenter.showAll(gCmap);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        cmapComponent.redrawAll();
    }


    /**
     * Base for anonymous listeners that need the component. stateChanged is meant to be overridden
     * here.
     */
    private class MyChangeListener implements ChangeListener {
        protected CBRSuggestionsPanelComponent _component;


        public MyChangeListener(CBRSuggestionsPanelComponent component) {
            _component = component;
        }

        public void stateChanged(ChangeEvent evt) {}
    }

    public class SegmentationListener implements ActionListener {
        private CMapComponent _cmapComponent;
        private SegmentationServiceDlg _dlg;

        public SegmentationListener(CMapComponent cmapComponent, SegmentationServiceDlg dlg) {
            _cmapComponent = cmapComponent;
            _dlg = dlg;
        }

        public void actionPerformed(ActionEvent evt) {
            GraphicalConceptMap gCmap = _cmapComponent.getGraphicalConceptMapRef();
            ConceptMap cmap = gCmap.getConceptMapRef();
            // The concept map's resource id selects which category the query manager returns.
            ObjectId cmapId = cmap.getResourceInfoRef().getResourceId();

            // Segment the concept map.
            segmentCMap(cmapId, _cmapComponent, gCmap, _dlg.getLevelOfSegmentation(),
                    _dlg.showMajorConcepts(), _dlg.showMinorConcepts(), _dlg.doInferMajorConcepts());
        }
    }

    public class MajorMinorListener implements ActionListener {
        private CMapComponent _cmapComponent;
        private SegmentationServiceDlg _dlg;

        public MajorMinorListener(CMapComponent cmapComponent, SegmentationServiceDlg dlg) {
            _cmapComponent = cmapComponent;
            _dlg = dlg;
        }

        public void actionPerformed(ActionEvent evt) {
            GraphicalConceptMap gCmap = _cmapComponent.getGraphicalConceptMapRef();

            // Show major/minor concepts on the concept map.
            if (_dlg.showMajorConcepts()) {
                try {
                    // Everything is shown first, so that a group hidden by an earlier choice does
                    // not stay hidden.
                    MapSegmenter.showAll(gCmap);
                    MapSegmenter.hideMinorConcepts(gCmap);
                    _cmapComponent.redrawAll();
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            } else if (_dlg.showMinorConcepts()) {
                try {
                    MapSegmenter.showAll(gCmap);
                    MapSegmenter.hideMajorConcepts(gCmap);
                    _cmapComponent.redrawAll();
                } catch (Exception xcp) {
                    xcp.printStackTrace();
                }
            }
        }
    }

    public class SegmentationUndoListener implements ActionListener {
        private CMapComponent _cmapComponent;
        private SegmentationServiceDlg _dlg;

        /**
         * This listener only needs the component, so _dlg stays null.
         */
        public SegmentationUndoListener(CMapComponent cmapComponent) {
            _cmapComponent = cmapComponent;
        }

        public void actionPerformed(ActionEvent evt) {
            // Undo the segmentation of the concept map.
            undoSegmentCMap(_cmapComponent);
        }
    }
}
