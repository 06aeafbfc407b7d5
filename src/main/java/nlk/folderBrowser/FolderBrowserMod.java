package nlk.folderBrowser;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndEvt;
import core.util.I18N;
import core.util.ProgressReporter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.AddFavoritesEvt;
import nlk.event.folderBrowser.AddFolderBrowserTabEvt;
import nlk.event.folderBrowser.CopyFavoritesEvt;
import nlk.event.folderBrowser.MoveFavoritesEvt;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;
import javax.swing.tree.DefaultTreeModel;
import java.util.List;
import nlk.event.folderBrowser.CopyViewNodesEvt;
import nlk.event.folderBrowser.FixAndCopyResourcesEvt;
import nlk.event.folderBrowser.FixAndCopyResourcesRepEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.base.AliasResource;
import nlk.base.ConceptMap;
import nlk.base.Node;
import nlk.base.Resource;
import nlk.base.ResourceGroup;
import nlk.util.CopyUtils;
import nlk.event.resourceManager.CopyResourceEvt;
import nlk.event.resourceManager.CopyResourceRepEvt;
import nlk.event.resourceManager.MoveResourceEvt;
import nlk.event.resourceManager.MoveResourceRepEvt;
import core.util.EventSynchronizer;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.folderBrowser.ShowContainingFolderEvt;
import nlk.event.folderBrowser.ShowContainingFolderRepEvt;
import nlk.event.folderBrowser.ViewNodeDeselectedEvt;
import nlk.event.folderBrowser.ViewNodeSelectedEvt;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.ViewEntry;
import core.util.CoreOptionPane;
import java.awt.event.KeyEvent;
import javax.swing.JOptionPane;
import nlk.base.ProjectAclInfo;
import nlk.event.resourceManager.SetProjectAclInfoEvt;
import nlk.event.resourceManager.SetProjectAclInfoRepEvt;
import core.event.ModuleEvt;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddResourcesRepEvt;
import nlk.event.importResource.AddURLEvt;
import nlk.event.importResource.AddURLRepEvt;
import nlk.event.placeManager.ServerChangedEvt;
import nlk.event.placeManager.ServerFoundEvt;
import nlk.event.placeManager.ServerRemovedEvt;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.SetResourceInfoEvt;
import nlk.event.resourceManager.SetResourceInfoRepEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.event.resourceManager.RemoveResourceEvt;
import nlk.event.resourceManager.RemoveResourceRepEvt;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * The folder browser module: the "Views" window (FolderBrowserWnd) that lists the places the
 * client knows (the local "My Cmaps" place first), and in them the folders and resources, read
 * on demand from the resource manager through a FolderFetcher. The module keeps one tree of
 * ViewNodes shared by all its windows (the My Places model): PlaceNodes for places, FolderNodes
 * (HomeFolderNodes for users' home folders) and ResourceNodes, each findable by server and
 * resource id. Other modules add tabs to the window (AddFolderBrowserTabEvt), ask for the
 * selection (GetSelectedViewNodeEvt), open windows (NewFolderBrowserWndEvt) or ask to show the
 * folder of a resource (ShowContainingFolderEvt); selections in the window are announced with
 * ViewNodeSelectedEvt / ViewNodeDeselectedEvt.
 */
public class FolderBrowserMod implements core.base.Module
{
   public static final String MENU_VIEWS = "Window/Views";
   /** The items of the Views window's Edit menu that act on the selected nodes. */
   public static final String MENU_DELETE = "Edit/Delete";
   public static final String MENU_COPY_TO = "Edit/Copy To...";
   public static final String MENU_MOVE_TO = "Edit/Move To...";
   public static final String MENU_PLACE_PROPERTIES = "Edit/Place Properties...";
   /** File > New Folder of the Views window, and New > Folder of its popup. */
   public static final String MENU_NEW_FOLDER = "File/NewFolder";
   public static final String POPUP_NEW = "New";
   public static final String POPUP_NEW_FOLDER = "New/NewFolder";
   /** Edit > Properties... of the Views window and Properties... of its popup: name, description, keywords of a folder or resource. */
   public static final String MENU_PROPERTIES = "Edit/Properties...";
   public static final String POPUP_PROPERTIES = "Properties...";
   public static final String FOLDER_MAJOR_TYPE = "x-nlk-project";
   /** The settings key under which the Favorites tree is kept. */
   public static final String SETTINGS_FAVORITES = "folderBrowser.favorites";

   /** The tree model of the My Places view. */
   public static class MyPlacesTreeModel extends SortableTreeModel
   {
      public MyPlacesTreeModel(TreeNode root)
      {
         super(root, SortableTreeModel.NAME);
      }

      /** A folder is no leaf even when listed empty, so the tree shows it as a folder. */
      public boolean isLeaf(Object node)
      {
         return !(node instanceof FolderNode) && super.isLeaf(node);
      }
   }

   /** A folder entry standing for a view node (for the thumbnail view and drag and drop). */
   public static class ViewNodeEntry extends ViewEntry
   {
      public ViewNodeEntry(ViewNode vn, ResourceInfo ri)
      {
         super(ri);
         this.vn = vn;
      }

      public ViewNodeEntry(ViewNode vn, ServerInfo si)
      {
         super(si);
         this.vn = vn;
      }

      public ViewNode vn;
   }

   public FolderBrowserMod()
   {
   }

   /** The loaded folder browser module. */
   public static FolderBrowserMod getDefaultModule()
   {
      return _instance;
   }

   /** The icon of a place in the given status ("up", "down", "trying", ...). */
   public static ImageIcon getPlaceIconForStatus(String status)
   {
      return IconMapper.getPlacesIcon(status == null ? "havent_tried" : status);
   }

   // ------------------------------------------------------------------ Module

   public void initialize(Core core) throws Exception
   {
      _core = core;
      _instance = this;
      _i18n = new I18N("nlk.folderBrowser.encodings.FolderBrowserMod");
      _folderFetcher = new FolderFetcher(core, this);
      _fbHelper = new FBHelper(this, null);
      _rootNode = new ViewNode(new ObjectId("myPlaces"));
      _rootNode.setLabel(_i18n.getString("myPlaces"));
      _myPlacesModel = new MyPlacesTreeModel(_rootNode);
      HomeFoldersTreeModel._folderBrowserMod = this;
      Object saved = (core.getAppSettings() == null) ? null : core.getAppSettings().get(SETTINGS_FAVORITES);
      FavoritesNode favRoot = (saved instanceof FavoritesFolderNode) ? (FavoritesNode)saved
         : new FavoritesFolderNode(_i18n.getString("favorites"));
      _favoritesModel = new DefaultTreeModel(favRoot);
   }

   public String getName()
   {
      return _i18n.getString("Module_Name");
   }

   public String getVersion()
   {
      return "1.0";
   }

   public String getDescription()
   {
      return _i18n.getString("Module_Description");
   }

   public String getAuthorAddress()
   {
      return "";
   }

   public void registerDSTypes() throws Exception
   {
   }

   public void registerPopupTypes() throws Exception
   {
      _core.registerPopupType("FolderBrowserWndPopup");
   }

   public void getFromCore() throws Exception
   {
   }

   public void addDSInstances() throws Exception
   {
   }

   public void addMenus() throws Exception
   {
      _core.addApplicationMenuItem(this, MENU_VIEWS, new MenuItemParams(_i18n.getString("ViewsMenu"), 100));
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_DELETE, new MenuItemParams(_i18n.getString("DeleteMenu"), 100, KeyEvent.VK_D));
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_COPY_TO, new MenuItemParams(_i18n.getString("CopyToMenu"), 200, KeyEvent.VK_C));
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_MOVE_TO, new MenuItemParams(_i18n.getString("MoveToMenu"), 300, KeyEvent.VK_M));
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_PLACE_PROPERTIES,
                           new MenuItemParams(_i18n.getString("PlacePropertiesMenu"), 400, KeyEvent.VK_P));
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_NEW_FOLDER, new MenuItemParams(_i18n.getString("NewFolderMenu"), 900));
      _core.addPopupMenu(this, "FolderBrowserWndPopup", POPUP_NEW, new core.base.MenuParams(_i18n.getString("NewMenu"), 100));
      _core.addPopupMenuItem(this, "FolderBrowserWndPopup", POPUP_NEW_FOLDER, new MenuItemParams(_i18n.getString("FolderMenu"), 100));
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_PROPERTIES, new MenuItemParams(_i18n.getString("PropertiesMenu"), 350));
      _core.addPopupMenuItem(this, "FolderBrowserWndPopup", POPUP_PROPERTIES, new MenuItemParams(_i18n.getString("PropertiesMenu"), 20000));
      _core.registerForPopupMenuItemEnableVoting(this, "FolderBrowserWndPopup", POPUP_PROPERTIES, false);
      String[] items = { MENU_DELETE, MENU_COPY_TO, MENU_MOVE_TO, MENU_PLACE_PROPERTIES, MENU_PROPERTIES };
      for (int i = 0; i < items.length; i++)
         _core.registerForWndMenuItemEnableVoting(this, "FolderBrowserWnd", items[i], false);
   }

   public void addEvtHandlers() throws Exception
   {
      int any = Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;
      _core.registerForApplicationMenuItemEvt(this, MENU_VIEWS, new MenuItemChosenEvt(), this, "handleViewsMenu",
                                              Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForModuleEvt(this, new NewFolderBrowserWndEvt(), this, "handleNewFolderBrowserWnd",
                                 Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForModuleEvt(this, new AddFolderBrowserTabEvt(), this, "handleAddFolderBrowserTab", any);
      _core.registerForModuleEvt(this, new GetSelectedViewNodeEvt(), this, "handleGetSelectedViewNode", any);
      _core.registerForModuleEvt(this, new ShowContainingFolderEvt(), this, "handleShowContainingFolder",
                                 Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForModuleEvt(this, new AddFavoritesEvt(), this, "handleAddFavorites", any);
      _core.registerForModuleEvt(this, new MoveFavoritesEvt(), this, "handleMoveFavorites", any);
      _core.registerForModuleEvt(this, new CopyFavoritesEvt(), this, "handleCopyFavorites", any);
      _core.registerForModuleEvt(this, new CopyViewNodesEvt(), this, "handleCopyViewNodes",
                                 Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForModuleEvt(this, new FixAndCopyResourcesEvt(), this, "handleFixAndCopyResources",
                                 Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      int async = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_DELETE, new MenuItemChosenEvt(), this, "handleDeleteMenu", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_COPY_TO, new MenuItemChosenEvt(), this, "handleCopyToMenu", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_MOVE_TO, new MenuItemChosenEvt(), this, "handleMoveToMenu", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_PLACE_PROPERTIES, new MenuItemChosenEvt(), this,
                                      "handlePlacePropertiesMenu", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_NEW_FOLDER, new MenuItemChosenEvt(), this, "handleNewFolderMenu", async);
      _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", POPUP_NEW_FOLDER, new MenuItemChosenEvt(), this,
                                        "handleNewFolderMenu", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_PROPERTIES, new MenuItemChosenEvt(), this, "handlePropertiesMenu", async);
      _core.registerForPopupMenuItemEvt(this, "FolderBrowserWndPopup", POPUP_PROPERTIES, new MenuItemChosenEvt(), this,
                                        "handlePropertiesMenu", async);
      _core.registerForPopupEvt(this, "FolderBrowserWndPopup", new core.event.PopupOpeningEvt(), this, "handlePopupOpening", any);
      _core.registerForModuleEvt(this, new SetResourceInfoRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new CreateFolderRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new CopyResourceRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new MoveResourceRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new RemoveResourceRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new AddResourcesRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new AddURLRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new SaveResourceRepEvt(), this, "handleDropAdded", async);
      _core.registerForModuleEvt(this, new ServerFoundEvt(), this, "handleServerFound", any);
      _core.registerForModuleEvt(this, new ServerChangedEvt(), this, "handleServerChanged", any);
      _core.registerForModuleEvt(this, new ServerRemovedEvt(), this, "handleServerRemoved", any);
      _core.registerForWndEvt(this, "FolderBrowserWnd", new WndActivatedEvt(), this, "handleWndActivated", any);
      _core.registerForWndEvt(this, "FolderBrowserWnd", new WndClosedEvt(), this, "handleWndClosed", any);
   }

   /** Puts the local place in My Places. */
   public void initCompleted()
   {
      try
      {
         ResourceInfo local = _folderFetcher.getLocalInfo();
         FolderNode node = addFolderNode(_rootNode, local);
         node.setLabel(_i18n.getString("myCmaps"));
         _myCmapsNode = node;
      }
      catch (Exception xcp)
      {
         System.out.println("FolderBrowserMod: no local place: " + xcp);
      }
   }

   public boolean okToTerminate()
   {
      return true;
   }

   public void preliminaryCleanup() throws Exception
   {
   }

   public void finalCleanup()
   {
      if (_instance == this)
         _instance = null;
   }

   // ------------------------------------------------------------------ accessors

   public Core getCore()
   {
      return _core;
   }

   public I18N getI18N()
   {
      return _i18n;
   }

   public FBHelper getFBHelper()
   {
      return _fbHelper;
   }

   public FolderFetcher getFolderFetcher()
   {
      return _folderFetcher;
   }

   /** The folder browser window activated last (or any open one), or null. */
   public FolderBrowserWnd getFolderBrowserWnd()
   {
      if (_activeWnd != null && !_activeWnd.isClosed())
         return _activeWnd;
      for (int i = 0; i < _wnds.size(); i++)
      {
         FolderBrowserWnd w = (FolderBrowserWnd)_wnds.elementAt(i);
         if (!w.isClosed())
            return w;
      }
      return null;
   }

   /** The model of the My Places view, shared by the windows. */
   public MyPlacesTreeModel getMyPlacesTreeModel()
   {
      return _myPlacesModel;
   }

   /** The model of the Favorites view (its root is a FavoritesFolderNode). */
   public DefaultTreeModel getFavoritesTreeModel()
   {
      return _favoritesModel;
   }

   // ------------------------------------------------------------------ favorites

   /** Entries (places, resources, folders, links) dropped on the Favorites tree become favorites there. */
   public void handleAddFavorites(AddFavoritesEvt evt)
   {
      FavoritesNode dest = favoritesFolder(evt._destinationNode);
      for (int i = 0; evt._entries != null && i < evt._entries.size(); i++)
      {
         FavoritesNode node = favoriteFor(evt._entries.get(i));
         if (node != null)
            insertFavorite(node, dest);
      }
      saveFavorites();
   }

   /** Favorites dragged within the tree (move). */
   public void handleMoveFavorites(MoveFavoritesEvt evt)
   {
      FavoritesNode dest = favoritesFolder(evt._destinationNode);
      for (int i = 0; evt._nodes != null && i < evt._nodes.size(); i++)
      {
         FavoritesNode node = (FavoritesNode)evt._nodes.elementAt(i);
         if (node == dest || node.isNodeDescendant(dest) || node.getParent() == null)
            continue;
         _favoritesModel.removeNodeFromParent(node);
         insertFavorite(node, dest);
      }
      saveFavorites();
   }

   /** Favorites dragged within the tree (copy): copies of them and of what they hold. */
   public void handleCopyFavorites(CopyFavoritesEvt evt)
   {
      FavoritesNode dest = favoritesFolder(evt._destinationNode);
      for (int i = 0; evt._nodes != null && i < evt._nodes.size(); i++)
         insertFavorite(deepCopy((FavoritesNode)evt._nodes.elementAt(i)), dest);
      saveFavorites();
   }

   private FavoritesNode favoritesFolder(FavoritesNode n)
   {
      if (n == null)
         return (FavoritesNode)_favoritesModel.getRoot();
      if (n instanceof FavoritesFolderNode)
         return n;
      return (n.getParent() instanceof FavoritesNode) ? (FavoritesNode)n.getParent() : (FavoritesNode)_favoritesModel.getRoot();
   }

   private void insertFavorite(FavoritesNode node, FavoritesNode dest)
   {
      int idx = node.getInsertionIndex(dest);
      if (idx < 0 || idx > dest.getChildCount())
         idx = dest.getChildCount();
      _favoritesModel.insertNodeInto(node, dest, idx);
   }

   private static FavoritesNode deepCopy(FavoritesNode n)
   {
      FavoritesNode c = (FavoritesNode)n.clone();
      for (int i = 0; i < n.getChildCount(); i++)
         c.add(deepCopy((FavoritesNode)n.getChildAt(i)));
      return c;
   }

   /** The favorite standing for a dropped entry, or null for entries that cannot be one. */
   private FavoritesNode favoriteFor(Object entry)
   {
      if (entry instanceof ViewEntry && ((ViewEntry)entry).isPlace() && ((ViewEntry)entry).getServerInfo() != null)
         return new FavoritesPlaceNode(((ViewEntry)entry).getServerInfo());
      if (entry instanceof ViewEntry && ((ViewEntry)entry).getResourceInfo() != null)
      {
         ResourceInfo ri = ((ViewEntry)entry).getResourceInfo();
         ResourceReference ref = new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId());
         return new FavoritesEntryNode(ri.getResourceName(), ri.getResourceMIMETypeRef(), ref,
                                       _folderFetcher.getFolderPathNoXcp(ri.getCachedServerId(), ri.getCachedProjectId(),
                                                                         ri.getResourceId(), false));
      }
      if (entry instanceof LinkEntry)
      {
         ResourceLink rl = ((LinkEntry)entry).getResourceLink();
         return new FavoritesEntryNode(rl.getCachedResourceName(), rl.getCachedResourceMIMEType(),
                                       rl.getResourceReferenceRef(), rl.getCachedPathToResource());
      }
      return null;
   }

   /** Keeps the Favorites tree in the settings. */
   private void saveFavorites()
   {
      if (_core.getAppSettings() != null)
         _core.getAppSettings().put(SETTINGS_FAVORITES, (FavoritesNode)_favoritesModel.getRoot());
   }

   /** The tabs added by other modules, in their positions. */
   public Vector getTabs()
   {
      return _tabs;
   }

   // ------------------------------------------------------------------ nodes

   static String key(Object serverId, Object resourceId)
   {
      return String.valueOf(serverId) + "/" + String.valueOf(resourceId);
   }

   /** The node of the place of server serverId, or null. */
   public PlaceNode getPlaceNode(String serverId)
   {
      return (PlaceNode)_placeNodes.get(serverId);
   }

   /** The node of the home folder folderId of server serverId, or null. */
   public HomeFolderNode getHomeFolderNode(ObjectId serverId, ObjectId folderId)
   {
      return (HomeFolderNode)_homeFolderNodes.get(key(serverId, folderId));
   }

   /** The node of resource (or folder) resourceId of server serverId, or null when not listed yet. */
   public ViewNode getViewNodeForResource(ObjectId serverId, ObjectId resourceId)
   {
      return (ViewNode)_nodes.get(key(serverId, resourceId));
   }

   /**
    * Adds the place of serverInfo to My Places (once) and returns its node. Until the place is
    * listed (loadChildren, when the user opens it) its one child is a "Loading..." node.
    */
   public PlaceNode addPlace(ServerInfo serverInfo)
   {
      PlaceNode pn = getPlaceNode(serverInfo.getServerId());
      if (pn != null)
         return pn;
      pn = new PlaceNode(serverInfo, getPlaceIconForStatus(serverInfo.getStatus()), new ObjectId(serverInfo.getServerId()));
      _placeNodes.put(serverInfo.getServerId(), pn);
      insert(_rootNode, pn);
      insert(pn, new LoadingNode(_myPlacesModel, pn.getId()));
      return pn;
   }

   /** Takes the place of server serverId, and the nodes listed in it, out of My Places. */
   public void removePlace(String serverId)
   {
      final PlaceNode pn = (PlaceNode)_placeNodes.remove(serverId);
      if (pn == null)
         return;
      onSwingThread(new Runnable() {
         public void run()
         {
            synchronized (_myPlacesModel)
            {
               for (java.util.Iterator it = _nodes.values().iterator(); it.hasNext(); )
                  if (pn.isNodeDescendant((ViewNode)it.next()))
                     it.remove();
               if (pn.getParent() != null)
                  _myPlacesModel.removeNodeFromParent(pn);
            }
         }
      });
   }

   /** Whether My Places shows the place of si: not when it is to be hidden there, nor the local place (My Cmaps). */
   private boolean showsInMyPlaces(ServerInfo si)
   {
      if (si == null || si.getServerId() == null || si.getHideInMyPlaces())
         return false;
      try
      {
         return !new ObjectId(si.getServerId()).equals(_folderFetcher.getLocalInfo().getCachedServerId());
      }
      catch (Exception xcp)
      {
         return true;
      }
   }

   /** A place the place manager announces (located, or added in the places panel) gets its node in My Places. */
   public void handleServerFound(ServerFoundEvt evt)
   {
      if (showsInMyPlaces(evt._serverInfo))
         addPlace(evt._serverInfo);
   }

   /**
    * A place whose information changed: its node shows the new name and status. A place whose id
    * changed gets a new node; one now hidden in My Places (or shown again) goes (or comes).
    */
   public void handleServerChanged(ServerChangedEvt evt)
   {
      ServerInfo si = evt._newServerInfo;
      PlaceNode pn = (evt._oldServerInfo == null) ? null : getPlaceNode(evt._oldServerInfo.getServerId());
      if (pn != null && (!showsInMyPlaces(si) || !evt._oldServerInfo.getServerId().equals(si.getServerId())))
      {
         removePlace(evt._oldServerInfo.getServerId());
         pn = null;
      }
      if (pn == null)
      {
         if (showsInMyPlaces(si))
            addPlace(si);
         return;
      }
      pn._serverInfo = si;
      pn.setLabel(si.getServerName());
      setPlaceStatus(pn, si.getStatus());
   }

   /** A place that is gone (removed in the places panel, or no longer found) leaves My Places. */
   public void handleServerRemoved(ServerRemovedEvt evt)
   {
      if (evt._serverInfo != null)
         removePlace(evt._serverInfo.getServerId());
   }

   /** The PlaceInfo of place pn, fetched (and kept on the node) when missing; null when unreachable. */
   public PlaceInfo getPlaceInfoNoXcp(PlaceNode pn, ProgressReporter progress)
   {
      return getPlaceInfoNoXcp(pn, progress, progress != null);
   }

   public PlaceInfo getPlaceInfoNoXcp(PlaceNode pn, ProgressReporter progress, boolean showProgress)
   {
      if (pn.getPlaceInfo() != null)
         return pn.getPlaceInfo();
      try
      {
         PlaceInfo pi = _folderFetcher.getPlaceInfo(pn.getServerInfo(), "guest", "guest", showProgress ? progress : null);
         pn.setPlaceInfo(pi);
         return pi;
      }
      catch (Exception xcp)
      {
         setPlaceStatus(pn, "down");
         return null;
      }
   }

   /** Shows place pn in the given status. */
   public void setPlaceStatus(PlaceNode pn, String status)
   {
      pn.setIcon(getPlaceIconForStatus(status));
      nodeChanged(pn);
   }

   /**
   * Makes sure My Places shows the home folder folderId of server serverId: lists it and adds its
   * node. Returns the failure, or null.
   */
   public Exception ensureHomeFolderNodeExists(ObjectId serverId, ObjectId folderId, boolean expand)
   {
      if (getHomeFolderNode(serverId, folderId) != null)
         return null;
      try
      {
         ResourceInfo ri = _folderFetcher.getResourceInfo(serverId, null, folderId, "guest", "guest", null);
         HomeFolderNode hfn = new HomeFolderNode(new ObjectId(key(serverId, folderId)), _rootNode.getId(),
                                                 ri.getResourceName(), serverId, folderId,
                                                 _i18n.getString("homeFolderNotReachable"));
         hfn.setResourceInfo(ri);
         _homeFolderNodes.put(key(serverId, folderId), hfn);
         _nodes.put(key(serverId, folderId), hfn);
         insert(_rootNode, hfn);
         if (expand)
            loadChildren(hfn);
         return null;
      }
      catch (Exception xcp)
      {
         return xcp;
      }
   }

   /**
    * Adds a node for the folder ri under parent (once) and returns it. Until the folder is
    * listed (loadChildren, when the user opens it) its one child is a "Loading..." node, so the
    * tree shows it as a folder that can be opened.
    */
   protected FolderNode addFolderNode(ViewNode parent, ResourceInfo ri)
   {
      String k = key(ri.getCachedServerId(), ri.getResourceId());
      ViewNode existing = (ViewNode)_nodes.get(k);
      if (existing instanceof FolderNode)
         return (FolderNode)existing;
      FolderNode fn = new FolderNode(ri, null, ri.getResourceId(), parent.getId());
      _nodes.put(k, fn);
      insert(parent, fn);
      insert(fn, new LoadingNode(_myPlacesModel, fn.getId()));
      return fn;
   }

   /** Whether ri describes a folder. */
   public static boolean isFolder(ResourceInfo ri)
   {
      MIMEType mt = ri.getResourceMIMETypeRef();
      return mt != null && FOLDER_MAJOR_TYPE.equals(mt.getMajorType());
   }

   /**
    * Reads the contents of folder folderId of server serverId and returns their ResourceInfos
    * (each with its server and folder ids cached).
    */
   public Vector listFolder(ObjectId serverId, ObjectId folderId) throws Exception
   {
      Vector toc = _folderFetcher.getFolderTOC(serverId, folderId, "guest", "guest", null);
      for (int i = 0; i < toc.size(); i++)
      {
         ResourceInfo ri = (ResourceInfo)toc.elementAt(i);
         if (ri.getCachedServerId() == null)
            ri.cacheServerId(serverId);
         if (ri.getCachedProjectId() == null)
            ri.cacheProjectId(folderId);
      }
      return toc;
   }

   /**
    * Lists the folder of node folder (a FolderNode) and puts its contents under it as FolderNodes
    * and ResourceNodes, replacing what was there. Returns the child nodes.
    */
   public Vector loadChildren(final FolderNode folder) throws Exception
   {
      ResourceInfo fri = folder.getResourceInfo();
      final ObjectId serverId = fri.getCachedServerId();
      final Vector toc = listFolder(serverId, fri.getResourceId());
      final Vector children = new Vector();
      // the tree is changed on the Swing thread, which paints it
      onSwingThread(new Runnable() {
         public void run()
         {
            putChildren(folder, serverId, toc, children);
         }
      });
      folder.setExpanded(true);
      return children;
   }

   /**
    * Lists the root folder of place pn under its node, as loadChildren(FolderNode) lists a folder.
    * Returns the child nodes.
    */
   public Vector loadChildren(final PlaceNode pn) throws Exception
   {
      PlaceInfo pi = getPlaceInfoNoXcp(pn, null);
      if (pi == null)
         throw new java.io.IOException(pn.getServerInfo().getServerName() + " " + _i18n.getString("homeFolderNotReachable"));
      final ObjectId serverId = new ObjectId(pn.getServerInfo().getServerId());
      final Vector toc = listFolder(serverId, pi.getRootFolderInfo().getResourceId());
      final Vector children = new Vector();
      onSwingThread(new Runnable() {
         public void run()
         {
            putChildren(pn, serverId, toc, children);
         }
      });
      pn.setExpanded(true);
      return children;
   }

   private void putChildren(ViewNode folder, ObjectId serverId, Vector toc, Vector children)
   {
      synchronized (_myPlacesModel)
      {
         // the old children go after the new ones are in, so that the folder never becomes a
         // leaf, which the tree would collapse
         Vector oldChildren = new Vector();
         for (int i = 0; i < folder.getChildCount(); i++)
            oldChildren.addElement(folder.getChildAt(i));
         for (int i = 0; i < toc.size(); i++)
         {
            ResourceInfo ri = (ResourceInfo)toc.elementAt(i);
            ViewNode child;
            String k = key(serverId, ri.getResourceId());
            ViewNode listed = (ViewNode)_nodes.get(k);
            if (isFolder(ri) && listed instanceof FolderNode && listed.getParent() == folder
                && ri.getResourceName().equals(((FolderNode)listed).getResourceInfo().getResourceName()))
            {
               // a subfolder already under it keeps its node, so that it stays open with its rows
               ((FolderNode)listed).setResourceInfo(ri);
               children.addElement(listed);
               continue;
            }
            _nodes.remove(k);
            if (isFolder(ri))
               child = addFolderNode(folder, ri);
            else
            {
               child = new ResourceNode(ri, ri.getResourceId(), folder.getId());
               _nodes.put(k, child);
               insert(folder, child);
            }
            children.addElement(child);
         }
         for (int i = 0; i < oldChildren.size(); i++)
            if (((ViewNode)oldChildren.elementAt(i)).getParent() == folder && !children.contains(oldChildren.elementAt(i)))
               _myPlacesModel.removeNodeFromParent((ViewNode)oldChildren.elementAt(i));
      }
   }

   /** Runs r on the Swing thread and waits for it. */
   private static void onSwingThread(Runnable r)
   {
      if (javax.swing.SwingUtilities.isEventDispatchThread())
         r.run();
      else
      {
         try
         {
            javax.swing.SwingUtilities.invokeAndWait(r);
         }
         catch (InterruptedException xcp)
         {
            Thread.currentThread().interrupt();
         }
         catch (java.lang.reflect.InvocationTargetException xcp)
         {
            Throwable t = xcp.getCause();
            if (t instanceof RuntimeException)
               throw (RuntimeException)t;
            throw new RuntimeException(t);
         }
      }
   }

   private void insert(final ViewNode parent, final ViewNode child)
   {
      onSwingThread(new Runnable() {
         public void run()
         {
            _myPlacesModel.insertNodeInto(child, parent, parent.getChildCount());
         }
      });
   }

   private void nodeChanged(final ViewNode node)
   {
      onSwingThread(new Runnable() {
         public void run()
         {
            _myPlacesModel.nodeChanged(node);
         }
      });
   }

   // ------------------------------------------------------------------ windows and handlers

   /** Opens a new folder browser window. */
   public FolderBrowserWnd openFolderBrowserWnd() throws Exception
   {
      return (FolderBrowserWnd)_core.createWnd("FolderBrowserWnd");
   }

   void wndCreated(FolderBrowserWnd wnd)
   {
      _wnds.addElement(wnd);
      _activeWnd = wnd;
   }

   public void handleViewsMenu(MenuItemChosenEvt evt)
   {
      FolderBrowserWnd wnd = getFolderBrowserWnd();
      try
      {
         if (wnd == null)
            openFolderBrowserWnd();
         else
            wnd.toFront();
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
   }

   public void handleNewFolderBrowserWnd(NewFolderBrowserWndEvt evt)
   {
      NewFolderBrowserWndRepEvt rep;
      try
      {
         FolderBrowserWnd wnd = openFolderBrowserWnd();
         if (evt._serverId != null && evt._folderId != null)
            wnd.showFolder(evt._serverId, evt._folderId);
         rep = new NewFolderBrowserWndRepEvt(this);
      }
      catch (Exception xcp)
      {
         rep = new NewFolderBrowserWndRepEvt(this, xcp);
      }
      evt.reply(rep);
   }

   public void handleAddFolderBrowserTab(AddFolderBrowserTabEvt evt)
   {
      if (evt._tab == null || _tabs.contains(evt._tab))
         return;
      int pos = Math.max(0, Math.min(evt._position, _tabs.size()));
      _tabs.insertElementAt(evt._tab, pos);
      for (int i = 0; i < _wnds.size(); i++)
         ((FolderBrowserWnd)_wnds.elementAt(i)).addTab(evt._tab, pos);
   }

   /**
    * The selected node of the Views window; a place stands for its root folder, and with nothing
    * selected My Cmaps is the answer, as the requesters want a folder to put things in.
    */
   public void handleGetSelectedViewNode(GetSelectedViewNodeEvt evt)
   {
      FolderBrowserWnd wnd = getFolderBrowserWnd();
      ViewNode vn = (wnd == null) ? null : wnd.getSelectedViewNode();
      if (vn == null)
         vn = _myCmapsNode;
      ResourceInfo ri = (vn instanceof PlaceNode) ? folderOf(vn) : riOf(vn);
      GetSelectedViewNodeRepEvt rep;
      if (ri == null)
         rep = new GetSelectedViewNodeRepEvt(this, null, null, null, null, false, false, false);
      else
         rep = new GetSelectedViewNodeRepEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(),
                                             ri, isFolder(ri), vn.getParent() == _rootNode, isLocal(ri));
      evt.reply(rep);
   }

   /**
    * The folder vn stands for: a folder itself, the folder a resource is listed in, the root
    * folder of a place (with its server and folder ids cached) or, for no node, My Cmaps. Null when
    * a place cannot be reached.
    */
   public ResourceInfo folderOf(ViewNode vn)
   {
      if (vn == null)
         vn = _myCmapsNode;
      if (vn instanceof PlaceNode)
      {
         PlaceInfo pi = getPlaceInfoNoXcp((PlaceNode)vn, null);
         if (pi == null)
            return null;
         ResourceInfo root = pi.getRootFolderInfo();
         ObjectId serverId = new ObjectId(((PlaceNode)vn).getServerInfo().getServerId());
         if (root.getCachedServerId() == null)
            root.cacheServerId(serverId);
         if (root.getCachedProjectId() == null)
            root.cacheProjectId(root.getResourceId());
         return root;
      }
      ResourceInfo ri = riOf(vn);
      if (ri != null && !isFolder(ri))
         return folderOf((ViewNode)vn.getParent());
      return ri;
   }

   /**
    * File > New Folder, and New > Folder of the popup: the folder dialog (name, description,
    * keywords, knowledge model or not, and the access list of the new folder through its ACL
    * dialog) for a folder in the selected folder, the folder of the selected resource or the root
    * folder of the selected place (My Cmaps when nothing is selected); OK creates it there.
    */
   public void handleNewFolderMenu(MenuItemChosenEvt evt)
   {
      FolderBrowserWnd wnd = wndOf(evt);
      ResourceInfo parent = folderOf(wnd.getSelectedViewNode());
      if (parent == null)
         return;
      ObjectId serverId = parent.getCachedServerId();
      ObjectId parentId = parent.getResourceId();
      EditLinkDialog dlg = new EditLinkDialog("", "x-nlk-project/x-binary", null, "", new Vector(), null, null, null, 0,
                                              _folderFetcher, (ProjectAclInfo)null, new ResourceReference(serverId, parentId, parentId),
                                              false, wnd);
      dlg.centerOnCoreWnd();
      if (dlg.showDlg() != EditLinkDialog.OK_SELECTED)
         return;
      EditLinkDialog.Properties props = dlg.getInput();
      try
      {
         createFolder(serverId, parentId, props._resourceName, props._description, props._keywords, props._projectAclInfo,
                      props._resourceMIMEType.endsWith("x-nlk-knowledgemodel"));
      }
      catch (Exception xcp)
      {
         _fbHelper.showException(_i18n.getString("newFolderErrorTitle"), _i18n.getString("newFolderErrorText"), xcp, false);
      }
   }

   /** The Views window of a command chosen in its menus or in its popup. */
   private static FolderBrowserWnd wndOf(MenuItemChosenEvt evt)
   {
      return (evt.menuContainer instanceof core.base.CorePopup)
         ? (FolderBrowserWnd)((core.base.CorePopup)evt.menuContainer).getComponentsWindow()
         : (FolderBrowserWnd)evt.menuContainer;
   }

   /** The popup's Properties... is enabled for a folder or resource, as Edit > Properties... of its window. */
   public void handlePopupOpening(core.event.PopupOpeningEvt evt) throws Exception
   {
      CoreWnd wnd = evt._corePopup.getComponentsWindow();
      if (wnd instanceof FolderBrowserWnd)
         evt._corePopup.setMenuItemEnableVote(this, POPUP_PROPERTIES, wnd.getMenuItemEnableVote(this, MENU_PROPERTIES));
   }

   /**
    * Edit > Properties..., and Properties... of the popup: the properties dialog of the selected
    * folder or resource (its name, description, keywords and type; for a folder also its access
    * list through Permissions... and a knowledge model's root map); on OK the changed information
    * is stored and the folder listed again. The root map is the map of the folder whose
    * ResourceInfo holds IconMapper.ROOT_MAP_KEY with a reference to the folder.
    */
   public void handlePropertiesMenu(MenuItemChosenEvt evt) throws Exception
   {
      FolderBrowserWnd wnd = wndOf(evt);
      ResourceInfo ri = riOf(wnd.getSelectedViewNode());
      if (ri == null)
         return;
      ResourceInfo edited = (ResourceInfo)ri.clone();
      EditLinkDialog.Properties props = null;
      ResourceInfo rootMap = null;
      ResourceReference folderRef = null;
      if (isFolder(ri))
      {
         folderRef = new ResourceReference(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId());
         for (Object o : listFolder(ri.getCachedServerId(), ri.getResourceId()))
         {
            ResourceReference mark = (ResourceReference)((ResourceInfo)o).get(IconMapper.ROOT_MAP_KEY);
            if (mark != null && mark.getResourceId().equals(ri.getResourceId()))
               rootMap = (ResourceInfo)o;
         }
         // Built and shown on the Swing thread: a modal dialog shown from this worker would start
         // its event pump wherever the Swing thread happens to be, possibly above a
         // runInWorkerAndWait loop that then cannot return until the dialog closes.
         final ResourceReference fRef = folderRef;
         final ResourceInfo fRootMap = rootMap;
         final EditLinkDialog.Properties[] input = new EditLinkDialog.Properties[1];
         onSwingThread(() -> {
            EditLinkDialog dlg = new EditLinkDialog(ri.getResourceName(), ri.getResourceMIMETypeRef().toString(),
                                                    ri.getResourceOtherTypeInfo(), ri.getResourceDescription(), ri.getKeywords(),
                                                    ri.getResourceCreator(), ri.getTimeResourceAddedRef(),
                                                    ri.getTimeResourceModifiedRef(), ri.getResourceSize(), _folderFetcher, fRef,
                                                    (fRootMap == null) ? null : new ResourceReference(fRootMap.getCachedServerId(),
                                                                                                      fRootMap.getCachedProjectId(),
                                                                                                      fRootMap.getResourceId()),
                                                    false, wnd);
            dlg.centerOnCoreWnd();
            if (dlg.showDlg() == EditLinkDialog.OK_SELECTED)
               input[0] = dlg.getInput();
         });
         if (input[0] == null)
            return;
         props = input[0];
         edited.setResourceName(props._resourceName);
         edited.setResourceMIMETypeRef(new MIMEType(props._resourceMIMEType));
         edited.setResourceDescription(props._description);
         edited.setKeywords(props._keywords);
      }
      else if (!EditLinkDialog.editResourceProperties(edited, false, false, null, wnd))
         return;
      try
      {
         EventSynchronizer es = new EventSynchronizer(_core, this, new SetResourceInfoEvt(this, ri.getCachedServerId(),
                                                                                         ri.getCachedProjectId(),
                                                                                         ri.getResourceId(), edited,
                                                                                         "guest", "guest", null),
                                                      new SetResourceInfoRepEvt(), -1, 1);
         es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         SetResourceInfoRepEvt rep = (SetResourceInfoRepEvt)es.getReplyEvent();
         if (rep._exception != null)
            throw rep._exception;
         if (props == null)
            return;
         setPlaceAcl(ri.getCachedServerId(), ri.getResourceId(), props._projectAclInfo);
         ResourceReference chosen = props._rootMapRef;
         if ((rootMap == null) ? chosen == null : chosen != null && rootMap.getResourceId().equals(chosen.getResourceId()))
            return;
         if (rootMap != null)
         {
            rootMap.remove(IconMapper.ROOT_MAP_KEY);
            _folderFetcher.setResourceInfo(rootMap.getCachedServerId(), rootMap.getCachedProjectId(), rootMap.getResourceId(),
                                           rootMap);
         }
         if (chosen != null)
         {
            ResourceInfo map = _folderFetcher.getResourceInfo(chosen.getServerId(), chosen.getProjectId(),
                                                              chosen.getResourceId(), "guest", "guest", null);
            map.put(IconMapper.ROOT_MAP_KEY, folderRef);
            _folderFetcher.setResourceInfo(chosen.getServerId(), chosen.getProjectId(), chosen.getResourceId(), map);
         }
      }
      catch (Exception xcp)
      {
         _fbHelper.showException(_i18n.getString("renameErrorTitle"), _i18n.getString("renameErrorText"), xcp, false);
      }
   }

   /**
    * Creates folder name (a knowledge model when km) in folder parentId of server serverId through
    * the resource manager, created and owned by the user; acl null gives it the server's default
    * access list. The folder is listed again once the reply comes (handleDropAdded). Returns the
    * new folder's ResourceInfo.
    */
   public ResourceInfo createFolder(ObjectId serverId, ObjectId parentId, String name, String description, Vector keywords,
                                    ProjectAclInfo acl, boolean km) throws Exception
   {
      nlk.util.UserInfo ui = nlk.util.UserInfo.getUserInfo(nlk.util.CMapSettings.getCMapSettings());
      String user = (ui == null) ? "undefined" : ui.getName();
      CreateFolderEvt cfe = new CreateFolderEvt(this, serverId, parentId, name, description, keywords, user, user, acl,
                                                "guest", "guest", null, km);
      EventSynchronizer es = new EventSynchronizer(_core, this, cfe, new CreateFolderRepEvt(), -1, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      CreateFolderRepEvt rep = (CreateFolderRepEvt)es.getReplyEvent();
      if (rep._exception != null)
         throw rep._exception;
      return rep._resourceInfo;
   }

   public void handleShowContainingFolder(ShowContainingFolderEvt evt)
   {
      ShowContainingFolderRepEvt rep;
      try
      {
         FolderBrowserWnd wnd = getFolderBrowserWnd();
         if (wnd == null)
            wnd = openFolderBrowserWnd();
         wnd.showFolder(evt._serverId, evt._folderId);
         ViewNode vn = getViewNodeForResource(evt._serverId, evt._resourceId);
         if (vn != null)
            wnd.selectNode(vn);
         wnd.toFront();
         rep = new ShowContainingFolderRepEvt(this);
      }
      catch (Exception xcp)
      {
         rep = new ShowContainingFolderRepEvt(this, xcp);
      }
      evt.reply(rep);
   }

   /**
    * Nodes dragged onto a folder (of the same place or another one): their resources are moved
    * (or copied) there by the resource manager, then the source and destination folders are listed
    * again.
    */
   public void handleCopyViewNodes(CopyViewNodesEvt evt)
   {
      ViewNode dst = null;
      for (Enumeration en = _nodes.elements(); en.hasMoreElements(); )
      {
         ViewNode vn = (ViewNode)en.nextElement();
         if (vn instanceof FolderNode && vn.getId().equals(evt._newParentId))
            dst = vn;
      }
      if (!(dst instanceof FolderNode) || evt._nodeIds == null)
         return;
      ResourceInfo dstRI = ((FolderNode)dst).getResourceInfo();
      Vector nodes = new Vector();
      for (int i = 0; i < evt._nodeIds.size(); i++)
      {
         ViewNode vn = getViewNodeForResource(dstRI.getCachedServerId(), (ObjectId)evt._nodeIds.elementAt(i));
         // nodes dragged from another place are listed under that place's server id
         for (Enumeration en = _nodes.elements(); vn == null && en.hasMoreElements(); )
         {
            ViewNode other = (ViewNode)en.nextElement();
            if (evt._nodeIds.elementAt(i).equals(other.getId()))
               vn = other;
         }
         nodes.addElement(vn);
      }
      copyViewNodes(nodes, dstRI, evt._move);
   }

   /**
    * Moves (or copies) the resources of nodes into the folder dstRI by the resource manager, then
    * lists the source and destination folders shown again. A move to another place is a copy
    * followed by the removal of the original, recorded as moved to the copy.
    */
   public void copyViewNodes(Vector nodes, ResourceInfo dstRI, boolean move)
   {
      Vector touched = new Vector();
      ViewNode dst = getViewNodeForResource(dstRI.getCachedServerId(), dstRI.getResourceId());
      if (dst instanceof FolderNode)
         touched.addElement(dst);
      for (int i = 0; i < nodes.size(); i++)
      {
         ViewNode vn = (ViewNode)nodes.elementAt(i);
         ResourceInfo ri = riOf(vn);
         if (ri == null)
            continue;
         boolean samePlace = ri.getCachedServerId().equals(dstRI.getCachedServerId());
         try
         {
            ModuleEvtPair req = (move && samePlace)
               ? new ModuleEvtPair(new MoveResourceEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(),
                                                       ri.getResourceId(), "guest", "guest", dstRI.getResourceId(),
                                                       "guest", "guest", null), new MoveResourceRepEvt())
               : new ModuleEvtPair(new CopyResourceEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(),
                                                       ri.getResourceId(), "guest", "guest", dstRI.getCachedServerId(),
                                                       dstRI.getResourceId(), CopyUtils.cloneResourceInfoForCopy(ri), "guest",
                                                       "guest", false, move,
                                                       null, null, null), new CopyResourceRepEvt());
            EventSynchronizer es = new EventSynchronizer(_core, this, req.request, req.reply, -1, 1);
            es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            Object rep = es.getReplyEvent();
            Exception xcp = (rep instanceof MoveResourceRepEvt) ? ((MoveResourceRepEvt)rep)._exception
               : (rep instanceof CopyResourceRepEvt) ? ((CopyResourceRepEvt)rep)._exception : null;
            if (xcp != null)
               throw xcp;
            if (move && !samePlace)
               _folderFetcher.removeResource(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), "guest",
                                             "guest", null, new ResourceReference(dstRI.getCachedServerId(),
                                                                                  dstRI.getResourceId(),
                                                                                  ((CopyResourceRepEvt)rep)._resourceInfo.getResourceId()),
                                             null);
            if (move && vn.getParent() instanceof FolderNode && !touched.contains(vn.getParent()))
               touched.addElement(vn.getParent());
         }
         catch (Exception xcp)
         {
            _fbHelper.showException(_i18n.getString(move ? "moveErrorTitle" : "copyErrorTitle"),
                                    _i18n.getString(move ? "moveErrorText" : "copyErrorText"), xcp, false);
         }
      }
      reload(touched);
   }

   /**
    * A folder's contents changed: a save (a map saved with Save As, a discussion thread or soup
    * created, a shortcut or style dropped), a folder created, a resource copied, moved or
    * removed, resources or URLs added (drops on the Views window, Add of its popup). When the
    * request is answered, each folder it changed that is listed already (a folder, or a place's
    * root folder) is listed again, so that the change shows at once.
    */
   public void handleDropAdded(ModuleEvt rep)
   {
      ModuleEvt req = rep.getOriginatingEvt();
      ObjectId serverId = null;
      Vector folderIds = new Vector();
      if (req instanceof AddResourcesEvt)
      {
         serverId = ((AddResourcesEvt)req)._serverId;
         folderIds.addElement(((AddResourcesEvt)req)._folderId);
      }
      else if (req instanceof AddURLEvt)
      {
         serverId = ((AddURLEvt)req)._serverId;
         folderIds.addElement(((AddURLEvt)req)._folderId);
      }
      else if (req instanceof SaveResourceEvt)
      {
         serverId = ((SaveResourceEvt)req)._serverId;
         folderIds.addElement(((SaveResourceEvt)req)._folderId);
      }
      else if (req instanceof SetResourceInfoEvt)
      {
         serverId = ((SetResourceInfoEvt)req)._serverId;
         folderIds.addElement(((SetResourceInfoEvt)req)._folderId);
      }
      else if (req instanceof CreateFolderEvt)
      {
         serverId = ((CreateFolderEvt)req)._serverId;
         folderIds.addElement(((CreateFolderEvt)req)._folderId);
      }
      else if (req instanceof RemoveResourceEvt)
      {
         serverId = ((RemoveResourceEvt)req)._serverId;
         folderIds.addElement(((RemoveResourceEvt)req)._folderId);
      }
      else if (req instanceof MoveResourceEvt)
      {
         serverId = ((MoveResourceEvt)req)._srcServerId;
         folderIds.addElement(((MoveResourceEvt)req)._srcFolderId);
         folderIds.addElement(((MoveResourceEvt)req)._dstFolderId);
      }
      else if (req instanceof CopyResourceEvt)
      {
         serverId = ((CopyResourceEvt)req)._dstServerId;
         folderIds.addElement(((CopyResourceEvt)req)._dstFolderId);
      }
      Vector folders = new Vector();
      for (int i = 0; serverId != null && i < folderIds.size(); i++)
      {
         ViewNode vn = listedFolderNode(serverId, (ObjectId)folderIds.elementAt(i));
         if (vn != null && !folders.contains(vn))
            folders.addElement(vn);
      }
      reload(folders);
   }

   /** The node of folder folderId of server serverId (a FolderNode, or a PlaceNode for its root folder) when listed already, or null. */
   private ViewNode listedFolderNode(ObjectId serverId, ObjectId folderId)
   {
      if (folderId == null)
         return null;
      ViewNode vn = getViewNodeForResource(serverId, folderId);
      if (vn instanceof FolderNode)
         return ((FolderNode)vn).isExpanded() ? vn : null;
      PlaceNode pn = getPlaceNode(serverId.toString());
      if (pn != null && pn.isExpanded() && pn.getPlaceInfo() != null
          && folderId.equals(pn.getPlaceInfo().getRootFolderInfo().getResourceId()))
         return pn;
      return null;
   }

   /** Lists the folders (FolderNodes, and PlaceNodes for their root folders) again. */
   private void reload(Vector folders)
   {
      for (int i = 0; i < folders.size(); i++)
      {
         try
         {
            // an empty folder may show closed: it is opened to show what came in
            boolean wasEmpty = ((ViewNode)folders.elementAt(i)).getChildCount() == 0;
            if (folders.elementAt(i) instanceof PlaceNode)
               loadChildren((PlaceNode)folders.elementAt(i));
            else
               loadChildren((FolderNode)folders.elementAt(i));
            for (int k = 0; wasEmpty && k < _wnds.size(); k++)
               ((FolderBrowserWnd)_wnds.elementAt(k)).expandNode((ViewNode)folders.elementAt(i));
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
   }

   /** Edit/Copy To...: the folder chosen in a CopyToDialog receives copies of the selected nodes. */
   public void handleCopyToMenu(MenuItemChosenEvt evt)
   {
      copyOrMoveTo((FolderBrowserWnd)evt.menuContainer, false);
   }

   /** Edit/Move To...: the selected nodes are moved into the folder chosen in a CopyToDialog. */
   public void handleMoveToMenu(MenuItemChosenEvt evt)
   {
      copyOrMoveTo((FolderBrowserWnd)evt.menuContainer, true);
   }

   private void copyOrMoveTo(FolderBrowserWnd wnd, boolean move)
   {
      Vector nodes = wnd.getSelectedViewNodes();
      ResourceInfo first = nodes.isEmpty() ? null : riOf((ViewNode)nodes.firstElement());
      if (first == null)
         return;
      CopyToDialog dlg = new CopyToDialog(first.getCachedServerId(), _folderFetcher, wnd, move);
      dlg.centerOnScreen();
      if (dlg.showDlg() == CopyToDialog.OK_SELECTED && dlg.getSelectedItem() != null)
         copyViewNodes(nodes, dlg.getSelectedItem(), move);
   }

   /** Edit/Delete: after the user confirms, the selected nodes' resources are removed. */
   public void handleDeleteMenu(MenuItemChosenEvt evt)
   {
      FolderBrowserWnd wnd = (FolderBrowserWnd)evt.menuContainer;
      Vector nodes = wnd.getSelectedViewNodes();
      if (!nodes.isEmpty() && CoreOptionPane.showConfirmDialog(wnd, _i18n.getString("deleteConfirmText")) == JOptionPane.YES_OPTION)
         deleteViewNodes(nodes);
   }

   /** Removes the resources (and folders) of nodes from their folders, then lists those folders again. */
   public void deleteViewNodes(Vector nodes)
   {
      Vector touched = new Vector();
      for (int i = 0; i < nodes.size(); i++)
      {
         ViewNode vn = (ViewNode)nodes.elementAt(i);
         ResourceInfo ri = riOf(vn);
         if (ri == null)
            continue;
         try
         {
            _folderFetcher.removeResource(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), "guest",
                                          "guest", null);
            if (vn.getParent() instanceof FolderNode && !touched.contains(vn.getParent()))
               touched.addElement(vn.getParent());
         }
         catch (Exception xcp)
         {
            _fbHelper.showException(_i18n.getString("deleteErrorTitle"), _i18n.getString("deleteErrorText"), xcp, false);
         }
      }
      reload(touched);
   }

   /**
    * Edit/Place Properties...: the PlacePropertiesDialog of the selected place; the access list
    * edited there is stored on OK.
    */
   public void handlePlacePropertiesMenu(MenuItemChosenEvt evt)
   {
      FolderBrowserWnd wnd = (FolderBrowserWnd)evt.menuContainer;
      ViewNode vn = wnd.getSelectedViewNode();
      PlaceInfo pi = (vn instanceof PlaceNode) ? getPlaceInfoNoXcp((PlaceNode)vn, null) : null;
      if (pi == null)
         return;
      ServerInfo si = ((PlaceNode)vn).getServerInfo();
      ObjectId serverId = new ObjectId(si.getServerId());
      ObjectId rootId = pi.getRootFolderInfo().getResourceId();
      PlacePropertiesDialog dlg = new PlacePropertiesDialog(si.getServerName(), si.getServerOrg(), si.getHostName(),
                                                            si.getPortNumber(), si.getServerURL(), si.getServerVersion(),
                                                            new java.util.Date(si.getDateOfReg()), "", serverId, rootId,
                                                            _folderFetcher, wnd);
      dlg.centerOnScreen();
      if (dlg.showDlg() != PlacePropertiesDialog.OK_SELECTED)
         return;
      try
      {
         setPlaceAcl(serverId, rootId, dlg.getInput()._projectAclInfo);
      }
      catch (Exception xcp)
      {
         _fbHelper.showException(_i18n.getString("placeAclErrorTitle"), _i18n.getString("placeAclErrorText"), xcp, false);
      }
   }

   /** Stores acl as the access list of folder rootId of place serverId, its root folder or another (nothing when acl is null). */
   public void setPlaceAcl(ObjectId serverId, ObjectId rootId, ProjectAclInfo acl) throws Exception
   {
      if (acl == null)
         return;
      EventSynchronizer es = new EventSynchronizer(_core, this, new SetProjectAclInfoEvt(this, serverId, rootId, acl, "guest",
                                                                                         "guest", null),
                                                   new SetProjectAclInfoRepEvt(), -1, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      SetProjectAclInfoRepEvt rep = (SetProjectAclInfoRepEvt)es.getReplyEvent();
      if (rep._exception != null)
         throw rep._exception;
   }

   /** A request and the prototype of its reply. */
   private static class ModuleEvtPair
   {
      ModuleEvtPair(core.event.ModuleEvt request, core.event.ModuleEvt reply)
      {
         this.request = request;
         this.reply = reply;
      }

      final core.event.ModuleEvt request;
      final core.event.ModuleEvt reply;
   }

   /**
    * Copies the maps and shortcuts of evt into the destination place (ImportResourceMod asks for it
    * when it adds resources that come from a place, and when a map of My Cmaps is saved into
    * another place). Each copy gets the id idMap gives its original (a new one, added to idMap for
    * the sender, when it has none yet) and its references to resources in idMap point at their
    * copies. A copy goes into the copy of its original's folder when that folder was copied, into
    * the destination folder otherwise. The saves bypass the interceptors, so that ImportResourceMod
    * does not take them again; the save requests of evt._origSaveEvts are posted themselves once
    * their maps are fixed, so that their replies reach their requesters. The sender created the
    * folders of evt._foldersToUpdate and copies their contents one by one, so they need nothing
    * more here. The reply, always sent, lists the copies written and the failures met.
    */
   public void handleFixAndCopyResources(FixAndCopyResourcesEvt evt)
   {
      Vector destRIs = new Vector();
      Vector exceptions = new Vector();
      try
      {
         Hashtable idMap = (evt._idMap != null) ? evt._idMap : new Hashtable();
         Vector originals = new Vector();
         if (evt._cmapsToCopy != null)
            originals.addAll(evt._cmapsToCopy.keySet());
         if (evt._shortcutsToCopy != null)
            originals.addAll(evt._shortcutsToCopy.keySet());
         // every copy's id first, so that copies referring to each other are fixed too
         for (int i = 0; i < originals.size(); i++)
         {
            ResourceInfo ri = (ResourceInfo)originals.elementAt(i);
            if (idMap.get(ri.getResourceId()) == null)
               idMap.put(ri.getResourceId(), new ObjectId());
         }
         for (int i = 0; i < originals.size(); i++)
         {
            ResourceInfo ri = (ResourceInfo)originals.elementAt(i);
            if (evt._progressReporter != null)
            {
               if (evt._progressReporter.checkAbort())
               {
                  exceptions.addElement(new Exception("cancelSelected"));
                  break;
               }
               evt._progressReporter.updateLowerMessage(ri.getResourceName());
            }
            try
            {
               SaveResourceEvt sre = null;
               for (int j = 0; evt._origSaveEvts != null && j < evt._origSaveEvts.size(); j++)
               {
                  SaveResourceEvt orig = (SaveResourceEvt)evt._origSaveEvts.elementAt(j);
                  if (orig._srcResourceInfo != null && ri.getResourceId().equals(orig._srcResourceInfo.getResourceId()))
                     sre = orig;
               }
               if (sre == null)
               {
                  GetResourceEvt get = new GetResourceEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(),
                                                          ri.getResourceId(), "guest", "guest", evt._progressReporter);
                  EventSynchronizer es = new EventSynchronizer(_core, this, get, new GetResourceRepEvt(), -1, 1);
                  es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
                  GetResourceRepEvt got = (GetResourceRepEvt)es.getReplyEvent();
                  if (got._exception != null)
                     throw got._exception;
                  ResourceInfo newRI = CopyUtils.cloneResourceInfoForCopy(ri);
                  newRI.setNewResourceId((ObjectId)idMap.get(ri.getResourceId()));
                  got._resource.setResourceInfoRef(newRI);
                  sre = new SaveResourceEvt(this, evt._dstServerId,
                                            copyOfFolder(ri.getCachedProjectId(), idMap, evt._dstFolderId), newRI,
                                            "guest", "guest", got._resource, evt._progressReporter);
               }
               fixReferences(sre._resource, idMap, evt._dstServerId, evt._dstFolderId);
               SaveResourceRepEvt rep = saveBypassingInterceptors(sre);
               if (rep._exception != null)
                  throw rep._exception;
               if (rep._resourceInfo.getCachedServerId() == null)
                  rep._resourceInfo.cacheServerId(sre._serverId);
               if (rep._resourceInfo.getCachedProjectId() == null)
                  rep._resourceInfo.cacheProjectId(sre._folderId);
               destRIs.addElement(rep._resourceInfo);
            }
            catch (Exception xcp)
            {
               xcp.printStackTrace();
               exceptions.addElement(xcp);
            }
         }
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
         exceptions.addElement(xcp);
      }
      evt.reply(new FixAndCopyResourcesRepEvt(this, destRIs, exceptions));
   }

   /** The copy of folder folderId when idMap has one, otherwise dstFolderId. */
   private static ObjectId copyOfFolder(ObjectId folderId, Hashtable idMap, ObjectId dstFolderId)
   {
      ObjectId copy = (folderId == null) ? null : (ObjectId)idMap.get(folderId);
      return (copy != null) ? copy : dstFolderId;
   }

   /**
    * Points the references of a map (shortcuts and resource links of its concepts and linking
    * phrases) or of a shortcut to resources in idMap at their copies in place dstServerId. A map
    * also carries idMap (FBHelper.ID_MAP_KEY) for the part writers that fix its other parts.
    */
   private static void fixReferences(Resource res, Hashtable idMap, ObjectId dstServerId, ObjectId dstFolderId)
   {
      if (res instanceof AliasResource)
      {
         AliasResource alias = (AliasResource)res;
         ObjectId copy = (alias.getTargetResourceIdRef() == null) ? null : (ObjectId)idMap.get(alias.getTargetResourceIdRef());
         if (copy != null)
         {
            alias.setTargetServerId(dstServerId);
            alias.setTargetProjectId(copyOfFolder(alias.getTargetProjectId(), idMap, dstFolderId));
            alias.setTargetResourceId(copy);
         }
      }
      if (!(res instanceof ConceptMap))
         return;
      ConceptMap cmap = (ConceptMap)res;
      cmap.putTrans(FBHelper.ID_MAP_KEY, idMap);
      Vector links = new Vector();
      for (int k = 0; k < 2; k++)
         for (Enumeration nodes = (k == 0) ? cmap.getConceptRefs() : cmap.getLinkingPhraseRefs(); nodes.hasMoreElements(); )
         {
            Node node = (Node)nodes.nextElement();
            if (node.getShortcut() != null)
               links.addElement(node.getShortcut());
            for (Enumeration groups = node.getResourceGroupRefs(); groups.hasMoreElements(); )
               for (Enumeration en = ((ResourceGroup)groups.nextElement()).getResourceLinkRefs(); en.hasMoreElements(); )
                  links.addElement(en.nextElement());
         }
      for (int i = 0; i < links.size(); i++)
      {
         ResourceLink rl = (ResourceLink)links.elementAt(i);
         ResourceReference rr = rl.getResourceReferenceRef();
         ObjectId copy = (rr == null || rr.getResourceId() == null) ? null : (ObjectId)idMap.get(rr.getResourceId());
         if (copy != null)
            rl.setResourceReferenceRef(new ResourceReference(dstServerId,
                                                             copyOfFolder(rr.getProjectId(), idMap, dstFolderId), copy));
      }
   }

   /**
    * Posts sre to the ordinary handlers only (not to the interceptors) and returns the reply it
    * got; the reply still goes to every module waiting for it.
    */
   private SaveResourceRepEvt saveBypassingInterceptors(SaveResourceEvt sre) throws Exception
   {
      ReplyCatcher catcher = new ReplyCatcher(sre);
      _core.registerForModuleEvt(this, new SaveResourceRepEvt(), catcher, "replyReceived",
                                 Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      try
      {
         if (!_core.hasHandlersFor(sre))
            throw new IllegalStateException("nothing saves resources");
         _core.postModuleEvtBypassInterceptors(sre);
         return catcher.waitForReply();
      }
      finally
      {
         _core.unregisterForModuleEvt(catcher, new SaveResourceRepEvt());
      }
   }

   /** Catches the reply to one request. */
   private static class ReplyCatcher
   {
      ReplyCatcher(core.event.ModuleEvt request)
      {
         _request = request;
      }

      public synchronized void replyReceived(SaveResourceRepEvt evt)
      {
         if (evt.getOriginatingEvt() == _request && _reply == null)
         {
            _reply = evt;
            notifyAll();
         }
      }

      synchronized SaveResourceRepEvt waitForReply() throws InterruptedException
      {
         while (_reply == null)
            wait();
         return _reply;
      }

      private final core.event.ModuleEvt _request;
      private SaveResourceRepEvt _reply = null;
   }

   public void handleWndActivated(WndActivatedEvt evt)
   {
      if (evt._coreWnd instanceof FolderBrowserWnd)
         _activeWnd = (FolderBrowserWnd)evt._coreWnd;
   }

   public void handleWndClosed(WndEvt evt)
   {
      _wnds.removeElement(evt._coreWnd);
      if (_activeWnd == evt._coreWnd)
         _activeWnd = null;
   }

   /** Announces the node selected in wnd (a null node: the selection was cleared). */
   void postSelection(FolderBrowserWnd wnd, ViewNode vn)
   {
      try
      {
         ResourceInfo ri = riOf(vn);
         boolean movable = ri != null && vn.getParent() != _rootNode;
         wnd.setMenuItemEnableVote(this, MENU_DELETE, movable);
         wnd.setMenuItemEnableVote(this, MENU_COPY_TO, movable);
         wnd.setMenuItemEnableVote(this, MENU_MOVE_TO, movable);
         wnd.setMenuItemEnableVote(this, MENU_PLACE_PROPERTIES, vn instanceof PlaceNode);
         wnd.setMenuItemEnableVote(this, MENU_PROPERTIES, movable);
         if (vn == null)
            _core.postModuleEvt(new ViewNodeDeselectedEvt(this, wnd));
         else if (ri != null)
            _core.postModuleEvt(new ViewNodeSelectedEvt(this, wnd, ri.getCachedServerId(), ri.getCachedProjectId(),
                                                        ri.getResourceId(), ri, null, isFolder(ri),
                                                        vn.getParent() == _rootNode, isLocal(ri)));
         else if (vn instanceof PlaceNode)
         {
            ServerInfo si = ((PlaceNode)vn).getServerInfo();
            _core.postModuleEvt(new ViewNodeSelectedEvt(this, wnd, new ObjectId(si.getServerId()), null, null, null, si,
                                                        true, true, false));
         }
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
   }

   static ResourceInfo riOf(ViewNode vn)
   {
      if (vn instanceof FolderNode)
         return ((FolderNode)vn).getResourceInfo();
      if (vn instanceof ResourceNode)
         return ((ResourceNode)vn).getResourceInfo();
      return null;
   }

   private boolean isLocal(ResourceInfo ri)
   {
      try
      {
         return ri.getCachedServerId() != null && ri.getCachedServerId().equals(_fbHelper.getLocalInfo().getCachedServerId());
      }
      catch (Exception xcp)
      {
         return false;
      }
   }

   // ------------------------------------------------------------------ fields

   protected static FolderBrowserMod _instance = null;

   protected Core _core;
   protected I18N _i18n;
   protected FolderFetcher _folderFetcher;
   protected FBHelper _fbHelper;
   protected ViewNode _rootNode;
   protected MyPlacesTreeModel _myPlacesModel;
   protected DefaultTreeModel _favoritesModel;
   protected Hashtable _nodes = new Hashtable();
   protected Hashtable _placeNodes = new Hashtable();
   protected Hashtable _homeFolderNodes = new Hashtable();
   protected Vector _wnds = new Vector();
   protected Vector _tabs = new Vector();
   protected FolderBrowserWnd _activeWnd = null;
   /** The node of the local place's root folder (My Cmaps). */
   protected FolderNode _myCmapsNode = null;
}
