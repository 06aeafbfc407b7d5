/*
 * Adds an item to map windows whose handler, run asynchronously off the Swing thread, copies the
 * selection of the focused map into a newly made map. The handler posts a copy event for the
 * source, builds the target with newCMap, then posts a paste event into the target, in that order.
 * initialize stores the module in a static field that getRefactorMod returns and finalCleanup
 * clears, so other modules reach newCMap through it; before initialize runs, getRefactorMod
 * returns null.
 */
package nlk.refactor;

import core.base.Core;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.util.I18N;

import java.util.Enumeration;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.base.StyleSheet;
import nlk.cmap.CMapViewerMod;
import nlk.event.cmap.CMapCopySelectedEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapRegisterListenersEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.CMapCreationHelper;

/**
 * Refactoring maps: Edit/Copy to New Cmap copies the selection of the map in focus into a new
 * map (named after the original) and opens it. newCMap makes such an empty map for other modules
 * too (the map reducer fills one per map it reduces).
 */
public class RefactorMod implements core.base.Module
{
   /**
    * This one path both adds the menu item and registers its handler, so the two calls must keep
    * using the same constant.
    */
   public static final String MENU_COPY_TO_NEW = "Edit/Copy to New Cmap";

   public RefactorMod()
   {
   }

   /** The loaded refactoring module, or null. */
   public static RefactorMod getRefactorMod()
   {
      return _instance;
   }

   public void initialize(Core core) throws Exception
   {
      _core = core;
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
      _core.addWndMenuItem(this, "CMapWnd", MENU_COPY_TO_NEW, new MenuItemParams(_i18n.getString("CopyToNewMenu"), 6000));
   }

   public void addEvtHandlers() throws Exception
   {
      // The handler is named by a string, so renaming handleCopyToNewCMap or changing its
      // parameter type breaks the link without a compile error.
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_COPY_TO_NEW, new MenuItemChosenEvt(), this,
                                      "handleCopyToNewCMap", Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
   }

   public void initCompleted()
   {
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
      // Clears the static field only when it still points at this module, so cleanup of an older
      // module leaves a newer one reachable.
      if (_instance == this)
         _instance = null;
   }

   /** Copies the selection of the map in focus into a new map and opens it. */
   public void handleCopyToNewCMap(MenuItemChosenEvt evt) throws Exception
   {
      // Menu events from windows that cannot give a focused map are ignored.
      if (!(evt.menuContainer instanceof CMapComponentWndInterface))
         return;
      CMapComponent src = ((CMapComponentWndInterface)evt.menuContainer).getCMapComponentInFocus();
      // With no map in focus or nothing selected, no copy is posted and no empty map is made.
      if (src == null || !src.getSelectedGraphicalEntitys().hasMoreElements())
         return;
      CMapCopySelectedEvt copy = new CMapCopySelectedEvt(this);
      copy._cmapComp = src;
      // The copy is posted before the target map exists; the paste posted afterwards reads what
      // this copy put on the clipboard.
      _core.postModuleEvt(copy);
      ResourceInfo ri = src.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
      CMapComponent dst = newCMap(new MIMEType("x-cmap", "x-storable"), ri, true);
      CMapPasteFromClipboardEvt paste = new CMapPasteFromClipboardEvt(this);
      paste._cmapComp = dst;
      _core.postModuleEvt(paste);
   }

   /**
    * A new, empty map with the default style, whose resource (of type mt) is named after
    * template (or untitled), shown in a window when show is set.
    */
   public CMapComponent newCMap(MIMEType mt, ResourceInfo template, boolean show)
   {
      try
      {
         ConceptMap cm = new ConceptMap();
         GraphicalConceptMap gcm = new GraphicalConceptMap(cm);
         StyleSheet def = CMapCreationHelper.getDefaultStyleSheet();
         StyleSheet ss = new StyleSheet();
         // The new map gets its own StyleSheet filled from the default's entries, skipping keys
         // whose value is null.
         for (Enumeration en = def.getAllKeys(); en.hasMoreElements(); )
         {
            String key = (String)en.nextElement();
            if (def.get(key) != null)
               ss.put(key, def.get(key));
         }
         gcm.setStyleSheet(ss);
         gcm.setCanvasWidth(500);
         gcm.setCanvasHeight(500);
         // For a source named Trees the name is the copyOf message with Trees as its argument;
         // without a template it is the untitled message.
         String name = (template == null) ? _i18n.getString("untitled")
            : _i18n.getString("copyOf", new Object[] { template.getResourceName() });
         String owner = (template == null) ? "" : String.valueOf(template.getResourceOwner());
         String creator = (template == null) ? "" : String.valueOf(template.getResourceCreator());
         ResourceInfo ri = new ResourceInfo(cm, name, (template == null) ? " " : String.valueOf(template.getResourceDescription()),
                                            owner, creator, mt);
         // The copy carries over the cached server and project ids of the source, each only when
         // set.
         if (template != null)
         {
            if (template.getCachedServerId() != null)
               ri.cacheServerId(template.getCachedServerId());
            if (template.getCachedProjectId() != null)
               ri.cacheProjectId(template.getCachedProjectId());
         }
         cm.setResourceInfoRef(ri);
         CMapViewerMod viewer = CMapViewerMod.getDefaultModule();
         // Three routes: shown in a viewer window, built by the viewer without a window, or, with
         // no viewer loaded, built here with its listeners registered through a posted event.
         if (show && viewer != null)
            return viewer.showInWindow(cm, ri).getCMapComponentInFocus();
         if (viewer != null)
            return viewer.newCMapComponent(gcm);
         CMapComponent cmc = new CMapComponent(gcm);
         CMapRegisterListenersEvt rle = new CMapRegisterListenersEvt(this);
         rle._cmapComp = cmc;
         _core.postModuleEvt(rle);
         return cmc;
      }
      catch (Exception xcp)
      {
         // Any failure is rethrown unchecked, so callers such as the menu handler need not declare
         // it.
         throw new IllegalStateException("The new map could not be made", xcp);
      }
   }

   protected static I18N _i18n = new I18N("nlk.refactor.encodings.RefactorMod");
   protected static RefactorMod _instance = null;
   protected Core _core;
}
