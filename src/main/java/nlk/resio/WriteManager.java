/*
 * Coordinates concurrent writes of resources through one shared table that maps each issued
 * WriteToken to the state of a write in progress. A begin call decides from the resource id
 * whether the resource already exists, registers a WriteInfo and returns its token. writePart then
 * adds content under that token, and doneWritingResource or doneReplacingResource finishes the
 * write and drops the token. On the existing-resource path, a short-lived TempWriteInfo reserves
 * the id while the stored info is checked, so a second writer of the same id either waits briefly
 * for it or gets an exception. Stale entries are purged whenever the table is scanned, and a stale
 * token is also dropped when writePart finds it.
 */
package nlk.resio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;

public class WriteManager
{

  /**
   * Create a resource.
   * @param   ObjectId folderId The ID of the folder containing the resource.
   * @param   ResourceInfo resourceInfo Resource Info to create new resource.
   */
  public static WriteToken beginWritingResource (ObjectId folderId,
      ResourceInfo resourceInfo) throws ResioXcp {
    // Starts a chain of overloads that fills in defaults: containsEmptyCmap false, then
    // setModifiedTime true, then forceSaveAsXml false.
    return beginWritingResource(folderId, resourceInfo, Boolean.valueOf(false));
  }

  public static WriteToken beginWritingResource (ObjectId folderId,
        ResourceInfo resourceInfo, Boolean containsEmptyCmap) throws ResioXcp {
    return beginWritingResource(folderId, resourceInfo, containsEmptyCmap, true);
  }

  public static WriteToken beginWritingResource (ObjectId folderId,
        ResourceInfo resourceInfo, Boolean containsEmptyCmap,
        boolean setModifiedTime) throws ResioXcp {
    return beginWritingResource(folderId, resourceInfo, containsEmptyCmap, setModifiedTime, false);
  }

  public static WriteToken beginWritingResource (ObjectId folderId,
        ResourceInfo resourceInfo, Boolean containsEmptyCmap,
        boolean setModifiedTime, boolean forceSaveAsXml)
    throws ResioXcp {
    String funcname = "WM::beginWritingResource: ";
    ObjectId resourceId = resourceInfo.getResourceId();
    System.out.println(funcname + "folderId " + folderId +
      " resourceInfo._resourceId " + resourceId);
    // A resource counts as existing if its id is a URL or if the project manager can find a parent
    // folder for it; otherwise it is treated as new.
    boolean isExternalResource = IOUtils.isURL(resourceId);
    ObjectId parentId = ProjectManager.getParentIdNoXcp(resourceId);
    if (isExternalResource || parentId != null) {
      System.out.println(funcname + "resourceId " + resourceId +
        " already exists for " + resourceInfo.getResourceName());
      ExtDate now = new ExtDate();
      // Only the existing-resource path stamps the modified time; the new-resource path leaves
      // resourceInfo's times as given.
      if (setModifiedTime)
        resourceInfo.setTimeResourceModifiedRef(now);
      return beginWritingExistingResource(resourceInfo, containsEmptyCmap, forceSaveAsXml);
    } else {
      // A new resource needs a folder to go into, so a null folderId fails with error 39 carrying
      // the resource id.
      if (folderId == null) {
        throw new ResioXcp (39,
          resourceId.toString());
      }
      System.out.println(funcname + "resourceId " + resourceId +
        " doesn't exist yet. Must create " + resourceInfo.getResourceName());
      // Need to check for name & type conflict.
      // Throws ResioXcp if found.
      checkForConflictingNameAndMIMEType(folderId, resourceInfo);
        
      return beginWritingNewResource(folderId, resourceInfo, containsEmptyCmap, forceSaveAsXml);
    }
  }

  /**
   * Create a resource.
   * @param   ResourceInfo resourceInfo Resource Info to overwrite existing
   * resource.
   */
  public static WriteToken beginWritingExistingResource (
      ResourceInfo resourceInfo,
	  Boolean containsEmptyCmap) throws ResioXcp {
    return beginWritingExistingResource(resourceInfo, containsEmptyCmap, false);
  }

  /**
   * Create a resource.
   * @param   ResourceInfo resourceInfo Resource Info to overwrite existing
   * resource.
   * @param	containsEmptyCmap	<code>true</code> if the cmap contains only
   *	an XML declaration, as is the case when creating a new graphical view.
   */
  public static WriteToken beginWritingExistingResource (
      ResourceInfo resourceInfo,
	  Boolean containsEmptyCmap, boolean forceSaveAsXml) throws ResioXcp {
    String funcname = "WM::beginWritingExistingResource: ";
    System.out.println(funcname + "resourceInfo._resourceId " +
      resourceInfo.getResourceId());
    TempWriteInfo oldInfo = null;
    // The scan runs under the table lock, removes stale entries, and stops at the first live entry
    // for this id. A temporary entry is remembered so the wait can happen outside the lock; any
    // other entry means a real write is under way and fails at once. After the break, later stale
    // entries stay until the next scan.
    synchronized (_writeInfos) {
      for (Iterator<Map.Entry<WriteToken, BaseWriteInfo>> it = _writeInfos.entrySet().iterator(); it.hasNext(); /* nop inc */) {
		Map.Entry<WriteToken, BaseWriteInfo> entry = it.next();
        BaseWriteInfo info = entry.getValue();
        if (info.tooOld()) {
          it.remove();
          continue;
        }
        if (resourceInfo.getResourceId().equals(info.getResourceId())) {
          if (info instanceof TempWriteInfo) {
            oldInfo = (TempWriteInfo)info;
            break; // jump out to waitForTempDelay
          }
          throw new ResioXcp(ResioXcp.RESOURCE_BEING_SAVED,
            "Resource is currently being saved, please try again later");
        }
      }
    }
    if (oldInfo != null) {
      // The wait must happen outside the _writeInfos lock: removeTempWriteToken needs that lock to
      // remove the entry before it calls done(), so waiting while holding it would only end by
      // timeout.
      if (oldInfo.waitForTempDelay()) {
        // go ahead and make a new temp token
      } else { // user is delaying service "temporarily"
        throw new ResioXcp (51,
          "Resource is currently being modified, please try again later");
      }
    }
    // Reserves the id with a temporary entry while the stored ResourceInfo is read. This throws
    // RESOURCE_BEING_SAVED if any live entry for the id is still in the table, for example one
    // added after the scan above.
    WriteToken tempToken = getTemporaryWriteToken(resourceInfo.getResourceId());
    boolean removedTempToken = false;
    try {
      ResourceInfo existingRI =
        ProjectManager.getResourceInfo(resourceInfo.getResourceId());
      if (existingRI != null) {
        // An existing resource may be overwritten only under the same name (case-sensitive); a
        // rename through this path fails with error 0.
        if (!existingRI.getResourceName().equals(resourceInfo.getResourceName()))
          throw new ResioXcp(0,
            "A Cmap with this resourceID already exists with a different name (" + existingRI.getResourceName() + ")");
      }
      else {
        System.out.println(funcname + "WARNING: existing resourceInfo doesn't exist, this should not be...");
      }
      // Swapping the temporary entry for the real WriteInfo inside one synchronized block means no
      // other thread can find the id unclaimed in between. folderId is null here because the
      // resource already has a folder.
      synchronized (_writeInfos) {
        _writeInfos.remove(tempToken);
        removedTempToken = true; // TempToken consumed...
        WriteInfo writeInfo =
          new WriteInfo(null, resourceInfo, containsEmptyCmap);
        writeInfo.forceSaveAsXml(forceSaveAsXml);
        writeInfo.beginWritingResource();
        WriteToken writeToken = new WriteToken();
        _writeInfos.put(writeToken, writeInfo);
        return writeToken;
      }
    } finally {
      // If anything before the swap threw, the reservation is released here, which also wakes
      // threads waiting on it in waitForTempDelay.
      if (!removedTempToken) {
        removeTempWriteToken(tempToken);
      }
    }
  }

  public static WriteToken beginWritingNewResource(ObjectId folderId, ResourceInfo resourceInfo, Boolean containsEmptyCmap)
    throws ResioXcp {
    return beginWritingNewResource(folderId, resourceInfo, containsEmptyCmap, false);
  }

  public static WriteToken beginWritingNewResource (ObjectId folderId,
    ResourceInfo resourceInfo, Boolean containsEmptyCmap, boolean forceSaveAsXml)
  throws ResioXcp {
    String funcname = "WM::beginWritingNewResource: ";
    System.out.println(funcname + "resourceInfo._resourceId " +
      resourceInfo.getResourceId());
    // Unlike the existing-resource path, this scans for no concurrent writer and takes no
    // temporary reservation; the name and MIME type check in beginWritingResource runs only when
    // the call comes through that method.
    WriteInfo writeInfo = new WriteInfo(folderId, resourceInfo, containsEmptyCmap);
    writeInfo.forceSaveAsXml(forceSaveAsXml);
    writeInfo.beginWritingResource();
    WriteToken writeToken = new WriteToken();
    synchronized (_writeInfos) {
      _writeInfos.put(writeToken, writeInfo);
    }
    return writeToken;
  }

  public static WriteToken beginReplacingResource(ResourceInfo resourceInfo, ObjectId preservedId)
  throws ResioXcp {
    return beginReplacingResource(resourceInfo, preservedId, Boolean.valueOf(false));
  }

  public static WriteToken beginReplacingResource (ResourceInfo resourceInfo,
      ObjectId preservedId, Boolean containsEmptyCmap) throws ResioXcp {
    String funcname = "WM::beginReplacingResource: ";
    System.out.println(funcname);

    // set up names
    ObjectId folderId = ProjectManager.getParentId(preservedId);
    // The replacement takes over the preserved id. beginWritingResource later picks the existing
    // or new path by that id, using the folder that was looked up before the deletion.
    resourceInfo.setNewResourceId(preservedId);

    // delete the file
    PrivServer.getPrivServer().deleteResourceFromFolder(preservedId);

    // "create" file effect
    return beginWritingResource(folderId, resourceInfo, containsEmptyCmap);
  }

  /**
   * Resolves the token under the table lock: an unknown token fails with error 63, and a stale one
   * is removed and then fails with the same error.
   */
  public static void writePart (WriteToken writeToken,
      String partName, String contentType, Object data) throws ResioXcp {
    String funcname = "WM::writePart: ";
    System.out.println(funcname + "(writeToken==" + writeToken + ", partName==" +
      partName + ", contentType==" + contentType + ", data==" + data + ")");
    WriteInfo writeInfo;
    synchronized (_writeInfos) {
      writeInfo = (WriteInfo)_writeInfos.get(writeToken);
      if (writeInfo == null) {
        throw new ResioXcp (63, "writePart");
      }
      if (writeInfo.tooOld()) {
        _writeInfos.remove(writeToken);
        throw new ResioXcp (63, "writePart");
      }
    }
    // try to serialize Serializable data for convenience...
    if (data instanceof byte[] || data instanceof InputStream) {
      ; // good data
    } else if (data instanceof Serializable) {
      try {
        ByteArrayOutputStream baos =
          new ByteArrayOutputStream(4 * 1024);
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(data);
        try {oos.flush();} catch (Exception e44) {e44.printStackTrace();}
        data = baos.toByteArray();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    if (data instanceof byte[]) {
      writeInfo.writePart(partName, contentType, (byte[])data);
    } else if (data instanceof InputStream) {
      writeInfo.writePart(partName, contentType, (InputStream)data);
    }
  }

  /**
   * A null id yields a null token and registers nothing. Otherwise stale entries are purged, any
   * live entry for the id throws RESOURCE_BEING_SAVED, and only then is a TempWriteInfo
   * registered.
   */
  public static WriteToken getTemporaryWriteToken(ObjectId resourceId)
  throws ResioXcp {
    if (resourceId == null) {
      return null;
    }
    synchronized (_writeInfos) {
      for (Iterator<Map.Entry<WriteToken, BaseWriteInfo>> it = _writeInfos.entrySet().iterator(); it.hasNext(); /* nop inc */) {
		Map.Entry<WriteToken, BaseWriteInfo> entry = it.next();
        BaseWriteInfo info = entry.getValue();
        if (info.tooOld()) {
          it.remove();
          continue;
        }   
        if (resourceId.equals(info.getResourceId())) {
          throw new ResioXcp(ResioXcp.RESOURCE_BEING_SAVED,
            "Resource is currently being saved, please try again later");
        }
      }
      WriteToken token = new WriteToken();
      TempWriteInfo tempWriteInfo = new TempWriteInfo(resourceId);
      _writeInfos.put(token, tempWriteInfo);
      return token;
    }
  }

  /**
   * The entry is removed under the lock, but done() is called after the lock is released, so
   * waiters in waitForTempDelay are woken without _writeInfos being held. A non-temporary entry is
   * removed without any notification.
   */
  public static void removeTempWriteToken(WriteToken writeToken) {
    BaseWriteInfo writeInfo;
    synchronized (_writeInfos) {
      writeInfo = _writeInfos.remove(writeToken);
    }
    if (writeInfo instanceof TempWriteInfo) {
      ((TempWriteInfo)writeInfo).done(); // notify sleepy threads of death...
    }
  }

  /**
   * Placeholder that reserves a resource id. It stays valid in the table for 10 seconds, while a
   * writer waiting on it gets at most 3 seconds, measured from the inherited _lastAccessTime.
   */
  public static class TempWriteInfo extends BaseWriteInfo
  {
    /**
     * Milliseconds per second, used to scale the wait and age limits.
     */
    private static final int SECONDS = 1000;
    private ObjectId _resourceId;
    private int     _maxWaitTime = 3 * SECONDS;
    private boolean _done = false;

    public TempWriteInfo(ObjectId resourceId) {
      _resourceId = resourceId;
    }

    public boolean tooOld() {
      // Client has 10 seconds from creation to start editing the resource.
      return tooOld(10L * SECONDS);
    }

    public ObjectId getResourceId() {
      return _resourceId;
    }

    public synchronized void done() {
      _done = true;
      notifyAll();
    }

    // Wait a short while for a writer to consume (via done()) this temporary
    // token.  This should only be called for a writeToken that is known to
    // correspond to a temporary TempWriteInfo object, ergo no need for a paranoid
    // "instanceof TempWriteInfo" check.  Return true if "continue", false for
    // throwing a "bail doing the work" exception...
    // Note, by having a sleepy time limit, if the writer misbehaves and
    // doesn't consume & null the temp token, then the client will get a
    // ResioXcp exception...
    public synchronized boolean waitForTempDelay() {
      if (_done)
        return true; // fast path out if possible
      // The remaining wait is the 3-second budget minus the time already elapsed. For example, if
      // _lastAccessTime was 1200 ms ago, timeToSleep = 3000 − 1200 = 1800 ms. Once 3000 ms or more
      // have passed, the method returns false without waiting.
      long timeToSleep =
        _maxWaitTime - (System.currentTimeMillis() - _lastAccessTime);
      if (timeToSleep > 0) {
        try {
          System.currentTimeMillis();
          // wait releases this object's monitor so done() can run. The result is _done, which
          // stays false if the wait times out before done() is called.
          wait(timeToSleep);
          return _done;
        } catch (InterruptedException xcp) {
          System.out.println("waitForTempDelay: interrupted, continuing...");
          return _done;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Reads the table without the explicit lock; a Hashtable's single get is synchronized on its
   * own. An unknown token yields null.
   */
  public static ObjectId getResourceId (WriteToken writeToken) {
    WriteInfo writeInfo = (WriteInfo)_writeInfos.get(writeToken);
    if (writeInfo == null) {
      return null;
    }
    return writeInfo.getResourceId();
  }

  public static ResourceInfo doneWritingResource (WriteToken writeToken,
      Hashtable partsToDelete) throws ResioXcp {
    String funcname = "WM::doneWritingResource: ";
    System.out.println(funcname);
    // If the resource file already exists, the write is finished as a replace, and
    // doneReplacingResource removes the token itself.
    WriteInfo writeInfo = (WriteInfo)_writeInfos.get(writeToken);
    if (writeInfo == null) {
      throw new ResioXcp (63, "doneWritingResource");
    }
    // If the resource file already exists, finish as a replace instead.
    if (ProjectManager.resourceFileExists(writeInfo.getResourceId())) {
      return doneReplacingResource(writeToken, partsToDelete);
    } else {
      // The token is removed only after the write finishes without throwing; after a failure the
      // entry stays in the table until it is found too old.
      ResourceInfo resourceInfo = writeInfo.doneWritingResource(partsToDelete);
      synchronized (_writeInfos) {
        _writeInfos.remove(writeToken); // server is done with token
      }
      return resourceInfo;
    }
  }
  
  public static ResourceInfo doneReplacingResource (WriteToken writeToken,
      Hashtable partsToDelete) throws ResioXcp {
    String funcname = "WM::doneReplacingResource: ";
    System.out.println(funcname);
    WriteInfo writeInfo = (WriteInfo)_writeInfos.get(writeToken);
    if (writeInfo == null) {
      throw new ResioXcp (63, "doneReplacingResource");
    }
    // As in doneWritingResource, a throw here leaves the token registered until it is purged as
    // too old.
    ResourceInfo resourceInfo = writeInfo.doneReplacingResource(partsToDelete);
    synchronized (_writeInfos) {
      _writeInfos.remove(writeToken); // server is done with token
    }
    return resourceInfo;
  }

  public static void checkForConflictingNameAndMIMEType (ObjectId folderId,
      ResourceInfo resourceInfo) throws ResioXcp {
    String funcname = "WM::checkForConflictingNameAndMIMEType: ";
    System.out.println(funcname + "(folderId " + folderId + ", " +
      "resourceInfo._resourceId " + resourceInfo.getResourceId() + ")");
    ResourceInfo existingRI = findResourceInfoByNameAndMIMEType(
        folderId,
        resourceInfo.getResourceName(),
        resourceInfo.getResourceMIMETypeRef(),
        !Boolean.valueOf((String)resourceInfo.getTrans("isReindexing")));
    if (existingRI != null) {
      throw new ResioXcp(ResioXcp.DUPLICATE_RESOURCE,
        existingRI.getResourceId().toString());
    }
  }

  public static ResourceInfo findResourceInfoByNameAndMIMEType (
      ObjectId folderId, String resourceName, MIMEType mimeType,
      boolean reindex)
      throws ResioXcp {
    Project project = ProjectManager.getProject(folderId, reindex);
    // Linear scan that returns the first resource whose name matches ignoring case and whose MIME
    // type is equal; names that differ only in case therefore conflict.
    for (Enumeration e = project.getResourceInfoRefs();  e.hasMoreElements();  ) {
      ResourceInfo ri = (ResourceInfo) e.nextElement();
      if (ri.getResourceName().equalsIgnoreCase(resourceName) &&
          ri.getResourceMIMETypeRef().equals(mimeType)) {
        return ri;
      }
    }
    return null;
  }

  /**
   * Single shared registry of tokens to write states. Multi-step updates lock on this table's
   * monitor, and stale entries are purged during scans and in writePart.
   */
  public static Hashtable<WriteToken, BaseWriteInfo> _writeInfos = new Hashtable<WriteToken, BaseWriteInfo>();

}
