package nlk.importResource;

import core.base.BaseEvt;
import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuParams;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import edu.cyverix.exception.GenericXcp;

import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import nlk.base.AliasResource;
import nlk.base.ExtVector;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.FixAndCopyResourcesEvt;
import nlk.event.folderBrowser.FixAndCopyResourcesRepEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddResourcesRepEvt;
import nlk.event.importResource.AddURLEvt;
import nlk.event.importResource.AddURLRepEvt;
import nlk.event.resourceManager.CopyResourceEvt;
import nlk.event.resourceManager.CopyResourceRepEvt;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.event.resourceManager.GetResourceInfoEvt;
import nlk.event.resourceManager.GetResourceInfoRepEvt;
import nlk.event.resourceManager.ResMngrReadyEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.CMapSettings;
import nlk.util.CopyUtils;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;
import nlk.util.ImportUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.ServerList;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.AddDialog;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;
import nlk.util.resourceChoosers.ResourceIdentity;
import nlk.util.resourceChoosers.ViewEntry;

/**
 * Handles importing resources into the views.
 */
public class ImportResourceMod implements Module
{
    /**
     * Fills in the descriptive strings returned by the getters and loads the message bundle into
     * the static _i18n field, which the static createIdentity reads as well; building a second
     * instance reassigns that shared bundle.
     */
    public ImportResourceMod ()
    {
        // _thisModule is passed as the source of every event this module posts and to the
        // FolderFetcher, so replies find their way back here.
        _thisModule = this;
        _moduleInfo = "Import Resource Module";
        _version = "$Revision$";
        _description = "Handles importing resources into the views";
        _authorEmailAddress = "dev-list@mail.example";
        _i18n = new I18N ("nlk.importResource.encodings.ImportResourceMod");
    }
    

    /**
     * Must run before addMenus and addEvtHandlers, since both call through _core; a null core is
     * rejected at once instead of failing later inside a handler.
     */
    public void initialize (Core core) throws Exception
    {
        if (core == null) {
            throw new NullPointerException ("core");
        }

        _core = core;
    }


    /**
     * return name of this module
     */
    @Override
    public String getName ()
    {
        return _moduleInfo;
    }


    public String getVersion ()
    {
	return _version;
    }

    /**
     * Return a longer description of this module.
     */
    public String getDescription ()
    {
        return _description;
    }
    

    public void registerDSTypes () throws Exception
    {
        // Intentionly empty - none to register
    }
    
    
    public void registerPopupTypes () throws Exception
    {
        // Intentionly empty - none to register
    }

    /**
     * Registers two File items on FolderBrowserWnd and an "Add" submenu with two items in
     * FolderBrowserWndPopup, then joins the enable voting for all four. The window items start
     * with a true vote and the popup items with false; handlePopupOpenEvts later copies the window
     * votes onto the popup. The spec strings used here must match, character for character, the
     * ones in addEvtHandlers, the selection handlers and handlePopupOpenEvts, and, apart from
     * letter case, the ones in handlePopupMenuItemEvts.
     */
    public void addMenus () throws Exception
    {
        MenuItemParams menuItemParams;

        menuItemParams = new MenuItemParams (_i18n.getString ("add"),
                                             5000, 82); // R
            _core.addWndMenuItem (this, "FolderBrowserWnd", 
                                  "File/Add...", menuItemParams);

        // URL MenuItem
        menuItemParams = new MenuItemParams (_i18n.getString ("addURL"),
                                             6500, 87); // W
        _core.addWndMenuItem (this, "FolderBrowserWnd", 
                              "File/Add URL...", menuItemParams);

        // Add to folderBrowser menu hierarchy
        MenuParams mp = new MenuParams (_i18n.getString ("popupAddMenu"), 
                                        6500, 65); // A
        // The popup items registered next are addressed as "Add/..." paths below this submenu, so
        // the submenu must be created before them.
        _core.addPopupMenu (this, "FolderBrowserWndPopup", "Add", mp);

        // Resources MenuItem
        menuItemParams = new MenuItemParams (_i18n.getString ("popupAddResources"), 
                                             100, 82); // R
        _core.addPopupMenuItem (this, "FolderBrowserWndPopup",
                                "Add/Add...", menuItemParams);
        // URL MenuItem
        menuItemParams = new MenuItemParams (_i18n.getString ("popupAddURL"), 
                                            500, 87); // W
        _core.addPopupMenuItem (this, "FolderBrowserWndPopup",
                                "Add/Add URL...", menuItemParams);

        // Register for enable voting
        _core.registerForWndMenuItemEnableVoting (this, 
                                                  "FolderBrowserWnd", 
                                                  "File/Add...", 
                                                  true);

        // Each voting registration gives this module's initial vote; the selection handlers later
        // change the window votes with setMenuItemEnableVote.
        _core.registerForWndMenuItemEnableVoting (this, 
                                                  "FolderBrowserWnd", 
                                                  "File/Add URL...", 
                                                  true);
        // Register for popup enable voting
        _core.registerForPopupMenuItemEnableVoting (this, "FolderBrowserWndPopup",
                                                    "Add/Add...", false);
        _core.registerForPopupMenuItemEnableVoting (this, "FolderBrowserWndPopup",
                                                    "Add/Add URL...", false);
    }
    
    
    /**
     * Connects menu choices and module events to the public handler methods by name, so renaming a
     * handler means changing its string here as well. Handlers that post events and wait on an
     * EventSynchronizer, or that show modal dialogs, are registered for a non-Swing thread. The
     * selection and popup-opening handlers only set votes, and they accept any thread.
     */
    public void addEvtHandlers () throws Exception
    {
        // Register for menu item chosen evts
        _core.registerForWndMenuItemEvt (this,
                                         "FolderBrowserWnd",
                                         "File/Add...",
                                         new MenuItemChosenEvt (),
                                         this, "handleAddResource", 
                                         Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	

        _core.registerForWndMenuItemEvt (this,
                                         "FolderBrowserWnd",
                                         "File/Add URL...",
                                         new MenuItemChosenEvt (),
                                         this, "handleAddURL", 
                                         Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // AddURLEvt and AddResourcesEvt let other modules start the same add flows with their own
        // server, folder and window; their handlers reply to the posting event.
        _core.registerForModuleEvt (this,
                                    new AddURLEvt (),
                                    this, "handleAddURLEvt", 
                                    Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        _core.registerForModuleEvt (this,
                                    new AddResourcesEvt (),
                                    this, "handleAddResourcesEvt", 
                                    Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // Replies to saves are watched so that handleSaveResourceEvt can learn whether a save it
        // is holding was answered while its copy step ran.
        _core.registerForModuleEvt (this, new SaveResourceRepEvt(),
                                    this, "handleSaveResourceRepEvt",
                                    Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // As an interceptor, handleSaveResourceEvt sees every SaveResourceEvt before anyone else,
        // including the saves addResource posts itself. Any save it does not handle must be
        // reposted with postModuleEvtBypassInterceptors, or it would never reach the resource
        // manager.
        _core.registerInterceptorForModuleEvt (this, new SaveResourceEvt(),
                                               this, "handleSaveResourceEvt",
                                               Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // Selecting and deselecting a view node switches this module's votes for the File items,
        // and the popup copies those votes when it opens.
        _core.registerForModuleEvt (this, 
                                    new ViewNodeSelectedEvt (),
                                    this, "handleViewNodeSelected",
                                    Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

        _core.registerForModuleEvt (this, 
                                    new ViewNodeDeselectedEvt (),
                                    this, "handleViewNodeDeselected",
                                    Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);

        _core.registerForModuleEvt (this, new ResMngrReadyEvt (),
                                    this, "handleResMngrReadyEvt",
                                    Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // Register for popup menu item evts
        _core.registerForPopupMenuItemEvt (this, "FolderBrowserWndPopup",
                                           "Add/Add...", new MenuItemChosenEvt (),
                                           this, "handlePopupMenuItemEvts",
                                           Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);	

        // Both popup items go to the same handler, which tells them apart by menuSpec.
        _core.registerForPopupMenuItemEvt (this, "FolderBrowserWndPopup",
                                           "Add/Add URL...", new MenuItemChosenEvt (),
                                           this, "handlePopupMenuItemEvts",
                                           Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        // PopupOpening evt
        _core.registerForPopupEvt (this, "FolderBrowserWndPopup", 
                                   new PopupOpeningEvt (), this, "handlePopupOpenEvts",
                                   Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
    }
    

    public void addDSInstances () throws Exception
    {
        // Intentionly empty - none to register
    }
    

    public void getFromCore () throws Exception
    {
        // Intentionly empty - nothing to get
    }
    

    /**
     * addURL and addResource pass _cmapSettings to UserInfo to fill in owner and creator, so adds
     * made before this call would pass null.
     */
    public void initCompleted ()
    {
        _cmapSettings = (CMapSettings)_core.getAppSettings();
    }


    public boolean okToTerminate ()
    {
        // Have nothing to finish up - so always say yes
        return true;
    }
    

    public void preliminaryCleanup () throws Exception
    {
        // Intentionly empty - nothing to do here
    }
	
	
    public void finalCleanup ()
    {
        // Intentionly empty - nothing to do here
    }


    public String getAuthorAddress ()
    {
	return _authorEmailAddress;
    }
    

    /**
     * Until this event arrives _ff is null, and every add path that uses the FolderFetcher would
     * fail; this event must therefore come before any add. The local server id is kept in a static
     * field that createIdentity, addResource and handleSaveResourceEvt compare against.
     */
    public void handleResMngrReadyEvt (BaseEvt evt) throws Exception 
    {
        _ff = new FolderFetcher (_core, _thisModule);

        // Get the local server id so we can tell when we make a local copy of a resource
        try {
            // If the lookup fails, only the stack trace is printed and _localServerId keeps its
            // earlier value, null at first; equality checks against it then do not match, so
            // destinations are never treated as local.
            _localServerId = _ff.getLocalInfo ().getCachedServerId ();
        }
        catch (Exception xcp) {
            xcp.printStackTrace ();
        }
    }


    /**
     * handle the ViewNodeSelectedEvt which gets posted when the user selects
     * a folder or resource in a view
     */
    public void handleViewNodeSelected (BaseEvt evt) throws Exception
    {
        // The event carries the folder-browser window whose File items are being voted on; nothing
        // else about the selection is read here.
        ViewNodeSelectedEvt vnse = (ViewNodeSelectedEvt)evt;

        // Get a reference to current fb wnd from the evt
        CoreWnd folderBrowserWnd = vnse._folderBrowserWnd;

        // Enable add menu items
        folderBrowserWnd.setMenuItemEnableVote (this, "File/Add...", true);
        // Only the window's votes change here; the popup items take them over in
        // handlePopupOpenEvts just before the popup is shown.
        folderBrowserWnd.setMenuItemEnableVote (this, "File/Add URL...", true);
    }


    /**
     * handle the ViewNodeDeselectedEvt which gets posted when the user deselects
     * all folders or resources in a view
     */
    public void handleViewNodeDeselected (BaseEvt evt) throws Exception 
    {
        // Mirrors handleViewNodeSelected: deselecting everything withdraws the vote for both File
        // items in the window carried by the event.
        ViewNodeDeselectedEvt vnde = (ViewNodeDeselectedEvt)evt;

        // Get a reference to current fb wnd from the evt
        CoreWnd folderBrowserWnd = vnde._folderBrowserWnd;

        // Disable add menu items
        folderBrowserWnd.setMenuItemEnableVote (this, "File/Add...", false);
        // After this, both the File items and, at the next opening, the popup items are voted off
        // by this module.
        folderBrowserWnd.setMenuItemEnableVote (this, "File/Add URL...", false);

    }


    /**
     * handle resource or url add menu item selections from the folder browser
     * context menu
     */
    public void handlePopupMenuItemEvts (MenuItemChosenEvt evt)
    {
        // menuSpec is compared without regard to case against the two popup specs registered in
        // addMenus; any other spec is ignored. Failures from either flow are only printed, so
        // exceptions, cancel included, never leave this handler, while the File-menu path lets
        // them reach the core.
        if (evt.menuSpec.equalsIgnoreCase ("Add/Add...")) {
            try {
                handleAddResource (evt);
            }
            catch (Exception xcp) {
                System.out.println ("Printing stack trace in IRM::handlePopupMenuItemEvts");
                xcp.printStackTrace ();
            }
        }
        else if (evt.menuSpec.equalsIgnoreCase ("Add/Add URL...")) {
            try {
                handleAddURL (evt);
            }
            catch (Exception xcp) {
                System.out.println ("Printing stack trace in IRM::handlePopupMenuItemEvts");
                xcp.printStackTrace ();
            }
        }

    }
    

    /**
     * handle PopupOpeningEvt which gets posted when the folder browser content
     * popup is about to open
     */
    public void handlePopupOpenEvts (PopupOpeningEvt poe)
    {
        // Get a reference to current fb wnd from the evt
        CoreWnd folderBrowserWnd = poe._corePopup.getComponentsWindow ();

        // Each popup item takes the current vote of its File-menu twin in the popup's owning
        // window, so the popup follows whatever the selection handlers last voted. A failure
        // leaves the popup votes as they were and prints a trace.
        try {
            // Get assoc. menuitem enabled state from fb wnd and set assoc. menuitem
            // in popup to match it
            poe._corePopup.setMenuItemEnableVote (_thisModule, "Add/Add...", 
                                                  folderBrowserWnd.getMenuItemEnableVote (_thisModule, "File/Add..."));
            poe._corePopup.setMenuItemEnableVote (_thisModule, "Add/Add URL...", 
                                                  folderBrowserWnd.getMenuItemEnableVote (_thisModule, "File/Add URL..."));
        }
        catch (Exception xcp) {
            xcp.printStackTrace ();
        }
    }


    /**
     * handle selection of the "add" menuitem in the "file" top level
     * menu in the folder browser wnd
     */
    public void handleAddResource (MenuItemChosenEvt evt) throws Exception
    {
        // Asks the folder browser for its selected node with a GetSelectedViewNodeEvt and blocks
        // until exactly one GetSelectedViewNodeRepEvt comes back, which supplies the destination
        // server and folder.
        EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);
        GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt (_thisModule);
        eventSync.addEventToPost (gsvne);
        eventSync.addExpectedReplyEvent (new GetSelectedViewNodeRepEvt ());
        eventSync.setNrExpectedReplies (1);
        eventSync.setTimeout (-1);
        eventSync.go (0, 17);
        GetSelectedViewNodeRepEvt repEvt;
        repEvt = (GetSelectedViewNodeRepEvt)eventSync.getReplyEvent ();

        // By default items go into _folderId from the reply; the check below swaps in the selected
        // node's own id when that node is a folder.
        ObjectId serverId = repEvt._serverId;
        ObjectId folderId = repEvt._folderId;
        ObjectId resourceId = repEvt._resourceId;
        
        // if the selected node is itself a folder, add into that folder
        if (repEvt._isFolder) {
            folderId = repEvt._resourceId;
        }

        System.out.println ("IRM:handleAddResource: serverId = " + serverId + ", folderId = " + folderId);

        CoreWnd cw;
        // Dialogs are parented on the window that owns the menu: the window itself for the File
        // menu, or the popup's component window for the context menu; any other container throws.
        if (evt.menuContainer instanceof CoreWnd) {
            cw = (CoreWnd)evt.menuContainer;
        }
        else if (evt.menuContainer instanceof CorePopup) {
            cw = ((CorePopup)evt.menuContainer).getComponentsWindow ();
        }
        else {
            throw new NullPointerException ("Could not get a CoreWnd");
        }

        // Create a new add dialog
        AddDialog addDialog = new AddDialog (_ff, null, false, false, "", cw, null, repEvt._serverId, false);
        // Unlike handleAddResourcesEvt, no preselected identities and no folder entry are passed,
        // and only the reply's server id tells the dialog where the add is going.
        addDialog.centerOnScreen ();

        System.out.println ("About to show AddDialog");

        // Show the dialog
        if (AddDialog.ADD_SELECTED == addDialog.showDlg ()) {  //user did select add
            // The batch runs outside link mode, and the new-identity and exception vectors are
            // thrown away, so results only show up as resources and dialogs. A "cancelSelected"
            // exception, raised when the user aborts the progress dialog or picks Cancel in a
            // prompt, is dropped silently; anything else is printed.
            try {
                addResources (addDialog.getSelectedResources (), serverId, folderId, false,
                              new Vector (), new Vector (), cw);
            }
            catch (Exception xcp) {
                if (!("cancelSelected".equals (xcp.getMessage ()))) {
                    xcp.printStackTrace ();
                }
            }
        }
    }


    /**
     * Points an identity at the resource that was actually created. For a link identity, the link
     * is rewritten to the new server, project and resource ids, and its cached path is rebuilt
     * from destPathStr, so callers in link mode get links to the copies and not to the sources. A
     * null destPathStr gives an empty path, through getPathVector.
     */
    public void updateIdentity (ResourceIdentity identity, ResourceInfo newRI, String destPathStr)
    {
        identity._resourceInfo = newRI;
        if (identity._link != null) {
            // point the link at the newly created resource
            identity._link.setResourceReferenceRef (new ResourceReference (newRI.getCachedServerId (),
                                                                           newRI.getCachedProjectId (),
                                                                           newRI.getResourceId ()));

            // ensure that destPath reflects actual destination
            identity._link.setCachedPathToResource (getPathVector (destPathStr));
        }
    }


    /**
     * @param resourceLinkMode if true, only URLs and resources that have to be
     *                         copied to another server are added
     */
    public void addResources (Vector resourceIdentities, ObjectId dstServerId, ObjectId dstFolderId,
                              boolean resourceLinkMode, Vector newIdentities, Vector exceptions, CoreWnd parentWnd)
        throws Exception
    {
        // One progress dialog covers the whole batch. Its abort flag is checked before each
        // identity and once more before the copy step, and an abort turns into an exception with
        // message "cancelSelected", which every caller checks for.
        CoreProgressDialog progressDlg;
        progressDlg = new CoreProgressDialog (_i18n.getString ("addingResourcesTitle"),
                                              _i18n.getString ("addingResourcesMsg"),
                                              _i18n.getString ("gettingFolderPathMsg"),
                                              1, parentWnd, true);
        progressDlg.showDialog (0, true, 1);

        // The destination folder's path string is the prefix of each item's destPathStr; the
        // folder-exists prompt shows it, and updateIdentity turns it into link paths.
        Vector folderPath = _ff.getFolderPathNoXcp (dstServerId, null, dstFolderId, true);
        String folderPathStr = _ff.getFolderPathStr (folderPath, true);

        // reset state
        _extFileCopyFileToAll = false;
        _extFileCreateShortcutToAll = false;
        _overwriteYesToAll = false;
        _mergeFolderYesToAll = false;

        // With more than one identity the prompts offer "yes to all" and Cancel, and a "yes to
        // all" overwrite answer is sent along with each later CopyResourceEvt.
        boolean isPartOfMultipleAdd = (resourceIdentities.size () > 1);

        // addResource fills these tables. cmapsToCopy and shortcutsToCopy map a source
        // ResourceInfo to its destination path string for items held back for the copy step.
        // foldersToUpdate maps a copied server folder's reference to its name. idMap maps source
        // resource ids to new ids, and fixedIdentities collects the identities that addResource
        // returned null for.
        Hashtable cmapsToCopy = new Hashtable ();
        Hashtable shortcutsToCopy = new Hashtable ();
        Hashtable foldersToUpdate = new Hashtable ();
        Hashtable idMap = new Hashtable ();
        Vector fixedIdentities = new Vector ();

        try {
            // maps relative paths to the ids of the folders created for them
            Hashtable relPathTable = new Hashtable ();

            // Identities are handled strictly in order, which matters because a folder must be
            // created before the items whose relPath refers to it.
            for (int i = 0; i < resourceIdentities.size (); i++) {
                if (progressDlg.checkAbort ()) {
                    throw new Exception ("cancelSelected");
                }

                ResourceIdentity identity = (ResourceIdentity)resourceIdentities.elementAt (i);

                boolean addResource = false;
                // In link mode only identities backed by a URL, and server resources flagged with
                // _copyResourceToServer, are added; every other identity goes to newIdentities
                // unchanged. Outside link mode, any identity with a ResourceInfo is added.
                if (resourceLinkMode) {
                    if (identity._url != null) {
                        // remote URLs or URLs pointing to external files
                        addResource = true;
                    }
                    else if (identity._resourceInfo != null) {
                        addResource = identity._copyResourceToServer;
                    }
                }
                else if (identity._resourceInfo != null) {
                    addResource = true;
                }

                if (addResource) {
                    String[] args = { identity._resourceInfo.getResourceName () };
                    progressDlg.updateLowerMessage (_i18n.getString ("addingResource", args));
                    ObjectId serverId = dstServerId;
                    ObjectId folderId = dstFolderId;
                    // An item with a relPath goes into the folder created earlier for that path.
                    // For example, adding directory "docs" that holds "a.txt": "docs" has relPath
                    // "" and is created in the destination, then stored under
                    // File.separator+"docs"; "a.txt" has relPath File.separator+"docs" and finds
                    // that id here. When the parent was not created, the lookup gives null and the
                    // item is skipped with a log line, appearing in neither output vector.
                    if (identity._relPath != null && identity._relPath.length () > 0) {
                        folderId = (ObjectId)relPathTable.get (identity._relPath);
                    }
                    if (folderId == null) {
                        System.out.println ("IRM:handleAddResourcesEvt: could not find parent folder " +
                                            identity._relPath + ", probably wasn't created successfully");
                    }
                    else {
                        try {
                            // The destination path string is the folder path plus the item's
                            // relPath, so items in subfolders report the nested location in
                            // prompts and links.
                            String destPathStr = folderPathStr;
                            if (identity._relPath != null) {
                                destPathStr += identity._relPath;
                            }

                            ResourceInfo destRI = addResource (identity, serverId, folderId, 
                                                               destPathStr, cmapsToCopy, shortcutsToCopy, foldersToUpdate, parentWnd,
                                                               isPartOfMultipleAdd);
                            if (destRI != null) {
                                // Only created folders (major type x-nlk-project) enter
                                // relPathTable, under their relPath plus separator plus name,
                                // which is the same string getFileSystemEntries and getViewEntries
                                // build for their children. When a folder is merged into an
                                // existing one, that folder's info is returned, so its children
                                // land in the existing folder.
                                if (destRI.getResourceMIMETypeRef ().getMajorType ().equals ("x-nlk-project")) {
                                    relPathTable.put (identity._relPath 
                                                      + File.separator 
                                                      + destRI.getResourceName (),
                                                      destRI.getResourceId ());
                                }
                                ResourceInfo srcRI = identity._resourceInfo;
                                updateIdentity (identity, destRI, destPathStr);

                                // Only sources that live on a server (cached server id set) get an
                                // old-id to new-id entry; local files have no source id that
                                // matters.
                                if (srcRI.getCachedServerId () != null) {
                                    idMap.put (srcRI.getResourceId (), destRI.getResourceId ());
                                }
                                newIdentities.addElement (identity);
                            }
                            else {
                                // this identity needs further processing
                                fixedIdentities.addElement (identity);
                            }
                        }
                        catch (ResioXcp xcp) {
                            // The error is always recorded for the caller, and the batch goes on
                            // with the next identity. Codes 37 and 26 are the ones addResource
                            // answers with its overwrite or merge prompt before rethrowing, so
                            // they are not shown a second time. Exceptions that are not ResioXcp,
                            // "cancelSelected" among them, leave the loop and end the whole batch.
                            exceptions.addElement (xcp);
                            if (xcp.getCode () == 37 ||
                                xcp.getCode () == 26) {
                                // already reported to user
                            }
                            else {
                                showResioXcp (xcp, _i18n.getString ("errorAddingResource"), parentWnd);
                            }
                        }
                    }
                }
                else {
                    newIdentities.addElement (identity);
                }
            }
            
            if (progressDlg.checkAbort ()) {
                throw new Exception ("cancelSelected");
            }

            // The follow-up event is posted only when something was held back or a copied folder
            // needs updating. It carries all the tables, the destination and the progress dialog,
            // and the call blocks until one FixAndCopyResourcesRepEvt arrives.
            if (!(cmapsToCopy.isEmpty ()) ||
                !(shortcutsToCopy.isEmpty ()) ||
                !(foldersToUpdate.isEmpty ())) {
                // post *synchronous* event
                EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);

                FixAndCopyResourcesEvt fixEvt;
                fixEvt = new FixAndCopyResourcesEvt (_thisModule,
                                                     cmapsToCopy, shortcutsToCopy, foldersToUpdate,
                                                     idMap, dstServerId, dstFolderId,
                                                     progressDlg);
                eventSync.addEventToPost (fixEvt);
                eventSync.addExpectedReplyEvent (new FixAndCopyResourcesRepEvt ());
                eventSync.setNrExpectedReplies (1);
                eventSync.setTimeout (-1);
                eventSync.go (0, 17);
                FixAndCopyResourcesRepEvt fixRepEvt;
                fixRepEvt = (FixAndCopyResourcesRepEvt)eventSync.getReplyEvent ();
                System.out.println ("IRM: got FixAndCopyResourcesRepEvt");

                // The reply's created ResourceInfos are indexed by id. Each held-back identity
                // then goes from its source id, through idMap, to the new id, and through riTable
                // to the new info; for example, source cmap id A mapped to B picks up riTable
                // entry B. Identities that cannot be resolved are logged and left out of
                // newIdentities.
                if (fixRepEvt._destRIs != null) {
                    // fixup identities

                    Hashtable riTable = new Hashtable ();
                    Iterator it = null;
                    for (it = fixRepEvt._destRIs.iterator (); it.hasNext (); ) {
                        ResourceInfo ri2 = (ResourceInfo)it.next ();
                        riTable.put (ri2.getResourceId (), ri2);
                    }

                    for (it = fixedIdentities.iterator (); it.hasNext (); ) {
                        ResourceIdentity ident = (ResourceIdentity)it.next ();

                        // find the copied ResourceInfo via the old-id to new-id map
                        ObjectId destRid = (ObjectId)idMap.get (ident._resourceInfo.getResourceId ());
                        if (destRid != null) {
                            ResourceInfo destRI = (ResourceInfo)riTable.get (destRid);
                            if (destRI != null) {
                                String destPathStr = null;
                                // The destination path is read back from the table addResource
                                // stored this identity's ResourceInfo in, using the same object as
                                // the key.
                                if (ident._resourceInfo.getResourceMIMETypeRef ().getMajorType ().equals ("x-cmap")) {
                                    destPathStr = (String)cmapsToCopy.get (ident._resourceInfo);
                                }
                                else if (ident._resourceInfo.getResourceMIMETypeRef ().getMajorType ().equals ("x-nlk-alias")) {
                                    destPathStr = (String)shortcutsToCopy.get (ident._resourceInfo);
                                }
                                updateIdentity (ident, destRI, destPathStr);
                                newIdentities.addElement (ident);
                            }
                            else {
                                System.err.println ("Error fixing identities: destRI == null");
                            }
                        }
                        else {
                            System.err.println ("Error fixing identities: destRid == null");
                        }
                    }
                }
            }
        }
        catch (Exception xcp) {
            // Every exception is printed and rethrown to the caller. The finally block disposes
            // the progress dialog and clears the "to all" flags whether the batch ends normally,
            // on error, or on cancel.
            xcp.printStackTrace ();
            throw xcp;
        }
        finally {
            progressDlg.dispose ();
            _overwriteYesToAll = false;
            _mergeFolderYesToAll = false;
            _extFileCopyFileToAll = false;
            _extFileCreateShortcutToAll = false;
        }
    }


    /**
     * Handles a save only when its target is a cmap, it carries content and a source info, the
     * source lives on the local server, and the destination server is a different one. Such a save
     * is not passed on; its cmap is instead copied through a one-entry FixAndCopyResourcesEvt that
     * carries the original save event. Every other save is reposted past the interceptors, so it
     * reaches its normal handlers and does not come back here.
     */
    public void handleSaveResourceEvt (SaveResourceEvt sre) throws Exception
    {
        if (sre._resourceInfo != null &&
            sre._resourceInfo.getResourceMIMETypeRef ().getMajorType ().equals ("x-cmap") &&
            sre._resource != null &&
            sre._srcResourceInfo != null &&
            sre._srcResourceInfo.getCachedServerId ().equals (_localServerId) &&
            !(sre._serverId.equals (_localServerId))) {
            SaveResourceRepEvt repEvt = null;
            try {
                // The copy is described by a clone of the source info, renamed to the name the
                // save asked for, and the path of the destination folder is its value in
                // cmapsToCopy.
                ResourceInfo cmapRI = (ResourceInfo)(sre._srcResourceInfo.clone ());
                cmapRI.setResourceName (sre._resourceInfo.getResourceName ());

                Vector folderPath = _ff.getFolderPathNoXcp (sre._serverId, null, sre._folderId,
                                                            true);
                Hashtable cmapsToCopy = new Hashtable (1);
                cmapsToCopy.put (cmapRI, _ff.getFolderPathStr (folderPath));
                Hashtable idMap = new Hashtable ();
                // idMap ties the source id, which the clone keeps, to the resource id in the
                // save's own ResourceInfo, so the copy step knows which target id belongs to this
                // cmap.
                idMap.put (cmapRI.getResourceId (), sre._resourceInfo.getResourceId ());

                // post *synchronous* event
                EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);

                FixAndCopyResourcesEvt fixEvt;
                fixEvt = new FixAndCopyResourcesEvt (_thisModule,
                                                     cmapsToCopy, new Hashtable (), new Hashtable (),
                                                     idMap, sre._serverId, sre._folderId,
                                                     sre._progressReporter);
                fixEvt._origSaveEvts = new Vector (1);
                fixEvt._origSaveEvts.add (sre);
                // The entry must exist before the event is posted, because
                // handleSaveResourceRepEvt records only replies whose originating save is already
                // a key; the null value means that no reply has come yet.
                _interceptedSREs.put (sre, null);
                eventSync.addEventToPost (fixEvt);
                eventSync.addExpectedReplyEvent (new FixAndCopyResourcesRepEvt ());
                eventSync.setNrExpectedReplies (1);
                eventSync.setTimeout (-1);
                eventSync.go (0, 17);
                FixAndCopyResourcesRepEvt fixRepEvt;
                fixRepEvt = (FixAndCopyResourcesRepEvt)eventSync.getReplyEvent ();

                // Removing the entry returns any SaveResourceRepEvt recorded for this save while
                // the copy step ran. If one was recorded, no reply is sent here; if not, the
                // sender gets a reply wrapping SaveCmapWithLinksFailedXcp, built from the step's
                // exceptions and created infos. An exception anywhere above becomes a reply
                // wrapping GenericXcp.
                SaveResourceRepEvt existingRepEvt = 
                    (SaveResourceRepEvt)(_interceptedSREs.remove (sre));
                if (existingRepEvt == null) {
                    repEvt = new SaveResourceRepEvt 
                        (_thisModule,
                         new SaveCmapWithLinksFailedXcp (fixRepEvt._exceptions, 
                                                         fixRepEvt._destRIs));
                }
            } catch (Exception xcp) {
                repEvt = new SaveResourceRepEvt (_thisModule, new GenericXcp (xcp));
            }

            if (repEvt != null) {
                sre.reply (repEvt);
            }
        }
        else {
            // Reposted past the interceptors, the event goes on to its normal handlers without
            // this method seeing it again.
            _core.postModuleEvtBypassInterceptors (sre);
        }
    }


    /**
     * Unlike handleAddResource, the URL dialog comes first and the selected node is asked for only
     * after OK. The URL becomes an identity through addURL and is saved with the short addResource
     * overload into the selected folder, or into the selected node when that node is a folder. The
     * progress dialog is disposed on both the success and the failure path.
     */
    public void handleAddURL (MenuItemChosenEvt evt) throws Exception
    {
        // Get a ref to the parent wnd for the dialogs
        CoreWnd cw;
        if (evt.menuContainer instanceof CoreWnd) {
            cw = (CoreWnd)evt.menuContainer;
        }
        else if (evt.menuContainer instanceof CorePopup) {
            cw = ((CorePopup)evt.menuContainer).getComponentsWindow ();
        }
        else
            throw new NullPointerException ("Could not get a CoreWnd");

        // Create a new add dialog
        URLDialog urlDlg = new URLDialog (cw);
        urlDlg.centerOnScreen ();
        urlDlg.setModal (true);

        // Any result other than OK ends the method with nothing added and nothing asked of the
        // folder browser.
        if (URLDialog.OK_SELECTED == urlDlg.showDlg ()) {

            ResourceIdentity identity;
            identity = addURL (urlDlg.getURLTitle (), urlDlg.getURL (), 
                               urlDlg.getDescription (), urlDlg.getKeywords ());

            EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);
            GetSelectedViewNodeEvt gsvne = new GetSelectedViewNodeEvt (_thisModule);
            eventSync.addEventToPost (gsvne);
            eventSync.addExpectedReplyEvent (new GetSelectedViewNodeRepEvt ());
            eventSync.setNrExpectedReplies (1);
            eventSync.setTimeout (-1);
            eventSync.go (0, 17);
            GetSelectedViewNodeRepEvt repEvt;
            repEvt = (GetSelectedViewNodeRepEvt)eventSync.getReplyEvent ();

            CoreProgressDialog dlg;
            {
                String[] args = { urlDlg.getURLTitle () };
                dlg = new CoreProgressDialog (_i18n.getString ("saveURLTitle"),
                                              _i18n.getString ("saveURLText", args),
                                              "", 1, cw, true);
            }
            dlg.showDialog (1, true, 1);

            try {
                // Passing false for isPartOfMultipleAdd gives a two-button Yes/No duplicate-name
                // prompt, with no "yes to all" or Cancel.
                addResource (identity, repEvt._serverId, 
                             repEvt._isFolder ? repEvt._resourceId : repEvt._folderId,
                             cw, false);
                dlg.dispose ();
            }
            catch (Exception xcp) {
                dlg.dispose ();
                // A ResioXcp with code 37 was already put to the user in the overwrite prompt and
                // is kept quiet; other codes get an error dialog. A "cancelSelected" message is
                // dropped, and any other exception is only printed.
                if (xcp instanceof ResioXcp) {
                    if (((ResioXcp)xcp).getCode () == 37 ||
                        ((ResioXcp)xcp).getCode () == 37) {
                        // already reported to user
                    }
                    else {
                        showResioXcp ((ResioXcp)xcp, _i18n.getString ("errorAddingResource"), cw);
                    }
                }
                else if (xcp.getMessage () == null || !xcp.getMessage ().equals ("cancelSelected")) {
                    xcp.printStackTrace ();
                }
            }
        }
    }


    /**
     * Serves AddURLEvt from other modules: the dialog is prefilled from the event's title, URL and
     * description, and on OK the URL goes to the event's server and folder. When the dialog is not
     * confirmed, or an exception other than ResioXcp or "cancelSelected" occurs, no reply is sent.
     */
    public void handleAddURLEvt (AddURLEvt urlEvt) throws Exception
    {
        URLDialog urlDialog = new URLDialog (urlEvt._title, urlEvt._url, urlEvt._description,
                                             new Vector (), null, null, null, urlEvt._coreWnd);
        urlDialog.centerOnScreen ();
        urlDialog.setModal (true);

        if (URLDialog.OK_SELECTED == urlDialog.showDlg ()) {

            ResourceIdentity identity;
            identity = addURL (urlDialog.getURLTitle (), urlDialog.getURL (), 
                               urlDialog.getDescription (), urlDialog.getKeywords ());

            // The reply carries either the created ResourceInfo or the ResioXcp; after a cancel it
            // carries neither.
            AddURLRepEvt repEvt = new AddURLRepEvt (_thisModule);

            CoreProgressDialog dlg;
            {
                String[] args = { urlDialog.getURLTitle () };
                dlg = new CoreProgressDialog (_i18n.getString ("saveURLTitle"),
                                              _i18n.getString ("saveURLText", args),
                                              "", 1, urlEvt._coreWnd, true);
            }
            dlg.showDialog (1, true, 1);
            try {
                // A single URL is never part of a multiple add, so any duplicate prompt is a plain
                // Yes/No.
                repEvt._resourceInfo = addResource (identity, urlEvt._serverId, 
                                                    urlEvt._folderId, urlEvt._coreWnd, false);
                dlg.dispose ();
            }
            catch (Exception xcp) {
                dlg.dispose ();
                // A ResioXcp is passed back in the reply and not shown here, which leaves
                // reporting to the module that sent the event.
                if (xcp instanceof ResioXcp) {
                    repEvt._exception = (ResioXcp)xcp;
                }
                else if (xcp.getMessage () == null || !xcp.getMessage ().equals ("cancelSelected")) {
                    throw xcp;
                }
            }
            urlEvt.reply (repEvt);
        }
    }


    /**
     * Builds a list of ResourceIdentities from the event's folder entries, walking into folders
     * unless in link mode, and marks .cxl files as concept maps. When the event asks for it, it
     * picks a root entry for the resource chooser, then shows an AddDialog; if the user confirms,
     * it runs addResources and replies with the new identities and any exceptions. Each normal
     * return sends exactly one reply, while exceptions thrown before the dialog leave the event
     * without one.
     */
    public void handleAddResourcesEvt (AddResourcesEvt evt) throws Exception
    {
        /**
         * kmPathStr is needed later as target string for resource chooser,
         * and to see if resourceIdentity paths are part of the same km
         */
        String kmPathStr = _ff.getKnowledgeModelPathStr (evt._serverId, null, 
                                                         evt._folderId, true);
        Vector folderPath = _ff.getFolderPathNoXcp (evt._serverId, null, evt._folderId, true);
        _ff.getFolderPathStr (folderPath, true);

        Vector folderEntries = evt._folderEntries;
        Vector resourceIdentities = null;

        // Lets create a vector to hold the ResourceIdentitys
        if (folderEntries != null) {
            resourceIdentities = new Vector (folderEntries.size ());

            // One synchronizer is reused for every link lookup; reset clears the previous round's
            // event and expected reply before each new one.
            EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);
            boolean showNoFoldersError = false;

            for (int i = 0; i < folderEntries.size (); i++) {

                FolderEntry entry = (FolderEntry)folderEntries.elementAt (i);
                ResourceIdentity identity;

                if (entry instanceof LinkEntry) {
                    LinkEntry linkEntry = (LinkEntry)entry;

                    /**
                     * figure out whether this link points to a file or resource,
                     * as we need to know this later on
                     */
                    ResourceLink link = linkEntry.getResourceLink ();
                    // A link missing its cached type or name is looked up with a
                    // GetResourceInfoEvt, so the type checks below and later icon lookups have
                    // values to work with.
                    if (link.getCachedResourceMIMEType () == null ||
                        link.getCachedResourceName () == null) 
                    {
                        ResourceReference rr = link.getResourceReferenceRef ();
                        GetResourceInfoEvt gre = new GetResourceInfoEvt (_thisModule, 
                                                                         rr.getServerId (),
                                                                         rr.getProjectId (),
                                                                         rr.getResourceId (),
                                                                         "guest", "guest", null);
                        eventSync.reset ();
                        eventSync.addEventToPost (gre);
                        eventSync.addExpectedReplyEvent (new GetResourceInfoRepEvt ());
                        eventSync.setNrExpectedReplies (1);
                        eventSync.setTimeout (-1);
                        eventSync.go (0, 17);
                        GetResourceInfoRepEvt grre;
                        grre = (GetResourceInfoRepEvt)eventSync.getReplyEvent ();
                        // On failure the link gets an x-unknown type and a localised "unknown"
                        // name in place of the missing values, and it is still added.
                        if (grre._exception == null) {
                            link.setCachedResourceMIMEType (grre._resourceInfo.getResourceMIMETypeRef ());
                            link.setCachedResourceName (grre._resourceInfo.getResourceName ());
                        }
                        else {
                            // fall back to an unknown type and name
                            link.setCachedResourceMIMEType (new MIMEType ("x-unknown", "x-unknown"));
                            link.setCachedResourceName (_i18n.getString ("unknown"));
                        }
                    }

                    // Links to folders are never added. The flag gathers these cases so the
                    // warning is shown once, after the loop, and not once per entry.
                    if (link.getCachedResourceMIMEType ().getMajorType ().equals ("x-nlk-project")) {
                        // remember that we need to show the no-folders-error
                        showNoFoldersError = true;
                    }
                    else {
                        identity = createIdentity (entry, kmPathStr, _ff, evt._resourceLinkMode,
                                                   evt._serverId, evt._coreWnd);
                        if (identity != null)
                            resourceIdentities.addElement (identity);
                    }
                }
                else if (entry instanceof ViewEntry) {
                    ViewEntry ve = (ViewEntry)entry;
                    // Outside link mode, a view folder is flattened together with its whole
                    // subtree, and each entry becomes an identity whose relPath places it under
                    // the folder created for its parent.
                    if (ve.getResourceInfo ().getResourceMIMETypeRef ().getMajorType ().equals ("x-nlk-project")) {
                        if (evt._resourceLinkMode) {
                            // folders are not added in resource link mode;
                            // remember that we need to show the no-folders-error
                            showNoFoldersError = true;
                        }
                        else {
                            Vector viewEntries = new Vector ();
                            try {
                                // If the walk fails partway, the error is reported but the entries
                                // collected before the failure are still turned into identities
                                // below.
                                getViewEntries (ve.getResourceInfo (), viewEntries, "", _ff);
                            }
                            catch (Exception xcp) {
                                if (xcp instanceof ResioXcp) {
                                    String[] args = { ve.getResourceInfo ().getResourceName ()};
                                    showResioXcp ((ResioXcp)xcp,
                                                  _i18n.getString ("getViewEntriesError", args),
                                                  evt._coreWnd);
                                }
                                else {
                                    xcp.printStackTrace ();
                                }
                            }
                            // createIdentity returns null for entries it could not or would not
                            // turn into an identity, usually after telling the user why, and such
                            // entries are dropped.
                            for (int j = 0; j < viewEntries.size (); j++) {
                                identity = createIdentity ((ViewEntry)viewEntries.elementAt (j),
                                                           kmPathStr, _ff,
                                                           evt._resourceLinkMode, evt._serverId, evt._coreWnd);
                                if (identity != null)
                                    resourceIdentities.addElement (identity);
                            }
                        }
                    }
                    else {
                        identity = createIdentity (entry, kmPathStr, _ff, 
                                                   evt._resourceLinkMode, evt._serverId, evt._coreWnd);
                        if (identity != null)
                            resourceIdentities.addElement (identity);
                    }
                }
                else if (entry instanceof FileSystemEntry) {
                    FileSystemEntry fse = (FileSystemEntry)entry;
                    // A directory on disk is expanded the same way, starting with relPath "" for
                    // the directory itself, so it is recreated as a folder and its contents go
                    // under it.
                    if (fse.isDir ()) {
                        if (evt._resourceLinkMode) {
                            // folders are not added in resource link mode;
                            // remember that we need to show the no-folders-error
                            showNoFoldersError = true;
                        }
                        else {
                            Vector fileSystemEntries = new Vector ();
                            getFileSystemEntries (fse.getFileRepresentation (), fileSystemEntries, "");
                            for (int j = 0; j < fileSystemEntries.size (); j++) {
                                identity = createIdentity ((FileSystemEntry)fileSystemEntries.elementAt (j),
                                                           kmPathStr, _ff,
                                                           evt._resourceLinkMode, evt._serverId, evt._coreWnd);

                                if (identity != null)
                                    resourceIdentities.addElement (identity);
                            }
                        }
                    }
                    else {
                        identity = createIdentity (entry, kmPathStr, _ff,
                                                   evt._resourceLinkMode, evt._serverId, evt._coreWnd);
                        if (identity != null)
                            resourceIdentities.addElement (identity);
                    }
                }
            }

            // The window is brought to the front first so the warning appears over it.
            if (showNoFoldersError) {
                evt._coreWnd.toFront ();
                CoreOptionPane.showMessage (evt._coreWnd,
                                            _i18n.getString ("noFoldersTitle"),
                                            _i18n.getString ("noFoldersText"),
                                            JOptionPane.WARNING_MESSAGE);
            }

            // When nothing usable remains and no chooser was asked for, an empty reply is sent
            // without showing the dialog. When the event had no folder entries at all, this check
            // is skipped and the dialog is shown with a null list.
            if (resourceIdentities.size () == 0 && !evt._showResourceChooser) {
                evt.reply (new AddResourcesRepEvt (_thisModule));
                return;
            }
        }

        // treat .cxl files as concept maps
        if (resourceIdentities != null) {
            // Runs over the identities collected above; it is skipped when the event had no folder
            // entries.
            for (int i = 0; i < resourceIdentities.size (); i++) {
                ResourceIdentity identity;
                identity = (ResourceIdentity)resourceIdentities.elementAt (i);
                ResourceInfo ri = identity._resourceInfo;
                if (ri != null) {
                    String filename = ri.getFilename ();
                    // Only the exact extensions ".cxl" and ".CXL" match; a mixed-case ".Cxl" is
                    // left as it is. A match gets the type x-cmap/x-storable, so later checks on
                    // the major type x-cmap treat it as a concept map.
                    if (filename != null && (filename.endsWith (".cxl") || filename.endsWith (".CXL"))) {
                        ri.setResourceMIMETypeRef (new MIMEType ("x-cmap/x-storable"));
                        String resourceName = ri.getResourceName ();
                        // The extension is removed from the display name only when the name itself
                        // ends with it, for example "map.cxl" becomes "map", cutting at the last
                        // dot.
                        if (resourceName != null && (resourceName.endsWith (".cxl") || resourceName.endsWith (".CXL"))) {
                            ri.setResourceName (resourceName.substring (0, resourceName.lastIndexOf (".")));
                        }
                    }
                }
            }
        }

        ResourceInfo ri = null;
        ViewEntry folderEntry = null;

        // The chooser's root is the destination folder's own info when that can be fetched. If
        // fetching it throws, the local info is used when the destination server is the local one;
        // otherwise the place info for the destination server, from ServerList, is requested from
        // the resource manager.
        if (evt._showResourceChooser) {
            // Lets determine who to do the resource chooser on...
            try {
                // First just try and see if we can get the resource info
                ri = _ff.getResourceInfo (evt._serverId, evt._folderId, 
                                          evt._folderId, "guess", "guess", null);
                folderEntry = new ViewEntry (ri);
            }
            catch (Exception xcp) {
                // If we got here there was a problem - do a get local info
                ri = _ff.getLocalInfo ();

                // see if this is a local cmap view
                ObjectId cmapId = null;
                cmapId = ri.getCachedServerId ();

                ObjectId myCmapsId = null;
                myCmapsId = evt._serverId;

                // if local, then use local resources to display
                String cmapIds = cmapId.toString ();
                String myCmapsIds = myCmapsId.toString ();

                // Server ids are compared through their string forms.
                if (cmapIds.equals (myCmapsIds)) {
                    folderEntry = new ViewEntry (ri);
                }
                else {
                    // if not then make one up
                    ServerList slist = ServerList.getServerList ();
                    // getServerInfo looks up the destination server in the shared server list; its
                    // place info becomes the chooser's root entry.
                    ServerInfo server = slist.getServerInfo (evt._serverId);

                    GetPlaceInfoEvt gpie = new GetPlaceInfoEvt (_thisModule, server, 
                                                                "guess", "guess", null);
                    EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);
                    eventSync.addEventToPost (gpie);
                    eventSync.addExpectedReplyEvent (new GetPlaceInfoRepEvt ());
                    eventSync.setNrExpectedReplies (1);
                    eventSync.setTimeout (-1);
                    eventSync.go (0, 17);

                    GetPlaceInfoRepEvt gpire;
                    gpire = (GetPlaceInfoRepEvt)eventSync.getReplyEvent ();

                    PlaceInfo placeInfo = gpire._placeInfo;
                    folderEntry = new ViewEntry (placeInfo);
                }
            }
        }
        // Create a new add dialog
        AddDialog dlg = new AddDialog ((evt._showResourceChooser ? _ff : null), resourceIdentities, 
                                       evt._resourceLinkMode, evt._editMode, kmPathStr, 
                                       evt._coreWnd, folderEntry, evt._serverId, evt._bBackgroundCapable);

        // If title is set, must set it after creation
        if (evt._title != null)
            dlg.setTitle (evt._title);

        // The reply is built before the dialog is shown, so each outcome below only fills in its
        // fields before replying.
        AddResourcesRepEvt repEvt = new AddResourcesRepEvt (_thisModule);

        dlg.toFront ();

        // show dialog
        int dlgRC = dlg.showDlg ();
        // On Add, the dialog's selection replaces the collected identities and goes through
        // addResources. Any exception from that call, cancel included, is put into the exception
        // list and does not propagate, so the caller always gets a reply.
        if (dlgRC == AddDialog.ADD_SELECTED) {
            // If the user selected add
            resourceIdentities = dlg.getSelectedResources ();
            Vector newIdentities = new Vector ();
            Vector exceptions = new Vector ();

            try {
                addResources (resourceIdentities, evt._serverId, evt._folderId, evt._resourceLinkMode,
                              newIdentities, exceptions, evt._coreWnd);
            }
            catch (Exception xcp) {
                exceptions.addElement (xcp);
            }
            
            repEvt._resourceIdentities = newIdentities;
            // _exceptions stays null when nothing failed, so a receiver can test for null and need
            // not check for an empty vector.
            if (!(exceptions.isEmpty ())) {
                repEvt._exceptions = exceptions;
            }
            evt.reply (repEvt);
            return;
        }
        else if (dlgRC == AddDialog.BACKGROUND_SELECTED) {
            // The Background choice adds nothing; the reply only sets _UseAsBackground, and the
            // sender decides what that means.
            repEvt._UseAsBackground = true;
        }                
        evt.reply (repEvt);

    }


    /**
     * Records replies only for saves that handleSaveResourceEvt is still holding; replies to all
     * other saves leave the map unchanged. handleSaveResourceEvt reads the recorded reply once its
     * copy step returns.
     */
    public void handleSaveResourceRepEvt (SaveResourceRepEvt repEvt)
    {
        // containsKey is used here, and not get, because the value is null while the save is
        // waiting.
        if (_interceptedSREs.containsKey (repEvt.getOriginatingEvt ())) {
            _interceptedSREs.put (repEvt.getOriginatingEvt (), repEvt);
        }
    }


    /**
     * Walks a file tree depth first, adding each file or directory before its children, with the
     * relPath of its parent chain from the walk's root. For example, walking "docs", which holds
     * "img/p.png", from "" gives: docs with "", img with separator+"docs", and p.png with
     * separator+"docs"+separator+"img". Order among siblings follows File.listFiles, which does
     * not define one.
     */
    public static void getFileSystemEntries (File file, Vector fileSystemEntries, String relPath)
    {
        // Recursive function used to walk a file tree
        MIMEType mimeType = MIMETypeFileInfoMapper.getMIMEType (file);
        Icon icon = IconMapper.getAssociatedIcon (mimeType);
        FileSystemEntry fse = new FileSystemEntry (file, icon, relPath);
        fileSystemEntries.addElement (fse);
        // Only a directory is descended into; a plain file adds just its own entry.
        if (file.isDirectory ()) {
            // Recurse
            File[] files = file.listFiles ();

            // relPath is the method's own copy of the string, so extending it here affects only
            // this directory's children, not the caller's siblings.
            relPath += File.separator + file.getName ();

            // listFiles gives null for an unreadable directory or an I/O error; the directory
            // itself is still added, with no children.
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    getFileSystemEntries (files [i], fileSystemEntries, relPath);
            }
        }
    }


    /**
     * ensure that children figure out the right relPath
     */
    public static void getViewEntries (ResourceInfo ri, Vector viewEntries, String relPath, FolderFetcher ff)
        throws Exception
    {
        // Recursive function used to walk a view tree
        ViewEntry ve = new ViewEntry (ri);
        // Entries are added before their children, which is the order addResources needs to create
        // a folder before what goes into it.
        ve._relpath = relPath;
        viewEntries.addElement (ve);
        if (ve.isDir ()) {
            // Recurse
            Vector childRIs = null;
            // Each folder's contents are fetched from the server; an exception here stops the
            // whole walk, leaving what was gathered so far in viewEntries.
            childRIs = ff.getFolderTOC (ri.getCachedServerId (), ri.getResourceId (), 
                                        "guest", "guest", null);
            if (childRIs != null) {
                // Children get the parent's relPath plus separator plus the parent's name,
                // matching the key addResources puts into relPathTable for the created folder.
                relPath = relPath + File.separator + ve.getName ();
                for (int i = 0; i < childRIs.size (); i++) {
                    ResourceInfo childRI = (ResourceInfo)childRIs.elementAt (i);
                    getViewEntries (childRI, viewEntries, relPath, ff);
                }
            }
        }
    }


    /**
     * Turns one FolderEntry into a ResourceIdentity, or returns null when the entry cannot be
     * added, in most such cases after a message to the user. A file becomes a URL-backed identity
     * with its relPath. A view entry becomes a resource identity, or in link mode a ResourceLink,
     * with shortcuts resolved to their targets. Any other entry is cast to LinkEntry and wrapped
     * as it is. The method relies on the static _i18n and _localServerId being set.
     */
    public static ResourceIdentity createIdentity (FolderEntry entry, String kmPathStr, 
                                                   FolderFetcher ff, boolean resourceLinkMode,
                                                   ObjectId dstServerId, CoreWnd coreWnd)
    {
        ResourceIdentity identity;

        // Set up a resource identity
        if (entry instanceof FileSystemEntry) {
            FileSystemEntry fse = (FileSystemEntry)entry;
            File file = fse.getFileRepresentation ();
            URL url;
            try {
                // If the file cannot be turned into a URL, a trace is printed and null is
                // returned, and the entry is dropped.
                url = SysUtils.toURL (file);
            }
            catch (Exception xcp) {
                xcp.printStackTrace ();
                return null;
            }
            // The ResourceInfo and resource-group key are derived from the file itself, through
            // ImportUtils and IconMapper.
            ResourceInfo ri = ImportUtils.getResourceInfo (file);
            String rgStr = IconMapper.getAssociatedResourceGroupKey (ri.getResourceMIMETypeRef ().toString ());
            identity = new ResourceIdentity (url, ri, null, rgStr);
            identity._label = ri.getResourceName ();
            // relPath comes from getFileSystemEntries, and addResources uses it to pick the
            // created parent folder.
            identity._relPath = fse.getRelativePath ();

            // URL files: remember the URL they contain
            if (ri.getResourceMIMETypeRef ().equals (new MIMEType ("text", "x-url"))) {
                try {
                    identity._urlString = SysUtils.getURLInURLFile (new FileReader (file));
                }
                catch (FileNotFoundException xcp) {
                    xcp.printStackTrace ();
                }
            }

        }
        else if (entry instanceof ViewEntry) {
            ViewEntry viewEntry = (ViewEntry)entry;
            ResourceInfo ri = viewEntry.getResourceInfo ();

            if (resourceLinkMode) {
                /**
                 * de-alias alias resources
                 */
                if (ri.getResourceMIMETypeRef ().getMajorType ().equals ("x-nlk-alias")) {

                    // A shortcut's target type is kept in the alias info's properties; shortcuts
                    // to folders are refused with the same warning that handleAddResourcesEvt
                    // uses.
                    MIMEType targetMIMEType = (MIMEType)(ri.get (ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY));
                    if (targetMIMEType.getMajorType ().equals ("x-nlk-project")) {
                        CoreOptionPane.showMessage (coreWnd,
                                                    _i18n.getString ("noFoldersTitle"),
                                                    _i18n.getString ("noFoldersText"),
                                                    JOptionPane.WARNING_MESSAGE);
                        return null;
                    }
                    AliasResource alias;
                    try {
                        // The alias resource is fetched to learn where it points; on failure the
                        // user sees the ResioXcp's error text, or the exception's string form, and
                        // null is returned.
                        alias = ff.getAliasResource (ri.getCachedServerId (),
                                                     ri.getCachedProjectId (), 
                                                     ri.getResourceId ());
                    }
                    catch (Exception xcp) {
                        String exceptionTxt = "";

                        if (xcp instanceof ResioXcp) {
                            exceptionTxt = ((ResioXcp)xcp).getErrorMsg ();
                        }
                        else {
                            exceptionTxt += xcp;
                        }
                        
                        // Tell the user the alias is probably not valid
                        CoreOptionPane.showMessage (coreWnd,
                                                    _i18n.getString ("getAliasErrorTitle"),
                                                    _i18n.getString ("getAliasErrorText", 
                                                                     new String[] { ri.getResourceName () }) + "\n" + exceptionTxt,
                                                    JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                    
                    // if alias target is external file, return ResourceIdentity identifying resource as external
                    if (alias.isTargetExternalFile ()) {
                        // For a shortcut to an external file, the link points to the shortcut
                        // itself (its server, project and id), takes the target's type for
                        // display, and uses the shortcut's folder path; it has no ResourceInfo.
                        ResourceReference rr = new ResourceReference (ri.getCachedServerId (),
                                                                      ri.getCachedProjectId (),
                                                                      ri.getResourceId ());
                        Vector folderPath;
                        folderPath = ff.getFolderPathNoXcp (ri.getCachedServerId (), ri.getCachedProjectId (),
                                                            ri.getResourceId (), false);
                        targetMIMEType = (MIMEType)(ri.get (ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY));
                        String rgStr = IconMapper.getAssociatedResourceGroupKey (targetMIMEType.toString ());
                        ResourceLink rl = new ResourceLink (rr, ri.getResourceName (),
                                                            ri.getResourceDescription (), 
                                                            ri.getResourceName (), targetMIMEType, folderPath);
                        return new ResourceIdentity (null, null, rl, rgStr);
                    }
                    
                    // else if alias target is local resource, return ResourceIdentity identifying target as local resource
                    try {
                        // Otherwise ri is replaced with the target's info, so the rest of the
                        // method builds the identity for the target and not for the shortcut.
                        ri = ff.getResourceInfo (alias.getTargetServerId (),
                                                 alias.getTargetProjectId (), 
                                                 alias.getTargetResourceIdRef (), 
                                                 "guest", "guest", null);
                    }
                    catch (Exception xcp) {
                        String exceptionTxt = "";
                        
                        if (xcp instanceof ResioXcp) {
                            exceptionTxt = ((ResioXcp)xcp).getErrorMsg ();
                        }
                        else {
                            exceptionTxt += xcp;
                        }
                        String[] options = { _i18n.getString ("yes"), _i18n.getString ("no") };
                        
                        // Tell the user the alias is probably not valid
                        int choice;
                        choice = CoreOptionPane.showMessage (coreWnd,
                                                             _i18n.getString ("getAliasTargetErrorTitle"),
                                                             _i18n.getString ("getAliasTargetErrorText", 
                                                                              new String[] { ri.getResourceName () }) + "\n" + exceptionTxt + "\n" + _i18n.getString ("getAliasTargetErrorQuestion"),
                                                             options, options[1]);
                        // Choosing Yes, the first option, links to the target anyway. Because the
                        // lookup failed, ri still holds the shortcut's info, so the name, location
                        // and type come from its stored target properties, with an empty
                        // description. Any other choice returns null.
                        if (choice == 0) {
                            String resourceName;
                            // The target name, location and type read here are the same properties
                            // addResource writes when it creates a shortcut.
                            resourceName = (String)ri.get (ResourceInfo.ALIAS_TARGET_NAME_KEY);
                            ResourceReference rr;
                            rr = new ResourceReference (alias.getTargetServerId (), 
                                                        alias.getTargetProjectId (), 
                                                        alias.getTargetResourceIdRef ());
                            ExtVector resourcePathExt;
                            resourcePathExt = (ExtVector)ri.get (ResourceInfo.ALIAS_TARGET_LOCATION_KEY);
                            Vector resourcePath;
                            resourcePath = new Vector (resourcePathExt.size ());
                            // The stored location is an ExtVector and is copied element by element
                            // into a plain Vector for the ResourceLink.
                            for (Enumeration en = resourcePathExt.elements (); en.hasMoreElements (); ) {
                                resourcePath.addElement (en.nextElement ());
                            }
                            String rgStr;
                            rgStr = IconMapper.getAssociatedResourceGroupKey (targetMIMEType.toString ());
                            ResourceLink rl;
                            rl = new ResourceLink (rr, resourceName, "", resourceName, 
                                                   targetMIMEType, resourcePath);
                            return new ResourceIdentity (null, null, rl, rgStr);
                        }
                        return null;
                    }
                }
                else if (ri.getResourceMIMETypeRef ().toString ().indexOf ("x-cmapstylesheet") > -1) {
                    // In link mode, any resource whose MIME type string contains x-cmapstylesheet
                    // is refused with a warning, and null is returned.
                    CoreOptionPane.showMessage (coreWnd,
                                                _i18n.getString ("noStylesheetsTitle"),
                                                _i18n.getString ("noStylesheetsText"),
                                                JOptionPane.WARNING_MESSAGE);
                    return null;
                }
            }

            /**
             * non-alias resource, or not in resource-link mode
             */
            String rgStr = IconMapper.getAssociatedResourceGroupKey (ri.getResourceMIMETypeRef ().toString ());

            // show the old knowledge model path for resources from another knowledge model
            String label = "";
            // Resources from another knowledge model show their old path in front of the name. For
            // example, with kmPathStr "A/", a resource under "B/" is labelled "B/" plus its name,
            // while one under "A/sub/" gets just its name, because that path starts with "A/".
            String oldKMPath = ff.getKnowledgeModelPathStr (ri.getCachedServerId (), null, 
                                                            ri.getCachedProjectId (), true);
            if (!oldKMPath.startsWith (kmPathStr)) {
                label = oldKMPath;
            }
            label += ri.getResourceName ();

            if (resourceLinkMode) {
                Vector resourcePath = null;
                // If the path lookup fails, a trace is printed and the link is built with a null
                // path.
                try {
                    resourcePath = ff.getFolderPathNoXcp (ri.getCachedServerId (), ri.getCachedProjectId (),
                                                          ri.getResourceId (), false);
                }
                catch (Exception xcp) {
                    xcp.printStackTrace ();
                }
                ResourceReference rr;
                rr = new ResourceReference (ri.getCachedServerId (),
                                            ri.getCachedProjectId (),
                                            ri.getResourceId ());
                ResourceLink rl;
                rl = new ResourceLink (rr, label, ri.getResourceDescription (),
                                       ri.getResourceName (), ri.getResourceMIMETypeRef (),
                                       resourcePath);
                identity = new ResourceIdentity (null, ri, rl, rgStr);

                // A resource on the local server, added to some other server, is flagged so that
                // in link mode addResources copies it to the destination and then points the link
                // at the copy. Resources already on a remote server are linked to where they are.
                if (!(dstServerId.equals (_localServerId)) && ri.getCachedServerId ().equals (_localServerId)) {
                    /**
                     * resource is to be copied to a different server. Set flag that will
                     * cause resource's content to be fetched and passed on to the caller
                     */
                    identity._copyResourceToServer = true;
                }
            }
            else {
                // The identity has no URL here, so addResource copies the resource on the server
                // with CopyResourceEvt, or holds cmaps and shortcuts back for the copy step.
                identity = new ResourceIdentity (null, ri, null, rgStr);
                identity._label = label;
                identity._relPath = viewEntry._relpath;
                
                // URL resources: read the URL they contain via a temporary file
                if (ri.getResourceMIMETypeRef ().equals (new MIMEType ("text", "x-url"))) {
                    // A URL resource's content is downloaded to a temporary .url file and its URL
                    // is read out, so that addResource can write a fresh .url file. Any failure,
                    // including a file with no URL in it, shows a message and returns null.
                    try {
                        ResourceReader reader = ff.getResourceReader (ri.getCachedServerId (), ri.getCachedProjectId (),
                                                                      ri.getResourceId ());
                        String tempLocation = System.getProperty ("java.io.tmpdir");
                        // getName keeps only the last path part of the resource name, so the
                        // temporary file stays directly in java.io.tmpdir; a null name becomes the
                        // text "null" through String.valueOf.
                        String baseName = new File (String.valueOf (ri.getResourceName ())).getName ();
                        File tempURLFile = new File (tempLocation, baseName + ".url");
                        String fileName = tempURLFile.getPath ();
                        
                        reader.readResource (fileName);
                        tempURLFile.deleteOnExit ();
                        String urlString = SysUtils.getURLInURLFile (new FileReader (tempURLFile));
                        // A missing URL is turned into an exception so that it ends up in the
                        // catch below, with its message and null return.
                        if (urlString == null)
                            throw new NullPointerException (urlString);
                        identity._urlString = urlString;
                    }
                    catch (Exception xcp) {
                        xcp.printStackTrace ();
                        String[] args = { ri.getResourceName () };
                        CoreOptionPane.showMessage (coreWnd, _i18n.getString ("errorReadingURLFileTitle"),
                                                    _i18n.getString ("errorReadingURLFileText", args),
                                                    JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                }
            }
        }
        else {
            // entry is a LinkEntry
            LinkEntry linkEntry = (LinkEntry)entry;

            // The link is used as it is; handleAddResourcesEvt has already filled in a missing
            // cached type and name for the entries it passes in.
            ResourceLink link = linkEntry.getResourceLink ();
            MIMEType mimeType = link.getCachedResourceMIMEType ();
            String rgStr = linkEntry.getResourceGroupKey ();
            // The entry's own resource-group key is used first; only when it is missing is the key
            // derived from the link's cached type.
            if (rgStr == null) {
                rgStr = IconMapper.getAssociatedResourceGroupKey (mimeType.toString ());
            }
            identity = new ResourceIdentity (null, null, linkEntry.getResourceLink (), rgStr);
        }

        return identity;
    }


    /**
     * Returns null until a ResMngrReadyEvt has been handled successfully.
     */
    public static ObjectId getLocalServerId ()
    {
        return _localServerId;
    }


    /**
     * Keyed by the SaveResourceEvts that handleSaveResourceEvt is holding; the value is null until
     * handleSaveResourceRepEvt records a reply for that save.
     */
    private HashMap _interceptedSREs = new HashMap ();
    private Core _core;
    private ImportResourceMod _thisModule;
    private String _moduleName;
    private String _moduleInfo;
    private String _version;
    private String _description;
    private String _authorEmailAddress;
    /**
     * Static because the static createIdentity shows messages with it; the constructor assigns it.
     */
    private static I18N _i18n;
    /**
     * The "to all" answers for the current batch: overwrite from handleDuplicateResourceNameXcp,
     * merge from handleFolderExistsXcp, and the two external-file answers from addResource's
     * copy-or-shortcut prompt. addResources clears all four at the start and end of each batch.
     */
    private boolean _overwriteYesToAll;
    private boolean _extFileCopyFileToAll = false;
    private boolean _extFileCreateShortcutToAll = false;
    private boolean _mergeFolderYesToAll = false;
    private CMapSettings _cmapSettings;
    /**
     * Set in handleResMngrReadyEvt and null before that; every add path depends on it.
     */
    private FolderFetcher _ff;
    /**
     * Static so that createIdentity and getLocalServerId can read it without an instance; set once
     * the resource manager is ready.
     */
    private static ObjectId _localServerId;


    /**
     * Writes the title and URL to a temporary .url file and describes it as a text/x-url resource
     * whose owner and creator are the current user's name, or empty strings when no user info
     * exists. Every keyword is copied, so keywords must be a non-null Vector of Strings. The
     * identity's URL is the temporary file, which sends it down addResource's save path.
     */
    private ResourceIdentity addURL (String title, String url, String description, Vector keywords) throws Exception
    {
        File tempURLFile = SysUtils.createTempURLFile (title, url);
        UserInfo userInfo = UserInfo.getUserInfo (_cmapSettings);
        String owner = "";
        String creator = "";
        if (userInfo != null) {
            owner = userInfo.getName ();
            creator = userInfo.getName ();
        }
        ResourceInfo urlResInfo = new ResourceInfo (title, description, owner,
                                                    creator, new MIMEType ("text/x-url"));
        for (int i = 0; i < keywords.size (); i++) {
            urlResInfo.addKeyword ((String)keywords.elementAt (i));
        }
        return new ResourceIdentity (SysUtils.toURL (tempURLFile),
                                                          urlResInfo, null, null);
    }


    /**
     * @return ResourceInfo created, or null if identity needs further processing
     */
    private ResourceInfo addResource (ResourceIdentity identity, ObjectId serverId, ObjectId folderId,
                                      CoreWnd parent, boolean isPartOfMultipleAdd)
        throws Exception
    {
        // The destination path is empty and the three tables are local and thrown away. The URL
        // callers pass identities with _url set, and these never reach the step that stores items
        // in the tables.
        return addResource (identity, serverId, folderId, "", new Hashtable (), 
                            new Hashtable (), new Hashtable (), parent, isPartOfMultipleAdd);
    }


    /**
     * @return ResourceInfo created, or null if identity needs further processing
     */
    private ResourceInfo addResource (ResourceIdentity identity, ObjectId serverId, ObjectId folderId,
                                      String destPathStr, Hashtable cmapsToCopy, Hashtable shortcutsToCopy,
                                      Hashtable foldersToUpdate, 
                                      CoreWnd parent, boolean isPartOfMultipleAdd)
        throws Exception {

        // Precondition: the identity must have a ResourceInfo; every branch below reads it. The
        // method creates a folder, copies a server resource, holds back a cmap or shortcut
        // (returning null), or saves content from a URL, and it retries once with overwrite when
        // the user allows it.
        if (identity._resourceInfo == null)
            throw new NullPointerException ("identity._resourceInfo");

        // check if url has to be saved as a url
        if (identity._resourceInfo.getResourceMIMETypeRef ().equals (new MIMEType ("text", "x-url")) &&
            identity._urlString != null) {
            // A URL resource whose URL text is known gets a fresh temporary .url file as its _url.
            // For view resources, which have no _url, this sends them to the save path below
            // instead of to CopyResourceEvt.
            identity._url = SysUtils.toURL (SysUtils.createTempURLFile (identity._resourceInfo.getResourceName (),
                                                                        identity._urlString));
        }

        // if no owner or creator specified for resource, provide a default owner or creator
	if (identity._resourceInfo.getResourceCreator ().equals ("undefined")) {
            // A creator of "undefined" is replaced, for both owner and creator, by the current
            // user's name; with no user info the fields are left unchanged.
            UserInfo userInfo = UserInfo.getUserInfo (_cmapSettings);
            if (userInfo != null) {
                String owner = userInfo.getName ();
                String creator = userInfo.getName ();
                identity._resourceInfo.setResourceOwner (owner);
                identity._resourceInfo.setResourceCreator (creator);
            }
	}

        // One synchronizer serves every request in this call; each request resets it first.
        EventSynchronizer eventSync = new EventSynchronizer (_core, _thisModule);

        // Folders are created through CreateFolderEvt and not copied. The knowledge-model flag is
        // set when the minor type is x-nlk-knowledgemodel, and folders from a server pass their
        // source reference with a move-or-copy value of 2, while local folders pass 0 and null.
        if (identity._resourceInfo.getResourceMIMETypeRef ().getMajorType ().equals ("x-nlk-project")) {
            int logicalMoveOrCopy = 0;
            ResourceReference sourceFolderRef = null;
            if (identity._resourceInfo.getCachedServerId () != null) {
                logicalMoveOrCopy = 2;
                sourceFolderRef = new ResourceReference (identity._resourceInfo.getCachedServerId (),
                                                         identity._resourceInfo.getCachedProjectId (),
                                                         identity._resourceInfo.getResourceId ());
            }

            CreateFolderEvt cfe;
            cfe = new CreateFolderEvt (_thisModule, serverId, folderId,
                                       identity._resourceInfo.getResourceName (),
                                       identity._resourceInfo.getResourceDescription (),
                                       identity._resourceInfo.getKeywords (),
                                       identity._resourceInfo.getResourceCreator (),
                                       identity._resourceInfo.getResourceOwner (), null,
                                       "guest", "guest", null,
                                       (identity._resourceInfo.getResourceMIMETypeRef ().getMinorType ().equals ("x-nlk-knowledgemodel")),
                                       logicalMoveOrCopy, sourceFolderRef, null);

            eventSync.reset ();
            eventSync.addEventToPost (cfe);
            eventSync.addExpectedReplyEvent (new CreateFolderRepEvt ());
            eventSync.setNrExpectedReplies (1);
            eventSync.setTimeout (-1);
            eventSync.go (0, 17);

            CreateFolderRepEvt repEvt;
            repEvt = (CreateFolderRepEvt)eventSync.getReplyEvent ();

            if (repEvt._exception != null) {
                // Code 26 leads to the merge prompt. On Yes, the existing folder's info is fetched
                // using the id held in the exception's information string and returned, so
                // children are added into that folder. On No, the exception is rethrown.
                if (repEvt._exception.getCode () == 26) {
                    boolean merge = handleFolderExistsXcp (identity._resourceInfo.getResourceName (),
                                                           destPathStr,
                                                           isPartOfMultipleAdd,
                                                           parent);
                    if (merge) {
                        ObjectId existingFolderId = new ObjectId (repEvt._exception.getInformation ());
                        ResourceInfo newParentRI;
                        newParentRI = _ff.getResourceInfo (serverId, folderId, 
                                                           existingFolderId, "guest", "guest", 
                                                           null);
                        return newParentRI;
                    }
                    else {
                        throw repEvt._exception;
                    }
                }
                else {
                    throw repEvt._exception;
                }
            }

            // Only a folder that was actually created from a server source is recorded in
            // foldersToUpdate; a merged folder returns before this point and is not recorded.
            if (identity._resourceInfo.getCachedServerId () != null) {
                foldersToUpdate.put (new ResourceReference (identity._resourceInfo.getCachedServerId (),
                                                            identity._resourceInfo.getCachedProjectId (),
                                                            identity._resourceInfo.getResourceId ()),
                                     identity._resourceInfo.getResourceName ());
            }

            return repEvt._resourceInfo;
        }

        URL url = identity._url;
        if (url == null) {
            // can't handle this resource yet -- add to list of resources to be processed
            if (identity._resourceInfo.getResourceMIMETypeRef ().getMajorType ().equals ("x-cmap")) {
                // Cmaps and shortcuts with no URL are not copied here. They are stored with their
                // destination path, and null tells addResources to finish them after the copy
                // step.
                cmapsToCopy.put (identity._resourceInfo, destPathStr);
                return null;
            }
            if (identity._resourceInfo.getResourceMIMETypeRef ().getMajorType ().equals ("x-nlk-alias")) {
                shortcutsToCopy.put (identity._resourceInfo, destPathStr);
                return null;
            }

            // copy the existing resource into the destination folder
            ResourceInfo newRI = CopyUtils.cloneResourceInfoForCopy (identity._resourceInfo);

            // Other server resources are copied by the resource manager into a cloned info. The
            // overwrite argument is true only in a multiple add after the user has answered "yes
            // to all"; for example, the second duplicate in such a batch is copied over with no
            // prompt.
            CopyResourceEvt cre = new CopyResourceEvt 
                (_thisModule,
                 identity._resourceInfo.getCachedServerId (),
                 identity._resourceInfo.getCachedProjectId (),
                 identity._resourceInfo.getResourceId (),
                 "guest", "guest",
                 serverId, folderId, newRI,
                 "guest", "guest",
                 isPartOfMultipleAdd && _overwriteYesToAll,
                 false, null, destPathStr, null);

            eventSync.reset ();
            eventSync.addEventToPost (cre);
            eventSync.addExpectedReplyEvent (new CopyResourceRepEvt ());
            eventSync.setNrExpectedReplies (1);
            eventSync.setTimeout (-1);
            eventSync.go (0, 17);

            CopyResourceRepEvt repEvt;
            repEvt = (CopyResourceRepEvt)eventSync.getReplyEvent ();
            if (repEvt._exception != null) {
                // Code 37 leads to the duplicate-name prompt. On Yes, the same event is posted
                // again with _overwrite set, and a failure on that second attempt is thrown. On
                // No, the first exception is thrown.
                if (repEvt._exception.getCode () == 37) {
                    boolean overwrite;
                    overwrite = handleDuplicateResourceNameXcp (newRI.getResourceName (),
                                                                isPartOfMultipleAdd,
                                                                parent);
                    if (overwrite) {
                        cre._overwrite = true;
                        eventSync.reset ();
                        eventSync.addEventToPost (cre);
                        eventSync.addExpectedReplyEvent (new CopyResourceRepEvt ());
                        eventSync.setNrExpectedReplies (1);
                        eventSync.setTimeout (-1);
                        eventSync.go (0, 17);

                        CopyResourceRepEvt repEvt2;
                        repEvt2 = (CopyResourceRepEvt)eventSync.getReplyEvent ();

                        if (repEvt2._exception != null) {
                            throw repEvt2._exception;
                        }
                        return repEvt2._resourceInfo;
                    }
                    throw repEvt._exception;
                }
                throw repEvt._exception;
            }
            return repEvt._resourceInfo;
        }

        /**
         * post event to ResMngr
         */
        SaveResourceEvt sre = null;

        /**
         * check if url point to external file
         */
        boolean createShortcut = false;
        // A URL to an external file is always stored as a shortcut when the destination is the
        // local server. Otherwise a remembered "to all" answer decides, and failing that the user
        // is asked, with Copy File as the default. Closing the prompt leaves createShortcut false,
        // so the file is copied.
        if (identity._linkToExternalFile) {
            System.out.println ("IRM: link to external file: " + url.getFile ());

            if (serverId.equals (_localServerId)) {
                createShortcut = true;
            }
            else if (_extFileCopyFileToAll) {
                createShortcut = false;
            }
            else if (_extFileCreateShortcutToAll) {
                createShortcut = true;
            }
            else {
                createShortcut = false;
                String[] options = { _i18n.getString ("extFileWarnCopyFile"),
                                     _i18n.getString ("extFileWarnCreateShortcut") };
                // Delayed progress dialogs are switched off while the prompt is up and switched on
                // again afterwards, as in the other prompt methods.
                CoreProgressDialog.setEnableDelayedDialogs (false);

                JCheckBox applyToAllBox = new JCheckBox (_i18n.getString ("applyToAll"));
                applyToAllBox.setAlignmentX (0.5f);
                Font f = applyToAllBox.getFont ();
                applyToAllBox.setFont (new Font (f.getName (), f.getStyle (), f.getSize ()-2));

                int choice;
                choice = CoreOptionPane.showMessage (parent, _i18n.getString ("extFileWarnTitle"),
                                                     _i18n.getString ("extFileWarnText", new String[] { identity._resourceInfo.getResourceName (), url.getFile () }),
                                                     options, options[0], 2,
                                                     applyToAllBox);
                CoreProgressDialog.setEnableDelayedDialogs (true);
                // Option 1 chooses a shortcut and option 0 a copy; the apply-to-all box stores
                // either choice for the rest of the batch.
                if (choice == 1) {
                    createShortcut = true;
                    if (applyToAllBox.isSelected ()) {
                        _extFileCreateShortcutToAll = true;
                    }
                }
                else if (choice == 0) {
                    if (applyToAllBox.isSelected ()) {
                        _extFileCopyFileToAll = true;
                    }
                }
            }
        }

        // The shortcut is an AliasResource for the local file, saved with type
        // x-nlk-alias/x-storable. It stores the target's name, type, optional other-type info and
        // location, which are the same properties createIdentity reads when it resolves shortcuts.
        if (createShortcut) {
            AliasResource alias = new AliasResource (new File (url.getFile ()));
            ResourceInfo shortcutRI;
            shortcutRI = new ResourceInfo (alias, identity._resourceInfo.getResourceName (),
                                           identity._resourceInfo.getResourceDescription (),
                                           identity._resourceInfo.getResourceOwner (),
                                           identity._resourceInfo.getResourceCreator (),
                                           new MIMEType ("x-nlk-alias", "x-storable"));
            shortcutRI.setKeywords (identity._resourceInfo.getKeywords ());
            shortcutRI.put (ResourceInfo.ALIAS_TARGET_NAME_KEY,
                            identity._resourceInfo.getResourceName ());
            shortcutRI.put (ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY,
                            identity._resourceInfo.getResourceMIMETypeRef ());

            String otherTypeInfo = identity._resourceInfo.getResourceOtherTypeInfo ();
            if (otherTypeInfo != null) {
                shortcutRI.put (ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY, otherTypeInfo);
            }

            // The target location is a one-element ExtVector holding the URL's file path.
            ExtVector pathV = new ExtVector (1);
            pathV.addElement (url.getFile ());
            shortcutRI.put (ResourceInfo.ALIAS_TARGET_LOCATION_KEY, pathV);
            sre = new SaveResourceEvt (this, serverId, folderId, shortcutRI,
                                       null, "guest", "guest", alias, null, false);
        }
        else {
            // Without a shortcut, the identity's own info is saved with its content taken from the
            // URL.
            sre = new SaveResourceEvt (this, serverId, folderId, identity._resourceInfo,
                                       null, "guest", "guest", url, null, false);
        }



        // This SaveResourceEvt passes through the interceptor handleSaveResourceEvt like any other
        // save, before the single reply is awaited.
        eventSync.reset ();
        eventSync.addEventToPost (sre);
        eventSync.addExpectedReplyEvent (new SaveResourceRepEvt ());
        eventSync.setNrExpectedReplies (1);
        eventSync.setTimeout (-1);                       
        eventSync.go (0, 17);

        SaveResourceRepEvt repEvt;
        repEvt = (SaveResourceRepEvt)eventSync.getReplyEvent ();
        
        if (repEvt._exception != null) {
            if (repEvt._exception.getCode () == 37) {
                boolean overwrite = handleDuplicateResourceNameXcp (sre._resourceInfo.getResourceName (),
                                                                    isPartOfMultipleAdd,
                                                                    parent);
                if (overwrite) {
                    sre._overwrite = true;
                    // if no description or keywords specified, use existing
                    if (sre._resourceInfo.getResourceDescription ().length () == 0 &&
                        sre._resourceInfo.getKeywords ().isEmpty ()) {
                        // When the replacement brings an empty description and no keywords, it
                        // takes the description and keywords of the resource it replaces, fetched
                        // using the id in the exception's information string. If that lookup
                        // fails, the failure is logged and the save goes ahead without them.
                        ObjectId existingResourceId = new ObjectId (repEvt._exception.getInformation ());
                        try {
                            ResourceInfo existingRI = _ff.getResourceInfo (sre._serverId,
                                                                           sre._folderId,
                                                                           existingResourceId,
                                                                           "guest", "guest", null);
                            sre._resourceInfo.setResourceDescription (existingRI.getResourceDescription ());
                            sre._resourceInfo.setKeywords (existingRI.getKeywords ());
                        }
                        catch (Exception xcp) {
                            System.err.println ("IRM: could not get existing resource info for replacing " + sre._resourceInfo.getResourceName () + " (" + existingResourceId + "), old description and keywords will be lost");
                            xcp.printStackTrace ();
                        }
                    }
                    // The same event is posted again, now with _overwrite set, and a second
                    // failure is thrown.
                    eventSync.reset ();
                    eventSync.addEventToPost (sre);
                    eventSync.addExpectedReplyEvent (new SaveResourceRepEvt ());
                    eventSync.setNrExpectedReplies (1);
                    eventSync.setTimeout (-1);
                    eventSync.go (0, 17);
                    
                    SaveResourceRepEvt repEvt2;
                    repEvt2 = (SaveResourceRepEvt)eventSync.getReplyEvent ();

                    if (repEvt2._exception != null) {
                        throw repEvt2._exception;
                    }
                    return repEvt2._resourceInfo;
                }
                throw repEvt._exception;
            }
            throw repEvt._exception;
        }
        return repEvt._resourceInfo;
    }


    /**
     * Returns true to merge into the existing folder and false to refuse, and throws
     * "cancelSelected" on Cancel or when the dialog is closed. A multiple add offers Yes, Yes to
     * all, No and Cancel (choices 0 to 3); a single add offers Yes and No. The default option is
     * Yes.
     */
    private boolean handleFolderExistsXcp (String folderName, String dstPath, boolean isPartOfMultipleAdd, CoreWnd parent)
        throws Exception {

        // Once the user has answered "yes to all" in this batch, later clashes merge without
        // asking.
        if (_mergeFolderYesToAll) {
            return true;
        }

        String[] options;
        int noSelected;
        // noSelected is the index of No in the option set that is shown, so one comparison below
        // covers both layouts; in the two-button layout choice 3 cannot occur, so only closing the
        // dialog cancels.
        if (isPartOfMultipleAdd) {
            options = new String[] { _i18n.getString ("yes"),
                                     _i18n.getString ("yesToAll"),
                                     _i18n.getString ("no"), 
                                     _i18n.getString ("cancel") };
            noSelected = 2;
        }
        else {
            options = new String[] { _i18n.getString ("yes"), _i18n.getString ("no") };
            noSelected = 1;
        }

        CoreProgressDialog.setEnableDelayedDialogs (false);

        // show warning dialog
        int choice;
        choice = CoreOptionPane.showMessage (parent, 
                                             _i18n.getString ("folderExistsTitle"),
                                             _i18n.getString ("folderExistsTxt", 
                                                              new String[] { dstPath, folderName }),
                                             options, options[0]);

        CoreProgressDialog.setEnableDelayedDialogs (true);

        // interpret results; -1 means the dialog was closed
        if (choice == 3 || choice == -1) {
            // The exception message "cancelSelected" is the signal that the add handlers check for
            // and do not report.
            throw new Exception ("cancelSelected");
        }
        else if (choice == noSelected) {
            return false;
        }
        else {
            // Choice 1 is "Yes to all" only in the four-button layout; in the two-button layout
            // choice 1 is No and has already returned false above.
            if (choice == 1) {
                _mergeFolderYesToAll = true;
            }
            return true;
        }
    }


    /**
     * Same choices and results as handleFolderExistsXcp, but for a name clash on copy or save:
     * true means overwrite, and "yes to all" sets _overwriteYesToAll. The default option is the
     * last one, Cancel in a multiple add and No otherwise.
     */
    private boolean handleDuplicateResourceNameXcp (String resourceName,
                                                    boolean isPartOfMultipleAdd,
                                                    CoreWnd parent)
        throws Exception
    {
        if (_overwriteYesToAll) {
            return true;
        }

        String[] options;
        int noSelected;
        if (isPartOfMultipleAdd) {
            options = new String[] { _i18n.getString ("yes"),
                                     _i18n.getString ("yesToAll"),
                                     _i18n.getString ("no"), 
                                     _i18n.getString ("cancel") };
            noSelected = 2;
        }
        else {
            options = new String[] { _i18n.getString ("yes"), _i18n.getString ("no") };
            noSelected = 1;
        }

        CoreProgressDialog.setEnableDelayedDialogs (false);

        // show warning dialog
        int choice;
        // options[options.length-1] makes the last button the default, unlike the folder prompt,
        // which defaults to Yes.
        choice = CoreOptionPane.showMessage (parent, 
                                             _i18n.getString ("duplicateResourceNameTitle"), 
                                             _i18n.getString ("duplicateResourceNameText",
                                                              new String[] { resourceName }),
                                             options, options[options.length-1]);

        CoreProgressDialog.setEnableDelayedDialogs (true);

        // interpret results; -1 means the dialog was closed
        if (choice == 3 || choice == -1) {
            throw new Exception ("cancelSelected");
        }
        else if (choice == noSelected) {
            return false;
        }
        else {
            if (choice == 1) {
                _overwriteYesToAll = true;
            }
            return true;
        }
    }


    /**
     * Returns false for null or for more than one entry. A single entry counts as one unless it is
     * a directory on disk with at least one item in it; an empty vector also returns true.
     */
    private boolean onlyOneEntry (Vector folderEntries) {

        if (folderEntries == null) {
            return false;
        }
        if (folderEntries.size () > 1) {
            return false;
        }
        // For example, a single file or an empty directory gives true, while a directory holding
        // one file gives false.
        if (folderEntries.size () == 1) {
            Object o = folderEntries.elementAt (0);
            /**
             * a non-empty directory counts as more than one entry,
             * as its content may be added instead of the folder itself
             */
            if (o instanceof FileSystemEntry) {
                File file = ((FileSystemEntry)o).getFileRepresentation ();
                if (file.isDirectory () &&
                    file.list ().length > 0) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Shows the error text from ResioXcpHelper in a dialog, with delayed progress dialogs switched
     * off while it is open.
     */
    private void showResioXcp (ResioXcp xcp, String title, CoreWnd parent)
    {
        // Code 55 is never shown to the user.
        if (xcp.getCode () == 55) {
            return;
        }
        CoreProgressDialog.setEnableDelayedDialogs (false);
        CoreOptionPane.showMessage (parent, title,
                                    ResioXcpHelper.getErrorMsg (xcp),
                                    JOptionPane.INFORMATION_MESSAGE);
        CoreProgressDialog.setEnableDelayedDialogs (true);
    }


    /**
     * Splits a path string on File.separator and reverses the parts, so the innermost name comes
     * first; for example, with "/" as separator, "A/B/C" gives [C, B, A]. Empty parts from leading
     * or doubled separators are skipped, and null gives an empty vector along with a warning.
     */
    public static Vector getPathVector (String pathStr)
    {
        if (pathStr == null) {
            System.err.println ("warning: path string is null");
            return new Vector ();
        }

        StringTokenizer tokenizer = null;
        tokenizer = new StringTokenizer (pathStr, File.separator);
        Vector pathV = new Vector (tokenizer.countTokens ());
        while (tokenizer.hasMoreTokens ()) {
            String token = tokenizer.nextToken ();
            // Inserting at index 0 is what reverses the order of the parts.
            pathV.insertElementAt (token, 0);
        }
        return pathV;
    }    

    public static final int PROGRESS_DIALOG_DELAY = 1;
    public static final String UNDEFINED_KEY = "undefined";
}
