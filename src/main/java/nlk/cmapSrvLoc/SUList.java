package nlk.cmapSrvLoc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client side collection of available servers based on their types.
 */
public class SUList
{

    //
    // Constructors
    //

    /**
     * Creates a SUList.
     */
    public SUList()
    {
        _slpServers = new Hashtable();
        _privServers = new Hashtable();
        _privServersRefs = new Hashtable();
    }

    //
    // Protected Methods
    //

    protected synchronized boolean createList(String sTypeKey)
    {
        Object value = _slpServers.get(sTypeKey);
  	if (null == value)
  	{
  	    _slpServers.put(sTypeKey, new Hashtable());
        return true;
  	}

  	return false;
    }
    
    /**
     * This method checks if the server id is added to any of the 
     * public or private lists.
     */
    protected boolean serverIdUsed(String sTypeKey, String serverId)
    {
        Enumeration publCurList = getList(sTypeKey).elements();
        Enumeration privCurList = getPrivList(sTypeKey).elements();

  	while(publCurList.hasMoreElements() || privCurList.hasMoreElements())
        {
  	    if (publCurList.hasMoreElements())
            {
  	        ServerInfo sinfo = (ServerInfo) publCurList.nextElement();
                
  		if (sinfo.getServerId().equalsIgnoreCase(serverId))
      		{
                    return true;
                }
            }
  		
  	    if(privCurList.hasMoreElements())
            {
  	        ServerInfo sinfo = (ServerInfo) privCurList.nextElement();
                    
                if (sinfo.getServerId().equalsIgnoreCase(serverId))
                {
                    return true;
                }
  	    }
  	}
  	
        return false;
  	
    }

    /**
     * Returns false when the key is already in either list or the serverId clashes, so a server
     * lives in at most one list.
     */
    protected synchronized boolean addServer(String sTypeKey, ServerInfo serverInfo) 
    {
        //Check if the server is already on the public list
        if(getServer(sTypeKey, serverInfo.getKey()) != null) return false;

        //Check if the server is already on the private list
        if(getPrivateServer(sTypeKey, serverInfo.getKey()) != null) return false;

        //Check if the serverId is repeated in any of the lists.
        if(serverIdUsed(sTypeKey, serverInfo.getServerId()))
        {
            System.out.println(_className 
            + " WARNING: The server " + serverInfo + " has the same ServerId than another server in the list.");
            return false;
        }

        //Add the server to the public list
        setServer(sTypeKey, serverInfo);
        return true;
    }

    /**
     * A known key only gains a reference and returns false; true means the server itself was new
     * and was put in the private list with its first reference.
     */
    protected synchronized boolean addPrivateServer(	
            String sTypeKey, ServerInfo serverInfo, String ipAddressAndPort)
    {
        //Check if the server is already on the public list
        if(getServer(sTypeKey, serverInfo.getKey()) != null) {
            addPrivateServerRef(sTypeKey, serverInfo.getKey(), ipAddressAndPort);
            System.out.println(_className + " Added a reference. (public)");
            return false;
        }

        //Check if the server is already on the private list
        if(getPrivateServer(sTypeKey, serverInfo.getKey()) != null) {
            addPrivateServerRef(sTypeKey, serverInfo.getKey(), ipAddressAndPort);
            System.out.println(_className + " Added a reference. (private)");
            return false;
        }

        //Check if the serverId field is repeated.
        if(serverIdUsed(sTypeKey, serverInfo.getServerId()))
        {
            System.out.println(_className 
            + " WARNING: The server " + serverInfo + " has the same ServerId than another server in the list.");
            return false;
        }

        //Add the server to the private list
        setPrivateServer(sTypeKey, serverInfo);
        addPrivateServerRef(sTypeKey, serverInfo.getKey(), ipAddressAndPort);
        return true;
    }

    private boolean isServerAdded(String sTypeKey, String serverKey)
    {
        //Check if the server is already on the private list
        if(getPrivateServer(sTypeKey, serverKey) != null)
            return true;

        //Check if the server is already on the public list
        if(getServer(sTypeKey, serverKey) != null)
            return true;

        return false;
    }

  protected Enumeration getSFKeys()
  {
    return _slpServers.keys();
  }

  protected Enumeration getPrivateSFKeys()
  {
      return _privServers.keys();
  }

  protected synchronized void setList(String sTypeKey, Hashtable servers)
  {
    _slpServers.put(sTypeKey, servers);
  }

  /**
   * An unknown type gives a fresh empty table that is not stored, so callers must write it back
   * through setList to keep changes.
   */
  protected Hashtable getList(String sTypeKey)
  {
    Hashtable list = (Hashtable) _slpServers.get(sTypeKey);
    if (list == null)
    {
	    list = new Hashtable();
    }
    return list;
  }

  protected synchronized void setServer(String sTypeKey, ServerInfo serverInfo)
  {
    // getList never returns null, so this check never fires.
    Hashtable currentList = getList(sTypeKey);
    if (currentList == null)
    {
      currentList = new Hashtable();
    }
    currentList.put(serverInfo.getKey(), serverInfo);
    // Needed for a new type, since getList returned an unstored table.
    setList(sTypeKey, currentList);
  }

  protected ServerInfo getServer(String sTypeKey, String key)
  {
    Hashtable currentList = getList(sTypeKey);

    if (currentList == null)
    {
	   return null;
    }

    return (ServerInfo) currentList.get(key);
  }
  
  /**
   * Checks the public and private lists alternately, so with a duplicated id either list's entry
   * may be returned.
   */
  protected ServerInfo getByServerId(String sTypeKey, String serverId)
  {
        Enumeration publCurList = getList(sTypeKey).elements();
        Enumeration privCurList = getPrivList(sTypeKey).elements();

  	while(publCurList.hasMoreElements() || privCurList.hasMoreElements())
        {
  	    if (publCurList.hasMoreElements())
            {
  	        ServerInfo sinfo = (ServerInfo) publCurList.nextElement();
                
  		if (sinfo.getServerId().equalsIgnoreCase(serverId))
      		{
                    return sinfo;
                }
            }
  		
  	    if(privCurList.hasMoreElements())
            {
  	        ServerInfo sinfo = (ServerInfo) privCurList.nextElement();
                    
                if (sinfo.getServerId().equalsIgnoreCase(serverId))
                {
                    return sinfo;
                }
  	    }
  	}
  	
        return null;
  }

  //If the server is on the private list is not returned.
  protected synchronized ServerInfo removeServer(String sTypeKey, String key)
  {
    Hashtable currentList = getList(sTypeKey);
    if (currentList == null)
    {
      return null;
    }

    ServerInfo removedServer = (ServerInfo)currentList.remove(key);
    if(removedServer != null)
    {
        System.out.println(_className + " Removed: " + key);

        //Only return it if it isn't also on the private list
        if(getPrivateServer(sTypeKey, key) == null)
            return removedServer;
    }

    return null;
  }

  protected synchronized void setPrivList(String sTypeKey, Hashtable privServers)
  {
    _privServers.put(sTypeKey, privServers);
  }

  /**
   * Like getList, an unknown type gives an unstored empty table.
   */
  protected Hashtable getPrivList(String sTypeKey)
  {
    Hashtable list = (Hashtable)_privServers.get(sTypeKey);
    if (list == null)
    {
	    list = new Hashtable();
    }
    return list;
  }

  protected synchronized void setPrivateServer(String sTypeKey, ServerInfo serverInfo)
  {
    Hashtable currentList = getPrivList(sTypeKey);
    if (currentList == null)
    {
      currentList = new Hashtable();
    }
    currentList.put(serverInfo.getKey(), serverInfo);
    setPrivList(sTypeKey, currentList);
  }

  protected ServerInfo getPrivateServer(String sTypeKey, String key)
  {
    Hashtable currentList = getPrivList(sTypeKey);
    if (currentList == null)
    {
	return null;
    }

    return (ServerInfo) currentList.get(key);
  }

  /**
   * Finds the server by one of its references; each ipAddressAndPort is expected to point to one
   * server, and the first match is used.
   */
  protected synchronized ServerInfo removePrivateServer(String sTypeKey, String ipAddressAndPort)
  {
    String refKey = getPrivateServerRefKey(sTypeKey, ipAddressAndPort);
    ServerInfo sinfo = (refKey == null) ? null : getPrivateServer(sTypeKey, refKey);
    if(sinfo != null)
    {
      //Drop the reference and the server once no references remain
      if(removePrivateServer(sTypeKey, sinfo.getKey(), ipAddressAndPort))
      {
        return sinfo;
      }
    }
    else if(refKey != null)
    {
      //Drop a reference held on a server that is not in the private list
      removePrivateServerRef(sTypeKey, refKey, ipAddressAndPort);
    }

    return null;
  }

  //It can only remove a server from the private list.
  //Removes the reference of ipAddressAndPort and, when no
  //references remain, removes the server from the private list.
  //Returns true only if the server was removed.
  //If the server is not in the private list, returns false
  protected synchronized boolean removePrivateServer(String sTypeKey, String key, String ipAddressAndPort)
  {
    Hashtable currentList = getPrivList(sTypeKey);

    if (currentList == null)
    {
	    return false;
    }

    if(currentList.containsKey(key))
    {
      // A count of 0 is also returned when no reference list exists, so an entry without
      // references is removed on the first call.
      if(removePrivateServerRef(sTypeKey, key, ipAddressAndPort) == 0)
      {
        if((currentList.remove(key)) != null)
        {
          setPrivList(sTypeKey, currentList);
          return true;
        }
      }
    }

    return false;
  }


    protected void dump()
    {
  	System.out.println("****************************************************");
        System.out.println("PUBL LIST: ");
  	Enumeration e = _slpServers.elements();
  	while(e.hasMoreElements())
  	    System.out.println(e.nextElement());

        System.out.println("PRIV LIST: ");
  	e = _privServers.elements();
  	while(e.hasMoreElements())
  	    System.out.println(e.nextElement());

  	System.out.println("****************************************************");
    }

      private synchronized void addPrivateServerRef(String sTypeKey, String key, String ipAddressAndPort)
      {
        Hashtable refs = (Hashtable)_privServersRefs.get(sTypeKey);

        if(refs == null)
        {
          refs = new Hashtable();
        }

        // The same ipAddressAndPort can be added twice; Vector.remove drops one copy per call, so
        // it must be removed once for each add.
        Vector ipPorts = (Vector)refs.get(key);
        if(ipPorts == null)
        {
            ipPorts = new Vector();
        }

        ipPorts.add(ipAddressAndPort);

        refs.put(key, ipPorts);

        _privServersRefs.put(sTypeKey, refs);
      }

      private synchronized int removePrivateServerRef(String sTypeKey, String key, String ipAddressAndPort)
      {
        Hashtable refs = (Hashtable)_privServersRefs.get(sTypeKey);

        if(refs == null)
        {
          //This ipPort is not registered in this list
          return 0;
        }

        Vector ipPorts = (Vector)refs.get(key);
        if(ipPorts == null)
        {
            //This ipPort is not registered in this list
            return 0;
        }

        // Removing an address that is not present leaves the count unchanged.
        ipPorts.remove(ipAddressAndPort);

        refs.put(key, ipPorts);

        _privServersRefs.put(sTypeKey, refs);

        //Return the number of ipPorts that registered that server.
        return ipPorts.size();
      }

    /**
     * The key of the server that ipAddressAndPort registered, or null. Hashtable key order is not
     * fixed, so if an address refers to several servers, which one is returned is arbitrary.
     */
    private String getPrivateServerRefKey(String sTypeKey, String ipAddressAndPort)
    {
        Hashtable refs = (Hashtable)_privServersRefs.get(sTypeKey);
        if(refs == null)
        {
            //This ipPort is not registered in this list
            return null;
        }

        Enumeration e = refs.keys();
        while(e.hasMoreElements())
        {
            String key = e.nextElement().toString();
            Vector v = (Vector)refs.get(key);
            if(v != null && v.contains(ipAddressAndPort))
            {
                return key;
            }
        }

        return null;
    }

    public ServerInfo getPrivateServerRef(String sTypeKey, String ipAddressAndPort)
    {
        //The ipPort has registered this server from the key
        String key = getPrivateServerRefKey(sTypeKey, ipAddressAndPort);
        return (key == null) ? null : getPrivateServer(sTypeKey, key);
    }

    //
    // Members
    //

    // private Hashtable of Hashtables indexed by Service Type
    // each hashtable of ServerInfo indexed by Key
    private Hashtable _slpServers;
    /**
     * Private servers, laid out like _slpServers.
     */
    private Hashtable _privServers;
    /**
     * Per service type, a table from server key to a Vector of ipAddressAndPort strings.
     */
    private Hashtable _privServersRefs;

    private String _className = "SUList.java::";
  
}
