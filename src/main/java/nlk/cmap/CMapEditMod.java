package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.event.MenuItemChosenEvt;
import core.event.WndOpenedEvt;
import core.util.I18N;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComboBox;

import nlk.base.Concept;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapMouseClickedBackgroundEvt;
import nlk.event.cmap.CMapMouseClickedConceptEvt;
import nlk.event.cmap.CMapMouseClickedLinkingPhraseEvt;
import nlk.event.cmap.CMapMouseDraggedConceptEvt;
import nlk.event.cmap.CMapMouseDraggedLinkingPhraseEvt;
import nlk.event.cmap.CMapModifySelectedRelativeLocationEvt;
import nlk.event.cmap.CMapStartTextEditNodeEvt;
import nlk.event.cmap.CMapMousePressedBackgroundEvt;
import nlk.event.cmap.CMapMousePressedConceptEvt;
import nlk.event.cmap.CMapMousePressedLinkingPhraseEvt;
import nlk.event.cmap.CMapMouseEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.cmap.CMapStopTextEditNodeEvt;
import nlk.event.profile.AddProfilePanelEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;

/**
 * The map editing module. It makes new maps (File/New Cmap, in map windows and in the Views
 * window), turns a double click on the empty canvas into a new concept, selects what the user
 * presses on (shift adds to the selection; a press on the background clears it), puts the zoom
 * box in the tool bar of every map window, and adds the editing page to the preferences. The
 * changes themselves are events handled by the map renderer (CMapRenderMod).
 */
public class CMapEditMod implements core.base.Module
{
   public static final String MENU_NEW_CMAP = "File/New Cmap";

   /** Drag-and-drop flavour of a Vector of ResourceInfos (search results dropped on a map, ...). */
   public static final DataFlavor RESOURCEINFO_LIST_FLAVOR = new DataFlavor(Vector.class, "ResourceInfoList");

   /** The zoom percentages offered in a map window's tool bar. */
   public static final int[] ZOOM_PERCENTS = { 25, 50, 75, 100, 125, 150, 200, 300 };

   /**
    * The zoom box of a map window's tool bar (group "ZOOM"): choosing or typing a percentage sets
    * the scale of the map in focus.
    */
   public static class ZoomComboBox extends JComboBox
   {
      public ZoomComboBox(CMapWnd wnd)
      {
         super();
         _wnd = wnd;
         for (int i = 0; i < ZOOM_PERCENTS.length; i++)
            addItem(ZOOM_PERCENTS[i] + "%");
         setEditable(true);
         setSelectedItem("100%");
         addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               if (_updating)
                  return;
               Integer pct = parsePercent(getSelectedItem());
               CMapComponent cmc = _wnd.getCMapComponentInFocus();
               if (pct == null || pct.intValue() <= 0)
               {
                  if (cmc != null)
                     setZoomPercent(Math.round((float)(cmc.getScaleFactor() * 100)));
                  return;
               }
               if (cmc != null)
                  cmc.setScaleFactor(pct.intValue() / 100.0);
            }
         });
      }

      /** Shows pct without changing the map's scale. */
      public void setZoomPercent(Integer pct)
      {
         _updating = true;
         try
         {
            setSelectedItem(pct + "%");
         }
         finally
         {
            _updating = false;
         }
      }

      /** "150%", "150" give 150; anything else null. */
      static Integer parsePercent(Object item)
      {
         if (item == null)
            return null;
         String s = item.toString().trim();
         if (s.endsWith("%"))
            s = s.substring(0, s.length() - 1).trim();
         try
         {
            return Integer.valueOf(s);
         }
         catch (NumberFormatException xcp)
         {
            return null;
         }
      }

      protected CMapWnd _wnd;
      protected boolean _updating = false;
   }

   public CMapEditMod()
   {
   }

   /**
    * A new concept labelled text at pt of cmc's map (not yet added: post a CMapAddConceptEvt
    * with it), styled by the map's default style.
    */
   public static GraphicalConcept createGraphicalConcept(CMapComponent cmc, String text, Point pt, ObjectId actionId)
   {
      Concept c = new Concept(new ObjectId());
      c.setLabel(text == null ? "" : text);
      GraphicalConcept gc = new GraphicalConcept(new ObjectId("ge:" + c.getId().toString()));
      gc.setConceptRef(c);
      try
      {
         if (pt != null)
         {
            gc.setX(Math.max(0, pt.x));
            gc.setY(Math.max(0, pt.y));
         }
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
      return gc;
   }

   // ------------------------------------------------------------------ Module

   public void initialize(Core core) throws Exception
   {
      _core = core;
      _i18N = new I18N("nlk.cmap.encodings.CMapEditMod");
   }

   public String getName()
   {
      return _i18N.getString("Module_Name");
   }

   public String getVersion()
   {
      return "1.0";
   }

   public String getDescription()
   {
      return _i18N.getString("Module_Description");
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
      MenuItemParams mip = new MenuItemParams(_i18N.getString("NewCmapMenu"), 100);
      _core.addWndMenuItem(this, "CMapWnd", MENU_NEW_CMAP, mip);
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_NEW_CMAP, mip);
   }

   public void addEvtHandlers() throws Exception
   {
      int async = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
      int sync = Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_NEW_CMAP, new MenuItemChosenEvt(), this, "handleNewCMap", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_NEW_CMAP, new MenuItemChosenEvt(), this,
                                      "handleNewCMap", async);
      _core.registerForModuleEvt(this, new CMapMouseClickedBackgroundEvt(), this, "hndlClickedBackground", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedBackgroundEvt(), this, "hndlPressedBackground", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedConceptEvt(), this, "hndlPressedNode", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedLinkingPhraseEvt(), this, "hndlPressedNode", sync);
      _core.registerForModuleEvt(this, new CMapMouseDraggedConceptEvt(), this, "hndlDraggedNode", sync);
      _core.registerForModuleEvt(this, new CMapMouseDraggedLinkingPhraseEvt(), this, "hndlDraggedNode", sync);
      _core.registerForModuleEvt(this, new CMapMouseClickedConceptEvt(), this, "hndlClickedNode", sync);
      _core.registerForModuleEvt(this, new CMapMouseClickedLinkingPhraseEvt(), this, "hndlClickedNode", sync);
      _core.registerForWndEvt(this, "CMapWnd", new WndOpenedEvt(), this, "hndlCMapWndOpened",
                              Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD);
   }

   /** Adds the editing page to the preferences. */
   public void initCompleted()
   {
      try
      {
         _core.postModuleEvt(new AddProfilePanelEvt(this, new CMapEditPreferencesPanel(this),
                                                    _i18N.getString("EditingProfileTab"), 0));
      }
      catch (Exception xcp)
      {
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
   }

   // ------------------------------------------------------------------ new maps

   public void handleNewCMap(MenuItemChosenEvt evt)
   {
      newCMap();
   }

   /** Makes a new untitled map (with the default style) and opens it. */
   public void newCMap()
   {
      CMapCreationHelper.createAndShowNewCMap(this, _core, null, null);
   }

   // ------------------------------------------------------------------ editing with the mouse

   /** A double click on the empty canvas adds a concept there, as one action. */
   public void hndlClickedBackground(CMapMouseClickedBackgroundEvt evt)
   {
      MouseEvent me = evt._mevt;
      CMapComponent cmc = evt._cmapComp;
      if (me == null || cmc == null || me.getClickCount() != 2 || cmc.getEditMode() == 1)
         return;
      Point pt = cmc.ComponentToMap(me.getPoint());
      addConcept(cmc, _i18N.getString("Default_New_Concept_Text"), pt);
   }

   /** Adds a concept labelled text at pt (map coordinates) of cmc's map; returns it. */
   public GraphicalConcept addConcept(CMapComponent cmc, String text, Point pt)
   {
      ObjectId actionId = new ObjectId();
      GraphicalConcept gc = createGraphicalConcept(cmc, text, pt, actionId);
      CMapAddConceptEvt add = new CMapAddConceptEvt(this);
      add._actionId = actionId;
      add._cmapComp = cmc;
      add._ge = gc;
      try
      {
         _core.postModuleEvt(add);
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
         return null;
      }
      return gc;
   }

   /** A press on the background (without shift) clears the selection. */
   public void hndlPressedBackground(CMapMousePressedBackgroundEvt evt)
   {
      if (evt._cmapComp == null)
         return;
      if (evt._cmapComp.isInTextEditMode())
      {
         CMapStopTextEditNodeEvt stop = new CMapStopTextEditNodeEvt(this);
         stop._cmapComp = evt._cmapComp;
         post(stop);
      }
      if (evt._mevt != null && (evt._mevt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0)
         return;
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(this);
      des._cmapComp = evt._cmapComp;
      post(des);
   }

   /** A press on a concept or linking phrase selects it (added to the selection with shift). */
   public void hndlPressedNode(CMapMouseEvt evt)
   {
      GraphicalEntity ge = evt._ge;
      if (ge == null || evt._cmapComp == null)
         return;
      boolean shift = evt._mevt != null && (evt._mevt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
      if (!shift && !isSelected(evt._cmapComp, ge))
      {
         CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(this);
         des._cmapComp = evt._cmapComp;
         post(des);
      }
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(this);
      sel._cmapComp = evt._cmapComp;
      sel._ge = ge;
      post(sel);
      // a drag starting here moves the selection, as one action
      _dragLast = (evt._mevt == null) ? null : evt._cmapComp.ComponentToMap(evt._mevt.getPoint());
      _dragActionId = new ObjectId();
   }

   /** Dragging a concept or linking phrase moves the selected entities along. */
   public void hndlDraggedNode(CMapMouseEvt evt)
   {
      if (evt._cmapComp == null || evt._mevt == null || _dragLast == null || evt._cmapComp.isInTextEditMode())
         return;
      Point pt = evt._cmapComp.ComponentToMap(evt._mevt.getPoint());
      int dx = pt.x - _dragLast.x, dy = pt.y - _dragLast.y;
      if (dx == 0 && dy == 0)
         return;
      CMapModifySelectedRelativeLocationEvt move = new CMapModifySelectedRelativeLocationEvt(this);
      move._cmapComp = evt._cmapComp;
      move._ge = evt._ge;
      move._x = dx;
      move._y = dy;
      move._actionId = _dragActionId;
      post(move);
      _dragLast = pt;
   }

   /** A double click on a concept or linking phrase edits its text. */
   public void hndlClickedNode(CMapMouseEvt evt)
   {
      if (evt._cmapComp == null || evt._ge == null || evt._mevt == null || evt._mevt.getClickCount() != 2)
         return;
      CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt(this);
      edit._cmapComp = evt._cmapComp;
      edit._ge = evt._ge;
      post(edit);
   }

   private static boolean isSelected(CMapComponent cmc, GraphicalEntity ge)
   {
      java.util.Enumeration en = cmc.getSelectedGraphicalEntitys();
      while (en != null && en.hasMoreElements())
         if (en.nextElement() == ge)
            return true;
      return false;
   }

   private void post(core.event.ModuleEvt evt)
   {
      try
      {
         _core.postModuleEvt(evt);
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
      }
   }

   // ------------------------------------------------------------------ windows, printing

   /** Puts the zoom box in the tool bar of a new map window. */
   public void hndlCMapWndOpened(WndOpenedEvt evt)
   {
      if (!(evt._coreWnd instanceof CMapWnd))
         return;
      CMapWnd wnd = (CMapWnd)evt._coreWnd;
      java.util.Enumeration en = wnd.getToolBarItems();
      while (en.hasMoreElements())
         if (((CoreWnd.ToolbarCompInfo)en.nextElement()).comp instanceof ZoomComboBox)
            return;
      ZoomComboBox zoom = new ZoomComboBox(wnd);
      zoom.setMaximumSize(zoom.getPreferredSize());
      wnd.addToolBarItem(zoom, 9000, 0, 0, "ZOOM");
   }

   /** Ends text editing in cmc so what is printed is what the user typed; true when printing may go on. */
   public boolean readyForPrinting(CMapComponent cmc)
   {
      if (cmc != null && cmc.isInTextEditMode())
      {
         CMapStopTextEditNodeEvt stop = new CMapStopTextEditNodeEvt(this);
         stop._cmapComp = cmc;
         post(stop);
      }
      return true;
   }

   public Core _core;
   public I18N _i18N;
   /** Where the last drag step ended (map coordinates), and the action the drag belongs to. */
   protected Point _dragLast = null;
   protected ObjectId _dragActionId = null;
}
