package nlk.savestyle;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.util.I18N;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.StyleSheet;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.util.CMapComponent;

/**
 * Saved styles: a palette (Format/Saved Styles) listing favourite style sheet resources. Choosing
 * a favourite loads its style sheet (once; loaded sheets are kept in _ssContainer by the ids of
 * their resource) and applies it to the selected entities of the map in focus. The palette's
 * second list shows the saved styles the selected entities carry; those can be added to the
 * favourites or dragged elsewhere.
 */
public class SaveStyleMod implements core.base.Module
{
   /**
    * addMenus and addEvtHandlers must use this same path for the menu item to reach
    * handleAddActionFired.
    */
   public static final String MENU_SAVED_STYLES = "Format/Saved Styles";

   /** The module's strings. */
   public static I18N _i18n = new I18N("nlk.savestyle.encodings.SaveStyleMod");

   public SaveStyleMod()
   {
   }

   // ------------------------------------------------------------------ Module

   public void initialize(Core core) throws Exception
   {
      // All later calls use the core, so they assume initialize ran first.
      _core = core;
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
      // Offered only in CMapWnd windows.
      _core.addWndMenuItem(this, "CMapWnd", MENU_SAVED_STYLES, new MenuItemParams(_i18n.getString("SavedStylesMenu"), 510));
   }

   public void addEvtHandlers() throws Exception
   {
      // Runs later on the Swing thread, where it builds and shows the palette window.
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_SAVED_STYLES, new MenuItemChosenEvt(), this,
                                      "handleAddActionFired", Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD);
      // Activation and selection handlers run at once on the posting thread; they only update the
      // current map and the palette's Selected list.
      _core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this, "handleWndActivated",
                              Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      _core.registerForModuleEvt(this, new CMapEntitySelectionEvt(), this, "handleSelectionChanged",
                                 Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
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
      // Only hidden here; finalCleanup disposes it.
      if (_ssWnd != null)
         _ssWnd.setVisible(false);
   }

   public void finalCleanup()
   {
      if (_ssWnd != null)
         _ssWnd.dispose();
      // Cleared so a later menu choice builds a new palette.
      _ssWnd = null;
   }

   // ------------------------------------------------------------------ handlers

   public void handleWndActivated(WndActivatedEvt evt)
   {
      // Activations of other window kinds are ignored, so the last map window stays current.
      if (evt._coreWnd instanceof CMapWnd)
      {
         _coreWnd = evt._coreWnd;
         _currentCMap = ((CMapWnd)evt._coreWnd).getCMapComponentInFocus();
         refreshSelected();
      }
   }

   public void handleSelectionChanged(CMapEntitySelectionEvt evt)
   {
      // A selection event without a map component leaves the current map unchanged.
      if (evt._cmapComp != null)
      {
         _currentCMap = evt._cmapComp;
         refreshSelected();
      }
   }

   /**
    * From the menu: shows the Saved Styles palette. From the palette's Add button (evt null):
    * adds the saved styles chosen in its Selected list (all of them when none is chosen) to the
    * favourites.
    */
   public void handleAddActionFired(MenuItemChosenEvt evt)
   {
      // A menu choice shows the palette; a null event comes from the palette's Add button.
      if (evt != null)
      {
         // When the menu container is not a CMapWnd, the previous window and map stay current.
         if (evt.menuContainer instanceof CMapWnd)
         {
            _coreWnd = (CoreWnd)evt.menuContainer;
            _currentCMap = ((CMapWnd)evt.menuContainer).getCMapComponentInFocus();
         }
         // Built once from the favourites present now; later favourites reach it through
         // UpdateList in addResourceInfo.
         if (_ssWnd == null)
         {
            Vector names = new Vector();
            for (int i = 0; i < _resourceInfo.size(); i++)
               names.addElement(((ResourceInfo)_resourceInfo.elementAt(i)).getResourceName());
            _ssWnd = new SaveStyleWnd(this, names, _coreWnd, _core);
            _ssWnd.pack();
         }
         refreshSelected();
         _ssWnd.setVisible(true);
         return;
      }
      // The Add button path does nothing before the palette exists.
      if (_ssWnd == null)
         return;
      String[] names = _ssWnd.getNamesFrom2List();
      int idx = _ssWnd.getSelectedIndexStyle();
      // A chosen entry narrows the list to that one name; -1 or an out-of-range index keeps all
      // names. For example, names {"A","B"} with idx 1 gives {"B"}.
      if (idx >= 0 && idx < names.length)
         names = new String[] { names[idx] };
      // Which 1 looks the names up among the styles the selection carries.
      Vector ris = dropFromCurrentList(names, 1);
      for (int i = 0; i < ris.size(); i++)
      {
         ResourceInfo ri = (ResourceInfo)ris.elementAt(i);
         // Names already on the palette list are skipped, and addResourceInfo also skips a
         // resource already held.
         if (!_ssWnd.isOnList(ri.getResourceName(), -1))
            addResourceInfo(ri);
      }
   }

   // ------------------------------------------------------------------ favourites

   /** Adds a style sheet resource to the favourites (and to the palette's list). */
   public void addResourceInfo(ResourceInfo ri)
   {
      // A match by identity or by equal resource id counts as already held. A favourite with a
      // null id matches only itself.
      for (int i = 0; i < _resourceInfo.size(); i++)
         if (sameResource((ResourceInfo)_resourceInfo.elementAt(i), ri))
            return;
      _resourceInfo.addElement(ri);
      if (_ssWnd != null)
         _ssWnd.UpdateList(ri.getResourceName());
   }

   /** The favourite at index, or null. */
   public ResourceInfo getResourceInfo(int index)
   {
      if (index < 0 || index >= _resourceInfo.size())
         return null;
      return (ResourceInfo)_resourceInfo.elementAt(index);
   }

   /**
    * The resource infos of the saved styles named in names, from the styles the selection carries
    * (which 1) or from the favourites (which 0).
    */
   public Vector dropFromCurrentList(String[] names, int which)
   {
      // Any value of which other than 1 reads the favourites.
      Vector from = (which == 1) ? selectedStyleResources() : _resourceInfo;
      Vector result = new Vector();
      // Null names gives an empty result. The result follows the order of names, and each resource
      // info appears at most once even if named twice.
      for (int n = 0; names != null && n < names.length; n++)
      {
         for (int i = 0; i < from.size(); i++)
         {
            ResourceInfo ri = (ResourceInfo)from.elementAt(i);
            if (names[n] != null && names[n].equals(ri.getResourceName()) && !result.contains(ri))
               result.addElement(ri);
         }
      }
      return result;
   }

   /** The names of the saved styles the selected entities carry. */
   public Vector getStyleSelectedObjects()
   {
      Vector ris = selectedStyleResources();
      Vector names = new Vector();
      for (int i = 0; i < ris.size(); i++)
      {
         String name = ((ResourceInfo)ris.elementAt(i)).getResourceName();
         if (name != null && !names.contains(name))
            names.addElement(name);
      }
      return names;
   }

   private Vector selectedStyleResources()
   {
      Vector v = new Vector();
      if (_currentCMap == null)
         return v;
      Enumeration en = _currentCMap.getSelectedGraphicalEntitys();
      while (en != null && en.hasMoreElements())
      {
         GraphicalEntity ge = (GraphicalEntity)en.nextElement();
         // Parents are walked too, so inherited saved styles count. Sheets without a ResourceInfo
         // are skipped.
         for (StyleSheet ss = ge.getStyleSheet(); ss != null; ss = ss.getParent())
         {
            ResourceInfo ri = ss.getResourceInfoRef();
            if (ri != null && !v.contains(ri))
               v.addElement(ri);
         }
      }
      return v;
   }

   private void refreshSelected()
   {
      if (_ssWnd != null)
         _ssWnd.updateObjects(getStyleSelectedObjects());
   }

   // ------------------------------------------------------------------ applying

   /** Whether the next loaded style is to be applied at once (a style dropped on the map). */
   public void setApplyStyle(boolean apply)
   {
      _applyStyle = apply;
   }

   /**
    * Applies the favourite chosen in the palette to the selection: from _ssContainer when it was
    * loaded before, otherwise by loading it first (on a thread of its own).
    */
   public void applyStyle()
   {
      if (_ssWnd == null)
         return;
      // The palette's list is built from _resourceInfo and appended in step with it, so its index
      // addresses the same favourite.
      ResourceInfo ri = getResourceInfo(_ssWnd.getSelectedIndex());
      if (ri == null)
         return;
      // A sheet loaded before is applied at once without loading again.
      StyleSheet ss = (StyleSheet)_ssContainer.get(keyOf(ri));
      if (ss != null)
      {
         _ssBuffer = ss;
         setSelectedEntitiesAttribute(false);
         return;
      }
      // Not loaded yet, so it is loaded on a thread of its own and applied once that load
      // completes.
      new LoadResource(_core, ri, this, _ssWnd, false).start();
   }

   /**
    * Applies the style sheet in _ssBuffer to the selected entities of the map in focus, as one
    * action. A style that arrived by drag and drop is applied only when setApplyStyle(true) was
    * called for it.
    */
   public void setSelectedEntitiesAttribute(boolean fromDragDrop)
   {
      // A dropped style is applied only when it was flagged with setApplyStyle(true).
      if (fromDragDrop && !_applyStyle)
         return;
      // Any call uses up the flag, whether or not a style is then applied.
      _applyStyle = false;
      if (_ssBuffer == null || _currentCMap == null)
         return;
      // Every event carries the same action id, so the changes to all entities form one action.
      ObjectId actionId = new ObjectId();
      Enumeration en = _currentCMap.getSelectedGraphicalEntitys();
      while (en != null && en.hasMoreElements())
      {
         CMapAddStylesEvt evt = new CMapAddStylesEvt(this);
         evt._actionId = actionId;
         evt._cmapComp = _currentCMap;
         evt._ge = (GraphicalEntity)en.nextElement();
         evt._styles = _ssBuffer;
         // A failed post is printed, and the remaining entities are still sent theirs.
         try
         {
            _core.postModuleEvt(evt);
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
      // Refreshes the palette's Selected list with the styles the entities now carry.
      refreshSelected();
   }

   static String keyOf(ResourceInfo ri)
   {
      // Joins the server, project and resource ids as text; a null part becomes "null".
      return String.valueOf(ri.getCachedServerId()) + String.valueOf(ri.getCachedProjectId())
         + String.valueOf(ri.getResourceId());
   }

   private static boolean sameResource(ResourceInfo a, ResourceInfo b)
   {
      // Falls back to equal resource ids; with a null id, only the same object matches.
      return a == b || (a.getResourceId() != null && a.getResourceId().equals(b.getResourceId()));
   }

   // ------------------------------------------------------------------ fields

   protected Core _core;
   protected CoreWnd _coreWnd = null;
   protected CMapComponent _currentCMap = null;
   protected SaveStyleWnd _ssWnd = null;
   /**
    * Set by setApplyStyle and cleared by the next setSelectedEntitiesAttribute.
    */
   protected boolean _applyStyle = false;

   /** The style sheet last loaded or chosen. */
   public StyleSheet _ssBuffer = null;
   /** The style sheets loaded so far, by the ids of their resource (server, folder, resource). */
   public Hashtable _ssContainer = new Hashtable();
   /** The favourites: ResourceInfos of style sheet resources. */
   public Vector _resourceInfo = new Vector();
   /** Whether the palette's Add button is offered. */
   public boolean showAddButton = false;
}
