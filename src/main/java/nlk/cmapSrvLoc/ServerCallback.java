/*
 * Holds one server status notification for the server locator. Each constructor sets _type plus
 * the fields for one kind of notification. The fields it does not set stay null or false, so
 * readers should check _type before using them.
 */
package nlk.cmapSrvLoc;

import java.util.Hashtable;

/**
 * This class contains the information of a server status
 * action that occurred to notify the CMapServerLocator module.
 */
public class ServerCallback
{

  //
  // Constructors
  //

  public ServerCallback(String type, String serviceType, ServerInfo newServerInfo)
  {
    _type = type;
    _serviceType = serviceType;
    _newServerInfo = newServerInfo;
  }

  /**
   * This is the only constructor that sets _oldServerInfo and _visible.
   */
  public ServerCallback(String type, String serviceType, ServerInfo oldServerInfo, ServerInfo newServerInfo, boolean visible)
  {
    _type = type;
    _serviceType = serviceType;
    _newServerInfo = newServerInfo;
    _oldServerInfo = oldServerInfo;
    _visible = visible;
  }

  /**
   * Only the type and the exception are set; _serviceType and both ServerInfo fields stay null.
   */
  public ServerCallback(String type, Exception xcp)
  {
    _type = type;
    _exception = xcp;
  }

  /**
   * Carries a raw Hashtable payload; no server info is set.
   */
  public ServerCallback(String type, Hashtable slpCallback)
  {
    _type = type;
    _slpCallback = slpCallback;
  }

  public ServerCallback(String type, String message)
  {
    _type = type;
    _message = message;
  }

  //
  // Public Members
  //

  
  public static final String SERVER_FOUND_TYPE = "serverFound";
  public static final String SERVER_REMOVED_TYPE = "serverRemoved";
  public static final String SERVER_CHANGED_TYPE = "serverChanged";
  public static final String SLP_TYPE = "slp";
  public static final String MESSAGE_TYPE = "message";
  public static final String EXCEPTION_TYPE = "exception";
  

  /**
   * Normally one of the *_TYPE constants above; it tells which of the remaining fields are filled.
   */
  public String _type;
  public String _serviceType;
  public ServerInfo _newServerInfo;
  public ServerInfo _oldServerInfo;
  public boolean _visible;
  public Exception _exception;
  public String _message;
  public Hashtable _slpCallback;

}
