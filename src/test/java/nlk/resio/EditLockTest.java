/*
 * Drives the shared client through creating a folder on the test server, saving a new one-concept
 * map into it, and opening that map again so its window takes the edit lock. It then starts
 * EditLockPeer as a separate process and reads the peer's output file for the result of the
 * competing save. The peer learns the server, folder and map only through the -Dlock.* system
 * properties, so both sides must use the same names. Every wait is a bounded poll in 100 ms steps.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import core.TestClient;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.synCollab.CollaborationPeer;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

/**
 * Edit locks on a CmapServer's maps: this client opens a map from the server and so holds its
 * lock; a second client (EditLockPeer, in a JVM of its own) opening the same map and saving it
 * over the server's is refused with the lock error, and the server's map stays as it was.
 */
public class EditLockTest extends ClientWithServer
{
   @Test
   public void aSaveOverAMapAnotherClientHoldsIsRefused() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      FolderFetcher ff = new FolderFetcher(_core, edit);
      ServerInfo si = CollaborationPeer.addPlace(_port, _webPort);
      ObjectId serverId = new ObjectId(si.getServerId());
      nlk.base.PlaceInfo place = TestClient.placeInfo(ff, si);
      ObjectId root = place.getRootFolderInfo().getResourceId();
      // The folder is created with the root folder's admin account, and a null _exception on the
      // reply means it was made.
      CreateFolderRepEvt created = (CreateFolderRepEvt)TestClient.request(_core, edit, new CreateFolderEvt(
         edit, serverId, root, "Shared", "", "Tester", "Tester", null, "admin", "changeit", null),
                                                            new CreateFolderRepEvt());
      assertNull(created._exception);
      ResourceInfo folder = TestClient.listed(ff, serverId, root, "Shared");

      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      edit.addConcept(cmc, "Sun", new Point(100, 100));
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ri.setResourceName("Locked map");
      // Setting the cached server and folder ids on the map's info is what points saveCMap at the
      // "Shared" folder on this server instead of a local place.
      ri.cacheServerId(serverId);
      ri.cacheProjectId(folder.getResourceId());
      // saveCMap reports failure by returning the exception, so null means the map was stored.
      assertEquals(null, edit.saveCMap(cm, ri));
      TestClient.settle();
      _core.destroyWnd(wnd);
      ResourceInfo saved = TestClient.listed(ff, serverId, folder.getResourceId(), "Locked map");

      // opened from the place: its window holds the map's lock
      assertTrue(FolderFetcher.openResource("Locked map", serverId, folder.getResourceId(), saved.getResourceId(),
                                            null, false, _core, edit));
      ConceptMap mine = TestClient.waitForMapWnd(_core, null).getCMapComponentInFocus().getGraphicalConceptMapRef()
         .getConceptMapRef();
      // Polls up to 300 times at 100 ms, about 30 s, for the lock token that opening the map puts
      // in the info's transient values.
      for (int i = 0; i < 300 && mine.getResourceInfoRef().getTrans("CMVM_LOCK_TOKEN") == null; i++)
         Thread.sleep(100);
      assertNotNull("the map is locked", mine.getResourceInfoRef().getTrans("CMVM_LOCK_TOKEN"));

      Path peerOut = _dir.resolve("peer.txt");
      _peer = ServerProcess.start(Files.createDirectories(_dir.resolve("peer")), _dir.resolve("peerhome"), peerOut,
                                  EditLockPeer.class, "-Djava.awt.headless=false", "-Dlock.port=" + _port,
                                  "-Dlock.webPort=" + _webPort, "-Dlock.server=" + serverId,
                                  "-Dlock.folder=" + folder.getResourceId(), "-Dlock.map=" + saved.getResourceId());
      String line = null;
      // Up to 1200 rounds of 100 ms, about two minutes; each round reads the whole file again
      // because the peer writes it while it runs.
      for (int i = 0; i < 1200 && line == null; i++)
      {
         // ISO-8859-1 maps every byte to a character, so reading a half-written or non-UTF-8 line
         // never fails to decode.
         for (String l : Files.readAllLines(peerOut, StandardCharsets.ISO_8859_1))
            if (l.startsWith("save: "))
               line = l;
         Thread.sleep(100);
      }
      assertNotNull("the second client did not save:\n" + ServerProcess.tail(peerOut), line);
      // The peer prints the exception with its toString, which begins with the class name, so the
      // prefix names the lock error.
      assertTrue(line, line.startsWith("save: nlk.exception.resio.ResourceAlreadyLockedXcp"));
      ResourceInfo after = TestClient.listed(ff, serverId, folder.getResourceId(), "Locked map");
      // An equal modification time shows that the refused save wrote nothing to the server's copy.
      assertEquals("the server's map is unchanged", saved.getTimeResourceModifiedRef().getTime(),
                   after.getTimeResourceModifiedRef().getTime());
   }

}
