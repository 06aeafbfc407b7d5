/*
 * Carries the parameters of a server-side service call as Hashtable entries under fixed string
 * keys. Each setter stores its value both in the table and in a private field. Getters read back
 * from the table, while toString reads the private fields, so values put directly through
 * Hashtable methods show in getters but not in toString. The full constructor requires clientId,
 * userId, password, accountsList and serviceParam to be non-null, the last two through their
 * setters.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;

/**
The ServiceRequest class is a Hashtable subclass containing request
parameters for services that will be run on servers.
*/
public class ServiceRequest extends Hashtable
{
public ServiceRequest ()
{ super(); }

public ServiceRequest (
    ObjectId		clientId,
    Vector		accountsList,
    String		userId,
    String		password,
    Serializable	serviceParam
  )
{
super();
  if (clientId == null) {
    throw new NullPointerException("clientId");
  }
  if (userId == null) {
    throw new NullPointerException("userId");
  }
  if (password == null) {
    throw new NullPointerException("password");
  }
  setClientId(clientId);
  setAccountsList(accountsList);
  setUserId(userId);
  setPassword(password);
  setServiceParam(serviceParam);
}

public void setClientId (ObjectId clientId)
{
  // A null clientId leaves any earlier table entry in place, while the field becomes null.
  if (clientId != null) {
    put("client.id", clientId);
  }
  _clientId = clientId;
}

public void setAccountsList (Vector accountsList)
{
  if (accountsList == null) {
    throw new NullPointerException("accountsList");
  }
  put("accounts.list", accountsList);
  _accountsList = accountsList;
}

public void setUserId (String userId)
{
  if (userId == null) {
    throw new NullPointerException("userId");
  }
  put("user.id", userId);
  _userId = userId;
}

public void setPassword (String password)
{
  if (password == null) {
    throw new NullPointerException("password");
  }
  put("password", password);
  _password = password;
}

/**
Sets the parameter of the service that is to be run on the server.
*/
public void setServiceParam (Serializable serviceParam)
{
  if (serviceParam == null) {
    throw new NullPointerException("serviceParam");
  }
  put("service.param", serviceParam);
  _serviceParam = serviceParam;
}

public int setDeveloperVersion (String developerVersion) throws NumberFormatException
{
  int i;
  try {
    // The string is parsed before it is stored, so invalid input stores nothing. For example, "8"
    // stores the string "8" and returns 8.
    i = Integer.parseInt(developerVersion);
  } catch (Exception xcp) {
    xcp.printStackTrace();
    throw new NumberFormatException(developerVersion);
  }
  put("developer.client.version", developerVersion);
  return i;
}
  
public ObjectId getClientId ()
{
  return (ObjectId)get("client.id");
}

public Vector getAccountsList ()
{
  return (Vector)get("accounts.list");
}

public String getUserId ()
{
  return (String)get("user.id");
}

public String getPassword ()
{
  return (String)get("password");
}

public Object getServiceParam ()
{
  return get("service.param");
}

public int getDeveloperVersion () throws NumberFormatException
{
  String s = (String)get("developer.client.version");
  // A request that never had a version set reports 0.
  if (s == null) {
    return 0;
  }
  try {
    return Integer.parseInt(s);
  } catch (Exception xcp) {
    xcp.printStackTrace();
    throw new NumberFormatException(s);
  }
}

public String setDeveloperVersion ()
{
  put("developer.client.version", "8");
  return "8";
}

public String getStaticDeveloperVersion ()
{
  return "8";
}

/**
Returns a brief description of this service request, intended
for debugging.
*/
public String toString()
{
  StringBuffer sbuf = new StringBuffer();
  String functionName;
  // The function name comes from the "function.name" key when the parameter is a Hashtable, or
  // from getServiceFunction when it is a ServiceRequestEvt.
  if (_serviceParam instanceof Hashtable) {
    functionName = (String)((Hashtable)_serviceParam).get("function.name");
    if (functionName != null) {
      sbuf.append("functionName='" + functionName + "'::");
    }
  } else if (_serviceParam instanceof ServiceRequestEvt) {
    functionName = ((ServiceRequestEvt)_serviceParam).
		getServiceFunction();
    if (functionName != null) {
      sbuf.append("functionName='" + functionName + "'::");
    }
  }
  sbuf.append("_clientId='" + _clientId + "'::_userId='" + _userId + "'");
  return sbuf.toString();
}

public static final int LDAP_VERSION_1 = 5;

public static final String CLIENT_INFO_KEY = "client.info";
public static final String OPERATION_INFO_KEY = "logical.operation.info";

private ObjectId _clientId;
private Vector _accountsList;
private String _userId;
private String _password;
private Object _serviceParam;

private static final long serialVersionUID = 7262524069469251991L;
} /* end of public class ServiceRequest */
