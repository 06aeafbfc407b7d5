package nlk.cmap;

import core.base.Core;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.ProgressReporter;

import edu.cyverix.exception.GenericXcp;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalNode;
import nlk.base.GraphicalResourceLink;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.base.SerializingObjectDefroster;
import nlk.event.cmap.CMapHideResourceLinksEvt;
import nlk.event.cmap.CMapMouseClickedResourceGroupEvt;
import nlk.event.cmap.CMapMouseClickedResourceLinkEvt;
import nlk.event.cmap.CMapMousePressedEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.event.cmap.CMapReplaceVisibleMapEvt;
import nlk.event.cmap.CMapReplaceVisibleMapRepEvt;
import nlk.event.cmap.CMapShowResourceLinksEvt;
import nlk.event.resourceLockMod.LockResourceEvt;
import nlk.event.resourceLockMod.LockResourceRepEvt;
import nlk.event.resourceLockMod.UnlockResourceEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicEvt;
import nlk.event.resourceManager.GetResourceReaderViaHeuristicRepEvt;
import nlk.event.resourceViewerFactory.RegisterResourceViewerEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.resourceViewers.ResourceNavPanel;
import nlk.resourceViewers.ResourceViewer;
import nlk.resourceViewers.ResourceWnd;
import nlk.util.CMapComponent;

/**
 * The viewer of concept maps (x-cmap/x-storable). It registers with the resource viewer factory
 * and shows a map in a CMapWnd (or in a bare CMapComponent for callers that place it
 * themselves); the map renderer is asked to attach its listeners to every component made, so
 * the map can be edited.
 */
public class CMapViewerMod implements core.base.Module, ResourceViewer
{
   public static final String MENU_CLOSE = "File/Close";

   public static final MIMEType CMAP_MIME_TYPE = new MIMEType("x-cmap", "x-storable");

   /** The format of the dates shown for maps (created, modified). */
   public static final DateFormat _dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

   public CMapViewerMod()
   {
   }

   /** The loaded map viewer module, or null. */
   public static CMapViewerMod getDefaultModule()
   {
      // Set by initialize and cleared by finalCleanup, so this is null before the module is
      // initialized and after its cleanup.
      return _instance;
   }

   // ------------------------------------------------------------------ Module

   public void initialize(Core core) throws Exception
   {
      _core = core;
      // The static accessor returns the module initialized last; finalCleanup clears it only while
      // it is still this one.
      _instance = this;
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
   }

   public void getFromCore() throws Exception
   {
   }

   public void addDSInstances() throws Exception
   {
   }

   public void addMenus() throws Exception
   {
      _core.addWndMenuItem(this, "CMapWnd", MENU_CLOSE,
                           new core.base.MenuItemParams(_i18n.getString("CloseMenu"), 120,
                                                        core.util.SysUtils.getKeyCode("C"),
                                                        core.util.SysUtils.getKeyStroke("menu W")));
   }

   public void addEvtHandlers() throws Exception
   {
      // Asynchronous on the Swing thread: handleClose dispatches a window event to the frame,
      // which belongs on the event thread.
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_CLOSE, new core.event.MenuItemChosenEvt(), this,
                                      "handleClose", Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD);
      // Pressed, group clicks and map replacement run synchronously on the Swing thread, since
      // they work on the component itself.
      int swing = Core.EXEC_SYNC | Core.EXEC_SWING_THREAD;
      _core.registerForModuleEvt(this, new CMapMousePressedEvt(), this, "hndlPressed", swing);
      _core.registerForModuleEvt(this, new CMapMouseClickedResourceGroupEvt(), this, "hndlClickedResourceGroup", swing);
      // Off the Swing thread: the handler blocks until the resource manager replies, which would
      // otherwise freeze the window.
      _core.registerForModuleEvt(this, new CMapMouseClickedResourceLinkEvt(), this, "hndlClickedResourceLink",
                                 Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      // Off the Swing thread, since closing posts an unlock and takes the _locks monitor.
      _core.registerForWndEvt(this, "CMapWnd", new core.event.WndClosedEvt(), this, "hndlWndClosed",
                              Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForModuleEvt(this, new CMapReplaceVisibleMapEvt(), this, "hndlReplaceVisibleMap", swing);
   }

   /**
    * Shows another map in a component (the map history going back to where its recording began,
    * a collaborator's map): the component stays, for whoever keeps it, and shows the new map
    * (with the resource info of the map it replaces when it has none); the window's title
    * follows. Answered by a CMapReplaceVisibleMapRepEvt, its _xcp set when nothing was replaced.
    */
   public void hndlReplaceVisibleMap(CMapReplaceVisibleMapEvt evt)
   {
      CMapReplaceVisibleMapRepEvt rep = new CMapReplaceVisibleMapRepEvt(this);
      rep._cmapComp = evt._cmapComp;
      try
      {
         // A failure here still gets a reply, carrying it in _xcp.
         if (evt._cmapComp == null || evt._cmap == null)
            throw new InvalidParameterXcp("no component or no map to show in it");
         ConceptMap old = evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef();
         // The old map's info is kept so the title and whoever reads the info still find the map's
         // name and place.
         if (evt._cmap.getResourceInfoRef() == null && old != null)
            evt._cmap.setResourceInfoRef(old.getResourceInfoRef());
         evt._cmapComp.setGraphicalConceptMap(getGraphicalConceptMap(evt._cmap));
         core.base.CoreWnd wnd = evt._cmapComp.getContainingCoreWnd();
         if (wnd instanceof CMapWnd && evt._cmap.getResourceInfoRef() != null)
            wnd.setTitle(evt._cmap.getResourceInfoRef().getResourceName());
      }
      catch (Exception xcp)
      {
         rep._xcp = xcp;
      }
      // Sent on success and failure alike, so the asker always gets an answer.
      evt.reply(rep);
   }

   /** A press anywhere (a choice in the popup too) hides the resource group popup the map shows. */
   public void hndlPressed(CMapMousePressedEvt evt) throws Exception
   {
      CMapHideResourceLinksEvt hide = new CMapHideResourceLinksEvt(this);
      hide._cmapComp = evt._cmapComp;
      // Only posted: the renderer that shows the popup is the one that hides it.
      _core.postModuleEvt(hide);
   }

   /** A click on a resource group icon shows its links in a popup under it. */
   public void hndlClickedResourceGroup(CMapMouseClickedResourceGroupEvt evt) throws Exception
   {
      CMapShowResourceLinksEvt show = new CMapShowResourceLinksEvt(this);
      show._cmapComp = evt._cmapComp;
      show._ge = evt._ge;
      _core.postModuleEvt(show);
   }

   /**
    * A link chosen opens its resource through the resource viewer factory (a map in a map window):
    * the resource manager finds it first in the folder of the map showing the link (where copied
    * maps take their linked resources), then where the link says; the map, the link and its node
    * go along for the viewer's navigation panel.
    */
   public void hndlClickedResourceLink(CMapMouseClickedResourceLinkEvt evt) throws Exception
   {
      GraphicalResourceLink grl = (GraphicalResourceLink)evt._ge;
      ResourceLink rl = grl.getResourceLinkRef();
      ResourceReference rr = rl.getResourceReferenceRef();
      // A map with no resource info has no folder: sid and fid stay null, and the resource manager
      // looks only where the link says.
      ResourceInfo map = evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
      ObjectId sid = (map == null) ? null : map.getCachedServerId();
      ObjectId fid = (map == null) ? null : map.getCachedProjectId();
      // The cached name is tried first, then the name the link carries.
      EventSynchronizer es = new EventSynchronizer(_core, this, new GetResourceReaderViaHeuristicEvt(this, sid, fid,
         rr.getServerId(), rr.getProjectId(), rr.getResourceId(), rl.getCachedResourceMIMEType(),
         new String[] {rl.getCachedResourceName(), rl.getResourceName()}, "guest", "guest", null),
         new GetResourceReaderViaHeuristicRepEvt(), 60, 1);
      // Blocks this thread until the reply comes or the wait ends; getReplyEvent is null when no
      // reply came.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      GetResourceReaderViaHeuristicRepEvt rep = (GetResourceReaderViaHeuristicRepEvt)es.getReplyEvent();
      if (rep == null || rep._exception != null)
      {
         // With no reply the code is 0, which, like any code not named below, picks the Default
         // message.
         int code = (rep == null) ? 0 : rep._exception.getCode();
         I18N texts = new I18N("nlk.cmap.encodings.CMapEditMod");
         CoreOptionPane.showMessage(texts.getString("OpenResourceLink_ErrorDLG_Title"), texts.getString(
            "OpenResourceLink_ErrorDLG_Message_" + (code == 6 ? "Folder" : code == 25 ? "Server" : code == 39 ? "Resource"
            : "Default"), new String[] {rl.getResourceName()}), JOptionPane.INFORMATION_MESSAGE);
         return;
      }
      ShowResourceInWnd_ResReaderEvt show = new ShowResourceInWnd_ResReaderEvt(this);
      show.resReader = rep._resourceReader;
      show.viewHints = "CMap";
      GraphicalNode gn = (grl.getGraphicalResourceGroupRef() == null) ? null
         : grl.getGraphicalResourceGroupRef().getGraphicalNodeRef();
      // The navigation panel gets its objects only when the parent map has a place and the link
      // sits in a node's resource group; otherwise it gets none.
      if (sid != null && fid != null && gn != null)
      {
         show.viewObjects.put(ResourceNavPanel.PARENT_MAP_KEY, new ResourceReference(sid, fid, map.getResourceId()));
         show.viewObjects.put(ResourceNavPanel.RES_LINK_KEY, grl);
         show.viewObjects.put(ResourceNavPanel.PARENT_NODE_KEY, gn);
      }
      _core.postModuleEvt(show);
   }

   /** File/Close closes the map window as its close box does. */
   public void handleClose(core.event.MenuItemChosenEvt evt)
   {
      if (!(evt.menuContainer instanceof CMapWnd))
         return;
      javax.swing.JFrame frame = ((CMapWnd)evt.menuContainer).getFrame();
      // Going through WINDOW_CLOSING runs the same path as the close box, so the window's
      // listeners and hndlWndClosed (which releases the lock) run too.
      frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
   }

   /** Registers as the viewer of concept maps. */
   public void initCompleted()
   {
      RegisterResourceViewerEvt rrve = new RegisterResourceViewerEvt(this);
      rrve.mt = CMAP_MIME_TYPE;
      rrve.resViewer = this;
      try
      {
         // A failure is only logged; maps then do not open through the resource viewer factory.
         _core.postModuleEvt(rrve);
      }
      catch (Exception xcp)
      {
         System.out.println("CMapViewerMod: registering the concept map viewer failed");
         xcp.printStackTrace();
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
      // Cleared only while it is still this module, so a module initialized later keeps its place.
      if (_instance == this)
         _instance = null;
   }

   // ------------------------------------------------------------------ showing maps

   /** The graphical map of cm (made when the map has none yet). */
   public static GraphicalConceptMap getGraphicalConceptMap(ConceptMap cm)
   {
      // The first GraphicalConceptMap among the map's representations wins; without one, a new one
      // is made from cm.
      Enumeration en = cm.getGraphicalRepRefs();
      while (en != null && en.hasMoreElements())
      {
         Object o = en.nextElement();
         if (o instanceof GraphicalConceptMap)
            return (GraphicalConceptMap)o;
      }
      return new GraphicalConceptMap(cm);
   }

   /** A component showing gcm, with the renderer's listeners attached. */
   public CMapComponent newCMapComponent(GraphicalConceptMap gcm)
   {
      CMapComponent cmc = new CMapComponent(gcm);
      CMapRegisterListenersEvt rle = new CMapRegisterListenersEvt(this);
      rle._cmapComp = cmc;
      try
      {
         // A failure is only logged and the component is still returned, though without the
         // renderer's listeners.
         _core.postModuleEvt(rle);
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
      return cmc;
   }

   /** Opens cm in a new map window titled with the resource's name. */
   public CMapWnd showInWindow(final ConceptMap cm, final ResourceInfo ri) throws Exception
   {
      final CMapWnd wnd = (CMapWnd)_core.createWnd("CMapWnd", false);
      // run cannot throw a checked exception, so a failure is carried out in this slot and
      // rethrown once the Runnable has run.
      final Exception[] failed = new Exception[1];
      Runnable r = new Runnable() {
         public void run()
         {
            try
            {
               ResourceInfo info = (ri != null) ? ri : cm.getResourceInfoRef();
               if (info != null && cm.getResourceInfoRef() == null)
                  cm.setResourceInfoRef(info);
               CMapComponent cmc = newCMapComponent(getGraphicalConceptMap(cm));
               wnd.setResourceInfo(info);
               wnd.setCMapComponent(cmc);
               if (info != null)
                  wnd.setTitle(info.getResourceName());
               wnd.openWindow();
            }
            catch (Exception xcp)
            {
               failed[0] = xcp;
            }
         }
      };
      // invokeAndWait cannot be called from the event thread itself, so there the setup runs
      // directly.
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         SwingUtilities.invokeAndWait(r);
      if (failed[0] != null)
         throw failed[0];
      return wnd;
   }

   private static ConceptMap asConceptMap(Object o) throws GenericXcp
   {
      // Null is refused too, and the message then names null.
      if (!(o instanceof ConceptMap))
         throw new InvalidParameterXcp("not a concept map: " + (o == null ? null : o.getClass().getName()));
      return (ConceptMap)o;
   }

   private static ConceptMap read(URL url) throws GenericXcp
   {
      if (url == null)
         throw new InvalidParameterXcp("url = null");
      // The stream is closed whether reading succeeds or fails.
      try (InputStream in = url.openStream())
      {
         return asConceptMap(new SerializingObjectDefroster(in).loadObject());
      }
      catch (GenericXcp xcp)
      {
         // GenericXcp, InvalidParameterXcp included, passes through as it is; other failures are
         // wrapped with the URL.
         throw xcp;
      }
      catch (Exception xcp)
      {
         throw new GenericXcp(xcp, "cannot read the map at " + url);
      }
   }

   private static ConceptMap read(ResourceReader rr) throws GenericXcp
   {
      if (rr == null)
         throw new InvalidParameterXcp("ResourceReader = null");
      try
      {
         ConceptMap cm = asConceptMap(rr.readResource());
         // The reader's info is attached only when the map carries none of its own.
         if (cm.getResourceInfoRef() == null && rr.getResourceInfo() != null)
            cm.setResourceInfoRef(rr.getResourceInfo());
         // The modules that keep parts of their own in the map's file (presentations, recordings,
         // annotations, discussion threads, ...) read them before the window opens: each part
         // reader the resource manager put in the reader gets the map and the parts' readers, as
         // the resource manager hands each part writer the map on saving.
         Hashtable parts = rr.getSecondaryResourceReaders();
         // The infos are used only when they are a Vector; each entry must be a PartReaderInfo.
         Object infos = rr.get("part.Reader.Infos");
         if (parts != null && infos instanceof java.util.Vector)
            for (Object info : (java.util.Vector)infos)
            {
               // A failing part, a bad entry included, is logged and skipped: the other parts
               // still read and the map still opens.
               try
               {
                  ((nlk.base.PartReaderInfo)info).getPartReader().readData(cm, parts);
               }
               catch (Throwable t)
               {
                  t.printStackTrace();
               }
            }
         return cm;
      }
      catch (GenericXcp xcp)
      {
         throw xcp;
      }
      catch (Exception xcp)
      {
         throw new GenericXcp(xcp, "cannot read the map");
      }
   }

   // ------------------------------------------------------------------ ResourceViewer

   public JComponent getComponentWithDisplayedResource(URL url, MIMEType mt, ProgressReporter progressListener,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp
   {
      // The MIME type, view hint and view objects are not used by these component forms.
      return newCMapComponent(getGraphicalConceptMap(read(url)));
   }

   public JComponent getComponentWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp
   {
      return newCMapComponent(getGraphicalConceptMap(read(url)));
   }

   public JComponent getComponentWithDisplayedResource(Resource resource, MIMEType mt, ProgressReporter progressReporter,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp
   {
      return newCMapComponent(getGraphicalConceptMap(asConceptMap(resource)));
   }

   public JComponent getComponentWithDisplayedResource(Resource resource, ResourceInfo resInfo,
                                                       ProgressReporter progressReporter, String viewHint,
                                                       Hashtable viewObjects) throws GenericXcp
   {
      return newCMapComponent(getGraphicalConceptMap(asConceptMap(resource)));
   }

   public JComponent getComponentWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter,
                                                       String viewHint, Hashtable viewObjects) throws GenericXcp
   {
      return newCMapComponent(getGraphicalConceptMap(read(resReader)));
   }

   public ResourceWnd getWindowWithDisplayedResource(URL url, ResourceInfo resInfo, ProgressReporter progressReporter,
                                                     String viewHint, Hashtable viewObjects) throws GenericXcp
   {
      // Checked before reading: null means the load was aborted and no window is opened.
      if (progressReporter != null && progressReporter.checkAbort())
         return null;
      return window(read(url), resInfo);
   }

   public ResourceWnd getWindowWithDisplayedResource(Resource resource, ResourceInfo resInfo,
                                                     ProgressReporter progressReporter, String viewHint,
                                                     Hashtable viewObjects) throws GenericXcp
   {
      if (progressReporter != null && progressReporter.checkAbort())
         return null;
      return window(asConceptMap(resource), resInfo);
   }

   public ResourceWnd getWindowWithDisplayedResource(ResourceReader resReader, ProgressReporter progressReporter,
                                                     String viewHint, Hashtable viewObjects) throws GenericXcp
   {
      if (progressReporter != null && progressReporter.checkAbort())
         return null;
      ConceptMap cm = read(resReader);
      // a map read from a place has been saved there (new and imported maps carry SAVED_ONCE 0):
      // the modules that wait for a saved map (the suggestions panel) take it as such
      cm.getResourceInfoRef().putTrans("SAVED_ONCE", 1);
      return window(cm, resReader.getResourceInfo());
   }

   private ResourceWnd window(ConceptMap cm, ResourceInfo ri) throws GenericXcp
   {
      try
      {
         CMapWnd wnd = showInWindow(cm, ri);
         // Called once the window is open; lockWhileOpen returns at once and asks for the lock on
         // its own thread.
         lockWhileOpen(wnd, cm.getResourceInfoRef());
         return wnd;
      }
      catch (GenericXcp xcp)
      {
         throw xcp;
      }
      catch (Exception xcp)
      {
         throw new GenericXcp(xcp, "cannot open a map window");
      }
   }

   // ------------------------------------------------------------------ locks

   /**
    * A map opened from a place is locked for this session while its window is open, through the
    * resource lock module (LockResourceEvt, asked for without holding up the window): whoever
    * else asks for the lock learns the map is being edited, and the collaboration module may
    * offer to share it. The token is kept in the map's resource info under CMVM_LOCK_TOKEN.
    * Without a lock module, or with the lock held elsewhere, the map simply stays unlocked.
    */
   protected void lockWhileOpen(final CMapWnd wnd, final ResourceInfo ri)
   {
      // Maps with no server, folder or resource id (not opened from a place) are never locked.
      if (wnd == null || ri == null || ri.getCachedServerId() == null || ri.getCachedProjectId() == null
          || ri.getResourceId() == null)
         return;
      // This array stands for this opening of the window: the lock thread compares it by identity,
      // and ids[3] is where the token is cleared.
      final Object[] ids = { ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), ri };
      // Recorded before the thread starts, so a close that comes first removes it and the thread
      // then sees the mismatch.
      _locks.put(wnd, ids);
      Thread t = new Thread("CMapViewerMod lock") {
         public void run()
         {
            LockResourceRepEvt rep = null;
            try
            {
               EventSynchronizer es = new EventSynchronizer(_core, CMapViewerMod.this,
                  new LockResourceEvt(CMapViewerMod.this, (ObjectId)ids[0], (ObjectId)ids[1], (ObjectId)ids[2],
                                      "ANY_LOCK", null, null),
                  new LockResourceRepEvt(), -1, 1);
               es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
               rep = (LockResourceRepEvt)es.getReplyEvent();
            }
            catch (Exception xcp)
            {
               // no lock module loaded
               System.out.println("CMapViewerMod: map not locked: " + xcp.getMessage());
            }
            if (rep == null || rep._exception != null)
            {
               // Without a lock the entry goes, so closing the window sends no unlock.
               _locks.remove(wnd);
               return;
            }
            boolean open;
            // Same monitor as hndlWndClosed's remove and clear, so a token is never stored for a
            // window already closed.
            synchronized (_locks)
            {
               // Identity: only this opening's own entry counts, not just some entry for the
               // window.
               open = _locks.get(wnd) == ids;
               if (open)
                  ri.putTrans("CMVM_LOCK_TOKEN", rep._lockToken);
            }
            if (!open)
               unlock(ids); // the window closed meanwhile
         }
      };
      // Daemon, so a lock request still waiting does not keep the program from exiting.
      t.setDaemon(true);
      t.start();
   }

   /** A map window closed gives up the lock its map was opened with. */
   public void hndlWndClosed(core.event.WndClosedEvt evt)
   {
      Object[] ids;
      synchronized (_locks)
      {
         // Keyed by the closed window; windows with no lock entry (not opened from a place, or the
         // lock refused) send nothing.
         ids = (Object[])_locks.remove(evt._coreWnd);
         if (ids != null)
            ((ResourceInfo)ids[3]).removeTrans("CMVM_LOCK_TOKEN");
      }
      if (ids != null)
         unlock(ids);
   }

   private void unlock(Object[] ids)
   {
      try
      {
         _core.postModuleEvt(new UnlockResourceEvt(this, (ObjectId)ids[0], (ObjectId)ids[1], (ObjectId)ids[2], null));
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
   }

   /** The maps opened from a place, by window: server, folder and resource ids, and the ResourceInfo. */
   protected final Hashtable _locks = new Hashtable();
   protected static I18N _i18n = new I18N("nlk.cmap.encodings.CMapViewerMod");
   protected static CMapViewerMod _instance = null;
   protected Core _core;
}
