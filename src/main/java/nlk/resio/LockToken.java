package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Token given to those who attempt to add a lock 
 * on a resource
 *
 */
public class LockToken implements Serializable {

  /**
   * The creator counts as the first holder, so the count starts at 1, not 0.
   */
  public LockToken(ObjectId serverId, ObjectId resourceId, 
                   String hashKey, LockInfo lockInfo) 
  {
    _serverId = serverId;
    _resourceId = resourceId;
    _hashKey = hashKey;
    _lockInfo = lockInfo;
  }

  public String getHashKey() {
    return _hashKey;
  }
  
  public ObjectId getServerId() {
    return _serverId;
  }
  
  public ObjectId getResourceId() {
    return _resourceId;
  }
  
  public synchronized void incCount() {
    _lockCount++;
  }
  
  /**
   * Returns the count after decrementing, so the caller can tell from a single locked call when it
   * reaches 0.
   */
  public synchronized int decCount() {
    _lockCount--;
    return _lockCount;
  }
  
  public synchronized int getCount() {
    return _lockCount;
  }
  
  /**
   *  Returns the shared LockInfo reference, not a copy.
   *  Be aware that members may be read or even changed externally!
   */
  public LockInfo getLockInfo() {
    return _lockInfo;
  }
  
  /**
   * Marks the underlying LockInfo as restricted.
   */
  public void setRestricted() {
    // Changes the shared LockInfo, so every token and caller holding that LockInfo sees the
    // restriction.
    _lockInfo.setRestricted();
  }
  
  public boolean isRestricted() {
    return _lockInfo.isRestricted();
  }
  
  //-----------------------------------------------------------------
  // Private members
  //-----------------------------------------------------------------
   
  private int _lockCount = 1;
  private ObjectId _serverId;
  private ObjectId _resourceId;
  private String _hashKey;
  private LockInfo _lockInfo;
  
  //toString() returns the hash key built from the server and resource ids
  public String toString() {
    // Rebuilt from the ids on each call rather than returning _hashKey, so it equals getHashKey()
    // only if the key was built the same way.
    return ResourceLockManager.makeHashKey(_serverId, _resourceId);
  }
  
  /**
   * Fixed so that serialized tokens stay readable when the class is recompiled.
   */
  static final long serialVersionUID = 6172371072927436606L;
  
}
