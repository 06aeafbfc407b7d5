/*
 * Plugs a case-based suggestion feature into the host Core, which drives it through a fixed set of
 * lifecycle calls. initialize builds the CBRModHelper, and the menu items and popup types set up
 * in registerPopupTypes and addMenus are routed by addEvtHandlers to methods on that helper, named
 * by string. Map edits and suggestion-panel events go to the same helper. getFromCore must run
 * before initCompleted, which reads _cmapSettings to seed the search breadth, starts the helper's
 * query manager, asks for a profile settings panel and waits for the reply, then prints the cached
 * indexer servers.
 */
package nlk.cbr;

import core.base.Core;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosingEvt;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.event.KeyEvent;
import java.util.Enumeration;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.cbr.CBRSettingsUpdateEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.event.suggestions.SuggestionDoubleClickedEvt;
import nlk.event.suggestions.SuggestionEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelCreatedEvt;
import nlk.event.suggestionsPanel.SuggestionsPanelDestroyedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentEvt;
import nlk.serverManager.ServerManager;
import nlk.util.CMapSettings;

public class CBRMod implements
        core.base.Module {

    private Core _core;
    /**
     * Same object as this; passed as the source module in the profile-panel event and the
     * EventSynchronizer.
     */
    private CBRMod _thisModule = this;
    private String _moduleInfo = "CBR Module";
    private String _version = "$Revision$";
    private String _description = "CBR module";
    private String _authorEmailAddress = "module.author@mail.example";
    private CMapSettings _cmapSettings;
    private CBRModHelper _cbrModHelper;

    /**
     * These popup names must match exactly between registerPopupTypes, addMenus and
     * addEvtHandlers; a typo in one place leaves a menu item with no handler.
     */
    protected static final String CONCEPT_POPUP =
        "CMapWndConceptPopup",
        CMAP_POPUP =
        "CMapWndNoSelectionNoBackgroundPopup";

    /**
     * The helper must exist before addEvtHandlers runs, because every registration there passes it
     * as the handler target.
     */
    public void initialize(Core c) throws Exception {
        _core = c;
        _cbrModHelper = new CBRModHelper(_core, this);
    }

    public String getName() {
        return _moduleInfo;
    }

    public String getVersion() {
        return _version;
    }

    public String getDescription() {
        return _description;
    }

    /**
     * The module defines no data source types of its own.
     */
    public void registerDSTypes() throws Exception {
    }

    /**
     * Both popup types are registered here so the items added in addMenus and the handlers bound
     * in addEvtHandlers can refer to them.
     */
    public void registerPopupTypes() throws Exception {
        _core.registerPopupType(CONCEPT_POPUP);
        _core.registerPopupType(CMAP_POPUP);
    }

    public void addMenus() throws Exception {

        // Only the "getSuggestions" label comes from this bundle; the other labels below are fixed
        // English strings and are not translated.
        I18N i18N = new I18N("nlk.cbr.encodings.CBRMod");

        // The window Tools item and the concept popup item further down are built with the same
        // label, number and key.
        MenuItemParams mip = new MenuItemParams(i18N.getString("getSuggestions"),
                1000,
                KeyEvent.VK_S);

        _core.addWndMenuItem(this, "CMapWnd",
                "Tools/suggestionsForConcept",
                mip);

        // Unlike the other items, this one is given null instead of a key code.
        mip = new MenuItemParams("Segment concept map",
                1100,
                null);

        _core.addWndMenuItem(this, "CMapWnd",
                "Tools/segmentCMap",
                mip);

        mip = new MenuItemParams(i18N.getString("getSuggestions"),
                1000,
                KeyEvent.VK_S);

        _core.addPopupMenuItem(this, CONCEPT_POPUP,
                "SuggestionsForConcept",
                mip);

        mip = new MenuItemParams("Get Suggestions (Category Index) ...",
                1001,
                KeyEvent.VK_I);

        _core.addPopupMenuItem(this, CONCEPT_POPUP,
                "SuggestionsForConceptCI",
                mip);

        mip = new MenuItemParams(i18N.getString("getSuggestions"),
                400,
                KeyEvent.VK_N);

        _core.addPopupMenuItem(this, CMAP_POPUP,
                "SuggestionsForCMap",
                mip);

        mip = new MenuItemParams("Segment concept map",
                500,
                KeyEvent.VK_S);

        _core.addPopupMenuItem(this, CMAP_POPUP,
                "segmentCMap",
                mip);

    }

    /**
     * Each handler is named by a string, which must match a method on CBRModHelper. Menu choices
     * run asynchronously off the Swing thread, while popup, window and module events run
     * synchronously.
     */
    public void addEvtHandlers() throws Exception {        
   
        // This single MenuItemChosenEvt instance is reused as the event template for every menu
        // registration below.
        MenuItemChosenEvt mice = new MenuItemChosenEvt();

        _core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP,
                "SuggestionsForConcept",
                mice,
                _cbrModHelper,
                "suggestionsForConceptEvtHdlr",
                Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      
        _core.registerForPopupMenuItemEvt(this, CONCEPT_POPUP,
                "SuggestionsForConceptCI",
                mice,
                _cbrModHelper,
                "suggestionsForConceptCIEvtHdlr",
                Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForPopupMenuItemEvt(this, CMAP_POPUP,
                "SuggestionsForCMap",
                mice,
                _cbrModHelper,
                "suggestionsForCMapEvtHdlr",
                Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForPopupMenuItemEvt(this, CMAP_POPUP,
                "segmentCMap",
                mice,
                _cbrModHelper,
                "segmentCMapEvtHdlr",
                Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        // Enable voting is registered only for the two concept popup items and the Tools window
        // suggestion item; the CMap popup items and the segment item get no voting registration.
        _core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP,
                "SuggestionsForConcept", false);
              
        _core.registerForPopupMenuItemEnableVoting(this, CONCEPT_POPUP,
                "SuggestionsForConceptCI", false);
        
        _core.registerForWndMenuItemEnableVoting(this, "CMapWnd",
                "Tools/suggestionsForConcept",
                false);
                
        // Runs synchronously, so the helper finishes handling the popup before it opens.
        _core.registerForPopupEvt(this, CONCEPT_POPUP,
                new PopupOpeningEvt(),
                _cbrModHelper,
                "popupOpeningHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // The window Tools item and the concept popup item both dispatch to
        // suggestionsForConceptEvtHdlr, so the two entry points behave the same.
        _core.registerForWndMenuItemEvt(this, "CMapWnd",
                "Tools/suggestionsForConcept",
                mice,
                _cbrModHelper,
                "suggestionsForConceptEvtHdlr",
                Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForWndMenuItemEvt(this, "CMapWnd",
                "Tools/segmentCMap",
                mice,
                _cbrModHelper,
                "segmentCMapEvtHdlr",
                Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForWndEvt(this, "CMapWnd",
                new WndClosingEvt(),
                _cbrModHelper,
                "cmapWndClosingHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // All four map-change events (concept added, concept text changed, connection added,
        // entity deleted) go to one handler, cmapModificiationHdlr.
        _core.registerForModuleEvt(this,
                new CMapConceptAddedEvt(),
                _cbrModHelper,
                "cmapModificiationHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new CMapConceptTextModifiedEvt(),
                _cbrModHelper,
                "cmapModificiationHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new CMapConnectionAddedEvt(),
                _cbrModHelper,
                "cmapModificiationHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new CMapEntityDeletedEvt(),
                _cbrModHelper,
                "cmapModificiationHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // The remaining registrations cover suggestion interaction, settings updates and the
        // suggestions panel's lifecycle.
        _core.registerForModuleEvt(this,
                new SuggestionDoubleClickedEvt(),
                _cbrModHelper,
                "suggestionSelectedHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new CBRSettingsUpdateEvt(),
                _cbrModHelper,
                "cbrSettingsUpdateHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new SuggestionsPanelCreatedEvt(),
                _cbrModHelper,
                "suggestionsPanelCreatedHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new SuggestionsPanelDestroyedEvt(),
                _cbrModHelper,
                "suggestionsPanelDestroyedHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new SuggestionsPanelComponentEvt(),
                _cbrModHelper,
                "suggestionsPanelComponentHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt(this,
                new SuggestionEvt(),
                _cbrModHelper,
                "suggestionHdlr",
                Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);                
    }

    public void addDSInstances() throws Exception {
    }

    /**
     * Throws early so that initCompleted never dereferences a missing settings object.
     */
    public void getFromCore() throws Exception {

        _cmapSettings = (CMapSettings) _core.getAppSettings();

        if (_cmapSettings == null) {
            throw new NullPointerException("CMapSettings");
        }
    }

    public void initCompleted() {

        // The cast expects an Integer under this key; any other stored type would throw a
        // ClassCastException, which nothing here catches.
        Integer percentageBreadth = (Integer)_cmapSettings.get(CBRModHelper.CBR_SEARCH_SETTINGS_KEY);

        // On first run the key is absent, so DEFAULT_PERCENTAGE_BREADTH is stored and used. Later
        // runs read the stored value back, including any change made through the settings panel.
        if(percentageBreadth == null) {
            // First time use, use default
            percentageBreadth = CBRModHelper.DEFAULT_PERCENTAGE_BREADTH;
            _cmapSettings.put(CBRModHelper.CBR_SEARCH_SETTINGS_KEY, percentageBreadth);
        }

        // The query manager starts with the breadth before the settings panel is requested, so a
        // failure in the panel request below does not stop querying.
        _cbrModHelper.startQueryManager(percentageBreadth);

        // Add Settings
        AddProfilePanelEvt evt = new AddProfilePanelEvt(_thisModule,
                new CBRSearchSettingsPanel(_thisModule, _cmapSettings),
                "Search for Suggestions",
                6);

        try {
            EventSynchronizer eventSync;
            AddProfilePanelRepEvt repEvent;
            // Posts the request synchronously and waits for one AddProfilePanelRepEvt, with a
            // timeout of 10 in whatever unit EventSynchronizer uses.
            eventSync = new EventSynchronizer(_core, _thisModule);
            eventSync.addEventToPost(evt);
            eventSync.addExpectedReplyEvent(new AddProfilePanelRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(10);
            eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

            repEvent = (AddProfilePanelRepEvt) eventSync.getReplyEvent();

            // A missing reply throws here, but the catch below only prints the trace, so
            // initialization carries on without the panel.
            if (repEvent == null) {
                throw new NullPointerException("AddProfilePanelRepEvt");
            }

            // An exception carried in the reply is only printed, not rethrown.
            if (repEvent._xcp != null) {
                repEvent._xcp.printStackTrace();
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }

        // This block only writes diagnostics to standard output. Any failure in the server lookup
        // is printed and otherwise ignored.
        try {
            ServerManager slm = ServerManager.getInstance();
            System.out.println("CBR Module - Accessing Index Server Infos:");
            // Reads the server manager's cached list for the "indexer" type rather than querying
            // the servers again.
            Enumeration enumServerInfos = slm.getCachedListOfServers("indexer");
            while (enumServerInfos.hasMoreElements()) {
                ServerInfo serverInfo = (ServerInfo) enumServerInfos.nextElement();
                System.out.println("CBR Module - Server Name: " + serverInfo.getServerName());
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     * Never blocks shutdown, and both cleanup hooks below do nothing.
     */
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
}
