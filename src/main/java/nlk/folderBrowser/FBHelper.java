package nlk.folderBrowser;

import core.base.Core;
import core.base.CoreWnd;

import java.io.File;
import java.util.Vector;

import nlk.base.AliasResource;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.UserInfo;

/**
 * What the folder browser's views (trees, thumbnail tables, drag and drop) need from the folder
 * browser: the module, the window and the Core to post their events with, the local place, the
 * files behind local resources, shortcuts to save, and error reporting.
 */
public class FBHelper
{
   /** Key of the map of old to new ids that a copy of a map carries while it is published. */
   public static final String ID_MAP_KEY = "IdMap";

   /**
    * The window may be null (the module builds its helper with none); bringFBWndToFront then asks
    * the module for one.
    */
   public FBHelper(FolderBrowserMod folderBrowserMod, FolderBrowserWnd folderBrowserWnd)
   {
      _folderBrowserMod = folderBrowserMod;
      _folderBrowserWnd = folderBrowserWnd;
      _core = folderBrowserMod.getCore();
   }

   /** The ResourceInfo of the local root folder (its cached server id is the local server's). */
   public ResourceInfo getLocalInfo()
   {
      // The local info is read once and kept; a failed read is not kept, so the next call tries
      // again.
      if (_localInfo == null)
      {
         try
         {
            _localInfo = _folderBrowserMod.getFolderFetcher().getLocalInfo();
         }
         catch (Exception xcp)
         {
            // Unchecked, so callers need not declare it; the cause is kept.
            throw new IllegalStateException("the local place cannot be read", xcp);
         }
      }
      return _localInfo;
   }

   /** Brings the folder browser window in front of the others. */
   public void bringFBWndToFront()
   {
      CoreWnd wnd = (_folderBrowserWnd != null) ? _folderBrowserWnd : _folderBrowserMod.getFolderBrowserWnd();
      if (wnd != null)
         wnd.toFront();
   }

   /**
    * The file of the local resource (or folder) with the given id.
    * @param create whether a missing folder file is to be created.
    */
   public File getFileRef(ObjectId resourceId, boolean create) throws Exception
   {
      // Only a node already listed in My Places is found; for any other resource ri stays null and
      // FileNotFoundException follows.
      ViewNode vn = _folderBrowserMod.getViewNodeForResource(getLocalInfo().getCachedServerId(), resourceId);
      ResourceInfo ri = null;
      if (vn instanceof ResourceNode)
         ri = ((ResourceNode)vn).getResourceInfo();
      else if (vn instanceof FolderNode)
         ri = ((FolderNode)vn).getResourceInfo();
      if (ri == null)
         throw new java.io.FileNotFoundException("no local resource " + resourceId);
      nlk.base.ResourceReader rr = _folderBrowserMod.getFolderFetcher().getResourceReader(ri.getCachedServerId(),
                                                                                        ri.getCachedProjectId(),
                                                                                        ri.getResourceId());
      java.net.URL url;
      // The reader is closed even when getting its URL fails.
      try
      {
         url = rr.getURLToResource();
      }
      finally
      {
         rr.closeResource();
      }
      // Only a file: URL stands for a File; a null URL or any other protocol is rejected.
      if (url == null || !"file".equals(url.getProtocol()))
         throw new java.io.FileNotFoundException("resource " + resourceId + " is not a local file: " + url);
      // toURI decodes escapes such as %20, which URL.getPath would keep; a malformed URL throws
      // URISyntaxException.
      File f = new File(url.toURI());
      // mkdirs creates missing parent directories too.
      if (create && !f.exists())
         f.mkdirs();
      return f;
   }

   /**
    * The request that saves, in folder dstFolderId of dstServerId, a shortcut (alias) named
    * aliasName to the resource targetResourceId of targetServerId.
    */
   public SaveResourceEvt createAliasResourceSRE(ObjectId targetServerId, ObjectId targetProjectId,
                                                 ObjectId targetResourceId, String cachedName, Vector cachedPath,
                                                 MIMEType cachedMIMEType, String description, ObjectId dstServerId,
                                                 ObjectId dstFolderId, String aliasName)
   {
      AliasResource alias = new AliasResource(targetServerId, targetProjectId, targetResourceId);
      // With no alias name, the shortcut takes the target's cached name.
      String name = (aliasName != null) ? aliasName : cachedName;
      UserInfo user = UserInfo.getUserInfo(CMapSettings.getCMapSettings());
      // Without a known user name, the creator and owner are "undefined".
      String owner = (user == null || user.getName() == null) ? "undefined" : user.getName();
      ResourceInfo ri = new ResourceInfo(alias, name, (description == null) ? "" : description, owner, owner,
                                         new MIMEType("x-nlk-alias", "x-storable"));
      // The alias keeps its own alias type; the target's type goes into the other type info.
      ri.setResourceOtherTypeInfo((cachedMIMEType == null) ? null : cachedMIMEType.toString());
      // The alias and its ResourceInfo refer to each other.
      alias.setResourceInfoRef(ri);
      return new SaveResourceEvt(_folderBrowserMod, dstServerId, dstFolderId, ri, "guest", "guest", alias, (core.util.ProgressReporter)null);
   }

   /** Posts the given save requests one after the other, reporting failures. */
   public void saveShortcuts(Vector saveResourceEvts)
   {
      // Each post has its own try, so one failure is reported and the rest are still posted.
      for (int i = 0; i < saveResourceEvts.size(); i++)
      {
         try
         {
            _core.postModuleEvt((SaveResourceEvt)saveResourceEvts.elementAt(i));
         }
         catch (Exception xcp)
         {
            showException(_folderBrowserMod.getI18N().getString("saveShortcutErrorTitle"),
                          _folderBrowserMod.getI18N().getString("saveShortcutErrorText"), xcp, false);
         }
      }
   }

   /** Tells the user that an operation failed with xcp. */
   public void showException(String title, String text, Exception xcp, boolean allowCancel)
   {
      try
      {
         FolderFetcher.showException(title, text, xcp, allowCancel, false, _folderBrowserWnd);
      }
      catch (Exception ignored)
      {
         // a cancel the user chose ends the report
      }
   }

   public FolderBrowserMod _folderBrowserMod;
   public FolderBrowserWnd _folderBrowserWnd;
   public Core _core;
   protected ResourceInfo _localInfo = null;
}
