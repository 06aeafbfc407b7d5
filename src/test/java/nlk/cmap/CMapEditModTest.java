/*
 * Runs one Core with the map modules loaded and drives the edit module in several ways: its own
 * methods, posted module events, menu clicks and synthetic Swing mouse and key events. Each test
 * then reads the state of the map component. startCore sets core and edit once for all tests, and
 * each test opens its own window with openNewMap and destroys it at the end. Much of the handling
 * happens after the triggering call returns, so most checks poll in 100 ms steps up to a bound
 * before asserting. The mouse helpers convert map points to component points and dispatch them on
 * the Swing thread with invokeAndWait.
 */
package nlk.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import core.base.Core;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.nio.file.Files;
import java.util.Vector;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import core.event.PopupOpeningEvt;
import core.util.EventSynchronizer;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.event.autosave.AutoSaveNowEvt;
import nlk.event.cmap.CMapAddConnectionCtrlPtEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapDroppedObjectEvt;
import nlk.event.cmap.CMapMapSavedEvt;
import nlk.event.cmap.CMapSaveMapEvt;
import nlk.event.cmap.CMapModifySelectedRelativeLocationEvt;
import nlk.event.cmap.CMapMouseClickedBackgroundEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.resio.RequestHandler;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A map made with File/New Cmap opens in a map window, and a double click on its empty canvas
 * gives it a concept; the Edit menu deletes, copies and pastes the selection. Needs a display
 * (run under Xvfb). One Core for all the tests.
 */
public class CMapEditModTest
{
   private static Core core;
   private static CMapEditMod edit;

   @BeforeClass
   public static void startCore() throws Exception
   {
      // The home directory and the My Cmaps root folder are fresh temporary directories, so each
      // run starts with empty ones.
      System.setProperty("user.home", Files.createTempDirectory("edithome").toString());
      CMapSettings settings = new CMapSettings();
      settings.put("server.rootfolder", Files.createTempDirectory("editroot").toString());
      core = new Core(settings);
      core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                     "nlk.resourceViewerFactory.ResourceViewerFactoryMod", "nlk.cmap.CMapRenderMod",
                                     "nlk.styleSheets.StyleSheetMod",
                                     "nlk.cmap.CMapViewerMod", "nlk.cmap.CMapEditMod", "nlk.bigNodes.BigNodesMod",
                                     "nlk.cmap.CMapKeyboardTraversalMod"));
      // Tests call this module's methods (addConcept, connect, newCMap, hndlAutoSaveNow) and read
      // its _handleNode field directly.
      edit = (CMapEditMod)core.getModule("nlk.cmap.CMapEditMod");
      // My Cmaps takes requests with the account of its root folder (what BasicMod arranges)
      RequestHandler.addTransientAccount(ServerList.getServerList().getLocalServerId(), "admin", "admin");
   }

   @Test
   public void newMapGetsAConceptOnDoubleClick() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      assertEquals(0, countConcepts(cmc));

      CMapMouseClickedBackgroundEvt click = new CMapMouseClickedBackgroundEvt(edit);
      click._cmapComp = cmc;
      // The click count of 2 makes this a double click, at map point 120,80 with no modifier keys.
      click._mevt = new MouseEvent(cmc, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 120, 80, 2, false,
                                   MouseEvent.BUTTON1);
      core.postModuleEvt(click);

      // Waits at most 50 × 100 ms = 5 s for the concept to appear.
      for (int i = 0; i < 50 && countConcepts(cmc) == 0; i++)
         Thread.sleep(100);
      assertEquals(1, countConcepts(cmc));
      core.destroyWnd(wnd);
   }

   /** Select All takes the connect handle away; Delete removes what is selected. */
   @Test
   public void deleteRemovesTheSelection() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      // addConcept returns the graphical concept, so the test holds the instance it later compares
      // by identity.
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(60, 60));
      edit.addConcept(cmc, "b", new Point(260, 60));
      select(cmc, a);
      // With a single concept selected, the edit module's handle node is expected to be that
      // concept.
      assertSame("one concept selected: the handle is over it", a, edit._handleNode);

      clickMenu(wnd, CMapEditMod.MENU_SELECT_ALL);
      // Select All is expected to select both concepts, a and b.
      for (int i = 0; i < 50 && countSelected(cmc) < 2; i++)
         Thread.sleep(100);
      assertEquals(2, countSelected(cmc));
      assertNull("several selected: no handle", edit._handleNode);

      clickMenu(wnd, CMapEditMod.MENU_DELETE);
      for (int i = 0; i < 50 && countConcepts(cmc) > 0; i++)
         Thread.sleep(100);
      assertEquals(0, countConcepts(cmc));
      core.destroyWnd(wnd);
   }

   /** Copy, then Paste with nothing selected, adds a copy of the concept, selected. */
   @Test
   public void copyAndPasteAddsACopy() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "apple", new Point(60, 60));
      select(cmc, a);
      clickMenu(wnd, CMapEditMod.MENU_COPY);
      // Clearing the selection makes this a paste with nothing selected.
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(edit);
      des._cmapComp = cmc;
      core.postModuleEvt(des);

      clickMenu(wnd, CMapEditMod.MENU_PASTE);
      // the copy is selected right after it is added
      for (int i = 0; i < 50 && (countConcepts(cmc) < 2 || countSelected(cmc) == 0); i++)
         Thread.sleep(100);
      assertEquals(2, countConcepts(cmc));
      // The first selected entity must be the pasted copy: labelled "apple", but not the instance
      // a.
      Enumeration en = cmc.getSelectedGraphicalEntitys();
      GraphicalConcept pasted = (GraphicalConcept)en.nextElement();
      assertEquals("apple", pasted.getNodeLabel());
      assertEquals(false, pasted == a);
      core.destroyWnd(wnd);
   }

   /** Keeps the types of the popups that open. */
   public static class PopupRecorder
   {
      public final Vector<String> _types = new Vector<String>();

      public void opened(PopupOpeningEvt evt)
      {
         // Only the container type is kept, so the test can compare the popups by name, in the
         // order they opened.
         _types.add(evt._corePopup.getContainerType());
      }
   }

   /**
    * The popup trigger opens the popup of what is under the pointer and selected: a concept's, that
    * of several entities (shift adds the second), the empty canvas's (the press clears the selection).
    */
   @Test
   public void rightPressOpensThePopupOfWhatIsUnderThePointer() throws Exception
   {
      PopupRecorder rec = new PopupRecorder();
      // rec is registered for every popup type the module lists, with EXEC_SYNC. The asserts read
      // rec._types right after each rightPress, without polling.
      for (int i = 0; i < CMapEditMod.POPUPS.length; i++)
         core.registerForPopupEvt(edit, CMapEditMod.POPUPS[i], new PopupOpeningEvt(), rec, "opened",
                                  Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      edit.addConcept(cmc, "b", new Point(300, 100));
      // The press at a's point selects a and opens the concept popup. With Shift, the press at b
      // adds b for two selected entities. The press at 500,400 hits the empty canvas and clears
      // the selection.
      rightPress(cmc, new Point(100, 100), 0);
      assertEquals(Arrays.asList("CMapWndConceptPopup"), rec._types);
      assertSame(a, cmc.getSelectedGraphicalEntitys().nextElement());
      rightPress(cmc, new Point(300, 100), InputEvent.SHIFT_DOWN_MASK);
      assertEquals("CMapWndMultipleEntitiesPopup", rec._types.lastElement());
      assertEquals(2, countSelected(cmc));
      rightPress(cmc, new Point(500, 400), 0);
      assertEquals("CMapWndNoSelectionNoBackgroundPopup", rec._types.lastElement());
      assertEquals(0, countSelected(cmc));
      core.destroyWnd(wnd);
   }

   /** Edit/Undo takes back a delete, a move and an add, the last first; Edit/Redo does them again. */
   @Test
   public void undoAndRedoReplayTheMapsChanges() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      // The press at the concept's point selects a, and 10-pixel drag steps carry it from x 100 to
      // 200. That selection is what the Delete below removes.
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 100));
      for (int x = 110; x <= 200; x += 10) // the concept follows the pointer
         mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(x, 100));
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(200, 100));
      assertEquals(200, a.getX());
      clickMenu(wnd, CMapEditMod.MENU_DELETE);
      waitForConcepts(cmc, 0);

      // Three undos take back the delete (a returns at x 200), the move (x 100) and the add (no
      // concepts). The three redos then repeat them in the original order.
      clickMenu(wnd, CMapEditMod.MENU_UNDO);
      waitForConcepts(cmc, 1);
      assertEquals(200, a.getX());
      clickMenu(wnd, CMapEditMod.MENU_UNDO);
      waitForX(a, 100);
      clickMenu(wnd, CMapEditMod.MENU_UNDO);
      waitForConcepts(cmc, 0);

      clickMenu(wnd, CMapEditMod.MENU_REDO);
      waitForConcepts(cmc, 1);
      clickMenu(wnd, CMapEditMod.MENU_REDO);
      waitForX(a, 200);
      clickMenu(wnd, CMapEditMod.MENU_REDO);
      waitForConcepts(cmc, 0);
      core.destroyWnd(wnd);
   }

   /** Tab in a map selects the next concept, Shift-Tab the previous one. */
   @Test
   public void tabSelectsTheNextConceptAndShiftTabThePrevious() throws Exception
   {
      CMapWnd wnd = openNewMap();
      final CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      GraphicalConcept b = edit.addConcept(cmc, "b", new Point(300, 100));
      select(cmc, a);
      // Focus is requested on the Swing thread, and the keys are sent only once the map component
      // is the focus owner.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            cmc.requestFocusInWindow();
         }
      });
      for (int i = 0; i < 50 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != cmc; i++)
         Thread.sleep(100);
      // Tab moves the selection from a to b, and Shift-Tab moves it back. The count of 1 shows the
      // selection moves rather than grows.
      key(cmc, KeyEvent.VK_TAB, 0);
      assertSame(b, cmc.getSelectedGraphicalEntitys().nextElement());
      key(cmc, KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
      assertSame(a, cmc.getSelectedGraphicalEntitys().nextElement());
      assertEquals(1, countSelected(cmc));
      core.destroyWnd(wnd);
   }

   /** A drag from the empty canvas over two concepts selects both. */
   @Test
   public void dragOverTwoConceptsSelectsBoth() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      edit.addConcept(cmc, "a", new Point(100, 100));
      edit.addConcept(cmc, "b", new Point(250, 100));
      // The drag starts on empty canvas at 20,20 and ends at 400,200. Its rectangle covers both
      // concepts, at 100,100 and 250,100. The count is read without polling.
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(20, 20));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(150, 120));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(400, 200));
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(400, 200));
      assertEquals(2, countSelected(cmc));
      core.destroyWnd(wnd);
   }

   /** A concept follows a drag whose first motion already lies off it, to the released point. */
   @Test
   public void aConceptDraggedFasterThanItFollowsEndsAtTheRelease() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      int x = a.getX();
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 100));
      // The first motion jumps 200 pixels past the press, off the concept. The release at 340
      // gives a move of 340 − 100 = 240.
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(300, 100));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(340, 100));
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(340, 100));
      waitForX(a, x + 240);
      core.destroyWnd(wnd);
   }

   /**
    * A motion and the release handled while the previous step's move is answered (as
    * Core.runInWorkerAndWait's loop dispatches them) end the drag at the release point.
    */
   @Test
   public void aDragEndsAtTheReleaseWhenItsEventsComeWhileAMoveIsAnswered() throws Exception
   {
      final CMapWnd wnd = openNewMap();
      final CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      int x = a.getX();
      Object reentry = new Object()
      {
         // _done makes the events below get injected during the first move only, not again during
         // the moves they cause themselves.
         boolean _done;

         public void hndlMove(CMapModifySelectedRelativeLocationEvt evt) throws Exception
         {
            if (_done)
               return;
            _done = true;
            // This handler runs off the Swing thread (EXEC_NON_SWING_THREAD), which lets mouse()
            // call invokeAndWait from inside it.
            mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(180, 100));
            mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(180, 100));
         }
      };
      core.registerForModuleEvt(edit, new CMapModifySelectedRelativeLocationEvt(), reentry, "hndlMove", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      try
      {
         mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 100));
         mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(140, 100));
      }
      finally
      {
         // The handler is removed even on failure, since the Core is shared with the other tests.
         core.unregisterForModuleEvt(reentry, new CMapModifySelectedRelativeLocationEvt());
      }
      // The drag must end at the injected release at 180, a move of 180 − 100 = 80. The drag to
      // 300,300 after the release must leave a where it is.
      waitForX(a, x + 80);
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(300, 300));
      Thread.sleep(300);
      assertEquals("a later drag moves nothing", x + 80, a.getX());
      core.destroyWnd(wnd);
   }

   /**
    * With another concept selected, a press on a concept deselects it first; a motion (and, in a
    * second drag, the motion and the release) handled while that deselect is answered still ends
    * the drag at the release point.
    */
   @Test
   public void aDragEndsAtTheReleaseWhenItsEventsComeWhileThePressDeselects() throws Exception
   {
      final CMapWnd wnd = openNewMap();
      final CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      GraphicalConcept b = edit.addConcept(cmc, "b", new Point(100, 300));
      int ax = a.getX(), bx = b.getX();
      // One-element arrays let the anonymous handler read values that the test changes between the
      // two drags.
      final Point[] to = { null };
      final boolean[] release = { false };
      Object reentry = new Object()
      {
         public void hndlDeselect(CMapDeselectAllEntitiesEvt evt) throws Exception
         {
            // to[0] is null during the first press on b, so that deselect injects nothing. It is
            // set to null again after each injection, so only one deselect per drag is used.
            if (to[0] == null)
               return;
            mouse(cmc, MouseEvent.MOUSE_DRAGGED, to[0]);
            if (release[0])
               mouse(cmc, MouseEvent.MOUSE_RELEASED, to[0]);
            to[0] = null;
         }
      };
      core.registerForModuleEvt(edit, new CMapDeselectAllEntitiesEvt(), reentry, "hndlDeselect", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      try
      {
         // The press and release select b, so the press on a below has something to deselect
         // first.
         mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 300));
         mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(100, 300));
         to[0] = new Point(140, 100);
         // Pressing a deselects b, and during that deselect the handler drags to 140,100. The
         // test's own drag and release at 180 must then leave a moved by 80.
         mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 100));
         mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(180, 100));
         mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(180, 100));
         waitForX(a, ax + 80);
         // For b, the handler injects both the motion to 160,300 and the release, so b must end 60
         // pixels right without any further event from the test.
         to[0] = new Point(160, 300);
         release[0] = true;
         mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 300));
         waitForX(b, bx + 60);
      }
      finally
      {
         core.unregisterForModuleEvt(reentry, new CMapDeselectAllEntitiesEvt());
      }
      core.destroyWnd(wnd);
   }

   /** A press selects a connection; dragging its control point then moves the point. */
   @Test
   public void draggingAControlPointMovesIt() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      // Connects a to a second concept at 400,100. The loop below finds the graphical connection
      // that starts at a.
      edit.connect(cmc, a, edit.addConcept(cmc, "b", new Point(400, 100)), null);
      GraphicalConnection gcon = null;
      for (Enumeration en = cmc.getAllGraphicalEntitys(); en.hasMoreElements();)
      {
         Object o = en.nextElement();
         if (o instanceof GraphicalConnection && ((GraphicalConnection)o).getFirstGraphicalNodeRef() == a)
            gcon = (GraphicalConnection)o;
      }
      CMapAddConnectionCtrlPtEvt bend = new CMapAddConnectionCtrlPtEvt(edit);
      bend._cmapComp = cmc;
      bend._ge = gcon;
      // Puts control point 1 at 175,100 on the straight line between the two concepts. The press
      // below at that point then lands on the connection.
      bend._ctrlPt = 1;
      bend._x = 175;
      bend._y = 100;
      core.postModuleEvt(bend);

      // The first press and release only select the connection. The second press, on the control
      // point of the selected connection, drags the point to 180,160.
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(175, 100));
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(175, 100));
      assertSame(gcon, cmc.getSelectedGraphicalEntitys().nextElement());
      assertEquals(1, countSelected(cmc));
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(175, 100));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(175, 130));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(180, 160));
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(180, 160));
      assertEquals(new Point(180, 160), gcon.getControlPointRefs().nextElement());
      core.destroyWnd(wnd);
   }

   /** Folder entries from the Views window dropped on a concept: a resource group linking to the resource. */
   @Test
   public void droppingAMyCmapsResourceOnAConceptLinksIt() throws Exception
   {
      // Saves a new map "B" in My Cmaps and waits for the reply. The saved info then gets the
      // server and folder ids of My Cmaps, and the link's project id is later checked against that
      // folder id.
      ResourceInfo local = new FolderFetcher(core, edit).getLocalInfo();
      ResourceInfo bri = new ResourceInfo("B", "", "", "", CMapViewerMod.CMAP_MIME_TYPE);
      EventSynchronizer es = new EventSynchronizer(core, edit, new SaveResourceEvt(edit, local.getCachedServerId(),
         local.getResourceId(), bri, "guest", "guest",
         CMapCreationHelper.createCmap(bri, null, null, null, -1, -1, null, null, null, null, null).getConceptMapRef(),
         null), new SaveResourceRepEvt(), 60, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      SaveResourceRepEvt rep = (SaveResourceRepEvt)es.getReplyEvent();
      assertNull(rep._exception);
      ResourceInfo saved = rep._resourceInfo;
      saved.cacheServerId(local.getCachedServerId());
      saved.cacheProjectId(local.getResourceId());

      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      final Vector entries = new Vector();
      entries.add(new ViewEntry(saved));
      // The Transferable offers only the folder-entries flavor and returns the one-entry vector
      // for it.
      final Transferable t = new Transferable() {
         public DataFlavor[] getTransferDataFlavors()
         {
            return new DataFlavor[] {FolderEntry.FOLDER_ENTRIES_FLAVOR};
         }

         public boolean isDataFlavorSupported(DataFlavor df)
         {
            return FolderEntry.FOLDER_ENTRIES_FLAVOR.equals(df);
         }

         public Object getTransferData(DataFlavor df)
         {
            return entries;
         }
      };
      // The DropTarget on a throwaway JPanel only supplies a context. Overriding getTransferable
      // lets the drop event carry the entries without a real drag.
      DropTargetDropEvent dtde = new DropTargetDropEvent(new DropTarget(new JPanel(), null).getDropTargetContext(),
                                                         new Point(100, 100), DnDConstants.ACTION_COPY,
                                                         DnDConstants.ACTION_COPY) {
         public Transferable getTransferable()
         {
            return t;
         }
      };
      core.postModuleEvt(new CMapDroppedObjectEvt(edit, dtde, a, cmc));

      ResourceLink rl = null;
      // Polls up to 10 s for a resource group on a's node. Each pass also checks that the group
      // has a graphical form in this map.
      for (int i = 0; i < 100 && rl == null; i++)
      {
         Thread.sleep(100);
         Enumeration groups = a.getNodeRef().getResourceGroupRefs();
         if (groups.hasMoreElements())
         {
            ResourceGroup rg = (ResourceGroup)groups.nextElement();
            Enumeration links = rg.getResourceLinkRefs();
            rl = links.hasMoreElements() ? (ResourceLink)links.nextElement() : null;
            assertNotNull(rg.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId()));
         }
      }
      assertNotNull("no resource link added", rl);
      // The link must refer to the saved resource within My Cmaps. Its graphical form must be the
      // instance the map component holds under its id.
      assertEquals(saved.getResourceId(), rl.getResourceReferenceRef().getResourceId());
      assertEquals(local.getResourceId(), rl.getResourceReferenceRef().getProjectId());
      GraphicalResourceLink grl = (GraphicalResourceLink)rl.getGraphicalRepRef(cmc.getGraphicalConceptMapRef().getId());
      assertSame(grl, cmc.getGraphicalEntity(grl.getId()));
      core.destroyWnd(wnd);
   }

   /** A shift drag of a concept onto another puts it inside that one. */
   @Test
   public void shiftDragOfAConceptOntoAnotherNestsIt() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
      GraphicalConcept b = edit.addConcept(cmc, "b", new Point(300, 100));
      // Clearing the selection first makes the shift press on a start a new drag of a alone.
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(edit);
      des._cmapComp = cmc;
      core.postModuleEvt(des);
      int shift = InputEvent.SHIFT_DOWN_MASK;
      // Shift is held on every event of the drag, and the release lands on b at 300,100.
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(100, 100), shift);
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(200, 100), shift);
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(300, 100), shift);
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(300, 100), shift);
      for (int i = 0; i < 50 && a.getNodeRef().getParentBigNodeRef() == null; i++)
         Thread.sleep(100);
      assertSame(b.getNodeRef(), a.getNodeRef().getParentBigNodeRef());
      core.destroyWnd(wnd);
   }

   /** A CMapSaveMapEvt saves a map saved before where it was, answered by a CMapMapSavedEvt. */
   @Test
   public void saveMapEvtSavesAndTellsTheMapWasSaved() throws Exception
   {
      // The map is saved once beforehand, so this save has a place to go without asking for one.
      CMapWnd wnd = openSavedMap("S");
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      edit.addConcept(cmc, "saved", new Point(100, 100));
      CMapSaveMapEvt sme = new CMapSaveMapEvt(edit);
      sme._cmapComp = cmc;
      EventSynchronizer es = new EventSynchronizer(core, edit, sme, new CMapMapSavedEvt(), 60, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      CMapMapSavedEvt saved = (CMapMapSavedEvt)es.getReplyEvent();
      assertNotNull("no CMapMapSavedEvt", saved);
      assertNull(saved._xcp);
      assertSame(cmc, saved._cmapComp);
      // The SAVED_ONCE marker of 1 on the map's resource info is taken as evidence that a save
      // happened.
      assertEquals(Integer.valueOf(1),
                   cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef().getTrans("SAVED_ONCE"));
      // autosave passes over the map while unchanged (a save would mark it SAVED_ONCE again), then saves it changed
      ResourceInfo ri = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
      // With the marker removed, an autosave of the unchanged map must leave it unset. After a
      // change, the next autosave must set it again.
      ri.removeTrans("SAVED_ONCE");
      edit.hndlAutoSaveNow(new AutoSaveNowEvt(edit));
      assertNull(ri.getTrans("SAVED_ONCE"));
      edit.addConcept(cmc, "changed", new Point(200, 100));
      edit.hndlAutoSaveNow(new AutoSaveNowEvt(edit));
      assertEquals(Integer.valueOf(1), ri.getTrans("SAVED_ONCE"));
      core.destroyWnd(wnd);
   }

   /** A map named name saved in My Cmaps, opened in a map window. */
   private static CMapWnd openSavedMap(String name) throws Exception
   {
      ResourceInfo local = new FolderFetcher(core, edit).getLocalInfo();
      ResourceInfo ri = new ResourceInfo(name, "", "", "", CMapViewerMod.CMAP_MIME_TYPE);
      ConceptMap cm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null)
         .getConceptMapRef();
      EventSynchronizer es = new EventSynchronizer(core, edit, new SaveResourceEvt(edit, local.getCachedServerId(),
         local.getResourceId(), ri, "guest", "guest", cm, null), new SaveResourceRepEvt(), 60, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      SaveResourceRepEvt rep = (SaveResourceRepEvt)es.getReplyEvent();
      assertNull(rep._exception);
      ResourceInfo saved = rep._resourceInfo;
      saved.cacheServerId(local.getCachedServerId());
      saved.cacheProjectId(local.getResourceId());
      // The opened map gets the saved resource info, with the ids cached above, as its own.
      cm.setResourceInfoRef(saved);
      return CMapViewerMod.getDefaultModule().showInWindow(cm, saved);
   }

   /** A mouse event at map point pt, given to the map's own listeners on the Swing thread. */
   private static void mouse(final CMapComponent cmc, final int id, Point pt) throws Exception
   {
      mouse(cmc, id, pt, 0);
   }

   private static void mouse(final CMapComponent cmc, final int id, Point pt, final int keys) throws Exception
   {
      // Converts the map point to component coordinates, so tests can give positions as map
      // points.
      final Point p = cmc.MapToComponent(pt);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            // The button-1 mask is added for press and drag but not for release, since the button
            // is already up when it is released. Click count is 1 and the popup trigger is false.
            cmc.dispatchEvent(new MouseEvent(cmc, id, System.currentTimeMillis(),
                                             keys | (id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK),
                                             p.x, p.y, 1, false, MouseEvent.BUTTON1));
         }
      });
   }

   /** The right press (the popup trigger here) at map point pt, with the keys held, given to the map. */
   private static void rightPress(final CMapComponent cmc, Point pt, final int keys) throws Exception
   {
      final Point p = cmc.MapToComponent(pt);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            // Marked as the popup trigger, with button 3 and its down mask.
            cmc.dispatchEvent(new MouseEvent(cmc, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                             keys | InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
         }
      });
   }

   /** A key pressed (and released) in the map, with the keys held, as the keyboard gives it. */
   private static void key(final CMapComponent cmc, final int code, final int keys) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            // Only press and release are sent, with no KEY_TYPED in between.
            cmc.dispatchEvent(new KeyEvent(cmc, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), keys, code,
                                           KeyEvent.CHAR_UNDEFINED));
            cmc.dispatchEvent(new KeyEvent(cmc, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), keys, code,
                                           KeyEvent.CHAR_UNDEFINED));
         }
      });
   }

   private static void waitForConcepts(CMapComponent cmc, int n) throws Exception
   {
      // Polls up to 5 s, then asserts, so a failure reports the last count seen.
      for (int i = 0; i < 50 && countConcepts(cmc) != n; i++)
         Thread.sleep(100);
      assertEquals(n, countConcepts(cmc));
   }

   private static void waitForX(GraphicalConcept gc, int x) throws Exception
   {
      for (int i = 0; i < 50 && gc.getX() != x; i++)
         Thread.sleep(100);
      assertEquals(x, gc.getX());
   }

   /** File/New Cmap; the map window it opens. */
   private static CMapWnd openNewMap() throws Exception
   {
      // Windows open before the request are recorded, so the new one can be told apart from them.
      Set<Object> before = new HashSet<Object>();
      for (Enumeration en = core.getAllWndInstances("CMapWnd"); en.hasMoreElements();)
         before.add(en.nextElement());
      edit.newCMap();
      for (int i = 0; i < 100; i++)
      {
         for (Enumeration en = core.getAllWndInstances("CMapWnd"); en.hasMoreElements();)
         {
            Object w = en.nextElement();
            // the window is listed before its map is put in it
            if (!before.contains(w) && ((CMapWnd)w).getCMapComponentInFocus() != null)
               return (CMapWnd)w;
         }
         Thread.sleep(100);
      }
      // Fails with this message after about 10 s without a new window holding a map. The return is
      // never reached.
      assertNotNull("no map window opened", null);
      return null;
   }

   private static void select(CMapComponent cmc, GraphicalEntity ge) throws Exception
   {
      // Selects through a posted CMapSelectEntityEvt, the same event other modules use, rather
      // than through the component.
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(edit);
      sel._cmapComp = cmc;
      sel._ge = ge;
      core.postModuleEvt(sel);
   }

   /** Chooses the item at path of wnd's menu, as the user does; waits for the Swing thread. */
   private static void clickMenu(final CMapWnd wnd, final String path) throws Exception
   {
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            wnd.getMenuItem(path).doClick();
         }
      });
      // This empty runnable returns only after events queued on the Swing thread before it,
      // including those the click queued, have been handled.
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
         }
      });
   }

   private static int countSelected(CMapComponent cmc)
   {
      int n = 0;
      // The loop advances the enumeration in its update clause and counts each element.
      for (Enumeration en = cmc.getSelectedGraphicalEntitys(); en.hasMoreElements(); en.nextElement())
         n++;
      return n;
   }

   private static int countConcepts(CMapComponent cmc)
   {
      int n = 0;
      // Counts only GraphicalConcept entities, so connections and other entities do not change the
      // count.
      Enumeration en = cmc.getAllGraphicalEntitys();
      while (en.hasMoreElements())
         if (en.nextElement() instanceof GraphicalConcept)
            n++;
      return n;
   }
}
