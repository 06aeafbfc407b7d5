package nlk.cmap;

import core.base.Core;
import core.base.CoreWnd;
import core.base.MenuItemParams;
import core.base.MenuSeparatorParams;
import core.event.MenuItemChosenEvt;
import core.event.WndOpenedEvt;
import core.util.I18N;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.SysUtils;

import java.awt.Rectangle;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapAddConnectionEvt;
import nlk.event.cmap.CMapAddResourceGroupEvt;
import nlk.event.cmap.CMapAddResourceLinkEvt;
import nlk.event.cmap.CMapAddResourcesEvt;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.cmap.CMapSaveMapPreEvt;
import nlk.event.cmap.CMapSaveMapEvt;
import nlk.event.cmap.CMapAddStylesEvt;
import nlk.event.cmap.CMapModifyEntityStylesEvt;
import nlk.event.autosave.AutoSaveNowEvt;
import nlk.event.cmap.CMapMapSavedEvt;
import nlk.event.cmap.CMapDraggingConceptEvt;
import nlk.event.cmap.CMapDraggingEntityEvt;
import nlk.event.cmap.CMapDraggingLinkingPhraseEvt;
import nlk.event.cmap.CMapDraggingVectorOfEntitiesEvt;
import nlk.event.cmap.CMapDroppedConceptEvt;
import nlk.event.cmap.CMapDroppedEntityEvt;
import nlk.event.cmap.CMapDroppedLinkingPhraseEvt;
import nlk.event.cmap.CMapDroppedVectorOfEntitiesEvt;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddResourcesRepEvt;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.MIMEType;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.importResource.ImportResourceMod;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;
import nlk.util.resourceChoosers.ResourceIdentity;
import nlk.util.resourceChoosers.ViewEntry;
import nlk.event.cmap.CMapAddLinkingPhraseEvt;
import nlk.event.cmap.CMapCopySelectedEvt;
import nlk.event.cmap.CMapDSChangedEvt;
import nlk.event.cmap.CMapDeleteSelectedEntitiesEvt;
import nlk.event.cmap.CMapEntitySelectionEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapPasteFromClipboardEvt;
import nlk.event.cmap.CMapSelectAllEntitiesEvt;
import nlk.event.cmap.CMapSetMapEditModeEvt;
import nlk.event.cmap.CMapMouseDraggedEvt;
import nlk.event.cmap.CMapDragSelectEvt;
import nlk.event.cmap.CMapStartDragSelectEvt;
import nlk.event.cmap.CMapUpdateDragSelectEvt;
import nlk.event.cmap.CMapStopDragSelectEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtEvt;
import nlk.event.cmap.CMapModifyEntityCtrlPtLocationEvt;
import nlk.event.cmap.CMapModifyConnectionCtrlPtLocationEvt;
import nlk.event.cmap.CMapMousePressedConnectionEvt;
import nlk.event.cmap.CMapMousePressedConnectionCtrlPtEvt;
import nlk.event.cmap.CMapMousePressedMiniBarEvt;
import nlk.event.cmap.CMapMouseReleasedEvt;
import nlk.event.cmap.CMapStartNewConnectionEvt;
import nlk.event.cmap.CMapUpdateNewConnectionEvt;
import nlk.event.cmap.CMapStopNewConnectionEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.SaveCMapDialog;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.event.cmap.CMapAddConceptEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapMouseClickedBackgroundEvt;
import nlk.event.cmap.CMapMouseClickedConceptEvt;
import nlk.event.cmap.CMapMouseClickedLinkingPhraseEvt;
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
import nlk.util.nodeTextHandlers.TextEditHandler;

/**
 * The map editing module. It makes new maps (File/New Cmap, in map windows and in the Views
 * window), turns a double click on the empty canvas into a new concept, selects what the user
 * presses on (shift adds to the selection; a press on the background clears it), connects
 * nodes, saves maps (File/Save, File/Save As), puts the zoom box in the tool bar of every map
 * window, and adds the editing page to the preferences. The changes themselves are events
 * handled by the map renderer (CMapRenderMod).
 * <p>
 * A drag from the empty canvas opens a selection rectangle: what lies inside when the mouse is
 * released is added to the selection. A press on a connection selects it like a node; dragging
 * a control point of what is selected (a connection's end or bend point, a node's resize handle)
 * moves that point, the whole drag as one action.
 * <p>
 * Connecting: a single selected concept or linking phrase shows a connect handle (the mini bar
 * command {@link #MINIBAR_NEW_CONNECTION}) above it. Dragging from the handle draws the new
 * connection; released on another concept it adds a linking phrase half way and connects
 * concept, phrase and concept (or, with the preference not to add linking phrases, the two
 * concepts directly); released on a linking phrase it connects the node to it; released on the
 * empty canvas it adds a concept there, connected the same way.
 * <p>
 * The Edit menu of map windows: Undo, Redo, Cut, Copy, Paste, Delete and Select All. While a
 * node's text is edited they act on that text (its editor keeps the undo steps); otherwise Cut,
 * Copy, Paste, Delete and Select All act on the map's selection through the renderer, which
 * refuses what the map's edit mode does not allow, and Undo and Redo replay the undo events the
 * renderer answered the map window's changes with ({@link #hndlMapChanged}).
 * <p>
 * Resources dragged from the Views window onto a node, a resource group or the canvas become
 * resource links ({@link #hndlAddResources}). Dragging nodes tells the listeners what is dragged
 * and, at the release, the node it was dropped on (a shift drag moves nodes into and out of
 * nested nodes). Before a save, a CMapSaveMapPreEvt; after it, a CMapMapSavedEvt. A
 * CMapSaveMapEvt saves a map as File/Save does ({@link #hndlSaveMap}); the autosave tick saves the
 * open maps changed since they were saved ({@link #hndlAutoSaveNow}). A styles change replayed as a plain
 * CMapModifyEntityStylesEvt is given to the renderer as styles added ({@link #hndlModifyEntityStyles}).
 */
public class CMapEditMod implements core.base.Module
{
   /**
    * The menu paths are also the keys the handlers are registered under in addEvtHandlers.
    */
   public static final String MENU_NEW_CMAP = "File/New Cmap";
   public static final String MENU_SAVE = "File/Save";
   public static final String MENU_SAVE_AS = "File/Save As";
   public static final String MENU_UNDO = "Edit/Undo";
   public static final String MENU_REDO = "Edit/Redo";
   public static final String MENU_CUT = "Edit/Cut";
   public static final String MENU_COPY = "Edit/Copy";
   public static final String MENU_PASTE = "Edit/Paste";
   public static final String MENU_DELETE = "Edit/Delete";
   public static final String MENU_SELECT_ALL = "Edit/Select All";
   /** The Edit menu items, their bundle keys and their accelerator keys (with the menu key; Delete alone). */
   static final String[] EDIT_MENUS = { MENU_UNDO, MENU_REDO, MENU_CUT, MENU_COPY, MENU_PASTE, MENU_DELETE, MENU_SELECT_ALL };
   /**
    * Same length and order as EDIT_MENUS: addMenus and addEvtHandlers pair the three arrays by
    * index.
    */
   static final String[] EDIT_KEYS = { "Edit_Undo", "Edit_Redo", "Edit_Cut", "Edit_Copy", "Edit_Paste", "Edit_Delete", "Edit_SelectAll" };
   static final int[] EDIT_ACCELERATORS = { KeyEvent.VK_Z, KeyEvent.VK_Y, KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V,
                                            KeyEvent.VK_DELETE, KeyEvent.VK_A };
   /** The mini bar command of the connect handle over the selected node. */
   public static final String MINIBAR_NEW_CONNECTION = "NewConnection";
   /** The popups of map windows (the other modules add their items to them), opened by openPopupOnTrigger. */
   public static final String POPUP_CONCEPT = "CMapWndConceptPopup";
   public static final String POPUP_LINKING_PHRASE = "CMapWndLinkingPhrasePopup";
   public static final String POPUP_CONNECTION = "CMapWndConnectionPopup";
   public static final String POPUP_MULTIPLE_ENTITIES = "CMapWndMultipleEntitiesPopup";
   public static final String POPUP_NO_SELECTION_BACKGROUND = "CMapWndNoSelectionBackgroundPopup";
   public static final String POPUP_NO_SELECTION_NO_BACKGROUND = "CMapWndNoSelectionNoBackgroundPopup";
   /**
    * registerPopupTypes registers every entry; a popup type left out of this array is never
    * registered.
    */
   static final String[] POPUPS = { POPUP_CONCEPT, POPUP_LINKING_PHRASE, POPUP_CONNECTION, POPUP_MULTIPLE_ENTITIES,
                                    POPUP_NO_SELECTION_BACKGROUND, POPUP_NO_SELECTION_NO_BACKGROUND };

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
         // The items read "25%" to "300%"; the box is editable, so any other whole percentage may
         // be typed.
         for (int i = 0; i < ZOOM_PERCENTS.length; i++)
            addItem(ZOOM_PERCENTS[i] + "%");
         setEditable(true);
         // Selected before the listener is added, so the initial 100% does not change the map's
         // scale.
         setSelectedItem("100%");
         addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               // A value shown by setZoomPercent must not feed back into the map's scale.
               if (_updating)
                  return;
               Integer pct = parsePercent(getSelectedItem());
               CMapComponent cmc = _wnd.getCMapComponentInFocus();
               // Unreadable text, zero or a negative value resets the box to the map's current
               // scale; example: scale 1.5 shows "150%".
               if (pct == null || pct.intValue() <= 0)
               {
                  if (cmc != null)
                     setZoomPercent(Math.round((float)(cmc.getScaleFactor() * 100)));
                  return;
               }
               // Example: 125 sets scale 1.25; with no map in focus the value stays in the box and
               // nothing is scaled.
               if (cmc != null)
                  cmc.setScaleFactor(pct.intValue() / 100.0);
            }
         });
      }

      /** Shows pct without changing the map's scale. */
      public void setZoomPercent(Integer pct)
      {
         // _updating is set only around setSelectedItem; finally clears it even when a listener
         // throws.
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
         // Examples: " 75 % " gives 75, "abc" gives null.
         if (item == null)
            return null;
         String s = item.toString().trim();
         if (s.endsWith("%"))
            s = s.substring(0, s.length() - 1).trim();
         try
         {
            // Integer.valueOf accepts a sign, so "-5" gives -5 and the listener refuses it; "12.5"
            // gives null.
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
      // The graphical concept's id is the concept's id headed by "ge:"; example: concept id X
      // gives "ge:X".
      Concept c = new Concept(new ObjectId());
      // A null text gives an empty label, never a null one.
      c.setLabel(text == null ? "" : text);
      GraphicalConcept gc = new GraphicalConcept(new ObjectId("ge:" + c.getId().toString()));
      gc.setConceptRef(c);
      try
      {
         // A null point keeps the concept's own position; coordinates are clamped to 0, so (-20,
         // 35) gives (0, 35).
         if (pt != null)
         {
            gc.setX(Math.max(0, pt.x));
            gc.setY(Math.max(0, pt.y));
         }
      }
      catch (Exception xcp)
      {
         // A failed position still returns the concept, at whatever position it had.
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
      for (int i = 0; i < POPUPS.length; i++)
         _core.registerPopupType(POPUPS[i]);
   }

   public void getFromCore() throws Exception
   {
   }

   public void addDSInstances() throws Exception
   {
   }

   public void addMenus() throws Exception
   {
      // The same item params serve the map windows and the Views window.
      MenuItemParams mip = new MenuItemParams(_i18N.getString("NewCmapMenu"), 100);
      _core.addWndMenuItem(this, "CMapWnd", MENU_NEW_CMAP, mip);
      _core.addWndMenuItem(this, "FolderBrowserWnd", MENU_NEW_CMAP, mip);
      // Orders 110 and 111 follow New Cmap (100) in the File menu.
      _core.addWndMenuItem(this, "CMapWnd", MENU_SAVE,
                           new MenuItemParams(_i18N.getString("SaveMenu"), 110, SysUtils.getKeyCode("S"),
                                              SysUtils.getKeyStroke("menu S")));
      _core.addWndMenuItem(this, "CMapWnd", MENU_SAVE_AS,
                           new MenuItemParams(_i18N.getString("SaveAsMenu"), 111, SysUtils.getKeyCode("A")));
      for (int i = 0; i < EDIT_MENUS.length; i++)
      {
         // Delete takes no modifier; the other Edit items take the platform's menu modifier from
         // SysUtils.metaMask.
         int mask = (EDIT_ACCELERATORS[i] == KeyEvent.VK_DELETE) ? 0 : SysUtils.metaMask();
         // Text and order come from the bundle under the item's key plus "_MenuItem_Text" and
         // "_MenuItem_Order"; an order that is not an integer makes Integer.parseInt throw and
         // addMenus fail.
         _core.addWndMenuItem(this, "CMapWnd", EDIT_MENUS[i],
                              new MenuItemParams(_i18N.getString(EDIT_KEYS[i] + "_MenuItem_Text"),
                                                 Integer.parseInt(_i18N.getString(EDIT_KEYS[i] + "_MenuItem_Order")),
                                                 KeyStroke.getKeyStroke(EDIT_ACCELERATORS[i], mask)));
      }
      // The paths "-Undo-" and "-SelectAll-" only name the separators; their places come from the
      // bundle's separator orders.
      _core.addWndMenuItem(this, "CMapWnd", "Edit/-Undo-",
                           new MenuSeparatorParams(Integer.parseInt(_i18N.getString("Edit_1_Separator_Order"))));
      _core.addWndMenuItem(this, "CMapWnd", "Edit/-SelectAll-",
                           new MenuSeparatorParams(Integer.parseInt(_i18N.getString("Edit_2_Separator_Order"))));
   }

   public void addEvtHandlers() throws Exception
   {
      // Asynchronous handlers run later and off the Swing thread, where waiting for replies (new
      // maps, saves, dropped resources) does not hold the interface.
      int async = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
      // Synchronous handlers run at once, so the mouse handlers' state is set before the next
      // mouse event is handled.
      int sync = Core.EXEC_SYNC | Core.EXEC_ANY_THREAD;
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_NEW_CMAP, new MenuItemChosenEvt(), this, "handleNewCMap", async);
      _core.registerForWndMenuItemEvt(this, "FolderBrowserWnd", MENU_NEW_CMAP, new MenuItemChosenEvt(), this,
                                      "handleNewCMap", async);
      _core.registerForModuleEvt(this, new CMapMouseClickedBackgroundEvt(), this, "hndlClickedBackground", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedBackgroundEvt(), this, "hndlPressedBackground", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedConceptEvt(), this, "hndlPressedNode", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedLinkingPhraseEvt(), this, "hndlPressedNode", sync);
      // hndlPressedNode returns at once on a CMapMousePressedConnectionCtrlPtEvt, leaving control
      // point presses to hndlPressedCtrlPt.
      _core.registerForModuleEvt(this, new CMapMousePressedConnectionEvt(), this, "hndlPressedNode", sync);
      _core.registerForModuleEvt(this, new CMapMousePressedConnectionCtrlPtEvt(), this, "hndlPressedCtrlPt", sync);
      // Each motion and each release reaches several handlers here (selection rectangle or control
      // point, nodes, new connection, popup); each acts only on its own state (_dragCmc,
      // _dragLast, _connSource).
      _core.registerForModuleEvt(this, new CMapMouseDraggedEvt(), this, "hndlDraggedSelectOrCtrlPt", sync);
      _core.registerForModuleEvt(this, new CMapMouseReleasedEvt(), this, "hndlReleasedSelectOrCtrlPt", sync);
      _core.registerForModuleEvt(this, new CMapMouseDraggedEvt(), this, "hndlDraggedNode", sync);
      _core.registerForModuleEvt(this, new CMapMouseClickedConceptEvt(), this, "hndlClickedNode", sync);
      _core.registerForModuleEvt(this, new CMapMouseClickedLinkingPhraseEvt(), this, "hndlClickedNode", sync);
      // On the Swing thread: the zoom box is a Swing component added to the window's tool bar.
      _core.registerForWndEvt(this, "CMapWnd", new WndOpenedEvt(), this, "hndlCMapWndOpened",
                              Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD);
      _core.registerForModuleEvt(this, new CMapMousePressedMiniBarEvt(), this, "hndlPressedMiniBar", sync);
      _core.registerForModuleEvt(this, new CMapMouseDraggedEvt(), this, "hndlDraggedNewConnection", sync);
      _core.registerForModuleEvt(this, new CMapMouseReleasedEvt(), this, "hndlReleasedNewConnection", sync);
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_SAVE, new MenuItemChosenEvt(), this, "handleSave", async);
      _core.registerForWndMenuItemEvt(this, "CMapWnd", MENU_SAVE_AS, new MenuItemChosenEvt(), this, "handleSaveAs",
                                      async);
      // On the Swing thread, as the text editor's commands and the redraw that follows them act on
      // Swing components.
      for (int i = 0; i < EDIT_MENUS.length; i++)
         _core.registerForWndMenuItemEvt(this, "CMapWnd", EDIT_MENUS[i], new MenuItemChosenEvt(), this, "handleEdit",
                                         Core.EXEC_ASYNC | Core.EXEC_SWING_THREAD);
      _core.registerForModuleEvt(this, new CMapEntitySelectionEvt(), this, "hndlSelectionChanged", sync);
      // On the Swing thread, synchronously: the drop's Transferable is read while the drop is in
      // progress.
      _core.registerForModuleEvt(this, new CMapDroppedObjectEvt(), this, "hndlDroppedObject",
                                 Core.EXEC_SYNC | Core.EXEC_SWING_THREAD);
      nlk.util.CMapListener.addDragOverListener(new ResourceDragOverListener());
      _core.registerForModuleEvt(this, new CMapAddResourcesEvt(), this, "hndlAddResources", async);
      _core.registerForModuleEvt(this, new CMapMouseReleasedEvt(), this, "hndlReleasedNode", sync);
      _core.registerForModuleEvt(this, new CMapSaveMapEvt(), this, "hndlSaveMap", async);
      _core.registerForModuleEvt(this, new AutoSaveNowEvt(), this, "hndlAutoSaveNow", async);
      _core.registerForModuleEvt(this, new CMapModifyEntityStylesEvt(), this, "hndlModifyEntityStyles", sync);
      // Also called by the press handlers: the popup trigger comes on the press on some platforms,
      // on the release on others.
      _core.registerForModuleEvt(this, new CMapMouseReleasedEvt(), this, "openPopupOnTrigger", sync);
      _core.registerForModuleEvt(this, new CMapDSChangedEvt(), this, "hndlMapChanged", sync);
      _core.registerForWndEvt(this, "CMapWnd", new core.event.WndClosedEvt(), this, "hndlCMapWndClosed", sync);
   }

   /** Adds the editing page to the preferences. */
   public void initCompleted()
   {
      try
      {
         // Position 0: the first page of the editing tab.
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
      // A null event has no container, so newCMap then asks the Views window.
      newCMap((evt == null) ? null : evt.menuContainer);
   }

   /** Makes a new untitled map (with the default style) and opens it. */
   public void newCMap()
   {
      // With no container the folder selected in the Views window is asked for first, then My
      // Cmaps.
      newCMap(null);
   }

   /**
    * A new map belongs where it is asked for: beside the map of a map window, else in the folder
    * selected in the Views window, else in My Cmaps.
    */
   private void newCMap(Object menuContainer)
   {
      ObjectId svrId = null, prjId = null;
      try
      {
         if (menuContainer instanceof CMapWnd)
         {
            CMapComponent cmc = ((CMapWnd)menuContainer).getCMapComponentInFocus();
            // A map never saved has no cached ids and falls to My Cmaps below.
            ResourceInfo ri = (cmc == null) ? null : cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
            if (ri != null)
            {
               svrId = ri.getCachedServerId();
               prjId = ri.getCachedProjectId();
            }
         }
         else
         {
            // Posts the request and waits here for one GetSelectedViewNodeRepEvt; handleNewCMap is
            // registered off the Swing thread, where this wait does not freeze the interface.
            EventSynchronizer sync = new EventSynchronizer(_core, this);
            sync.addEventToPost(new GetSelectedViewNodeEvt(this));
            sync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
            sync.setNrExpectedReplies(1);
            sync.setTimeout(-1);
            sync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
            GetSelectedViewNodeRepEvt rep = (GetSelectedViewNodeRepEvt)sync.getReplyEvent();
            svrId = rep._serverId;
            // A selected folder is itself the target; a selected resource gives the folder holding
            // it.
            prjId = rep._isFolder ? rep._resourceId : rep._folderId;
         }
         // Either id missing replaces both, so the server and the folder always come from the same
         // place.
         if (svrId == null || prjId == null)
         {
            ResourceInfo local = new FolderFetcher(_core, this).getLocalInfo();
            svrId = local.getCachedServerId();
            prjId = local.getCachedProjectId();
         }
      }
      catch (Exception xcp)
      {
         // A failure leaves whatever ids were found, possibly null, and the map is still made.
         xcp.printStackTrace();
      }
      CMapCreationHelper.createAndShowNewCMap(this, _core, svrId, prjId);
   }

   // ------------------------------------------------------------------ editing with the mouse

   /**
    * A double click on the empty canvas adds a concept there, as one action, selected and with
    * its text being edited, so the user types its label at once.
    */
   public void hndlClickedBackground(CMapMouseClickedBackgroundEvt evt)
   {
      MouseEvent me = evt._mevt;
      CMapComponent cmc = evt._cmapComp;
      // Only a double click, and only in a map whose edit mode is not EM_VIEW.
      if (me == null || cmc == null || me.getClickCount() != 2 || cmc.getEditMode() == CMapSetMapEditModeEvt.EM_VIEW)
         return;
      if (evt._ge != null && !(evt._ge instanceof GraphicalConceptMap))
         return; // on what the map shows over the canvas (an annotation's icon): its module's click
      // ComponentToMap turns the pointer's component coordinates into map coordinates, which
      // differ when the map is zoomed.
      Point pt = cmc.ComponentToMap(me.getPoint());
      GraphicalConcept gc = addConcept(cmc, _i18N.getString("Default_New_Concept_Text"), pt);
      // The add may have been refused (the concept is not in the map): then nothing is selected or
      // edited.
      if (gc == null || cmc.getGraphicalEntity(gc.getId()) == null)
         return;
      // Deselect first so the new concept is the only selection, which is what gives it the
      // connect handle.
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(this);
      des._cmapComp = cmc;
      post(des);
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(this);
      sel._cmapComp = cmc;
      sel._ge = gc;
      post(sel);
      placeConnectHandle(cmc, gc);
      // Text editing starts last, on a concept already selected.
      CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt(this);
      edit._cmapComp = cmc;
      edit._ge = gc;
      post(edit);
   }

   /** Adds a concept labelled text at pt (map coordinates) of cmc's map; returns it. */
   public GraphicalConcept addConcept(CMapComponent cmc, String text, Point pt)
   {
      // One action id for the add, so one undo step removes the concept.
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
         // Null when the add could not be posted; callers check for it.
         return null;
      }
      return gc;
   }

   /**
    * A press on the background (without shift) clears the selection; it starts a drag selection.
    * A press on what the map shows over the canvas (an annotation's icon) selects it, as a press
    * on a node does, for the commands of its popup. On the popup trigger the map's popup opens.
    */
   public void hndlPressedBackground(CMapMousePressedBackgroundEvt evt)
   {
      if (evt._cmapComp == null)
         return;
      // Something the map shows over the canvas, not the map itself: treated as a press on a node.
      if (evt._ge != null && !(evt._ge instanceof GraphicalConceptMap))
      {
         hndlPressedNode(evt);
         return;
      }
      // A press outside the node being edited ends its text editing.
      if (evt._cmapComp.isInTextEditMode())
      {
         CMapStopTextEditNodeEvt stop = new CMapStopTextEditNodeEvt(this);
         stop._cmapComp = evt._cmapComp;
         post(stop);
      }
      // A background press ends any node drag or control point move state; with a mouse event it
      // begins a drag selection in this map.
      _dragLast = null;
      _ctrlGe = null;
      _dragCmc = (evt._mevt == null) ? null : evt._cmapComp;
      if (_dragCmc != null)
         postDragSelect(new CMapStartDragSelectEvt(this), evt);
      // Shift keeps the selection: no deselect, and the rectangle adds to what is selected.
      if (evt._mevt != null && (evt._mevt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0)
      {
         openPopupOnTrigger(evt);
         return;
      }
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(this);
      des._cmapComp = evt._cmapComp;
      post(des);
      // Nothing is selected now, so the connect handle goes.
      placeConnectHandle(evt._cmapComp, null);
      openPopupOnTrigger(evt);
   }

   /**
    * On the popup trigger (the right press, or release, as the platform has it) the map window's
    * popup for what is under the pointer and selected opens there (see popupType).
    */
   public void openPopupOnTrigger(CMapMouseEvt evt)
   {
      // Called on the press and on the release; isPopupTrigger is true on only one of them, which
      // one depends on the platform.
      if (evt._cmapComp == null || evt._mevt == null || !evt._mevt.isPopupTrigger())
         return;
      String type = popupType(evt._cmapComp, evt._ge);
      if (type != null)
         _core.createPopup(evt._cmapComp.getContainingCoreWnd(), evt._cmapComp.getContainingCoreView(), type,
                           evt._cmapComp, evt._mevt.getX(), evt._mevt.getY());
   }

   /**
    * The popup for a press on ge (the entity under the pointer), the selection as the press left
    * it: several entities selected give the multiple entities popup; a concept, linking phrase or
    * connection its own; the canvas with nothing selected the no-selection popup (of a map with or
    * without a background image), with one entity selected that one's. Null for anything else (an
    * annotation's icon, a resource icon: their modules have their own popups).
    */
   static String popupType(CMapComponent cmc, GraphicalEntity ge)
   {
      // The selection copied into a Vector to know its size and first element.
      Vector sel = new Vector();
      for (java.util.Enumeration en = cmc.getSelectedGraphicalEntitys(); en.hasMoreElements();)
         sel.add(en.nextElement());
      if (ge == null || ge instanceof GraphicalConceptMap)
      {
         if (sel.isEmpty())
         {
            GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
            // The drawing context is read under its own lock, as the other readers in this class
            // do.
            synchronized (cmc.getDrawingContext())
            {
               return (cmc.getDrawingContext().get(GraphicalConceptMap.CONCEPTMAP_BACKGROUND_BITMAP,
                                                   gcm.getStyleSheet()) == null)
                  ? POPUP_NO_SELECTION_NO_BACKGROUND : POPUP_NO_SELECTION_BACKGROUND;
            }
         }
         // On the canvas with a selection, the popup is the one of the first selected entity.
         ge = (GraphicalEntity)sel.firstElement();
      }
      if (!(ge instanceof GraphicalConcept || ge instanceof GraphicalLinkingPhrase || ge instanceof GraphicalConnection))
         return null;
      // Several selected entities win over the kind of the pressed entity.
      if (sel.size() > 1)
         return POPUP_MULTIPLE_ENTITIES;
      return (ge instanceof GraphicalConcept) ? POPUP_CONCEPT
         : (ge instanceof GraphicalLinkingPhrase) ? POPUP_LINKING_PHRASE : POPUP_CONNECTION;
   }

   /**
    * A press on a concept, linking phrase or connection selects it (added to the selection with
    * shift); on the popup trigger the map's popup opens.
    */
   public void hndlPressedNode(CMapMouseEvt evt)
   {
      GraphicalEntity ge = evt._ge;
      // Control point presses are left to hndlPressedCtrlPt.
      if (ge == null || evt._cmapComp == null || evt instanceof CMapMousePressedConnectionCtrlPtEvt)
         return;
      // A press on a node ends any drag selection begun on the background.
      _dragCmc = null;
      // a drag starting here on a node moves the selection, as one action (set before anything is
      // posted: a motion or the release handled while a posted event is answered finds it)
      _dragLast = (evt._mevt == null || !(ge instanceof GraphicalNode)) ? null
         : evt._cmapComp.ComponentToMap(evt._mevt.getPoint());
      // A new action for each press, so the drag that follows is one undo step.
      _dragActionId = new ObjectId();
      _draggedCmc = null;
      _pressedGe = ge;
      _pressing = true;
      boolean shift = evt._mevt != null && (evt._mevt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
      // Pressing an entity already selected keeps the selection, so the drag moves all of it;
      // shift adds to the selection.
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
      // The handle only for a single node pressed without shift; connections get none.
      placeConnectHandle(evt._cmapComp, (shift || !(ge instanceof GraphicalNode)) ? null : (GraphicalNode)ge);
      _pressing = false;
      // a release handled while the press was answered ends the drag now that the node is selected
      CMapMouseReleasedEvt rel = _releaseInPress;
      // Cleared before the call, so hndlReleasedNode, now seeing _pressing false, handles the
      // release instead of parking it again.
      _releaseInPress = null;
      if (rel != null)
         hndlReleasedNode(rel);
      openPopupOnTrigger(evt);
   }

   /**
    * A drag begun on a concept or linking phrase moves the selected entities along until the
    * release, whatever the pointer is over at each motion. The drag's state is brought up to date
    * before the move is posted, so a motion or the release handled while the move is answered
    * (Core.runInWorkerAndWait keeps dispatching Swing events) counts each stretch once.
    */
   public void hndlDraggedNode(CMapMouseEvt evt)
   {
      // A null _dragLast means no node drag (the press was not on a node, or the release has
      // come); nothing moves while text is edited.
      if (evt._cmapComp == null || evt._mevt == null || _dragLast == null || evt._cmapComp.isInTextEditMode())
         return;
      // a motion handled before the press's select is answered would move a selection without the
      // pressed node: the next motion or the release carries this stretch
      if (_pressing && !isSelected(evt._cmapComp, _pressedGe))
         return;
      Point pt = evt._cmapComp.ComponentToMap(evt._mevt.getPoint());
      // Moves are relative: last point (100, 40) and pointer (112, 37) post dx 12, dy -3, and the
      // pointer becomes the last point.
      int dx = pt.x - _dragLast.x, dy = pt.y - _dragLast.y;
      // A motion within the same map point posts nothing; zoomed out, several pixels map to one
      // point.
      if (dx == 0 && dy == 0)
         return;
      // Updated before the post, so a motion handled during the post measures from here.
      _dragLast = pt;
      // _draggedCmc stays null until the drag's first step, in startDraggingEntity.
      boolean first = _draggedCmc == null;
      if (first)
         startDraggingEntity(evt);
      CMapModifySelectedRelativeLocationEvt move = new CMapModifySelectedRelativeLocationEvt(this);
      move._cmapComp = evt._cmapComp;
      move._ge = _pressedGe;
      move._x = dx;
      move._y = dy;
      move._actionId = _dragActionId;
      post(move);
      // The handle follows its node, only in the map being dragged in.
      if (_handleNode != null && _handleCmc == evt._cmapComp)
         placeConnectHandle(_handleCmc, _handleNode);
      // unless a release handled during the move has ended the drag
      if (first && _draggedCmc != null && _dragActionId == move._actionId)
         postDraggingEntity(evt);
   }

   /** The first step of a drag of nodes: what is dragged, the node, or all the selected entities. */
   protected void startDraggingEntity(CMapMouseEvt evt)
   {
      _draggedCmc = evt._cmapComp;
      // the node pressed on (the pointer may be over another node when the drag is reported)
      _draggedGe = (_pressedGe instanceof GraphicalNode) ? _pressedGe : evt._ge;
      _draggedVector = new Vector();
      // The selection as it is at the drag's first step.
      for (java.util.Enumeration en = evt._cmapComp.getSelectedGraphicalEntitys(); en.hasMoreElements();)
         _draggedVector.add(en.nextElement());
      // The pressed node is in the list even when the selection does not hold it, so the listeners
      // always see it.
      if (!_draggedVector.contains(_draggedGe))
         _draggedVector.add(_draggedGe);
   }

   /**
    * The first step of a drag of nodes tells the listeners what is dragged (a shift drag takes
    * nodes out of the big node holding them).
    */
   protected void postDraggingEntity(CMapMouseEvt evt)
   {
      CMapDraggingEntityEvt drag;
      // The vector event gets a copy of the list, so later changes to _draggedVector do not reach
      // the listeners.
      if (_draggedVector.size() > 1)
      {
         drag = new CMapDraggingVectorOfEntitiesEvt(this);
         ((CMapDraggingVectorOfEntitiesEvt)drag)._vEntities = (Vector)_draggedVector.clone();
      }
      else
         drag = (_draggedGe instanceof GraphicalLinkingPhrase) ? new CMapDraggingLinkingPhraseEvt(this)
            : (_draggedGe instanceof GraphicalConcept) ? new CMapDraggingConceptEvt(this) : new CMapDraggingEntityEvt(this);
      drag._mevt = evt._mevt;
      drag._ge = _draggedGe;
      drag._cmapComp = _draggedCmc;
      drag._actionId = _dragActionId;
      post(drag);
   }

   /**
    * The release ends a drag of nodes and drops them: the listeners learn the node under the
    * pointer that is not being dragged (a shift drop puts the nodes into it), or none.
    */
   public void hndlReleasedNode(CMapMouseReleasedEvt evt)
   {
      // A release during the press's posts is parked; hndlPressedNode replays it once its select
      // has been answered.
      if (_pressing && _dragLast != null)
      {
         _releaseInPress = evt;
         return;
      }
      // the stretch to the release point not yet moved
      if (_dragLast != null)
         hndlDraggedNode(evt);
      _dragLast = null;
      CMapComponent cmc = _draggedCmc;
      // No drag was started (a press and release with no motion): no drop.
      if (cmc == null)
         return;
      // Cleared before posting; hndlDraggedNode checks it to learn that the drag ended during its
      // move.
      _draggedCmc = null;
      // A release in another map, or without a mouse event, ends the drag with no drop.
      if (evt._cmapComp != cmc || evt._mevt == null)
         return;
      CMapDroppedEntityEvt drop;
      if (_draggedVector.size() > 1)
      {
         drop = new CMapDroppedVectorOfEntitiesEvt(this);
         ((CMapDroppedVectorOfEntitiesEvt)drop)._vEntities = (Vector)_draggedVector.clone();
      }
      else
         drop = (_draggedGe instanceof GraphicalLinkingPhrase) ? new CMapDroppedLinkingPhraseEvt(this)
            : (_draggedGe instanceof GraphicalConcept) ? new CMapDroppedConceptEvt(this) : new CMapDroppedEntityEvt(this);
      drop._mevt = evt._mevt;
      drop._ge = _draggedGe;
      drop._cmapComp = cmc;
      drop._actionId = _dragActionId;
      drop._geDropTarget = nodeUnder(cmc, cmc.ComponentToMap(evt._mevt.getPoint()), _draggedVector);
      post(drop);
   }

   /** The topmost node of cmc at pt (map coordinates) that is not in dragged nor inside one of them, or null. */
   private static GraphicalNode nodeUnder(CMapComponent cmc, Point pt, Vector dragged)
   {
      // Model nodes rather than graphical ones, so the parent chain below also excludes nodes
      // nested in a dragged big node.
      java.util.Set draggedNodes = new java.util.HashSet();
      for (int i = 0; i < dragged.size(); i++)
         if (dragged.elementAt(i) instanceof GraphicalNode)
            draggedNodes.add(((GraphicalNode)dragged.elementAt(i)).getNodeRef());
      synchronized (cmc.getDrawingContext())
      {
         Vector order = cmc.getGraphicalConceptMapRef().getDrawOrderListOfGEs(cmc.getDrawingContext());
         // Draw order back to front: the last drawn is on top, so the first hit is the topmost
         // node.
         for (int i = order.size() - 1; i >= 0; i--)
         {
            if (!(order.elementAt(i) instanceof GraphicalNode))
               continue;
            GraphicalNode gn = (GraphicalNode)order.elementAt(i);
            boolean inDragged = false;
            // Walks up the big nodes holding gn; example: dragging big node B also excludes a
            // concept inside B.
            for (Node n = gn.getNodeRef(); n != null && !inDragged; n = n.getParentBigNodeRef())
               inDragged = draggedNodes.contains(n);
            try
            {
               if (!inDragged && gn.isVisible() && gn.isPtInSelectableArea(cmc.getDrawingContext(), pt.x, pt.y))
                  return gn;
            }
            catch (Exception xcp)
            {
               // A node that cannot be hit-tested is skipped and the search goes on.
               xcp.printStackTrace();
            }
         }
      }
      return null;
   }

   /**
    * A press on a control point of the selection takes that point for the drag that follows; the
    * map put the entity owning it first in its selection.
    */
   public void hndlPressedCtrlPt(CMapMousePressedConnectionCtrlPtEvt evt)
   {
      java.util.Enumeration en = (evt._cmapComp == null) ? null : evt._cmapComp.getSelectedGraphicalEntitys();
      _dragCmc = (en == null || !en.hasMoreElements()) ? null : evt._cmapComp;
      // The first selected entity owns the point; with nothing selected no move begins.
      _ctrlGe = (_dragCmc == null) ? null : (GraphicalEntity)en.nextElement();
      _ctrlPt = evt._ctrlPt;
      // A control point move is no node drag.
      _dragLast = null;
      // One action for the whole move.
      _dragActionId = new ObjectId();
   }

   /** A drag begun on the background updates the selection rectangle; one begun on a control point moves it. */
   public void hndlDraggedSelectOrCtrlPt(CMapMouseEvt evt)
   {
      // Only motions in the map the press began in count.
      if (evt._cmapComp == null || evt._cmapComp != _dragCmc || evt._mevt == null)
         return;
      if (_ctrlGe == null)
      {
         postDragSelect(new CMapUpdateDragSelectEvt(this), evt);
         return;
      }
      Point pt = _dragCmc.ComponentToMap(evt._mevt.getPoint());
      // Connections and other entities have separate events; the point moves to an absolute map
      // location, not by a delta as in a node drag.
      CMapModifyEntityCtrlPtEvt move = (_ctrlGe instanceof GraphicalConnection)
         ? new CMapModifyConnectionCtrlPtLocationEvt(this) : new CMapModifyEntityCtrlPtLocationEvt(this);
      move._cmapComp = _dragCmc;
      move._ge = _ctrlGe;
      move._ctrlPt = _ctrlPt;
      move._x = pt.x;
      move._y = pt.y;
      move._actionId = _dragActionId;
      post(move);
      // The handle moves with a node being resized.
      if (_handleNode != null && _handleNode == _ctrlGe)
         placeConnectHandle(_dragCmc, _handleNode);
   }

   /** The release ends a drag selection (selecting what the rectangle holds) or a control point's move. */
   public void hndlReleasedSelectOrCtrlPt(CMapMouseEvt evt)
   {
      // Only a drag selection ends with an event; a control point move ends with nothing, its
      // moves already posted.
      if (_dragCmc != null && _ctrlGe == null && evt._cmapComp == _dragCmc && evt._mevt != null)
         postDragSelect(new CMapStopDragSelectEvt(this), evt);
      // Cleared on every release, whatever happened before.
      _dragCmc = null;
      _ctrlGe = null;
   }

   private void postDragSelect(CMapDragSelectEvt sel, CMapMouseEvt evt)
   {
      // Callers pass an event with both the component and a mouse event.
      Point pt = evt._cmapComp.ComponentToMap(evt._mevt.getPoint());
      sel._cmapComp = evt._cmapComp;
      sel._x = pt.x;
      sel._y = pt.y;
      post(sel);
   }

   /** A double click on a concept or linking phrase edits its text. */
   public void hndlClickedNode(CMapMouseEvt evt)
   {
      // A single click does nothing here; the press has already selected.
      if (evt._cmapComp == null || evt._ge == null || evt._mevt == null || evt._mevt.getClickCount() != 2)
         return;
      CMapStartTextEditNodeEvt edit = new CMapStartTextEditNodeEvt(this);
      edit._cmapComp = evt._cmapComp;
      edit._ge = evt._ge;
      post(edit);
   }

   // ------------------------------------------------------------------ resources dropped on a map

   /**
    * Folder entries dropped on a map (resources dragged from the Views window) become a
    * CMapAddResourcesEvt: on a concept or linking phrase, on a resource group, or on the empty
    * canvas (with the drop point).
    */
   public void hndlDroppedObject(CMapDroppedObjectEvt evt) throws Exception
   {
      // A drop another listener has handled, or a drop on a map in view mode, is left alone.
      if (evt._bWasHandledAlready || evt._cmc == null || evt._dtde == null || evt._cmc.getEditMode() == CMapSetMapEditModeEvt.EM_VIEW)
         return;
      java.awt.datatransfer.Transferable t = evt._dtde.getTransferable();
      // Only folder entries; other flavours are left to other listeners.
      if (t == null || !t.isDataFlavorSupported(FolderEntry.FOLDER_ENTRIES_FLAVOR))
         return;
      GraphicalEntity ge = evt._ge;
      Point pt = null;
      // On the canvas the map itself is the target, with the drop point in map coordinates for the
      // concept that carries the links.
      if (ge == null || ge instanceof GraphicalConceptMap)
      {
         ge = evt._cmc.getGraphicalConceptMapRef();
         pt = evt._cmc.ComponentToMap(evt._dtde.getLocation());
      }
      else if (!(ge instanceof GraphicalNode) && !(ge instanceof GraphicalResourceGroup))
         return;
      Vector entries = (Vector)t.getTransferData(FolderEntry.FOLDER_ENTRIES_FLAVOR);
      if (entries == null || entries.isEmpty())
         return;
      // Marked handled before posting, so the later listeners of the same drop leave it.
      evt._bWasHandledAlready = true;
      // A copy of the list, so the event posted for later does not share the Transferable's
      // Vector.
      _core.postModuleEvt(new CMapAddResourcesEvt(this, new Vector(entries), ge, evt._cmc, pt));
   }

   /**
    * Links resources to an entity of a map: the folder entries (or tracked entries) of the event
    * each become a resource link in the resource group of the node for the kind of resource (a
    * group is added when the node has none; a drop on a group puts the links in it). Resources
    * already in a place are linked where they are; local files (a pasted image) are first added
    * to the map's folder through the import module (AddResourcesEvt), and then linked. Given the
    * map itself, a new concept (at the event's point) carries the links. One action.
    */
   public void hndlAddResources(CMapAddResourcesEvt evt) throws Exception
   {
      CMapComponent cmc = evt._cmc;
      if (cmc == null || evt._folderEntries == null || cmc.getEditMode() == CMapSetMapEditModeEvt.EM_VIEW)
         return;
      GraphicalResourceGroup grgTo = (evt._ge instanceof GraphicalResourceGroup) ? (GraphicalResourceGroup)evt._ge : null;
      // A drop on a group links into the node the group belongs to.
      GraphicalNode gn = (evt._ge instanceof GraphicalNode) ? (GraphicalNode)evt._ge
         : (grgTo != null) ? grgTo.getGraphicalNodeRef() : null;
      // Anything other than a node, a group or the map (or none): nothing is linked.
      if (gn == null && evt._ge != null && !(evt._ge instanceof GraphicalConceptMap))
         return;
      GraphicalConceptMap gcm = cmc.getGraphicalConceptMapRef();
      ResourceInfo mapRI = gcm.getConceptMapRef().getResourceInfoRef();
      ObjectId sid = (mapRI == null) ? null : mapRI.getCachedServerId();
      ObjectId fid = (mapRI == null) ? null : mapRI.getCachedProjectId();
      FolderFetcher ff = new FolderFetcher(_core, this);
      // A map not saved in a place uses the local place's server.
      if (sid == null)
         sid = ff.getLocalInfo().getCachedServerId();
      // No folder gives an empty path.
      String kmPath = (fid == null) ? "" : ff.getKnowledgeModelPathStr(sid, null, fid, true);
      CoreWnd wnd = cmc.getContainingCoreWnd();

      Vector identities = new Vector();
      Vector toAdd = new Vector();
      for (int i = 0; i < evt._folderEntries.size(); i++)
      {
         Object o = evt._folderEntries.elementAt(i);
         // A tracked entry with resource info is linked as a Views entry of that resource.
         if (o instanceof TrackedEntry && ((TrackedEntry)o).getResourceInfo() != null)
            o = new ViewEntry(((TrackedEntry)o).getResourceInfo());
         try
         {
            if (o instanceof FileSystemEntry)
            {
               // Folders are never linked; local files go to the import step.
               if (!((FileSystemEntry)o).isDir())
                  toAdd.add(o);
            }
            else if ((o instanceof ViewEntry && !((ViewEntry)o).isDir()) || o instanceof LinkEntry)
            {
               ResourceIdentity id = ImportResourceMod.createIdentity((FolderEntry)o, kmPath, ff, true, sid, wnd);
               // Resources to be copied to the server join the local files; those with a link are
               // linked where they are.
               if (id != null && id._copyResourceToServer)
                  toAdd.add(o);
               else if (id != null && id._link != null)
                  identities.add(id);
            }
         }
         catch (Exception xcp)
         {
            // A failing entry is skipped; the others are still linked.
            xcp.printStackTrace();
         }
      }
      // Local files need the map's folder to be copied into.
      if (!toAdd.isEmpty() && fid != null)
      {
         // the way the import module adds resources: into the map's folder, then linked
         EventSynchronizer es = new EventSynchronizer(_core, this,
            new AddResourcesEvt(this, toAdd, sid, fid, false, true, false, wnd), new AddResourcesRepEvt(), -1, 1);
         es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         AddResourcesRepEvt rep = (AddResourcesRepEvt)es.getReplyEvent();
         if (rep != null && rep._resourceIdentities != null)
            for (int i = 0; i < rep._resourceIdentities.size(); i++)
            {
               ResourceIdentity id = (ResourceIdentity)rep._resourceIdentities.elementAt(i);
               // An identity the import returned without a link gets one built from the stored
               // resource, with the map's server and folder when the info caches none.
               if (id._link == null && id._resourceInfo != null && id._resourceInfo.getResourceId() != null)
               {
                  ResourceInfo ri = id._resourceInfo;
                  ObjectId rs = (ri.getCachedServerId() == null) ? sid : ri.getCachedServerId();
                  ObjectId rf = (ri.getCachedProjectId() == null) ? fid : ri.getCachedProjectId();
                  id._link = new ResourceLink(new ResourceReference(rs, rf, ri.getResourceId()), ri.getResourceName(),
                     ri.getResourceDescription() == null ? "" : ri.getResourceDescription(), ri.getResourceName(),
                     ri.getResourceMIMETypeRef(), ff.getFolderPathNoXcp(rs, rf, ri.getResourceId(), false));
                  if (id._urlString != null)
                     id._link.setURLString(id._urlString);
               }
               if (id._link != null)
                  identities.add(id);
            }
      }
      else if (!toAdd.isEmpty())
         System.out.println("CMapEditMod: local files are linked only to maps saved in a place");
      // Nothing to link: no action is posted.
      if (identities.isEmpty())
         return;

      ObjectId actionId = new ObjectId();
      if (gn == null)
      {
         ResourceLink first = ((ResourceIdentity)identities.firstElement())._link;
         // With no drop point the concept goes at (60, 60), labelled with the first resource's
         // name.
         Point pt = (evt._pt != null) ? evt._pt : new Point(60, 60);
         GraphicalConcept gc = createGraphicalConcept(cmc, first.getResourceName(), pt, actionId);
         CMapAddConceptEvt add = new CMapAddConceptEvt(this);
         add._actionId = actionId;
         add._cmapComp = cmc;
         add._ge = gc;
         _core.postModuleEvt(add);
         // A refused concept means nothing is linked.
         if (cmc.getGraphicalEntity(gc.getId()) == null)
            return;
         gn = gc;
      }
      for (int i = 0; i < identities.size(); i++)
      {
         ResourceIdentity id = (ResourceIdentity)identities.elementAt(i);
         ResourceLink rl = id._link;
         MIMEType mt = rl.getCachedResourceMIMEType();
         // A link without a MIME type can choose no group or icon and is skipped.
         if (mt == null)
            continue;
         // The group key is the one the identity names, else the one mapped from the MIME type.
         String key = (id._rgStr != null) ? id._rgStr : IconMapper.getAssociatedResourceGroupKey(mt.toString());
         // A drop on a group puts every link in it, whatever its type; otherwise the node's group
         // for this key is used, made below when missing.
         GraphicalResourceGroup grg = (grgTo != null) ? grgTo : CMapComponent.findResourceGroup(gcm, gn, key, false);
         if (grg == null)
         {
            ResourceGroup rg = new ResourceGroup(new ObjectId());
            rg.setNodeRef(gn.getNodeRef());
            grg = new GraphicalResourceGroup(new ObjectId("ge:" + rg.getId().toString()));
            grg.setResourceGroupRef(rg);
            grg.setGraphicalNodeRef(gn);
            grg.setMIMETypeRef(mt);
            grg.setIconName(key);
            // The group is tied to the map before its add event is posted, as each link is below.
            rg.addGraphicalRepRef(gcm, grg);
            CMapAddResourceGroupEvt addGroup = new CMapAddResourceGroupEvt(this);
            // The same action id on every event of the drop, so the whole drop is one undo step.
            addGroup._actionId = actionId;
            addGroup._cmapComp = cmc;
            addGroup._ge = grg;
            addGroup._geAddTo = gn;
            _core.postModuleEvt(addGroup);
         }
         rl.setResourceGroupRef(grg.getResourceGroupRef());
         GraphicalResourceLink grl = new GraphicalResourceLink(rl, mt);
         grl.setGraphicalResourceGroupRef(grg);
         rl.addGraphicalRepRef(gcm, grl);
         CMapAddResourceLinkEvt addLink = new CMapAddResourceLinkEvt(this);
         addLink._actionId = actionId;
         addLink._cmapComp = cmc;
         addLink._ge = grl;
         addLink._geAddTo = grg;
         _core.postModuleEvt(addLink);
      }
   }

   // ------------------------------------------------------------------ the Edit menu

   /**
    * An Edit menu command of a map window: on the text being edited, or else on the selection of
    * the map in focus (Cut copies, then deletes), or on the window's undo and redo steps.
    */
   public void handleEdit(MenuItemChosenEvt evt)
   {
      CMapComponent cmc = (evt.menuContainer instanceof CMapWnd)
         ? ((CMapWnd)evt.menuContainer).getCMapComponentInFocus() : null;
      if (cmc == null)
         return;
      String cmd = evt.menuSpec;
      TextEditHandler teh = cmc.getTextEditHandler();
      // While a node's text is edited, the commands act on the text only, not on the map.
      if (teh != null)
      {
         if (MENU_CUT.equals(cmd) || MENU_COPY.equals(cmd))
            teh.copySelection();
         // Cut copies above and removes here; every other command does one thing.
         if (MENU_CUT.equals(cmd) || MENU_DELETE.equals(cmd))
            teh.removeSelectedText();
         else if (MENU_PASTE.equals(cmd))
            teh.paste();
         else if (MENU_SELECT_ALL.equals(cmd))
            teh.selectAll();
         else if (MENU_UNDO.equals(cmd))
            teh.undo();
         else if (MENU_REDO.equals(cmd))
            teh.redo();
         // Redraws after every text command so its change shows.
         cmc.redrawAll();
         return;
      }
      if (MENU_UNDO.equals(cmd) || MENU_REDO.equals(cmd))
      {
         // menuContainer is a CMapWnd here: cmc was found through it.
         undoRedo((CoreWnd)evt.menuContainer, MENU_REDO.equals(cmd));
         return;
      }
      if (MENU_CUT.equals(cmd) || MENU_COPY.equals(cmd))
      {
         // The copy is posted before a Cut's delete, so the clipboard gets the entities before
         // they go.
         CMapCopySelectedEvt copy = new CMapCopySelectedEvt(this);
         copy._cmapComp = cmc;
         post(copy);
      }
      // Copy ends after its copy event; Undo and Redo were handled above.
      CMapEvt change;
      if (MENU_CUT.equals(cmd) || MENU_DELETE.equals(cmd))
         change = new CMapDeleteSelectedEntitiesEvt(this);
      else if (MENU_PASTE.equals(cmd))
         change = new CMapPasteFromClipboardEvt(this);
      else if (MENU_SELECT_ALL.equals(cmd))
         change = new CMapSelectAllEntitiesEvt(this);
      else
         return;
      change._cmapComp = cmc;
      // Each command one action, so one undo step.
      change._actionId = new ObjectId();
      post(change);
   }

   /**
    * The renderer answers each change of a map with the events that undo it: they are kept as a
    * step of the map window's undo list, the answers to one action (one action id) as one step,
    * to be undone last first. The changes made by replaying an undo step (action ids headed
    * CMapEvt.undoActionIdHeader) give the step of the redo list that does it again; those made by
    * replaying a redo step (redoActionIdHeader) the next undo step; any other change empties the
    * redo list. Transient changes and those whose action is to be ignored are not kept; the
    * others mark the map modified (MAP_MODIFIED) until it is saved.
    */
   public void hndlMapChanged(CMapDSChangedEvt evt)
   {
      // Changes with nothing to undo, transient ones and ignored actions neither enter the lists
      // nor mark the map modified.
      if (evt._cmapComp == null || evt._undoEvents == null || evt._undoEvents.isEmpty() || evt._bTransient
          || evt._ignoreAction || evt._actionId == CMapEvt.ignoreActionId)
         return;
      CoreWnd wnd = evt._cmapComp.getContainingCoreWnd();
      if (wnd == null)
         return;
      // Any kept change marks the map modified, an undo or redo too, until saveCMap removes the
      // mark.
      evt._cmapComp.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().putTrans("MAP_MODIFIED", 1);
      // A null action id counts as neither undo nor redo, so it empties the redo list.
      String id = (evt._actionId == null) ? "" : evt._actionId.toString();
      boolean undone = id.startsWith(CMapEvt.undoActionIdHeader);
      synchronized (_undoRedo)
      {
         // Made on a window's first change: [0] the undo list, [1] the redo list.
         Vector[] lists = (Vector[])_undoRedo.get(wnd);
         if (lists == null)
            _undoRedo.put(wnd, lists = new Vector[] { new Vector(), new Vector() });
         // A new change makes the redo steps stale; replayed undo and redo steps keep them.
         if (!undone && !id.startsWith(CMapEvt.redoActionIdHeader))
            lists[1].clear();
         // Answers to an undo replay make a redo step; any other change, a redo replay included,
         // makes an undo step.
         Vector steps = lists[undone ? 1 : 0];
         Object[] last = steps.isEmpty() ? null : (Object[])steps.lastElement();
         // Consecutive answers with the same id join one step, a null id always starts a new one;
         // each answer set is put in front, so a step replays its latest change's undo first.
         if (last == null || evt._actionId == null || !evt._actionId.equals(last[0]))
            steps.add(last = new Object[] { evt._actionId, new Vector() });
         ((Vector)last[1]).addAll(0, evt._undoEvents);
      }
   }

   /**
    * Edit/Undo (redo false) or Edit/Redo of wnd: the last step of its undo (redo) list is posted,
    * its events as one action of an id headed CMapEvt.undoActionIdHeader (redoActionIdHeader).
    * Returns false when there is no step to replay.
    */
   public boolean undoRedo(CoreWnd wnd, boolean redo)
   {
      Vector step;
      // Only the removal is under the lock; the events are posted after it is released.
      synchronized (_undoRedo)
      {
         Vector[] lists = (Vector[])_undoRedo.get(wnd);
         Vector steps = (lists == null) ? null : lists[redo ? 1 : 0];
         if (steps == null || steps.isEmpty())
            return false;
         // The step leaves its list before it is replayed; the replay's answers build the step of
         // the other list.
         step = (Vector)((Object[])steps.remove(steps.size() - 1))[1];
      }
      // The header tells hndlMapChanged which list the replay's answers go to; the new id keeps
      // each replay a step of its own.
      ObjectId actionId = new ObjectId((redo ? CMapEvt.redoActionIdHeader : CMapEvt.undoActionIdHeader) + new ObjectId());
      for (int i = 0; i < step.size(); i++)
      {
         CMapEvt e = (CMapEvt)step.elementAt(i);
         // Every event of the step gets the one id, so its answers form one step.
         e._actionId = actionId;
         post(e);
      }
      return true;
   }

   /** A closed map window's undo and redo steps go. */
   public void hndlCMapWndClosed(core.event.WndClosedEvt evt)
   {
      _undoRedo.remove(evt._coreWnd);
   }

   /** The connect handle follows the user's selection: over a single concept or linking phrase only. */
   public void hndlSelectionChanged(CMapEntitySelectionEvt evt)
   {
      CMapComponent cmc = evt._cmapComp;
      // Named selections, and selections while a connection is drawn, leave the handle as it is.
      if (cmc == null || evt._name != null || _connSource != null)
         return;
      java.util.Enumeration en = cmc.getSelectedGraphicalEntitys();
      Object one = en.hasMoreElements() ? en.nextElement() : null;
      // Single: exactly one entity selected, and it is a concept or linking phrase.
      boolean single = !en.hasMoreElements() && (one instanceof GraphicalConcept || one instanceof GraphicalLinkingPhrase);
      // A selection change in another map does not take away a handle shown elsewhere.
      if (single || cmc == _handleCmc)
         placeConnectHandle(cmc, single ? (GraphicalNode)one : null);
   }

   // ------------------------------------------------------------------ connecting

   /**
    * Puts the connect handle above node in cmc (taking it from where it was), or, with a null
    * node, removes it.
    */
   protected void placeConnectHandle(CMapComponent cmc, GraphicalNode node)
   {
      // Moving the handle within the same map overwrites its rectangle below; another map, or a
      // null node, clears it where it was.
      if (_handleCmc != null && (_handleCmc != cmc || node == null))
         _handleCmc.setMiniBarCommand(MINIBAR_NEW_CONNECTION, null);
      _handleCmc = null;
      _handleNode = null;
      // No handle in view mode.
      if (cmc == null || node == null || cmc.getEditMode() == CMapSetMapEditModeEvt.EM_VIEW)
         return;
      Rectangle r = node.getBounds(cmc.getDrawingContext());
      if (r == null)
         return;
      _handleCmc = cmc;
      _handleNode = node;
      // Centered above the node, 2 up; example: bounds (100, 50, 80, 30) give the rectangle (132,
      // 38, 16, 10).
      cmc.setMiniBarCommand(MINIBAR_NEW_CONNECTION,
                            new Rectangle(r.x + r.width / 2 - HANDLE_WIDTH / 2, r.y - HANDLE_HEIGHT - 2,
                                          HANDLE_WIDTH, HANDLE_HEIGHT));
   }

   /** A press on the connect handle starts a new connection from the node under it. */
   public void hndlPressedMiniBar(CMapMousePressedMiniBarEvt evt)
   {
      // Only the handle's command, in the map showing the handle.
      if (!MINIBAR_NEW_CONNECTION.equals(evt._command) || evt._cmapComp == null || evt._cmapComp != _handleCmc
          || _handleNode == null || evt._mevt == null)
         return;
      // A press on the handle is no node drag.
      _dragLast = null;
      _connSource = _handleNode;
      _connCmc = evt._cmapComp;
      // The handle is hidden while the connection is drawn; hndlSelectionChanged does not bring it
      // back while _connSource is set.
      placeConnectHandle(evt._cmapComp, null);
      CMapStartNewConnectionEvt start = new CMapStartNewConnectionEvt(this);
      start._actionId = new ObjectId();
      start._cmapComp = _connCmc;
      start._ge = _connSource;
      start._pt = _connCmc.ComponentToMap(evt._mevt.getPoint());
      post(start);
   }

   /** While a new connection is drawn, its free end follows the pointer. */
   public void hndlDraggedNewConnection(CMapMouseDraggedEvt evt)
   {
      if (_connSource == null || evt._cmapComp == null || evt._mevt == null)
         return;
      CMapUpdateNewConnectionEvt upd = new CMapUpdateNewConnectionEvt(this);
      upd._cmapComp = evt._cmapComp;
      upd._pt = evt._cmapComp.ComponentToMap(evt._mevt.getPoint());
      post(upd);
   }

   /** The release ends the new connection: it connects to what is under the pointer. */
   public void hndlReleasedNewConnection(CMapMouseReleasedEvt evt)
   {
      if (_connSource == null)
         return;
      GraphicalNode source = _connSource;
      CMapComponent cmc = _connCmc;
      // Cleared first, so this one release ends the drawing whatever follows.
      _connSource = null;
      _connCmc = null;
      CMapStopNewConnectionEvt stop = new CMapStopNewConnectionEvt(this);
      stop._cmapComp = cmc;
      // Released in another map or without a mouse event: no connection, and the stop keeps its
      // default reason.
      if (evt._cmapComp != cmc || evt._mevt == null)
      {
         post(stop);
         return;
      }
      Point pt = cmc.ComponentToMap(evt._mevt.getPoint());
      GraphicalEntity target = evt._ge;
      boolean made;
      if (target instanceof GraphicalNode)
         made = connect(cmc, source, (GraphicalNode)target, null);
      else if (target == null || target instanceof GraphicalConceptMap)
         made = connect(cmc, source, null, pt);
      else
         made = false;
      // The stop tells the renderer whether a connection was made.
      stop._iReason = made ? CMapStopNewConnectionEvt.SCR_CREATED : CMapStopNewConnectionEvt.SCR_INVALID;
      post(stop);
   }

   /**
    * Connects source to target in cmc's map, as one action; with a null target, to a new concept
    * at pt (map coordinates). Between two concepts a new linking phrase is put half way, unless
    * the preferences say not to add linking phrases. Returns false when the two cannot be
    * connected (the same node, or two linking phrases).
    */
   public boolean connect(CMapComponent cmc, GraphicalNode source, GraphicalNode target, Point pt)
   {
      // A node is never connected to itself.
      if (source == null || source == target)
         return false;
      ObjectId actionId = new ObjectId();
      GraphicalConcept newConcept = null;
      // The new concept is built but posted only once all checks have passed.
      if (target == null)
      {
         newConcept = createGraphicalConcept(cmc, _i18N.getString("Default_New_Concept_Text"), pt, actionId);
         target = newConcept;
      }
      // A new target is a concept, so only an existing linking phrase target fails here.
      if (source instanceof GraphicalLinkingPhrase && target instanceof GraphicalLinkingPhrase)
         return false;
      GraphicalLinkingPhrase glp = null;
      if (source instanceof GraphicalConcept && target instanceof GraphicalConcept && !doNotAddLinkingPhrases())
      {
         LinkingPhrase lp = new LinkingPhrase(_i18N.getString("Default_New_LinkingPhrase_Text"));
         glp = new GraphicalLinkingPhrase(lp);
         try
         {
            // Half way between the two positions; example: (100, 40) and (300, 120) give (200,
            // 80).
            glp.setX((source.getX() + target.getX()) / 2);
            glp.setY((source.getY() + target.getY()) / 2);
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
      try
      {
         // The concept and the linking phrase are added before the connections that refer to them.
         if (newConcept != null)
         {
            CMapAddConceptEvt addConcept = new CMapAddConceptEvt(this);
            addConcept._actionId = actionId;
            addConcept._cmapComp = cmc;
            addConcept._ge = newConcept;
            _core.postModuleEvt(addConcept);
         }
         if (glp != null)
         {
            CMapAddLinkingPhraseEvt addLP = new CMapAddLinkingPhraseEvt(this);
            addLP._actionId = actionId;
            addLP._cmapComp = cmc;
            addLP._ge = glp;
            _core.postModuleEvt(addLP);
            postAddConnection(cmc, source, glp, actionId);
            postAddConnection(cmc, glp, target, actionId);
         }
         else
            postAddConnection(cmc, source, target, actionId);
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
         return false;
      }
      // Afterwards the new linking phrase, else the target, is the only selection and carries the
      // handle.
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(this);
      des._cmapComp = cmc;
      post(des);
      GraphicalNode select = (glp != null) ? glp : target;
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(this);
      sel._cmapComp = cmc;
      sel._ge = select;
      post(sel);
      placeConnectHandle(cmc, select);
      return true;
   }

   private void postAddConnection(CMapComponent cmc, GraphicalNode from, GraphicalNode to, ObjectId actionId)
      throws Exception
   {
      // The connection runs from from to to, in the model and on screen, in the caller's action.
      Connection con = new Connection(from.getNodeRef(), to.getNodeRef());
      GraphicalConnection gcon = new GraphicalConnection(con);
      gcon.setFirstGraphicalNodeRef(from);
      gcon.setSecondGraphicalNodeRef(to);
      CMapAddConnectionEvt add = new CMapAddConnectionEvt(this);
      add._actionId = actionId;
      add._cmapComp = cmc;
      add._ge = gcon;
      _core.postModuleEvt(add);
   }

   /** The editing preference not to put a linking phrase between two connected concepts. */
   protected boolean doNotAddLinkingPhrases()
   {
      Object v = (_core.getAppSettings() == null) ? null
         : _core.getAppSettings().get(CMapEditPreferencesPanel.PREF_DONT_ADD_LINKING_PHRASES);
      // Only the text "true", in any case and with spaces ignored; missing settings or values mean
      // linking phrases are added.
      return v != null && "true".equalsIgnoreCase(v.toString().trim());
   }

   /**
    * A plain CMapModifyEntityStylesEvt (the event log and the map history replaying a styles
    * change, action 102) is done by the renderer as the styles added to the entity, as the
    * collaboration replay does it: the same styles, entity and action in a CMapAddStylesEvt. The
    * renderer takes CMapAddStylesEvt and CMapRemoveStylesEvt (subclasses) itself.
    */
   public void hndlModifyEntityStyles(CMapModifyEntityStylesEvt evt)
   {
      // Only the exact class: its subclasses, the CMapAddStylesEvt posted below among them, are
      // passed over.
      if (evt.getClass() != CMapModifyEntityStylesEvt.class)
         return;
      // Posted in the name of the replayed event's owner module.
      CMapAddStylesEvt add = new CMapAddStylesEvt(evt.getOwnerModule());
      add._cmapComp = evt._cmapComp;
      add._ge = evt._ge;
      add._styles = evt._styles;
      add._bModifyDefault = evt._bModifyDefault;
      add._actionId = evt._actionId;
      add._name = evt._name;
      add._bRepaintRequested = evt._bRepaintRequested;
      add._ignoreAction = evt._ignoreAction;
      post(add);
   }

   // ------------------------------------------------------------------ saving

   public void handleSave(MenuItemChosenEvt evt)
   {
      if (evt.menuContainer instanceof CMapWnd)
         saveCMap((CMapWnd)evt.menuContainer, false);
   }

   public void handleSaveAs(MenuItemChosenEvt evt)
   {
      if (evt.menuContainer instanceof CMapWnd)
         saveCMap((CMapWnd)evt.menuContainer, true);
   }

   /**
    * A CMapSaveMapEvt (the web export saving a map before its preview) saves the map of its
    * component as File/Save does: where it was saved before, or where the
    * user chooses for a map never saved. With _bBackground nothing is asked or shown: a map never
    * saved, or with text being edited, is left alone. It is answered by a CMapMapSavedEvt in every
    * case (its _xcp set when the map was not saved), since the sender may wait for it.
    */
   public void hndlSaveMap(CMapSaveMapEvt evt)
   {
      CMapComponent cmc = evt._cmapComp;
      CoreWnd wnd = (cmc == null) ? null : cmc.getContainingCoreWnd();
      // Answered even with no map window, since the sender may wait for the reply.
      if (!(wnd instanceof CMapWnd))
      {
         CMapMapSavedEvt saved = new CMapMapSavedEvt(this);
         saved._cmapComp = cmc;
         saved._xcp = new Exception("no map window to save");
         evt.reply(saved);
         return;
      }
      // As File/Save: the user is asked where only for a map never saved.
      saveCMap((CMapWnd)wnd, cmc, false, evt._bBackground, evt);
   }

   /**
    * The autosave module's tick (AutoSaveNowEvt, every few minutes while autosave is on; nothing
    * is expected back): every open map saved before and changed since (MAP_MODIFIED) is saved
    * again where it was, in the background (see saveCMap). Maps never saved, and maps with text
    * being edited, wait for the user.
    */
   public void hndlAutoSaveNow(AutoSaveNowEvt evt) throws Exception
   {
      for (java.util.Enumeration en = _core.getAllWndInstances("CMapWnd"); en.hasMoreElements();)
      {
         CMapWnd wnd = (CMapWnd)en.nextElement();
         CMapComponent cmc = wnd.getCMapComponentInFocus();
         // Only the map in focus of each window, and only when marked modified.
         if (cmc != null && cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef()
                               .getTrans("MAP_MODIFIED") != null)
            saveCMap(wnd, cmc, false, true, null);
      }
   }

   /**
    * Saves the map of wnd: where it was saved before, or (for a map never saved, or with
    * askWhere) where the user chooses in the save dialog. Returns true when the map was saved.
    */
   public boolean saveCMap(final CMapWnd wnd, boolean askWhere)
   {
      return saveCMap(wnd, wnd.getCMapComponentInFocus(), askWhere, false, null);
   }

   /**
    * Saves the map of cmc, shown in wnd, as saveCMap(wnd, askWhere) does. Just before the save a
    * CMapSaveMapPreEvt tells the listeners (map history, spell check on save); after it a
    * CMapMapSavedEvt (web export tool bar, collaboration), with _xcp set when the save failed,
    * and the map is no longer marked modified (MAP_MODIFIED). A background save asks and shows
    * nothing: no dialog, no pre-save check, no message; it skips maps never saved and maps with
    * text being edited. When request (a CMapSaveMapEvt) is given, the CMapMapSavedEvt answers it,
    * also when nothing was saved.
    */
   protected boolean saveCMap(final CMapWnd wnd, CMapComponent cmc, boolean askWhere, boolean background,
                              core.event.ModuleEvt request)
   {
      // A missing map, or text being edited in a background save, answers the request but tells no
      // other listener.
      if (cmc == null)
         return savedEvt(cmc, new Exception("no map to save"), request, false);
      if (background && cmc.isInTextEditMode())
         return savedEvt(cmc, new Exception("text being edited: not saved in the background"), request, false);
      if (!background)
         readyForPrinting(cmc); // ends text editing, so what is saved is what the user typed
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      Integer savedOnce = (ri == null) ? null : (Integer)ri.getTrans("SAVED_ONCE");
      // Never saved: no info, no cached server or folder, or SAVED_ONCE of 0.
      boolean neverSaved = ri == null || ri.getCachedServerId() == null || ri.getCachedProjectId() == null
         || (savedOnce != null && savedOnce.intValue() == 0);
      if (background && neverSaved)
         return savedEvt(cmc, new Exception("never saved: not saved in the background"), request, false);
      // Save As or a first save: the dialog gives a new ResourceInfo; a cancel answers the request
      // with a failure.
      if (askWhere || neverSaved)
      {
         ri = chooseWhereToSave(wnd, cm);
         if (ri == null)
            return savedEvt(cmc, new Exception("save cancelled"), request, false);
      }
      if (!background)
      {
         // the map is about to be saved: the map history stops recording, the spell checker checks it
         CMapSaveMapPreEvt pre = new CMapSaveMapPreEvt(this);
         pre._cmapComp = cmc;
         post(pre);
      }
      // Blocks until the resource manager replies; the save handlers are registered off the Swing
      // thread.
      Exception failure = saveCMap(cm, ri);
      if (failure != null)
      {
         // A background failure is only logged; the user sees nothing.
         if (background)
            System.out.println("CMapEditMod: background save of " + ri.getResourceName() + " failed: " + failure);
         else
         {
            final String msg = _i18N.getString("SaveFailedMsg") + " " + ((failure instanceof ResioXcp)
               ? ResioXcpHelper.getErrorMsg((ResioXcp)failure) : failure.getMessage());
            // The message box is shown on the Swing thread, without waiting for it.
            SwingUtilities.invokeLater(new Runnable() {
               public void run()
               {
                  CoreOptionPane.showMessage(wnd.getFrame(), _i18N.getString("SaveFailedTitle"), msg,
                                             JOptionPane.ERROR_MESSAGE);
               }
            });
         }
         // A failed save is still reported, with its failure; MAP_MODIFIED stays, so the next
         // autosave tick tries again.
         savedEvt(cmc, failure, request, true);
         return false;
      }
      // Removed only after a save that succeeded.
      ri.removeTrans("MAP_MODIFIED");
      // a map has been saved: autosave and the editing preferences no longer treat this as a first use
      if (_core.getAppSettings() != null && _core.getAppSettings().get("saved_one_map") == null)
         _core.getAppSettings().put("saved_one_map", "yes");
      final String title = ri.getResourceName();
      // The title is set on the Swing thread; saves run on a worker thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            wnd.setTitle(title);
         }
      });
      return savedEvt(cmc, null, request, true);
   }

   /**
    * Tells how the save of cmc went with a CMapMapSavedEvt, _xcp null when the map was saved: in
    * answer to request when there is one, else (for a save that was tried, saved) to every
    * listener. Returns whether the map was saved.
    */
   private boolean savedEvt(CMapComponent cmc, Exception xcp, core.event.ModuleEvt request, boolean tried)
   {
      // Nothing tried and nobody waiting: there is nothing to report.
      if (request == null && !tried)
         return false;
      CMapMapSavedEvt saved = new CMapMapSavedEvt(this);
      saved._cmapComp = cmc;
      saved._xcp = xcp;
      if (request != null)
         request.reply(saved);
      else
         post(saved);
      // Example: a cancelled first save with a request replies with _xcp "save cancelled" and
      // returns false.
      return xcp == null;
   }

   /** The save dialog over wnd; the ResourceInfo chosen (its folder and server cached), or null. */
   protected ResourceInfo chooseWhereToSave(final CMapWnd wnd, final ConceptMap cm)
   {
      final ResourceInfo[] chosen = new ResourceInfo[1];
      final FolderFetcher ff = new FolderFetcher(_core, this);
      ResourceInfo ri = cm.getResourceInfoRef();
      if (ri.getCachedProjectId() == null)
      {
         // a map made outside any folder: the dialog starts in the local place
         try
         {
            ResourceInfo local = ff.getLocalInfo();
            // Cached in the map's own info, so the ids stay even when the dialog is cancelled.
            ri.cacheServerId(local.getCachedServerId());
            ri.cacheProjectId(local.getCachedProjectId());
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
      Runnable r = new Runnable() {
         public void run()
         {
            UserInfo ui = (_core.getAppSettings() instanceof CMapSettings)
               ? UserInfo.getUserInfo((CMapSettings)_core.getAppSettings()) : null;
            // User fields are empty strings when there is no user information.
            SaveCMapDialog dlg = new SaveCMapDialog(ff, cm.getResourceInfoRef(),
                                                    ui == null ? "" : ui.getName(),
                                                    ui == null ? "" : ui.getOrganization(),
                                                    ui == null ? "" : ui.getEmail(), wnd);
            dlg.centerOnCoreWnd();
            if (dlg.showDlg() == SaveCMapDialog.SAVE_SELECTED)
               chosen[0] = dlg.getResultingResourceInfo();
            dlg.dispose();
         }
      };
      try
      {
         // invokeAndWait throws an Error on the event dispatch thread, so there the dialog runs
         // inline.
         if (SwingUtilities.isEventDispatchThread())
            r.run();
         else
            SwingUtilities.invokeAndWait(r);
      }
      catch (Exception xcp)
      {
         // Any failure counts as a cancel.
         xcp.printStackTrace();
         return null;
      }
      return chosen[0];
   }

   /**
    * Writes cm, described by ri (its folder and server cached), through the resource manager and
    * waits for the reply. On success ri becomes the map's ResourceInfo, marked as saved; returns
    * the failure, or null.
    */
   public Exception saveCMap(ConceptMap cm, ResourceInfo ri)
   {
      try
      {
         ResourceInfo old = cm.getResourceInfoRef();
         // The map carries ri while it is written; a save the resource manager refuses puts the
         // old info back.
         cm.setResourceInfoRef(ri);
         SaveResourceEvt save = new SaveResourceEvt(this, ri.getCachedServerId(), ri.getCachedProjectId(), ri,
                                                    "guest", "guest", cm, null);
         // a map saved before and now saved elsewhere (Save As) names where it comes from
         Integer once = (old == null) ? null : (Integer)old.getTrans("SAVED_ONCE");
         // The source is named only when the old info is another one, names a place and was saved
         // there (SAVED_ONCE not 0).
         if (old != null && old != ri && old.getCachedServerId() != null && old.getCachedProjectId() != null
             && (once == null || once.intValue() != 0))
            save._srcResourceInfo = old;
         EventSynchronizer sync = new EventSynchronizer(_core, this);
         sync.reset();
         sync.addEventToPost(save);
         sync.addExpectedReplyEvent(new SaveResourceRepEvt());
         sync.setNrExpectedReplies(1);
         sync.setTimeout(-1);
         sync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         SaveResourceRepEvt rep = (SaveResourceRepEvt)sync.getReplyEvent();
         if (rep._exception != null)
         {
            cm.setResourceInfoRef(old);
            return rep._exception;
         }
         // Marks the info as saved, so saveCMap no longer treats the map as never saved.
         ri.putTrans("SAVED_ONCE", 1);
         return null;
      }
      catch (Exception xcp)
      {
         xcp.printStackTrace();
         return xcp;
      }
   }

   private static boolean isSelected(CMapComponent cmc, GraphicalEntity ge)
   {
      java.util.Enumeration en = cmc.getSelectedGraphicalEntitys();
      // Identity, not equals: the same graphical object must be selected.
      while (en != null && en.hasMoreElements())
         if (en.nextElement() == ge)
            return true;
      return false;
   }

   private void post(core.event.ModuleEvt evt)
   {
      // A failed post is only logged; callers go on as if it had been posted.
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
      // One zoom box per window: a second opened event adds nothing.
      while (en.hasMoreElements())
         if (((CoreWnd.ToolbarCompInfo)en.nextElement()).comp instanceof ZoomComboBox)
            return;
      ZoomComboBox zoom = new ZoomComboBox(wnd);
      // The maximum size is capped at the preferred size, so the tool bar does not stretch the
      // box.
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
      // Always true: printing is never refused.
      return true;
   }

   public Core _core;
   public I18N _i18N;
   /** Where the last drag step ended (map coordinates), and the action the drag belongs to. */
   protected Point _dragLast = null;
   protected ObjectId _dragActionId = null;
   /** Where the connect handle is shown (component and node), or nulls. */
   protected CMapComponent _handleCmc = null;
   protected GraphicalNode _handleNode = null;
   /** The node a connection is being drawn from, in component _connCmc; null when none is. */
   protected GraphicalNode _connSource = null;
   protected CMapComponent _connCmc = null;
   /**
    * The map where a drag selection (with a null _ctrlGe) or the move of control point _ctrlPt of
    * _ctrlGe was begun by a press, until the release; else null.
    */
   protected CMapComponent _dragCmc = null;
   /**
    * Where nodes are being dragged (from the first step of the drag until the release), the node
    * the drag began on and what is dragged with it; _draggedCmc is null when no nodes are dragged.
    */
   protected CMapComponent _draggedCmc = null;
   protected GraphicalEntity _draggedGe = null;
   protected Vector _draggedVector = null;
   /** The entity the last press on a node, linking phrase or connection was on. */
   protected GraphicalEntity _pressedGe = null;
   /** True while that press's deselect and select are answered; a release handled meanwhile waits for their end. */
   protected boolean _pressing = false;
   /**
    * The release hndlReleasedNode parked while _pressing was set; hndlPressedNode replays it.
    */
   protected CMapMouseReleasedEvt _releaseInPress = null;
   protected GraphicalEntity _ctrlGe = null;
   /**
    * -1 until a control point press sets it.
    */
   protected int _ctrlPt = -1;
   /** The undo and redo steps of each map window: CMapWnd to { undo list, redo list }, each step { action id, events }. */
   protected final java.util.Hashtable _undoRedo = new java.util.Hashtable();
   /**
    * The connect handle's size, in the units of the node bounds it is placed by.
    */
   static final int HANDLE_WIDTH = 16;
   static final int HANDLE_HEIGHT = 10;
}
