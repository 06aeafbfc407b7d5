package nlk.dtclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;
import core.util.EventSynchronizer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.client.DTProxy;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.Filter;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.event.dt.AddNewDTRepEvt;
import nlk.event.dt.AddNewDTReqEvt;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.placeManager.PlaceInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.resio.ServerProcess;

import org.junit.After;
import org.junit.Test;

/**
 * A discussion thread on a CmapServer (CMapServerShell in a JVM of its own, started from a copy of
 * server/ with the services jar of the README): the client adds the server as a place, creates a
 * thread in its root folder through the DT client module, posts a message through the thread's
 * proxy, and another proxy and the server's web view (ReadMessageServlet) show the message.
 * A failure the client reports in a message dialog leaves the test waiting until its timeout.
 */
public class DiscussionThreadOnCmapServerTest
{
   /**
    * These are fields so that stop() can shut down whatever was started, even when the test fails
    * partway.
    */
   private Path _dir;
   private Process _server;
   private Core _core;

   /**
    * 180000 ms = 3 minutes, which bounds the wait left by an error that the client shows in a
    * dialog.
    */
   @Test(timeout = 180000)
   public void aThreadMadeInAFolderShowsItsPostedMessageToAnotherReadAndOnTheWeb() throws Exception
   {
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _dir = Files.createTempDirectory("dtserver");
      // Two separate free ports: one for the server's own protocol and one for its web view.
      int port = ServerProcess.freePort();
      int webPort = ServerProcess.freePort();
      _server = ServerProcess.startCmapServer(_dir, port, webPort, ServerProcess.SERVICES);

      // The client home lies inside _dir, so deleting _dir in stop() removes it too.
      _core = TestClient.newCore(_dir.resolve("clienthome"));
      _core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                      "nlk.basic.BasicMod", "nlk.folderBrowser.FolderBrowserMod",
                                      "nlk.resourceViewerFactory.ResourceViewerFactoryMod",
                                      "nlk.serviceRequest.ServiceRequestMod", "nlk.dtclient.DTClientMod"));
      DTClientMod dtMod = (DTClientMod)_core.getModule("nlk.dtclient.DTClientMod");

      // the server added as a place, as the Places dialog does
      PlaceManagerMod pm = PlaceManagerMod.getPlaceManager();
      // The place must check out as PLACE_IS_OK before the server info it read is used.
      assertEquals(PlaceManagerMod.PLACE_IS_OK,
                   pm.checkPlace(new PlaceInfo("cmapV3", "DT server", "127.0.0.1", port, webPort, "up", true, true)));
      // This refers to the checkPlace just made, so it must follow that call.
      ServerInfo si = pm.getLastCheckedServerInfo();
      Vector places = pm.getPlaceInfoList();
      places.add(new PlaceInfo(si, true));
      pm.updatePlaceInfoList(places);
      ObjectId serverId = new ObjectId(si.getServerId());
      // opened as the server's administrator, who may add to its root folder
      ObjectId rootId = FolderBrowserMod.getDefaultModule().getFolderFetcher()
         .getPlaceInfo(si, "admin", "changeit", null).getRootFolderInfo().getResourceId();

      // the thread made in the server's root folder
      AddNewDTReqEvt add = new AddNewDTReqEvt(dtMod, serverId, rootId, new DTProperties("", false, 0, 0, 0),
                                              "Talk", null);
      add._openDT = false;
      EventSynchronizer es = new EventSynchronizer(_core, dtMod, add, new AddNewDTRepEvt(), 120, 1);
      // Runs synchronously and off the Swing thread. A null reply means none arrived in time.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      AddNewDTRepEvt made = (AddNewDTRepEvt)es.getReplyEvent();
      assertNotNull("no reply to the new thread", made);
      assertNull(made._exception);
      ResourceInfo dtInfo = made._resInfo;
      boolean listed = false;
      // The new thread's resource id has to turn up in a fresh listing of the root folder.
      for (Object o : FolderBrowserMod.getDefaultModule().listFolder(serverId, rootId))
         listed |= ((ResourceInfo)o).getResourceId().equals(dtInfo.getResourceId());
      assertTrue("the thread is listed in its folder", listed);

      // a message posted through the thread's proxy
      DTProxy proxy = new DTProxy(dtMod.getLocalServerId());
      DiscussionThread dt = proxy.getDiscussionThread(serverId, rootId, dtInfo, "guest", "guest", dtMod, _core, false);
      String msgId = dt.postMessage("Hello", "first words", null,
                                    new DTUserAuthenticator("anonymous", "", "", ""), null);
      assertNotNull(msgId);

      // another read of the thread sees it
      DiscussionThread again = proxy.getDiscussionThread(serverId, rootId, dtInfo, "guest", "guest", dtMod, _core, false);
      MessageHeader[] headers = again.getHeaders(new Filter(null, 0));
      boolean seen = false;
      for (MessageHeader h : headers)
         seen |= h != null && msgId.equals(h.getMsgId()) && "Hello".equals(h.getSubject());
      assertTrue("the posted message is among the headers", seen);
      DTMessage msg = again.getMessage(msgId, Boolean.FALSE);
      assertEquals("first words", msg.getMessage().trim());

      // and the server's web view shows it
      String page = get("http://127.0.0.1:" + webPort + "/servlet/ReadMessageServlet?projectId=" + enc(rootId)
                        + "&resourceId=" + enc(dtInfo.getResourceId()) + "&msgId=" + enc(msgId));
      assertTrue(page, page.contains("Hello") && page.contains("first words") && page.contains("Talk"));
   }

   @After
   public void stop() throws Exception
   {
      // The client goes first, then the server, and the folder holding both is deleted last.
      if (_core != null)
         _core.terminate();
      ServerProcess.stop(_server);
      ServerProcess.delete(_dir);
   }

   private static String enc(Object id) throws Exception
   {
      return URLEncoder.encode(id.toString(), "UTF-8");
   }

   /**
    * For an error status, getInputStream throws an IOException before the status assertion is
    * reached. The assertion catches any other code that is not 200. The body is decoded as UTF-8.
    */
   private static String get(String url) throws IOException
   {
      HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
      try (InputStream in = c.getInputStream())
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         in.transferTo(out);
         assertEquals(200, c.getResponseCode());
         return out.toString("UTF-8");
      }
      finally
      {
         c.disconnect();
      }
   }
}
