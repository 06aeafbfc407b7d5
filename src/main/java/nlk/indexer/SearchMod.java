/*
 * Adds a search feature to the concept-map and folder-browser windows: it places Search entries in
 * their menus and popups, and each handler opens a SearchWnd preset for a different kind of
 * search. Map handlers call processQueryString, which quotes the labels of the selected entities
 * into a query. As a side effect it stores an XML encoding of the map and a bracketed query built
 * from the selected concepts' shortest paths. SearchWnd setup then reads those two fields, so
 * processQueryString must run first. Folder-browser handlers instead turn the selected folders and
 * places into folder and server restrictions. An IndexProgress dialog follows a rebuild of
 * CMIndex.
 */
package nlk.indexer;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CorePopup;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderNode;
import nlk.folderBrowser.PlaceNode;
import nlk.folderBrowser.ResourceNode;
import nlk.folderBrowser.ViewNode;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;
import nlk.wsServer.util.EnhancedMapEncoder;
import nlk.wsServer.util.WSServerUtil;
import nlk.wsServer.util.XmlMapEncoder;

/**
 * Module registered with Core; Core calls initialize before addMenus and addEvtHandlers, which
 * both rely on _i18n being set.
 */
public class SearchMod implements core.base.Module
{

  // ///////////////////////////////////////////
  // Instance Variables
  // ///////////////////////////////////////////
  public I18N _i18n = null;
  public Vector _allServers;
  private Core _core;
  private static Core _staticCore;
  private static core.base.Module _staticMod;
  /**
   * Set by processQueryString to an encoder of the focused map when anything is selected, and to
   * null otherwise; read by whichever handler opens the next SearchWnd.
   */
  private XmlMapEncoder _xmlMapEncoder;
  /**
   * Bracketed root query from getRoots, or "" when nothing is selected; set together with
   * _xmlMapEncoder and handed to SearchWnd as the root web query.
   */
  protected String _wsQuery;

  // ///////////////////////////////////////////
  // Core methods
  // ///////////////////////////////////////////
  public void initialize(Core c) throws Exception
  {
    // The static copies let code with no instance reference reach the Core and this module through
    // getCore and getModule; the last instance initialized is the one they return.
    _core   = c;
    _staticCore = c;
    _staticMod = this;
    initI18N();
  }

  public static Core getCore()
  {
    return _staticCore;
  }

  public static core.base.Module getModule()
  {
    return _staticMod;
  }

  public void initI18N()
  {
    if (_i18n == null)
      _i18n = new I18N(this);
  }

  /**
   * Creates the I18N lazily, so callers can use it even before initialize has run.
   */
  public I18N getI18N()
  {
    if (_i18n == null)
      _i18n = new I18N(this);

    return _i18n;
  }

  // ///////////////////////////////////////////
  // Module methods
  // ///////////////////////////////////////////

  public String getName()
  {
    if (_i18n == null)
      initI18N();

    return _i18n.getString("Module_Name");
  }
  public String getVersion()
  {
    return "Search Interface Module - Version 0.1.0";
  }
  public String getDescription()
  {
    if (_i18n == null)
      initI18N();

    return _i18n.getString("Module_Description");
  }

  public void registerDSTypes() throws Exception
  {
    // none
  }
  public void registerPopupTypes() throws Exception
  {
    // none
  }

  /**
   * The numeric argument on each params object is passed through to Core unchanged. The KeyEvent
   * constants supply the keyboard key for the item. Window menu paths such as "Tools/Search" must
   * match the paths used in addEvtHandlers for the choice to reach a handler.
   */
  public void addMenus() throws Exception
  {

    ///////////////////////
    // FolderBrowserWnd //
    //////////////////////
    MenuParams mp = new MenuParams(_i18n.getString("Tools"), 5000, KeyEvent.VK_T);
    _core.addWndMenu(this, "FolderBrowserWnd", "Tools", mp);
    MenuItemParams mip = 
        new MenuItemParams(_i18n.getString("Search"), 3000, KeyEvent.VK_S);
    _core.addWndMenuItem(this, "FolderBrowserWnd", "Tools/Search", mip);

    // add menu and options to powerpopup
    mip = new MenuItemParams(_i18n.getString("Search"), 13000);
    _core.addPopupMenuItem(this, "FolderBrowserWndPopup", "Search", mip);

    // Starts the popup Search item with a disabled vote; handlePopupOpenEvts re-votes every time
    // the popup opens.
    _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup",
                                               "Search", false);

    ///////////////////
    // CMapCanvasPopup
    // ////////////////
    mip = new MenuSeparatorParams(4500);
    _core.addWndMenuItem(this, "CMapWnd", _i18n.getString("Tools_Sep"), mip);
    mip = new MenuItemParams(_i18n.getString("Search"), 5000, KeyEvent.VK_S);
    _core.addWndMenuItem(this, "CMapWnd", "Tools/Search", mip);

    mip = new MenuItemParams(_i18n.getString("Search"), 8500);
    _core.addPopupMenuItem(this, "CMapWndConceptPopup", "Search", mip);

    // ///////////////////
    // CMapCanvasPopup
    // ////////////////
    mip = new MenuItemParams(_i18n.getString("Search"), 8500);
    _core.addPopupMenuItem(this, "CMapWndLinkingPhrasePopup", "Search", mip);

    // //////////////////////
    // CMapMultiselectPopup
    // //////////////////////
    mip = new MenuSeparatorParams(8000);
    _core.addPopupMenuItem(this, "CMapWndMultipleEntitiesPopup", "----",
                           mip);
    mip = new MenuItemParams(_i18n.getString("Search"), 8500);
    _core.addPopupMenuItem(this, "CMapWndMultipleEntitiesPopup", "Search",
                           mip);
  }

  /**
   * The window menu items run handlers synchronously and the popup items asynchronously, both off
   * the Swing thread. Selection events run synchronously on any thread, so _lastSelectionEvt is
   * current before a popup opens.
   */
  public void addEvtHandlers() throws Exception
  {
    int execType = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
    int execType2 = Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD;
    MenuItemChosenEvt mice = new MenuItemChosenEvt();

    _core.registerForWndMenuItemEvt(this, "CMapWnd", "Tools/Search", mice,
                                    this, "handleResQueryRequested",
                                    execType2);

    _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd",
                                    "Tools/Search", mice, this,
                                    "handleResQueryRequested",
                                    execType2);
    _core.registerForPopupMenuItemEvt(this, "CMapWndConceptPopup", "Search",
                                      mice, this,
                                      "hndlPopupConceptQueryRequested", execType);
    _core.registerForPopupMenuItemEvt(this,
                                      "CMapWndLinkingPhrasePopup",
                                      "Search", mice, this,
                                      "hndlPopupConceptQueryRequested", execType);
    _core.registerForPopupMenuItemEvt(this,
                                      "CMapWndMultipleEntitiesPopup",
                                      "Search", mice, this,
                                      "hndlPopupConceptQueryRequested", execType);
    _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup",
                                      "Search", mice, this,
                                      "hndlPopupSearchThisServer", execType);

    _core.registerForModuleEvt(this, new ViewNodeSelectedEvt(), this,
                               "handleViewNodeSelectedEvt",
                               Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
    _core.registerForModuleEvt(this, new ViewNodeDeselectedEvt(), this,
                               "handleViewNodeDeselectedEvt",
                               Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

    // Wires a nested popup path to handleDefaultQuery; no item with this path is added by
    // addMenus.
    _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup",
                                      "Search/Web Information Containing the Selection...",
                                      mice, this, "handleDefaultQuery",
                                      execType);
    _core.registerForPopupEvt(this, "FolderBrowserWndPopup",
                              new PopupOpeningEvt(), this,
                              "handlePopupOpenEvts",
                              Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
    _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup",
                                               "Open", false);
  }

  public void addDSInstances() throws Exception
  {
    // none
  }

  public void getFromCore() throws Exception
  {
    // none
  }

  public void initCompleted()
  {
    //****** caching server list
    System.out.println("Let's cache the server list...");
    // Caches the server list through WSServerUtil once all modules have finished initializing.
    WSServerUtil.init();
    System.out.println("Done. \n<Search Module> Hello. Init is completed.");
  }

  public boolean okToTerminate()
  {
    return true;
  }

  public void preliminaryCleanup() throws Exception
  {
  }

  public void finalCleanup()
  {
    return;
  }

  public String getAuthorAddress()
  {
    return "maintainer@mail.example";
  }

  // ///////////////////////////////////////////
  // Event handlers
  // ///////////////////////////////////////////
  public void handleSearchWndClosed(BaseEvt evt) throws Exception{};

  public void handleSearchWndActivated(BaseEvt evt) throws Exception{};

  /**
   * Last folder-browser selection, or null after a deselect; handlePopupOpenEvts reads it to
   * decide whether Search is enabled.
   */
  private ViewNodeSelectedEvt _lastSelectionEvt;

  public void handleViewNodeSelectedEvt(ViewNodeSelectedEvt evt)
      throws Exception
  {
    _lastSelectionEvt = evt;
  }

  public void handleViewNodeDeselectedEvt(ViewNodeDeselectedEvt evt)
      throws Exception
  {
    _lastSelectionEvt = null;
  }

  /**
   * Votes Search enabled only when the last selection event reported a folder. With no selection,
   * or with a non-folder selection, the vote is false.
   */
  public void handlePopupOpenEvts(PopupOpeningEvt poe)
  {
    CorePopup cp = poe._corePopup;
    if (cp.getContainerType().equals("FolderBrowserWndPopup"))
      try
      {
        cp.setMenuItemEnableVote(this, "Search", _lastSelectionEvt != null
                                 && _lastSelectionEvt._isFolder);
      }
      catch (Exception xcp)
      {
        xcp.printStackTrace();
      }
  }

  /**
   * Opens a search over places, maps and the web, seeded from the selection in the focused map.
   * The web-search type is "Selection Search" while the window opens. It switches to "CMap Search"
   * only when a query was built, just before the search is started.
   */
  public void handleDefaultQuery(MenuItemChosenEvt evt)
  {
    System.out.println("SearchMod::DefaultQuery");
    //first we create a new search window
    SearchWnd sWnd   = createSearchWnd();
    if (sWnd != null)
    {
      CMapComponent cmc   = null;
      String      queryString   = "";

      sWnd._sp.setWsType("Selection Search");

      // Only map windows supply a focused component; from any other container the window opens
      // empty, with a null component and no query.
      if (evt != null && evt.menuContainer != null 
          && evt.menuContainer instanceof CMapComponentWndInterface)
      {
        cmc   = ((CMapComponentWndInterface)evt.menuContainer)
                .getCMapComponentInFocus();
        // This call also refreshes _xmlMapEncoder and _wsQuery, which the next lines hand to the
        // search parameters.
        queryString = processQueryString(cmc, true);

        /////////////////////////
        // Encode the cmc map //
        ////////////////////////
        if (_xmlMapEncoder != null)
          sWnd._sp.setEncodedCm(_xmlMapEncoder.getEncodedMap());

        sWnd._sp.setRootWebQuery(_wsQuery);
      }

      sWnd._sp.setCMC(cmc);
      sWnd._sp.setQueryField(queryString);
      sWnd._rp._placesCheckBox.setSelected(true);
      sWnd._rp._cmapCheckBox.setSelected(true);
      sWnd._rp._webCheckBox.setSelected(true);
      sWnd.startApp();

      //if we have something to search for, go search
      if (queryString != "")
      {
        sWnd._sp.setWsType("CMap Search");
        sWnd._sp.startSearch(false);
      }
    }
  }

  /**
   * Called on cmap search
   */
  public void handleResQueryRequested(MenuItemChosenEvt evt)
  {
    System.out.println("SearchMod::ResQuery with new Search");
    SearchWnd searchWnd = createSearchWnd();
    if (searchWnd != null)
    {
      CMapComponent cmc = null;
      String queryString = "";

      if (evt != null && evt.menuContainer != null 
          && evt.menuContainer instanceof CMapComponentWndInterface)
      {
        cmc = ((CMapComponentWndInterface)evt.menuContainer)
              .getCMapComponentInFocus();
        //gets the string of concepts
        queryString = processQueryString(cmc, true);

        /////////////////////////
        // Encode the cmc map //
        ////////////////////////
        if (_xmlMapEncoder != null)
          // setting cmap encoding to be used by sParams
          searchWnd._sp.setEncodedCm(_xmlMapEncoder.getEncodedMap());

        // setting rootwebQuery to be used by sParams
        searchWnd._sp.setRootWebQuery(_wsQuery);
      }
      searchWnd._sp.setCMC(cmc);
      searchWnd._sp.setQueryField(queryString);
      searchWnd._rp._placesCheckBox.setSelected(true);
      searchWnd._rp._cmapCheckBox.setSelected(true);
      searchWnd._rp._webCheckBox.setSelected(false);
      searchWnd.startApp();

      //here we perform a search automatically
      if (queryString != "")
        searchWnd._sp.startSearch(false);
    }
  }

  /**
   * Like handleResQueryRequested, except that when the focused map has a graphical map the query
   * is replaced by "resource:" followed by the map's resource id, such as "resource:<id>". The cmc
   * returned by the focused-window lookup is dereferenced without a null check.
   */
  public void handleSpecQueryRequested(MenuItemChosenEvt evt)
  {
    System.out.println("SearchMod::Spec Query with new Search");
    SearchWnd searchWnd = createSearchWnd();
    if (searchWnd != null)
    {
      CMapComponent cmc = null;
      String queryString = "";

      if (evt != null && evt.menuContainer != null
          && evt.menuContainer instanceof CMapComponentWndInterface)
      {
        cmc = ((CMapComponentWndInterface)evt.menuContainer)
              .getCMapComponentInFocus();
        //gets the string of concepts
        queryString = processQueryString(cmc, true);

        /////////////////////////
        // Encode the cmc map //
        ////////////////////////
        if (_xmlMapEncoder != null)
          // setting cmap encoding to be used by sParams
          searchWnd._sp.setEncodedCm(_xmlMapEncoder.getEncodedMap());

        // setting rootwebQuery to be used by sParams
        searchWnd._sp.setRootWebQuery(_wsQuery);
      }
      //well lets set this to resource:resourceid
      GraphicalConceptMap gcMap = cmc.getGraphicalConceptMapRef();
      if (gcMap != null)
      {
        ConceptMap cMap          = gcMap.getConceptMapRef();
        ResourceInfo resInfo  = cMap.getResourceInfoRef();
        // These two getters are called for their side effects only; their results are not used.
        resInfo.getCachedServerId();
        resInfo.getCachedProjectId();
        ObjectId rid          = resInfo.getResourceId();
        queryString = "resource:" + rid.toString();
      }
      searchWnd._sp.setCMC(cmc);
      searchWnd._sp.setQueryField(queryString);
      searchWnd._rp._placesCheckBox.setSelected(true);
      searchWnd._rp._cmapCheckBox.setSelected(true);
      searchWnd._rp._webCheckBox.setSelected(false);
      searchWnd.startApp();

      //here we perform a search automatically
      if (queryString != "")
        searchWnd._sp.startSearch(false);
    }
  }

  public void handleResetIndex(MenuItemChosenEvt evt)
  {
    new IndexProgress();
  }

  /**
   * Progress dialog for a full index rebuild; it is a listener of CMIndex and closes itself when
   * progress reports completion.
   */
  public class IndexProgress
      extends CoreProgressDialog implements IndexListener
  {
    boolean rangeSet = false;
    int oldTotal = 0;

    public IndexProgress()
    {
      super(_i18n.getString("RebuildingIndex"), _i18n.getString("RebuildingIndex"), "", 2, false);
      // Registers as a listener before CMIndex.init(true) starts the rebuild, so updates fired
      // from the start reach this dialog.
      CMIndex.addIndexListener(this);
      CMIndex.init(true);
      showDialog(1, true);
    }

    @Override
    public void updateProgress(int complete, int totalResources)
    {
      // The total can change while indexing runs, e.g. 10 then 12. When it changes, the range is
      // rebuilt so that 0..12 replaces 0..10.
      if (oldTotal != totalResources)
        rangeSet = false;
      if (!rangeSet)
      {
        setRange(0, totalResources);
        rangeSet = true;
      }
      updateUnitsCompleted(complete, totalResources);
      updateLowerMessage(_i18n.getString("Completed") + " " + complete + " " + _i18n.getString("of") + " " + totalResources + " " + _i18n.getString("ofResources") + ".");

      // Closes on completion, e.g. 12 of 12. A negative complete count also closes it, so a
      // rebuild that reports a negative count still dismisses the dialog.
      if (complete == totalResources || complete < 0)
      {
        setVisible(false);
        dispose();
      }
    }

    @Override
    public void updateThread(int threadNum, int val)
    {
    }

    @Override
    public void setNumberOfIndexThreads(int num)
    {
    }
  }

  /**
   * Web-only variant: places and maps are unchecked, and the web-search type switches from
   * "Selection Search" to "CMap Search" only when a query exists.
   */
  public void handleWsQueryRequested(MenuItemChosenEvt evt)
  {
    System.out.println("SearchMod::WsQuery");
    SearchWnd sWnd   = createSearchWnd();
    if (sWnd != null)
    {
      CMapComponent cmc   = null;
      String      queryString   = "";

      sWnd._sp.setWsType("Selection Search");

      if (evt != null && evt.menuContainer != null
          && evt.menuContainer instanceof CMapComponentWndInterface)
      {
        cmc   = ((CMapComponentWndInterface)evt.menuContainer)
                .getCMapComponentInFocus();
        queryString = processQueryString(cmc, true);

        /////////////////////////
        // Encode the cmc map //
        ////////////////////////
        if (_xmlMapEncoder != null)
          sWnd._sp.setEncodedCm(_xmlMapEncoder.getEncodedMap());

        sWnd._sp.setRootWebQuery(_wsQuery);
      }

      sWnd._sp.setCMC(cmc);
      sWnd._sp.setQueryField(queryString);
      sWnd._rp._placesCheckBox.setSelected(false);
      sWnd._rp._cmapCheckBox.setSelected(false);
      sWnd._rp._webCheckBox.setSelected(true);
      sWnd.startApp();

      //if we have something to search for, go search
      if (queryString != "")
      {
        sWnd._sp.setWsType("CMap Search");
        sWnd._sp.startSearch(false);
      }
    }
  }

  /**
   * Walks up the parent chain to the nearest PlaceNode and returns its server. A null result means
   * the node has no place ancestor; callers read that as the local "My Cmaps" store.
   */
  public ServerInfo findPlaceServerInfo(ViewNode vn)
  {
    ViewNode parent   = (ViewNode)vn.getParent();
    if (parent == null)
      return null;
    if (parent instanceof PlaceNode)
      return ((PlaceNode)parent).getServerInfo();
    return findPlaceServerInfo(parent);
  }

  /**
   * Opens a map search restricted to the folders and places selected in the folder browser. It
   * collects the selection from either the tree or the thumbnail table. Each node is mapped to a
   * root resource, a server and a display label. These fill the window's folder and server
   * restrictions and its location table. With no selection, it asks the folder browser whether the
   * current view is local and picks the sources to match.
   */
  public void hndlPopupSearchThisServer(MenuItemChosenEvt evt)
  {
    boolean searchMyCmaps   = false;
    // Only popup invocations carry the component needed to read the selection; anything else is
    // ignored.
    if (!(evt.menuContainer instanceof CorePopup))
      return;
    CorePopup cpopup   = (CorePopup)evt.menuContainer;

    Component c   = cpopup.getPopupComponent();
    Vector selNodes   = null;

    if (c instanceof FBTree)
    {
      FBTree tree   = (FBTree)c;
      TreePath [] selPaths   = tree.getSelectionPaths();
      if (selPaths != null && selPaths.length > 0)
      {
        selNodes = new Vector(selPaths.length);
        for (int i=0; i<selPaths.length; i++)
          selNodes.add(selPaths[i].getLastPathComponent());
      }
    }
    else if (c instanceof FBThumbTable)
    {
      FBThumbTable table   = (FBThumbTable)c;
      List nodes   = table.getSelectedViewNodes();
      if (!nodes.isEmpty())
        selNodes = new Vector(nodes);
    }

    SearchWnd sWnd   = createSearchWnd();
    if (sWnd == null)
      return;

    if (selNodes != null)
    {
      ResourceInfo[] ri   = new ResourceInfo[selNodes.size()];
      ServerInfo[] si   = new ServerInfo[selNodes.size()];
      String[] pnLocation = new String[selNodes.size()];
      for (int i=0; i<selNodes.size(); i++)
      {
        Object lastNode = selNodes.elementAt(i);
        // A selected resource stands for its enclosing folder or place. If its parent is neither,
        // the entry becomes null and is treated as "My Cmaps" below.
        if (lastNode instanceof ResourceNode)
        {
          //check the resource's parent
          ViewNode enclosingFolder = (ViewNode)((ResourceNode)lastNode)
              .getParent();
          if (!(enclosingFolder instanceof FolderNode) 
              && !(enclosingFolder instanceof PlaceNode))
            lastNode = null;
          else
            lastNode = enclosingFolder;
        }
        if (lastNode != null)
        {
          if (lastNode instanceof PlaceNode)
          {
            PlaceNode pn   = (PlaceNode)lastNode;
            si[i] = pn.getServerInfo();
            PlaceInfo placeInfo   = pn.getPlaceInfo();
            // Place info is fetched once and cached on the node with setPlaceInfo, so later
            // searches of the same place skip the server round trip.
            if (placeInfo == null)
            {
              //ask the other module for the place info
              //Display Progress Dialog....
              CoreProgressDialog cpd   = 
                  new CoreProgressDialog(_i18n.getString("Search"), _i18n.getString("rootResourceInfoProgress", new Object[]{pn.getServerInfo().getServerName()}), null, CoreProgressDialog.TYPE_INDETERMINATE, cpopup.getComponentsWindow(), true);
              cpd.showDialog(1, true, 1);
              GetPlaceInfoEvt gpie = new GetPlaceInfoEvt
                  (this, pn.getServerInfo(), "guest", "guest", null);
              try
              {
                EventSynchronizer eventSync   = 
                    new EventSynchronizer(_core, this);
                eventSync.addEventToPost(gpie);
                eventSync.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
                eventSync.setNrExpectedReplies(1);
                // A timeout of -1 is passed, and go runs synchronously off the Swing thread, so
                // this thread blocks until the reply arrives while the modal progress dialog
                // shows.
                eventSync.setTimeout(-1);
                eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                GetPlaceInfoRepEvt gpire   = (GetPlaceInfoRepEvt)eventSync
                    .getReplyEvent();
                // A reply carrying an exception leaves placeInfo null, so ri[i] becomes null below
                // while si[i] still names the server.
                if (gpire._xcp == null)
                {
                  placeInfo = gpire._placeInfo;
                  pn.setPlaceInfo(placeInfo);
                }
              }
              catch (Exception xcp)
              {
                xcp.printStackTrace();
              }
              finally
              {
                cpd.dispose();
                // If the user aborted the progress dialog, the method returns before any
                // restriction is applied or the window is started.
                if (cpd.checkAbort())
                  return;
              }
            }
            if (placeInfo != null)
              ri[i] = placeInfo.getRootFolderInfo();
            else
              ri[i] = null;

            pnLocation[i] = si[i].getServerName();
          }
          else if (lastNode instanceof FolderNode)
          {
            FolderNode fn   = (FolderNode)lastNode;
            ri[i] = fn.getResourceInfo();
            String locName;
            si[i] = findPlaceServerInfo(fn);
            if (si[i] == null)
              locName = "My Cmaps";
            else
              locName = si[i].getServerName();
            // For example, folder "Maps" on server "Srv" is labelled "\"Maps\" on Srv"; a folder
            // with no place ancestor gets "on My Cmaps".
            pnLocation[i] = "\"" + fn.getLabel() + "\" on " + locName;
          }
        }
        else
        {
          // Null entries mean "My Cmaps" with no specific folder; searchMyCmaps records that at
          // least one such entry exists.
          ri[i] = null;
          si[i] = null;
          pnLocation[i] = "My Cmaps";
          searchMyCmaps = true;
        }
      }

      sWnd._rp._placesCheckBox.setSelected(false);
      sWnd._rp._cmapCheckBox.setSelected(true);
      sWnd._rp._webCheckBox.setSelected(false);
      sWnd._rp._myCmapsRestriction = false;
      sWnd._rp._placesRestriction = false;
      // The checkbox settings are rewritten on each pass, so the last entry decides their final
      // state. _folderRestriction receives one entry per selection, null included, which keeps it
      // aligned with the ri array.
      for (int i=0; i<ri.length; i++)
      {
        String veRID;
        if (ri[i] != null)
        {
          veRID = ri[i].getResourceId().toString();
          sWnd._rp._folderRestriction.add(veRID);
          sWnd._rp.restrictSearchButton.setSelected(true);
        }
        else 
        {
          sWnd._rp._folderRestriction.add(null);
          veRID = null;
        }

        if (si[i] == null)
        {
          // A local folder is restricted to the private server's id. A bare "My Cmaps" entry adds
          // no server restriction; it only checks the map box, and only when it is the sole
          // selection.
          if (veRID != null)
          {
            String veSID = PrivServer.getPrivServer().getServerId()
                           .toString();
            sWnd._rp._serverRestriction.add(veSID);
            sWnd._rp._myCmapsRestriction = true;
            sWnd._rp._cmapCheckBox.setSelected(searchMyCmaps);
          }
          else
            sWnd._rp._cmapCheckBox.setSelected(selNodes.size()==1);
        }
        else if (si[i] != null)
        {
          String veSID = si[i].getServerId();
          sWnd._rp._serverRestriction.add(veSID);
          sWnd._rp._placesRestriction = true;
          sWnd._rp._placesCheckBox.setSelected(false);
          sWnd._rp._cmapCheckBox.setSelected(searchMyCmaps);
          sWnd._rp.restrictSearchButton.setSelected(true);
        }

        // Only entries with a resource or a server get a row in the location table; pure "My
        // Cmaps" entries add none.
        if (ri[i] != null || si[i] != null)
        {
          LocationTableModel ltm   = (LocationTableModel)sWnd._rp._locationTable.getModel();
          ltm.addLocation(new SearchLocation(ri[i], si[i],_core, this, pnLocation[i]));
        }
      }
      sWnd._rp.validate();

      sWnd.startApp();
    }
    else
    {
      try
      {
        GetSelectedViewNodeEvt gse   = new GetSelectedViewNodeEvt();
        EventSynchronizer eventSync   = new EventSynchronizer(_core, this);
        eventSync.addEventToPost(gse);
        eventSync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(-1);
        eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        // _isLocal picks the map source for the local store, and places otherwise. Any failure
        // falls back to checking both.
        GetSelectedViewNodeRepEvt gsr   = (GetSelectedViewNodeRepEvt)eventSync
            .getReplyEvent();
        if (gsr._isLocal)
        {
          sWnd._rp._cmapCheckBox.setSelected(true);
          sWnd._rp._placesCheckBox.setSelected(false);
        }
        else
        {
          sWnd._rp._cmapCheckBox.setSelected(false);
          sWnd._rp._placesCheckBox.setSelected(true);
        }
      }
      catch (Exception xcp)
      {
        xcp.printStackTrace();
        sWnd._rp._cmapCheckBox.setSelected(true);
        sWnd._rp._placesCheckBox.setSelected(true);
      }
      sWnd._rp._webCheckBox.setSelected(false);

      sWnd.startApp();
    }

  }

  /**
   * Recursively collects resource names under a folder of the private server. A project entry
   * contributes its contents first, then its own name. For example, a TOC of project P (holding a,
   * b) followed by map m yields [a, b, P, m]. A ResioXcp at any level is printed and the names
   * gathered so far at that level are returned.
   */
  public Vector getResourcesInFolder(String folderIdString)
  {
    Vector toc   = new Vector();
    Vector res   = new Vector();

    ObjectId id = new ObjectId(folderIdString);

    try
    {
      toc = PrivServer.getPrivServer().getFolderTOC(id);
      Iterator en = toc.iterator();
      while (en.hasNext())
      {
        ResourceInfo ri = (ResourceInfo)en.next();
        MIMEType riMIME = ri.getResourceMIMETypeRef();
        String majorType = riMIME.getMajorType();
        // Called without using the result; only the major type decides recursion.
        riMIME.getMinorType();
        if (majorType.equals("x-nlk-project"))
        {
          Vector sub = getResourcesInFolder(ri.getResourceId().toString());
          res.addAll(sub);
        }
        String name = ri.getResourceName();
        res.add(name);

      }
    }
    catch (ResioXcp xcp)
    {
      System.out.println("Exception getting folder toc from privserver " + xcp);
    }
    return res;
  }

  /**
   * Splits a comma-separated record into a tab-separated line. For example,
   * "cat|x,a*b*c,lbl,name,mime" yields "cat\tlbl\tname\tmime\ta\tb\tc". The text before the first
   * '|' is the concept, and the rest of that field is skipped. The triple's '*' separators become
   * tabs and the triple moves to the end. StringTokenizer throws NoSuchElementException when fewer
   * fields are present.
   */
  public String parseCR(String crString)
  {
    String concept      = "";
    String triple      = "";
    String label         = "";
    String resName         = "";
    String mimetype         = "";

    StringTokenizer st = new StringTokenizer(crString, ",");
    // Switching the delimiter to "|" makes this token the text up to the first '|'.
    concept = st.nextToken("|");

    // Switching back to ",", the tokenizer resumes at the '|', so this discards the rest of the
    // first field up to its comma.
    st.nextToken(",");

    triple = st.nextToken(",");
    triple = triple.replaceAll("\\*", "\t");

    label = st.nextToken(",");

    resName = st.nextToken(",");

    mimetype = st.nextToken(",");

    return(concept + "\t" + label + "\t" + resName + "\t" + mimetype + "\t" + triple);
  }

  // Handlers!
  public void hndlPopupConceptQueryRequested(MenuItemChosenEvt e)
  {
    // This overload casts menuContainer to CorePopup, so it expects to be invoked from a popup.
    String queryString   = processQueryString(e);
    if (queryString != "")
    {
      SearchWnd sWnd   = createSearchWnd(queryString, "Selection Search");
      if (sWnd != null)
      {
        sWnd.startApp();
        sWnd._sp.startSearch(false);
        CMapComponent cmc   = null;
        if (e != null && e.menuContainer != null
            && e.menuContainer instanceof CorePopup)
        {
          CorePopup cpopup   = (CorePopup)e.menuContainer;
          cmc = (CMapComponent) cpopup.getPopupComponent();
        }
        sWnd._sp.setCMC(cmc);
      }
    }
    else
      System.out.println("Nothing to Search for.");
  }

  /**
   * Like the popup concept handler, but it labels the search "CMap Search" and adds the web
   * source. It also accepts a map window as well as a popup as the source of the component.
   */
  public void hndlDefaultQueryRequested(MenuItemChosenEvt e)
  {
    String queryString   = processQueryString(e);
    if (queryString != "")
    {
      SearchWnd sWnd   = createSearchWnd(queryString, "CMap Search");
      if (sWnd != null)
      {
        sWnd._rp._webCheckBox.setSelected(true);
        CMapComponent cmc   = null;
        if (e != null && e.menuContainer != null)
        {
          if (e.menuContainer instanceof CMapComponentWndInterface)
            cmc = ((CMapComponentWndInterface)e.menuContainer)
                  .getCMapComponentInFocus();
          else if (e.menuContainer instanceof CorePopup)
          {
            CorePopup cpopup   = (CorePopup)e.menuContainer;
            cmc = (CMapComponent) cpopup.getPopupComponent();
          }
        }
        sWnd._sp.setCMC(cmc);
        sWnd.startApp();
        sWnd._sp.startSearch(false);
      }
    }
    else
      System.out.println("Nothing to Search for.");
  }

  public void hndlPopupConceptWsRequested(MenuItemChosenEvt e)
  {
    // includePaths=false makes getRoots emit one bracket group of the selected labels instead of
    // one shortest path per concept.
    String queryString   = processQueryString(e, false);
    if (queryString != "")
    {
      SearchWnd sWnd   = createSearchWnd(queryString, "Selection Search");
      if (sWnd != null)
      {
        sWnd._rp._placesCheckBox.setSelected(false);
        sWnd._rp._cmapCheckBox.setSelected(false);
        sWnd._rp._webCheckBox.setSelected(true);
        sWnd._sp.setWsType("Selection Search");
        CMapComponent cmc   = null;
        if (e != null && e.menuContainer != null)
        {
          if (e.menuContainer instanceof CMapComponentWndInterface)
            cmc = ((CMapComponentWndInterface)e.menuContainer)
                  .getCMapComponentInFocus();
          else if (e.menuContainer instanceof CorePopup)
          {
            CorePopup cpopup   = (CorePopup)e.menuContainer;
            cmc = (CMapComponent) cpopup.getPopupComponent();
          }
        }
        sWnd._sp.setCMC(cmc);
        sWnd.startApp();
        sWnd._sp.startSearch(false);
      }
    }
    else
      System.out.println("Nothing to Searh for.");
  }

  /**
   * Web-only search whose visible query is the built query wrapped in the localized "wrPrefix" and
   * "wrSuffix" strings. The root query still carries the concepts' shortest paths.
   */
  public void hndlPopupConceptWsRelatedRequested(MenuItemChosenEvt e)
  {
    String queryString   = processQueryString(e, true);
    if (queryString != "")
    {
      SearchWnd sWnd   = createSearchWnd(queryString, "CMap Search");
      if (sWnd != null)
      {
        sWnd._sp.setQueryField(_i18n.getString("wrPrefix") 
                               + queryString + _i18n.getString("wrSuffix"));
        sWnd._rp._placesCheckBox.setSelected(false);
        sWnd._rp._cmapCheckBox.setSelected(false);
        sWnd._rp._webCheckBox.setSelected(true);
        CMapComponent cmc   = null;
        if (e != null && e.menuContainer != null)
        {
          if (e.menuContainer instanceof CMapComponentWndInterface)
            cmc = ((CMapComponentWndInterface)e.menuContainer)
                  .getCMapComponentInFocus();
          else if (e.menuContainer instanceof CorePopup)
          {
            CorePopup cpopup   = (CorePopup)e.menuContainer;
            cmc = (CMapComponent) cpopup.getPopupComponent();
          }
        }
        sWnd._sp.setCMC(cmc);
        sWnd.startApp();
        sWnd._sp.startSearch(false);
      }
    }
    else
      System.out.println("Nothing to Searh for.");
  }

  /**
   * Default overload that includes shortest paths in the root query.
   */
  private String processQueryString(MenuItemChosenEvt ev)
  {
    return processQueryString(ev, true);
  }

  private String processQueryString(MenuItemChosenEvt ev, boolean includePaths)
  {
    String      cList   = "";
    String      lpList   = "";

    CorePopup cpopup   = (CorePopup)ev.menuContainer;
    CMapComponent compon   = (CMapComponent)cpopup.getPopupComponent();

    return(processQueryString(compon, includePaths));
  }

  /**
   * Builds the quoted query from the current selection and, as a side effect, resets
   * _xmlMapEncoder and _wsQuery. Concept labels come first, then linking-phrase labels, with
   * non-alphanumerics turned into spaces. For example, concepts Dog and Cat with phrase "eats"
   * give "\"Dog\" \"Cat\"  \"eats\" ". When only blank or "????" labels are selected, the result
   * is "\"\"" so that a search is still opened. With nothing selected it returns "".
   */
  private String processQueryString(CMapComponent cmc, boolean includePaths)
  {
    String      cList   = "";
    String      lpList   = "";
 
    boolean atLeastOneIsEmpty = false;

    GraphicalConceptMap gcm   = cmc.getGraphicalConceptMapRef();
    ConceptMap cm             = gcm.getConceptMapRef();

    Enumeration en   = cmc.getSelectedGraphicalEntitys();

    //gets from selected concepts and loads into _selectedObjects
    Vector      _selectedObjects   = new Vector();
    Vector selectedConcepts = new Vector();
    // Maps labels to concepts of the whole map so the selected graphical concepts can be turned
    // into Concept objects for getRoots. With duplicate labels, the concept enumerated last wins.
    Hashtable labToCon = new Hashtable();
    Enumeration e=cm.getConceptRefs();

    while(e.hasMoreElements())
    {
      Concept c=(Concept)e.nextElement();
      labToCon.put(c.getLabel(),c);
    }

    while (en.hasMoreElements())
    {
      Object o = en.nextElement();
      if (o instanceof GraphicalConcept)
      {
        String lab = ((GraphicalNode)o).getNodeLabel();

        if(validateLabel(lab)) {
        _selectedObjects.add(
           lab);
        Concept c2=(Concept)labToCon.get(lab);
        System.out.println("Adding selected concept " + lab + " with concept " + c2);
        selectedConcepts.add(c2);
        } else {
          System.out.println("Selected concept has an empty label.");
          atLeastOneIsEmpty = true;
        }
      }
    }


     ///////////////////////////////////////////
    // Create Encoded Map and RootWebQueryString
    // //////////////////////////////////////////
    _xmlMapEncoder = null;
    _wsQuery       = "";
    //encode the map if anything is selected

    en   = cmc.getSelectedGraphicalEntitys();
    if(en.hasMoreElements()) {
      // The encoders are built only when something is selected; otherwise both fields keep the
      // null and "" set just above.
      _xmlMapEncoder = new XmlMapEncoder(cmc);
      EnhancedMapEncoder enhMapEnc = new EnhancedMapEncoder(cmc);

      _wsQuery = getRoots(enhMapEnc, selectedConcepts, includePaths);
      System.out.println("The web query is " + _wsQuery);
    }

    while (en.hasMoreElements())
    {
      GraphicalEntity ge   = (GraphicalEntity)en.nextElement();
      if (ge instanceof GraphicalLinkingPhrase)
      {
        GraphicalLinkingPhrase gl = (GraphicalLinkingPhrase)ge;
        if (validateLabel(gl.getNodeLabel()))
        {
          String nl   = stripChars(gl.getNodeLabel());
          lpList = lpList + "\"" + nl + "\" ";
        }
      }
      else if (ge instanceof GraphicalNode)
      {
        GraphicalNode gn = (GraphicalNode)ge;

        if(validateLabel(gn.getNodeLabel()))
        {
          String nl   = stripChars(gn.getNodeLabel());
          cList = cList + "\"" + nl + "\" ";
        }
      }
    }

    //Build the string
    String queryString = "";
    // The linking-phrase list is appended after a space, so a selection with only phrases yields a
    // leading space, e.g. " \"eats\" ".
    if(cList != "")
      queryString = cList;

    if(lpList != "")
      queryString = queryString + " " + lpList;

    System.out.println("Search String: " + queryString);

    if(queryString == "" && atLeastOneIsEmpty)
      queryString = "\"\"";

    return queryString;
  }

  /**
   * Rejects labels that are blank after trimming, and the placeholder "????".
   */
  private boolean validateLabel(String label) {
    if(label.trim().length() == 0 || label.equals("????"))
      return false;

    return true;
  }

  /**
   * Builds a bracketed root query. With includePaths, each concept adds "[ ... ]" holding the
   * labels on the first of its shortest paths from the encoder. Otherwise a single group lists the
   * concepts themselves. For example, A and B without paths give "(  [ \"A\" \"B\" ]  )".
   */
  public String getRoots(EnhancedMapEncoder me, Vector concepts, boolean includePaths) {
    String result = "( ";

    if(includePaths) {
      Enumeration e = concepts.elements();
      while(e.hasMoreElements()) {
        Concept c = (Concept)e.nextElement();
        Vector shortestPaths=me.getShortestPaths(c);
        // Only the first shortest path is used; this assumes getShortestPaths returns at least
        // one.
        Vector thePath=(Vector)shortestPaths.get(0);//first shortest path, in a vector
        result = result + " [ ";
        for(Enumeration p = thePath.elements(); p.hasMoreElements();) {
          Concept cn = (Concept)p.nextElement();
          result = result + "\"" + cn.getLabel() + "\" ";
        }
        result = result + "] ";
      }
    } else {
      result = result + " [ ";
      for(Enumeration p = concepts.elements(); p.hasMoreElements();) {
        Concept cn = (Concept)p.nextElement();
        result = result + "\"" + cn.getLabel() + "\" ";
      }
      result = result + "] ";
    }
        result = result + " )";
        return result;
  }

  /**
   * Replaces every character that is not a letter, digit, space or underscore with a space,
   * keeping the length. For example, "C++ rules!" becomes "C   rules ". Delete then insert at the
   * same index leaves i pointing at the new space, so no character is skipped.
   */
  public String stripChars(String str)
  {
    StringBuffer sb   = new StringBuffer(str);
    for (int i=0; i<sb.length(); i++)
      //replace this char by space if it's not legal...
      if (!Character.isLetterOrDigit(sb.charAt(i)) 
          && sb.charAt(i) != ' ' && sb.charAt(i) != '_')
      {
        sb.deleteCharAt(i);
        sb.insert(i, ' ');
      }

    return sb.toString();
  }
  /**
   * Returns a flat list of alternating server names and host names, e.g. [name1, host1, name2,
   * host2]. If fetching the places fails, it returns an empty vector.
   */
  public Vector getServers()
  {
    FolderFetcher folderFetcher   = new FolderFetcher(_core, this);
    Vector serverList   = null;
    try
    {
      serverList = folderFetcher.getPlaces("guest", "guest", null);

    }
    catch (Exception xcp)
    {
      System.out.println("stack trace in IndexerMod::handleIndexRequested");
      xcp.printStackTrace();
      return new Vector();
    }
    PlaceInfo placeInfo;
    System.out.println("Servers :");
    Vector svec = new Vector();
    for (Enumeration en = serverList.elements(); en.hasMoreElements(); )
    {
      placeInfo = (PlaceInfo)en.nextElement();
      ServerInfo si   = placeInfo.getServerInfoRef();
      System.out.println("    " + si.getHostName());
      svec.add(si.getServerName());
      svec.add(si.getHostName());
    }
    return svec;
  }

  /**
   * Seeds a new window from the _xmlMapEncoder and _wsQuery left by the latest processQueryString
   * call, so that call must come first. The window defaults to places and maps with the web
   * unchecked; callers then override the boxes as needed.
   */
  private SearchWnd createSearchWnd(String queryString, String wsType)
  {
    SearchWnd sWnd   = createSearchWnd();
    if (sWnd != null)
    {
      /////////////////////////
      // Encode the cmc map //
      ////////////////////////
      if (_xmlMapEncoder != null){
        // setting cmap encoding to be used by sParams
        sWnd._sp.setEncodedCm(_xmlMapEncoder.getEncodedMap());
      }

      // setting rootwebQuery to be used by sParams
      sWnd._sp.setRootWebQuery(_wsQuery);

      //starting queryString;
      sWnd._sp.setQueryField(queryString);
      sWnd._sp.setWsType(wsType);
      sWnd._rp._placesCheckBox.setSelected(true);
      sWnd._rp._cmapCheckBox.setSelected(true);
      sWnd._rp._webCheckBox.setSelected(false);
    }
    return sWnd;
  }

  /**
   * Returns null when Core cannot create the window; every caller checks for null before using it.
   */
  private SearchWnd createSearchWnd()
  {
    SearchWnd sWnd   = null;
    try
    {
      sWnd = (SearchWnd)_core.createWnd("SearchWnd", false);
    }
    catch (Exception xcp)
    {
      xcp.printStackTrace();
    }
    return sWnd;
  }
}
