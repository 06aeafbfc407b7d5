package nlk.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerManager;
import nlk.util.resourceChoosers.HomeFoldersHelper;

/** 
 ** Looks up server information by id, URL or address through the ServerManager.
 **/ 
public class ServerList
{   
    /** Creates a new instance of ServerList */
  private ServerList() {
    _localServerInfo = null;
    _localServerId = null;
    // If getInstance fails, _serverManager stays null and later lookups will throw.
    try {
      _serverManager = ServerManager.getInstance();
    }
    catch (Exception x) {
      x.printStackTrace();
    }
  }

  /**
   * A lazily created singleton; the lock keeps two threads from building separate instances.
   */
  public static synchronized ServerList getServerList() {
    if ( _this == null )
      _this = new ServerList();
    return _this;
  }
  
  /** Retrieves the server info corresponding to the server Id. */
  public ServerInfo getServerInfo ( ObjectId serverId ) {    
    String funcname = "nlk.util.ServerList::getServerInfo: ";
    if ( serverId == null ) {
      throw new NullPointerException ( "serverId" );
    }
    try {
      // The local server is answered from the value set by setLocalServerInfo without asking the
      // ServerManager. getLocalServerId throws only while no id is set, so that case falls through
      // to the lookup.
      if (_localServerId != null && serverId.equals(getLocalServerId()))
          return _localServerInfo;
    }
    catch (Exception e) {
      // no local server id available.
    }
    ServerInfo serverInfo = _serverManager.getServerInfoById( serverId.toString() );
    if ( serverInfo == null ) {      
      String configCloudId = (String)CMapSettings.getCMapSettings().get("cloud.server.id");
      // A cloud id missing from the cache is matched by server name or a host name containing
      // "cmapcloud" among all places.
      if ( serverId.toString().equals(configCloudId) || HomeFoldersHelper.isCloudServerId(serverId.toString()) ) {
        Vector entireList = getEntirePlacesList(); 
        for ( int i = 0; i < entireList.size(); ++i ) {
          ServerInfo si      = (ServerInfo)entireList.get(i);
          if ( "IHMC CmapCloud".equalsIgnoreCase(si.getServerName()) ||
              (si.getHostName()!=null && si.getHostName().toLowerCase().contains("cmapcloud")) ) {
            serverInfo = si;
            break;
          }
        }
      }
    }
    if ( serverInfo == null ) {
      System.out.println(funcname + "Info: serverId  "+serverId+" is not in the ServerInfo cache.");
    }
    return serverInfo;
  }
  
  /** Retrieves the server info corresponding to the URL. */
  public ServerInfo getServerInfo ( URL url ) {
    return _serverManager.getServerInfoByURL(url);
  }
  
  /** Retrieves the server info corresponding to the address, port and service type. */
  public ServerInfo getServerInfo ( String ipAddress, int port, String serviceType ) {
    String key = ServerInfo.createKey(ipAddress, port, serviceType );
    return _serverManager.getServerInfoByKey(serviceType, key);
  }
  
  /** Retrieves an active list of Server Info's. */
  public Vector getPlacesList() {
    Vector pl = new Vector();
    Enumeration e = getEntirePlacesList().elements();
    while ( e.hasMoreElements() ) {
      ServerInfo sinfo = (ServerInfo)e.nextElement();      
      // Only servers whose status is "up", ignoring case, are kept.
      if ( sinfo.getStatus().equalsIgnoreCase("up") )
        pl.add(sinfo);
    }  
    return pl;
  }
   
  /** Returns the entire list of Places in the System, without respect
   *  to server status. */
  public Vector getEntirePlacesList(){
    return getServersList( "cmapV3" );
  }
  
  /** Returns the cached servers of the given service type ("*" for all),
   *  without respect to server status. */
  public Vector getServersList( String serviceType ){
    Vector list = new Vector();
    // "*" becomes null, which is passed to the ServerManager to ask for every service type.
    if ( serviceType.equalsIgnoreCase("*") ) {
      serviceType = null;
    }
    Enumeration e = _serverManager.getCachedListOfServers( serviceType );
    while ( e.hasMoreElements() ) {
      ServerInfo sinfo = (ServerInfo)e.nextElement();
      list.add(sinfo);
    }
    return list;
  }
  
  /** Provides a means by which a server can specify information that corresponds
      to the connections that are currently used by the client */
  public void setLocalServerInfo ( ObjectId serverId, ServerInfo serverInfo ) {
    _localServerId = serverId;
    _localServerInfo = serverInfo;
  }
  
  /** We shouldn't be able to read from the ServerList before the local server's 
   ** info has been acquired. */
  public ObjectId getLocalServerId ()
    throws Exception {
    if ( _localServerId == null ) {
      throw new NullPointerException ( "_localServerId" );
    }
    return _localServerId;
  }


  /** Returns true if the serverId is in our ServerList */
  public boolean containsKey ( String serverId ){
    return _serverManager.containsServerById(serverId);
  }
  
  /** Waits until the server list reaches the expected size or its length
   ** stays stable, or until maxSeconds have passed.
   */
  public void waitTilStable ( int maxSeconds ) {
    String funcname = "ServerList::waitTilStable("+maxSeconds+" seconds): ";
    int curSize = 0;
    long numSecs = 0;
    long totalTime = 0;
    // Checking once before the loop returns at once when the list is already large enough, with no
    // sleep.
    Vector upPlaces = getEntirePlacesList();
    if (upPlaces.size() >= _minExpectedListSize) {
      System.out.println(funcname + "No need to stabilize server list. Size " + upPlaces.size()
                         + " already satisfies min expectation of " + _minExpectedListSize);
      return;
    }
    String terminationMessage = " ... not sure! No reason given!";
    int numTries  = 0;
    while (true) {
      numTries++;
      curSize  = upPlaces.size();
      long startTime = System.currentTimeMillis();
      try {
        Thread.sleep ( 1000 ); // 1 second
      } catch ( java.lang.InterruptedException e ) {
        e.printStackTrace();
      }     
      upPlaces = getEntirePlacesList();
      long endTime = System.currentTimeMillis();
      totalTime += endTime - startTime;

      if (upPlaces.size() >= _minExpectedListSize) {
        terminationMessage = "upPlaces.size " + upPlaces.size() + " has already reached minimum size expectation of " + _minExpectedListSize;
        break;
      }
      // stop as soon as we have a non-empty list that has gone stable
      if (upPlaces.size() > 0 && curSize > 0 && upPlaces.size() == curSize) {
        terminationMessage = "the size of the Places list seems to have stabilized at " + curSize;
        break;
      }

      // Time is measured around each sleep and fetch, and is truncated to whole seconds, so the
      // loop can run one try past maxSeconds.
      numSecs = totalTime / 1000;
      if (numSecs > maxSeconds) {
        terminationMessage = "we tried for " + numSecs + " seconds (" + numTries + " tries), " +
          "and that exceeds the max allowed time of " + maxSeconds + " seconds";
        break;
      }

      if (curSize < upPlaces.size()) {
        System.out.println(funcname + "server list size is changing.  upPlaces.size() changed from " + curSize + " to " + upPlaces.size());
      }
    }
    numSecs = totalTime / 1000;
    System.out.println(funcname + "Returning after " + numSecs + " seconds (" + 
                       numTries + " tries) because " + terminationMessage + ".  Total time == " + totalTime + " ms.");

    // Now see if we can tell whether numbers should be adjusted downward
    int upPlacesSize = upPlaces.size();
    int tooLong = 5; // we waited 5 seconds- that's pretty long
    if (numSecs > tooLong && upPlacesSize < _minExpectedListSize) {
      String msg1   = "Took more than " + tooLong + " seconds (" + numSecs + " seconds) to stabilize the server list; "
        + "the size is only " + upPlacesSize + " and we expected it to reach at least " + _minExpectedListSize + ".";
      
      // try reducing the size of the expected list
      
      // first reduce down by only 1 if list is small, but if large reduce by 10%
      if (_minExpectedListSize <= 10)
        _minExpectedListSize--;
      else
        _minExpectedListSize = _minExpectedListSize - (int)(.1 * _minExpectedListSize);

      // don't reduce below 1 or below the achieved number

      if (_minExpectedListSize < 1) 
        _minExpectedListSize = 1;
      
      if (_minExpectedListSize < upPlacesSize)
        _minExpectedListSize = upPlacesSize;

      String msg2 = " So, we have lowered our minimum expected list size to " + _minExpectedListSize;
      System.out.println(funcname + msg1 + msg2);
    }

  }  
  
  // Variables:    
  private static ServerList _this = null;
  private ServerManager _serverManager;

  private ObjectId _localServerId;
  private ServerInfo _localServerInfo;
  
  /**
   * Starts high so the first wait relies on stability or the time limit; waitTilStable then lowers
   * it.
   */
  private int _minExpectedListSize = 1000;
} // end of class ServerList
