package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.UserInfo;

/**
 * The desktop client's Core with every module of core/ModuleList.txt, as CoreStarter makes it,
 * with its profile in a temporary home directory.
 */
public class ClientModulesTest
{
   @ClassRule
   public static TemporaryFolder _home = new TemporaryFolder();

   private static Core _core;
   private static List<String> _listed;
   private static List<Module> _loaded;

   @BeforeClass
   public static void loadClient() throws Exception
   {
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      System.setProperty("user.home", _home.getRoot().getAbsolutePath());
      CMapSettings settings = new CMapSettings();
      // the user is known, so no first-start dialog opens
      UserInfo.setUserInfo(new UserInfo("Tester", "Test org", "tester@example.org"), settings);
      _core = new Core(settings);
      _listed = Core.readModuleList(Core.MODULE_LIST_RESOURCE);
      _loaded = _core.loadModules(_listed);
   }

   @AfterClass
   public static void endClient()
   {
      if (_core != null)
         _core.terminate();
   }

   @Test
   public void everyListedModuleLoadsWithoutError() throws Exception
   {
      assertEquals(Collections.emptyList(), _core.getLoadProblems());
      assertEquals(_listed.size(), _loaded.size());
      for (String name : _listed)
         assertEquals(name, _core.getModule(name).getClass().getName());
   }

   @Test
   public void aMapMadeConnectedAndSavedOpensAgainFromTheLocalPlace() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      edit.newCMap();
      CMapWnd wnd = waitForMapWnd(null);
      settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept sun = edit.addConcept(cmc, "Sun", new Point(100, 100));
      GraphicalConcept light = edit.addConcept(cmc, "Light", new Point(150, 300));
      assertTrue(edit.connect(cmc, sun, light, null));

      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
      ri.setResourceName("Sun map");
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      assertEquals(null, edit.saveCMap(cm, ri));
      settle();
      _core.destroyWnd(wnd);

      Vector toc = new FolderFetcher(_core, edit).getFolderTOC(local.getCachedServerId(), local.getCachedProjectId(),
                                                              "guest", "guest", null);
      ResourceInfo saved = null;
      for (int i = 0; i < toc.size(); i++)
         if ("Sun map".equals(((ResourceInfo)toc.elementAt(i)).getResourceName()))
            saved = (ResourceInfo)toc.elementAt(i);
      assertNotNull("the map is listed in the local place", saved);
      assertTrue(FolderFetcher.openResource("Sun map", local.getCachedServerId(), local.getCachedProjectId(),
                                            saved.getResourceId(), null, false, _core, edit));
      ConceptMap reopened = waitForMapWnd(wnd).getCMapComponentInFocus().getGraphicalConceptMapRef()
         .getConceptMapRef();
      List<String> concepts = new ArrayList<String>();
      for (Enumeration en = reopened.getConceptRefs(); en.hasMoreElements(); )
         concepts.add(((Node)en.nextElement()).getLabel());
      Collections.sort(concepts);
      assertEquals(List.of("Light", "Sun"), concepts);
      List<String> links = new ArrayList<String>();
      for (Enumeration en = reopened.getConnectionRefs(); en.hasMoreElements(); )
      {
         Connection c = (Connection)en.nextElement();
         links.add(c.getFirstNodeRef().getLabel() + " -> " + c.getSecondNodeRef().getLabel());
      }
      Collections.sort(links);
      String phrase = ((Node)reopened.getLinkingPhraseRefs().nextElement()).getLabel();
      assertEquals(List.of(phrase + " -> Light", "Sun -> " + phrase), links);
   }

   /** Lets the modules finish with a window (their handlers run on worker and Swing threads). */
   private static void settle() throws Exception
   {
      Thread.sleep(1500);
      javax.swing.SwingUtilities.invokeAndWait(() -> { });
   }

   /** The first open map window other than notThis, waited for up to 30 s. */
   private static CMapWnd waitForMapWnd(CoreWnd notThis) throws Exception
   {
      for (int i = 0; i < 300; i++)
      {
         for (Enumeration en = _core.getAllWndInstances(); en.hasMoreElements(); )
         {
            Object w = en.nextElement();
            if (w instanceof CMapWnd && w != notThis && ((CMapWnd)w).getCMapComponentInFocus() != null)
               return (CMapWnd)w;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no map window opened");
   }
}
