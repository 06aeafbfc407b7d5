/*
 * Tracks which WebSearch server to use, as a singleton listener registered with the ServerManager
 * for the "wsServerCXL" service type. Construction registers the listener in one of two ways. It
 * either enables periodic server location or, when the websearch.server.host property is set,
 * disables location and adds that single server by hand. handleServerEvent then keeps _serversHT
 * holding the servers reported up, and after each change picks the one with the lowest
 * serverPriority as _currServerInfo, which callers read through getServerInfo. Event handling and
 * the getter are synchronized on the same instance, so the current server is read and replaced
 * under one lock.
 */
package nlk.wsServer.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerEntry;
import nlk.serverManager.ServerEvent;
import nlk.serverManager.ServerListener;
import nlk.serverManager.ServerManager;

/**
 * Keeps track of the available WebSearch servers through the server manager
 */

public class WSServerUtil implements ServerListener
{
    public static final String  SERVICE_TYPE = "wsServerCXL";
    public static final int SERVER_LOCATION_PERIOD = 3600000;	// 1 hour
    public static final int SERVER_STATUS_PERIOD = 600000;		// 10 minutes

    private WSServerUtil()
    {
    	if (_registeredWithSLM)
    		return;

		// A host given as a system property is used directly instead of locating servers
		String wsServerHost = System.getProperty("websearch.server.host");
		if (wsServerHost != null)
		{
			// This default is used when the port property is missing or not a number, because
			// parseInt throws in both cases and the exception is swallowed.
			int wsServerPort = 4999;
			try{
				wsServerPort = Integer.parseInt(System.getProperty("websearch.server.port"));
			} catch (Exception e){}
			System.out.println ("WSServerUtil :: init() >> will use [" + wsServerHost + ":" + wsServerPort + "] as the server. Won't use the SLM.");
			// Register the listener without server location, so the SLM
			// still reports status changes of the server
			try
			{
				_slm = ServerManager.getInstance();
				_slm.addServerListener(WSServerUtil.SERVICE_TYPE, this, -1, WSServerUtil.SERVER_STATUS_PERIOD);
				_registeredWithSLM = true;
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Now add the server
			ServerInfo wnServerInfo = new ServerInfo (wsServerHost, wsServerPort, SERVICE_TYPE);
			_slm.addServer(wnServerInfo, /* fireEvent = */ true);
		}
		else
		{
			// Let the SLM locate the servers periodically
			try
			{
				_slm = ServerManager.getInstance();
				_slm.addServerListener(WSServerUtil.SERVICE_TYPE, this, WSServerUtil.SERVER_LOCATION_PERIOD, WSServerUtil.SERVER_STATUS_PERIOD);
				_registeredWithSLM = true;
			} 
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }

    // Returns the singleton instance, creating it if needed
    public static synchronized WSServerUtil getInstance()
    {
    	// Synchronized so that concurrent first calls create and register only one instance.
    	if (_instance == null)
    	{
    		_instance = new WSServerUtil();
    	}
		return _instance;
    }
      
    /*
     * Creates the instance and registers it with the server manager
     */
    public static synchronized void init()
    {	
    	getInstance();
    }
    
    //
    // Implementation of ServerListener
    //
    
    @Override
    public synchronized void handleServerEvent(ServerEvent event)
	{
		// On an update, statuses other than "up" and "down" are ignored.
		int eventType = event._type;
		
		ServerEntry sEntry = event._serverEntry;
		ServerInfo sInfo = sEntry.getServerInfoRef();
		String status = sInfo.getStatus();
		
		// 2: status changed
		if (eventType == ServerEvent.SERVER_UPDATED)
		{
			if (status.equals("up"))
			{
				log("ServerEvent.SERVER_UP");
				handleServerUp(sInfo);
			}
			else if (status.equals("down"))
			{
				log("ServerEvent.SERVER_DOWN");
				// For a down report, the previous entry's info supplies the key that is removed
				// from the table.
				sInfo = event._oldServerEntry.getServerInfoRef();
				handleServerDown(sInfo);
			}
		}
		// 3: removed
		else if (eventType == ServerEvent.SERVER_REMOVED)
		{
			log("ServerEvent.SERVER_REMOVED");
			sInfo = event._serverEntry.getServerInfoRef();
			handleServerRemoved(sInfo);
		}
		// 1: added
		else if (eventType == ServerEvent.SERVER_ADDED)
		{
			// Added events are only logged, so a server becomes selectable only after an update
			// reports its status as up.
			log("ServerEvent.SERVER_ADDED");			
		}

	}
    
    //
    // Public Methods
    //
    public synchronized ServerInfo getServerInfo()
    {
    	return _currServerInfo;
    }
    
    //
    // Private methods
    //
    private Enumeration getServerList()
    {
    	// Hashtable enumeration order is unspecified, so the copy is sorted to put the lowest
    	// priority value first.
    	Vector vAux = new Vector(_serversHT.size());
    	Enumeration en = _serversHT.elements();
    	while (en.hasMoreElements())
    	{
    		vAux.add(en.nextElement());
    	}
    	
    	// Order the list by priority
    	Collections.sort(vAux, _comp);
    	
    	en = vAux.elements();
    	
    	return en;
    }
    
    private void handleServerUp(ServerInfo sInfo)
    {
    	if (sInfo == null)
			return;

    	// The table is keyed by server key, so a repeated up report replaces the entry instead of
    	// adding a duplicate. The choice is recomputed every time, so a newly up server with a
    	// lower priority value takes over.
    	_serversHT.put(sInfo.getKey(), sInfo);
    	
    	setServerInfo(findBestServer());
    }
    
    private void handleServerDown(ServerInfo sInfo)
    {
    	if (sInfo == null)
			return;
    	
    	String sInfoKey = sInfo.getKey();
    	
        //
        // Remove the server from the hash table
        //
    	if (_serversHT.containsKey(sInfoKey))
    	{
    		_serversHT.remove(sInfoKey);
    	}

    	//
    	// Current server is dead, let's find another one
    	//
    	if ( (_currServerInfo != null) && 
    		 (_currServerInfo.getKey().equals(sInfoKey)) )
    	{
    		// Only the loss of the current server triggers reselection; if no servers are left,
    		// the current one becomes null.
    		setServerInfo(findBestServer());
    	}
    	
    }
    
    private void handleServerRemoved(ServerInfo sInfo)
    {
    	handleServerDown(sInfo);
    }

    /**
     * Returns null when no servers are known.
     */
    private ServerInfo findBestServer()
    {
		Enumeration en = getServerList();
		ServerInfo sInfo = null;
		if (en.hasMoreElements())
			sInfo = (ServerInfo)en.nextElement();

		return sInfo;
    }
    
    private void setServerInfo(ServerInfo sInfo)
    {
		if (sInfo == null)
		{
			log("setServerInfo :: sInfo = null");
			_currServerInfo = null;
			return;
		}
		else
		{
			log("setServerInfo :: [" + sInfo.getKey() + "]");
		}

		// A matching key means the same server, so the existing object is kept and only a log line
		// is written.
		if (_currServerInfo != null && _currServerInfo.getKey().equals(sInfo.getKey()))
		{
			log("setServerInfo :: new ServerInfo [" + sInfo.getKey() + "] " +
				"is equal to the current one [" + _currServerInfo.getKey() + "]. Won't update.");
			return;
		}
		
		_currServerInfo = sInfo;
		log("setServerInfo :: " + sInfo.getIPAddress() + ":" + sInfo.getPortNumber());
    }
    
    private void log(String msg)
    {
    	System.out.println ("[WSServerUtil] " + msg);
    }
    
    //
    // Private classes
    //
    private static class ServerInfoComparator implements Comparator
	{
		@Override
		public int compare(Object objA, Object objB)
		{
			if ( !(objA instanceof ServerInfo) || !(objB instanceof ServerInfo) )
				return 0;
            
			ServerInfo sInfoA = (ServerInfo)objA;
			ServerInfo sInfoB = (ServerInfo)objB;

			// Missing or unparsable priorities count as Integer.MAX_VALUE, so such servers sort
			// last. For example, priority "1" against a missing one gives 1 - MAX_VALUE, a
			// negative value, which places the first ahead. Objects that are not ServerInfo
			// compare as equal.
			int priorityA = Integer.MAX_VALUE;
			int priorityB = Integer.MAX_VALUE;

			String strAux = (String)sInfoA.get("serverPriority");
			if (strAux != null)
			{
				try{
					priorityA = Integer.parseInt(strAux);
				} catch (Exception e) {}
			}

			strAux = (String)sInfoB.get("serverPriority");
			if (strAux != null)
			{
				try{
					priorityB = Integer.parseInt(strAux);
				} catch (Exception e) {}
			}

			return (priorityA - priorityB);
		}
	} // end ServerInfoComparator
    
    //
    // Private members
    //
    private static Comparator	_comp = new ServerInfoComparator();
    private static WSServerUtil	_instance = null;
    /**
     * Keyed by ServerInfo.getKey() and holds only servers last reported up.
     */
    private Hashtable			_serversHT = new Hashtable();
    private boolean				_registeredWithSLM = false;
    private ServerManager		_slm = null;
    /**
     * Null until a server comes up, and null again whenever no known server remains.
     */
    private ServerInfo			_currServerInfo = null;
} // end WSServerUtil
