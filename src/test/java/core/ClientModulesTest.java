/*
 * Builds one client Core for the whole class in a temporary home, loads the modules named in the
 * module list once, and shares the Core, that list and the loaded modules with the tests through
 * static fields. One test checks that loading reported no problem and made one module per listed
 * name. The other builds a two-concept map, saves it in the local place, closes its window and
 * reopens it from that place's listing, then compares the labels. The Core is terminated once,
 * after every test has run.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.base.Core;
import core.base.Module;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

/**
 * The desktop client's Core with every module of core/ModuleList.txt, as CoreStarter makes it,
 * with its profile in a temporary home directory.
 */
public class ClientModulesTest
{
   /**
    * The rule makes the folder before loadClient runs and deletes it after endClient, so the home
    * directory lasts as long as the Core does.
    */
   @ClassRule
   public static TemporaryFolder _home = new TemporaryFolder();

   private static Core _core;
   private static List<String> _listed;
   private static List<Module> _loaded;

   @BeforeClass
   public static void loadClient() throws Exception
   {
      // A headless JVM skips the class instead of failing it; _core then stays null, which
      // endClient checks.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
      _listed = Core.readModuleList(Core.MODULE_LIST_RESOURCE);
      // The returned list is kept so its size can be compared with the number of listed names.
      _loaded = _core.loadModules(_listed);
   }

   @AfterClass
   public static void endClient()
   {
      // Skipped runs never made a Core, so there is nothing to terminate.
      if (_core != null)
         _core.terminate();
   }

   @Test
   public void everyListedModuleLoadsWithoutError() throws Exception
   {
      // Comparing against an empty list makes a failure print every reported problem.
      assertEquals(Collections.emptyList(), _core.getLoadProblems());
      assertEquals(_listed.size(), _loaded.size());
      // Each listed name is a class name, so the module found under it must be exactly that class,
      // not a subclass.
      for (String name : _listed)
         assertEquals(name, _core.getModule(name).getClass().getName());
   }

   @Test
   public void aMapMadeConnectedAndSavedOpensAgainFromTheLocalPlace() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept sun = edit.addConcept(cmc, "Sun", new Point(100, 100));
      GraphicalConcept light = edit.addConcept(cmc, "Light", new Point(150, 300));
      assertTrue(edit.connect(cmc, sun, light, null));

      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      // The local place's server and project ids are copied into the map's resource info, so the
      // save goes to the place whose listing is read below.
      ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
      ri.setResourceName("Sun map");
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      // Any value other than null from saveCMap is taken as a failed save.
      assertEquals(null, edit.saveCMap(cm, ri));
      TestClient.settle();
      _core.destroyWnd(wnd);

      // The folder is listed as a guest; if several entries share the name, the last one wins.
      Vector toc = new FolderFetcher(_core, edit).getFolderTOC(local.getCachedServerId(), local.getCachedProjectId(),
                                                              "guest", "guest", null);
      ResourceInfo saved = null;
      for (int i = 0; i < toc.size(); i++)
         if ("Sun map".equals(((ResourceInfo)toc.elementAt(i)).getResourceName()))
            saved = (ResourceInfo)toc.elementAt(i);
      assertNotNull("the map is listed in the local place", saved);
      assertTrue(FolderFetcher.openResource("Sun map", local.getCachedServerId(), local.getCachedProjectId(),
                                            saved.getResourceId(), null, false, _core, edit));
      // Passing the closed window makes the wait skip it and return only a newly opened one.
      ConceptMap reopened = TestClient.waitForMapWnd(_core, wnd).getCMapComponentInFocus().getGraphicalConceptMapRef()
         .getConceptMapRef();
      assertEquals(List.of("Light", "Sun"), TestClient.conceptLabels(reopened));
      // The connection runs through a linking phrase whose label the test does not set, so it is
      // read back from the reopened map; one connection gives two links, and the expected order
      // assumes the phrase sorts before "Sun".
      String phrase = ((Node)reopened.getLinkingPhraseRefs().nextElement()).getLabel();
      assertEquals(List.of(phrase + " -> Light", "Sun -> " + phrase), TestClient.linkLabels(reopened));
   }
}
