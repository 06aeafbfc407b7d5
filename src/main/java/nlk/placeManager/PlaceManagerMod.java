/*
 * Runs the local "My CMaps" server and turns server manager notifications about cmapV3 places into
 * ServerFoundEvt, ServerChangedEvt and ServerRemovedEvt module events. Server events pass through
 * handleServerEvent, which drops nameless servers, may park non-preferred entries until
 * loadAllPlaces, and keeps the helper's directory proxies up to date. The post methods then append
 * events to a per-server-id queue in _eventQueues, and the EventQueueProcessor thread drains those
 * queues through postEvent, which uses _ids to drop duplicate or out-of-order events. The core
 * calls the methods in this order: the constructor starts the queue thread, then initialize,
 * getFromCore (which creates _ids and _delayedEntries and starts the local server), initCompleted,
 * and finally handleResMngrReadyEvt, which registers for callbacks. The remaining public methods
 * read and write place, directory-place, scope, secure-mode and timer settings through
 * ServerManager and CMapSettings.
 */
package nlk.placeManager;

import core.base.BaseEvt;
import core.base.Core;
import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

import nlk.base.Authentication;
import nlk.base.ServerId;
import nlk.basic.BasicMod;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.directory.DirectoryServiceClient;
import nlk.event.folderBrowser.ChangedTabbedViewPaneEvt;
import nlk.event.placeManager.ChangeRootDirectoryEvt;
import nlk.event.placeManager.ChangeRootDirectoryRepEvt;
import nlk.event.placeManager.ScopeChangedEvt;
import nlk.event.placeManager.ServerChangedEvt;
import nlk.event.placeManager.ServerFoundEvt;
import nlk.event.placeManager.ServerRemovedEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.event.profile.AddProfilePanelRepEvt;
import nlk.event.resourceManager.ResMngrReadyEvt;
import nlk.exception.resio.ResioXcp;
import nlk.folderBrowser.FBThumbTable;
import nlk.folderBrowser.FBTree;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.placeManager.gui.DirPlacesProfilePanel;
import nlk.placeManager.gui.PlacesProfilePanel;
import nlk.resio.LocalServer;
import nlk.resourceManager.RootDirDialog;
import nlk.serverManager.ServerEntry;
import nlk.serverManager.ServerEvent;
import nlk.serverManager.ServerListener;
import nlk.serverManager.ServerLocator;
import nlk.serverManager.ServerManager;
import nlk.serverManager.ServerValidator;
import nlk.serverManager.SourceInfo;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

/**
 * This module registers itself as a listener with the Server Manager to get notifications about Servers.
 * It's also responsible for starting the Local Server (My Cmaps).
 */
public class PlaceManagerMod implements
  core.base.Module, nlk.serverManager.ServerListener {

  /**
   * Default status period in milliseconds: 60 * 1000 * 15 = 900,000 ms, which is 15 minutes.
   * getStatusPeriod returns it when the setting is missing, negative or not a number.
   */
  public static final int STATUS_PERIOD = 60 * 1000 * 15;
  /**
   * Default location period: 60 * 1000 * 30 = 1,800,000 ms, which is 30 minutes. getLocationPeriod
   * falls back to it in the same cases.
   */
  public static final int LOCATION_PERIOD = 60 * 1000 * 30;
  /**
   * CMapSettings keys. Their values are stored and read as strings.
   */
  public static final String LOCATION_PERIOD_KEY = "nlk.placeManager.locationPeriod";
  public static final String STATUS_PERIOD_KEY = "nlk.placeManager.statusPeriod";
  public static final String PROXY_SERVER_LOCATOR_ENABLED_KEY = "nlk.placeManager.proxyServerLocatorEnabled";
  /**
   * Any value present other than "true" (case ignored) turns the feature off. A missing key keeps
   * the default set in the constructor.
   */
  public static final String LOAD_ALL_PLACES_ON_DEMAND_KEY = "nlk.placeManager.loadAllPlacesOnDemand";  //true or false

  private ServerManager _sm;
  private I18N _i18N;
  private String _name;
  private String _description;
  private String _version;
  private String _authorEmailAddress;
  private Core _core;
  /**
   * Static handle returned by getPlaceManager. Each construction overwrites it, so it refers to
   * the most recently built instance.
   */
  private static PlaceManagerMod _thisModule;
  private PlaceManagerHelper _helper;
  private CMapSettings _cmapSettings;
  private String _agentInfo;
  /**
   * Maps a server id to a ServerEntry held back while on-demand loading is on. Every read and
   * write synchronizes on the table itself, and loadAllPlaces replays its entries as add events.
   */
  private Hashtable _delayedEntries;
  /**
   * Rebuilt on every successful initLocalServer. getFromCore embeds it in the agent info string.
   */
  private ServerId _localServerId;
  private LocalServer _localServer;

  /**
   * Default constructor; sets module name.
   */
  public PlaceManagerMod() {
    // Assigned first so that getPlaceManager and the handler registered on _thisModule see this
    // instance.
    _thisModule = this;
    _helper = new PlaceManagerHelper();
    initI18N();
    _name = "PlaceManager";
    _description = "This module register itself as a callback to get notifications about Places. " +
      "It's also responsible for starting the Local Server (My Cmaps).";
    _version = "2.0";
    _authorEmailAddress = "author@placemanager.example";
    // Both flags are defaults; getFromCore overrides them from settings when the keys are present.
    _proxyServerLocatorEnabled = true;
    _loadAllPlacesOnDemand = true;
    // _eventQueues must exist before the processor starts, because its run loop synchronizes on
    // and iterates this table.
    _eventQueues = new Hashtable();
    _eventQueueProcessor = new EventQueueProcessor();
    _eventQueueProcessor.start();
  }

  public static final String CMAPV3_SERVICE_TYPE = "cmapV3";
  public static final String INDEXER_SERVICE_TYPE = "indexer";
  public static final String WORDNET_SERVICE_TYPE = "wordnetService";
  public static final String WEBSEARCH_SERVICE_TYPE = "wsServerCXL";

  /**
   * Stores the core for later registration and posting. A null core is rejected at once.
   */
  public void initialize( core.base.Core c ) throws Exception {
    if( c == null ) {
        throw new NullPointerException( "core" );
    }
    _core = c;
  }

  public void registerDSTypes() throws Exception {}

  public void registerPopupTypes() throws Exception {}

  public void addMenus() throws Exception {}

  /**
   * All three handlers run asynchronously off the Swing thread. The tab-change handler is
   * registered only for events from windows named "FolderBrowserWnd".
   */
  public void addEvtHandlers() throws Exception {
    _core.registerForModuleEvt( this, new ChangeRootDirectoryEvt(),
      _thisModule, "handleChangeRootDirectoryEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD );
    _core.registerForModuleEvt( this, new ResMngrReadyEvt(), this,
                                            "handleResMngrReadyEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD );
     _core.registerForWndEvt( this, "FolderBrowserWnd",
                              new ChangedTabbedViewPaneEvt(), this,
                              "handleChangedTabbedViewPaneEvt", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD );
  }

  public void addDSInstances() throws Exception {}

  /**
   * Must run before any server event or queue post arrives, because those paths synchronize on
   * _ids and _delayedEntries, which are created here. ServerManager.init1 runs before the local
   * server starts, and a failure to start the local server is only logged.
   */
  public void getFromCore() throws Exception {
    _ids = new HashSet();
    _delayedEntries = new Hashtable();
    _cmapSettings = ( CMapSettings )_core.getAppSettings();
    if( _cmapSettings == null ) {
        throw new NullPointerException( "CMapSettings" );
    }
    ServerManager.init1( _cmapSettings );
    try {
      initLocalServer();
    } catch( Exception xcp ) {
      System.out.println( _className + "Failed to init local server." );
      xcp.printStackTrace();
    }
    // Agent info has the form "id=<local server id>,ver=<first line of version.txt>". The version
    // part is empty when the resource cannot be read. ServerManager receives this string, and
    // ProxyServerLocator passes it to directory queries.
    _agentInfo = "id=" + _localServerId.toString() + ",ver=" + getVersionString();
    ServerManager.getInstance().setAgentInfo(_agentInfo);
    String proxyServerLocatorEnabledVal = ( String )_cmapSettings.get(
      PROXY_SERVER_LOCATOR_ENABLED_KEY );
    // Example: "TRUE" enables the proxy locator, while "yes" or "1" disables it.
    if( proxyServerLocatorEnabledVal != null ) {
      _proxyServerLocatorEnabled =
        proxyServerLocatorEnabledVal.equalsIgnoreCase( "true" );
    }
    String loadAllPlacesOnDemandVal = ( String ) _cmapSettings.get(
      LOAD_ALL_PLACES_ON_DEMAND_KEY);
    if (loadAllPlacesOnDemandVal != null) {
      _loadAllPlacesOnDemand = loadAllPlacesOnDemandVal.equalsIgnoreCase("true");
    }
  }

  /**
   * Each profile panel event is posted synchronously through an EventSynchronizer that expects one
   * AddProfilePanelRepEvt. A missing or invalid reply is logged, and the loop continues with the
   * next panel. ServerManager.init2 and the helper start only after both panels have been tried.
   * The first panel is placed with the index 0, the second with GridBagConstraints that fill both
   * directions.
   */
  public void initCompleted() {
    // Add the places and directory places panels to the profile
    AddProfilePanelEvt[] panels = {
      new AddProfilePanelEvt(_thisModule,
        new PlacesProfilePanel(_thisModule, _cmapSettings),
        _i18N.getString("placesPanelTitle"), 0),
      new AddProfilePanelEvt(_thisModule,
        new DirPlacesProfilePanel(_thisModule),
        _i18N.getString("dirPlacesPanelTitle"),
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0))
    };
    for (int i = 0; i < panels.length; i++) {
      AddProfilePanelEvt evt = panels[i];
      try {
        EventSynchronizer eventSync = new EventSynchronizer(_core, _thisModule);
        eventSync.addEventToPost(evt);
        eventSync.addExpectedReplyEvent(new AddProfilePanelRepEvt());
        eventSync.setNrExpectedReplies(1);
        eventSync.setTimeout(10);
        eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        // The reply type is checked before the cast. An exception reported by the receiving side
        // in _xcp is only printed and does not stop startup.
        if (eventSync.getReplyEvent() instanceof AddProfilePanelRepEvt) {
          AddProfilePanelRepEvt repEvent = (AddProfilePanelRepEvt)eventSync.getReplyEvent();
          if (repEvent._xcp != null) {
            repEvent._xcp.printStackTrace();
          }
        }
      } catch (InvalidParameterXcp ipXcp) {
        ipXcp.printStackTrace();
      } catch (NoReplyEvtXcp nreXcp) {
        nreXcp.printStackTrace();
      }
    }
    ServerManager.init2();
    _helper.start();
  }

  /**
   * Get a handle to the place manager module
   * @return handle to PlaceManagerMod instance
   */
  public static PlaceManagerMod getPlaceManager () {
    if (_thisModule == null)
      throw new NullPointerException("PlaceManagerMod::_thisModule");
    else
      return _thisModule;
  }

  public String getName() {
    return _name;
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

  public String getAuthorAddress() {
    return _authorEmailAddress;
  }

  /**
   * When the proxy locator is enabled, adds one ProxyServerLocator for each entry in
   * ServerManager.SERVICE_TYPES. The helper receives the manager, and the cmapV3 listener is then
   * registered using the periods read from settings. Until this runs, _sm is null, so methods that
   * use _sm depend on this event having arrived. Any failure here is printed and not rethrown.
   */
  public void handleResMngrReadyEvt(BaseEvt evt) throws Exception {
    try {
      _sm = ServerManager.getInstance();
      if (_proxyServerLocatorEnabled) {
        for (int i = 0; i < ServerManager.SERVICE_TYPES.length; i++) {
          _sm.addServerLocator(ServerManager.SERVICE_TYPES[i],
            new ProxyServerLocator(ServerManager.SERVICE_TYPES[i]));
        }
      }
      _helper.setServerManager(_sm);
      long locationPeriod = getLocationPeriod();
      long statusPeriod = getStatusPeriod();
      registerForCallbacks(locationPeriod, statusPeriod);
    } catch (Exception xcp) {
      xcp.printStackTrace();
    }
  }

  /**
   * Restarts the local server after a root directory change. The reply is posted whether or not a
   * ResioXcp occurs; if one reaches this handler, it is carried in the reply's _exception.
   */
  public void handleChangeRootDirectoryEvt(ChangeRootDirectoryEvt evt) {
    try {
      ChangeRootDirectoryRepEvt repEvt = new ChangeRootDirectoryRepEvt(
        _thisModule);
      try {
        initLocalServer();
      } catch (ResioXcp resioXcp) {
        repEvt._exception = resioXcp;
      }
      _core.postModuleEvt(repEvt);
    } catch (Exception xcp) {
      xcp.printStackTrace();
    }
  }

  /**
   * Releases all parked places through loadAllPlaces when the folder browser shows a tree or
   * thumbnail view whose model is one of getViewModels(3) and is not the MyPlacesTreeModel. Any
   * other component or window is ignored.
   */
  public void handleChangedTabbedViewPaneEvt(ChangedTabbedViewPaneEvt evt) {
      if (evt._coreWnd != null && (evt._coreWnd instanceof FolderBrowserWnd)) {
          FolderBrowserWnd fbWnd = (FolderBrowserWnd)evt._coreWnd;
          Component component = fbWnd.getComponentShowing();
          if (component instanceof FBTree || component instanceof FBThumbTable) {
              DefaultTreeModel model;
              if (component instanceof FBTree) {
                  model = (DefaultTreeModel) ((FBTree) component).getModel();
              } else {
                  model = (DefaultTreeModel) ((FBThumbTable)component).getTreeModel();
              }
              Vector models = fbWnd.getViewModels(3);
              if (models.contains(model) && !(model instanceof FolderBrowserMod.MyPlacesTreeModel)) {
                  loadAllPlaces();
              }
          }
      }
  }

  /**
   * Servers that fail checkIntegrity are ignored for add and replace events, but removals are
   * processed without that check.
   */
  public void handleServerEvent(ServerEvent sEvt) {
    String funcname = "PlaceManagerMod::handleServerEvent: ";
    int type = sEvt._type;
    String detailText = sEvt._serverEntry.getServerInfoRef().getServerName() +
        " (" + sEvt._serverEntry.getServerInfoRef().getServerId() + ") " +
        "isPreferred? " + sEvt._serverEntry.getServerInfoRef().isPreferred() +
        "hideInMyPlaces? " + sEvt._serverEntry.getServerInfoRef().getHideInMyPlaces();

    switch (type) {
      case 1: // added
        if (checkIntegrity(sEvt._serverEntry.getServerInfoRef())) {
          String serverId = sEvt._serverEntry.getServerInfoRef().getServerId();
          // While on-demand loading is on, a server that is neither preferred nor hidden is parked
          // and nothing is posted. Example: preferred=false and hide=false park the entry, while
          // preferred=true or hide=true post it immediately.
          synchronized (_delayedEntries) {
            if (_loadAllPlacesOnDemand &&
                !sEvt._serverEntry.getServerInfoRef().isPreferred() &&
                !sEvt._serverEntry.getServerInfoRef().getHideInMyPlaces()) {
              _delayedEntries.put(serverId, sEvt._serverEntry);
              return;
            }
          }
          // A server found via broadcast that lists the "DirectoryService" service becomes a
          // directory proxy for the helper. addProxy is called once for each matching service
          // name.
          if (_proxyServerLocatorEnabled &&
              sEvt._serverEntry.getSourceInfoRef().isFoundViaBroadcast()) {
            Enumeration e = sEvt._serverEntry.getServerInfoRef().getServices();
            while (e.hasMoreElements()) {
              if (e.nextElement().equals("DirectoryService")) {
                _helper.addProxy(sEvt._serverEntry.getServerInfoRef());
              }
            }
          }
          postServerFound(sEvt._serverEntry.getServerInfoRef());
        }
        break;

      case 2: // replaced
        if (checkIntegrity(sEvt._serverEntry.getServerInfoRef())) {
          String oldServerId = sEvt._oldServerEntry.getServerInfoRef().getServerId();
          String serverId = sEvt._serverEntry.getServerInfoRef().getServerId();
          // If the old entry was parked, the replacement stays internal. The new entry is parked
          // if it is still neither preferred nor hidden; otherwise it is replayed as an add event.
          // The replayed add never parks the entry again, since it is now preferred or hidden. The
          // nested synchronized block in that recursive call re-enters the lock this thread
          // already holds.
          synchronized (_delayedEntries) {
            if (_loadAllPlacesOnDemand &&
                !sEvt._oldServerEntry.getServerInfoRef().isPreferred() &&
                _delayedEntries.containsKey(oldServerId)) {
              _delayedEntries.remove(oldServerId);
              if (!sEvt._serverEntry.getServerInfoRef().isPreferred() &&
                  !sEvt._serverEntry.getServerInfoRef().getHideInMyPlaces()) {
                _delayedEntries.put(serverId, sEvt._serverEntry);
              }
              else {
                handleServerEvent(new ServerEvent(sEvt._serverEntry, 1));
              }
              return;
            }
          }
          // A broadcast-found replacement offering DirectoryService is added as a new proxy only
          // when the old entry was not a proxy. In every other case, the helper is asked to swap
          // the old proxy info for the new.
          if (_proxyServerLocatorEnabled) {
            boolean newProxy = false;
            if (sEvt._serverEntry.getSourceInfoRef().isFoundViaBroadcast() &&
              !_helper.isProxy(sEvt._oldServerEntry.getServerInfoRef())) {
              Enumeration e = sEvt._serverEntry.getServerInfoRef().getServices();
              while (e.hasMoreElements()) {
                if (e.nextElement().equals("DirectoryService")) {
                  _helper.addProxy(sEvt._serverEntry.getServerInfoRef());
                  newProxy = true;
                }
              }
            }
            if (!newProxy) {
              _helper.updateProxy(sEvt._oldServerEntry.getServerInfoRef(),
                sEvt._serverEntry.getServerInfoRef());
            }
          }
          postServerUpdated(sEvt._oldServerEntry.getServerInfoRef(),
            sEvt._serverEntry.getServerInfoRef());
        }
        break;

      case 3: // removed
      {
        String serverId = sEvt._serverEntry.getServerInfoRef().getServerId();
        // A parked server that disappears is simply dropped, because no found event was ever
        // posted for it.
        synchronized (_delayedEntries) {
          if (_loadAllPlacesOnDemand &&
              !sEvt._serverEntry.getServerInfoRef().isPreferred() &&
              _delayedEntries.containsKey(serverId)) {
              _delayedEntries.remove(serverId);
            return;
          }
        }
        // Any proxy backed by a DirectoryService of this server is removed before its
        // ServerRemovedEvt is queued.
        if (_proxyServerLocatorEnabled) {
          Enumeration e = sEvt._serverEntry.getServerInfoRef().getServices();
          while (e.hasMoreElements()) {
            if (e.nextElement().equals("DirectoryService")) {
              _helper.removeProxy(sEvt._serverEntry.getServerInfoRef());
            }
          }
        }
        postServerRemoved(sEvt._serverEntry.getServerInfoRef());
      }
    }
  }

  public boolean isPublicVersion() {
    return ServerManager.isPublicVersion();
  }

  public void initLocalServer() throws ResioXcp {
    String funcname = "PlaceManagerMod::initLocalServer: ";
    while (true) {
      try {
        if (_localServer != null) {
          _localServer.shutdown();
          _localServer = null;
        }
        _localServer = new LocalServer(_cmapSettings);
        int portNumber = _localServer.getPort();
        System.out.println(funcname + "LocalServer started on port: " +
          portNumber);
        _localServerId = new ServerId(_localServer.getServerId().toString());
        ServerInfo localServerInfo = new ServerInfo("My CMaps", "My CMaps",
          "localhost", "127.0.0.1", portNumber, _localServerId.toString(),
          _localServer.getNamesOfAllServices(),
          CMAPV3_SERVICE_TYPE);
        localServerInfo.setAuthenticationModes(
          Authentication.AUTHENTICATION_STANDARD_STR);
        ServerList.getServerList()
          .setLocalServerInfo(new ServerId(localServerInfo.getServerId()),
          localServerInfo);
        _localServer.startProjectManager();
        break;
      } catch (ResioXcp xcp) {
        // code 50: retry; otherwise ask the user for a new root directory
        if (xcp.getCode() == ResioXcp.SERVER_BUSY) {
          xcp.printStackTrace();
        } else {
          RootDirDialog dlg = new RootDirDialog(_thisModule, _cmapSettings,
            BasicMod.getActiveCoreWnd());
          dlg.centerOnScreen();
          dlg.showDlg();
        }
      }
    }
  }

  /**
   * Runs at most once. The flag is cleared before the replay so that handleServerEvent posts each
   * replayed add instead of parking it back into the table being enumerated. The table is cleared
   * only after every entry has been replayed.
   */
  public void loadAllPlaces() {
    synchronized (_delayedEntries) {
      if (_loadAllPlacesOnDemand) {
        _loadAllPlacesOnDemand = false;
        Enumeration e = _delayedEntries.elements();
        while (e.hasMoreElements()) {
          ServerEntry se = (ServerEntry)e.nextElement();
          handleServerEvent(new ServerEvent(se, 1));
        }
        _delayedEntries.clear();
      }
    }
  }

  /**
   * Depends on _sm, which handleResMngrReadyEvt assigns.
   */
  public void refresh() {
    _sm.refreshAll();
  }

  /**
   * Registers this module only for the cmapV3 service type. setTimerPeriods calls this again with
   * new periods whenever a period changes.
   */
  protected void registerForCallbacks(long locationPeriod, long statusPeriod) {
    _sm.addServerListener(CMAPV3_SERVICE_TYPE, this, locationPeriod,
                                 statusPeriod);
  }

  public I18N getI18N() {
    return _i18N;
  }

  public Core getCore() {
    return _core;
  }

  /**
   * Scans the cached entries of every service type (null argument) and keeps only user-added ones,
   * each wrapped as PlaceInfo with the flag true.
   */
  public Vector getPlaceInfoList() {
    Vector list = new Vector();
    Enumeration e = _sm.getCachedListOfServerEntries(null);
    while(e.hasMoreElements()) {
      ServerEntry se = (ServerEntry)e.nextElement();
      if (se.getSourceInfoRef().isFoundViaUserAdded()) {
        list.add(new PlaceInfo(se.getServerInfoRef(), true));
      }
    }
    return list;
  }

  /**
   * Tries the connection modes "normal", "pki" and "ssl" in that order and stops at the first mode
   * whose check returns a ServerInfo. Example: if "normal" fails and "pki" replies, "ssl" is never
   * tried. A server that replies but lacks secure support while secure mode is on yields
   * INVALID_CONN_MODE. The reply, or null, is kept for getLastCheckedServerInfo.
   */
  public int checkPlace( PlaceInfo pi ) {
    ServerInfo sinfo = pi.getServerInfo();

    Vector connModes = new Vector( 2 );
    connModes.add( "normal" );
    connModes.add( "pki" );
    connModes.add( "ssl" );

    ServerInfo newsinfo = null;
    boolean replied = false;
    for( int i = 0; i < connModes.size() && !replied; i++ ) {
      String connMode = ( String )connModes.get( i );
      newsinfo = ServerValidator.checkServer( sinfo, connMode );
      replied = newsinfo != null;
    }
    _lastCheckedSinfo = newsinfo;

    if( !replied ) {
      return PLACE_IS_UNREACHABLE;
    }

    if( !checkConnMode( newsinfo ) ) {
        return INVALID_CONN_MODE;
    }

    return PLACE_IS_OK;
  }

    /**
     * One-shot read. The stored value is cleared, so a second call returns null until checkPlace
     * runs again.
     */
    public ServerInfo getLastCheckedServerInfo() {
        ServerInfo sinfo = _lastCheckedSinfo;
        _lastCheckedSinfo = null;
        return sinfo;
    }

    /**
     * Returns true when any token of the server's "scope" attribute appears in the module's scope
     * list. Tokens are separated by commas or spaces. Example: a server scope of "a, b" and a
     * module scope of "b c" gives true. A server without the attribute has an empty list and
     * always gives false.
     */
    public boolean checkScope( ServerInfo sinfo ) {
        String scope = null;
        Hashtable attrs = sinfo.getAttributes();
        if( attrs != null && attrs.containsKey( "scope" ) ) {
            scope = ( String )attrs.get( "scope" );
        }

        Vector scopeList = stringListToVector( scope );
        Vector moduleScopeList = stringListToVector( getScope() );

        boolean found = false;
        for( int i = 0; ( i < scopeList.size() ) && ( !found ); i++ ) {
            if( moduleScopeList.contains( scopeList.get( i ) ) ) {
                found = true;
            }
        }

        return found;
    }

    /**
     * With secure mode off, every server passes.
     */
    public boolean checkConnMode( ServerInfo sinfo ) {
        if( getSecureMode() ) {
            return sinfo.secureModeSupported();
        } else {
            return true;
        }
    }

  /**
   * Computes a difference by removing from newList every entry that equals one in the current
   * list. This mutates the caller's vector. Afterwards oldList holds the places that were dropped
   * and newList holds the places that were added. Only private places are removed from or added to
   * the server manager; non-private ones are left alone.
   */
  public void updatePlaceInfoList(Vector newList) {
    Vector oldList = getPlaceInfoList();
    Iterator it = newList.iterator();
    while (it.hasNext()) {
      PlaceInfo pi = (PlaceInfo)it.next();
      if (oldList.remove(pi)) {
        it.remove();
      }
    }
    Enumeration e = oldList.elements();
    while (e.hasMoreElements()) {
      PlaceInfo pi = (PlaceInfo)e.nextElement();
      if (pi.isPrivate()) {
        removePrivServer(pi);
      }
    }
    Enumeration newElements = newList.elements();
    while (newElements.hasMoreElements()) {
      PlaceInfo pi = (PlaceInfo)newElements.nextElement();
      if (pi.isPrivate()) {
        addPrivServer(pi);
      }
    }
  }

  /**
   * Acts on the first cached cmapV3 entry with this id. An unknown id is only logged.
   */
  public void setPreferred(String serverId, boolean isPreferred) {
    boolean found = false;
    Enumeration e = _sm.getCachedListOfServerEntries(CMAPV3_SERVICE_TYPE);
    while (e.hasMoreElements() && !found) {
      ServerEntry se = (ServerEntry)e.nextElement();
      if (se.getServerInfoRef().getServerId().equals(serverId)) {
        _sm.setPreferred(CMAPV3_SERVICE_TYPE, se, isPreferred);
        found = true;
      }
    }
    if (!found) {
      System.out.println("PlaceManagerMod::setPreferred: Server not found, id = " + serverId);
    }
  }

  public void setHideInMyPlaces( String serverId, boolean hide ) {
    boolean found = false;
    Enumeration e = _sm.getCachedListOfServerEntries(CMAPV3_SERVICE_TYPE);
    while (e.hasMoreElements() && !found) {
      ServerEntry se = (ServerEntry)e.nextElement();
      if ( se.getServerInfoRef().getServerId().equals( serverId ) ) {
        _sm.setHideInMyPlaces( CMAPV3_SERVICE_TYPE, se, hide );
        found = true;
      }
    }
    if (!found) {
      System.out.println("PlaceManagerMod::setHideInMyPlaces: Server not found, id = " + serverId);
    }
  }

    /**
     * Posts a ScopeChangedEvt only when the scope list actually changes. The current scope from
     * the server manager must not be null, because equals is called on it.
     */
    public void setScope( String scope ) {
        String oldScope = _sm.getScopeList();
        if( !oldScope.equals( scope ) ) {
            _sm.setScopeList( scope );
            try {
                ScopeChangedEvt scEvt = new ScopeChangedEvt( this, oldScope, scope );
                _core.postModuleEvt( scEvt );
            } catch( Exception xcp ) {
                xcp.printStackTrace();
            }
        }
    }

    public String getScope() {
        return _sm.getScopeList();
    }

    public String getDefaultScope() {
        return _sm.getDefaultScopeList();
    }

  /**
   * Compares the old and new lists position by position, so reordering counts as a change.
   * Example: old [a, b] and new [b, a] trigger an update. When something changed, the helper
   * receives the toString form of each entry.
   */
  public void setDirPlacesInfoList(Vector newList) {
    boolean update = false;
    Vector oldList = getDirPlacesInfoList();
    if (oldList.size() == newList.size()) {
      for (int i = 0; i < oldList.size(); i++) {
        if (!newList.get(i).equals(oldList.get(i))) {
          update = true;
          break;
        }
      }
    }
    else {
      update = true;
    }
    if (update) {
      Vector dops = new Vector();
      Enumeration e = newList.elements();
      while (e.hasMoreElements()) {
        DirPlacesInfo dpi = (DirPlacesInfo)e.nextElement();
        dops.add(dpi.toString());
      }
      _helper.setDirectories(dops);
    }
  }

  public Vector getDirPlacesInfoList() {
    String dopList = _sm.getDSList();
    return getDirPlacesInfoList(dopList);
  }

  /**
   * Joins entries with commas and no trailing separator. Example: two entries become "x,y", and an
   * empty list stores "".
   */
  public void setNonEnabledDirPlacesInfoList(Vector newList) {
    StringBuffer sbuf = new StringBuffer();
    Enumeration e = newList.elements();
    while (e.hasMoreElements()) {
      DirPlacesInfo dpi = (DirPlacesInfo)e.nextElement();
      sbuf.append(dpi.toString());
      if (e.hasMoreElements()) {
        sbuf.append(",");
      }
    }
    _sm.setNonEnabledDoPs(sbuf.toString());
  }

  public Vector getNonEnabledDirPlacesInfoList() {
    String dopList = _sm.getNonEnabledDoPs();
    return getDirPlacesInfoList(dopList);
  }

  public Vector getDefaultDirPlacesInfoList() {
    String defList = _sm.getDefaultDSList();
    return getDirPlacesInfoList(defList);
  }

  /**
   * Parses entries separated by commas or spaces, each of the form host[:port[:webPort]]. A
   * missing or zero port becomes DEFAULT_DIR_PLACES_PORT, and a missing or zero web port becomes
   * 80. Example: "h1:5000, h2" gives (h1, 5000, 80) and (h2, 4748, 80). An entry with a
   * non-numeric port is printed and skipped while the rest are still parsed.
   */
  protected Vector getDirPlacesInfoList(String list) {
    StringTokenizer stok = new StringTokenizer(list, ", ");
    Vector v = new Vector(stok.countTokens());
    while (stok.hasMoreTokens()) {
      try {
        String dopEntry = stok.nextToken();
        StringTokenizer stok2 = new StringTokenizer(dopEntry, ":");
        String inetHostName = stok2.nextToken();
        int port = 0;
        int webServerPort = 0;
        if (stok2.hasMoreTokens()) {
          port = Integer.parseInt(stok2.nextToken());
          if (stok2.hasMoreTokens()) {
            webServerPort = Integer.parseInt(stok2.nextToken());
          }
        }
        if (port == 0) {
          port = DEFAULT_DIR_PLACES_PORT;
        }
        if (webServerPort == 0) {
          webServerPort = 80;
        }
        DirPlacesInfo dpi = new DirPlacesInfo(inetHostName, port, webServerPort);
        v.add(dpi);
      } catch(Exception xcp) {
        xcp.printStackTrace();
      }
    }
    return v;
  }

  /**
   * Each period is stored only when it differs from the currently effective value. Callbacks are
   * re-registered once if either period changed. Nothing happens before the settings are loaded.
   */
  public void setTimerPeriods(long locationPeriod, long statusPeriod) {
    if (_cmapSettings != null) {
      boolean registerAgain = false;
      if (locationPeriod != getLocationPeriod()) {
        _cmapSettings.put(LOCATION_PERIOD_KEY, String.valueOf(locationPeriod));
        registerAgain = true;
      }
      if (statusPeriod != getStatusPeriod()) {
        _cmapSettings.put(STATUS_PERIOD_KEY, String.valueOf(statusPeriod));
        registerAgain = true;
      }
      if (registerAgain) {
        registerForCallbacks(locationPeriod, statusPeriod);
      }
    }
  }

  /**
   * Example: a missing value or "-5" gives 1,800,000. "abc" logs a message and gives 1,800,000.
   * "0" is accepted and returned as 0.
   */
  public int getLocationPeriod() {
    if (_cmapSettings != null) {
      String value = null;
      int locationPeriod = -1;
      try {
        value = ( String )_cmapSettings.get( LOCATION_PERIOD_KEY );
        if( value != null ) {
          locationPeriod = Integer.parseInt( value );
        }
        if (locationPeriod < 0) {
          return LOCATION_PERIOD;
        }
        return locationPeriod;
      } catch (NumberFormatException nfe) {
        System.out.println(value + " is an invalid value for " + LOCATION_PERIOD_KEY);
        return LOCATION_PERIOD;
      }
    } else {
      return LOCATION_PERIOD;
    }
  }

    public boolean getSecureMode() {
	return( _sm.getSecureMode() );
    }

  public void setSecureMode(boolean secureMode) {
    _sm.setSecureMode( secureMode );
  }

  public boolean isOffline() {
      return _sm.isOffline();
  }

  public void setOfflineMode( boolean b ) {
      _sm.setOfflineMode(b);
  }


  /**
   * Uses the same fallback rules as getLocationPeriod, with STATUS_PERIOD_KEY and a default of
   * 900,000 ms.
   */
  public int getStatusPeriod() {
    if (_cmapSettings != null) {
      String value = null;
      int statusPeriod = -1;
      try {
        value = ( String )_cmapSettings.get( STATUS_PERIOD_KEY );
        if( value != null ) {
          statusPeriod = Integer.parseInt( value );
        }
        if (statusPeriod < 0) {
          return STATUS_PERIOD;
        }
        return statusPeriod;
      } catch (NumberFormatException nfe) {
        System.out.println(value + " is an invalid value for " + STATUS_PERIOD_KEY);
        return STATUS_PERIOD;
      }
    } else {
      return STATUS_PERIOD;
    }
  }

  /**
   * Truncates toward zero. Example: 90,000 ms is 1.5 minutes and returns 1.
   */
  public static int millisToMinutes(int millis) {
    return (int)(((float)millis/1000)/60.0f);
  }

  public static int minutesToMillis(int minutes) {
    return minutes * 60 * 1000;
  }

  private void removePrivServer( PlaceInfo pi ) {
    _sm.removeServer( pi.getServerInfo() );
  }

  /**
   * Copies the place's preferred flag onto its ServerInfo before handing it to the server manager.
   */
  private void addPrivServer(PlaceInfo pi) {
    ServerInfo sinfo = pi.getServerInfo();
    sinfo.setPreferred( pi.isPreferred() );
    _sm.addServer( sinfo );
  }

  /**
   * Only an empty server name is rejected. A null name passes, because "".equals(null) is false.
   */
  private boolean checkIntegrity(ServerInfo si) {
    if ("".equals(si.getServerName())) {
      System.out.println("PlaceManagerMod::checkIntegrity: " + si.getKey() + " has no name.");
      return false;
    }
    return true;
  }

  /**
   * Keeps one event queue per server id. An unseen id gets a new queue holding this event. For an
   * existing queue, the event is added only if the queue is marked invalid, meaning a removal is
   * pending, and the queue is then revalidated so it is not discarded once drained. A found event
   * for a server whose queue is still valid is dropped. The processor is notified after the table
   * lock is released.
   */
  private void postServerFound(ServerInfo serverInfo) {
    ServerFoundEvt evt = new ServerFoundEvt(_thisModule, "cmapV3", "",
      serverInfo);
    String sid = serverInfo.getServerId();
    boolean notify = false;
    synchronized (_eventQueues) {
      ArrayList evtQueue = (ArrayList) _eventQueues.get(sid);
      if (evtQueue == null) {
        evtQueue = new ArrayList();
        _eventQueues.put(sid, evtQueue);
        evtQueue.add(evt);
        notify = true;
      }
      else {
        if (!_eventQueueProcessor.isQueueValid(sid)) {
          _eventQueueProcessor.setQueueValid(sid, true);
          evtQueue.add(evt);
          notify = true;
        }
      }
    }
    if (notify) {
      synchronized(_eventQueueProcessor) {
        _eventQueueProcessor.notify();
      }
    }
  }

  /**
   * Discards any pending events for the server so that the removal is the only one left. The queue
   * is marked invalid so that the processor deletes it after posting the removal. A server that
   * never had a queue produces no event.
   */
  private void postServerRemoved(ServerInfo serverInfo) {
    ServerRemovedEvt evt = new ServerRemovedEvt(_thisModule, "cmapV3", "",
      serverInfo);
    boolean notify = false;
    synchronized (_eventQueues) {
      ArrayList evtQueue = (ArrayList) _eventQueues.get(serverInfo.
        getServerId());
      if (evtQueue != null) {
        evtQueue.clear();
        evtQueue.add(evt);
        _eventQueueProcessor.invalidateQueue(serverInfo.getServerId());
        notify = true;
      }
    }
    if (notify) {
      synchronized (_eventQueueProcessor) {
        _eventQueueProcessor.notify();
      }
    }
  }

  /**
   * When the queue is moved to the new id and the old id was marked invalid, the invalid mark
   * moves from the old id to the new one. The pending removal state therefore follows the queue.
   */
  private void postServerUpdated(ServerInfo oldServerInfo,
    ServerInfo newServerInfo) {
    ServerChangedEvt evt = new ServerChangedEvt(_thisModule, "cmapV3", "",
      oldServerInfo, newServerInfo);
    boolean notify = false;
    synchronized (_eventQueues) {
      ArrayList evtQueue = (ArrayList) _eventQueues.get(newServerInfo.
        getServerId());
      if (evtQueue == null) {
        // The server id changed, so the queue kept under the old id now serves the new id.
        evtQueue = (ArrayList) _eventQueues.remove(oldServerInfo.getServerId());
        if (evtQueue != null) {
          _eventQueues.put(newServerInfo.getServerId(), evtQueue);
          if (!_eventQueueProcessor.isQueueValid(oldServerInfo.getServerId())) {
            _eventQueueProcessor.setQueueValid(oldServerInfo.getServerId(), true);
            _eventQueueProcessor.invalidateQueue(newServerInfo.getServerId());
          }
        }
      }
      // Updates for a server that never had a found event under its old or new id have no queue
      // and are silently dropped.
      if (evtQueue != null) {
        evtQueue.add(evt);
        notify = true;
      }
    }
    if (notify) {
      synchronized (_eventQueueProcessor) {
        _eventQueueProcessor.notify();
      }
    }
  }

  /**
   * _ids holds the servers with a posted found event and no later removal. A found event posts
   * only for an id not in _ids. A changed event posts only if the old id was present, and then
   * swaps in the new id. A removal posts only if the id was present. Example: after found A and
   * changed A->B, a removal for A is dropped.
   */
  private void postEvent(ModuleEvt modEvt) throws EvtHandlersFailedXcp {
      try {
        if (modEvt instanceof ServerFoundEvt) {
          ServerFoundEvt sfEvt = (ServerFoundEvt)modEvt;
          String sid = sfEvt._serverInfo.getServerId();
          synchronized (_ids) {
            if (!_ids.contains(sid)) {
              _ids.add(sid);
              _core.postModuleEvt(sfEvt);
            }
          }
        }
        else if (modEvt instanceof ServerChangedEvt) {
          ServerChangedEvt scEvt = (ServerChangedEvt)modEvt;
          String sid = scEvt._newServerInfo.getServerId();
          synchronized (_ids) {
            if (_ids.remove(scEvt._oldServerInfo.getServerId())) {
              _ids.add(sid);
              _core.postModuleEvt(scEvt);
            }
          }
        }
        else if (modEvt instanceof ServerRemovedEvt) {
          ServerRemovedEvt srEvt = (ServerRemovedEvt)modEvt;
          String sid = srEvt._serverInfo.getServerId();
          synchronized (_ids) {
            if (_ids.remove(sid)) {
              _core.postModuleEvt(srEvt);
            }
          }
        }
      } catch(InvalidParameterXcp ipXcp) {
        ipXcp.printStackTrace();
      }
    }

  /**
   * Loads the message bundle only once, even if this is called again.
   */
  private void initI18N() {
    if (_i18N == null) {
       _i18N = new I18N("nlk.placeManager.encodings.PlaceManagerMod");
    }
  }

  /**
   * A null list gives an empty vector. Tokens are split on commas and spaces.
   */
  private Vector stringListToVector(String list) {
    Vector v = new Vector();
    if (list != null) {
        StringTokenizer stoken = new StringTokenizer(list, ", ");
        while (stoken.hasMoreTokens()) {
            v.add(stoken.nextToken());
        }
    }
    return v;
  }

  /**
   * Returns the trimmed first line of nlk/util/version.txt from the class path. Returns "" when
   * the resource is missing, empty or unreadable. The stream is closed in the finally block in
   * every case.
   */
  private String getVersionString() {
    ClassLoader classLoader = PlaceManagerMod.class.getClassLoader();
    InputStream in = null;
    try {
      in = classLoader.getResourceAsStream("nlk/util/version.txt");
      if (in != null) {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String version = br.readLine();
        if (version != null) {
          return version.trim();
        }
      }
      return "";
    } catch (Exception xcp) {
      System.out.println("Error getting version: " + xcp.getMessage());
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioXcp) {
          ioXcp.printStackTrace();
        }
      }
    }
    return "";
  }

  /**
   * Saves the server manager cache only if handleResMngrReadyEvt has already obtained the manager.
   */
  public void preliminaryCleanup() throws Exception {
    if( _sm != null ) {
      _sm.saveCache();
    }
  }

	public void finalCleanup() {}

  /**
   * Result codes returned by checkPlace.
   */
  public static final int PLACE_IS_OK = 0;
  public static final int PLACE_IS_UNREACHABLE = 1;
  public static final int INVALID_CONN_MODE = 2;
  public static final int INVALID_SCOPE = 3;

  /**
   * Port used for a directory place entry whose port is missing or 0.
   */
  public static final int DEFAULT_DIR_PLACES_PORT = 4748;
  public static final boolean DEBUG = false;

  private String _className = "PlaceManagerMod";
  /**
   * Maps a server id to an ArrayList of pending ModuleEvts. Producers and the processor both
   * synchronize on this table.
   */
  private Hashtable _eventQueues;
  private EventQueueProcessor _eventQueueProcessor;
  private ServerInfo _lastCheckedSinfo;
  private boolean _proxyServerLocatorEnabled;
  private boolean _loadAllPlacesOnDemand;
  /**
   * Ids of servers whose found event has been posted. postEvent synchronizes on this set, and
   * getFromCore creates it.
   */
  private HashSet _ids;

  /**
   * Processes the server event queues on a daemon thread, posting one event
   * per queue at a time.
   */
  class EventQueueProcessor extends Thread {
    public EventQueueProcessor() {
      super("PlaceManager-EventQueueProcessor");
      setDaemon(true);
    }

    /**
     * Each pass takes at most one event from the head of every queue, so a server with many
     * updates delays the others by at most one event per pass. The processor holds its own monitor
     * from the scan until wait. Because producers call notify under that same monitor, a notify
     * sent after the scan waits until wait releases it, and no wake-up is lost.
     */
    public void run() {
      ArrayList evts = new ArrayList();
      while(true) {
        synchronized(this) {
          synchronized(_eventQueues) {
            Iterator keys = _eventQueues.keySet().iterator();
            while(keys.hasNext()) {
              String qid = (String) keys.next();
              ArrayList eventQueue = (ArrayList) _eventQueues.get(qid);
              if (!eventQueue.isEmpty()) {
                evts.add(eventQueue.remove(0));
                if (eventQueue.isEmpty()) {
                  // A drained queue is deleted from the table only if it was marked invalid.
                  // Removing the key from _invalidQueues also clears that mark for any later queue
                  // with the same id.
                  if (_invalidQueues.remove(qid) != null) {
                    keys.remove();
                  }
                }
              }
            }
          }
          if (evts.isEmpty()) {
            try {
              wait();
            } catch (InterruptedException ie) {
              ie.printStackTrace();
            }
            continue;
          }
        }
      // Events are posted after both locks are released, so producers can keep queuing while
      // module handlers run.
      Iterator it = evts.iterator();
        while (it.hasNext()) {
          ModuleEvt moduleEvt = (ModuleEvt) it.next();
          try {
            postEvent(moduleEvt);
          }
          catch (EvtHandlersFailedXcp eXcp) {
            Vector v = eXcp.getXcps();
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
              Exception ex = (Exception)e.nextElement();
              ex.printStackTrace();
            }
          }
          // Each event is removed once handled, so the list is empty again at the start of the
          // next pass.
          it.remove();
        }
      }
    }

    /**
     * Marks the queue as being invalid. When there are no more events
     * invalid queues will be automatically removed.
     *
     * @param qid Queue id.
     */
    public void invalidateQueue(String qid) {
      setQueueValid(qid, false);
    }

    /**
     * Checks whether a queue is valid.
     *
     * @param qid Queue id.
     * @return boolean
     */
    public boolean isQueueValid(String qid) {
      return !_invalidQueues.contains(qid);
    }

    /**
     * Validates or invalidates a queue.
     *
     * @param qid Queue id.
     * @param valid boolean
     */
    public void setQueueValid(String qid, boolean valid) {
      if (valid) {
        _invalidQueues.remove(qid);
      }
      else {
        _invalidQueues.put(qid, qid);
      }
    }

    /**
     * Maps a queue id to itself. Presence of a key marks the queue invalid. The table is read and
     * written from both the event thread and the queue thread.
     */
    private Hashtable _invalidQueues = new Hashtable();
  }

  /**
   * Asks the helper's current proxy, through DirectoryServiceClient, for servers of this locator's
   * service type, passing the agent info. Each returned server is wrapped as an entry marked as
   * found via directory places. With no proxy or no reply, the enumeration is empty.
   */
  class ProxyServerLocator extends nlk.serverManager.ServerLocator {
    public ProxyServerLocator(String serviceType) {
      super(serviceType);
    }

    public Enumeration findServers() {
      String methodName = "ProxyServerLocator::findServers: ";
      Vector v = new Vector();
      Vector servers = null;
      ServerInfo proxy = _helper.getProxy();
      synchronized (this) {
        if (proxy != null) {
          System.out.println(methodName + "Contacting proxy: " +
              proxy.getServerName());
          servers = DirectoryServiceClient.getListOfServers(proxy,
              _serviceType, null, _agentInfo);
        }
      }
      if (servers != null) {
        System.out.println(methodName + proxy.getServerName() + " returned " +
          servers.size() +
          " server(s) of type '" + _serviceType + "'");
        Enumeration s = servers.elements();
        while(s.hasMoreElements()) {
          ServerInfo serverInfo = (ServerInfo)s.nextElement();
          SourceInfo sourceInfo = new SourceInfo();
          sourceInfo.setFoundViaDirPlaces(true);
          v.add(new ServerEntry(serverInfo, sourceInfo));
        }
      }
      return v.elements();
    }

    public void cancel() {}
  }
}
