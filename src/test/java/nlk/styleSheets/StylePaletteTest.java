/*
 * Drives the styles palette of a full client with windows. One Core serves both tests: the first
 * call of selectedConcept starts it, and endClient ends it after the class. Each test starts with
 * selectedConcept, which closes every map window, makes a new map with one concept, selects that
 * concept through a posted event and points the styles module at the map's component. The first
 * test sets text attributes, saves the map to the local folder, closes it, reopens it and checks
 * the attributes again. The second test opens the Add Style dialog, answers it on the event thread
 * and checks the style tree and the concept's parent style.
 */
package nlk.styleSheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A change made on the Styles palette restyles the selected concept, and the map keeps it when saved;
 * Add Style of the named styles lists the new style under its name and gives it to the selected concept.
 */
public class StylePaletteTest
{
   /**
    * One temporary folder for the whole class serves as the client's home, and JUnit deletes it
    * after the last test.
    */
   @ClassRule
   public static TemporaryFolder _home = new TemporaryFolder();

   /**
    * This stays null until the first selectedConcept call, and both tests share it.
    */
   private static Core _core;

   @AfterClass
   public static void endClient()
   {
      // The Core can still be null here, because every test is skipped before it is made when
      // there is no display.
      if (_core != null)
         _core.terminate();
   }

   /** The one map window of the client (started once), new, with a concept of that label, selected. */
   private static GraphicalConcept selectedConcept(String label) throws Exception
   {
      // A failed assumption marks the test skipped, not failed.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      if (_core == null)
      {
         _core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
         // Loads the full module list from the resource, so the client has every module.
         _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      }
      // Collections.list copies the enumeration before any window is destroyed. After this loop,
      // the only map window is the one newCMap opens next.
      for (Object w : Collections.list(_core.getAllWndInstances()))
         if (w instanceof CMapWnd)
            _core.destroyWnd((CMapWnd)w);
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      edit.newCMap();
      CMapComponent cmc = TestClient.waitForMapWnd(_core, null).getCMapComponentInFocus();
      GraphicalConcept gc = edit.addConcept(cmc, label, new Point(100, 100));
      // Posts the same selection event a click on the concept would raise, with its component and
      // entity filled in.
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(edit);
      sel._cmapComp = cmc;
      sel._ge = gc;
      _core.postModuleEvt(sel);
      // Lets the posted selection be handled before the styles module is given the component.
      TestClient.settle();
      // From here on, the styles module's selected-entity calls act on this map's component.
      StyleSheetMod.getDefaultModule().setCurrentCMapComponent(cmc);
      return gc;
   }

   @Test
   public void aPaletteChangeRestylesTheSelectedConceptAndIsSaved() throws Exception
   {
      GraphicalConcept gc = selectedConcept("Rain");
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      // Adds a second concept that is not selected, so the map holds more than the one concept
      // being styled.
      edit.addConcept(cmc, "Clouds", new Point(150, 300));

      // what the palette's text page does for size 24, bold and red
      StyleSheetMod styles = StyleSheetMod.getDefaultModule();
      styles.setSelectedEntitiesAttribute("text.font.size", 24);
      // The value 1 equals java.awt.Font.BOLD.
      styles.setSelectedEntitiesAttribute("text.font.style", 1);
      styles.setSelectedEntitiesAttribute("text.color", new ExtColor(255, 0, 0));
      TestClient.settle();
      // Each value is read through the drawing context with the concept's style sheet, which
      // resolves it as drawing does.
      assertEquals(24, cmc.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_FONT_SIZE, gc.getStyleSheet()));
      assertEquals(new ExtColor(255, 0, 0), cmc.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_COLOR, gc.getStyleSheet()));

      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      // The local info carries the server and project ids of the local folder. Copying them into
      // the map's resource info makes saveCMap write the map there.
      ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
      ri.setResourceName("Styled map");
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      // saveCMap returns the exception on failure, or null on success.
      assertNull(edit.saveCMap(cm, ri));
      TestClient.settle();
      _core.destroyWnd(wnd);
      // The map is reopened by the resource id that the save stored in ri. waitForMapWnd then
      // waits for a window other than the destroyed one.
      FolderFetcher.openResource("Styled map", local.getCachedServerId(), local.getCachedProjectId(),
                                 ri.getResourceId(), null, false, _core, edit);
      CMapComponent reopened = TestClient.waitForMapWnd(_core, wnd).getCMapComponentInFocus();
      TestClient.settle();
      // The reopened concepts are new objects, so Rain is found by its label. If Rain is missing,
      // rain stays null and the next line throws NullPointerException.
      GraphicalConcept rain = null;
      for (Enumeration en = reopened.getAllGraphicalEntitys(); en.hasMoreElements(); )
      {
         GraphicalEntity ge = (GraphicalEntity)en.nextElement();
         if (ge instanceof GraphicalConcept && "Rain".equals(((GraphicalConcept)ge).getConceptRef().getLabel()))
            rain = (GraphicalConcept)ge;
      }
      assertEquals(24, reopened.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_FONT_SIZE, rain.getStyleSheet()));
      // Font style is checked only after reopening, here as the bold value 1.
      assertEquals(1, reopened.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_FONT_STYLE, rain.getStyleSheet()));
      assertEquals(new ExtColor(255, 0, 0), reopened.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_COLOR, rain.getStyleSheet()));
   }

   @Test
   public void addStyleListsTheNamedStyleAndAppliesItToTheSelectedConcept() throws Exception
   {
      GraphicalConcept gc = selectedConcept("Snow");

      // Format > Styles, then the Add Style button of the named styles
      StyleSheetMod styles = StyleSheetMod.getDefaultModule();
      // Opens the palette on the event thread and waits until it shows.
      SwingUtilities.invokeAndWait(styles::showPalette);
      // The action is queued without waiting, because it shows the dialog and the test must keep
      // running to find it.
      SwingUtilities.invokeLater(styles._ssPanel::addActionFired);
      SSPanel.GetNewStyleSheetInfoDLG dlg = null;
      // Polls all windows up to 100 times, 100 ms apart, which is about 10 s. If the dialog never
      // shows, dlg stays null and the lambda below throws NullPointerException.
      for (int i = 0; i < 100 && dlg == null; i++, Thread.sleep(100))
         for (Window w : Window.getWindows())
            if (w instanceof SSPanel.GetNewStyleSheetInfoDLG && w.isShowing())
               dlg = (SSPanel.GetNewStyleSheetInfoDLG)w;
      final SSPanel.GetNewStyleSheetInfoDLG addDlg = dlg;
      // Types the name and fires "ok" on the event thread, as pressing OK would.
      SwingUtilities.invokeAndWait(() -> {
         addDlg._jtf.setText("Rainy");
         addDlg.actionPerformed(new ActionEvent(addDlg, ActionEvent.ACTION_PERFORMED, "ok"));
      });
      TestClient.settle();

      List<String> listed = new ArrayList<String>();
      // Walks the whole tree breadth first and skips any leaf without a style sheet.
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)styles._ssPanel._tree.getModel().getRoot();
      for (Enumeration en = root.breadthFirstEnumeration(); en.hasMoreElements(); )
      {
         Object node = en.nextElement();
         if (node instanceof SSLeaf && ((SSLeaf)node)._ss != null)
            listed.add(((SSLeaf)node)._ss.getName());
      }
      // On failure, the message lists the names that were found.
      assertTrue(listed.toString(), listed.contains("Rainy"));
      // The new named style becomes the parent of the concept's own style sheet.
      assertEquals("Rainy", gc.getStyleSheet().getParent().getName());
   }
}
