package nlk.resio;

import java.awt.Point;
import java.nio.file.Path;

import core.TestClient;
import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.synCollab.CollaborationPeer;
import nlk.util.FolderFetcher;

/**
 * The second client of EditLockTest, in a JVM of its own: it opens the map the first client holds
 * the lock of (answering the collaboration offer with "Edit a Copy"), adds a concept and saves the
 * map over the server's, printing "save: <failure or null>". The system properties lock.port,
 * lock.webPort, lock.server, lock.folder and lock.map name the server and the map.
 */
public final class EditLockPeer
{
   private EditLockPeer()
   {
   }

   public static void main(String[] args) throws Exception
   {
      // The home folder the JVM was started with, so this client's settings stay apart from the
      // first client's.
      Core core = TestClient.newCore(Path.of(System.getProperty("user.home")));
      core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      CMapEditMod edit = (CMapEditMod)core.getModule(CMapEditMod.class.getName());
      CollaborationPeer.addPlace(Integer.getInteger("lock.port"), Integer.getInteger("lock.webPort"));
      ObjectId server = new ObjectId(System.getProperty("lock.server"));
      // Requests to that server carry the administrator account.
      RequestHandler.addTransientAccount(server, "admin", "changeit");
      // Answers the collaboration offer: the user id Peer typed in, then the edit button pressed,
      // which is "Edit a Copy".
      CollaborationPeer.answer("nlk.synCollab.client.gui.CollaborationRequestDialog", "_userIdTextField", "Peer",
                               "_editButton");
      FolderFetcher.openResource("Locked map", server, new ObjectId(System.getProperty("lock.folder")),
                                 new ObjectId(System.getProperty("lock.map")), null, false, core, edit);
      CMapWnd wnd = TestClient.waitForMapWnd(core, null);
      Thread.sleep(3000); // the lock asked for when the window opened has been refused
      ConceptMap cm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
      edit.addConcept(wnd.getCMapComponentInFocus(), "Moon", new Point(300, 100));
      // saveCMap returns its failure or null; the printed line is what EditLockTest waits for.
      Exception failure = edit.saveCMap(cm, cm.getResourceInfoRef());
      System.out.println("save: " + failure);
      // Ends the JVM right after the line is printed, so the peer process does not outlive the
      // test.
      System.exit(0);
   }
}
