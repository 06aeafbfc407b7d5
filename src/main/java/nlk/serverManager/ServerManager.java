package nlk.serverManager;

import edu.cyverix.io.RequestListener;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.utils.AppSettings;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.util.TaskManager;

import us.quadenia.slp.ServiceLocationManager;
import us.quadenia.slp.ua.Locator;
import us.quadenia.slp.util.ServiceLocator;
import us.quadenia.util.ThreadPool;

public class ServerManager implements CacheListener, RequestListener {
    
    //
    // Constants
    //

    public static final long CACHE_LIFETIME = 172800000; // 48 hours
    /**
     * Cache tasks start CACHE_TASK_DELAY after registration and repeat every CACHE_TASK_PERIOD.
     */
    public static final long CACHE_TASK_PERIOD = 15 * 60 * 1000; // 15 minutes
    public static final long CACHE_TASK_DELAY = 5 * 60 * 1000; // 5 minutes
    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case.
     */
    public static final boolean DEBUG = Boolean.getBoolean("nlk.serverManager.debug");
    private static final int INTERNAL_VERSION = 1;
    private static final int PUBLIC_VERSION = 2;
    private static final int COMMERCIAL_VERSION = 3;
    /**
     * Compile-time choice: exactly one of the isXxxVersion methods returns true.
     */
    private static final int BUILD_VERSION = PUBLIC_VERSION;
    private static final int MAX_INITIAL_SIZE = 2;
    private static final int MAX_THREAD_IDLE_TIME = 1000;
    public static final String CMAPV3_SERVICE_TYPE = "cmapV3";
    public static final String INDEXER_SERVICE_TYPE = "indexer";
    public static final String WORDNET_SERVICE_TYPE = "wordnetService";
    public static final String WEBSEARCH_SERVICE_TYPE = "wsServerCXL";
    /**
     * The constructor gives each of these types a DefaultServerLocator and an agent-info vector.
     */
    public static final String[] SERVICE_TYPES = {
        CMAPV3_SERVICE_TYPE,
        INDEXER_SERVICE_TYPE,
        WORDNET_SERVICE_TYPE,
        WEBSEARCH_SERVICE_TYPE
    };      
    
    // Determines whether to show "Trying..." as server status or not
    protected static final boolean SHOW_TRYING_STATUS_ON_PING_TASK = true;
    
    // This is like the default list, but with it, the SM can always add/modify the list
    protected static final boolean PREFERRED_LIST_MODE = true;
    protected static final boolean EXPIRE_CACHE_ENTRIES = true;
    
    //
    // Class methods
    //
    
    public static void init(AppSettings settings) {
        init1(settings);
        init2();
    }
    
    /**
     * Only the first call stores settings. Later calls return without replacing them.
     */
    public static void init1(AppSettings settings) {
        if (_inited) {
            log("ServerManager is already initialized (stage 1).");
            return;
        } else {
	        _inited = true;
	    }
        if (settings == null) {
            throw new NullPointerException("settings");
        }
        _settings = settings;
        log("Init stage 1: completed.");
    }
    
    /**
     * Stage 2 replays registrations that addServerListener queued before it ran. _inited2 is set
     * before the replay, so the replayed calls register for real instead of being queued again.
     */
    public static void init2() {
        if (_inited2) {
            log("ServerManager is already initialized (stage 2).");
        } else {
        	_inited2 = true;
        }
        // A non-empty queue means getInstance already ran, because only the instance method
        // addServerListener adds entries. So _serverManager is non-null here.
        if (_delayedRegs.size() > 0) {
            log("Init stage 2: registering listeners...");
            Enumeration e = _delayedRegs.elements();
            while (e.hasMoreElements()) {
                ServerRegInfo sri = (ServerRegInfo)e.nextElement();
                _serverManager.addServerListener(
                    sri.serviceType(), sri.serverListener(),
                    sri.locationPeriod(), sri.statusPeriod());
            }
            _delayedRegs.clear();
        } else {
            log("Init stage 2: no pending registrations.");
        }
        log("Init stage 2: completed.");
    }
    
    /**
     * Only stage 1 is required. The instance is built lazily from the stored settings.
     */
    public static synchronized ServerManager getInstance() throws Exception {
       if (!_inited) {
            throw new Exception("ServerManager hasn't been initialized. Call init() first.");
        }
        
        if (_serverManager == null) {
            _serverManager = new ServerManager();
        }
        return _serverManager;
    }
    
    /**
     * Reports stage 2, not stage 1.
     */
    public static synchronized boolean isInited() {
        return _inited2;	
    }
    
    /** The version being built is marked by a constant.
     *  This method returns whether the current version is a public version. 
     */
    public static boolean isPublicVersion() {
        return BUILD_VERSION == PUBLIC_VERSION;
    }
    
    /** The version being built is marked by a constant.
     *  This method returns whether the current version is a commercial version. 
     */    
    public static boolean isCommercialVersion() {
        return BUILD_VERSION == COMMERCIAL_VERSION;
    }

    /** The version being built is marked by a constant.
     *  This method returns whether the current version is an internal version. 
     */        
    public static boolean isInternalVersion() {
        return BUILD_VERSION == INTERNAL_VERSION;
    }

    //
    // Public methods
    //
    
    public void setAgentInfo(String agentInfo) {
        _smConfig.setAgentInfo(agentInfo);
    }
    
    /**
     * Agent infos are kept only for types with a vector, which the constructor creates for
     * SERVICE_TYPES. A null type, another type or a duplicate value is silently dropped.
     */
    public void addClientAgentInfo(String serviceType, String agentInfo)
    {
    	if(serviceType!=null)
    	{
    		synchronized (_agentInfos)
			{
    			Vector v =(Vector)_agentInfos.get(serviceType);
    			
    			if (v != null)
    			{   
    				if (!v.contains(agentInfo))
    				{	
    					v.add(agentInfo);
    				}
    			}
			}
    	}
    }
    
    /**
     * Copies, then empties the stored vector under the same lock, so each value is handed out
     * once. It never returns null.
     */
    public Vector getAndResetClientAgentInfos(String serviceType)
    {
    	Vector v = new Vector();
    	
    	if(serviceType!=null)
    	{
    		if(serviceType!=null)
        	{
    			synchronized (_agentInfos)
    			{
    				Vector ais  = (Vector)_agentInfos.get(serviceType);
    				
    				if(ais!=null)
    				{
    					v.addAll(ais); // don't put in the vector itself
    					ais.clear();   // clear the old agentInfo entries
    				}	
				}
        	}	
    	}
    	
    	return v;
    }
    
    public void setLocationEnabled(boolean b) {
    	_locationEnabled = b;
	}

    public boolean isLocationEnabled() {
    	return _locationEnabled;
	}

    /**
     * Returns the live ServerInfo objects, so changes to them affect the stored entries.
     * getCachedListOfServerEntries returns copies.
     */
    public Enumeration getCachedListOfServers(String serviceType) {
        Vector serverInfos = new Vector();
        Enumeration e = getServerEntries(serviceType);
        while (e.hasMoreElements()) {
            ServerEntry se = (ServerEntry) e.nextElement();
            serverInfos.add(se.getServerInfoRef());
        }
        return serverInfos.elements();
    }
    
    public Enumeration getCachedListOfServerEntries(String serviceType) {
        Vector v = new Vector();
        Enumeration e = getServerEntries(serviceType);
        while (e.hasMoreElements()) {
            ServerEntry se = (ServerEntry) e.nextElement();
            v.add(se.getCopy());
        }
        return v.elements();
    }
    
    /**
     * A case-insensitive match with the current scope is a no-op. The new scope is stored first
     * because getScopeListVector reads it from the config. Clearing the pool drops queued work
     * before out-of-scope servers are removed.
     */
    public synchronized void setScopeList(String scopeList) {
    	// if the scope hasn't changed? Then never mind.
    	if (_smConfig.getScopeList().equalsIgnoreCase(scopeList)) {
    		return;
    	}
    	log("Set scope list to: " + scopeList);
    	_smConfig.setScopeList(scopeList);
        // We need to stop the ThreadPool activities
    	_threadPool.clear();
    	// if the scope has changed then remove all servers outside the new scope
        Vector scopeVector = getScopeListVector();
        removeAllServersByScope(scopeVector);
    	// if the scope has changed then allow the default lists to be reloaded
    	_loadedDefs.clear();
    }
    
    public String getScopeList() {
    	return _smConfig.getScopeList();
    }
    
    public String getDefaultScopeList() {
    	return _smConfig.getDefaultScopeList();
    }
    
    public Vector getScopeListVector() {
    	String scopeList = getScopeList();
    	return stringListToVector(scopeList);
    }
    
    public synchronized boolean getSecureMode() {
        return _secureMode;
    }
    
    /**
     * Only a change acts. Turning it on removes insecure servers, and addServerEntry then rejects
     * them. Turning it off refreshes all types with forced location but not forced status.
     */
    public synchronized void setSecureMode(boolean secureMode) {
        if (_secureMode) {		// if SecureMode flag is set
			if (!secureMode) {	// do not do anything if secureMode is being turned on
				_smConfig.setSecureMode(secureMode);
				_secureMode = secureMode;
				refreshAll(true, false);
			}
        } else {
        	if (secureMode) {
				_secureMode = secureMode;
				_smConfig.setSecureMode(secureMode);
				
				removeAllInsecureServers();
        	}
		}
    }
	
    public void setDSList(String dsList) {
        _smConfig.setDSList(dsList, true);
    }
    
    public void setDSList(String dsList, boolean reload) {
        _smConfig.setDSList(dsList, reload);
    }
    
    public String getDSList() {
        return _smConfig.getDSList();
    }
    
    public void setNonEnabledDoPs(String dops) {
    	_smConfig.setNonEnabledDoPs(dops);
    }
    
    public String getNonEnabledDoPs() {
    	return _smConfig.getNonEnabledDoPs();
    }
    
    
    public String getDefaultDSList() {
        return _smConfig.getDefaultDSList();
    }
    
    public int getSLPPort() {
        return _smConfig.getSLPPort();
    }
    
    //
    // ServerManager protected interface
    //
        
    /**
     * Registers a listener that ignores events, so that servers of the given
     * service type are located and cached, with the given time interval between
     * each location cycle and each status cycle.
     *  
     * @param serviceType
     * @param locationPeriod - milliseconds
     * @param statusPeriod - milliseconds
     */
    public void cacheList(String serviceType, long locationPeriod, long statusPeriod) {
        addServerListener(serviceType, new MyServerListenerImpl(), locationPeriod, statusPeriod);
    }    
    
    /**
     * Add a listener for Server Events. See the 'addServerLocator' method in this class
     * if you wish to augment the server set by providing a Locator.
     * <p>
     * The serviceType is what must be used when adding Locators (via the 'addServerLocator'
     * method) for that particular serviceType.
     * <p>
     * @param locationPeriod - milliseconds between location cycles
     * @param statusPeriod - milliseconds between status cycles
     */
	public void addServerListener(String serviceType, ServerListener listener, long locationPeriod, long statusPeriod ) {
	        
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        
        final String listenerName = listener.toString();
        
        // Before stage 2 the registration is only queued for init2 to replay. No ServerList is
        // created and no task is scheduled yet.
        if (!_inited2) {
            log("Registration will not be completed until stage 2 of initilization."); 
            _delayedRegs.addElement(new ServerRegInfo(serviceType, listener, locationPeriod, statusPeriod));
            return;
        }
        
        // This must be read before the listener is registered below, or it would always be false.
        boolean firstTimeRegistered = ! _listenerListManager.isRegistered(listener, serviceType);
        
        _listenerListManager.addServerListener(serviceType, listener, locationPeriod, statusPeriod);
         
        // Registering a listener is how a ServerList comes into existence for a service type.
        // waitForServerList and every addServer path depend on this.
        synchronized (_serverLists) {
            ServerList sList = getServerList(serviceType);
            if (sList == null) {
                sList = new ServerList(serviceType);
                _serverLists.put(serviceType, sList);
            }
        
            // If the listeners was already in a list then dont notify them of servers from
            // the cache.
            if (firstTimeRegistered) {
                // Notify listener of servers in server list
                Enumeration e = sList.elements();
                
                while (e.hasMoreElements()) {
                    ServerEntry sEntry = (ServerEntry) e.nextElement();
                    ServerEvent sEvent = new ServerEvent(sEntry, ServerEvent.SERVER_ADDED);
                    notifyListener(listener, sEvent);
                }
            }
        }
        
        // Cache loading, default-list loading and task scheduling run on the thread pool, so the
        // caller does not wait for them.
        Runnable r = new Runnable() {
            public void run() {
                // For cached servers (always load cache)
                loadInitialList(serviceType, false); 
        
            	// Start location task                
                if (isLocationEnabled() && locationPeriod >= 0 ) {
					LocationTask lt = new LocationTask(ServerManager.this, serviceType);
                    // A location period above 0 repeats from time 0. A period of 0 runs the task
                    // once after 5000 ms. A negative period creates no location task.
                    if (locationPeriod>0) {
                    	// If the period specifies > 0, then schedule it at that interval
                        _locationTaskManager.schedule(lt, 0L, locationPeriod);
                        log("Location task created (" + listenerName +
                            ", " + toSeconds(locationPeriod) + " seconds)");
                    } else {
                    	// If the period is not set, then call it once only
                        _locationTaskManager.schedule(lt, 5000L);
                    }
                } else {
                    log("LocationTimer is disabled. No location task was created for listener: "
                                                + listenerName);
                }            
        
                // Start status task
                if ( !_statusEnabled || statusPeriod <= 0 ) {
                    // The return also skips the cache task. A cache task therefore exists only
                    // when a status task does. For example, cacheList(type, 0, 0) gives one
                    // location run after 5 s, with no status or cache task.
                    log("StatusTimer is disabled. No status task was created for listener: "
                                               + listenerName);
                    return; // don't do anything else
                }
            
				StatusTask st = new StatusTask(ServerManager.this, serviceType, false);
                // The first status run comes one full period after registration, not immediately.
                _statusTaskManager.schedule(st, statusPeriod, statusPeriod);
                log("Status task created (" + listenerName +
                        ", " + toSeconds(statusPeriod) + " seconds)");
                
                if (_cacheEnabled) {	        
					CacheTask ct = new CacheTask(_serverCache, serviceType);
                    _cacheTaskManager.schedule(ct, CACHE_TASK_DELAY, CACHE_TASK_PERIOD);
                }
            }
        };
        execute(r);
    }
    
    /**
     * Tasks are cancelled only when the last listener for the type is gone. The server list and
     * its entries stay.
     */
    public void removeServerListener(String serviceType, ServerListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        log("Remove listener: " + listener + ", service type: " + serviceType);
        _listenerListManager.removeServerListener(serviceType, listener);
        if (!_listenerListManager.hasListeners(serviceType)) {
            // No more listeners so stop all tasks
            log("Canceling all tasks for listener: " + listener);
            _locationTaskManager.cancelTask(serviceType);
            _statusTaskManager.cancelTask(serviceType);
            _cacheTaskManager.cancelTask(serviceType);
        }
    }
    
    /**
     * A newer locator goes to the front, so it comes before the DefaultServerLocator added by the
     * constructor. Equal locators are not added twice.
     */
    public void addServerLocator(String serviceType, ServerLocator serverLocator) {
        synchronized (_locators) {
            if (_locators.containsKey(serviceType) == false) {
                _locators.put(serviceType, new Vector());
            }
            Vector v = (Vector) _locators.get(serviceType);
            if (!v.contains(serverLocator)) {
                v.add(0, serverLocator); // append to beginning of the list
            }
        }
    }
    
    public void removeServerLocator(String serviceType, ServerLocator serverLocator) {
        synchronized (_locators) {
            Vector v = (Vector) _locators.get(serviceType);
            if (v != null) v.remove(serverLocator);
        }
    }
    
    /**
     * Only a change resizes the pool: background mode uses MAX_INITIAL_SIZE, foreground uses
     * _maxThreadPoolSize.
     */
    public void setBackgroundMode(boolean mode) {
        if (_bgMode) {
            if (mode == false) {
                _bgMode = false;
                _threadPool.setSize(_maxThreadPoolSize);
            }
        } else {
            if (mode) {
                _bgMode = true;
                _threadPool.setSize(MAX_INITIAL_SIZE);
            }
        }
    }
    
    public boolean getBackgroundMode() {
        return _bgMode;
    }
    
    /**
     * Adds a ServerInfo object to the server list under the server's service type as its category.
     * The server is not added temporarily.
     * <p>
     * @param serverInfo - the server to add with its service type.
     * @see ServerInfo
     */
    public void addServer(ServerInfo serverInfo) {
        addServer(serverInfo, false);
    }
    
    /**
     * Adds a ServerInfo object to the server list under the server's service type as its category.
     * <p>
     * @param serverInfo - the server to add with its service type.
     * @param temporary - if true then the server will be removed from the server list at a later time,
     *      if false the server will be cached and stays in the server list until it goes down.
     * @see ServerInfo
     */
    public synchronized void addServer(ServerInfo serverInfo, boolean temporary) {
        // The local-address rewrite happens before the entry is built, so the key uses 127.0.0.1.
        serverInfo = checkForLocalServerInfo(serverInfo);
        SourceInfo sourceInfo = new SourceInfo();
        sourceInfo.setFoundViaUserAdded(true);
        addServer(serverInfo, sourceInfo, temporary);
    }

    public synchronized void addServer(ServerInfo serverInfo, SourceInfo sourceInfo, boolean temporary) {
        ServerEntry newSE = new ServerEntry(serverInfo, sourceInfo);
        newSE.setTemporary(temporary);
        addServer(newSE);
    }

    /**
     * Removal is forced and also uncaches the entry.
     */
    public void removeServer(ServerInfo serverInfo) {
        ServerEntry se = getServerEntryByServerId(serverInfo.getServiceType(), serverInfo.getServerId());
        if (se != null) {
            removeServerEntry(se, true);
        }
    }
    
    public void removeAllServers(String serviceType) {
        ServerList sList = getServerList(serviceType);
        if (sList != null) {
            Enumeration e = sList.elements();
            while (e.hasMoreElements()) {
                ServerEntry se = (ServerEntry) e.nextElement();
                removeServerEntry(se, true);
            }
            _serverLists.remove(serviceType);
        }
    }
    
    public void removeAllServersByScope(Vector scopeList) {
        Enumeration e = _serverLists.keys();
        while (e.hasMoreElements()) {
            removeAllServersByScope((String) e.nextElement(), scopeList);
        }
    }
    
    /**
     * Removal is forced, so user-added entries go too, but cache copies are kept.
     */
    public void removeAllInsecureServers() {
        Enumeration e = _serverLists.keys();
        
        while (e.hasMoreElements()) {
            Enumeration serverEntries = getServerEntries((String) e.nextElement());
            
            while (serverEntries.hasMoreElements()) {
                ServerEntry se = (ServerEntry)serverEntries.nextElement();
                ServerInfo info = se.getServerInfoRef();
                
                if (!info.secureModeSupported()) {
                    removeServerEntry(se, true, false);
                }
            }
        }
    }
    
    /**
     * Entries with no scope are removed too. Removal is forced but keeps the cache copy.
     */
    public void removeAllServersByScope(String serviceType, Vector scopeList) {
        log("Remove all servers " + serviceType +
            " that don't belong to scope: " + scopeList);
        Enumeration e = getServerEntries(serviceType);
        while (e.hasMoreElements()) {
            // Remove all servers that don't belong to the scopeList
            ServerEntry se = (ServerEntry) e.nextElement();
            String seScopeList = se.getScope();
            if (seScopeList == null || containsScope(se, scopeList) == false) {
                removeServerEntry(se, true, false);
            }
        }
    }
    
    public boolean containsServerById(String serverId) {
        ServerEntry se = getServerEntryByServerId(null, serverId);
        return se != null;
    }
    
    public ServerInfo getServerInfoByKey(String key) {
        return getServerInfoByKey(null, key);
    }
    
    public ServerInfo getServerInfoByKey(String serviceType, String key) {
        ServerEntry se = getServerEntry(serviceType, key);
        if (se != null) {
            return se.getServerInfoRef();
        } else {
            return null;
        }
    }
    
    public ServerInfo getServerInfoById(String serverId) {
        ServerEntry se = getServerEntryByServerId(null, serverId);
        if (se != null) {
            return se.getServerInfoRef();
        } else {
            return null;
        }
    }
    
    public ServerInfo getServerInfoByURL(URL url) {
    	ServerEntry se = getServerEntryByServerURL(null, url);
    	if (se != null) {
    		return se.getServerInfoRef();
    	}
    	else {
    		return null;
    	}
    }
    
    //
    // CacheListener methods
    //
    
    public void entryHasExpired(ServerEntry se) {
        // SourceInfo source info should not be user added
        // ServerInfo status shouldn't be up
        if (se.getSourceInfoRef().isFoundViaUserAdded() == false &&
            !se.getServerInfoRef().getStatus().equals("up") &&
            !se.getServerInfoRef().isPreferred()) {
            // Remove entry
            log("Cached entry has expired: " + se.getKey());
            removeServerEntry(se, false, true);
        }
    }
    
    /**
     * Ask the location manager and the status checker to re-run
     * on the given service type.
     */
    public void refresh(String serviceType) {
        refresh(serviceType, true, true);
    }
    
    /**
     * This is a no-op before stage 2. Cache and default reloading run on a background thread,
     * while location and status tasks are scheduled now.
     */
    public void refresh(String serviceType, boolean forceLocExec, boolean forceStatusExec) {
        if (!_inited2) {
            log("Refresh cannot be performed before stage 2 of initialization.");
            return;
        }
        log("Refresh service type '" + serviceType + "'");
        // clear all of the current http connections to the servers.
        ProxyConnection.clearCache();
        
        loadInitialList(serviceType, true);
        LocationTask lt = new LocationTask(this, serviceType, forceLocExec);
        _locationTaskManager.scheduleNow(lt);
        StatusTask st = new StatusTask(this, serviceType, forceStatusExec);
        _statusTaskManager.scheduleNow(st);
    }
    
    /**
     * Ask the location manager and the status checker to re-run
     * on all service types.
     */
    public void refreshAll() {
        refreshAll(true, true);
    }
  
    /**
     * A locator reset failure is printed and the refresh still runs. Only types that already have
     * a server list are refreshed.
     */
    public void refreshAll(boolean forceLocExec, boolean forceStatusExec) {
    	try {
    		ServiceLocator.resetLocator();
    	}
    	catch (Exception xcp) {
    		xcp.printStackTrace();
    	}
    	
        Enumeration e = _serverLists.keys();
        while (e.hasMoreElements()) {
            String serviceType = (String) e.nextElement();
            refresh(serviceType, forceLocExec, forceStatusExec);
        }
    }

    public void setPreferred (String serviceType, ServerEntry se, boolean isPreferred) {
    	// have to re-get because the one given may be a "copy" that isn't in server list
        se = getServerEntry (serviceType, se.getKey());
        if (se != null && (se.getServerInfoRef().isPreferred() ^ isPreferred)) {
            ServerEntry oldSE = se.getCopy();
            se.getServerInfoRef().setPreferred(isPreferred);
            notifyServerUpdated(se, oldSE);

            // check status
            if (isPreferred && !se.getServerInfoRef().getStatus().equals("up")
                            && _listenerListManager.hasListenersForStatus(serviceType)) {
                PingerTask pt = PingerTaskFactory.createPingerTask(
                                    ServerManager.this, se, getTimeoutArray());
                pt.setRefreshing(true);
                pt.go();
            }
        }
    }
	public void setHideInMyPlaces(String serviceType, ServerEntry se, boolean hide) {
	    // have to re-get because the one given may be a "copy" that isn't in server list
        se = getServerEntry(serviceType, se.getKey());
		if (se != null && (se.getServerInfoRef().getHideInMyPlaces() ^ hide)) {
			ServerEntry oldSE = se.getCopy();
			se.getServerInfoRef().setHideInMyPlaces(hide);
			notifyServerUpdated(se, oldSE);
		}
	}
    
    public void checkStatus(ServerInfo si) {
        if (containsServer(si.getServiceType(), si.getKey())) {
            checkStatus(getServerEntry(si.getServiceType(), si.getKey()));
        }
    }
    
    /**
     * This always pings, whether or not any listener wants status.
     */
    public void checkStatus(ServerEntry se) {
        if (se == null) {
            throw new NullPointerException("se");
        }  
        PingerTask pt = PingerTaskFactory.createPingerTask(
                        ServerManager.this, se, getTimeoutArray());
        pt.setRefreshing(true);
        pt.go();
    }
    
    //
    // ServerManager methods
    //

    public void loadInitialList(final String serviceType, boolean onBackground) {
        log("Load cached entries for service type '" + serviceType + "'");

        // Since this method is being called more than once, we have to synchronise the portion
        // of the logic that we shouldn't be in multiple threads of execution.
        // Since we have to wait for the cacheFile to load completly and then if we
        // are to continue loading from the default server list.
        synchronized(this) {
	        // It doesn't matter what serviceType uses the Cache,
	        // loadFromFile is a one-time hit on all types.
	        if (_cacheLoaded == false) {
	            _serverCache.loadFromFile();
	            _cacheLoaded = true;
	        }
        }
        
        Runnable r = new Runnable() { // here to have access to <code>serviceType</code>
            public void run() {
                if (_cacheEnabled) {
                    Enumeration e = _serverCache.getCachedServerEntries(serviceType);
                    while (e.hasMoreElements()) {
                        ServerEntry se = (ServerEntry) e.nextElement();
                        ServerStats.addToMostUsedList(se);
                        // Cached entries go through addServer with fromCache true and are recorded
                        // in the most-used list even if already present.
                        if (!containsServer(serviceType, se)) {
                            addServer(se, true);
                        }
                    }
                }
		        // The default list loads once per service type until setScopeList clears
		        // _loadedDefs.
		        if (_loadedDefs.contains(serviceType) == false) {
		            _loadedDefs.addElement(serviceType);
		            loadDefaultList(serviceType);
		        }
            }
        };
        
        if (onBackground) {
            // A daemon thread does not keep the JVM alive.
            Thread t = new Thread(r);
            t.setName("SM_LoadCacheThread");
            t.setDaemon(true);
            t.setPriority(4);
            t.start();
        } else {
            // Runs on the caller's thread, which from addServerListener is a pool thread.
            r.run();
        }
    }
    
    /**
     * Default entries are skipped when they match an existing one by key, by host, IP and port, or
     * by matchesServer. Survivors are added with fromCache true.
     */
    public void loadDefaultList(String serviceType) {
        // add servers of the default list that aren't already in the ServerList
        Enumeration e = DefaultList.getDefaultListOfServers(serviceType);
        while (e.hasMoreElements()) {
            ServerEntry se = (ServerEntry) e.nextElement();
            
            // the cache check is already done when we load the initial list
            // we don't need to do it again for the default list
            if (!containsServer(serviceType, se) && !containsServer2(serviceType, se)) {
                addServer(se, true);
            }
        }
    }
    
    public void saveCache() {
        Enumeration e = _serverLists.keys();
        while (e.hasMoreElements()) {
            String serviceType = (String) e.nextElement();
            _serverCache.checkExpiredEntries(serviceType);
        }
        
        _serverCache.persistChange();
    }

    /**
     * The SLP locator gets the opposite online mode. The forced refresh lets updateServerStatus
     * mark everything "down".
     */
    public synchronized void setOfflineMode(boolean b) {
    	_offlineMode = b;
    	try {
    		Locator locator = ServiceLocationManager.getLocator(null);
    		
    		locator.setOnlineMode(!_offlineMode);
    	} 
    	catch (Exception xcp) {
    		xcp.printStackTrace();
    	}
    	
        refreshAll(true, true);
    }
    
    public synchronized boolean isOffline() {
        return _offlineMode;
    }
    
    //
    // RequestListener interface.
    //
    
    public void requestSent(HostConnectionInfo hci, int type) {
        // Only type 1 requests that carry a "serviceType" attribute raise the usage rank.
        if (type == RequestSender.SERVICE_REQUEST) {
            String serviceType = (String) hci.get("serviceType");
            if (serviceType != null) {
                ServerEntry se = getServerEntry(serviceType, hci.getKey());
                if (se != null) {
                    _serverCache.updateLastUsageRank(se);
                }
            }
        }
    }
    
    /**
     * Throws instead of returning false when the server is not in the list.
     */
    public boolean isFoundViaBroadcast(ServerInfo si) throws ServerNotFoundException {
    	ServerEntry se = getServerEntry(si.getServiceType(), si.getKey());
		if (se == null)
		{
			throw new ServerNotFoundException(si.getKey());
		}
		return se.getSourceInfoRef().isFoundViaBroadcast();

    }
    
    public boolean isFoundViaUserAdded(ServerInfo si) throws ServerNotFoundException {
    	ServerEntry se = getServerEntry(si.getServiceType(), si.getKey());
    	if (se == null)
		{
			throw new ServerNotFoundException(si.getKey());
		} 
		return se.getSourceInfoRef().isFoundViaUserAdded();
    }
    
    public boolean isFoundViaDirectoryOfPlaces(ServerInfo si) throws ServerNotFoundException {
		ServerEntry se = getServerEntry(si.getServiceType(), si.getKey());
		if (se == null)
		{
			throw new ServerNotFoundException(si.getKey());
		} 
		return se.getSourceInfoRef().isFoundViaDirPlaces();
    }
    

    //
    //  Helper methods
    //

    protected Enumeration getServerLocators(String serviceType) {
        Vector v = (Vector) _locators.get(serviceType);
        if (v == null) {
            v = new Vector(0);
        }
        return v.elements();
    }
    
    protected int[] getTimeoutArray() {
        return _smConfig.getPingTimeouts();
    }
    
    /**
     * The address is compared with every address of every interface. On a match, the given object
     * itself is changed to 127.0.0.1. A lookup or interface failure only logs and leaves it
     * unchanged.
     */
    protected ServerInfo checkForLocalServerInfo(ServerInfo sinfo) {
        try {
            // Check to see if the serverAddress provided is for this machine or not.
            // If the server is on this machine then use localhost as the serverAddress.
            InetAddress serverAddress = InetAddress.getByName(sinfo.getRegIPAddress());
            boolean isLocal = false;
            
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            // while there are more network interfaces to check
            while (e.hasMoreElements() && !isLocal) {
                NetworkInterface ni = (NetworkInterface) e.nextElement();
                Enumeration addresses = ni.getInetAddresses();
                // while there are more addresses and isLocal is still false
                while (addresses.hasMoreElements() && !isLocal) {
                    InetAddress inetAddr = (InetAddress)addresses.nextElement();
                    if (inetAddr.equals(serverAddress))
                    { isLocal = true; }
                }
            }
            
            // If the server add address equals one of allocated addresses then
            // this must be a local server.  So set the address to 127.0.0.1
            if (isLocal) { sinfo.setRegIPAddress("127.0.0.1"); }
            
        } catch (IOException ioXcp) {
            log("Could not determine whether the server " + sinfo.getServerName() +
                " is local or not: " + ioXcp.getMessage());
        }
        
        return sinfo;
    }
    
    protected void notifyListeners(String serviceType, ServerEvent se) {
        Enumeration e = _listenerListManager.getListeners(serviceType);
        while (e.hasMoreElements()) {
            ServerListener sl = (ServerListener) e.nextElement();
            notifyListener(sl, se);
        }
    }
    
    /**
     * Listeners run synchronously on the calling thread, so a slow or throwing listener affects
     * the caller.
     */
    protected void notifyListener(ServerListener sl, ServerEvent se) {
    	Runnable task = new NotifierTask(sl, se);
        task.run();
    }
    
    /**
     * With a type, this returns the list's own enumeration, or an empty one if the type is
     * unknown. A null type returns a snapshot of all lists.
     */
    protected Enumeration getServerEntries(String serviceType) {
        Vector entries = new Vector();
        if (serviceType != null) {
            ServerList sList = getServerList(serviceType);
            if (sList != null) {
                return sList.elements();
            }
        } else {
            Enumeration e = _serverLists.keys();
            while (e.hasMoreElements()) {
                Enumeration serverEntries = getServerEntries((String)e.nextElement());
                while (serverEntries.hasMoreElements()) {
                    ServerEntry se = (ServerEntry) serverEntries.nextElement();
                    entries.add(se);
                }
            }
        }
        return entries.elements();
    }
    
    protected boolean containsServer(String serviceType, String key) {
        ServerList sList = getServerList(serviceType);
        if (sList != null) {
            return sList.containsKey(key);
        }
        return false;
    }
    
    /**
     * Besides the key, an entry counts as present when host name, registration IP and port are all
     * equal, and both host names must be non-null.
     */
    protected boolean containsServer(String serviceType, ServerEntry se) {
        ServerList sList = getServerList(serviceType);
        if (sList != null) {
            if (sList.containsKey(se.getKey())) {
                return true;
            } else {
                // Extra security
                Enumeration e = sList.elements();
                while (e.hasMoreElements()) {
                    ServerEntry temp = (ServerEntry) e.nextElement();
                    if (temp.getServerInfoRef().getHostName() != null &&
                        se.getServerInfoRef().getHostName() != null &&
                        temp.getServerInfoRef().getHostName().equals(se.getServerInfoRef().getHostName()) &&
                        temp.getServerInfoRef().getRegIPAddress().equals(se.getServerInfoRef().getRegIPAddress()) &&
                        temp.getServerInfoRef().getPortNumber() == se.getServerInfoRef().getPortNumber()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Only applies when the new entry has a host name, and then uses the looser matchesServer
     * rule.
     */
    protected boolean containsServer2(String serviceType, ServerEntry se) {
        if (se.getServerInfoRef().getHostName() != null) {
            ServerList sList = getServerList(serviceType);
            if (sList != null) {
                Enumeration e = sList.elements();
                while (e.hasMoreElements()) {
                    ServerEntry temp = (ServerEntry) e.nextElement();
                    if (matchesServer(temp, se)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Two entries match if they share a server name (case-sensitive) or a port, and also share a
     * host name or a registration IP. For example, two entries on port 80 with the same
     * registration IP but different names match.
     */
    private boolean matchesServer(ServerEntry se1, ServerEntry se2) {
        boolean checkHost = false;
        if (se1.getServerInfoRef().getServerName() != null &&
            se2.getServerInfoRef().getServerName() != null &&
            se1.getServerInfoRef().getServerName().equals(se2.getServerInfoRef().getServerName())) 
        {
            checkHost = true;
        }
        
        if (se1.getServerInfoRef().getPortNumber() == se2.getServerInfoRef().getPortNumber()) {
            checkHost = true;
        }

        if (! checkHost) {
            return false;
        }

        // If host name matches or ip matches, then
        // it is almost certainly a duplicate server.
        if (se2.getServerInfoRef().getHostName() != null &&
            se2.getServerInfoRef().getHostName().equals(se1.getServerInfoRef().getHostName())) {
            return true;
        }
        if (se2.getServerInfoRef().getRegIPAddress() != null &&
            se2.getServerInfoRef().getRegIPAddress().equals(se1.getServerInfoRef().getRegIPAddress())) {
            return true;
        }

        return false;
    }
    
    /**
     * The service type is compared without case here, while getServerList uses the exact Hashtable
     * key. A null type searches every list.
     */
    protected ServerEntry getServerEntry(String serviceType, String key) {
        Enumeration e = _serverLists.elements();
        while (e.hasMoreElements()) {
            ServerList sList = (ServerList) e.nextElement();
            if ((serviceType == null || sList.getServiceType().equalsIgnoreCase(serviceType)) && sList.containsKey(key))
                return sList.get(key);
        }
        return null;
    }
    
    /**
     * Entries without a server id never match, so a null serverId finds nothing.
     */
    protected ServerEntry getServerEntryByServerId(String serviceType, String serverId) {
        Enumeration e = _serverLists.elements();
        while (e.hasMoreElements()) {
            ServerList sList = (ServerList) e.nextElement();
            if (serviceType != null && (!sList.getServiceType().equalsIgnoreCase(serviceType))) {
                continue;
            }
            Enumeration entries = sList.elements();
            while (entries.hasMoreElements()) {
                ServerEntry se = (ServerEntry) entries.nextElement();
                String thisServerId = se.getServerInfoRef().getServerId();
                if (thisServerId != null &&
                    thisServerId.equals(serverId)) {
                    return se;
                }
            }
        }
        return null;
    }
    
    /**
     * return the ServerEntry for the provided URL if that URL matches the 
     * hostName or IP of a server registered into this ServerManager and that
     * the provided port number matches the webserver port number of that 
     * server (both can be compared either by hostName or by IP).
     *<p>
     * The URL passed in may be a URL thru a reverse proxy, so the
     * URL hostName may not match either the hostName or regIP of the
     * ServerEntry.  That's the reason of this method to allow it to match
     * a webserver hostname to a regIPAddr. To double check that we're 
     * talking about the same server, then the webserver port shall match.
     * However in this case it is possible to have more than one match.
     * The first one that matches will be returned.
     * 
     * @param serviceType
     * @param url
     * @return the matching ServerEntry, or null if none matches
     */
    protected ServerEntry getServerEntryByServerURL(String serviceType, URL url) {
    	String urlHost = url.getHost();
        String serverHostName = null;
		String serverIP = null;
    	int urlPort = url.getPort();
    	if (urlPort <= 0) {
    		// if no port, then it's http->80 or https->443 by default
    		urlPort = "https".equalsIgnoreCase(url.getProtocol())?443:80;
    	}
		
    	Enumeration e = _serverLists.elements();
		while (e.hasMoreElements()) {
			ServerList sList = (ServerList) e.nextElement();
			if (serviceType != null && (!sList.getServiceType().equalsIgnoreCase(serviceType))) {
				continue;
			}
			Enumeration entries = sList.elements();
			while (entries.hasMoreElements()) {
				ServerEntry se = (ServerEntry) entries.nextElement();
				ServerInfo si = se.getServerInfoRef();
				serverHostName = si.getHostName();
				serverIP = si.getRegIPAddress();
				// The URL hostname might match a servers config hostname
				// or its registration IP address.
				if (   ( urlHost.equalsIgnoreCase(serverHostName)
						|| 
						 urlHost.equalsIgnoreCase(serverIP) )
						// for safety we'll double check that we're talking to 
						// the same webserver with the same webserver port number
						&&
						 urlPort == si.getWebserverPortNumber())
				{
					return se;
				}
			}
		}
		System.out.println("ServerManager.getServerEntryByServerURL()"
							+" Warning, no server found for URL "
							+ url
							+" in server list:\n"+_serverLists.elements());
		return null;
    }
    
    protected void updateServer(ServerEntry se) {
        String serviceType = se.getServiceType();
        ServerList sList = getServerList(serviceType);
        if (sList.containsKey(se.getKey())) {
            addServer(se);
        }
    }
    
    protected synchronized void addServer(ServerEntry se) {
        addServer(se, false);
    }

    // This method pauses the thread calling it until
    // the server list is established.    
    public ServerList waitForServerList(String serviceType)
    {
    	String funcname = "ServerManager::waitForServerList: ";
    	ServerList sList = getServerList(serviceType);
    	if(sList != null)
        {
        	return sList;
        } 

    	System.out.println(funcname+"getServerList("+serviceType+") returned null. Calling cacheList ("+serviceType+", 0, 0)"); 

    	cacheList(serviceType,0,0);

    	sList = getServerList(serviceType);
    	if(sList != null)
        {
    		System.out.println(funcname+"After call to cacheList("+serviceType+", 0, 0)   getServerList("+serviceType+") returned sList == "+sList); 
    		return sList;
        }
    	
    	int totalTries = 20;
    	
    	System.out.println(funcname+"Even after all that, getServerList("+serviceType+") is still returning null.  We will try "+totalTries+" times over 10 seconds to \"wait\" to see if we are in a race condition, and hope that someone is setting the server list.");

    	int nTries=0;    	
    	while(sList == null && nTries<totalTries)
        {
    		nTries++;
    		try{ Thread.sleep(500);} 
    		catch(Exception e){e.printStackTrace();}
    		sList = getServerList(serviceType);
    		if(sList != null) {break;}
        }
    	if(sList != null)
        {
    		System.out.println(funcname+"After trying "+nTries+" time"+(nTries==1?"":"s")+", getServerList("+serviceType+") finally returned "+sList);
    		return sList;
        }    	
    	
    	System.out.println(funcname+"Even after trying "+nTries+" time"+(nTries==1?"":"s")+", getServerList("+serviceType+") is still returned null.  Giving up and returning null.");
    	return null;
    }

    /**
     * fromCache is true for entries coming from the cache file or the default list, and false for
     * user-added or located ones. Steps run in this order: server-id conflict resolution, which
     * may drop this entry, then the non-default duplicate check, then either a merge with the
     * entry under the same key or a plain add.
     */
    private void addServer(ServerEntry se, boolean fromCache) {
    	String funcname = "ServerManager::addServer: ";
        String serviceType = se.getServiceType();
        
        // This may block up to about 10 s and may register a no-op listener for the type. It
        // returns null if no list appears in that time.
        ServerList sList = waitForServerList(serviceType);

        if(sList == null)
        {
        	String err = funcname +
        	"Warning:  Could not add server entry for " + se.getServerInfoRef().toString() +" to server list, because the server list has not yet been established by the ServerManager. The server organization name is "+se.getServerInfoRef().getServerOrg();
			System.out.println(err);
			return;
        }
        
            SourceInfo si = se.getSourceInfoRef();
            if (resolveServerIDConflict(se) == false) {
                // delete conflict happened and the new entry is not acceptable
                return;
            }
            checkAndRemoveDefaultServer(se);
            if (sList.containsKey(se.getKey())) {
                // Resolve conflicts
                ServerEntry oldSE = sList.get(se.getKey());
    
                SourceInfo oldSI = oldSE.getSourceInfoRef();
                // A cached user-added entry that meets a non-user-added one only sets the
                // user-added flag, on a copy that replaces the stored entry. Any other cached
                // duplicate is ignored.
                if (fromCache && si.isFoundViaUserAdded()) {
                    if (oldSI.isFoundViaUserAdded() == false) {
                        // If from cache and new entry is user added, 
                        // and old entry isn't user added then just update source info
                        ServerEntry newSE = oldSE.getCopy();
                        newSE.getSourceInfoRef().setFoundViaUserAdded(true);
                        sList.put(oldSE.getKey(), newSE);
                        notifyServerUpdated(newSE, oldSE);
                    }
                } else if (fromCache == false) {
                    // If new entry is not from cache
                    si.setFoundViaUserAdded(si.isFoundViaUserAdded() || oldSI.isFoundViaUserAdded());
    
                    // CHECK FOR UPDATE ENTRY
                    if (checkUpdate(oldSE, se)) {
                        // MERGE SERVER INFOS
                        ServerInfo mergedSInfo = mergeServerInfos(se.getServerInfoRef(), oldSE.getServerInfoRef());
                        // mergeServerInfos keeps the stored status, preferred and hide flags. Only
                        // identity and attributes come from the new entry.
                        se.setServerInfoRef(mergedSInfo);
                        // UPDATE ENTRY
                        sList.put(se.getKey(), se);
                        notifyServerUpdated(se, oldSE);
                    }
                    
                    if (_cacheEnabled && !se.getSourceInfoRef().isFromCache()) {
                        _serverCache.updateTimeStamp(se);
                    }
    
                    String connMode = (String) oldSE.getServerInfoRef().get("serverConnectionMode");
                    if (connMode == null) connMode = "normal";
                    
                    // setPreferred may already have started a ping for this key. updated
                    // suppresses a second one for entries that qualify only through checkPing.
                    boolean updated = false;
                    // setPreferred re-reads the entry stored under the key. That is the new entry
                    // only if checkUpdate replaced the old one above.
                    if (PREFERRED_LIST_MODE && _serverCache.version() < 1 &&
                            !se.getServerInfoRef().getHideInMyPlaces() &&
                            (DefaultList.isDefaultServer(se.getServiceType(), se) ||
                            se.getSourceInfoRef().isFoundViaBroadcast() ||
                            se.getSourceInfoRef().isFoundViaUserAdded())
                            ) {
                        setPreferred(serviceType, se, true);
                        updated = true;
                    }
    
                    // check ping
                    // NORMAL_CONN_MODE, refreshed, user added or unknown status
                    if ((! se.getServerInfoRef().connModeSupported(connMode) ||
                        ! oldSE.getServerInfoRef().getStatus().equals("up")) &&
                        (se.getSourceInfoRef().isFoundViaUserAdded() ||
                        // found in cache
                        (checkPing(se) && updated != true)) &&
                        // check listeners
                        _listenerListManager.hasListenersForStatus(se.getServiceType())) {
                        PingerTask pt = PingerTaskFactory.createPingerTask(
                                            ServerManager.this, se, getTimeoutArray());
                        pt.setRefreshing(true);
                        pt.go();
                    }
                }
            } else {
                // Add new
                String serverName = se.getServerInfoRef().getServerName();
                if (serverName == null) {
                    log("Add server: " + se.getKey());
                } else {
                    log("Add server: " + serverName + " (" + se.getKey() + ")");
                }
                // Unless the server is reused we assume it hasn't been tried
                se.getServerInfoRef().setStatus("havent_tried");
                // Set Hide In My Places flag
				ServerEntry defaultSE = DefaultList.getDefaultServerEntry(se.getServiceType(), se);
					if (defaultSE != null) {
						se.getServerInfoRef().setHideInMyPlaces(
							defaultSE.getServerInfoRef().getHideInMyPlaces());
					}
                
				// Check for obsolete cached default entries with the same name but a different key
				//  Servers within the default list should not have duplicate names. If they do, at least one of the duplicates must live on the network - remove the cached duplicate.
				if (serverName != null && DefaultList.isDefaultServer(se.getServiceType(), se)) {
					ServerList sl = getServerList(se.getServiceType());
					if (sl != null) {
						Enumeration e = sl.elements();
						while (e.hasMoreElements()) {
							ServerEntry existingSE = (ServerEntry)e.nextElement();
							String existingName = existingSE.getServerInfoRef().getServerName();
							if (serverName.equalsIgnoreCase(existingName)
									&& ! se.getKey().equals(existingSE.getKey())) {
								log("Purging obsolete cached default server entry: " + existingSE.getKey() + " (" + existingName + ")");
								removeServerEntry(existingSE, true);
								_serverCache.unCacheServerEntry(existingSE);
								break;
							}
						}
					}
				}	// default server check
                // addServerEntry returns false for secure-mode rejection, scope mismatch or a
                // missing list. In that case no preferred flag, ping or timestamp is applied.
                boolean added = addServerEntry(se);
    
                boolean checkStatus = false;
                if (added) {
                    // While _serverCache.version() is below 1, every added entry gets its
                    // preferred flag decided here. From version 1 on, only visible broadcast
                    // entries are promoted.
                    if (_serverCache.version() < 1) {
                        if (!se.getServerInfoRef().getHideInMyPlaces()
                                && (DefaultList.isDefaultServer(se.getServiceType(),se)
                                   || se.getSourceInfoRef().isFoundViaBroadcast()
                                   || se.getSourceInfoRef().isFoundViaUserAdded())
                            ) {
                            setPreferred(se.getServiceType(), se, true);
                            checkStatus = true;
                        } else {
                            // This clears a preferred flag that resolveServerIDConflict may have
                            // carried over from a replaced entry.
                            setPreferred(se.getServiceType(), se, false);
                        }
                    } else {
                        if (se.getSourceInfoRef().isFoundViaBroadcast() && !se.getServerInfoRef().getHideInMyPlaces()) {
                            setPreferred(se.getServiceType(), se, true);
                            checkStatus = true;
                        }
                    }
    
                    // Unlike the other ping sites, this pinger is not marked as refreshing.
                    if ((checkStatus || checkPing(se)) &&
                    		_listenerListManager.hasListenersForStatus(se.getServiceType())) {
						PingerTask pt = PingerTaskFactory.createPingerTask(ServerManager.this,
										se, getTimeoutArray());
						pt.go();
    				}
    
                    if (_cacheEnabled && !se.getSourceInfoRef().isFromCache()) {
                        _serverCache.updateTimeStamp(se);
                    }
                }
            }
    }
    
    protected void removeServerEntry(ServerEntry se, boolean force) {
        removeServerEntry(se, force, force);
    }
    
    /**
     * An unforced removal keeps user-added entries. The removed stored entry, not the argument, is
     * what gets reported.
     */
    protected void removeServerEntry(ServerEntry se, boolean force, boolean removeFromCache) {
        ServerList sList = getServerList(se.getServiceType());
            if (sList != null) {
                if (force || !se.getSourceInfoRef().isFoundViaUserAdded()) {
                    se = (ServerEntry) sList.remove(se.getKey());
                    if (se != null) {
                        log("Removed " + se.getKey() + " from list " + se.getServiceType());
                        notifyServerRemoved(se, removeFromCache);
                    }
                }
            }
    }

    /**
     * In secure mode, entries without secure support are rejected. Entries with a scope must share
     * a scope token with the manager, and entries without a scope are always accepted.
     */
    protected boolean addServerEntry(ServerEntry se) {
        if (_secureMode && !se.getServerInfoRef().secureModeSupported()) {
            log("Rejecting " + se.getServerInfoRef().getServerName() + " because it is not secure");
            return false;
        }

        // If the ServerEntry has scope and if its scope does not match the ServerManager,
        // then don't add the server to the ServerList
        if (se.isScopeAvailable() && containsScope(se) == false) {
            return false;
        }

            ServerList sList = getServerList(se.getServiceType());
            if (sList == null) {
                return false;
            }
    
            boolean update = false;
            ServerEntry oldSE = null;

            synchronized (sList) {
                // Keep the old server entry to notify the new server entry
                if (sList.containsKey(se.getKey())) {
                    oldSE = sList.get(se.getKey());
                    // An "updated" event is sent only when the replaced entry differs by equals.
                    // Re-putting an equal entry reports "added" again.
                    if (! oldSE.equals(se)) {
                        update = true;
                    }
                }
                // If the entry is new then add to sorted list, otherwise replace it
                sList.put(se.getKey(), se);
            }
    
            if (update && oldSE != null) {  
                // oldSE is guaranteed not to be null
                notifyServerUpdated(se, oldSE);
            } else {
                notifyServerAdded(se);
            }
            return true;
        
    }
    
    protected boolean updateServerStatus(String serviceType, String key, String newStatus) {
        return updateServerStatus(serviceType, key, newStatus, false);
    }
    
    /**
     * While offline every status is recorded as "down". An "up" report always refreshes the cache
     * timestamp and location rank, even when the status is unchanged.
     */
    protected synchronized boolean updateServerStatus(String serviceType, String key, String newStatus, boolean forceTryingStatus) {
		ServerList sList = getServerList(serviceType);
		if (sList == null) {
		    return false;
		}
            ServerEntry se = getServerEntry(serviceType, key);
            if (se == null) {
                return false;
            }
            
            if (isOffline()) {
                newStatus = "down";
            }
    
            if (_cacheEnabled && newStatus.equals("up")) {
                _serverCache.updateTimeStamp(se);
				updateLastLocationRank(se, true);
            }

            // Without forcing, "trying" only replaces "havent_tried". With forcing while online,
            // it replaces anything except "up". For example, a "down" entry accepts forced
            // "trying" but rejects unforced "trying".
            if (newStatus.equals("trying")) {
                if (forceTryingStatus && !isOffline()) {
                    if (se.getServerInfoRef().getStatus().equals("up")) {
                        return false;
                    }
                } else {
                    if (!se.getServerInfoRef().getStatus().equals(
                        "havent_tried")) {
                        return false;
                    }
                }
            }
    
            if (se.getServerInfoRef().getStatus().equals(newStatus)) {
                return false;
            } else {
                // The changed status goes on a copy that replaces the stored entry, so listeners
                // receive distinct old and new objects.
                ServerEntry newSE = se.getCopy();
                newSE.getServerInfoRef().setStatus(newStatus);
                sList.put(newSE.getKey(), newSE);
                updateLastStatus(newSE.getServiceType(), newSE.getKey(), newStatus);
                notifyServerUpdated(newSE, se);
                return true;
            }
    }
    
    protected void updateLastResponseTime(String serviceType, String key, long time) {
        ServerList sList = getServerList(serviceType);
        if (sList != null) {
                ServerEntry se = sList.get(key);
                if (se != null) {
                    _serverCache.updateLastResponseTime(se, time);
                }
        }
    }
    
    /**
     * Only "up" and "down" are recorded in the cache.
     */
    protected void updateLastStatus(String serviceType, String key, String status) {
        if (status.equals("up") || status.equals("down")) {
            ServerList sList = getServerList(serviceType);
            if (sList != null) {
                    ServerEntry se = sList.get(key);
                    if (se != null) {
                        _serverCache.updateLastStatus(se, status);
                    }
            }
        }
    }
    
    /**
     * A success is always recorded. A failure lowers the rank only for entries not currently up,
     * and nothing is recorded offline.
     */
    protected void updateLastLocationRank(ServerEntry se, boolean located) {
        // no location rank  in offline mode
        if (! isOffline() ) {
            // If located - this is good
			// if not located - may be flaky or not in location anymore, degrade rank
			if (   located || ( ! located &&
									! se.getServerInfoRef().getStatus().equals("up")) ) {
    			_serverCache.updateLastLocationRank(se, located);
			}
        }
    }
    
    /**
     * Delete all entries in the server list that has the same server id this the input server entry.
     */
    protected void deleteConflictingServerEntry(ServerEntry se) {
        // delete conflict occurs only if the entry is user added and ID conflicts
        if (se.getSourceInfoRef().isFoundViaUserAdded()) {
            String serverId = se.getServerInfoRef().getServerId();
            if (serverId != null) {
                ServerEntry oldSE = getServerEntryByServerId(se.getServiceType(), serverId);
                if (oldSE != null &&
                    oldSE.getKey().equals(se.getKey()) == false &&
                    oldSE.getSourceInfoRef().isFoundViaUserAdded() == false) {
                    removeServerEntry(oldSE, true);
                }
            }
        }
    }
    
    /**
     * Returns the key the server is now stored under, or null if key is unknown. A same key merges
     * in place. A different, non-loopback key removes the old entry (uncaching it and sending a
     * removed event) and adds the merged one under the new key. A loopback registration only
     * copies sInfo's attributes into the stored entry and keeps its key.
     */
    protected String updateServerInfo(String serviceType, String key, ServerInfo sInfo) {
        boolean update = false;
        ServerEntry se = getServerEntry(serviceType, key);
        if (se == null)
            return null;

        ServerEntry oldSE = se.getCopy();
        String rKey;

        // If same key
        if (key.equals(sInfo.getKey())) {
            // merge with http connection key, basically you can reach
            // a locally registered server with 2 urls that give different
            // http request keys, still we want to merge only those that
            // have the same http request key
            se.setServerInfoRef(mergeServerInfos(sInfo, se.getServerInfoRef()));
            if (!oldSE.equals(se)) {
                update = true;
            }
            rKey = se.getKey();
            
        } else if (!oldSE.getServerInfoRef().getRegIPAddress().equals("127.0.0.1")) {
                // Remove old server entry
                removeServerEntry(se, true);
                ServerEntry newSE = new ServerEntry(
                    mergeServerInfos(sInfo, se.getServerInfoRef()), se.getSourceInfoRef());
                addServerEntry(newSE);
                rKey = newSE.getKey();
        } else {
            /*
             * the registration ip address is the loopback address, this is probably
             * a local server, merge all the same attributes as the updated server
             */
            Hashtable attrs = sInfo.getAttributes();

            Enumeration e = attrs.keys();
            while (e.hasMoreElements()) {
				String attrId = (String)e.nextElement();
                se.getServerInfoRef().put(attrId, (Serializable)attrs.get(attrId));
            }
            update = true;
            rKey = se.getKey();
        }

        if (update && oldSE != null) { // oldSE is guaranteed not to be null
            notifyServerUpdated(se, oldSE);
        }
        return rKey;
    }
    
    /**
     * Splits on commas and spaces, so "LOCAL, SLP" gives [LOCAL, SLP]. null gives an empty vector.
     */
    protected Vector stringListToVector(String list) {
        // Format: "LOCAL, SLP"
        Vector v = new Vector();
        if (list != null) {
            StringTokenizer stoken = new StringTokenizer(list, ", ");
            while (stoken.hasMoreTokens()) {
                v.add(stoken.nextToken());
            }
        }
        return v;
    }
    
    protected void execute(Runnable task) {
        _threadPool.execute(task);
    }
    
    protected void executeNow(Runnable task) {
        _threadPool.execute(task, 2);
    }
    
    /**
     * A new SimpleDateFormat per call avoids sharing one across threads, which that class does not
     * support.
     */
    protected static void log(String msg) {
        if (DEBUG) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
            StringBuffer logMsg = new StringBuffer();
            logMsg.append("[");
            logMsg.append(dateFormatter.format(new java.util.Date()));
            logMsg.append("] ");
            logMsg.append("SM: ").append(msg);
            System.out.println(logMsg.toString());
        }
    }
    
    //
    // Inner class
    //
    
    private static class NotifierTask implements Runnable {
        ServerListener _serverListener;
        ServerEvent _se;
        
        public NotifierTask(ServerListener sl, ServerEvent se) {
            _serverListener = sl;
            _se = se;
        }
        
        public void run() {
            _serverListener.handleServerEvent(_se);
        }
    }
    
    //
    // Private methods
    //
    
    private ServerList getServerList(String serviceType) {
        return (ServerList) _serverLists.get(serviceType);
    }
    
    /**
     * Mutates and returns newSInfo. Attributes present on the new info win, and old attributes
     * only fill gaps. Status, preferred and hide flags always come from the old info.
     */
    private ServerInfo mergeServerInfos(ServerInfo newSInfo, ServerInfo oldSInfo) {
        ServerInfo mergedSInfo = newSInfo;
        if (oldSInfo.getPackageAddress() != null && newSInfo.getPackageAddress() == null) { 
            // keep the package address already known for this server
            mergedSInfo.setPackageAddress(oldSInfo.getPackageAddress());
        }
        mergedSInfo.setStatus(oldSInfo.getStatus());
        mergedSInfo.setPreferred(oldSInfo.isPreferred());
		mergedSInfo.setHideInMyPlaces(oldSInfo.getHideInMyPlaces());
        // This is checked after status was copied, so it means the old entry was up.
        if (mergedSInfo.getStatus().equals("up")) {
            mergedSInfo.setValidIpAddr(oldSInfo.getIPAddress());
        }
        Hashtable oldAttrs = oldSInfo.getAttributes();
        Enumeration e = oldAttrs.keys();
        while (e.hasMoreElements()) {
            String attrId = (String) e.nextElement();
            if (mergedSInfo.get(attrId) == null) {
                mergedSInfo.put(attrId, (Serializable)oldAttrs.get(attrId));
            }
        }
        return mergedSInfo;
    }
    
    private void notifyServerAdded(ServerEntry se) {
        String serviceType = se.getServiceType();
        ServerEvent sEvt = new ServerEvent(se, ServerEvent.SERVER_ADDED);
        notifyListeners (serviceType, sEvt);

        // Temporary entries are never written to the cache.
        if (_cacheEnabled && se.isTemporary() == false) {
            _serverCache.cacheServerEntry(se);
        }
    }
    
    private void notifyServerUpdated(ServerEntry newSE, ServerEntry oldSE) {
        String serviceType = newSE.getServiceType();
        
        // Notify listeners of server updated
        ServerEvent sEvt = new ServerEvent(newSE, oldSE, ServerEvent.SERVER_UPDATED);
        notifyListeners(serviceType, sEvt);

        if (_cacheEnabled && newSE.isTemporary() == false) {
            _serverCache.cacheServerEntry(newSE);
        }
    }
    
    /**
     * Uncaching happens before listeners are told.
     */
    private void notifyServerRemoved(ServerEntry se, boolean removeFromCache) {
        if (_cacheEnabled && removeFromCache) {
            _serverCache.unCacheServerEntry(se);
        }
        
        // Notify listeners of server removed
        String serviceType = se.getServiceType();
        
        ServerEvent sEvt = new ServerEvent(se, ServerEvent.SERVER_REMOVED);
        notifyListeners(serviceType, sEvt);
    }

    /**
     * cmapV3 entries that are neither preferred, user added nor hidden are not pinged. All other
     * service types always are.
     */
    protected boolean checkPing(ServerEntry se) {
        if (se.getServiceType().equals(CMAPV3_SERVICE_TYPE) &&
            se.getServerInfoRef().isPreferred() == false &&
            se.getSourceInfoRef().isFoundViaUserAdded() == false &&
		    se.getServerInfoRef().getHideInMyPlaces() == false) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * An exact string match with the whole scope list is accepted first. Otherwise any shared
     * token suffices.
     */
    private boolean containsScope(ServerEntry se) {
        if (se.getScope().equals(getScopeList())) {
            return true;
        }
        Vector scopeList = getScopeListVector();
        return containsScope(se, scopeList);
    }
    
    /**
     * Returns false when the new entry must be dropped. When an entry with the same id but another
     * key exists, the new entry inherits its preferred flag, and checkReplace decides which one
     * survives. If the new one loses and came from the cache, it is also uncached.
     */
    private boolean resolveServerIDConflict(ServerEntry se) {
        String serverId = se.getServerInfoRef().getServerId();
        if (serverId != null) {
            ServerEntry oldSE =
                getServerEntryByServerId(se.getServiceType(), serverId);
            if (oldSE != null &&
                oldSE.getKey().equals(se.getKey()) == false) {
                StringBuffer sb = new StringBuffer();
                sb.append("WARNING: An existing server with the same " +
                	      "'SERVER ID' was found:\n");
                sb.append("SERVER ID: ").append(serverId).append("\n");
                sb.append("Existing server: ");
                sb.append(oldSE.getServerInfoRef().getServerName());
                sb.append(" (").append(oldSE.getKey()).append(")").append("\n");
                sb.append("New server: ");
                sb.append(se.getServerInfoRef().getServerName());
                sb.append(" (").append(se.getKey()).append(")").append("\n");
                log(sb.toString());
                // We will preserve the preferred status
                if (oldSE.getServerInfoRef().isPreferred()) {
                    se.getServerInfoRef().setPreferred(true);
                }
                if (checkReplace(oldSE, se)) {
                    removeServerEntry(oldSE, true);
                    // We will set the preferred status
                    if (se.getSourceInfoRef().isFoundViaBroadcast() ||
                        se.getSourceInfoRef().isFoundViaUserAdded()) {
                        se.getServerInfoRef().setPreferred(true);
                    }
                } else {
                    log("Ignoring " + se.getServerInfoRef().getServerName() +
                        " (" + se.getKey() + ")");
                    if ( se.getSourceInfoRef().isFromCache() ) {
                        _serverCache.unCacheServerEntry(se);
                    }
                    return false;
                }
            } else {
                oldSE = getServerEntry(se.getServiceType(), se.getKey());
                if (oldSE != null) {
                    String oldServerId = oldSE.getServerInfoRef().getServerId();
                    if (oldServerId != null &&
                        oldServerId.equals(serverId) == false) {
                        // If we get repeated errors for a server, we should
                        // just ignore the server until the server changes
                        if (_conflictingServers.containsKey(serverId) == false) {
                            StringBuffer keyMsg = new StringBuffer();
                            keyMsg.append("WARNING: An existing server with the same key but different " +
            					"SERVER ID was found:\n");
                            keyMsg.append("KEY: ").append(se.getKey()).append("\n");
                            keyMsg.append("Existing server: ");
                            keyMsg.append(oldSE.getServerInfoRef().getServerName()).append("\n");
                            keyMsg.append("New server: ");
                            keyMsg.append(se.getServerInfoRef().getServerName()).append("\n");
                            log(keyMsg.toString());                   
        
                            // we don't remove a user added server for a broadcast server
                            if (checkReplace(oldSE, se)) {
                                removeServerEntry(oldSE, true);
                                // We will set the preferred status
                                if (se.getSourceInfoRef().isFoundViaBroadcast() ||
                                    se.getSourceInfoRef().isFoundViaUserAdded()) {
                                    se.getServerInfoRef().setPreferred(true);
                                }
                                log(oldSE.getServerInfoRef().getServerName() + " has been removed.");
                            } else {
                                log("Ignoring " + se.getServerInfoRef().getServerName());
                                _conflictingServers.put(serverId, se);
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Only entries that are not in the default list are considered, and the first one that matches
     * the new entry ends the scan. It is removed only if it is not up, its version is "-", and the
     * new entry's version differs. The new entry then takes over its preferred flag.
     */
    private void checkAndRemoveDefaultServer(ServerEntry se) {
        ServerList sl = getServerList(se.getServiceType());
        if (sl != null) {
            Enumeration e = sl.elements();
            while (e.hasMoreElements()) {
                ServerEntry temp = (ServerEntry) e.nextElement();
                // If the servers are matching
                if (DefaultList.isDefaultServer(temp.getServiceType(), temp) == false &&
                    matchesServer(temp, se)) {
                    // If the server is up
                    if (temp.getServerInfoRef().getStatus().equals("up")) {
                        // Don't do anything in this case
                        return;
                    // If the temp server isn't reusable
                    } else if (temp.getServerInfoRef().getServerVersion() != null &&
                        temp.getServerInfoRef().getServerVersion().equals("-") &&
                        temp.getServerInfoRef().getServerVersion().equals(se.getServerInfoRef().getServerVersion()) == false) {
                        // Set preferred status
                        se.getServerInfoRef().setPreferred(temp.getServerInfoRef().isPreferred());
                        // Force
                        removeServerEntry(temp, true, true);
                        return;
                    } else {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Replacement rules. If the old entry is SLP only, a user-added or broadcast newcomer wins. If
     * the old entry is SLP plus directory of places, only an SLP-only newcomer wins. If the old
     * entry is neither, a broadcast or user-added newcomer wins; otherwise the newer registration
     * date wins. If the old entry is user added, it loses only to an up entry when it is not up,
     * or to a newer registration date.
     */
    private boolean checkReplace(ServerEntry oldSE, ServerEntry newSE) {
        boolean doReplace = false;
        SourceInfo oldSI = oldSE.getSourceInfoRef();
        SourceInfo newSI = newSE.getSourceInfoRef();

        if (oldSI.isFoundViaUserAdded() == false) {
            // If old entry is not user added
            if (oldSI.isFoundViaBroadcast() && oldSI.isFoundViaDirPlaces() == false) {
                // If old entry is only from SLP
                if (newSI.isFoundViaUserAdded()) {
                    // If new entry is user added
                    doReplace = true;
                } else if (newSI.isFoundViaBroadcast()) {
                    // If new entry is also from SLP
                    doReplace = true;
                } else if (newSI.isFoundViaDirPlaces()) {
                    // If new entry is from dir places
                    doReplace = false;
                }
            } else if (oldSI.isFoundViaBroadcast() && oldSI.isFoundViaDirPlaces()) {
                // If old entry is SLP and Default
                if (newSI.isFoundViaBroadcast() && newSI.isFoundViaDirPlaces() == false) {
                    // If new entry is only SLP
                    doReplace = true;
                }
            } else if (newSI.isFoundViaBroadcast() || newSI.isFoundViaUserAdded()) {
                // If new entry is broadcast or user added
                doReplace = true;
            } else {
                // If new entry is from dir places
                doReplace = checkStartupDates(oldSE.getServerInfoRef(), newSE.getServerInfoRef());
            }
        } else if (oldSE.getServerInfoRef().getStatus().equals(
            "up") == false &&
            newSE.getServerInfoRef().getStatus().equals("up")) {
            doReplace = true;
        } else {
            doReplace =
                checkStartupDates(oldSE.getServerInfoRef(), newSE.getServerInfoRef());
        }
        return doReplace;
    }

    /**
     * Both startup strings must parse before registration dates are compared. Only a strictly
     * newer date replaces the old entry, so equal dates keep the old one.
     */
    private boolean checkStartupDates(ServerInfo oldSI, ServerInfo newSI) {
        if (isValidDate(oldSI.getServerStartup()) && isValidDate(newSI.getServerStartup())) {
			long oldDateOfReg = oldSI.getDateOfReg();
        	long newDateOfReg = newSI.getDateOfReg();
            if (newDateOfReg > oldDateOfReg) {
				// the new entry in the SM is newer than the old entry
					log("Old server should be removed: " + oldSI.getServerName());
                	return true;
            }
        }
        return false;
    }

    /**
     * Accepts a plain long such as "1234" or anything Date.parse accepts. null is invalid.
     */
    private boolean isValidDate(String d) {
		if(d!=null)
		{
	        try {
	            Long.parseLong(d);  
	            return true;
	        } catch (NumberFormatException e) {
	            try {
	                Date.parse(d);
	                return true;
	            } catch (Exception ex) {
	                return false;
	            }
	        }
	    }
        return false;
    }
    
    private boolean checkUpdate(ServerEntry oldSE, ServerEntry newSE) {
        return checkReplace(oldSE, newSE);
    }
    
    /**
     * Tokens are compared case-sensitively, and a null entry scope never matches.
     */
    private boolean containsScope(ServerEntry se, Vector scopeList) {
        boolean found = false;
        String seScopeList = se.getScope();
        if (seScopeList != null) {
            Vector seScopeVector = stringListToVector(seScopeList);
            for (int i = 0; i < seScopeVector.size() && !found; i++) {
                if (scopeList.contains(seScopeVector.get(i))) {
                    found = true;
                }
            }
        }
        return found;
    }
    
    // invoked from constructor
    private void setDebugOptions() {
    	// Any value other than "true", ignoring case, disables the task; an absent property
    	// enables it.
    	_locationEnabled = Boolean.valueOf(System.getProperty("location.enabled", "true")).booleanValue();
        _statusEnabled = Boolean.valueOf(System.getProperty("status.enabled", "true")).booleanValue();
        _cacheEnabled = Boolean.valueOf(System.getProperty("cache.enabled", "true")).booleanValue();
        
        log("Is location enabled? " + ((_locationEnabled) ? "Yes" : "No"));
        log("Is status enabled? " + ((_statusEnabled) ? "Yes" : "No"));
        log("Is caching enabled? " + ((_cacheEnabled) ? "Yes" : "No"));
    }
    
    /**
     * Integer division, so 1500 ms gives 1.
     */
    private long toSeconds(long millis) {
        return millis/1000;
    }
    
    //
    // ServerManager constructor
    //

    private ServerManager() throws Exception
    {
        // Debug options come first because the enable flags are read by later setup and tasks.
        setDebugOptions();

        // This needs the settings stored by init1.
        _smConfig = new ServerManagerConfig(_settings);
        
        _serverLists = new Hashtable();
        _listenerListManager = new ListenerListManager();
        _locationTaskManager = new TaskManager();
        _statusTaskManager = new TaskManager();
        _cacheTaskManager = new TaskManager();
        
        String cacheFilePathname;
        long lifetime;

        // Only these three exact os.name values get 3 threads, and every other system gets 5.
        if (isWindowsXP()) {
            _maxThreadPoolSize = 3;
        } else {
            _maxThreadPoolSize = 5;
        }
        _bgMode = true;
                
        _threadPool = new ThreadPool("SM_ThreadPool", 0, MAX_INITIAL_SIZE, MAX_THREAD_IDLE_TIME, true, 4);

        // for 48 hours
        lifetime = CACHE_LIFETIME;
        
        cacheFilePathname = _smConfig.getCacheFilePathname();
        
            _serverCache = new ServerCache(cacheFilePathname, lifetime, this);
        
        _secureMode = _smConfig.getSecureMode();
        _offlineMode = _smConfig.isOffline();

        // _bgMode starts true so that this call actually grows the pool from 2 to the foreground
        // size.
        setBackgroundMode(false);
        
        // Registers this manager statically, so requestSent sees outgoing requests from then on.
        RequestSender.addRequestListener(this);
        
        _loadedDefs = new Vector();
        _locators = new Hashtable();
        _agentInfos = new Hashtable();
        // Location services
        for (int i = 0; i < SERVICE_TYPES.length; i++) {
        	String serviceType = SERVICE_TYPES[i];
            addServerLocator(serviceType, new DefaultServerLocator(serviceType, this));
            _agentInfos.put(serviceType, new Vector());
        }
        
        _conflictingServers = new Hashtable();
    }
    
    public void dump() {
        System.out.println(
            "== SERVER LIST MANAGER =============================");
        Enumeration e = _serverLists.keys();
        while (e.hasMoreElements()) {
            String serviceType = e.nextElement().toString();
            
            System.out.println(" B | D | U | ST | KEY                           | SERVER INFO DATA");
            ServerList list = (ServerList) _serverLists.get(serviceType);
            Enumeration servers = list.elements();
            while (servers.hasMoreElements()) {
                ServerEntry se = (ServerEntry) servers.nextElement();
                        
                System.out.print(se.getSourceInfoRef().isFoundViaBroadcast() ? " x |" : "   |");
                System.out.print(se.getSourceInfoRef().isFoundViaDirPlaces() ? " x |" : "   |");
                System.out.print(se.getSourceInfoRef().isFoundViaUserAdded() ? " x |" : "   |"); 
                        
                ServerInfo sinfo = se.getServerInfoRef();
                // Assumes every status is at least two characters long.
                System.out.print(" " + sinfo.getStatus().substring(0, 2));
                        
                System.out.print("\t| " + sinfo.getKey());
                System.out.println("\t| " + sinfo.getServerName());
            }
        }
        System.out.println("====================================================");
    }
    
    /**
     * No-op listener that only keeps a service type's list and tasks alive.
     */
    static class MyServerListenerImpl implements ServerListener {
        public void handleServerEvent(ServerEvent se) {
        }
    }

    private boolean isWindowsXP() {
    	String osName = System.getProperties().getProperty("os.name");
    	String osNameSub = osName.substring(0, 3);
    	if (osNameSub.equals("Win") && (osName.equals("Windows NT") || osName.equals("Windows 2000") || osName.equals("Windows XP"))) {
    		return true;
    	}
    	return false;
    }

    /**
     * A registration made before stage 2, replayed by init2.
     */
    private static class ServerRegInfo {
        private String _serviceType;
        private ServerListener _serverListener;
        private long _locationPeriod;
        private long _statusPeriod;

        public ServerRegInfo (String serviceType, ServerListener serverListener, 
                              long locationPeriod, long statusPeriod) {
            _serviceType = serviceType;
            _serverListener = serverListener;
            _locationPeriod = locationPeriod;    
            _statusPeriod = statusPeriod;
        }
         
        public String serviceType() {
            return _serviceType;
        }
        
        public ServerListener serverListener() {
            return _serverListener;
        }
        
        public long locationPeriod() {
            return _locationPeriod;
        }
        
        public long statusPeriod() {
            return _statusPeriod;
        }
    }
    
    private static class Resolver extends Thread {
        private String hostname1;
        private String hostname2;
        private boolean matches = false;
        
        public Resolver(String hostname1, String hostname2) {
            this.hostname1 = hostname1;
            this.hostname2 = hostname2;
        }
        
        public void run() {
            try {
				InetAddress inetAddr1 = InetAddress.getByName(hostname1);
                InetAddress inetAddr2 = InetAddress.getByName(hostname2);
                
                if (inetAddr1.equals(inetAddr2)) {
                    matches = true;
                }
            } catch (UnknownHostException e) {
                //Ignore
            }
        }
        
        public boolean matches() {
            return matches;
        }
    }


	private static boolean _inited = false;
	private static boolean _inited2 = false;
	/**
	 * Filled by addServerListener before stage 2 and emptied by init2.
	 */
	private static Vector _delayedRegs = new Vector();
	
    private static ServerManager _serverManager;
    private static AppSettings _settings;
    private boolean _cacheLoaded = false;
    /**
     * Keyed by exact service type, with one ServerList per type.
     */
    private Hashtable _serverLists;
    private TaskManager _locationTaskManager;
    private TaskManager _statusTaskManager;
    private TaskManager _cacheTaskManager;
    private ListenerListManager _listenerListManager;
    private ThreadPool _threadPool;
    private int _maxThreadPoolSize;
    private ServerCache _serverCache;
    private ServerManagerConfig _smConfig;
    private boolean _secureMode;
    private boolean _offlineMode;
    private boolean _bgMode; // Background Mode
    /**
     * Service types whose default list has been loaded.
     */
    private Vector _loadedDefs;
    private Hashtable _locators;
    /**
     * Server id mapped to the entry ignored for a same-key id conflict.
     */
    private Hashtable _conflictingServers;
    private Hashtable _agentInfos;
    
    // tasks enabled
    private boolean _locationEnabled;
	private boolean _statusEnabled;
    private boolean _cacheEnabled;
}
