package nlk.synCollab;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import core.TestClient;
import core.base.Core;
import nlk.base.ObjectId;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.placeManager.PlaceInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.synCollab.client.CollaborationClient;
import nlk.synCollab.client.CollaborationMod;
import nlk.util.FolderFetcher;

/**
 * The second client of CollaborationTest, in a JVM of its own (one Core a JVM): it adds the
 * CmapServer as a place, opens the map the first client holds, asks to join its collaboration (its
 * request dialog answered "collaborate") and prints the concepts of its map window, once a second,
 * as "collaborating: true|false concepts: [..]" lines. At a line on its input it closes the window
 * (as its close box does) and prints "closed", at the next one it opens the map again. The system properties collab.port, collab.webPort, collab.server,
 * collab.folder and collab.map name the server, its web port and the map.
 */
public final class CollaborationPeer
{
   private CollaborationPeer()
   {
   }

   public static void main(String[] args) throws Exception
   {
      // The home of this JVM, apart from the test client's own.
      Core core = TestClient.newCore(Path.of(System.getProperty("user.home")));
      core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      CMapEditMod edit = (CMapEditMod)core.getModule(CMapEditMod.class.getName());
      // Integer.getInteger gives null for a missing property, and unboxing it to int throws, so
      // both properties must be set.
      addPlace(Integer.getInteger("collab.port"), Integer.getInteger("collab.webPort"));
      // signed in with an account that may edit the map (as the first client is)
      nlk.resio.RequestHandler.addTransientAccount(new ObjectId(System.getProperty("collab.server")), "admin", "changeit");
      // Started before the map is opened, so the request dialog is answered as soon as it shows.
      answer("nlk.synCollab.client.gui.CollaborationRequestDialog", "_userIdTextField", "Peer", "_submitButton");
      CMapWnd wnd = open(core, edit, null);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      while (true)
      {
         // ready() keeps the loop printing while no line has come, where readLine would block.
         if (in.ready()) // a line from the test: the window closed, and opened again at its next line
         {
            in.readLine();
            close(wnd);
            System.out.println("closed");
            // Blocks until the second line, then reopens.
            in.readLine();
            // The closed window is passed so that the wait is for a new one.
            wnd = open(core, edit, wnd);
         }
         List<String> concepts = TestClient.conceptLabels(wnd.getCMapComponentInFocus().getGraphicalConceptMapRef()
                                                          .getConceptMapRef());
         // The test matches these lines whole, e.g. "collaborating: true concepts: [Moon, Sun]".
         System.out.println("collaborating: " + collaborating(core) + " concepts: " + concepts);
         Thread.sleep(1000);
      }
   }

   /** The map opened from the place, in a window other than the closed one. */
   private static CMapWnd open(Core core, CMapEditMod edit, CMapWnd closed) throws Exception
   {
      boolean opened = FolderFetcher.openResource("Shared map", new ObjectId(System.getProperty("collab.server")),
                                                  new ObjectId(System.getProperty("collab.folder")),
                                                  new ObjectId(System.getProperty("collab.map")), null, false, core, edit);
      System.out.println("opened: " + opened);
      return TestClient.waitForMapWnd(core, closed);
   }

   /** Closes the window as its close box does. */
   public static void close(CMapWnd wnd) throws Exception
   {
      // WINDOW_CLOSING is dispatched on the event thread, so the window's own close handling runs
      // as it does for its close box.
      SwingUtilities.invokeAndWait(() -> wnd.getFrame().dispatchEvent(new WindowEvent(wnd.getFrame(),
                                                                                      WindowEvent.WINDOW_CLOSING)));
   }

   /** Whether the collaboration module shares a map of this client in a session. */
   public static boolean collaborating(Core core) throws Exception
   {
      CollaborationMod mod = (CollaborationMod)core.getModule(CollaborationMod.class.getName());
      // Private members read by reflection; renaming _clients or isCmapUnderCollaboration breaks
      // this with a reflection exception.
      Field f = CollaborationMod.class.getDeclaredField("_clients");
      f.setAccessible(true);
      Method m = CollaborationClient.class.getDeclaredMethod("isCmapUnderCollaboration");
      m.setAccessible(true);
      // True as soon as any one client reports its map under collaboration.
      for (Object client : ((Hashtable)f.get(mod)).values())
         if ((Boolean)m.invoke(client))
            return true;
      return false;
   }

   /** The CmapServer on 127.0.0.1:port added as a place, as the places profile panel adds one. */
   public static ServerInfo addPlace(int port, int webPort)
   {
      PlaceManagerMod pmm = PlaceManagerMod.getPlaceManager();
      PlaceInfo entered = new PlaceInfo("cmapV3", "Test server", "127.0.0.1", port, webPort, "havent_tried", true, true);
      // Anything but PLACE_IS_OK stops the caller with an AssertionError.
      if (pmm.checkPlace(entered) != PlaceManagerMod.PLACE_IS_OK)
         throw new AssertionError("the place is not ok");
      ServerInfo si = pmm.getLastCheckedServerInfo();
      si.setStatus("up");
      Vector places = pmm.getPlaceInfoList();
      places.add(new PlaceInfo(si, true));
      // The whole list is written back, with the new place at its end.
      pmm.updatePlaceInfoList(places);
      return si;
   }

   /**
    * A daemon thread that answers every dialog of the named class, as soon as it shows, as the user
    * would: its user id field (when empty) filled in with name, then a click on the named button.
    */
   public static void answer(final String dialogClass, final String idField, final String name, final String button)
   {
      Thread t = new Thread("answer " + dialogClass) {
         public void run()
         {
            // Never ends; the thread is a daemon, so it does not keep the JVM alive.
            while (true)
               try
               {
                  for (final Window w : Window.getWindows())
                     if (w.isShowing() && w.getClass().getName().equals(dialogClass))
                     {
                        // Fields are found by name; errors are printed and the loop goes on.
                        Field f = w.getClass().getDeclaredField(button);
                        f.setAccessible(true);
                        final AbstractButton b = (AbstractButton)f.get(w);
                        Field id = w.getClass().getDeclaredField(idField);
                        id.setAccessible(true);
                        final JTextField t = (JTextField)id.get(w);
                        System.out.println("answering " + dialogClass + ": " + b.getText());
                        SwingUtilities.invokeAndWait(() -> {
                           // Only an empty field is filled, so an id already entered is kept.
                           if (t.getText().isEmpty())
                              t.setText(name);
                           // A dialog still showing is answered again on a later pass; each answer
                           // prints the "answering" line that the test waits for.
                           b.doClick();
                        });
                     }
                  Thread.sleep(200);
               }
               catch (Exception xcp)
               {
                  xcp.printStackTrace();
               }
         }
      };
      t.setDaemon(true);
      t.start();
   }
}
