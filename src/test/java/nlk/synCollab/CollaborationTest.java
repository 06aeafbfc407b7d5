package nlk.synCollab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

import core.TestClient;
import edu.cyverix.io.RequestSender;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.CreateFolderEvt;
import nlk.event.resourceManager.CreateFolderRepEvt;
import nlk.exception.resio.ResourceAlreadyLockedXcp;
import nlk.resio.LockToken;
import nlk.resio.RequestHandler;
import nlk.resio.ServiceRequest;
import nlk.resio.ClientWithServer;
import nlk.resio.ServerProcess;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

/**
 * Synchronous collaboration on a map of a CmapServer (run with its services jar, the collaboration
 * service among them): this client opens the map from the server and so holds its lock; a second
 * client (CollaborationPeer, in a JVM of its own) opening the same map meets the lock and asks to
 * join; this client accepts, the server's collaboration service makes the session, and a concept
 * added here reaches the second client's map. While the map is shared this client, part of the
 * session, saves it; a client outside the session may not. Once the session has ended, the second
 * client opening the map again while this one holds it is told that it is being edited.
 */
public class CollaborationTest extends ClientWithServer
{
   @Test
   public void aSecondClientJoinsTheMapsSessionAndSeesTheEdits() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      FolderFetcher ff = new FolderFetcher(_core, edit);
      // The same server the peer adds as its place.
      ServerInfo si = CollaborationPeer.addPlace(_port, _webPort);
      ObjectId serverId = new ObjectId(si.getServerId());
      nlk.base.PlaceInfo place = TestClient.placeInfo(ff, si);
      ObjectId root = place.getRootFolderInfo().getResourceId();
      // a folder made with the administrator account, which this session then uses (so its lock on
      // the map is an editing lock)
      CreateFolderRepEvt created = (CreateFolderRepEvt)TestClient.request(_core, edit, new CreateFolderEvt(
         edit, serverId, root, "Shared", "", "Tester", "Tester", null, "admin", "changeit", null),
                                                             new CreateFolderRepEvt());
      // _exception is null when the folder was made.
      assertNull(created._exception);
      ResourceInfo folder = TestClient.listed(ff, serverId, root, "Shared");

      // a map saved to the server
      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      edit.addConcept(cmc, "Sun", new Point(100, 100));
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ri.setResourceName("Shared map");
      ri.cacheServerId(serverId);
      ri.cacheProjectId(folder.getResourceId());
      // Null means saved.
      assertEquals(null, edit.saveCMap(cm, ri));
      TestClient.settle();
      // Closed so the map is opened afresh from the place, where its new window takes the lock.
      _core.destroyWnd(wnd);
      ResourceInfo mapRI = TestClient.listed(ff, serverId, folder.getResourceId(), "Shared map");

      // opened from the place: its window holds the map's lock
      assertTrue(FolderFetcher.openResource("Shared map", serverId, folder.getResourceId(), mapRI.getResourceId(),
                                            null, false, _core, edit));
      CMapWnd mine = TestClient.waitForMapWnd(_core, null);
      ConceptMap opened = mine.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
      // The lock token comes some time after the window; polled up to 300 times, 100 ms apart (30
      // s). A token that is not restricted is the editing lock.
      for (int i = 0; i < 300 && opened.getResourceInfoRef().getTrans("CMVM_LOCK_TOKEN") == null; i++)
         Thread.sleep(100);
      LockToken token = (LockToken)opened.getResourceInfoRef().getTrans("CMVM_LOCK_TOKEN");
      assertTrue("the map is locked", token != null && !token.isRestricted());

      // the second client opens it too and asks to join; this one accepts
      CollaborationPeer.answer("nlk.synCollab.client.gui.CollaborationResponseDialog", "_userIDTextField", "Holder",
                               "_collaborateButton");
      // The answerer started above is already running, so the peer's join request is accepted as
      // soon as the response dialog shows.
      Path peerOut = _dir.resolve("peer.txt");
      // The peer gets a folder, home and output file of its own; the properties carry the ids that
      // CollaborationPeer reads.
      _peer = ServerProcess.start(Files.createDirectories(_dir.resolve("peer")), _dir.resolve("peerhome"), peerOut,
                                  CollaborationPeer.class, "-Djava.awt.headless=false", "-Dcollab.port=" + _port,
                                  "-Dcollab.webPort=" + _webPort, "-Dcollab.server=" + serverId,
                                  "-Dcollab.folder=" + folder.getResourceId(), "-Dcollab.map=" + mapRI.getResourceId());
      // Up to 900 × 100 ms (90 s), because the peer must start a JVM, add the place, open the map
      // and ask to join.
      for (int i = 0; i < 900 && !CollaborationPeer.collaborating(_core); i++)
         Thread.sleep(100);
      assertTrue("this client shares the map in a session", CollaborationPeer.collaborating(_core));
      // [Sun] is the map as saved.
      waitForPeer(peerOut, "collaborating: true concepts: [Sun]");

      // an edit here reaches the second client's map
      edit.addConcept(mine.getCMapComponentInFocus(), "Moon", new Point(300, 100));
      // Lines are matched whole, so the labels must come in this order.
      waitForPeer(peerOut, "collaborating: true concepts: [Moon, Sun]");

      // while the collaboration service holds the map's lock, this client (in the session) saves
      // the map, and a client outside the session is refused
      assertNull(edit.saveCMap(opened, opened.getResourceInfoRef()));
      // A beginReplacingResource request sent straight to the server's Resource service for the
      // same map, from outside the session.
      Hashtable h = new Hashtable();
      h.put("function.name", "beginReplacingResource");
      h.put("folder.id", folder.getResourceId());
      h.put("preserved.id", mapRI.getResourceId());
      h.put("resource.info", mapRI);
      Object outsider = RequestSender.sendServiceRequest(si.toHostConnectionInfo(), "Resource", new ServiceRequest(
         new ObjectId(), RequestHandler.getAccountsList(serverId), "admin", "changeit", h));
      // The refusal comes back as the returned object, not as a thrown exception; String.valueOf
      // shows whatever came instead.
      assertTrue(String.valueOf(outsider), outsider instanceof ResourceAlreadyLockedXcp);

      // the session ends as this client, then the second one, close the map; this client opens it
      // again, and the second one, opening it again too, is told that it is being edited
      CollaborationPeer.close(mine);
      // The first line makes the peer close its window and print "closed".
      _peer.getOutputStream().write('\n');
      _peer.getOutputStream().flush();
      waitForPeer(peerOut, "closed");
      TestClient.settle();
      assertTrue(FolderFetcher.openResource("Shared map", serverId, folder.getResourceId(), mapRI.getResourceId(),
                                            null, false, _core, edit));
      // Waits for a window other than the closed one.
      ResourceInfo again = TestClient.waitForMapWnd(_core, mine).getCMapComponentInFocus()
         .getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
      for (int i = 0; i < 300 && again.getTrans("CMVM_LOCK_TOKEN") == null; i++)
         Thread.sleep(100);
      assertTrue("the map is locked again", again.getTrans("CMVM_LOCK_TOKEN") instanceof LockToken);
      // The second line makes the peer open the map again; its request dialog is then answered,
      // which prints the awaited line.
      _peer.getOutputStream().write('\n');
      _peer.getOutputStream().flush();
      waitForPeer(peerOut, "answering nlk.synCollab.client.gui.CollaborationRequestDialog: Request Collaboration");
   }

   /** Waits up to 60 s for the second client to print the line (since it last closed its window). */
   private static void waitForPeer(Path out, String line) throws Exception
   {
      // 600 tries, 100 ms apart (60 s); ISO-8859-1 decodes any byte, so odd output cannot make the
      // read fail.
      for (int i = 0; i < 600; i++)
      {
         List<String> lines = Files.readAllLines(out, StandardCharsets.ISO_8859_1);
         // Only lines after the last "closed" count, so a line printed before a close cannot
         // satisfy a later wait. With no "closed" yet, lastIndexOf gives -1, and max makes that 0,
         // the whole file.
         if (lines.subList(Math.max(0, lines.lastIndexOf("closed")), lines.size()).contains(line))
            return;
         // Fails at once if the peer JVM has ended.
         assertTrue("the second client ended:\n" + ServerProcess.tail(out), _peer.isAlive());
         Thread.sleep(100);
      }
      throw new AssertionError("the second client did not print " + line + ":\n" + ServerProcess.tail(out));
   }
}
