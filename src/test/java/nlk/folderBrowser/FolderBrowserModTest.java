package nlk.folderBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.base.Core;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.placeManager.PlaceInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.util.CMapSettings;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The folder browser lists the maps of a local folder: the local place is rooted at a temporary
 * folder holding a map file, and the browser lists that folder through the resource manager.
 * A place added as the places profile panel adds one appears in the Views window, and goes when
 * it is removed.
 */
public class FolderBrowserModTest
{
   private static File _root;

   @BeforeClass
   public static void startClient() throws Exception
   {
      // the settings keep the user's profile under user.home: use a scratch one
      System.setProperty("user.home", Files.createTempDirectory("fbhome").toString());
      _root = Files.createTempDirectory("fbtest").toFile();
      // The listing is checked by name alone; the file's content is never read here.
      Files.write(new File(_root, "Water cycle.cmap").toPath(), new byte[] { 'P', 'K', 3, 4 });
      CMapSettings settings = new CMapSettings();
      settings.put("server.rootfolder", _root.getAbsolutePath());
      // The core is not kept; the tests reach the modules through getDefaultModule.
      Core core = new Core(settings);
      core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                     "nlk.folderBrowser.FolderBrowserMod"));
   }

   @Test
   public void listsTheMapsOfATemporaryFolder() throws Exception
   {
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();

      ResourceInfo local = fb.getFolderFetcher().getLocalInfo();
      Vector listed = fb.listFolder(local.getCachedServerId(), local.getResourceId());
      ResourceInfo map = null;
      for (int i = 0; i < listed.size(); i++)
         if (((ResourceInfo)listed.elementAt(i)).getResourceName().startsWith("Water cycle"))
            map = (ResourceInfo)listed.elementAt(i);
      assertNotNull("the map is not listed: " + listed, map);

      // the My Places tree shows it under the local place once that is expanded
      FolderNode place = (FolderNode)fb.getViewNodeForResource(local.getCachedServerId(), local.getResourceId());
      fb.loadChildren(place);
      // The map shows as a resource node once the place is expanded.
      assertTrue(fb.getViewNodeForResource(local.getCachedServerId(), map.getResourceId()) instanceof ResourceNode);
   }

   @Test
   public void aPlaceAddedWhileRunningAppearsInTheViewsWindowAndGoesWhenRemoved() throws Exception
   {
      assumeFalse("the Views window needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
      FolderBrowserWnd wnd = fb.openFolderBrowserWnd();
      int port;
      // Port 0 asks for any free port; the socket closes at the end of the block, so nothing
      // answers on it.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
      {
         port = s.getLocalPort(); // closed again: a place that does not answer
      }

      // the place, checked and put in the places list as the places panel does
      PlaceManagerMod pmm = PlaceManagerMod.getPlaceManager();
      PlaceInfo entered = new PlaceInfo("cmapV3", "Test place", "127.0.0.1", port, port, "havent_tried", true, true);
      // An unreachable place is still accepted into the list, and leaves no last checked server
      // info.
      assertEquals(PlaceManagerMod.PLACE_IS_UNREACHABLE, pmm.checkPlace(entered));
      assertNull(pmm.getLastCheckedServerInfo());
      Vector places = pmm.getPlaceInfoList();
      places.add(entered);
      pmm.updatePlaceInfoList(places);
      String id = entered.getServerInfo().getServerId();

      // the Views window's tree shows it at the top level
      PlaceNode pn = null;
      // The tree is updated asynchronously, so this polls up to 300 times, 100 ms apart, until the
      // node hangs directly under the root.
      for (int i = 0; i < 300 && (pn == null || pn.getParent() != wnd._tree.getModel().getRoot()); i++, Thread.sleep(100))
         pn = fb.getPlaceNode(id);
      assertNotNull("no node for the place", pn);
      assertTrue(pn.getParent() == wnd._tree.getModel().getRoot());
      assertEquals("Test place", pn.getLabel());

      // removed from the places list: the node goes
      places = pmm.getPlaceInfoList();
      assertTrue(places.remove(entered));
      pmm.updatePlaceInfoList(places);
      // Removal is also applied asynchronously and is polled the same way.
      for (int i = 0; i < 300 && pn.getParent() != null; i++)
         Thread.sleep(100);
      assertNull("the place's node is still shown", pn.getParent());
      assertNull(fb.getPlaceNode(id));
      fb.getCore().destroyWnd(wnd);
   }
}
