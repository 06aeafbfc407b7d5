package nlk.util;

import core.base.Core;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.HostConnectionInfo;

import java.awt.Component;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.base.AliasResource;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.AuthenticateUserEvt;
import nlk.event.resourceManager.AuthenticateUserRepEvt;
import nlk.event.resourceManager.ChangeDirectoryUserPasswordEvt;
import nlk.event.resourceManager.ChangeDirectoryUserPasswordRepEvt;
import nlk.event.resourceManager.GetEffectivePermissionsEvt;
import nlk.event.resourceManager.GetEffectivePermissionsForNewFolderEvt;
import nlk.event.resourceManager.GetEffectivePermissionsForNewFolderRepEvt;
import nlk.event.resourceManager.GetEffectivePermissionsRepEvt;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetFolderTOCEvt;
import nlk.event.resourceManager.GetFolderTOCRepEvt;
import nlk.event.resourceManager.GetKnowledgeModelPathToResourceEvt;
import nlk.event.resourceManager.GetKnowledgeModelPathToResourceRepEvt;
import nlk.event.resourceManager.GetLocalInfoEvt;
import nlk.event.resourceManager.GetLocalInfoRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetPlacesEvt;
import nlk.event.resourceManager.GetPlacesRepEvt;
import nlk.event.resourceManager.GetPrincipalEvt;
import nlk.event.resourceManager.GetPrincipalRepEvt;
import nlk.event.resourceManager.GetPrincipalsEvt;
import nlk.event.resourceManager.GetPrincipalsRepEvt;
import nlk.event.resourceManager.GetProjectAclInfoEvt;
import nlk.event.resourceManager.GetProjectAclInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.GetSearchFilterInfoEvt;
import nlk.event.resourceManager.GetSearchFilterInfoRepEvt;
import nlk.event.resourceManager.GetServerDefaultHomeFoldersDirectoryIdEvt;
import nlk.event.resourceManager.GetServerDefaultHomeFoldersDirectoryIdRepEvt;
import nlk.event.resourceManager.ModifyDirectoryUserEvt;
import nlk.event.resourceManager.ModifyDirectoryUserRepEvt;
import nlk.event.resourceManager.RemoveResourceEvt;
import nlk.event.resourceManager.RemoveResourceRepEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.event.resourceViewerFactory.ResourceCompShownEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_SID_PID_ResInfoEvt;
import nlk.event.resourceViewerFactory.ShowResourceInComponent_URL_MIMETypeEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.exception.resio.ResourceIdNotFoundXcp;
import nlk.resio.EffectivePermissions;
import nlk.serverManager.CmapPingClient;
import nlk.serverManager.ServerManager;
import nlk.util.resourceChoosers.HomeFoldersHelper;

/**
   provides methods which post events for accessing
   Resource Manager information (e.g. folderTOCs, ResourceInfo objects, etc)
   and wait for the corresponding replies.
*/
public class FolderFetcher {

  public FolderFetcher (Core core, core.base.Module module) {
    _core = core;
    _module = module;
  } //constructor

  /**  Makes a SetResourceInfoEvt to server indicated by
       ResourceInfo, then waits for response indicating results.
       @throws ResioXcp if setting the ResourceInfo failed
  */
  public void setResourceInfo (ResourceInfo ri)
    throws Exception {
    // The server and project ids are taken from the values cached in the ResourceInfo itself.
    setResourceInfo (ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), ri);
  } //setResourceInfo (ResourceInfo ri)


  public ObjectId getDefaultHomeFoldersDirectory(ObjectId serverId, ProgressReporter progress) throws Exception {
    EventSynchronizer eventSync = new EventSynchronizer(_core, _module);

    GetServerDefaultHomeFoldersDirectoryIdEvt evtToSend =
      new GetServerDefaultHomeFoldersDirectoryIdEvt(_module, serverId, "guest", "guest", progress);
    
    eventSync.addEventToPost(evtToSend);
    eventSync.addExpectedReplyEvent(new GetServerDefaultHomeFoldersDirectoryIdRepEvt());
    eventSync.setNrExpectedReplies(1);
    // A timeout of -1 makes the wait unbounded; the call blocks until the reply event arrives.
    eventSync.setTimeout (-1);
    eventSync.go (0L, 17);

    GetServerDefaultHomeFoldersDirectoryIdRepEvt defaultFolderIdRepEvt = (GetServerDefaultHomeFoldersDirectoryIdRepEvt)eventSync.getReplyEvent();
    
    if (defaultFolderIdRepEvt._exception != null) {
      throw defaultFolderIdRepEvt._exception;
    }
    
    return defaultFolderIdRepEvt._homeFoldersDirectoryId;
  }


  /**  Makes a SetResourceInfoEvt to server indicated by
       ServerId, waits for response indicating results.
       @throws ResioXcp if setting the ResourceInfo failed
  */
  public void setResourceInfo (ObjectId serverId, ObjectId folderId, ObjectId resourceId, ResourceInfo ri)
    throws Exception {
    
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);

    SetResourceInfoEvt evt = new SetResourceInfoEvt (_module,
                                                     serverId,
                                                     folderId,
                                                     resourceId,
                                                     ri,
                                                     "guest",
                                                     "guest",
                                                     null);

    eventSync.reset();
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new SetResourceInfoRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1);
    eventSync.go (0L, 17);

    SetResourceInfoRepEvt repEvt = (SetResourceInfoRepEvt)eventSync.getReplyEvent();
    if (repEvt == null) {
      throw new NullPointerException("FBHelper::setResourceInfo: repEvt = null!");
    }
    if (repEvt._exception != null) {
      System.out.println("FBHelper::setResourceInfo: repEvt contains unhandled exceptions!");
      throw repEvt._exception;
    }

  } //setResourceInfo


  /**  Makes a GetLocalInfoEvt to module, waits for GetLocalInfoRepEvt
       to return the resource information for the local RM's root
       @throws ResioXcp if error
  */
  public ResourceInfo getLocalInfo ()
    throws Exception {

    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.reset();
    eventSync.addEventToPost (new GetLocalInfoEvt(_module));
    eventSync.addExpectedReplyEvent ( new GetLocalInfoRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);

    GetLocalInfoRepEvt repEvt = (GetLocalInfoRepEvt)eventSync.getReplyEvent();
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    if (repEvt._resourceInfo == null) {
      throw new NullPointerException("repEvt._resourceInfo");
    }
    // The reply is cached here so that getParentResourceInfos can compare server ids without
    // asking again.
    _localRootResourceInfo = repEvt._resourceInfo;
    return repEvt._resourceInfo;
  } //getLocalInfo


  /** throws no exceptions; failures for single home folders are logged and skipped */
  public List<ResourceInfo> getHomeFolders() {
    ArrayList<ResourceInfo> homeFolders = new ArrayList<ResourceInfo>();
    List<HomeFoldersHelper.HomeFolderInfo> homeFolderInfos =
      HomeFoldersHelper.getInstance().getHomeFolders();
    for (HomeFoldersHelper.HomeFolderInfo info : homeFolderInfos) {
      try {
        homeFolders.add(getResourceInfo(info.serverId, null, info.folderId,
                                        "guest", "guest", null));
      } catch (Exception xcp) {
        // A folder that cannot be read is left out, so the result can be shorter than the helper's
        // list, or empty.
        System.out.println("error getting home folder RI for "+info);
        xcp.printStackTrace();
      }
    }
    return homeFolders;
  }


  /**  Makes a GetSearchFilterInfoEvt to corresponding server.
       waits for GetSearchFilterInfoRepEvt to return 
       the SearchFilterInfo (content types, etc)
       @throws ResioXcp if error
  */
  public SearchFilterInfo getSearchFilterInfo (ObjectId serverId)
    throws ResioXcp {
    GetSearchFilterInfoRepEvt repEvt;
    try {
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.reset();
      eventSync.addEventToPost (new GetSearchFilterInfoEvt(_module,serverId));
      eventSync.addExpectedReplyEvent ( new GetSearchFilterInfoRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      
      repEvt = (GetSearchFilterInfoRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      // Failures while posting or waiting are only printed and give null; only an exception
      // carried in the reply is thrown as ResioXcp.
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._searchFilterInfo;
  } //getSearchFilterInfo


  /**  Makes a GetPlacesEvt, waits for GetPlacesRepEvt
       to return
       @throws ResioXcp if the places could not be fetched
  */
  public Vector getPlaces (String account, String password, ProgressReporter progressReporter)
    throws Exception {

    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    GetPlacesEvt evt = new GetPlacesEvt (_module, account, password, progressReporter);
    eventSync.reset();
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetPlacesRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);

    GetPlacesRepEvt repEvt = (GetPlacesRepEvt)eventSync.getReplyEvent();
    // Exceptions are only looked at when no places came back; a reply that has both places and
    // exceptions returns the places and ignores the exceptions.
    if (repEvt._places == null) {
      if (repEvt._exceptions != null) {
        // Only the first exception is thrown; it is cast to ResioXcp, so any other type here
        // causes a ClassCastException.
        ResioXcp xcp = (ResioXcp)repEvt._exceptions.elementAt(0);
        throw xcp;
      } else {
        throw new NullPointerException("repEvt._places");
      }
    }
    return repEvt._places;
  } //getPlaces


  /**  Makes GetPlaceInfoEvt to RM, waits for GetPlaceInfoRepEvt
       to return PlaceInfo describing that RM
       @throws ResioXcp if the PlaceInfo could not be fetched
  */
  public PlaceInfo getPlaceInfo(ServerInfo serverInfo, String account,
                                String password, ProgressReporter progressReporter)
    throws Exception {

    // Extra logging for CmapCloud connection attempts
    boolean isCloud = (serverInfo != null) &&
      (HomeFoldersHelper.isCloudServerId(serverInfo.getServerId()) ||
       "IHMC CmapCloud".equalsIgnoreCase(serverInfo.getServerName()) ||
       (serverInfo.getHostName() != null && serverInfo.getHostName().toLowerCase().contains("cmapcloud")));
    
    if (isCloud) {
      System.out.println("[CmapCloud:Connection] getPlaceInfo requesting serverInfo: name='"
                         + serverInfo.getServerName() + "', host=" + serverInfo.getHostName()
                         + ", port=" + serverInfo.getPortNumber()
                         + ", status=" + serverInfo.getStatus());
    }

    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    GetPlaceInfoEvt evt = new GetPlaceInfoEvt
      (_module, serverInfo, account, password, progressReporter);
    eventSync.reset();
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetPlaceInfoRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);
    
    GetPlaceInfoRepEvt repEvt = (GetPlaceInfoRepEvt)eventSync.getReplyEvent();
    if (repEvt._xcp != null) {
      if (isCloud) {
        System.err.println("[CmapCloud:Connection] getPlaceInfo FAILED: "
                           + repEvt._xcp.getClass().getSimpleName() + ": " + repEvt._xcp.getMessage());
      }
      throw repEvt._xcp;
    }
    if (isCloud && repEvt._placeInfo != null) {
      System.out.println("[CmapCloud:Connection] getPlaceInfo SUCCESS: rootFolder="
                         + (repEvt._placeInfo.getRootFolderInfo() != null ? 
                            repEvt._placeInfo.getRootFolderInfo().getResourceId() : "null"));
    }
    return repEvt._placeInfo;
  } //getPlaceInfo


  /**  Makes a GetFolderTOCEvt to server, waits for GetFolderTOCRepEvt
       to return the FolderTOC for that folder
       @throws ResioXcp if the FolderTOC could not be fetched
  */
  public Vector getFolderTOC (ObjectId serverId, ObjectId folderId, String account, String password, ProgressReporter progressReporter)
    throws Exception {
    return getFolderTOC (serverId, folderId, account, password, progressReporter, null);
  } //getFolderTOC

  /**  Makes a GetFolderTOCEvt to server, waits for GetFolderTOCRepEvt
       to return the FolderTOC for that folder
       @throws ResioXcp if the FolderTOC could not be fetched
  */
  public Vector getFolderTOC (ObjectId serverId, ObjectId folderId, String account, String password, ProgressReporter progressReporter, ACLXcpHelper aclHelper)
    throws Exception {

    // Extra logging for CmapCloud connection attempts
    boolean isCloud = (serverId != null) && HomeFoldersHelper.isCloudServerId(serverId.toString());
    if (isCloud) {
      System.out.println("[CmapCloud:Fetch] getFolderTOC request: serverId=" + serverId
                         + ", folderId=" + folderId + ", account=" + account);
    }

    GetFolderTOCEvt evt = new GetFolderTOCEvt (_module, serverId, folderId, account, password, progressReporter);
    if (aclHelper != null) {
      // The helper travels with the event under the "acl.xcp.helper" key, the same key used by the
      // other requests in this class.
      evt.putTrans ("acl.xcp.helper", aclHelper);
    }
    long start = System.currentTimeMillis();
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.reset();
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetFolderTOCRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);
    GetFolderTOCRepEvt repEvt = (GetFolderTOCRepEvt)eventSync.getReplyEvent();
    // The duration covers posting the request and waiting for the reply, and is only used in the
    // cloud log lines.
    long duration = System.currentTimeMillis() - start;
    if (repEvt._exception != null) {
      if (isCloud) {
        System.err.println("[CmapCloud:Fetch] getFolderTOC FAILED in " + duration + "ms: "
                           + repEvt._exception.getClass().getSimpleName() + ": " + repEvt._exception.getMessage());
      }
      throw repEvt._exception;
    }
    if (repEvt._folderTOC == null) {
      if (isCloud) {
        System.err.println("[CmapCloud:Fetch] getFolderTOC returned null folderTOC in " + duration + "ms");
      }
      throw new NullPointerException ("FolderFetcher::getFolderTOC:folderTOC");
    }
    if (isCloud) {
      System.out.println("[CmapCloud:Fetch] getFolderTOC SUCCESS in " + duration + "ms: retrieved "
                         + repEvt._folderTOC.size() + " items");
    }
    return repEvt._folderTOC;

  } //getFolderTOC

  /**  Makes RemoveResourceEvt, Waits for RemoveResourceRepEvt
       @throw ResioXcp if problems with server communication,
       permissions, etc.
  */
  public void removeResource (ObjectId serverId, ObjectId folderId,
                              ObjectId resourceId, String account, String password, ProgressReporter progressReporter)
    throws Exception
  {
    removeResource(serverId, folderId, resourceId, account, password, progressReporter, null, null);
  }

  /**  Makes RemoveResourceEvt, Waits for RemoveResourceRepEvt
       @throw ResioXcp if problems with server communication,
       permissions, etc.
  */
  public void removeResource (ObjectId serverId, ObjectId folderId,
                              ObjectId resourceId, String account, String password, ProgressReporter progressReporter,
                              ResourceReference movedTo, String destPathWithName)
    throws Exception
  {
    removeResource(serverId, folderId, resourceId, account, password, progressReporter, movedTo, destPathWithName, null);
  }

  /**  Makes RemoveResourceEvt, Waits for RemoveResourceRepEvt
       @throw ResioXcp if problems with server communication,
       permissions, etc.
  */
  public void removeResource (ObjectId serverId, ObjectId folderId,
                              ObjectId resourceId, String account, String password, ProgressReporter progressReporter,
                              ResourceReference movedTo, String destPathWithName, ACLXcpHelper aclHelper)
    throws Exception
  {
    RemoveResourceEvt evt = new RemoveResourceEvt (_module, serverId,
                                                   folderId, resourceId,
                                                   account, password, progressReporter, movedTo, destPathWithName);
    if (aclHelper != null) {
      evt.putTrans ("acl.xcp.helper", aclHelper);
    }
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.reset();
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new RemoveResourceRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1);
    eventSync.go (0L, 17);

    RemoveResourceRepEvt repEvt = (RemoveResourceRepEvt)eventSync.getReplyEvent();

    System.out.println("FolderFetcher: Got reply event "+repEvt);

    if (repEvt._exception != null) {
      System.out.println("FolderFetcher: And it contains an exception: "+repEvt._exception);
      throw repEvt._exception;
    }

    System.out.println("FolderFetcher: And it contains NO exceptions.");
  }


  /**  Makes GetResourceInfoEvt to server, waits for GetResourceInfoRepEvt
       to return ResourceInfo for that resource
       @throws ResioXcp if the ResourceInfo could not be fetched
  */
  public ResourceInfo getResourceInfo (ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, ProgressReporter progressReporter)
    throws Exception {
    GetResourceInfoEvt evt = new GetResourceInfoEvt (_module, serverId, folderId, resourceId, account, password, progressReporter);
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.reset();
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetResourceInfoRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);

    GetResourceInfoRepEvt repEvt = (GetResourceInfoRepEvt)eventSync.getReplyEvent();
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    if (repEvt._resourceInfo == null) {
      throw new NullPointerException ("resourceInfo");
    }
    return repEvt._resourceInfo;
  } //getResourceInfo


  /**  Makes GetResourceInfoPathToResourceEvt to server,
       waits for GetResourceInfoPathToResourceRepEvt
       to return ResourceInfo[]
       @return Vector of ResourceInfos for resources leading to
               the specified resource. Note that the root level
	       LocalInfo of the local RM is not included in the
	       path.
       @throws ResioXcp if the path could not be fetched
  */
  public Vector getParentResourceInfos (ObjectId serverId, ObjectId folderId,
                                        ObjectId resourceId)
    throws Exception {
    Vector folderPath = new Vector();

    // The local root info is fetched once and cached; it is needed to tell whether serverId is the
    // local server.
    if (_localRootResourceInfo == null) 
      getLocalInfo();

    ObjectId localRootResourceId = _localRootResourceInfo.getResourceId();
      
    GetResourceInfoPathToResourceEvt evt = new GetResourceInfoPathToResourceEvt (_module, serverId, folderId, resourceId, "guest", "guest");
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetResourceInfoPathToResourceRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);

    GetResourceInfoPathToResourceRepEvt repEvt = (GetResourceInfoPathToResourceRepEvt)eventSync.getReplyEvent();
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }

    // on the local server the path ends with the local root info,
    // which is left out of the result

    if (serverId.equals(_localRootResourceInfo.getCachedServerId())) {
      // Removing the last element relies on the local server's path ending with the local root
      // info; this edits the reply's Vector in place before returning it.
      repEvt._folderPath.removeElementAt(repEvt._folderPath.size() - 1);	// last item is the local root RI
    }
    return repEvt._folderPath;
  } //getParentResourceInfos


  /**  Makes ShowResourceInComponent_SID_PID_ResInfoEvt to
       the resource viewer, waits for ResourceCompShownEvt
       to return component for that resource
       @return returns Component containing viewer
               for ResourceInfo
               May be null if error
  */
  public Component getResourceViewerComponent (ResourceInfo ri) {

    try {
      ShowResourceInComponent_SID_PID_ResInfoEvt showRes = new nlk.event.resourceViewerFactory.ShowResourceInComponent_SID_PID_ResInfoEvt(_module);
      showRes.serverId = ri.getCachedServerId();
      showRes.projectId = ri.getCachedProjectId();
      showRes.resInfo = ri;
      // tell ResourceViewer to display the resource
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.reset();
      eventSync.addEventToPost (showRes);
      eventSync.addExpectedReplyEvent ( new ResourceCompShownEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
 
      ResourceCompShownEvt repEvt = (ResourceCompShownEvt)eventSync.getReplyEvent();
      // The component may be null if the viewer sent none; exceptions are printed and also give
      // null.
      return repEvt.component;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  } //getResourceViewerComponent(resourceInfo)


  /**  Makes ShowResourceInComponent_URL_MIMETypeEvt to
       the resource viewer, waits for ResourceCompShownEvt
       to return component for that resource
       @return returns Component containing viewer
               for the URL
               May be null if error
  */
  public Component getResourceViewerComponent (URL url, MIMEType mimeType) {

    try {
      ShowResourceInComponent_URL_MIMETypeEvt showRes = new nlk.event.resourceViewerFactory.ShowResourceInComponent_URL_MIMETypeEvt(_module);
      showRes.url = url;
      showRes.mt = mimeType;
      // tell ResourceViewer to display the resource
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.reset();
      eventSync.addEventToPost (showRes);
      eventSync.addExpectedReplyEvent ( new ResourceCompShownEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
 
      ResourceCompShownEvt repEvt = (ResourceCompShownEvt)eventSync.getReplyEvent();
      return repEvt.component;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  } //getResourceViewerComponent(url,mimeType)



  /**  Makes GetResourceReaderEvt to server,
       waits for GetResourceReaderRepEvt
       to return ResourceReader
       @throws ResioXcp if the reader could not be fetched
  */
  public ResourceReader getResourceReader (ObjectId serverId, ObjectId folderId, ObjectId resourceId)
    throws Exception {

    GetResourceReaderEvt grre = new GetResourceReaderEvt (_module,serverId,folderId,resourceId,"guest","guest",null);
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.reset();
    eventSync.addEventToPost (grre);
    eventSync.addExpectedReplyEvent ( new GetResourceReaderRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);
 
    GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._resourceReader;
 
  } //getResourceReader


  /**  Makes GetFolderPathToResourceEvt to server,
       waits for GetFolderPathToResourceRepEvt
       to return Vector
       @throws ResioXcp if the path could not be fetched
       @param includeResourceName If true, then the name of the requested
              Resource is included in the path, else not.
       @param serverId Id of the origin server of this resource.
       @param folderId Id of this resource's enclosing folder.
       @param resourceId Id of this resource.
       @return Vector of ResourceInfo and/or PlaceInfo
  */
  public Vector getFolderPath ( ObjectId serverId, ObjectId folderId,
                                ObjectId resourceId, boolean includeResourceName)
    throws Exception {

    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    GetFolderPathToResourceEvt evt = new GetFolderPathToResourceEvt
      (_module, serverId, folderId, resourceId, "guest", "guest",
       includeResourceName);
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetFolderPathToResourceRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);

    GetFolderPathToResourceRepEvt repEvt = (GetFolderPathToResourceRepEvt)eventSync.getReplyEvent();
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._folderPath;

  } //getFolderPath


  /**  Makes GetFolderPathToResourceEvt to server,
       waits for GetFolderPathToResourceRepEvt
       to return Vector
       @param serverId Id of the origin server of this resource.
       @param folderId Id of this resource's enclosing folder.
       @param resourceId Id of this resource.
       @param includeResourceName If true, then the name of the requested
              Resource is included in the path, else not.
       @return Vector of ResourceInfo and/or PlaceInfo, empty on error
   */
  public Vector getFolderPathNoXcp ( ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean includeResourceName) {
    try {
      return getFolderPath (serverId, folderId, resourceId, includeResourceName);
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return new Vector();
    }
  } //getFolderPathNoXcp


  public String getKnowledgeModelPathStr(ObjectId serverId, ObjectId folderId,
                                         ObjectId resourceId, boolean includeResourceName) {
    String kmPathStr = "";
    try {
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      GetKnowledgeModelPathToResourceEvt evt = new GetKnowledgeModelPathToResourceEvt
        (_module, serverId, folderId, resourceId, "guest", "guest",
         includeResourceName);
      eventSync.addEventToPost (evt);
      eventSync.addExpectedReplyEvent ( new GetKnowledgeModelPathToResourceRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      GetKnowledgeModelPathToResourceRepEvt repEvt = (GetKnowledgeModelPathToResourceRepEvt)eventSync.getReplyEvent();
      if (repEvt._exception == null) {
        // The loop starts at size()-2, so the last element of the path is skipped and the rest are
        // joined from outermost to innermost, each followed by ":"; with 3 elements a:b:c (indices
        // 0..2) the result is "b:a:".
        for (int i=(repEvt._kmPath.size()-2); i>=0; i--) {
          kmPathStr += repEvt._kmPath.elementAt(i);
          kmPathStr += ":";
        }
      } else {
        repEvt._exception.printStackTrace();
      }
    } catch (Exception xcp) {
      xcp.printStackTrace();
    }
    return kmPathStr;
  } //getKnowledgeModelPathStr


  /**  Makes GetResourceReaderEvt to server,
       waits for GetResourceReaderRepEvt
       to return ResourceReader to return AliasResource
       @throws ResioXcp if the resource could not be fetched
  */
  public AliasResource getAliasResource (ObjectId serverId, ObjectId folderId,
                                         ObjectId resourceId)
    throws Exception {

    GetResourceReaderEvt evt = new GetResourceReaderEvt
      (_module,serverId,folderId,resourceId,"guest","guest",null);
    EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
    eventSync.addEventToPost (evt);
    eventSync.addExpectedReplyEvent ( new GetResourceReaderRepEvt() );
    eventSync.setNrExpectedReplies(1);
    eventSync.setTimeout (-1); // wait indefinitely
    eventSync.go (0L, 17);
    GetResourceReaderRepEvt repEvt = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    // The reader's content is cast to AliasResource, so a resource of another type causes a
    // ClassCastException.
    return (AliasResource)repEvt._resourceReader.readResource();
  } //getAliasResource


  /**  Makes GetProjectAclInfoEvt to server,
       waits for GetProjectAclInfoRepEvt
       to return ProjectAclInfo
       @throws ResioXcp
  */
  public ProjectAclInfo getProjectAclInfo (ObjectId serverId, ObjectId folderId,
                                           ProgressReporter dlg)
    throws ResioXcp {
    GetProjectAclInfoRepEvt repEvt;
    try {
      GetProjectAclInfoEvt getProjectAclInfoEvt = new GetProjectAclInfoEvt (_module,serverId,folderId,"guest","guest",dlg);
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (getProjectAclInfoEvt);
      eventSync.addExpectedReplyEvent ( new GetProjectAclInfoRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (GetProjectAclInfoRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._projectAclInfo;
  } //getProjectAclInfo


  /**  Makes AuthenticateUserEvt to server,
       waits for AuthenticateUserRepEvt
       to return the authenticated Principal
       @throws ResioXcp if authentication failed
  */
  public Principal authenticateUser (ObjectId serverId, String account, String password, ProgressReporter dlg)
    throws ResioXcp {
    return authenticateUser(serverId, account, password, dlg, true);
  } //authenticate

  public Principal authenticateUser (ObjectId serverId, String account, String password, ProgressReporter dlg, boolean checkCachedAccounts)
    throws ResioXcp {
    return authenticateUser(serverId, account, password, dlg, checkCachedAccounts, false);
  } //authenticate

  /**
   * @param checkOnlyMatchingAccounts calls to the server for authentication
   *   will only be made to tokens which have matching credentials
   */
  public Principal authenticateUser (ObjectId serverId, String account,
                                     String password, ProgressReporter dlg,
                                     boolean checkCachedAccounts, boolean checkOnlyMatchingAccounts)
    throws ResioXcp {
    return authenticateUser
      (serverId, account, password, dlg, checkCachedAccounts, checkOnlyMatchingAccounts, true);
  } //authenticate

  /**
     For params, see authenticateUser.

     @param promptUser if false, the user is not prompted on access errors
   */
  public Principal authenticateUser (ObjectId serverId, String account,
                                     String password, ProgressReporter dlg,
                                     boolean checkCachedAccounts, boolean checkOnlyMatchingAccounts,
                                     boolean promptUser)
    throws ResioXcp {
    return authenticateUser(serverId, account, password, dlg,
                            checkCachedAccounts, checkOnlyMatchingAccounts, promptUser, false);
  } //authenticateUser

  /**
     @param includeAllAttributes If authentication is required, should the created 
     Principal contain all user attributes?
   */
  public Principal authenticateUser (ObjectId serverId, String account,
                                     String password, ProgressReporter dlg,
                                     boolean checkCachedAccounts, boolean checkOnlyMatchingAccounts,
                                     boolean promptUser, boolean includeAllAttributes)
    throws ResioXcp {
    // Extra logging for CmapCloud authentication
    boolean isCloud = (serverId != null) && HomeFoldersHelper.isCloudServerId(serverId.toString());
    if (isCloud) {
      System.out.println("[CmapCloud:Auth] authenticateUser request: account=" + account
                         + ", serverId=" + serverId + ", checkCached=" + checkCachedAccounts
                         + ", checkOnlyMatching=" + checkOnlyMatchingAccounts + ", promptUser=" + promptUser);
    }
    AuthenticateUserRepEvt repEvt;
    try {
      AuthenticateUserEvt authenticateUserEvt = new AuthenticateUserEvt
        (_module,serverId,account,password,dlg,
         checkCachedAccounts, checkOnlyMatchingAccounts, includeAllAttributes);

      // With promptUser false, an ACLXcpHelper built with false is attached to the event under the
      // "acl.xcp.helper" key so that access errors are handled without prompting the user.
      if (!promptUser) {
        authenticateUserEvt.putTrans ("acl.xcp.helper", new ACLXcpHelper(false));
      }
        
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (authenticateUserEvt);
      eventSync.addExpectedReplyEvent ( new AuthenticateUserRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (AuthenticateUserRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      if (isCloud) {
        System.err.println("[CmapCloud:Auth] authenticateUser exception: " + xcp.getMessage());
      }
      xcp.printStackTrace();
      // A failure in the exchange itself returns null instead of throwing; callers must handle a
      // null Principal as well as a ResioXcp.
      return null;
    }
    if (repEvt._exception != null) {
      if (isCloud) {
        System.err.println("[CmapCloud:Auth] authenticateUser FAILED: "
                           + repEvt._exception.getClass().getSimpleName() + ": " + repEvt._exception.getMessage());
      }
      throw repEvt._exception;
    }
    if (isCloud && repEvt._principal != null) {
      System.out.println("[CmapCloud:Auth] authenticateUser SUCCESS: DN=" + repEvt._principal.getName());
    }
    return repEvt._principal;
  } //authenticateUser


  /**  Makes ModifyDirectoryUserEvt to server,
       waits for ModifyDirectoryUserRepEvt
       to return a principal
       @throws ResioXcp
  */
  public Principal modifyDirectoryUser (ObjectId serverId, String firstName, String lastName, String organization, String email, String account, String password, ProgressReporter dlg)
    throws ResioXcp {
    ModifyDirectoryUserRepEvt repEvt;
    try {
      ModifyDirectoryUserEvt modifyEvt = new ModifyDirectoryUserEvt (_module,serverId,firstName,lastName,organization,email,account,password,dlg);
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (modifyEvt);
      eventSync.addExpectedReplyEvent ( new ModifyDirectoryUserRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (ModifyDirectoryUserRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._principal;
  } //modifyDirectoryUser


  /**  Makes ChangeDirectoryUserPasswordEvt to server,
       waits for ChangeDirectoryUserPasswordRepEvt
       to return
       @throws ResioXcp
  */
  public void changeDirectoryUserPassword (ObjectId serverId, String account, String oldPassword, String newPassword, ProgressReporter dlg)
    throws ResioXcp {
    ChangeDirectoryUserPasswordRepEvt repEvt;
    try {
      ChangeDirectoryUserPasswordEvt changePwdEvt = new ChangeDirectoryUserPasswordEvt (_module,serverId,account,oldPassword,newPassword,dlg);
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (changePwdEvt);
      eventSync.addExpectedReplyEvent ( new ChangeDirectoryUserPasswordRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (ChangeDirectoryUserPasswordRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      // A failure in the exchange itself is passed on to the caller, since the password change
      // did not go through.
      throw ResioXcp.convertToResio(xcp);
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
  } //changeDirectoryUserPassword


  /**  Makes GetPrincipalEvt to server,
       waits for GetPrincipalRepEvt
       to return Principal
       @throws ResioXcp
  */
  public Principal getPrincipal (ObjectId serverId, String userFriendlyName, ProgressReporter dlg)
    throws ResioXcp {
    GetPrincipalRepEvt repEvt;
    try {
      GetPrincipalEvt getPrincipalEvt = new GetPrincipalEvt (_module,serverId,userFriendlyName,"guest","guest",dlg);
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (getPrincipalEvt);
      eventSync.addExpectedReplyEvent ( new GetPrincipalRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (GetPrincipalRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._principal;
  } //getPrincipal


  /**  Makes GetPrincipalsEvt to server,
       waits for GetPrincipalsRepEvt
       to return an Enumeration of Principals
       @throws ResioXcp
  */
  public Enumeration getPrincipals (ObjectId serverId, SearchFilter searchFilter, ProgressReporter dlg)
    throws ResioXcp {
    GetPrincipalsRepEvt repEvt;
    try {
      GetPrincipalsEvt getPrincipalsEvt = new GetPrincipalsEvt(_module,serverId,searchFilter,"guest","guest",dlg);
      // Access errors for this request go through an ACLXcpHelper carrying the localized
      // "accessUserDirectory" text.
      getPrincipalsEvt.putTrans("acl.xcp.helper", new ACLXcpHelper(_i18N.getString("accessUserDirectory")));
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (getPrincipalsEvt);
      eventSync.addExpectedReplyEvent ( new GetPrincipalsRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (GetPrincipalsRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._enumeration;
  } //getPrincipals


  /**  Makes GetEffectivePermissionsEvt to server,
       waits for GetEffectivePermissionsRepEvt
       to return EffectivePermissions  
       @throws ResioXcp
  */
  public EffectivePermissions getEffectivePermissions (ObjectId serverId, ObjectId folderId, ProjectAclInfo currentPerms )
    throws ResioXcp {
    GetEffectivePermissionsRepEvt repEvt;
    try {
      GetEffectivePermissionsEvt gepe = new GetEffectivePermissionsEvt(_module,serverId,folderId,currentPerms,"guest","guest",null);
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (gepe);
      eventSync.addExpectedReplyEvent ( new GetEffectivePermissionsRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (GetEffectivePermissionsRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._effectivePermissions;
  } //getEffectivePermissions


  /**  Makes GetEffectivePermissionsForNewFolderEvt to server,
   *   waits for GetEffectivePermissionsForNewFolderRepEvt
   *   to return EffectivePermissions for a new folder
   *   @throws ResioXcp
  */
  public EffectivePermissions getEffectivePermissionsForNewFolder (ObjectId serverId, ObjectId folderId, ProjectAclInfo currentPerms )
    throws ResioXcp {
    GetEffectivePermissionsForNewFolderRepEvt repEvt;
    try {
      GetEffectivePermissionsForNewFolderEvt gepe = new GetEffectivePermissionsForNewFolderEvt(_module,serverId,folderId,currentPerms,"guest","guest",null);
      EventSynchronizer eventSync = new EventSynchronizer (_core, _module);
      eventSync.addEventToPost (gepe);
      eventSync.addExpectedReplyEvent ( new GetEffectivePermissionsForNewFolderRepEvt() );
      eventSync.setNrExpectedReplies(1);
      eventSync.setTimeout (-1); // wait indefinitely
      eventSync.go (0L, 17);
      repEvt = (GetEffectivePermissionsForNewFolderRepEvt)eventSync.getReplyEvent();
    } catch (Exception xcp) {
      xcp.printStackTrace();
      return null;
    }
    if (repEvt._exception != null) {
      throw repEvt._exception;
    }
    return repEvt._effectivePermissions;
  } //getEffectivePermissionsForNewFolder


  /**
   * Builds a path string from a folder path, the last element being the
   * outermost one.
   * @param resourceInfos Vector of ResourceInfos and PlaceInfos
   * representing the folder path
   */
  public static String getRIPathStr (Vector resourceInfos) {
    return getRIPathStr (resourceInfos, false);
  }

  /**
   * @param appendTrailingSlashes true if a trailing separator should be appended
   * after the last element of the path
   * @see #getRIPathStr(java.util.Vector) for more information
   */
  public static String getRIPathStr (Vector resourceInfos,
                                     boolean appendTrailingSlashes) {

    Vector folderNames = new Vector(resourceInfos.size());
    Iterator it = resourceInfos.iterator();
    boolean addedPlaceName = false;
    while (it.hasNext()) {
      Object o = it.next();
      if (o instanceof ResourceInfo) {
        folderNames.add( ((ResourceInfo)o).getResourceName() );
      } else if (o instanceof PlaceInfo) {
        // A PlaceInfo contributes its server name and marks the path as belonging to a known
        // server.
        folderNames.add( ((PlaceInfo)o).getServerInfoRef().getServerName() );
        addedPlaceName = true;
      }
    }

    // without a PlaceInfo in the path, the path is taken to be
    // on the local root RM
    if (!addedPlaceName) {
      // Without a PlaceInfo, the localized "myCmaps" name is appended as the outermost element, so
      // it comes first in the joined string.
      folderNames.add(_i18N.getString("myCmaps"));
    }

    return getFolderPathStr(folderNames, appendTrailingSlashes);
  } //getRIPathStr

  /** Creates a pathStr from the input Vector
   *  of folder names, separated by File.separator; the elements
   *  are joined from the last (outermost) to the first
   */
  public static String getFolderPathStr (Vector folderNames) {
    return getFolderPathStr(folderNames, false);
  } //getFolderPathStr

  /**
   * @param appendTrailingSlashes true if a trailing separator should be appended
   * after the last element of the path
   * @see #getFolderPathStr(java.util.Vector)
   */
  public static String getFolderPathStr(Vector folderNames,
                                        boolean appendTrailingSlashes) {
    String folderPathStr = "";
    // Elements are joined from the last index down to 0, so the last element of the Vector (the
    // outermost folder) comes first in the string.
    for (int i=folderNames.size()-1; i>=0; i--) {
      folderPathStr += (String)folderNames.elementAt(i);
      // The separator is added after every element but the innermost one, or after every element
      // when appendTrailingSlashes is true; the outermost element gets a second separator, so
      // ["b","a"] gives "a" + two separators + "b", and with trailing slashes one more separator
      // follows "b".
      if (appendTrailingSlashes || (i-1) >= 0) {
        folderPathStr += File.separator;
        if (i == (folderNames.size() - 1)) {
          folderPathStr += File.separator;
        }
      }
    }
    return folderPathStr;
  }


  /**  Looks for 'rid=' or '/viewer/cmap/' in the URL and returns
       the text that follows it, up to the first '?', '/' or '&'.

       @param  urlStr complete URL
       @return the resource id String, or `null` if none could be parsed out
   */
  private String extractResourceId (String urlStr) {

    // look for rid=<id> first, then for /viewer/cmap/<id>
    int i = urlStr.indexOf("rid=");
    if (i >= 0)
      i += "rid=".length();
    else {
      i = urlStr.indexOf("/viewer/cmap/");
      if (i >= 0) 
        i += "/viewer/cmap/".length ();
    }
      
    // A match at index 0 is treated like no match: i is only 0 here when neither marker occurs,
    // since a found marker is advanced past its own length, so this also returns null when neither
    // is present.
    if (i <= 0) return null;

    String part1 = urlStr.substring(i);

    int endindex1 = part1.indexOf("?");
    int endindex2 = part1.indexOf("/");
    int endindex3 = part1.indexOf("&");

    // Missing delimiters are mapped to Integer.MAX_VALUE so that Math.min picks the nearest
    // delimiter that is present; if none is present the whole remainder is the id.
    if (endindex1 < 0) endindex1=Integer.MAX_VALUE;
    if (endindex2 < 0) endindex2=Integer.MAX_VALUE;
    if (endindex3 < 0) endindex3=Integer.MAX_VALUE;
    int min = Math.min(endindex1, endindex2);
    min = Math.min(min, endindex3);

    // For "…?rid=abc&x=1" this returns "abc"; for "…/viewer/cmap/abc" with nothing after it, the
    // whole tail "abc" is returned.
    if (min == Integer.MAX_VALUE) return part1;
    return part1.substring(0,min);
  }

  /**
   *  Return the ServerId obtained by pinging the host of the URL, using the
   *  CmapServer port reported by its webserver or else a few common ports.
   *
   * @param url java.net.URL 
   * @return serverId, or null if no server answered
   */
  public ObjectId getServerIdByPing (URL url)
    throws MalformedURLException, UnknownHostException
  {
    String funcname = "FF::getServerIdByPing: ";

    //ask http server about cmap port number
    int cmapServerPort;
    URL portURL = null;
    String portURLString = null;
    String fieldName;
    String host;
    int    webServerPort;
      
    ServerInfo si = null;

    host = url.getHost ();

    webServerPort = url.getPort ();
    // A URL without an explicit port reports -1, which is raised to 80 here; any explicit port
    // below 80 is raised to 80 as well.
    if (webServerPort < 80) {webServerPort = 80;}

    fieldName = "CmapServerPortNumber";
    cmapServerPort = 0;

    try {
      portURLString = "http://" + host + ":" + webServerPort + "/?getport=" + fieldName;
      portURL = new URL(portURLString);

      HttpURLConnection urlConnection = (HttpURLConnection)portURL.openConnection();
      int responseCode = urlConnection.getResponseCode();
      if ( (responseCode >= 200) && (responseCode < 300) ) {
	// The port comes back in a response header named by fieldName; -1 is stored when the header is
	// missing or not an integer, 0 stays when the response is not 2xx or the request failed.
	cmapServerPort = urlConnection.getHeaderFieldInt(fieldName, -1);
      }
            
    } catch (Exception e) {e.printStackTrace();}
   
    if (cmapServerPort > 0) {
      System.out.println(funcname + "Succeeded in obtaining cmapServerPort "+cmapServerPort+" via URL "+portURLString);
    } else {
      System.out.println(funcname + "Failed to obtain cmapServerPort via URL "+portURLString+"  return value was "+cmapServerPort);
      switch (cmapServerPort) {
	case  0:
	  System.out.println(funcname + "This CmapServer probably doesn't support that protocol."); 
	break;
	case  1:
	  System.out.println(funcname + "The CmapServer probably supports the protocol, so I don't know why it didn't send the port number."); 
	break;
      default:
	System.out.println(funcname + "Not sure why it failed; not sure why cmapServerPort == "+cmapServerPort); 
      }
      // Any non-positive result is normalised to -1 so that the loop below falls back to probing
      // the fixed port list.
      cmapServerPort = -1;
      System.out.println(funcname + "We will \"guess\" that maybe the cmapserver port number is one of 80, 443, 4447 and see if we can Ping it."); 
    }

    String connectionMode;

    //Let's guess the host might be a CmapServer and see if we can ping it.

    Vector connectionModes = new Vector();
    connectionModes.addElement("normal");
    connectionModes.addElement("ssl");
    connectionModes.addElement("pki");

    int[] ports;

    if (cmapServerPort > 0) {
      ports = new int[] {cmapServerPort};
    } else {
      // Without a reported port, each of these ports is tried with every connection mode, so up to
      // 9 pings of up to 30 seconds each can run before giving up.
      ports = new int[] {80, 443, 4447};
    }

    for (int port : ports) {
      cmapServerPort = port;
      for (int i = 0; i < connectionModes.size(); i++) {
        
        connectionMode = (String)connectionModes.elementAt(i);

	System.out.println(funcname + "Attempting to obtain ServerInfo using sendPing to host "+host+" on cmapServerPort "+cmapServerPort+"using connection mode: "+connectionMode);

	HostConnectionInfo hci = new HostConnectionInfo(host, cmapServerPort, webServerPort, connectionMode);
	// The third argument is the ping timeout in milliseconds, 30*1000 = 30000, that is 30 seconds.
	Object o = CmapPingClient.sendPing("cmapV3",hci,30*1000);

	// A null reply means no server answered on this port and mode; the next mode, then the next
	// port, is tried.
	if (o == null) {
	  continue;
	} else {
	  Vector serverInfos = (Vector)o;
	  int numServerInfos = serverInfos.size();
	  if (numServerInfos > 0) {
	    si = (ServerInfo)serverInfos.elementAt(0);
	    String serverId = si.getServerId();
	    System.out.println(funcname + "sendPing succeeded to obtain ServerInfo from host "+host+" via cmapServerPort "+cmapServerPort); 
	    System.out.println(funcname + "serverId == "+serverId+" cmapServerPort == "+si.getPortNumber()+" webPortNumber == "+si.getWebserverPortNumber()); 

	    try {
	      ServerManager serverManager = ServerManager.getInstance();
	      // Update the cached ServerInfo, if any, with the port numbers the ping returned.
	      ServerInfo siCached = serverManager.getServerInfoById(serverId);
	      if (null != siCached) {
		if (siCached.getPortNumber() != si.getPortNumber()) {
		  System.out.println(funcname + "siCached port number == "+siCached.getPortNumber()+" but si port number == "+si.getPortNumber()+" so we will update the port number in the cache."); 
		  siCached.setPortNumber(si.getPortNumber());
		} 
		if (siCached.getWebserverPortNumber() != si.getWebserverPortNumber()) {
		  System.out.println(funcname + "siCached webserver port number == "+siCached.getWebserverPortNumber()+" but si webserver port number == "+si.getWebserverPortNumber()+" so we will update the webserver port number in the cache."); 
		  siCached.setWebserverPortNumber(si.getWebserverPortNumber());
		}
		// Mark it as preferred before adding it back to the ServerInfo cache.
		serverManager.removeServer(siCached);
		siCached.setPreferred(true);
		serverManager.addServer(siCached);
            
	      } else {
		serverManager.removeServer(si);
		si.setPreferred(true);
		serverManager.addServer(si);
	      }
	    } catch (Exception e) {e.printStackTrace();}


	    return new ObjectId(serverId);
	  } else {
	    System.out.println(funcname + "ERROR! Completely unexpected result; sendPing got a response from host "+host+" via cmapServerPort "+cmapServerPort+" but the Vector of ServerInfo records was empty!"); 
	    Thread.dumpStack();
	    // An empty reply stops trying further modes for this port, but the outer loop still goes
	    // on to the next port.
	    break;
	  }
	}
      }
    }
    // The logged port is the last one tried.
    System.out.println(funcname + "sendPing failed to obtain ServerInfo from host "+host+" via cmapServerPort "+cmapServerPort); 
    return null;
  }

  /** attempts to return a serverId by pinging the host of the URL, then by
   * looking thru the current ServerInfo cache.
   * @throws java.net.MalformedURLException if the urlStr passed in is not
   * a valid URL
   * @throws java.net.UnknownHostException if no server id could be found
   */
  public ObjectId getServerId (String urlStr)
    throws MalformedURLException, UnknownHostException {

    String funcname = "FF::getServerId: ";
    String httpURLStr = urlStr;

    ServerInfo si = null;

    // if url is a cmap:// url, we need to construct an equivalent http://
    // url to call getServerIdByPing
    if (httpURLStr.startsWith("cmap:")) {
      // A cmap: URL is rewritten with the http: scheme, keeping the rest unchanged, so that
      // java.net.URL can parse it and the ping can reach its host over HTTP.
      httpURLStr = "http:" + httpURLStr.substring("cmap:".length());
    }

    URL url = new URL (httpURLStr);
    
    ObjectId serverId = getServerIdByPing (url);

    if (serverId != null) return serverId;

    //Pinging didn't succeed, so look the URL up in the ServerInfo cache

    System.out.println(funcname +  "Since getServerIdByPing failed, we will try reverse lookup in the ServerInfo cache for url String "+httpURLStr);
    ServerList serverList = ServerList.getServerList();
    // The cache lookup is only done after waiting for the server list to settle, with 10 passed as
    // the limit of the wait.
    serverList.waitTilStable(10);
    si = serverList.getServerInfo(url);

    if (null != si) {
      int newPort = si.getPortNumber();
        // A cached match on port 4447 is rejected and falls through to the UnknownHostException
        // below.
        if (newPort == 4447) {
            // a cached server on port 4447 is not accepted here
        } else {
            return new ObjectId(si.getServerId());
        }
    } else {
      throw new UnknownHostException("Failed to find server id for url: "+httpURLStr);
    }  
    throw new UnknownHostException("Failed to find server id for url: "+httpURLStr);
  }


  /**  Extracts the resource id from the url, looks up the server and
   *   the resource name, and opens the resource in a new window.
   *   @param urlStr url of the resource
   *   @throws ResourceIdNotFoundXcp if the resource could not be opened
   */
  public void openResource (String urlStr)
    throws MalformedURLException, UnknownHostException,
    ResourceIdNotFoundXcp, Exception {

    String funcname = "FF::openResource: ";

    String resourceIdStr = extractResourceId(urlStr);
    if (resourceIdStr == null) {
      System.out.println(funcname+"Failed to extract a resourceId string from url "+urlStr);

    } else {
      System.out.println(funcname+"Extracted resourceId string "+resourceIdStr+" from url "+urlStr);
    }

    // extractResourceId can return null; the logged failure above does not stop the method, so
    // null is passed on to ObjectId here.
    ObjectId resourceId = new ObjectId(resourceIdStr);
    String account = "guest";
    String password = "guest";
    CoreWnd coreWnd = null;
    ObjectId folderId = null;
    ProgressReporter progressReporter = null;
    String resourceName = "";

    ObjectId serverId = getServerId(urlStr);
    System.out.println(funcname+"getServerId("+urlStr+") returned "+serverId);

    // folderId is null, so the resource is looked up by server and resource id alone, with the
    // guest account.
    ResourceInfo ri = getResourceInfo (serverId, folderId, resourceId, account, password, progressReporter);

    resourceName = ri.getResourceName();
    if (!openResource(resourceName, serverId, folderId, resourceId, coreWnd)) {
      System.out.println(funcname+"openResource("+resourceName+","+serverId+","+folderId+","+resourceId+","+coreWnd+") returned false.");
      throw new ResourceIdNotFoundXcp();
    } else {
      System.out.println(funcname+"openResource("+resourceName+","+serverId+","+folderId+","+resourceId+","+coreWnd+") returned true.");
    }
  }

  // puts up progress bar sequences
  public boolean openResource (String resourceName, ObjectId serverId, ObjectId folderId,
                               ObjectId resourceId, CoreWnd wnd) {
    // Delegates with bShowDlgs true, so a progress dialog is shown and failures are reported in an
    // error dialog rather than only printed.
    return ( openResource(resourceName, serverId, folderId, resourceId, wnd, true, _core, _module) );
  }

  /*
    puts up modeless progress bar sequences
  */
  public static boolean openResource (String resourceName, ObjectId serverId,
                                      ObjectId folderId, ObjectId resourceId, CoreWnd wnd, boolean bShowDlgs, Core core,
                                      core.base.Module module) {
    String[] args = {resourceName};
    CoreProgressDialog progressDialog = null;
    if (bShowDlgs) {
      progressDialog = new CoreProgressDialog
        (_i18N.getString("openResource"),
         _i18N.getString("loadingResource", args),
         "", 1, wnd, false);
      // The dialog is shown before the reader is fetched so that it can report progress during
      // both the fetch and the display.
      progressDialog.showDialog (1, true, 1);
    }

    try {
      ResourceReader resourceReader = getResourceReader (serverId, folderId, resourceId,
                                                         "", progressDialog, core, module);
      ShowResourceInWnd_ResReaderEvt showResourceEvt = new ShowResourceInWnd_ResReaderEvt(module);
      showResourceEvt.resReader = resourceReader;
      showResourceEvt.viewHints = "FolderFetcher";
      showResourceEvt.progressReporter = progressDialog;
      EventSynchronizer eventSync = new EventSynchronizer(core, module);
      eventSync.addEventToPost (showResourceEvt);
      eventSync.addExpectedReplyEvent( new ResourceWndShownEvt() );
      eventSync.setNrExpectedReplies(1);
      // Unlike the other requests in this class, the wait here is bounded; a null reply afterwards
      // is treated as a timeout.
      eventSync.setTimeout (60);
      eventSync.go (0L, 17);
      ResourceWndShownEvt rwse = (ResourceWndShownEvt)eventSync.getReplyEvent();
      if (rwse == null) {
        throw new TimeoutException("Timed out waiting to display resource");
      } else if (rwse._xcp != null) {
        throw rwse._xcp;
      }
    } catch (Exception xcp) {
      // On failure the progress dialog is disposed before the error dialog is shown; any exception
      // thrown by showException, including the cancel exception, is swallowed because this method
      // reports only true or false.
      if (bShowDlgs) {
        if (progressDialog != null) progressDialog.dispose();
        try {
          showException (_i18N.getString("openResourceErrorTitle"),
                         _i18N.getString("openResourceErrorText", args), xcp, false, false, wnd);
        } catch (Exception e) {}
      } else {
        xcp.printStackTrace();
      }
      return false;
    }
    // On success the dialog is disposed here; on failure it has already been disposed in the catch
    // block.
    if (progressDialog != null) progressDialog.dispose();
    return true;
  } //openResource


  public ResourceReader getResourceReader (ObjectId serverId, ObjectId folderId,
                                           ObjectId resourceId, String partName, CoreProgressDialog dlg)
    throws Exception {
    return getResourceReader(serverId, folderId, resourceId, partName, dlg, _core, _module);
  } //getResourceReader

  public static ResourceReader getResourceReader (ObjectId serverId, ObjectId folderId,
                                                  ObjectId resourceId, String partName, CoreProgressDialog dlg, Core core, core.base.Module module)
    throws Exception {
   
    EventSynchronizer eventSync = new EventSynchronizer(core, module);
    GetResourceReaderEvt grre = new GetResourceReaderEvt
      (module, serverId, folderId, resourceId, partName, "guest", "guest", dlg);
    eventSync.addEventToPost (grre);
    eventSync.addExpectedReplyEvent ( new GetResourceReaderRepEvt() );
    eventSync.setNrExpectedReplies(1);
    // This wait is bounded, so a null reply afterwards is possible and is reported as a
    // NullPointerException.
    eventSync.setTimeout (60);
    eventSync.go (0L, 17);

    GetResourceReaderRepEvt getResRep = (GetResourceReaderRepEvt)eventSync.getReplyEvent();
    if (getResRep == null) {
      throw new NullPointerException ("FolderFetcher::getResourceReader:getResRep = null!");
    } else if (getResRep._exception != null) {
      throw getResRep._exception;
    }
    return getResRep._resourceReader;
  } //getResourceReader


  public static String getURLToResource(ObjectId serverId, ObjectId resourceId) {
    // When the server is not in the list, the base URL is the empty string, so only the resource
    // id text is returned.
    return getServerBaseURL(serverId) + (resourceId);
  } //getURLToResource


  public static String getServerBaseURL (ObjectId serverId) {
    ServerList slist = ServerList.getServerList();
    ServerInfo si = slist.getServerInfo(serverId);
    String serverName = "";
    if (si != null) {
      serverName = si.getServerURL();
      serverName += "/servlet/SBReadResourceServlet?rid=";
    }
    return serverName;
  } //getServerBaseURL


  /**
   *  Shows an error dialog for the exception. If allowCancel is true, the user
   *  may choose to cancel; after confirming, an Exception("cancelSelected") is thrown.
   *  @param allowCancel if the user may choose to cancel the operation
   */
  public static void showException (String title, String text,
                                    Exception xcp, boolean allowCancel, boolean ignoreDuplicateXcp, CoreWnd wnd)
    throws Exception {

    // A cancel raised by an earlier dialog is rethrown unchanged, so nested error reporting ends
    // without showing a second dialog.
    if (xcp.getMessage()!=null && xcp.getMessage().equals("cancelSelected")) {
      throw xcp;
    }
    String displayText = text + "\n";

    if (xcp instanceof ResioXcp) {
      ResioXcp resioXcp = (ResioXcp)xcp;
      // Code 55 is always hidden; code 37 is hidden only when ignoreDuplicateXcp is true.
      if (( ignoreDuplicateXcp &&
            resioXcp.getCode() == ResioXcp.DUPLICATE_RESOURCE) ||
          resioXcp.getCode() == ResioXcp.ACCESS_DENIED) {
        return; // we'll hide the confirmation dialog
      } else {
        displayText += ResioXcpHelper.getErrorMsg
          (resioXcp);
      }
    } else if (xcp instanceof GenericXcp &&
               ((GenericXcp)xcp).getCause() instanceof MalformedURLException) {
      displayText += _i18N.getString("invalidURLInURLFile");
    } else {
      xcp.printStackTrace();
      displayText += _i18N.getString("unexpectedClientError");
    }

    String[] options;
    if (allowCancel)
      options = new String[]{_i18N.getString("continue"),
                             _i18N.getString("cancel")};
    else
      options = new String[]{_i18N.getString("ok")};
    
    // Delayed progress dialogs are disabled while the modal message is shown and are enabled again
    // in the finally block, whichever way the method exits.
    CoreProgressDialog.setEnableDelayedDialogs(false);
    try {
      int chosen2;
      do {
        int chosen = CoreOptionPane.showMessage (wnd, title, displayText,
                                                 options, options[0]);
        // Index 1 exists only when allowCancel is true, so without it every answer returns here.
        if (chosen != 1) {
          return;
        }
        // cancel is second option; ask again until the user confirms it
        String[] options2 = new String[]
          {_i18N.getString("yes"),
           _i18N.getString("no")};
        chosen2 = CoreOptionPane.showMessage
          (wnd, _i18N.getString("cancelConfirmTitle"),
           _i18N.getString("cancelConfirmTxt"),
           options2, options2[1]);
      } while (chosen2 != 0);
      // Callers detect a user cancel by this exact message text, which is also what the check at
      // the top of this method tests for.
      throw new Exception ("cancelSelected");
    } finally {
      CoreProgressDialog.setEnableDelayedDialogs(true);
    }
  } //showException


  private static I18N _i18N = new I18N("nlk.util.encodings.FolderFetcher");
  private Core _core;
  private core.base.Module _module;

  private ResourceInfo _localRootResourceInfo = null;

  private static String _classname = "FolderFetcher::";
  private static String _funcname;

  public static final int PROGRESS_DIALOG_DELAY = 1;


}
