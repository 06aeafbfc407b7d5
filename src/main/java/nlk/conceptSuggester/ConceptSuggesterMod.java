/*
 * Adds concept suggestions to concept map windows: it puts a Tools/Suggest menu on each CMapWnd,
 * asks a per-window ConceptSuggController for suggested concept texts and shows them in a
 * ConceptSuggesterComp inside that window's suggestions panel. Two Hashtables keyed by window hold
 * the shared state: the controller, created when the window opens, and the panel component,
 * recorded when the suggestions panel reports it; both entries are removed when the window closes.
 * Suggestions are requested from the menu, the panel's refresh button or map big-change events,
 * and only big-change requests pass through the controller's canRequestSuggestions gate. Dropping
 * a suggestion on the map posts add events that build new concepts, linking phrases and
 * connections, and double-clicking opens a web search for it.
 */
package nlk.conceptSuggester;

import core.base.Core;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.WndClosedEvt;
import core.event.WndCreatedEvt;
import core.event.WndEvt;
import core.util.I18N;

import java.awt.Point;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.LinkingPhrase;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.conceptSuggester.gui.ConceptSuggesterComp;
import nlk.event.bigChanges.CMapBigChangeEvt;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapAddConnectionEvt;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectConceptEvt;
import nlk.event.cmap.CMapSelectLinkingPhraseEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_URL_ResInfoEvt;
import nlk.event.suggestions.SuggestionClickedEvt;
import nlk.event.suggestions.SuggestionDoubleClickedEvt;
import nlk.event.suggestions.SuggestionDroppedEvt;
import nlk.event.suggestions.SuggestionEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelCreatedEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelDestroyedEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentCreatedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentDestroyedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentOnOffEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentRefreshEvt;
import nlk.suggestions.GenericSuggestionsPanelComponent;
import nlk.suggestions.Suggestion;
import nlk.suggestions.SuggestionsMod;
import nlk.suggestions.SuggestionsPanel;
import nlk.util.CMapComponent;
import nlk.wsServer.util.EnhancedEncMapParser;
import nlk.wsServer.util.EnhancedMapEncoder;
import nlk.wsServer.util.WSServerUtil;

/**
 * Core lifecycle hooks and event handlers for the module; _core is set by initialize and read by
 * addMenus and addEvtHandlers, so initialize has to run before them.
 */
public class ConceptSuggesterMod implements Module {

    /**
     * Loads localized strings first, so the static menu and panel texts hold their translated
     * values before addMenus reads them.
     */
    public ConceptSuggesterMod() {
        // If the bundle cannot be loaded, the exception is swallowed and the English defaults
        // declared at the bottom of the class stay in use.
        initI18N();

        _modName = "ConceptSuggesterMod";
        _modInfo = "Concept Suggester Module.";
        _description = "Concept Suggester Module.";
        _version = "1.0";
        _authorEmailAddress = "author@mail.example";
        // The controller table is created here, while the panel component table is created at its
        // field declaration; both exist before any handler can run.
        _cscControlTable = new Hashtable();
    }

    public void initialize(Core c) throws Exception {
        _core = c;
        _thisModule = this;
    }

    public void registerDSTypes() throws Exception {

    }

    public void registerPopupTypes() throws Exception {

    }

    /**
     * Builds the Suggest submenu under Tools at position 500 and its Concepts item, giving the
     * path Tools/Suggest/Concepts.
     */
    public void addMenus() throws Exception {
        MenuParams mp = new MenuParams(SUGGESTIONS_MENU_TEXT, SUGGESTIONS_MENU_POS);
        _core.addWndMenu(this, "CMapWnd", SUGGESTIONS_MENU_PATH, mp);

        MenuItemParams mip = new MenuItemParams(CONC_SUGGS_MENU_TEXT, CONC_SUGGS_MENU_POS);
        _core.addWndMenuItem(this, "CMapWnd", CONC_SUGGS_MENU_PATH, mip);

        // The selection-based item is added only when _showMenuForSelection is true; the field
        // starts false and is private.
        if (_showMenuForSelection) {

            mip = new MenuItemParams(CONC_SUGGS_SEL_MENU_TEXT, CONC_SUGGS_SEL_MENU_POS);
            _core.addWndMenuItem(this, "CMapWnd", CONC_SUGGS_SEL_MENU_PATH, mip);
        }
    }

    public void addEvtHandlers() throws Exception {

        // Handlers registered with this mode run asynchronously off the Swing thread, so waiting
        // on the controller for suggestions does not hold up the user interface.
        int execType = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;


        //Menu suggestion events
        _core.registerForWndMenuItemEvt(this, "CMapWnd", CONC_SUGGS_MENU_PATH,
                new MenuItemChosenEvt(), this, "handleMenuSuggestConcepts", execType);
        // Passing false makes the item start disabled; setMenusEnabled votes it on once a
        // suggestions panel exists for the window and off again when the panel is destroyed.
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
                CONC_SUGGS_MENU_PATH, false);

        if (_showMenuForSelection) {
            _core.registerForWndMenuItemEvt(this, "CMapWnd", CONC_SUGGS_SEL_MENU_PATH,
                    new MenuItemChosenEvt(), this, "handleMenuSuggestConcepts", execType);
            _core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
                    CONC_SUGGS_SEL_MENU_PATH, false);
        }

        //WndEvts
        _core.registerForWndEvt(this, "CMapWnd", new WndCreatedEvt(),
                this, "handleWndEvt", execType);
        // Window closing is handled synchronously on the Swing thread, unlike creation, so the
        // table entries for the window are removed before the post of the close event returns.
        _core.registerForWndEvt(this, "CMapWnd", new WndClosedEvt(),
                this, "handleWndEvt", Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);


        //BigChangesEvt
        _core.registerForModuleEvt(this, new CMapBigChangeEvt(), this,
                "handleBigChangesEvt", execType);

        //SuggestionsPanelEvt, SuggestionsPanelComponentEvt, SuggestionEvt
        _core.registerForModuleEvt(this, new SuggestionsPanelEvt(),
                this, "handleSuggPanelEvt", execType);
        _core.registerForModuleEvt(this, new SuggestionsPanelComponentEvt(),
                this, "handleSuggPanelComponentEvt", execType);
        _core.registerForModuleEvt(this, new SuggestionEvt(),
                this, "handleSuggestionEvt", execType);
    }

    public void addDSInstances() throws Exception {

    }

    public void getFromCore() throws Exception {

    }

    /**
     * Called once every module has finished initializing, to set up the web service utility used
     * for the suggestion requests.
     */
    public void initCompleted() {
        WSServerUtil.init();
    }

    @Override
    public String getName() {
        return _modName;
    }

    public String getVersion() {
        return _version;
    }

    public String getDescription() {
        return _description;
    }

    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() throws Exception {
    }

    public void finalCleanup() {
    }

    public String getAuthorAddress() {
        return _authorEmailAddress;
    }

    /**
     * Replaces the static default strings with localized values; the same _i18n is later used for
     * tooltips and for the placeholder messages in displaySuggestions.
     */
    public void initI18N() {
        try {
            _i18n = new I18N("nlk.conceptSuggester.encodings.ConceptSuggesterMod");
            SUGG_PANEL_TITLE = _i18n.getString("ConcSugg_Panel_Title");
            SUGGESTIONS_MENU_TEXT = _i18n.getString("Suggestions_Menu_Text");
            CONC_SUGGS_MENU_TEXT = _i18n.getString("ConcSugg_Menu_Text");
            CONC_SUGGS_SEL_MENU_TEXT = _i18n.getString("ConcSugg_Sel_Menu_Text");

        } catch (Exception e) {
        }
    }

    /**
     * When a suggestions panel is created, builds this module's component for it, sets its
     * tooltips, registers it under SUGG_PANEL_TYPE and enables the menu items; when the panel is
     * destroyed, only the menu items are voted off.
     */
    public void handleSuggPanelEvt(SuggestionsPanelEvt evt) {
        CMapWnd cmw = evt.getCMapWnd();
        if (evt instanceof SuggestionsPanelCreatedEvt) {
            SuggestionsPanelCreatedEvt pce = (SuggestionsPanelCreatedEvt) evt;
            SuggestionsPanel suggPanel = pce.getSuggestionsPanel();
            try {
                // The component is given this module as owner and the shared SUGG_PANEL_TYPE key
                // that every Suggestion and panel icon call here also uses.
                ConceptSuggesterComp csc = new ConceptSuggesterComp(this,
                        SUGG_PANEL_TITLE,
                        SUGG_PANEL_TYPE, suggPanel, null, null,
                        3000);
                csc.setOnOffButtonOnToolTip(_i18n.getString(
                        "ConcSugg_Panel_OnOff_On_Tooltip"));
                csc.setOnOffButtonOffToolTip(_i18n.getString(
                        "ConcSugg_Panel_OnOff_Off_Tooltip"));
                csc.setRefreshButtonToolTip(_i18n.getString(
                        "ConcSugg_Panel_Refresh_Tooltip"));
                suggPanel.addSuggestionsPanelComponent(SUGG_PANEL_TYPE, csc);

                setMenusEnabled(cmw, true);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (evt instanceof SuggestionsPanelDestroyedEvt) {

            try {
                setMenusEnabled(cmw, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * The created case is what makes a window's component reachable for doSuggest and
     * displaySuggestions; until it arrives, suggestions for that window are fetched but not shown.
     */
    public void handleSuggPanelComponentEvt(SuggestionsPanelComponentEvt evt) {
        if (evt instanceof SuggestionsPanelComponentCreatedEvt) {
            SuggestionsPanelComponentCreatedEvt cce =
                    (SuggestionsPanelComponentCreatedEvt) evt;
            GenericSuggestionsPanelComponent panelComp =
                    cce.getSuggestionsPanelComponent();

            // Drag and drop must be on for handleSuggestionDroppedEvt to receive drops of real
            // suggestions.
            panelComp.setSuggestionsDragAndDroppable(true);

            panelComp.setDisplaysNewAsUnread(false);

            CMapWnd cmw = evt.getCMapWnd();
            _suggPanelCompControlTable.put(cmw, panelComp);


        } else if (evt instanceof SuggestionsPanelComponentDestroyedEvt) {

            CMapWnd cmw = evt.getCMapWnd();
            _suggPanelCompControlTable.remove(cmw);

        } else if (evt instanceof SuggestionsPanelComponentRefreshEvt) {

            SuggestionsPanelComponentRefreshEvt refEvt =
                    (SuggestionsPanelComponentRefreshEvt) evt;
            CMapWnd cmw = evt.getCMapWnd();
            // Passes check as false, so a manual refresh is never throttled by
            // canRequestSuggestions.
            doSuggest(cmw, false);


        } else if (evt instanceof SuggestionsPanelComponentOnOffEvt) {
            SuggestionsPanelComponentOnOffEvt onOffEvt =
                    (SuggestionsPanelComponentOnOffEvt) evt;
            // The on/off state is forwarded to the window's controller, which decides whether it
            // serves suggestions.
            boolean status = onOffEvt.isSuggestionsPanelComponentOn();
            CMapWnd cmw = evt.getCMapWnd();
            ConceptSuggController csc = (ConceptSuggController) _cscControlTable.get(cmw);
            csc.setSuggestionsEnabled(status);
        }
    }

    /**
     * Routes the three suggestion gestures: double-click opens more information, a single click
     * marks the panel icon read, and a drop edits the map.
     */
    public void handleSuggestionEvt(SuggestionEvt evt) {
        if (evt instanceof SuggestionDoubleClickedEvt) {

            SuggestionDoubleClickedEvt dce = (SuggestionDoubleClickedEvt) evt;
            Suggestion sugg = dce.getSuggestion();
            // Only real suggestions are drag-and-droppable; the error and no-suggestion
            // placeholder messages built in displaySuggestions are not, so double-clicking them
            // does nothing.
            if (sugg.isSuggestionDragAndDroppable()) {
                CMapWnd cmw = dce.getCMapWnd();
                displayMoreInfo(sugg, cmw);
                sugg.getParentSuggestionsPanelComponent().getParentSuggestionsPanel().
                        setSuggestionsPanelIconAsRead(SUGG_PANEL_TYPE);
            }
        } else if (evt instanceof SuggestionClickedEvt) {
            evt.getSuggestion().getParentSuggestionsPanelComponent().
                    getParentSuggestionsPanel().setSuggestionsPanelIconAsRead(SUGG_PANEL_TYPE);
        } else if (evt instanceof SuggestionDroppedEvt) {
            SuggestionDroppedEvt sde = (SuggestionDroppedEvt) evt;
            handleSuggestionDroppedEvt(sde);
        }
    }

    /**
     * Big changes pass check as true, letting the controller refuse the request; the synchronized
     * block keeps two big-change events for this module from running doSuggest at the same time.
     */
    public void handleBigChangesEvt(CMapBigChangeEvt evt) {
        System.out.println("ConceptSuggesterMod :: BigChangeEvt received [" +
                evt._timestampGenerated + "]");
        CMapWnd cmw = (CMapWnd) evt._cmapComp.getContainingCoreWnd();
        synchronized (this) {
            doSuggest(cmw, true);

        }
    }

    /**
     * The menu path chosen decides between whole-map and selection-based suggestions; afterwards
     * the side panel holding the suggestions button is expanded so the results are visible.
     */
    public void handleMenuSuggestConcepts(MenuItemChosenEvt evt) {
        CMapWnd cmw = (CMapWnd) evt.menuContainer;
        cmw.getCMapComponentInFocus();
        String menuSpec = evt.menuSpec;
        if (menuSpec.equals(CONC_SUGGS_MENU_PATH)) {
            doSuggest(cmw, false);
        } else if (menuSpec.equals(CONC_SUGGS_SEL_MENU_PATH)) {
            doSuggestForSelection(cmw, false);
        }

        String suggsButtonType = SuggestionsMod._SUGGESTIONS_BUTTON_TYPE;
        CMapSidePanel csp = cmw.getSidePanel();
        // The side panel and its suggestions button may both be absent, so each is null-checked
        // before expanding.
        if (csp != null) {
            if (csp.getSidePanelButton(suggsButtonType) != null) {
                csp.getSidePanelButton(suggsButtonType).expandParentSidePanel();
            }
        }
    }

    /**
     * Keeps the controller table in step with window lifetime; closing also drops the panel
     * component, in case no component-destroyed event came first.
     */
    public void handleWndEvt(WndEvt evt) {
        CMapWnd cmw = (CMapWnd) evt._coreWnd;
        if (evt instanceof WndCreatedEvt) {
            ConceptSuggController csc = new ConceptSuggController(_core, cmw);
            _cscControlTable.put(cmw, csc);

        } else if (evt instanceof WndClosedEvt) {
            _cscControlTable.remove(cmw);

            _suggPanelCompControlTable.remove(cmw);
        }
    }

    /**
     * Turns a dropped suggestion into a new concept whose label is the suggestion text, attached
     * according to what lies under the drop point; the suggestion is removed from the list in
     * every case.
     */
    public void handleSuggestionDroppedEvt(SuggestionDroppedEvt evt) {

        CMapWnd cmw = evt.getCMapWnd();
        CMapComponent cmc = cmw.getCMapComponentInFocus();
        String suggText = evt.getSuggestion().getSuggestionText();
        int dropX = evt.getDropLocation().x;
        int dropY = evt.getDropLocation().y;
        Concept conc = new Concept(suggText);
        GraphicalConcept gc = new GraphicalConcept(conc);
        CMapAddConceptEvt addEvt = new CMapAddConceptEvt(this);
        addEvt._ge = gc;
        addEvt._cmapComp = cmc;

        // Dropping on empty map space yields the GraphicalConceptMap itself, which is the plain
        // add-concept case.
        GraphicalEntity auxGE = cmc.getEntityAt(new Point(dropX, dropY));
        if (auxGE instanceof GraphicalConceptMap) { //If a concept map was the target
            try {
                // Errors while positioning are ignored, so the concept is still added at whatever
                // position it already had.
                gc.setX(dropX);
                gc.setY(dropY);
            } catch (Exception e) {
            }
            try {
                _core.postModuleEvt(addEvt);
            } catch (Exception ex) {
                System.out.println(
                        "ConceptSuggesterMod :: Exception while adding new concept");
            }

        } else if (auxGE instanceof GraphicalConcept) {
            //If a concept was the target of the drop, then this does the following:
            //*Creates a LinkingPhrase
            //*Creates the appropriate connections
            //*Creates the appropriate repositions for the entities
            GraphicalConcept gcSource = (GraphicalConcept) auxGE;
            // Dropping on a concept links it to the new concept through a new linking phrase
            // carrying the default text, using two connections: old concept to phrase, phrase to
            // new concept.
            Concept concSource = gcSource.getConceptRef();
            LinkingPhrase lp = new LinkingPhrase(getDefaultLPText());
            GraphicalLinkingPhrase glp = new GraphicalLinkingPhrase(lp);
            try {
                Connection conn1 = new Connection(concSource, lp);
                GraphicalConnection gConn1 = new GraphicalConnection(conn1);
                gConn1.setFirstGraphicalNodeRef(gcSource);
                gConn1.setSecondGraphicalNodeRef(glp);
                Connection conn2 = new Connection(lp, conc);
                GraphicalConnection gConn2 = new GraphicalConnection(conn2);
                gConn2.setFirstGraphicalNodeRef(glp);
                gConn2.setSecondGraphicalNodeRef(gc);

                // Stacks the new nodes below the drop point; for a drop at (200, 100) the phrase
                // goes to (200, 160) and the new concept to (200, 210).
                glp.setX(dropX);
                glp.setY(dropY + 60);

                gc.setX(dropX);
                gc.setY(dropY + 110);

                CMapAddConceptEvt addConcEvt = new CMapAddConceptEvt(this);
                addConcEvt._ge = gc;
                addConcEvt._cmapComp = cmc;

                CMapAddLinkingPhraseEvt addLinkEvt = new CMapAddLinkingPhraseEvt(this);
                addLinkEvt._ge = glp;
                addLinkEvt._cmapComp = cmc;

                CMapAddConnectionEvt addConn1Evt = new CMapAddConnectionEvt(this);
                addConn1Evt._ge = gConn1;
                addConn1Evt._cmapComp = cmc;

                CMapAddConnectionEvt addConn2Evt = new CMapAddConnectionEvt(this);
                addConn2Evt._ge = gConn2;
                addConn2Evt._cmapComp = cmc;

                CMapDeselectAllEntitiesEvt deselEvt = new
                        CMapDeselectAllEntitiesEvt(this);
                deselEvt._cmapComp = cmc;

                CMapSelectLinkingPhraseEvt selLPEvt = new
                        CMapSelectLinkingPhraseEvt(this);
                selLPEvt._cmapComp = cmc;
                selLPEvt._ge = glp;

                // Nodes are added before the connections that refer to them; then all entities are
                // deselected and the new linking phrase is selected alone.
                _core.postModuleEvt(addConcEvt);
                _core.postModuleEvt(addLinkEvt);
                _core.postModuleEvt(addConn1Evt);
                _core.postModuleEvt(addConn2Evt);
                _core.postModuleEvt(deselEvt);
                _core.postModuleEvt(selLPEvt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (auxGE instanceof GraphicalLinkingPhrase) {
            // Dropping on a linking phrase adds one connection from that phrase to the new
            // concept, placed 70 pixels below the drop point, and leaves the new concept selected.
            GraphicalLinkingPhrase glp = (GraphicalLinkingPhrase) auxGE;
            LinkingPhrase lp = glp.getLinkingPhraseRef();
            try {
                Connection conn = new Connection(lp, conc);
                GraphicalConnection gConn = new GraphicalConnection(conn);
                gConn.setConnectionRef(conn);
                gConn.setFirstGraphicalNodeRef(glp);
                gConn.setSecondGraphicalNodeRef(gc);

                gc.setX(dropX);
                gc.setY(dropY + 70);

                CMapAddConceptEvt addConcEvt = new CMapAddConceptEvt(this);
                addConcEvt._ge = gc;
                addConcEvt._cmapComp = cmc;

                CMapAddConnectionEvt addConnEvt = new CMapAddConnectionEvt(this);
                addConnEvt._ge = gConn;
                addConnEvt._cmapComp = cmc;

                CMapDeselectAllEntitiesEvt deselEvt = new
                        CMapDeselectAllEntitiesEvt(this);
                deselEvt._cmapComp = cmc;

                CMapSelectConceptEvt selEvt = new
                        CMapSelectConceptEvt(this);
                selEvt._ge = gc;
                selEvt._cmapComp = cmc;

                _core.postModuleEvt(addConcEvt);
                _core.postModuleEvt(addConnEvt);
                _core.postModuleEvt(deselEvt);
                _core.postModuleEvt(selEvt);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Runs for every drop, including drops on other kinds of entity or on nothing, where no
        // map change is posted.
        Suggestion sugg = evt.getSuggestion();

        sugg.getParentSuggestionsPanelComponent().removeSuggestionFromList(sugg);

    }

    /**
     * Builds a web search URL from the quoted suggestion and the quoted root concept of the
     * focused map, then asks the resource viewer to show it in a window; nothing happens when no
     * map component has focus.
     */
    public void displayMoreInfo(Suggestion sugg, CMapWnd cmw) {

        CMapComponent cmc = cmw.getCMapComponentInFocus();
        if (cmc == null)
            return;
        String suggText = sugg.getSuggestionText();
        String sURL = "http://www.google.com/search?q=";


        // With suggestion water cycle and root concept Rain, the query becomes
        // q=%22water+cycle%22+%22Rain%22 after the space and quote replacements below.
        sURL += "\"" + suggText + "\"";

        //get the root concept
        EnhancedMapEncoder enc = new EnhancedMapEncoder(cmc);
        // The root concept is found by encoding the whole focused map and parsing that encoding.
        EnhancedEncMapParser parser = new EnhancedEncMapParser(enc.getEncodedMap());
        String root = "\"" + parser.getRootConcept() + "\"";

        sURL += "+" + root;
        // Spaces become plus signs and double quotes become %22 so the string can be turned into a
        // URL.
        sURL = sURL.replaceAll(" ", "+");
        sURL = sURL.replaceAll("\"", "%22");

        try {
            ShowResourceInWnd_URL_ResInfoEvt srurl = new ShowResourceInWnd_URL_ResInfoEvt(this);
            srurl.url = new URL(sURL);
            srurl.resInfo = new ResourceInfo("More info on suggestion",
                    "More info on suggestion", "ExampleOrg", "ExampleOrg",
                    new MIMEType("text", "html"));
            _core.postModuleEvt(srurl);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     * A null array means the request to the server failed, and an empty one means no suggestions
     * were found; each of these shows one non-draggable message and hides the tip panel, while
     * real results become one Suggestion each with the tip panel shown.
     */
    protected void displaySuggestions(String[] suggs, CMapComponent cmc) {

        boolean commFailed = (suggs == null);
        boolean foundSuggs = (!commFailed && (suggs.length > 0));
        String text = "";
        CMapWnd cmw = (CMapWnd) cmc.getContainingCoreWnd();
        // The window and its registered panel component are both needed; without either, the
        // results are dropped silently.
        if (cmw == null) {
            System.out.println("ConceptSuggesterMod :: displaySuggestions: not " +
                    "displaying the suggestions as cmw seems to be null.");
            return;
        }
        ConceptSuggesterComp suggComp =
                (ConceptSuggesterComp) _suggPanelCompControlTable.get(cmw);

        if (suggComp == null) {
            return;
        }

        // Starts with room for 15 entries and grows by 5 at a time.
        Vector vAux = new Vector(15, 5);
        if (commFailed) {
            text = _i18n.getString("ServerCommError");
            Suggestion sugg = new Suggestion(suggComp,
                    SUGG_PANEL_TYPE, text, null);
            sugg.setSuggestionDragAndDroppable(false);
            vAux.add(sugg);
            suggComp.hideTipPanel();
        } else if (!foundSuggs) {
            text = _i18n.getString("NoSuggestionsYet");
            Suggestion sugg = new Suggestion(suggComp,
                    SUGG_PANEL_TYPE, text, null);
            sugg.setSuggestionDragAndDroppable(false);
            vAux.add(sugg);
            suggComp.hideTipPanel();
        } else {
            for (int i = 0; i < suggs.length; i++) {

                Suggestion sugg = new Suggestion(suggComp, SUGG_PANEL_TYPE,
                        suggs[i], null);
                vAux.add(sugg);
            }
            suggComp.showTipPanel();
        }
        // Replaces the whole list rather than appending, marks the panel icon unread and stops the
        // animated refresh icon started by doSuggest.
        suggComp.setSuggestionsList(vAux);
        suggComp.getParentSuggestionsPanel().
                setSuggestionsPanelIconAsUnread(SUGG_PANEL_TYPE);
        suggComp.stopSwitchRefreshIconThread();

    }

    /**
     * Scans every open CMapWnd and returns the first whose focused map carries the given resource
     * id, or null when none matches or the window list cannot be fetched.
     */
    private CMapWnd getCMapWndFromResourceId(ObjectId resourceId) {

        CMapWnd current;
        CMapWnd resultingCMapWnd = null;
        Enumeration wnds = null;

        try {
            wnds = _core.getAllWndInstances("CMapWnd");
        } catch (Exception xcp) {
            System.out.println("SuggestionsMod :: Exception while trying to obtain window instances from core");
        }
        if (wnds != null) {
            while (wnds.hasMoreElements()) {
                current = (CMapWnd) wnds.nextElement();
                if (current.getCMapComponentInFocus().
                        getGraphicalConceptMapRef().getConceptMapRef().
                        getResourceInfoRef().getResourceId().equals(resourceId)) {
                    resultingCMapWnd = current;
                    break;
                }
            }
        }

        return resultingCMapWnd;
    }

    /**
     * Each vote is tried on its own and its failure ignored, so an error on the first menu item
     * does not stop the vote for the second.
     */
    private void setMenusEnabled(CMapWnd cmw, boolean enabled) {
        if (cmw != null) {

            try {
                cmw.setMenuItemEnableVote(this, CONC_SUGGS_MENU_PATH, enabled);
            } catch (Exception e) {
            }

            if (_showMenuForSelection) {
                try {
                    cmw.setMenuItemEnableVote(this, CONC_SUGGS_SEL_MENU_PATH, enabled);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Looks up the window's controller, optionally asks it whether a request is allowed, then
     * fetches and displays suggestions while the refresh icon animates; a null window or missing
     * controller ends the call without output.
     */
    private void doSuggest(CMapWnd cmw, boolean check, boolean useSelection) {

        if (cmw == null)
            return;

        CMapComponent cmc = cmw.getCMapComponentInFocus();
        ConceptSuggController csc = (ConceptSuggController)
                _cscControlTable.get(cmw);

        if (csc == null)
            return;

        // When the gate refuses, only a console line is printed; the panel keeps its current list
        // and the icon does not start.
        if (check && !csc.canRequestSuggestions())
            System.out.println("ConceptSuggestedMod :: not allowed to request suggestions.");
        else {

            GenericSuggestionsPanelComponent spComp =
                    (GenericSuggestionsPanelComponent) _suggPanelCompControlTable.get(cmw);
            if (spComp != null) {
                spComp.startSwitchRefreshIconThread();
            }

            // The catch keeps an exception from getSuggestions or displaySuggestions from skipping
            // the icon stop below.
            try {
                // useSelection picks between suggestions for the selected entities and for the
                // whole map.
                String[] suggs = csc.getSuggestions(useSelection);
                displaySuggestions(suggs, cmc);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            if (spComp != null) {
                spComp.stopSwitchRefreshIconThread();
            }
        }

    }

    private void doSuggest(CMapWnd cmw, boolean check) {
        doSuggest(cmw, check, false);
    }

    private void doSuggestForSelection(CMapWnd cmw, boolean check) {
        doSuggest(cmw, check, true);
    }

    /**
     * Reads the default new linking phrase text from the map editing module's bundle so dropped
     * links match phrases made by hand, falling back to the literal when the bundle or key is
     * missing.
     */
    private String getDefaultLPText() {
        String defaultText = "????";    //hard-coded default text for a new linking phrase
        try {
            I18N i18n = new I18N("nlk/cmap/encodings/CMapEditMod");
            defaultText = i18n.getString("Default_New_LinkingPhrase_Text");
        } catch (Exception e) {
        }

        return defaultText;
    }

    /**
     * The non-final text constants hold English defaults that initI18N overwrites when the bundle
     * loads.
     */
    public static String SUGG_PANEL_TITLE = "Concept Suggestions";
    /**
     * Key shared by the panel component, every Suggestion and the panel icon read and unread
     * calls.
     */
    public static final String SUGG_PANEL_TYPE = "Concept_Suggestion";
    
    public static final int SUGGESTIONS_MENU_POS = 500;
    public static final String SUGGESTIONS_MENU_PATH = "Tools/Suggest";
    public static String SUGGESTIONS_MENU_TEXT = "Suggest";

    public static final int CONC_SUGGS_MENU_POS = 500;
    /**
     * Builds Tools/Suggest/Concepts, the path the menu handler compares against.
     */
    public static final String CONC_SUGGS_MENU_PATH = SUGGESTIONS_MENU_PATH + "/Concepts";
    public static String CONC_SUGGS_MENU_TEXT = "Concepts";

    public static final int CONC_SUGGS_SEL_MENU_POS = 1000;
    public static final String CONC_SUGGS_SEL_MENU_PATH = SUGGESTIONS_MENU_PATH + "/Concepts_Selection";
    public static String CONC_SUGGS_SEL_MENU_TEXT = "Concepts from selection";

    public static final String CONC_SUGG_TYPE = "Concept_Suggestion";

    protected Core _core;
    protected String _modName;
    protected String _modInfo;
    protected String _version;
    protected String _description;
    protected String _authorEmailAddress;
    protected Module _thisModule;
    protected I18N _i18n;

    /**
     * Both tables are keyed by CMapWnd and touched from asynchronous handlers; Hashtable methods
     * are synchronized, and a null window key would make put throw.
     */
    protected Hashtable _cscControlTable;
    protected Hashtable _suggPanelCompControlTable = new Hashtable();
    /**
     * Governs both the extra menu item and its enable votes, and is read at menu and handler
     * registration time.
     */
    private boolean _showMenuForSelection = false;
}
