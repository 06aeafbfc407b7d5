/*
 * Tracks what the user has selected in the folder browser and which concept-map windows are open,
 * and uses this to decide whether the map-of-maps (MOM) menu item is enabled. It collects the
 * resource, its parent folder, the MOM folder and any existing MOM, then hands them to a
 * MomControlBlock. The update methods store the last selection and push an enable vote.
 * CMapWindowOpened and CMapWindowClosed keep two hashtables that map concept-map ids to windows
 * and back. Lookups go through a FolderFetcher with the session account. Server requests are
 * posted as module events, and each one waits for a single reply through synchronize. A MOM and
 * its folder point at each other: the map holds "momFolderRef" and the folder holds
 * "mapOfMapsRef".
 */
package nlk.mom;

import core.base.Core;
import core.base.CoreMenuContainer;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.PopupOpeningEvt;
import core.event.WndClosedEvt;
import core.event.WndOpenedEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.ExtDate;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapCenterViewPortEvt;
import nlk.event.cmap.CMapCenteredViewPortEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.resio.PrivServer;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;
import nlk.util.i18nWrapper;

/**
 * Holds the session state for one module: the selection, the enable vote, the open-map tables and
 * the account used for every fetch and service event.
 */
public
class MomSessionManager {

////////////////////////////////////////////////////////////////////
//
// GLOBALS
//
///////////////////

  protected boolean _checkMomAfterOpening = true;
  /**
   * Supplies the localized dialog text, looked up by key through i18n().
   */
  private i18nWrapper _i18n = new i18nWrapper ("nlk.mom.encodings.MomSessionManager");

  /**
   * Set once by the public constructor and never null after it. Every service event is posted
   * through this core on behalf of _mod.
   */
  private Core _core = null;
  private MomMod _mod = null;
  /**
   * Built from the core and module. It answers all resource-info, folder-content and ancestry
   * queries.
   */
  private FolderFetcher _folderFetcher = null;

////////////////////////////////////////////////////////////////////
//
// CLASS VARIABLES
//
///////////////////
  private FolderBrowserWnd _fbWnd = null;
  /**
   * The last selection event. It is null until a selection arrives and again after a deselection,
   * so getSelectedResInfo returns null and selectionIsFolder returns false in those states.
   */
  private ViewNodeSelectedEvt _vnse = null;
  /**
   * The current enable vote for the MOM item. The File menu and the folder-browser popup both read
   * it, so the two stay in step.
   */
  private boolean _lastEnable= false;

  /**
   * Kept in step with the reverse table by the window open and close handlers. openMom reads this
   * one to reuse a window that already shows a MOM instead of opening a second one.
   */
  private Hashtable _cmapid2windowTable = null;
  private Hashtable _window2cmapidTable = null;

  /**
   * These credentials go into every FolderFetcher call and every get, set and save event below.
   */
  private String _account = "guest";
  private String _password = "guest";

////////////////////////////////////////////////////////////////////
//
// CONSTRUCTORS
//
///////////////////
  private MomSessionManager(){}

  /**
   * Rejects null arguments up front, because every later method dereferences the core, the module
   * and the fetcher. The private no-argument constructor leaves no other way to build the object.
   */
  public MomSessionManager (Core vcore, MomMod vmod){
    if (vcore == null || vmod ==null) {
      throw new IllegalArgumentException ("Null argument creating MomSession Object");
    }  
    
    _mod = vmod;
    _core = vcore;
    _folderFetcher = new FolderFetcher(_core,_mod);
    _cmapid2windowTable = new Hashtable(); 
    _window2cmapidTable = new Hashtable(); 
  }


////////////////////////////////////////////////////////////////////
//
// UPDATE METHODS
//
///////////////////

  protected synchronized void update(ViewNodeSelectedEvt sevt){
    // Keeps the event so that the menu handler can later read the selected resource and its folder
    // flag without needing an event of its own.
    _vnse = sevt; 
    // default for enabled state
    _lastEnable = false; 

    // in case of exception, MOM will be disabled  
    try{
      // If the source window is not a FolderBrowserWnd, the cast throws and the catch below runs,
      // leaving the vote at the false default.
      _fbWnd= (FolderBrowserWnd)_vnse._folderBrowserWnd;
      ResourceInfo resourceInfo = _vnse._resourceInfo;
      if (resourceInfo != null) {
        String rname = resourceInfo.getResourceName();
        msg("Res.Name= "+rname);
        _vnse._resourceInfo.getResourceMIMETypeRef();
        
        // Only a selection without server info can turn the item on. A non-root folder votes true,
        // a root folder or a plain resource votes false, and with server info present the default
        // false stays.
        if (_vnse._serverInfo == null) {
          if (_vnse._isFolder) {
            msg("Is root folder? == "+_vnse._isRootFolder);
            _lastEnable = !_vnse._isRootFolder;
          } else {
            _lastEnable = false;
          }
        }
      }
    } catch (Exception xcp) {
      msg("Xcp running update with ViewNodeSelectedEvt:");
      xcp.printStackTrace();
    }

    // Called after the try/catch, so the menu shows the vote even when the selection could not be
    // read and the vote was reset to false.
    setMomMenuItem();
  }

  /**
   * A deselection clears the stored selection and turns the vote off. The menu is updated at once,
   * so the item cannot stay enabled with nothing selected.
   */
  protected synchronized void update(ViewNodeDeselectedEvt devt){
    _fbWnd=(FolderBrowserWnd)devt._folderBrowserWnd;
    _vnse=null;
    _lastEnable = false;
    setMomMenuItem();
  }

  /**
   * Only records the container as the current folder browser window. The MOM request itself is not
   * started here.
   */
  protected synchronized void update(MenuItemChosenEvt mevt){
    msg("Updating session with MenuItemChosenEvt");
    _fbWnd=(FolderBrowserWnd)mevt.menuContainer;
  }
  
  protected synchronized void update(PopupOpeningEvt poe){
    msg("Updating session with PopupOpeningEvt");
    CorePopup cp = poe._corePopup;
    // Popups of any other container type are left untouched by this session.
    if (cp.getContainerType().equals("FolderBrowserWndPopup")){
      _fbWnd = (FolderBrowserWnd)cp.getComponentsWindow();
      try {
           // Reuses the vote from the last selection update, so the popup item and the File menu
           // item agree.
           cp.setMenuItemEnableVote(_mod,_mod.MPOPUPTXT,_lastEnable);
      } catch (Exception xcp) {
           msg ("Xcp running update with PopupOpeningEvt:");
           xcp.printStackTrace();
      }
    }
  }

  /**
   * Votes on the item at path "File/" plus FBMTXT. If no window event has arrived yet, _fbWnd is
   * null; the resulting exception is caught and printed, and nothing else changes.
   */
  private void setMomMenuItem(){
    try {
         _fbWnd.setMenuItemEnableVote(_mod,"File"+"/"+_mod.FBMTXT,_lastEnable);
    } catch (Exception xcp) {
         msg ("Xcp setting menu item Enable Vote:");
         xcp.printStackTrace();
    }
  }


  public boolean getMomMenuItemEnabled(){
    return _lastEnable;
  }

  /**
   * Null when nothing is selected, and after a deselection.
   */
  public ResourceInfo getSelectedResInfo(){
     return (_vnse == null)? null : _vnse._resourceInfo;
  }

  public boolean selectionIsFolder (){
     return (_vnse == null)? false : _vnse._isFolder;
  }

  /**
   * The window from the last selection, deselection, menu or popup event, or null before any of
   * these.
   */
  public FolderBrowserWnd getFolderBrowserWnd (){
    return _fbWnd;
  }

////////////////////////////////////////////////////////////////////
//
// protected void CMapWindowOpened(WndOpenedEvt e)
//
///////////////////
  protected
  void CMapWindowOpened(WndOpenedEvt e){
    msg("Running CMapWindowOpened ()");
    // The event is assumed to come from a concept-map window. The map shown in its focused
    // component gives the id under which the window is stored.
    CMapWnd cmapw = (CMapWnd)e._coreWnd;
    GraphicalConceptMap gcmap = cmapw.getCMapComponentInFocus().getGraphicalConceptMapRef();
    ResourceInfo mapri = gcmap.getConceptMapRef().getResourceInfoRef();
    ObjectId mapid = mapri.getResourceId();
    // Both directions are stored: the id finds the window for openMom, and the window finds the id
    // again when it closes.
    _cmapid2windowTable.put(mapid,cmapw);
    _window2cmapidTable.put(cmapw,mapid);

    // check if this Cmap is actually a MOM (can be done comparing
    // mime type with "Constants.MAPOFMAPS_MT" ) - for now we do
    // something lightweight trying the extract the value of the
    // "momFolderRef" field.
    if ( mapri.get("momFolderRef") != null ) {
      // A map whose resource info carries momFolderRef is itself a MOM, because saveMom writes
      // that key only on MOMs.
      msg ("\n\nCmap is a MOM !");
      // A caller may clear _checkMomAfterOpening to skip one check. The flag is then set back to
      // true, so the next MOM opened is checked again.
      if (_checkMomAfterOpening) {
        msg ("Will check if this MOM is up to date...\n");
        // A made-up menu event, with this window as its container, runs the same path as if the
        // user had chosen the MOM item in this window.
        MenuItemChosenEvt michev = new MenuItemChosenEvt("CMapWindowOpened",cmapw);
        CMapWndMomMenuItemHandler(michev);
      } else {
        msg ("No need to check this MOM.\n");
        _checkMomAfterOpening = true;  // OPTIMISTIC
      } 
    }
  }

////////////////////////////////////////////////////////////////////
//
// protected void CMapWindowClosed(WndClosedEvt e)
//
///////////////////
  protected
  void CMapWindowClosed(WndClosedEvt e){
    msg("Running CMapWindowClosed ()");
    CMapWnd cmapw = (CMapWnd)e._coreWnd;
    // Removing by window first gives the id needed for the reverse removal. A window missing from
    // the table gives null, and then neither table changes.
    ObjectId mapid = (ObjectId) _window2cmapidTable.remove(cmapw);
    if (mapid != null) // a window this module did not open
    _cmapid2windowTable.remove(mapid);
  }

////////////////////////////////////////////////////////////////////
//
// public void createMomForFolder(
//                                ObjectId folderId,
//                                CMapWnd vReqWnd
//                               )
//
///////////////////
  public
  void createMomForFolder(
                          ObjectId folderId,
                          CMapWnd vReqWnd
                         )
  {
    ResourceInfo vResInfo = null;
    ResourceInfo vResFolInfo = null;
    ResourceInfo vMomFolInfo = null;
    ResourceInfo vMomInfo = null;
    boolean lookUpMom=true;

    MomControlBlock mcb = null;

    try{
      // The folder's info is fetched from the server by id instead of being taken from the browser
      // selection, so this works without any prior selection.
      vResInfo = PrivServer.getPrivServer().getResourceInfo(folderId);
      // The folder's parent is passed as the resource's folder, while the folder itself is both
      // the resource and the MOM folder.
      vResFolInfo = getParentFolderInfo (vResInfo);
       
      // MOM of a folder is the MAP of MAPS (MOM) stored in that folder
      vMomFolInfo = vResInfo;

      // A failed lookup is swallowed, so a missing or unreadable MOM is passed on as null instead
      // of stopping the request.
      try {
           vMomInfo = getMomInFolder (vMomFolInfo);
      } catch (Exception e) {}

      // Argument order: session, requesting window, parent folder, resource, MOM folder, existing
      // MOM (which may be null).
      mcb = new MomControlBlock ( this,
                                  vReqWnd,
                                  vResFolInfo,
                                  vResInfo,
                                  vMomFolInfo,
                                  vMomInfo
                                );
      mcb.processMomRequest();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////////
//
// protected void FBWndMomMenuItemHandler(MenuItemChosenEvt michevt)
//
///////////////////
  protected
   void FBWndMomMenuItemHandler(MenuItemChosenEvt michevt){
    ResourceInfo vResInfo = null;
    ResourceInfo vResFolInfo = null;
    ResourceInfo vMomFolInfo = null;
    ResourceInfo vMomInfo = null;
    CoreWnd vReqWnd = null;
    boolean lookUpMom=true;

    MomControlBlock mcb = null;
    msg("=======================================================");
    msg ("HANDLING THE MOM MENU ITEM...");    
    
    try {
        CoreMenuContainer mc=michevt.menuContainer;
        // The container type picks the branch. Types starting "FolderBrowser" and ending in
        // "BrowserWnd" or "BrowserWndPopup" use the stored selection, "CMapWnd" uses the focused
        // map, and anything else returns without a dialog.
        String contType = mc.getContainerType();
        if (contType.startsWith("FolderBrowser")) {
            if (contType.endsWith("BrowserWnd")) { 
                msg ("From a FolderBrowser Window");    
            } else if (contType.endsWith("BrowserWndPopup")) { 
                msg ("From a FolderBrowser Popup menu");    
            } else {
                msg ("Container Type unknown: "+contType);
                return;
            }
            // The window and resource come from the last ViewNodeSelectedEvt recorded by update,
            // not from this event.
            vReqWnd = getFolderBrowserWnd();
            vResInfo = getSelectedResInfo();
            vResFolInfo = getParentFolderInfo(vResInfo);
            // For a folder the MOM lives in the folder itself. The folder's own mapOfMapsRef key
            // is therefore read, and a null parent folder is only logged.
            if (selectionIsFolder()) {
                vMomFolInfo = vResInfo;
            	msg("A FOLDER WAS SELECTED");
            	if (vResFolInfo == null) {
                	msg ("No parent resource info for selected folder");
            	} else {
                	msg("Parent folder: ["+vResFolInfo.getResourceName()+"]");
            	}
            	try {
            		vMomInfo = getMomInFolder (vMomFolInfo);
            	} catch (Exception e) {}      
            } else { 
            // resource, not a folder
            msg("RESOURCE ["+vResInfo.getResourceName()+"] (not a Folder) was selected");
                // A resource with no parent folder cannot get a MOM. The user is told, and no
                // control block is built.
                if (vResFolInfo == null) {
                    msg ("No parent folder for selected resource");
                    msgDialog(vReqWnd,Mom.MOM_TXT,
                               i18n("resource")
                               + " [" + vResInfo.getResourceName() + "] "
                               + i18n("not_inside_folder")
                               + "\n"
                               + i18n("mom_request_not_possible")
                               );
                    return;
                } 
                msg("Parent folder: ["+vResFolInfo.getResourceName()+"]");
                // Climbs the ancestors to find the nearest folder that has a MOM. When one is
                // found, that MOM's parent is used as the MOM folder; otherwise the resource's own
                // folder is passed.
                vMomInfo = findMomForResource(vResInfo);
                if ( vMomInfo != null ) {
                	vMomFolInfo = getParentFolderInfo(vMomInfo);
            } else {
                	vMomFolInfo = vResFolInfo;
            } 
            }
        } else if (contType.equals("CMapWnd")) {
           msg ("From a CMap Window");
           // RETRIEVE DATA
           CMapWnd cw = (CMapWnd)mc; 
           vReqWnd = (CoreWnd) cw;
           CMapComponent cmc = cw.getCMapComponentInFocus();
           GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
           ConceptMap cm = gcm.getConceptMapRef();
           // The map shown in the focused component is the resource the request is about.
           vResInfo = cm.getResourceInfoRef(); 
           msg("A CMAP ["+vResInfo.getResourceName()+"] was selected");
           // get parent folder
           try {
             // An exception here is taken to mean the map has no stored id yet, so the user is
             // asked to save it first and the request ends.
             vResFolInfo = getParentFolderInfo(vResInfo);
           } catch (Exception xcp) { 
               // we still don't have an id for this resource
               msgDialog (vReqWnd,Mom.MOM_TXT,i18n("save_map_first"));
               return;  
           } 
           if (vResFolInfo == null) {
                msg ("No parent folder for selected Cmap");
                msgDialog(vReqWnd,Mom.MOM_TXT,
                            i18n("resource")
                                + " [" + vResInfo.getResourceName() + "] "
                                + i18n("not_inside_folder")
                                + "\n"
                                + i18n("mom_request_not_possible")
                           );
                return;
           } 
           msg("Parent folder: ["+vResFolInfo.getResourceName()+"]");
             // Same rule as for a plain resource: use the nearest ancestor's MOM and its folder,
             // or fall back to the map's own folder.
             vMomInfo = findMomForResource(vResInfo);
             if  ( vMomInfo != null ) {
                vMomFolInfo = getParentFolderInfo (vMomInfo);
             } else {
                vMomFolInfo = vResFolInfo;
             } 
           
           
        } else {
           msg("Cannot invoke MOM from container type '"+contType+"'");
           return;
        }
          
        // Every branch that gets this far has set the window, the resource and its folder, and the
        // MOM folder. Only vMomInfo may still be null.
        mcb = new MomControlBlock ( this,
                                    vReqWnd,
                                    vResFolInfo,
                                    vResInfo,
                                    vMomFolInfo,
                                    vMomInfo
                                  );
        mcb.processMomRequest();
      } catch (Exception xcp) {
          msg("Xcp running FBWndMomMenuItemHandler:");
          xcp.printStackTrace();
      }
   }

////////////////////////////////////////////////////////////////////
//
// protected void CMapWndMomMenuItemHandler(MenuItemChosenEvt michevt)
//
///////////////////
  protected
   void CMapWndMomMenuItemHandler(MenuItemChosenEvt michevt){
    msg("Running CMapWndMomMenuItemHandler:");
    // All of the branching by container type, including the CMapWnd case, happens in the
    // folder-browser handler.
    FBWndMomMenuItemHandler (michevt);
   }


////////////////////////////////////////////////////////////////////
//
// public ResourceInfo getResourceInfo(String title, String msg, ResIdCombo r3o) 
//                                           throws Exception
//
///////////////////
  public ResourceInfo getResourceInfo(String title,String msg,ResIdCombo r3o) throws Exception {
    // A null combo returns null without contacting the fetcher. Otherwise the lookup uses the
    // combo's server, folder and resource ids with the session credentials.
    if (r3o==null) return null;
    msg ("GETTING RESOURCE INFO USING getResourceInfo");
    return _folderFetcher.getResourceInfo(r3o.sid(),r3o.fid(),r3o.rid(),_account,_password,null);
  }

////////////////////////////////////////////////////////////////////
//
// public ResourceInfo getActualResourceInfo (ResourceInfo ri)  throws Exception
//
///////////////////
  public ResourceInfo getActualResourceInfo (ResourceInfo ri)  throws Exception {
    // Fetches the info afresh from the server, using the server and project ids cached in the
    // given info together with its resource id.
    return _folderFetcher.
              getResourceInfo (ri.getCachedServerId(),
                                                 ri.getCachedProjectId(),
                                                 ri.getResourceId(),
                                                 _account,
                                                 _password, null);
  }

////////////////////////////////////////////////////////////////////
//
// public ResourceInfo getParentFolderInfo(ResourceInfo resInfo) 
//                                                    throws Exception
//
///////////////////
  public ResourceInfo getParentFolderInfo(ResourceInfo resInfo) 
                                                    throws Exception {
    
    // Null input gives null, so callers can chain this on a missing selection.
    if (resInfo == null) return null; 

    ResIdCombo r3o = new ResIdCombo(resInfo);

    Vector pris;
    msg("Looking for parent of "+r3o.rid());
    // Entry 0 of the ancestry vector is skipped and entry 1 is treated as the direct parent, so a
    // vector with fewer than two entries means there is no parent.
    pris = getParentResourceInfos(r3o.sid(),r3o.fid(),r3o.rid());
    msg("Size of vector of parents == "+((pris == null) ? -1 : pris.size()));

    if (pris != null && pris.size() >= 2) {
      Object info=pris.elementAt(1);
      // A non-ResourceInfo entry at position 1, such as a PlaceInfo, means the parent is not a
      // resource, so null is returned.
      if (!(info instanceof ResourceInfo)){
        msg("Parent is an object of class "+ info.getClass()
            +" (not of ResourceInfo)");
        return null;
      }

      ResourceInfo pri = (ResourceInfo) info;
      msg("ResId at pos.1 in vector= "+pri.getResourceId());
      String mtmajor= pri.getResourceMIMETypeRef().getMajorType();
      // Only a parent whose major MIME type is x-nlk-project counts as a folder; any other parent
      // gives null. The MOM-key check below only logs, and the folder is returned either way.
      if (mtmajor.equals("x-nlk-project")) {
        msg("Parent folder: ["+pri.getResourceName()+"]");

         Object x = pri.get("mapOfMapsRef");
         if (x!=null) {
           ResourceReference momrr = (ResourceReference)x;
           msg("Has a MOM KEY with ResId == "+momrr.getResourceId());
         } else {
           msg("No MOM KEY in this parent folder");
         }
        return pri;
      } else {
        msg("\n\nParent is "+pri.getResourceName() +" (not a folder)");
        msg("Its mime type is : "+pri.getResourceMIMETypeRef()+"\n\n");
        return null;
      }
    }

    msg("No Parent Resource Info");
    return null;
  }


////////////////////////////////////////////////////////////////////
//
// public Vector getFolderTOC(ObjectId sid, ObjectId fid,CoreProgressDialog progDlg)
//                                                           throws Exception
//
///////////////////
  public Vector getFolderTOC(ObjectId sid,ObjectId fid,CoreProgressDialog progDlg) 
                                                            throws Exception {
    // Delegates to the fetcher with the session credentials, passing the progress dialog through.
    return _folderFetcher.getFolderTOC(sid, fid, _account, _password, progDlg);
  }
  

////////////////////////////////////////////////////////////////////
//
// public ResourceInfo getMomInFolder(ResourceInfo folInfo)
//                                               throws Exception
//
///////////////////
  public
  ResourceInfo getMomInFolder(ResourceInfo folInfo)
                                    throws Exception
  {

    // Null input gives null, which lets findMomForResource and the handlers pass unresolved
    // folders straight in.
    if ( folInfo == null ) return null; 
 
    
    String folName = folInfo.getResourceName();
    // The folder's mapOfMapsRef, written by saveMom, points at its MOM. A folder without this key
    // has no MOM, and the method returns null without a server call.
    ResourceReference key = (ResourceReference) folInfo.get("mapOfMapsRef");
 
    if (key==null) {
      msg("Folder ["+folName+"] does NOT have a MOM key");
      return null;
    }
    
    ResIdCombo rirc = new ResIdCombo(key);
    msg("Folder ["+folName+"] HAS a MOM key =\n"+rirc.toString());
    msg("Looking up MOM...");
    // Resolves the key's server, folder and resource ids to the MOM's current resource info.
    ResourceInfo ri=getResourceInfo(
                                    Mom.MOM_TXT,
                                    i18n("looking_for_mom_in_folder")
                                       + " [" + folName + "]",
                                    rirc);

    // A key that resolves to nothing is logged as an inconsistency, but null is still returned, so
    // callers simply see no MOM.
    if (ri != null) {
      msg("Found MOM!!! ");
      ResourceReference k = (ResourceReference) ri.get("momFolderRef");
      if (k==null) {
        msg("MOM FOUND but this resource info didn't bring the MOM_FOLDER_KEY");
      } else {
        msg("MOM_FOLDER_KEY = "+k.getResourceId());
      }
    } else {
      msg("\n\nNo MOM???, folder had a MOM KEY though --> DATA INCONSISTENCY\n");
      msg("MOM KEY was: \n"+rirc);
    }
    return ri;
  }

////////////////////////////////////////////////////////////////////
//
// public ResourceInfo findMomForResource(ResourceInfo resInfo) throws Exception
//
///////////////////
   public ResourceInfo findMomForResource(ResourceInfo resInfo) throws Exception {
     // Null input, or an ancestry the fetcher cannot give, yields null.
     if (resInfo == null) return null;
     ResourceInfo pri = null;
     ResIdCombo r3o = new ResIdCombo(resInfo);
     Vector pris = getParentResourceInfos(r3o.sid(),r3o.fid(),r3o.rid());
     if (pris == null) return null;
     // Starts at the direct parent and climbs. Example: a resource in folder B inside folder A,
     // where only A has a MOM. B has no key, so the loop moves on and returns A's MOM.
     for (int i=1; i<pris.size(); i++) {
      Object info=pris.elementAt(i);
        // The climb ends with null at the first ancestor that is not a folder resource, so folders
        // above such an entry are never checked.
        if (!(info instanceof ResourceInfo)){
          msg("Parent is an object of class "+ info.getClass()
               +" (not of ResourceInfo)");
          return null;
        }
   
        pri = (ResourceInfo) info;
        String mtmajor= pri.getResourceMIMETypeRef().getMajorType();
        if (!mtmajor.equals("x-nlk-project")) {
          msg ("Parent is ["+pri.getResourceName() +"] (not a folder)");
          return null;
        } else {
          msg("Parent folder ["+pri.getResourceName()+"] ");
          try { 
            // Lookup errors are caught so that one unreadable folder does not end the climb. A
            // folder whose MIME type equals Mom.V3KMODEL still stops the search with null, whether
            // it had no MOM or its lookup failed.
            ResourceInfo momRi=getMomInFolder(pri);
            if (momRi!=null) return momRi;
            else if ( pri.getResourceMIMETypeRef ().equals(Mom.V3KMODEL)) return null;
          } catch (Exception xcp) {
            if ( pri.getResourceMIMETypeRef ().equals(Mom.V3KMODEL)) return null; 
          }
        }
      }
    return null;
  
   }

////////////////////////////////////////////////////////////////////
//
// protected void openMom(ResourceInfo mominfo, ResourceInfo resinfo)
//
///////////////////
  protected
  void openMom(ResourceInfo mominfo,ResourceInfo resinfo) {

    // Without MOM info there is nothing to open or show.
    if (mominfo==null) return;

    try {
      // A MOM already open in a window recorded by CMapWindowOpened is reused. Otherwise a reader
      // for the whole resource (empty part name) is fetched and the viewer is asked to show it.
      CMapWnd cw = (CMapWnd)_cmapid2windowTable.get(mominfo.getResourceId());
  
      if (cw == null) {
        ResourceReader rr = 
            getResourceReader(
                              mominfo.getCachedServerId(),
                              mominfo.getCachedProjectId(),
                              mominfo.getResourceId(),
                              "",
                              null
                             );  
        ShowResourceInWnd_ResReaderEvt shrev = new ShowResourceInWnd_ResReaderEvt(_mod);
        shrev.resReader = rr;
        shrev.viewHints = Mom.MOM_TXT;

        // Blocks until the ResourceWndShownEvt reply arrives. The window it names becomes the
        // target for the steps below.
        EventSynchronizer evtSync =
               synchronize(_core,_mod,shrev, new ResourceWndShownEvt());
        ResourceWndShownEvt rwse = (ResourceWndShownEvt) evtSync.getReplyEvent();
        cw = (CMapWnd) rwse.resWnd;
      }

      // FOR NOW WE HANDLE ONLY THE CASE WHERE THE MOM WAS INVOKED FROM A CMAP
      if ( 
           resinfo != null
           && (resinfo.getResourceMIMETypeRef().equals(Mom.V3CMAP_MT))
           && (resinfo.get("momFolderRef")==null)
         ) {
        // Runs only when the request came from an ordinary concept map, meaning V3CMAP_MT without
        // momFolderRef. In that case the node that links to that map is found inside the MOM.
        try {
          CMapComponent cmc = cw.getCMapComponentInFocus();
          msg("Obtained gcmap from the ResourceWndShownEvt");
          // S E L E C T   R E S O U R C E   I N   I N S I D E   T H E   M O M 
          GraphicalEntity ge = findLinkTo (cmc,resinfo);
          if (ge!=null) {
             msg("We found the XY coords!!!. of the resource the MOM was invoked from, and now we will "
                   + " post the event to center the viewport on that part of this CMap");
             // The viewport is centred on the middle of the entity's bounds. Bounds at x=100, y=40
             // that are 60 wide and 20 high give the centre (130, 50).
             Rectangle r=ge.getBounds(cmc.getDrawingContext());
             int x = r.x + r.width/2;
             int y = r.y + r.height/2;
             CMapCenterViewPortEvt cvpe=new CMapCenterViewPortEvt(_mod,cmc,x,y);
             // wait for reply
             EventSynchronizer evtSync =
               synchronize(_core,_mod,cvpe, new CMapCenteredViewPortEvt());
             CMapCenteredViewPortEvt centeredEvt = (CMapCenteredViewPortEvt)evtSync.getReplyEvent();
             msg ("Centering event posted and reply received");

             CMapDeselectAllEntitiesEvt devt= new CMapDeselectAllEntitiesEvt(_mod);
             CMapSelectEntityEvt sevt= new CMapSelectEntityEvt(_mod);
             devt._cmapComp=cmc;
             sevt._cmapComp=cmc;
             sevt._ge=ge;

            // Deselect is posted before select, so the found entity ends up as the only selected
            // one.
            _core.postModuleEvt (devt);
            _core.postModuleEvt (sevt);
            msg ("Deselect and select events posted");
           
          }
        } catch (Exception xcp2) {
           msg("Xcp trying to select resource inside the MOM");
           xcp2.printStackTrace();
           
        }
      }
    } catch (Exception xcp) {
      msg("Xcp trying to open Mom");
      xcp.printStackTrace();
    }

  }

////////////////////////////////////////////////////////////////////
//
// private GraphicalEntity findLinkTo(CMapComponent cmc, ResourceInfo res)
//
///////////////////
  private
  GraphicalEntity findLinkTo(CMapComponent cmc, ResourceInfo res) {
    Concept c = null;

    try {
      ObjectId rid=res.getResourceId();
      GraphicalConceptMap gcmap = cmc.getGraphicalConceptMapRef();
      ConceptMap cmap = gcmap.getConceptMapRef();
      // loop turns false at the first resource link whose id equals rid. All three loop conditions
      // test it, so every loop stops with myc holding the concept that owns that link.
      boolean loop=true;
      Concept myc = null;
      for (Enumeration concepts=cmap.getConceptRefs();loop && concepts.hasMoreElements();){
        myc=(Concept)concepts.nextElement();
        for (Enumeration rgroups=myc.getResourceGroupRefs(); loop && rgroups.hasMoreElements();) {
          ResourceGroup rg=(ResourceGroup)rgroups.nextElement();
          for (Enumeration rlinks=rg.getResourceLinkRefs();loop && rlinks.hasMoreElements();) {
            ResourceLink rl=(ResourceLink)rlinks.nextElement();
            ResourceReference rr=rl.getResourceReferenceRef();
            loop=!rr.getResourceId().equals(rid);
          }
        }
      }
      // If no link matched, loop is still true, which also covers a map with no concepts, and null
      // is returned.
      if (loop) return null;
      c=myc;
      // Returns the found concept's graphical representation for this graphical map's id. Any
      // exception during the search yields null.
      return c.getGraphicalRepRef(gcmap.getId());
    } catch (Exception xcp) {
      return null;
    }
  }

////////////////////////////////////////////////////////////////////
//
// protected ConceptMap loadCMap(ResourceInfo cmapinfo)
//
///////////////////
  protected 
  ConceptMap loadCMap(ResourceInfo cmapinfo) {
    // Null input gives null without posting a request.
    if (cmapinfo == null) return null;

    try{ 
      GetResourceEvt grev = new GetResourceEvt(_mod,
                                               cmapinfo.getCachedServerId(),
                                               cmapinfo.getCachedProjectId(),
                                               cmapinfo.getResourceId(),
                                               _account,
                                               _password,
                                               null
                                              );
      EventSynchronizer evtSync =
               synchronize(_core,_mod,grev, new GetResourceRepEvt());
      GetResourceRepEvt reply = (GetResourceRepEvt)evtSync.getReplyEvent();
      // An exception reported in the reply is rethrown and then caught below. Callers therefore
      // get null for server errors as well as for a missing resource.
      if ( reply._exception != null) {
        throw reply._exception ;
      }
  
      if (reply._resource == null) {
        return null;
      }
      // A resource that is not a ConceptMap is turned into an exception, which also ends in null.
      if (!(reply._resource instanceof ConceptMap)){
        throw new NullPointerException ("MomSessionManager.loadCmap(): reply._resource is not a CMap");
      }
      return (ConceptMap)reply._resource;
    } catch (Exception xcp) {
      msg("Xcp trying to load CMap");
      xcp.printStackTrace();
    }
    return null;
  }

////////////////////////////////////////////////////////////////////
//
// protected ResourceReader getResourceReader(
//                          ObjectId sid,
//                          ObjectId projid,
//                          ObjectId resid,
//                          String partName,
//                          CoreProgressDialog dlg
//                         ) throws Exception
//
///////////////////

  protected ResourceReader getResourceReader(
                           ObjectId sid,
                           ObjectId projid,  
                           ObjectId resid, 
                           String partName, 
                           CoreProgressDialog dlg
  ) throws Exception {
  
    // prepare Service Request
    GetResourceReaderEvt grrev = new GetResourceReaderEvt(_mod,sid,projid,resid,partName,_account,_password,dlg);

        // prepare Synchronizer
    EventSynchronizer evtSync = synchronize(_core,_mod,grrev, new GetResourceReaderRepEvt());
        
    // send the Request and Wait for Reply
 
    GetResourceReaderRepEvt getResRep =  (GetResourceReaderRepEvt)evtSync.getReplyEvent();
    // Unlike loadCMap, failures here reach the caller: a missing reply becomes a
    // NullPointerException, and an exception in the reply is rethrown.
    if ( getResRep == null ) {
       throw new NullPointerException ("MomSessionManager.getResourceReader(): getResRep == null!");
    }

    if ( getResRep._exception != null ){
       throw getResRep._exception ;
    }
    else {
       return getResRep._resourceReader;
    }
  }


////////////////////////////////////////////////////////////////////
//
// protected ResourceInfo saveMom(ResourceInfo momfolinfo, CMapWrapper momWrapper,
//                                CoreProgressDialog dlg) throws Exception
//
///////////////////

  protected
  ResourceInfo saveMom (
                        ResourceInfo momfolinfo,
                        CMapWrapper momWrapper,
                        CoreProgressDialog dlg
                       ) throws Exception
  {
    // --- local variables --------------------------------------------

    // Resource Infos
    ConceptMap momCMap = momWrapper.getCMap();
    // This is the info object held by the map. The momFolderRef put into it below is sent along
    // with the SaveResourceEvt.
    ResourceInfo mominfo = momCMap.getResourceInfoRef();

    // components
    GraphicalConceptMap gCMap = momWrapper.getGraphicalCMap();
    CMapComponent cmComp = new CMapComponent(gCMap);

    // service request parameters
    ObjectId sid = mominfo.getCachedServerId();
    // The MOM's references are built from its cached server and project ids plus its resource id.
    ObjectId fid = mominfo.getCachedProjectId();
    ObjectId rid = mominfo.getResourceId();
    ObjectId mfsid = momfolinfo.getCachedServerId();
    ObjectId mffid = momfolinfo.getCachedProjectId();
    ObjectId mfrid = momfolinfo.getResourceId();

    boolean overwrt = true;

    // keys

    ResourceReference    momref = new ResourceReference(sid,fid,rid);
    // The two cross-links: the MOM records its folder, and the folder records its MOM.
    // getMomInFolder, getParentFolderInfo and CMapWindowOpened read these keys.
    ResourceReference  momfolref =  new ResourceReference(mfsid,mffid,mfrid);

    // link the MOM and its folder to each other
    mominfo.put("momFolderRef", momfolref);
    momfolinfo.put("mapOfMapsRef", momref);

    // update the folder's resource info
    SetResourceInfoEvt evt = 
          new SetResourceInfoEvt(
                                 _mod,
                                 mfsid,
                                 mffid,
                                 mfrid,
                                 momfolinfo,
                                 _account,
                                 _password,
                                 null // progressdialog
                                );
    
    // The folder's info is written first. If that fails, the exception ends the method, so the MOM
    // itself is never saved with a folder that lacks its key.
    EventSynchronizer evtSync1 = synchronize(_core,_mod,evt, new SetResourceInfoRepEvt());
        
    // send the Request and Wait for Reply
    
    SetResourceInfoRepEvt repEvt = (SetResourceInfoRepEvt)evtSync1.getReplyEvent();

    if ( repEvt == null ) {
       throw new NullPointerException ("MomSessionManager.saveMom():  repEvt==null!"); 
    }
    if ( repEvt._exception != null ) {
       System.out.println("MomSessionManager.saveMom(): repEvt contains unhandled exceptions!");
       throw repEvt._exception;
    }

    // Added and modified times get the same instant on every save, and the save always overwrites
    // the stored MOM.
    ExtDate now = new ExtDate();
    mominfo.setTimeResourceAddedRef (now);
    mominfo.setTimeResourceModifiedRef(now);

    SaveResourceEvt sre = 
         new SaveResourceEvt(
                             _mod,
                             sid,
                             fid,
                             mominfo,
                             _account,
                             _password,
                             momCMap,
                             dlg,
                             overwrt
                            );
  
    EventSynchronizer evtSync2 = synchronize(_core,_mod,sre, new SaveResourceRepEvt());

   
    SaveResourceRepEvt saveResRep = (SaveResourceRepEvt)evtSync2.getReplyEvent();

    // A missing reply, or an exception inside it, reaches the caller. On success the method
    // returns the stored MOM's updated resource info.
    if ( saveResRep == null ) {
       throw new NullPointerException ("MomSessionManager.saveMom(): saveResRep==null!?"); 
    }

    if ( saveResRep._exception != null ) {
       throw saveResRep._exception ;
    }

    // returns the updated ResourceInfo of the saved MOM
    return saveResRep._resourceInfo;
  }


////////////////////////////////////////////////////////////////////
//
// protected EventSynchronizer synchronize(...) throws Exception
//
///////////////////

  protected
  EventSynchronizer synchronize(Core core,core.base.Module mod,ModuleEvt evt,ModuleEvt replyEvt)
                                                               throws Exception {
    // Each call builds a new synchronizer that posts evt and expects exactly one reply of
    // replyEvt's type.
    EventSynchronizer es = new EventSynchronizer(core,mod);
    es.reset();
    es.addEventToPost(evt);
    es.addExpectedReplyEvent(replyEvt);
    es.setNrExpectedReplies(1);
    es.setTimeout((long)-1);
    // Runs with EXEC_SYNC on a non-Swing thread. Callers read the reply from the returned
    // synchronizer with getReplyEvent.
    es.go(0L,Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

    return es;
  }

////////////////////////////////////////////////////////////////////
//
// protected Vector getParentResourceInfos(...) throws Exception
//
///////////////////
  protected
  Vector getParentResourceInfos(ObjectId sid,ObjectId fid,ObjectId rid)
                                                      throws Exception {
    // The fetcher's vector is returned as it is; the dump to standard output is only logging.
    Vector original = _folderFetcher.getParentResourceInfos(sid,fid,rid);

    System.out.println("\n");
    dumpParents(original,"ORIGINAL");

    return original;
  }

    private
    void dumpParents(Vector v,String msg){
      // Prints -1 as the size of a null vector, then one line per entry: the resource name, the
      // place's host name, or the entry's class.
      System.out.println(msg+" vector size == "+ ((v==null) ? -1 : v.size()));
      Object x;
      if (v!= null){
        for (int i=0;i< v.size();i++){
          x = v.elementAt(i);
          if (x instanceof ResourceInfo ) {
            ResourceInfo ri = (ResourceInfo)x;
            System.out.println("\t ["+i+"] ResrcInfo: "+ri.getResourceName());
          } else if (x instanceof PlaceInfo ) {
            PlaceInfo pi = (PlaceInfo)x;
            System.out.println("\t ["+i+"] PlaceInfo: "+pi.getServerInfoRef().getHostName());
          }else {
            System.out.println("\t Unknown class ("+x.getClass()+")");
          }
        }
      }
    }

//////////////////////////////////////////////////////////////////
//
// protected static void msgDialog(CoreWnd parentWnd, String dlgTitle, String message)
//
///////////////////
   protected
   static 
   void msgDialog(CoreWnd parentWnd, String dlgTitle, String message)
   {
     // One button, which is also the default choice.
     String[] options = { " Ok " };
     CoreOptionPane.showMessage (parentWnd, dlgTitle, message,options, options[0] );
   }
   
  private
  String i18n (String x) {
    // Looks the key up in the MomSessionManager encoding bundle loaded into _i18n.
    return _i18n.getstr(x);
  }
   
   
   
////////////////////////////////////////////////////////////////////
//
// protected static void msg(String m)
//
///////////////////
   protected 
   static 
   void msg(String m)
   {
     // Adds a prefix so this class's lines can be told apart in the module's log output.
     MomMod.msg("(MomSessMgr):\t"+m);
   }
}
