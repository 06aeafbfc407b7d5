/*
 * Starts one CmapServer in a JVM of its own and one client core for the whole class, and registers
 * the server as a checked place. The test then drives a save, a read, a copy and a delete through
 * the client's edit module. A background thread plays the user: it finds each account dialog as it
 * opens, fills it from a scripted list and records the dialog's message, so the test can count the
 * prompts. Class setup fills the static fields and teardown releases them.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import core.TestClient;
import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.basic.AccountPasswordDialog;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.CopyResourceEvt;
import nlk.event.resourceManager.CopyResourceRepEvt;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.RemoveResourceEvt;
import nlk.event.resourceManager.RemoveResourceRepEvt;
import nlk.placeManager.PlaceInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CopyUtils;
import nlk.util.FolderFetcher;

/**
 * The desktop client saves a map into the root folder of a CmapServer (CMapServerShell in its own
 * JVM), where guests may only read: the server refuses, the client asks for an account, refuses a
 * wrong password and asks again, saves with the right one and keeps it for the session, so that
 * a map of My Cmaps is then copied there and deleted without asking.
 */
public class SignInAndSaveTest
{
   /**
    * Holds the server's working folder and the client's home side by side; deleted at the end.
    */
   private static Path _dir;
   private static Process _server;
   private static Core _core;
   /**
    * Server info as checked by the place manager; its server id addresses every request.
    */
   private static ServerInfo _si;

   @BeforeClass
   public static void startServerAndClient() throws Exception
   {
      // With no display the whole class is skipped, not failed, because the client opens windows
      // and the answerer looks for dialogs.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _dir = Files.createTempDirectory("signin");
      int port = ServerProcess.freePort();
      int webPort = ServerProcess.freePort();
      // Returns only once the web port answers; otherwise setup fails with the tail of the
      // server's output.
      _server = ServerProcess.startCmapServer(Files.createDirectories(_dir.resolve("server")), port, webPort);
      _core = TestClient.newCore(_dir.resolve("home"));
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));

      PlaceManagerMod pmm = PlaceManagerMod.getPlaceManager();
      // The place must check as OK before its server info is read back and registered.
      assertEquals(PlaceManagerMod.PLACE_IS_OK,
                   pmm.checkPlace(new PlaceInfo("cmapV3", "Test server", "127.0.0.1", port, webPort, "havent_tried",
                                                true, true)));
      ServerInfo si = _si = pmm.getLastCheckedServerInfo();
      // Marked up and appended to the client's places; updatePlaceInfoList takes the whole edited
      // list.
      si.setStatus("up");
      Vector places = pmm.getPlaceInfoList();
      places.add(new PlaceInfo(si, true));
      pmm.updatePlaceInfoList(places);
   }

   @AfterClass
   public static void stop() throws Exception
   {
      // Fields may still be null when setup stopped early; stop and delete both pass over null.
      if (_core != null)
         _core.terminate();
      ServerProcess.stop(_server);
      ServerProcess.delete(_dir);
   }

   @Test
   public void asksForAnAccountOnceAWrongPasswordIsRefusedAndSavesWithTheRightOne() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      FolderFetcher ff = new FolderFetcher(_core, edit);
      ServerInfo si = _si;
      ObjectId serverId = new ObjectId(si.getServerId());
      nlk.base.PlaceInfo place = TestClient.placeInfo(ff, si);
      ObjectId root = place.getRootFolderInfo().getResourceId();

      List<String> prompts = new Vector<String>();
      // Started before the save so it is already watching when the first dialog opens; first a
      // wrong password, then the right one.
      Thread answerer = answer(prompts, new String[][] { { "admin", "wrong" }, { "admin", "changeit" } });

      // a new map saved into the root folder
      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      edit.addConcept(cmc, "Sun", new Point(100, 100));
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ri.setResourceName("Sun map");
      // The cached server and folder ids pick where saveCMap writes: the server's root here, My
      // Cmaps for the second map.
      ri.cacheServerId(serverId);
      ri.cacheProjectId(root);
      // A null result means the save went through once the dialogs were answered.
      assertEquals(null, edit.saveCMap(cm, ri));
      // A bounded wait, so a stuck answerer cannot hang the test; the count below reports what
      // happened.
      answerer.join(10000);
      assertEquals("asked twice, the second time after a refusal: " + prompts, 2, prompts.size());
      // The second dialog's text must carry the refusal of the wrong password.
      assertTrue(prompts.get(1), prompts.get(1).contains("not accepted"));
      TestClient.settle();
      _core.destroyWnd(wnd);

      // and read back
      ResourceInfo sun = TestClient.listed(ff, serverId, root, "Sun map");
      // Read back as guest, the map must come back with only the concept added.
      GetResourceRepEvt read = (GetResourceRepEvt)TestClient.request(_core, edit, new GetResourceEvt(
         edit, serverId, root, sun.getResourceId(), "guest", "guest", null), new GetResourceRepEvt());
      assertNull(read._exception);
      assertEquals(List.of("Sun"), TestClient.conceptLabels((ConceptMap)read._resource));

      // a map of My Cmaps copied there with the account kept for the session, and deleted
      ResourceInfo local = ff.getLocalInfo();
      ResourceInfo moonRI = new ResourceInfo("Moon map", "", "Tester", "Tester", CMapCreationHelper.CmapMIMEType);
      GraphicalConceptMap gcm = CMapCreationHelper.createCmap(moonRI, null, null, null, -1, -1, null, null, null, null,
                                                              null);
      CMapCreationHelper.addConcept(gcm, "Moon");
      // My Cmaps ids from the fetcher's local info, so this save stays on this machine.
      moonRI.cacheServerId(local.getCachedServerId());
      moonRI.cacheProjectId(local.getCachedProjectId());
      assertEquals(null, edit.saveCMap(gcm.getConceptMapRef(), moonRI));
      // Guest credentials on both sides, and the write to the read-only root still has to go
      // through.
      CopyResourceRepEvt copied = (CopyResourceRepEvt)TestClient.request(_core, edit, new CopyResourceEvt(
         edit, moonRI.getCachedServerId(), moonRI.getCachedProjectId(), moonRI.getResourceId(), "guest", "guest",
         serverId, root, CopyUtils.cloneResourceInfoForCopy(moonRI), "guest", "guest", false, false, null, null, null),
                                                             new CopyResourceRepEvt());
      assertNull(copied._exception);
      ResourceInfo moon = TestClient.listed(ff, serverId, root, "Moon map");
      RemoveResourceRepEvt removed = (RemoveResourceRepEvt)TestClient.request(_core, edit, new RemoveResourceEvt(
         edit, serverId, root, moon.getResourceId(), "guest", "guest", null), new RemoveResourceRepEvt());
      assertNull(removed._exception);
      // Still two prompts: neither the copy nor the delete opened a dialog.
      assertEquals("no more prompts: " + prompts, 2, prompts.size());
      // A fresh listing of the root must no longer hold the copied map.
      Vector listed = ff.getFolderTOC(serverId, root, "guest", "guest", null);
      for (int i = 0; i < listed.size(); i++)
         assertTrue(!"Moon map".equals(((ResourceInfo)listed.elementAt(i)).getResourceName()));
   }

   /** Answers the account dialogs as they open, with the given accounts in turn; records their messages. */
   private static Thread answer(List<String> prompts, String[][] accounts)
   {
      Thread t = new Thread(() -> {
         try
         {
            for (String[] account : accounts)
            {
               AccountPasswordDialog dlg = null;
               // Each account gets its own search: up to 1200 checks 100 ms apart, about two
               // minutes.
               for (int i = 0; i < 1200 && dlg == null; i++)
               {
                  for (Window w : Window.getWindows())
                     if (w instanceof AccountPasswordDialog && w.isShowing())
                        dlg = (AccountPasswordDialog)w;
                  Thread.sleep(100);
               }
               // If no dialog came in time, the thread ends and the prompt count shows the
               // shortfall.
               if (dlg == null)
                  return;
               final AccountPasswordDialog d = dlg;
               // Fields are set and the default button clicked on the event thread, as Swing
               // requires.
               SwingUtilities.invokeAndWait(() -> {
                  StringBuilder message = new StringBuilder();
                  // JPasswordField is itself a JTextField, so it must be tested first; any other
                  // text component is read as part of the message.
                  for (JTextComponent c : components(d, JTextComponent.class))
                     if (c instanceof JPasswordField)
                        c.setText(account[1]);
                     else if (c instanceof JTextField)
                        c.setText(account[0]);
                     else
                        message.append(c.getText());
                  prompts.add(message.toString());
                  d.getRootPane().getDefaultButton().doClick();
               });
               // Waits for this dialog to close before searching again, so one dialog is not
               // answered twice.
               while (d.isShowing())
                  Thread.sleep(100);
            }
         }
         catch (Exception xcp)
         {
            // Errors are only printed, and the test sees them as a wrong prompt count.
            xcp.printStackTrace();
         }
      }, "account answerer");
      t.start();
      return t;
   }

   /**
    * Depth-first walk collecting every descendant of the type, including matches that are
    * containers themselves.
    */
   private static <T> List<T> components(java.awt.Container c, Class<T> cls)
   {
      List<T> l = new Vector<T>();
      for (java.awt.Component k : c.getComponents())
      {
         if (cls.isInstance(k))
            l.add(cls.cast(k));
         if (k instanceof java.awt.Container)
            l.addAll(components((java.awt.Container)k, cls));
      }
      return l;
   }
}
