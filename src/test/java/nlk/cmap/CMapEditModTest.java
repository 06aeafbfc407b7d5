package nlk.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import core.base.Core;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.event.cmap.CMapAddConnectionCtrlPtEvt;
import nlk.event.cmap.CMapDeselectAllEntitiesEvt;
import nlk.event.cmap.CMapMouseClickedBackgroundEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.util.CMapComponent;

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
      core = new Core();
      core.loadModules(Arrays.asList("nlk.resourceViewerFactory.ResourceViewerFactoryMod", "nlk.cmap.CMapRenderMod",
                                     "nlk.styleSheets.StyleSheetMod",
                                     "nlk.cmap.CMapViewerMod", "nlk.cmap.CMapEditMod"));
      edit = (CMapEditMod)core.getModule("nlk.cmap.CMapEditMod");
   }

   @Test
   public void newMapGetsAConceptOnDoubleClick() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      assertEquals(0, countConcepts(cmc));

      CMapMouseClickedBackgroundEvt click = new CMapMouseClickedBackgroundEvt(edit);
      click._cmapComp = cmc;
      click._mevt = new MouseEvent(cmc, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 120, 80, 2, false,
                                   MouseEvent.BUTTON1);
      core.postModuleEvt(click);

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
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(60, 60));
      edit.addConcept(cmc, "b", new Point(260, 60));
      select(cmc, a);
      assertSame("one concept selected: the handle is over it", a, edit._handleNode);

      clickMenu(wnd, CMapEditMod.MENU_SELECT_ALL);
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
      CMapDeselectAllEntitiesEvt des = new CMapDeselectAllEntitiesEvt(edit);
      des._cmapComp = cmc;
      core.postModuleEvt(des);

      clickMenu(wnd, CMapEditMod.MENU_PASTE);
      for (int i = 0; i < 50 && countConcepts(cmc) < 2; i++)
         Thread.sleep(100);
      assertEquals(2, countConcepts(cmc));
      Enumeration en = cmc.getSelectedGraphicalEntitys();
      GraphicalConcept pasted = (GraphicalConcept)en.nextElement();
      assertEquals("apple", pasted.getNodeLabel());
      assertEquals(false, pasted == a);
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
      mouse(cmc, MouseEvent.MOUSE_PRESSED, new Point(20, 20));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(150, 120));
      mouse(cmc, MouseEvent.MOUSE_DRAGGED, new Point(400, 200));
      mouse(cmc, MouseEvent.MOUSE_RELEASED, new Point(400, 200));
      assertEquals(2, countSelected(cmc));
      core.destroyWnd(wnd);
   }

   /** A press selects a connection; dragging its control point then moves the point. */
   @Test
   public void draggingAControlPointMovesIt() throws Exception
   {
      CMapWnd wnd = openNewMap();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept a = edit.addConcept(cmc, "a", new Point(100, 100));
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
      bend._ctrlPt = 1;
      bend._x = 175;
      bend._y = 100;
      core.postModuleEvt(bend);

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

   /** A mouse event at map point pt, given to the map's own listeners on the Swing thread. */
   private static void mouse(final CMapComponent cmc, final int id, Point pt) throws Exception
   {
      final Point p = cmc.MapToComponent(pt);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            cmc.dispatchEvent(new MouseEvent(cmc, id, System.currentTimeMillis(),
                                             id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                                             p.x, p.y, 1, false, MouseEvent.BUTTON1));
         }
      });
   }

   /** File/New Cmap; the map window it opens. */
   private static CMapWnd openNewMap() throws Exception
   {
      Set<Object> before = new HashSet<Object>();
      for (Enumeration en = core.getAllWndInstances("CMapWnd"); en.hasMoreElements();)
         before.add(en.nextElement());
      edit.newCMap();
      for (int i = 0; i < 100; i++)
      {
         for (Enumeration en = core.getAllWndInstances("CMapWnd"); en.hasMoreElements();)
         {
            Object w = en.nextElement();
            if (!before.contains(w))
               return (CMapWnd)w;
         }
         Thread.sleep(100);
      }
      assertNotNull("no map window opened", null);
      return null;
   }

   private static void select(CMapComponent cmc, GraphicalEntity ge) throws Exception
   {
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
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
         }
      });
   }

   private static int countSelected(CMapComponent cmc)
   {
      int n = 0;
      for (Enumeration en = cmc.getSelectedGraphicalEntitys(); en.hasMoreElements(); en.nextElement())
         n++;
      return n;
   }

   private static int countConcepts(CMapComponent cmc)
   {
      int n = 0;
      Enumeration en = cmc.getAllGraphicalEntitys();
      while (en.hasMoreElements())
         if (en.nextElement() instanceof GraphicalConcept)
            n++;
      return n;
   }
}
