/*
 * Runs two end-to-end searches. The first starts a desktop Core in a temporary home, makes a map
 * through CMapEditMod, saves it in the local place, then polls CMQuery.submitLocal until a hit
 * carries the map's resource id. The second starts an IndexServer and a CmapServer as separate
 * processes on random free ports, writes a map through the server's own write requests, polls the
 * server's search as a guest, then polls the index server's statistics for that server. The Core
 * and its home live across tests in static fields and are removed by endClient; each test's
 * processes and folder are removed by stopServers.
 */
package nlk.indexer;

import static nlk.resio.ServerProcess.request;
import static nlk.resio.ServerProcess.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

import core.TestClient;
import core.base.Core;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import nlk.IndexServer.IndexServerService;
import nlk.IndexServer.IndexServerShell;
import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.CMapServerShell;
import nlk.resio.PingService;
import nlk.resio.RequestHandler;
import nlk.resio.ServerProcess;
import nlk.resio.ServiceRequest;
import nlk.resio.WriteToken;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.FolderFetcher;

/**
 * Searching, end to end: a map saved in My Cmaps is found by the client's local search; a map
 * saved on a CmapServer (its own JVM, services jar with the IndexChangeService) is found by a
 * search sent to the server, and the server's index feed delivers it to an IndexServer (its own
 * JVM, IndexServerShell) found through the server manager.
 */
public class SearchJobTest
{
    /**
     * Static so that endClient can terminate it once after all tests; it stays null when the local
     * test is skipped for lack of a display.
     */
    private static Core _core;
    private static Path _home;
    /**
     * Per-test folder and processes; the local-search test starts none of them and leaves them
     * null.
     */
    private Path _dir;
    private Process _server;
    private Process _indexServer;

    @AfterClass
    public static void endClient() throws IOException
    {
        if (_core != null)
            _core.terminate();
        ServerProcess.delete(_home);
    }

    @After
    public void stopServers() throws Exception
    {
        ServerProcess.stop(_server);
        ServerProcess.stop(_indexServer);
        ServerProcess.delete(_dir);
    }

    @Test
    public void aMapSavedInMyCmapsIsFoundByTheLocalSearch() throws Exception
    {
        // Skips rather than fails on a headless JVM, since the client opens windows.
        assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
        _home = Files.createTempDirectory("searchlocal");
        _core = TestClient.newCore(_home);
        _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));

        CMapEditMod edit = (CMapEditMod) _core.getModule(CMapEditMod.class.getName());
        edit.newCMap();
        CMapWnd wnd = null;
        // Scans every window instance up to 300 times at 100 ms intervals, about 30 seconds, for a
        // map window that already has a focused map component.
        for (int i = 0; i < 300 && wnd == null; i++)
        {
            for (java.util.Enumeration en = _core.getAllWndInstances(); en.hasMoreElements(); )
            {
                Object w = en.nextElement();
                if (w instanceof CMapWnd && ((CMapWnd) w).getCMapComponentInFocus() != null)
                    wnd = (CMapWnd) w;
            }
            Thread.sleep(100);
        }
        assertTrue("a map window opened", wnd != null);
        Thread.sleep(1500);
        CMapComponent cmc = wnd.getCMapComponentInFocus();
        GraphicalConcept plant = edit.addConcept(cmc, "Photosynthesis", new Point(100, 100));
        GraphicalConcept leaf = edit.addConcept(cmc, "Chlorophyll", new Point(150, 300));
        assertTrue(edit.connect(cmc, plant, leaf, null));
        ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
        ResourceInfo ri = cm.getResourceInfoRef();
        // The map's cached server and project ids are set to the local place's, which is what
        // sends saveCMap to My Cmaps; the assertion expects saveCMap to return null.
        ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
        ri.setResourceName("Plants map");
        ri.cacheServerId(local.getCachedServerId());
        ri.cacheProjectId(local.getCachedProjectId());
        assertEquals(null, edit.saveCMap(cm, ri));

        // the local place's index service indexes the saved map
        Vector hits = null;
        // Up to 60 polls two seconds apart, about two minutes, because the index service picks up
        // the map only after the save; the test returns as soon as the map's id is among the hits.
        for (int i = 0; i < 60; i++)
        {
            Thread.sleep(2000);
            hits = CMQuery.submitLocal("photosynthesis");
            if (containsMap(hits, ri.getResourceId()))
                return;
        }
        fail("the local search finds the saved map: " + hits);
    }

    @Test
    public void aMapSavedOnACmapServerIsFoundThereAndSentToTheIndexServer() throws Exception
    {
        _dir = Files.createTempDirectory("searchservers");
        // Three separate ports: the index server's, the CmapServer's service port and its web
        // port; the CmapServer's start is awaited on the web port.
        int isPort = freePort();
        int port = freePort();
        int webPort = freePort();

        // the IndexServer, started as the README says
        Path isDir = Files.createDirectories(_dir.resolve("indexserver"));
        // The index server's config template gets the chosen port, and IndexServerService and
        // PingService are packed into the jar in its folder before the shell is started there.
        Files.write(isDir.resolve("indexserverconfig.txt"),
                    ServerProcess.config("server/indexserverconfig.txt", "server.port=" + isPort)
                        .getBytes(StandardCharsets.UTF_8));
        ServerProcess.jar(isDir.resolve("indexserver-services.jar"), IndexServerService.class, PingService.class);
        _indexServer = ServerProcess.start(isDir, IndexServerShell.class, "-Dserver.config.file=indexserverconfig.txt");
        ServerProcess.waitFor(_indexServer, isPort, isDir.resolve("out.txt"));

        // the CmapServer, told to send its index to the index servers it knows of
        Path sDir = Files.createDirectories(_dir.resolve("cmapserver"));
        ServerProcess.cmapServerFolder(sDir, "server.port=" + port, "webserver.port=" + webPort,
                                       "sendtoindexserver=true", "sendtoindexserver.timeout=1",
                                       "server.manager.offline=false");
        Files.write(sDir.resolve("defaultservers.txt"),
                    ("ServiceType||indexer||IPAddress||127.0.0.1||Port||" + isPort + "\n").getBytes(StandardCharsets.UTF_8));
        ServerProcess.jar(sDir.resolve("cmapserver-services.jar"), IndexChangeService.class);
        _server = ServerProcess.start(sDir, CMapServerShell.class);
        ServerProcess.waitFor(_server, webPort, sDir.resolve("out.txt"));
        String serverId = null;
        // The id is read from serverconfig.txt after the server has started; if several lines
        // start with server.id=, the last one wins.
        for (String line : Files.readAllLines(sDir.resolve("serverconfig.txt"), StandardCharsets.UTF_8))
            if (line.startsWith("server.id="))
                serverId = line.substring("server.id=".length()).trim();
        ServerInfo si = ServerProcess.serverInfo(port, serverId);

        // a map saved as the client saves it: ClientWriter's parts, then the logical operation
        ObjectId root = (ObjectId) resource(si, request("getRootFolderId", "guest", "guest"));
        ResourceInfo ri = new ResourceInfo("Light map", "", "admin", "admin", CMapCreationHelper.CmapMIMEType);
        GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
        CMapCreationHelper.addConcept(gcm, "sunlight");
        Hashtable h = request("BeginWritingResource", "admin", "changeit");
        h.put("folder.id", root);
        h.put("resource.info", ri);
        h.put("contains.empty.cmap", Boolean.FALSE);
        WriteToken wt = (WriteToken) resource(si, h);
        h = request("writePart", "admin", "changeit");
        h.put("write.token", wt);
        h.put("part.name", "cmap");
        h.put("mime.typeStr", "x-cmap/x-storable");
        h.put("data", gcm.getConceptMapRef());
        resource(si, h);
        h = request("doneWritingResource", "admin", "changeit");
        h.put("write.token", wt);
        h.put("parts.to.delete", new Hashtable());
        h.put("logical.operation.info", new LogicalOperationInfo("save", "local", null, null).toXML());
        ObjectId rid = ((ResourceInfo) resource(si, h)).getResourceId();

        // a search sent to the server by a client with no account there: as a guest
        Vector hits = null;
        // containsMap is false for null, so at least one search is sent; the loop stops as soon as
        // the map is found, after at most 30 tries two seconds apart.
        for (int i = 0; i < 30 && !containsMap(hits, rid); i++)
        {
            Thread.sleep(2000);
            // The request is addressed to the server by its id and asks for "sunlight", the label
            // of the map's only concept; the reply event's _hits holds the results.
            IndexServiceReqEvt req = new IndexServiceReqEvt(new IndexServiceReqRepEvt(), null, new ObjectId(serverId),
                                                            "SearchService", "QueryLocalIndexServerReq", null, "sunlight");
            hits = ((IndexServiceReqRepEvt) RequestHandler.sendServerRequest(si, "IndexChangeService", req, null, null))._hits;
        }
        assertTrue("the server's search finds the saved map: " + hits, containsMap(hits, rid));

        // the index feed sends the server's index, the map in it, to the index server
        Object stats = null;
        for (int i = 0; i < 75; i++)
        {
            Thread.sleep(2000);
            // The index server knows the CmapServer by its id with every ':' replaced by 'a', so
            // an id "x:y" is asked for as "xay"; up to 75 polls, about 150 seconds, until the
            // statistics string starts with "1 1 ".
            stats = indexServer(isPort, "indexStatsFor", serverId.replace(':', 'a'));
            if (stats instanceof String && ((String) stats).startsWith("1 1 "))
                break;
        }
        assertTrue("the index server holds the server's index with its map: " + stats,
                   stats instanceof String && ((String) stats).startsWith("1 1 "));
        assertEquals("Good", indexServer(isPort, "serverIndexStatus", serverId.replace(':', 'a')));
    }

    /**
     * Matches on the string forms of the two ids, so the result's id type need not be ObjectId;
     * entries that are not ResourceSearchResult are skipped, and rid itself must not be null.
     */
    private static boolean containsMap(Vector hits, ObjectId rid)
    {
        if (hits != null)
            for (Object o : hits)
                if (o instanceof ResourceSearchResult && rid.toString().equals(String.valueOf(((ResourceSearchResult) o).getRid())))
                    return true;
        return false;
    }

    /**
     * Sends a ServiceRequest with an empty account list and only function.name and server.id
     * straight to IndexServerService on the given port, with a timeout of 10000, and returns the
     * reply object as is.
     */
    private static Object indexServer(int port, String function, String serverId) throws Exception
    {
        Hashtable h = new Hashtable();
        h.put("function.name", function);
        h.put("server.id", serverId);
        ServiceRequest sr = new ServiceRequest();
        sr.setAccountsList(new Vector());
        sr.setServiceParam(h);
        return RequestSender.sendServiceRequest(new HostConnectionInfo("127.0.0.1", port), "IndexServerService", sr, 10000);
    }

    /** A free loopback port below 32000 (the servers take no higher one). */
    private static int freePort() throws IOException
    {
        // Tries up to 200 random ports from 20000 to 31999, keeping the first one a loopback
        // socket can bind; the socket is closed on return, so another process could still take the
        // port before the server binds it.
        Random r = new Random();
        for (int i = 0; i < 200; i++)
        {
            int port = 20000 + r.nextInt(12000);
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
            {
                return port;
            }
            catch (IOException taken)
            {
            }
        }
        throw new IOException("no free port below 32000");
    }
}
