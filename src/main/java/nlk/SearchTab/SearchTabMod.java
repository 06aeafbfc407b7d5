/*
 * Adds a search tab to the folder browser window as a core module. initialize stores the Core and
 * this instance in static fields, which getCore and getSearchTabMod return, and creates one I18N
 * object. handleShowTab posts an event that adds a new SearchTab to the folder browser. It is
 * registered for a tools menu item and is also called directly when init completes, and a flag
 * keeps it from adding the tab more than once.
 */
package nlk.SearchTab;

import core.base.Core;
import core.event.CoreInitCompletedEvt;
import core.event.MenuItemChosenEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.util.I18N;

import nlk.event.folderBrowser.AddFolderBrowserTabEvt;

import org.apache.log4j.Logger;

public class SearchTabMod implements core.base.Module {

    ///////////////////////////////////////
    // Properties
    static public Logger logger = Logger.getLogger(SearchTabMod.class);
    /**
     * Set after the first add-tab attempt and never cleared, so every later call to handleShowTab
     * does nothing.
     */
    private boolean _tabShowing = false;
    public static Core _core;

    ///////////////////////////////////////////////
    // Methods
    public void initialize(Core c) throws Exception {
        // These static fields are only written here, so getCore and getSearchTabMod return null
        // until the core has called initialize.
        _core = c;
        _this = this;
        initI18N();
    }

    public String getName() {
        return "SearchTab";
    }

    public String getVersion() {
        return "SearchTab Module - Version 0.5.0";
    }

    public String getDescription() {
        return "SearchTab functions for cmap client.";
    }

    public void registerDSTypes() throws Exception {
    }

    public void registerPopupTypes() throws Exception {
    }


    public void addMenus() throws Exception {
    }

    ///////////////////////////////////////////////
    // Register the methods here.
    public void addEvtHandlers() throws Exception {
    int execType = 18;
    int execType2 = 17;
    MenuItemChosenEvt mic = new MenuItemChosenEvt();

    // Listen for "Show Indexing Tab" on the tools menu
    // of the folder browser window
    _core.registerForWndMenuItemEvt(this,"FolderBrowserWnd","tools/Show Indexing Tab",
            new MenuItemChosenEvt(), this,
            "handleShowTab", execType2);
    }

    /**
     * addEvtHandlers registers this method by the string "handleShowTab", so renaming it breaks
     * the menu item. evt is never read, which is why initCompleted can pass null.
     */
    public void handleShowTab(MenuItemChosenEvt evt) {
        logger.debug("SearchTabMod::handleShowTab");
        if(!_tabShowing) {
        // Each accepted call builds a fresh SearchTab bound to the shared core and this module,
        // and wraps it with the value 5 in the add-tab event.
        AddFolderBrowserTabEvt afbte = new AddFolderBrowserTabEvt(this,
                   new SearchTab(_core, this),
                    5);
        try {
            logger.debug("Posting new tab event");
            _core.postModuleEvt(afbte);
        } catch (EvtHandlersFailedXcp evtHandlersFailedXcp) {
            evtHandlersFailedXcp.printStackTrace();
        } catch (InvalidParameterXcp invalidParameterXcp) {
            invalidParameterXcp.printStackTrace();
        }
            // Set even when posting threw, because the catches only print the stack trace, so a
            // failed add is not retried from the menu.
            _tabShowing = true;
        }
    }

    public I18N _i18n = null;

    public void initI18N() {
        // The guard keeps a single I18N instance if initI18N is called more than once.
        if (_i18n == null) {
            _i18n = new I18N(this);
        }
    }
    ///////////////////////////////////////////////
    // Core initialization callbacks
    public void handleCoreInitCompletedEvt(CoreInitCompletedEvt evt) throws Exception {
    }

    public void addDSInstances() throws Exception {
    }

    public void getFromCore() throws Exception {
    }

    public void initCompleted() {
        // Adds the tab at startup; because _tabShowing is then true, the menu item registered in
        // addEvtHandlers has no further effect.
        handleShowTab(null);
        logger.debug("Done. \n<Notification Module> Hello. Init is completed.");
    }

    ////////////////////////////////////////////
    // Termination handling
    public boolean okToTerminate() {
        return true;
    }

    public void preliminaryCleanup() throws Exception {
    }

    public void finalCleanup() {
    }

    //////////////////////////////////////
    // bookkeeping

    public String getAuthorAddress() {
        return "maintainer@mail.example";
    }

    //////////////////////////////////////
    // Static section

	public static SearchTabMod getSearchTabMod() {
        // Returns null before initialize has run.
        return _this;
    }

    public static Core getCore() {
        return _core;
    }

    ///////////////////////////////
    // Class Properties
    public static SearchTabMod _this;

}
