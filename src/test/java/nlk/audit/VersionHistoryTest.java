/*
 * Once for the class, it sets up a CmapServer whose root folder is a Subversion working copy. It
 * creates a local repository, checks it out as serverRootFolder and writes the server folder with
 * audit.svn.enabled=true and free ports. It then starts CMapServerShell in its own process, waits
 * for its web port, and starts a client Core with its modules loaded. The test creates a folder
 * "Kept" and saves a new map there twice, first with concept "First" and then also with "Second".
 * It asks for the map's versions and opens the older one. After the tests the Core is terminated,
 * the server stopped and the temporary folder deleted.
 */
package nlk.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

import core.TestClient;
import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.audit.GetResourceVersionsEvt;
import nlk.event.audit.GetResourceVersionsRepEvt;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.resio.CMapServerShell;
import nlk.resio.ServerProcess;
import nlk.synCollab.CollaborationPeer;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

/**
 * Version history on a CmapServer whose root folder is a Subversion working copy and whose audit
 * service commits each save (audit.svn.enabled=true): a map saved twice lists its versions, newest
 * first, each with its title, author and date, and the older one opens with what it then held.
 */
public class VersionHistoryTest
{
   private static Path _dir;
   private static Process _server;
   private static Core _core;
   private static int _port;
   private static int _webPort;

   @BeforeClass
   public static void startServer() throws Exception
   {
      // An assumption failing in @BeforeClass makes JUnit skip every test of the class instead of
      // failing them.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _dir = Files.createTempDirectory("versions");
      Path server = Files.createDirectories(_dir.resolve("server"));
      // Registers SVNKit's support for local repository URLs, which createLocalRepository and the
      // checkout below use.
      FSRepositoryFactory.setup();
      SVNURL repo = SVNRepositoryFactory.createLocalRepository(_dir.resolve("repo").toFile(), true, false);
      // Checks out HEAD of the empty repository at full depth into the server's root folder, so
      // the files saved there are inside a working copy.
      SVNClientManager.newInstance().getUpdateClient().doCheckout(repo, server.resolve("serverRootFolder").toFile(),
                                                                  SVNRevision.HEAD, SVNRevision.HEAD,
                                                                  SVNDepth.INFINITY, false);
      _port = ServerProcess.freePort();
      _webPort = ServerProcess.freePort();
      // These lines are written into the server folder's settings: the two ports and
      // audit.svn.enabled=true.
      ServerProcess.cmapServerFolder(server, "server.port=" + _port, "webserver.port=" + _webPort,
                                     "audit.svn.enabled=true");
      // The services jar lists ServerProcess.SERVICES, which the server loads when it starts.
      ServerProcess.jar(server.resolve("cmapserver-services.jar"), ServerProcess.SERVICES);
      _server = ServerProcess.start(server, CMapServerShell.class);
      // Startup is awaited on the web port, with out.txt in the server folder passed along.
      ServerProcess.waitFor(_server, _webPort, server.resolve("out.txt"));
      _core = TestClient.newCore(_dir.resolve("home"));
      // The client modules come from the module list resource; CMapEditMod is taken from them
      // below.
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
   }

   @AfterClass
   public static void stop() throws Exception
   {
      if (_core != null)
         _core.terminate();
      ServerProcess.stop(_server);
      ServerProcess.delete(_dir);
   }

   @Test
   public void aMapSavedTwiceListsItsVersionsAndTheOlderOneOpens() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      FolderFetcher ff = new FolderFetcher(_core, edit);
      // Registers the test server as a place on the client and returns its ServerInfo; its server
      // id addresses the requests below.
      ServerInfo si = CollaborationPeer.addPlace(_port, _webPort);
      ObjectId serverId = new ObjectId(si.getServerId());
      nlk.base.PlaceInfo place = TestClient.placeInfo(ff, si);
      ObjectId root = place.getRootFolderInfo().getResourceId();
      // The folder is created as admin with password changeit, directly under the place's root
      // folder.
      CreateFolderRepEvt created = (CreateFolderRepEvt)TestClient.request(_core, edit, new CreateFolderEvt(
         edit, serverId, root, "Kept", "", "Tester", "Tester", null, "admin", "changeit", null),
                                                            new CreateFolderRepEvt());
      // A null _exception means the server created the folder.
      assertNull(created._exception);
      ObjectId folder = TestClient.listed(ff, serverId, root, "Kept").getResourceId();

      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      // The map holds only "First" at the time of the first save.
      edit.addConcept(cmc, "First", new Point(100, 100));
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ri.setResourceName("History map");
      ri.setResourceAuthorInfo("Ann Author", "", "");
      // The cached server and project ids set where saveCMap stores the map: the "Kept" folder on
      // this server.
      ri.cacheServerId(serverId);
      ri.cacheProjectId(folder);
      // saveCMap returns null when the save succeeds.
      assertEquals(null, edit.saveCMap(cm, ri));
      edit.addConcept(cmc, "Second", new Point(300, 100));
      // The second save uses the map's current resource info, now that the first save has put it
      // in place.
      assertEquals(null, edit.saveCMap(cm, cm.getResourceInfoRef()));
      TestClient.settle();
      _core.destroyWnd(wnd);
      // The map's id is taken from the folder listing after the window is closed.
      ObjectId map = TestClient.listed(ff, serverId, folder, "History map").getResourceId();

      // what Show Version History asks for
      GetResourceVersionsRepEvt rep = (GetResourceVersionsRepEvt)TestClient.request(_core, edit,
         new GetResourceVersionsEvt(edit, serverId, folder, map, "guest", "guest", null), new GetResourceVersionsRepEvt());
      assertNull(rep._exception);
      Vector versions = rep._resourceVersions;
      // The message shows the version list if it does not hold exactly two entries.
      assertEquals(versions.toString(), 2, versions.size());
      ResourceInfo newer = identity(versions, 0);
      ResourceInfo older = identity(versions, 1);
      assertTrue(older.getResourceName(), older.getResourceName().startsWith(".History map,v"));
      assertEquals("Ann Author", older.getResourceAuthor());
      // Less than or equal, because both saves can carry the same modification time.
      assertTrue(older.getTimeResourceModifiedRef().getTime() <= newer.getTimeResourceModifiedRef().getTime());
      // The first characters of the older version's id must be the map's id followed by ",v"; for
      // a map id "abc" these are the first 5 characters "abc,v".
      assertEquals(map + ",v", older.getResourceId().toString().substring(0, map.toString().length() + 2));

      // opened as a double click in the versions dialog opens it
      assertTrue(FolderFetcher.openResource(older.getResourceName(), older.getCachedServerId(),
                                            older.getCachedProjectId(), older.getResourceId(), null, false, _core,
                                            edit));
      CMapWnd opened = TestClient.waitForMapWnd(_core, null);
      // The older version was saved before "Second" was added, so "First" is its only concept.
      assertEquals(java.util.List.of("First"), TestClient.conceptLabels(
         opened.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef()));
   }

   /**
    * An element of the versions list is either a ResourceInfo or a ResourceIdentity; both give
    * back the ResourceInfo.
    */
   private static ResourceInfo identity(Vector versions, int i)
   {
      Object v = versions.elementAt(i);
      return (v instanceof ResourceInfo) ? (ResourceInfo)v : ((nlk.util.resourceChoosers.ResourceIdentity)v)._resourceInfo;
   }

}
