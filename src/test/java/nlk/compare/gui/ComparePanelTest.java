/*
 * Runs a full client against a throwaway home folder. It first builds a map with the concepts
 * "Sun" and "Light", saves it as "Other map" into the local folder, closes its window and finds
 * the saved entry by name in the folder listing. It then opens a second map with "Sun" and
 * "Water", opens the Compare panel from the window's menu, and calls CompareMod.compareMaps with
 * that saved entry. The order matters: the saved entry and the panel must both exist first,
 * because the comparison takes the saved map and the panel's checkbox choices. _core is created
 * inside the test and is ended by endClient.
 */
package nlk.compare.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.compare.CompareMod;
import nlk.compare.cmapCompare.BaseCmapComparator;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools/Compare Maps in the client: the open map is compared with a saved one, and the concepts
 * they share are highlighted and counted.
 */
public class ComparePanelTest
{
   @ClassRule
   public static TemporaryFolder _home = new TemporaryFolder();

   /**
    * This is static so that endClient can reach it. It stays null when the display assumption
    * skips the test before the client is created.
    */
   private static Core _core;

   @AfterClass
   public static void endClient()
   {
      // The null check covers the headless skip, where no client was ever started.
      if (_core != null)
         _core.terminate();
   }

   @Test
   public void comparingWithASavedMapHighlightsTheSharedConcepts() throws Exception
   {
      // Without a display the test is reported as skipped rather than failed.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());

      edit.newCMap();
      CMapWnd other = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = other.getCMapComponentInFocus();
      edit.addConcept(cmc, "Sun", new Point(100, 100));
      edit.addConcept(cmc, "Light", new Point(150, 300));
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      // The server and project ids of the local folder are copied onto the map's resource info, so
      // the save lands in the folder that getFolderTOC lists below with the same ids.
      ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
      ri.setResourceName("Other map");
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      // saveCMap reports success by returning null.
      assertNull(edit.saveCMap(cm, ri));
      TestClient.settle();
      // The first map's window is closed before the second map is made.
      _core.destroyWnd(other);
      ResourceInfo saved = null;
      Vector toc = new FolderFetcher(_core, edit).getFolderTOC(local.getCachedServerId(), local.getCachedProjectId(),
                                                              "guest", "guest", null);
      // This is a linear scan by name; if several entries share the name, the last one wins.
      for (int i = 0; i < toc.size(); i++)
         if ("Other map".equals(((ResourceInfo)toc.elementAt(i)).getResourceName()))
            saved = (ResourceInfo)toc.elementAt(i);
      assertNotNull(saved);

      edit.newCMap();
      final CMapWnd wnd = TestClient.waitForMapWnd(_core, other);
      TestClient.settle();
      GraphicalConcept sun = edit.addConcept(wnd.getCMapComponentInFocus(), "Sun", new Point(100, 100));
      GraphicalConcept water = edit.addConcept(wnd.getCMapComponentInFocus(), "Water", new Point(150, 300));
      // The menu click runs on the event thread and invokeAndWait blocks until it returns, so the
      // panel is in place before find searches for it.
      SwingUtilities.invokeAndWait(() -> wnd.getMenuItem(CompareMod.MENU_CMAPWND_COMPARE).doClick());
      TestClient.settle();
      ComparePanel panel = find(wnd.getContentPane());
      assertNotNull("the Compare panel is in the side panel", panel);

      // what "Compare with..." does once the user has chosen the saved map
      ((CompareMod)_core.getModule(CompareMod.class.getName())).compareMaps(wnd, saved,
         ComparePanel.checkedSequenceNums(panel._mapBoxes), ComparePanel.checkedSequenceNums(panel._textBoxes));
      // This polls for up to 600 × 100 ms = 60 s until the stats model has content; if it never
      // fills, the loop simply ends and the assertions below fail.
      for (int i = 0; i < 600 && panel._statsModel.isEmpty(); i++)
         Thread.sleep(100);
      TestClient.settle();

      String key = "nlk.base.graphicalconcept.background.color";
      assertEquals(BaseCmapComparator.COLOR_EXACT_MATCH, sun.getStyleSheet().get(key));
      // "Water" has no counterpart in the saved map, so its background must differ from the
      // exact-match colour.
      assertTrue(!BaseCmapComparator.COLOR_EXACT_MATCH.equals(water.getStyleSheet().get(key)));
      // Only "Sun" matches, so 1 of the 2 concepts gives 50%; the model's contents are the failure
      // message.
      assertTrue(String.valueOf(panel._statsModel), panel._statsModel.contains("Matched 1 of 2 (50%)  concepts."));
   }

   /**
    * Searches depth-first in component order and returns the first ComparePanel found, or null if
    * there is none.
    */
   private static ComparePanel find(Container c)
   {
      for (Component child : c.getComponents())
      {
         if (child instanceof ComparePanel)
            return (ComparePanel)child;
         if (child instanceof Container && find((Container)child) != null)
            return find((Container)child);
      }
      return null;
   }
}
