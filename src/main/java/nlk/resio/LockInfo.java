/*
 * Holds lock metadata in one Hashtable. The user-name, resource-info and client-id accessors are
 * typed wrappers over the generic put and get, using fixed string keys. A separate restricted flag
 * can be set but no method clears it.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * Information attached to a lock on a resource: user name,
 * resource info, client id and any other serializable data.
 *
 */
public class LockInfo implements Serializable {

  public LockInfo() { }

  public void setUserName(String userName) {
    put("user.name",userName);
  }
  
  public String getUserName() {
    return (String)get("user.name");
  }
  
  public void setResourceInfo(ResourceInfo resourceInfo) {
    put("resource.info.key", resourceInfo);
  }
  
  public ResourceInfo getResourceInfo() {
    return (ResourceInfo)get("resource.info.key");
  }
  
  public void setClientId(ObjectId clientId) {
    put("client.id",clientId);
  }
  
  public ObjectId getClientId() {
    return (ObjectId)get("client.id");
  }
  
  //-----------------------------------------------------------------
  // Public members
  //-----------------------------------------------------------------
  
  public Object put(Serializable key, Serializable value) {
    // Hashtable rejects null keys and values, so put or any setter given null throws
    // NullPointerException. A put under "user.name", "resource.info.key" or "client.id" replaces
    // the typed value, and a value of another type makes the matching getter fail its cast.
    return _data.put(key, value);
  }

  public Object get(Object key) {
    return _data.get(key);
  }
  
  /**
   * Marks this lock as restricted.
   */
  public void setRestricted() {
    _restricted = true;
  }
  
  public boolean isRestricted() {
    return _restricted;
  }
  
  //-----------------------------------------------------------------
  // Private members
  //-----------------------------------------------------------------
  
  private boolean _restricted = false;
  private Hashtable _data = new Hashtable();

  public static final String WRITE_LOCK = "WRITE_LOCK";
  
  public static final String ANY_LOCK = "ANY_LOCK";

}
