package nlk.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerAdvertiser;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.cmapSrvLoc.ServerLocationManager;

/** Responsible for registering/deregistering a server with the server location service.
 ****/
public class ServerRegistrar
{
  private static ServerAdvertiser      _advertiser;

  /** Registers the server for the given lifetime and remembers the URL
   ** string that identifies the advertised service */
  public static void register ( ServerInfo serverInfo, int lifetime )
    throws Exception {
      
    // determine which advertiser to use
    checkAdvertiser();

    String url = _advertiser.register(serverInfo, lifetime);
    // Each URL is kept once, so deregister() releases every registered service a single time.
    if ( ! _urls.contains(url) )
      _urls.addElement(url);
    // The cache is cleared whenever registrations change, so later lookups query the advertiser
    // again.
    _servicesCache.clear();
  }
  
  /** Deregisters every service URL registered so far. */
  public static void deregister ()
    throws Exception {
    
    // determine which advertiser to use
    checkAdvertiser();

    Enumeration e = _urls.elements();
    while ( e.hasMoreElements() ) {
      String url = (String)e.nextElement();
      _advertiser.deregister(url);
    }
    _urls.clear();
    _servicesCache.clear();
  }
  
  
  /** Returns the set of servers that match to the given service request,
   ** or null if no advertiser is available. */
  public static Vector getRequestedServices ( String servicesRequest ) {   
    try {
      checkAdvertiser();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    // Results are cached by the full request string until the next register or deregister. Callers
    // get the cached Vector itself.
    if ( ! _servicesCache.containsKey( servicesRequest ) ) {
      // The delimiter is a StringTokenizer set of the characters ':' and '/', not a fixed string.
      // A filter holding those characters is cut at the first one.
      StringTokenizer st = new StringTokenizer(servicesRequest,SERVICES_REQUEST_DELIMITER);
      String serviceType = "";
      String filter = "";
      if ( st.hasMoreTokens() )
        serviceType = st.nextToken();
      if ( st.hasMoreTokens() )
        filter      = st.nextToken();
            
      Vector v = new Vector();
      Enumeration e = _advertiser.getServices(serviceType, filter);
      while ( e.hasMoreElements() ) {
        ServerInfo si = (ServerInfo)e.nextElement();
        v.addElement(si);
      }
      _servicesCache.put(servicesRequest, v);
    }
    return (Vector)_servicesCache.get(servicesRequest);
  }
  
  
  /** A helper method to create the services request string */
  public static String createServicesRequest( String serviceType, String filter) {
    return serviceType + SERVICES_REQUEST_DELIMITER + filter;
  }
  
  
  /**
   * The "slp" advertiser is created on first use and then reused by every later call.
   */
  private static void checkAdvertiser () 
    throws Exception {  
    // determine which advertiser to use
    
    if ( _advertiser == null ) {
      String proto = "slp";
      System.out.println( "Obtaining an advertiser for protocol: " + proto);
      ServerLocationManager.initLocationManager(proto);
      _advertiser = ServerLocationManager.getAdvertiser();            
    }    
  }  
    
  
  // Variables:
  private static Vector                _urls = new Vector();
  private static final String          SERVICES_REQUEST_DELIMITER = "://";
  private static Hashtable             _servicesCache = new Hashtable();
} // end of class ServerRegistrar
