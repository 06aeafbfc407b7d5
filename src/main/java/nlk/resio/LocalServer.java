package nlk.resio;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.util.CMapSettings;

/**
 * Resource server for local files, delegating to a PrivServer
 * and handing out clones of the ResourceInfo objects it returns.
 *
 */
public class LocalServer implements Server {
  
  public LocalServer(CMapSettings settings) throws ResioXcp {
    //NOTE: may be necessary to perform url translations at this point
    String urlPrefix = "file:///";
    // The PrivServer is started at once, so a ResioXcp from startup aborts construction and no
    // LocalServer is returned.
    _privServer = new PrivServer(settings,urlPrefix,this);
    _privServer.startup();
    // Stored only after a successful startup; read again only by startProjectManager.
    _cmapSettings = settings;
  }
  public void shutdown() {
    // Guarded so that shutdown tolerates a missing private server; getPort has the same guard, but
    // the other methods do not.
    if (_privServer != null)
      _privServer.shutdown();
  }
  public int getPort() {
    if (_privServer != null)
      return _privServer.getPort();
    // -1 means there is no private server to report a port for.
    return -1;
  }
  public void startProjectManager() throws ResioXcp {
    // Initialises ProjectManager with the settings kept from construction. This is a separate
    // call, so callers choose when the project manager starts.
    ProjectManager.init(_cmapSettings);
  }
  public ObjectId getServerId() throws ResioXcp {
    return _privServer.getServerId();
  }
  
  // ---------------------------------------------------------------
  // Public methods
  // ---------------------------------------------------------------
  
  public ResourceInfo getRootResourceInfo(
  ObjectId serverId,
  String account,
  String password)
  throws ResioXcp
  {
    ResourceInfo ri = _privServer.getRootResourceInfo();
    try {
      // Callers get a clone rather than PrivServer's own root object. If cloning is unsupported,
      // the stack trace is printed and the original object is returned instead.
      ri = (ResourceInfo) ri.clone();
    }
    catch (CloneNotSupportedException xcp) {
      xcp.printStackTrace();
    }
    return ri;
  }
  
  public ObjectId getRootFolderId(
  ObjectId serverId,
  String account,
  String password)
  throws ResioXcp
  {
    return _privServer.getRootFolderId();
  }

  public Vector getRootFolderTOC(
  ObjectId serverId,
  String account,
  String password)
  throws ResioXcp
  {
    //return a new Vector of cloned entries; falls back to the
    //original Vector if cloning fails
    Vector vOrig = _privServer.getRootFolderTOC();
    // Presized to the source size, so adding the clones never grows the Vector.
    Vector vNew = new Vector(vOrig.size());
    Enumeration e = vOrig.elements();
    try {
      while (e.hasMoreElements()) {
        // One failed clone ends the loop. For example, with three entries where the second throws,
        // the half-filled vNew is dropped and vOrig is returned with all three original entries.
        // An element that is not a ResourceInfo raises ClassCastException, which is not caught.
        ResourceInfo ri = (ResourceInfo) 
          ((ResourceInfo)e.nextElement()).clone();
        vNew.addElement(ri);
      }
      return vNew;
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    return vOrig;
  }

  public Vector getFolderTOC(
  ObjectId serverId, 
  ObjectId folderId, 
  String account,
  String password)
  throws ResioXcp
  {
    //return a new Vector of cloned entries; falls back to the
    //original Vector if cloning fails
    Vector vOrig = _privServer.getFolderTOC(folderId);
    // Uses the same clone-all-or-return-original pattern as getRootFolderTOC, applied to the
    // listing of folderId.
    Vector vNew = new Vector(vOrig.size());
    Enumeration e = vOrig.elements();
    try {
      while (e.hasMoreElements()) {
        ResourceInfo ri = (ResourceInfo) 
          ((ResourceInfo)e.nextElement()).clone();
        vNew.addElement(ri);
      }
      return vNew;
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    return vOrig;
  }
  
  public ProjectACL getProjectACL(
  ObjectId serverId,
  ObjectId folderId, 
  String account,
  String password)
  throws ResioXcp
  {
    // The ACL is returned as PrivServer gives it, with no cloning.
    return _privServer.getProjectACL(folderId);
  }
  
  public void setProjectACL(
  ObjectId serverId,
  ObjectId folderId, 
  ProjectACL acl, 
  String account,
  String password,
  Vector newAccountPasswords)
  throws ResioXcp
  {
    //NOTE: account and password are not used by this local server
    _privServer.setProjectACL(folderId, acl, newAccountPasswords);
  }
  
  // -----------------------------------------------------------------------
  // Note: dstAccount and dstPassword aren't used here
  // -----------------------------------------------------------------------
  
  public ResourceInfo copyResource(
  ObjectId serverId,
  ObjectId srcFolderId,
  ObjectId srcResourceId,  
  String srcAccount,
  String srcPassword,
  ObjectId dstFolderId,
  ResourceInfo dstResourceInfo,
  String dstAccount,
  String dstPassword,
  boolean overwrite)
  throws ResioXcp
  {
    try {
      // PrivServer receives a clone of the caller's destination info; on
      // CloneNotSupportedException it receives the caller's own object. A null dstResourceInfo
      // throws NullPointerException here.
      dstResourceInfo = (ResourceInfo) dstResourceInfo.clone();
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    ResourceInfo ri = _privServer.copyResource(
      srcResourceId, dstFolderId, dstResourceInfo, RequestHandler.getClientId(), overwrite);
    try {
      // The result is cloned too, so one copy operation makes two clones: one going in and one
      // coming out.
      ri = (ResourceInfo) ri.clone();
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    return ri;
  }
  
  public ResourceInfo moveResource(
  ObjectId srcServerId,
  ObjectId srcFolderId,
  ObjectId resourceId,
  String srcAccount, String srcPassword,
  ObjectId dstFolderId,
  String dstAccount, String dstPassword,
  boolean overwrite)
  throws ResioXcp
  {
    // As in copyResource, the resource is identified by its id alone, with the destination folder,
    // the RequestHandler client id and the overwrite flag.
    ResourceInfo ri = _privServer.moveResource(resourceId, dstFolderId, RequestHandler.getClientId(), overwrite);
    try {
      ri = (ResourceInfo) ri.clone();
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    
    return ri;
  }
  public void deleteResourceFromFolder(
  ObjectId serverId, 
  ObjectId folderId, 
  ObjectId resourceId,
  String account,
  String password)
  throws ResioXcp
  {
    _privServer.deleteResourceFromFolder(folderId, resourceId);
  }
  
  public ResourceInfo getResourceInfo(
  ObjectId serverId,
  ObjectId folderId,
  ObjectId resourceId,
  String account,
  String password)
  throws ResioXcp
  {
    ResourceInfo ri = _privServer.getResourceInfo(folderId, resourceId);
    try {
      // Uses the same clone-or-return-original fallback as getRootResourceInfo.
      ri = (ResourceInfo) ri.clone();
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    return ri;
  }
  
  public void setResourceInfo(
  ObjectId serverId,
  ObjectId folderId,
  ObjectId resourceId, 
  ResourceInfo resourceInfo,
  String account,
  String password)
  throws ResioXcp
  {
    try {
      // PrivServer stores the clone rather than the caller's object, unless cloning fails, in
      // which case the caller's instance is handed over.
      resourceInfo = (ResourceInfo) resourceInfo.clone();
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    _privServer.setResourceInfo(folderId, resourceId, resourceInfo);
  }
  
  public Vector getResourceInfoPathToResource(
  ObjectId serverId,
  ObjectId folderId, 
  ObjectId resourceId,
  String account,
  String password)
  throws ResioXcp
  {
    Vector vOrig =_privServer.getResourceInfoPathToResource(folderId, resourceId);
    // Uses the same clone-all-or-return-original pattern as the TOC methods, applied to the chain
    // of entries leading to resourceId.
    Vector vNew = new Vector(vOrig.size());
    Enumeration e = vOrig.elements();
    try {
      while (e.hasMoreElements()) {
        ResourceInfo ri = (ResourceInfo) 
          ((ResourceInfo)e.nextElement()).clone();
        vNew.addElement(ri);
      }
      return vNew;
    }
    catch (CloneNotSupportedException xcp) { 
      xcp.printStackTrace(); 
    }
    return vOrig;
  }
  
  public ResourceReader getResourceReader(
  ObjectId serverId,
  ObjectId folderId, 
  ObjectId resourceId, 
  String partName,
  String account,
  String password)
  throws ResioXcp
  {
    return _privServer.getResourceReader(folderId, resourceId, partName);
  }
  
  
  public void writeResourceBytes(
  ObjectId serverId,
  ObjectId tokenId, 
  byte[] bytes, 
  int offset,
  int len)
  throws ResioXcp
  {
    // This token method and the ones below pass only the tokenId and data arguments on.
    _privServer.writeResourceBytes(tokenId, bytes, offset, len);
  }
  
  public byte[] readResourceBytes(
  ObjectId serverId,
  ObjectId tokenId, 
  int len)
  throws ResioXcp
  {
    return _privServer.readResourceBytes(tokenId, len);
  }
  
  public byte[] readResourceBytes(
  ObjectId serverId,
  ObjectId tokenId)
  throws ResioXcp
  {
    return _privServer.readResourceBytes(tokenId);
  }
  
  public void releaseResourceToken(
  ObjectId serverId,
  ObjectId tokenId)
  throws ResioXcp
  {
    _privServer.releaseResourceToken(tokenId);
  }
  
  public long getResourceLength(
  ObjectId serverId,
  ObjectId tokenId)
  throws ResioXcp
  {
    return _privServer.getResourceLength(tokenId);
  }

  public Vector getNamesOfAllServices()
  throws ResioXcp
  {
      // Returned as PrivServer gives it, without the per-element cloning the TOC methods use.
      return _privServer.getNamesOfAllServices();
  }
  
  // ---------------------------------------------------------------
  // Private members
  // ---------------------------------------------------------------
  
  private PrivServer _privServer = null;
  /**
   * Read only by startProjectManager.
   */
  private CMapSettings _cmapSettings;
  
}
