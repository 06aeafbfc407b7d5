package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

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
import nlk.resio.ServiceRequest;
import nlk.resio.WriteToken;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.UserInfo;

/**
 * Searching, end to end: a map saved in My Cmaps is found by the client's local search; a map
 * saved on a CmapServer (its own JVM, services jar with the IndexChangeService) is found by a
 * search sent to the server, and the server's index feed delivers it to an IndexServer (its own
 * JVM, IndexServerShell) found through the server manager.
 */
public class SearchJobTest
{
    private static Core _core;
    private static Path _home;
    private Path _dir;
    private Process _server;
    private Process _indexServer;

    @AfterClass
    public static void endClient() throws IOException
    {
        if (_core != null)
            _core.terminate();
        delete(_home);
    }

    @After
    public void stopServers() throws Exception
    {
        stop(_server);
        stop(_indexServer);
        delete(_dir);
    }

    private static void delete(Path dir) throws IOException
    {
        if (dir != null)
            try (Stream<Path> s = Files.walk(dir))
            {
                s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
    }

    @Test
    public void aMapSavedInMyCmapsIsFoundByTheLocalSearch() throws Exception
    {
        assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
        _home = Files.createTempDirectory("searchlocal");
        System.setProperty("user.home", _home.toString());
        CMapSettings settings = new CMapSettings();
        UserInfo.setUserInfo(new UserInfo("Tester", "Test org", "tester@example.org"), settings);
        _core = new Core(settings);
        _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));

        CMapEditMod edit = (CMapEditMod) _core.getModule(CMapEditMod.class.getName());
        edit.newCMap();
        CMapWnd wnd = null;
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
        ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
        ri.setResourceName("Plants map");
        ri.cacheServerId(local.getCachedServerId());
        ri.cacheProjectId(local.getCachedProjectId());
        assertEquals(null, edit.saveCMap(cm, ri));

        // the local place's index service indexes the saved map
        Vector hits = null;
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
        int isPort = freePort();
        int port = freePort();
        int webPort = freePort();

        // the IndexServer, started as the README says
        Path isDir = Files.createDirectories(_dir.resolve("indexserver"));
        Files.write(isDir.resolve("indexserverconfig.txt"),
                    config("server/indexserverconfig.txt", "server.port=" + isPort).getBytes(StandardCharsets.UTF_8));
        jar(isDir.resolve("indexserver-services.jar"), IndexServerService.class, PingService.class);
        _indexServer = start(isDir, IndexServerShell.class, "-Dserver.config.file=indexserverconfig.txt");
        waitFor(_indexServer, isPort, isDir);

        // the CmapServer, told to send its index to the index servers it knows of
        Path sDir = Files.createDirectories(_dir.resolve("cmapserver"));
        Files.write(sDir.resolve("serverconfig.txt"),
                    config("server/serverconfig.txt", "server.port=" + port, "webserver.port=" + webPort,
                           "sendtoindexserver=true", "sendtoindexserver.timeout=1", "server.manager.offline=false")
                        .getBytes(StandardCharsets.UTF_8));
        Files.write(sDir.resolve("defaultservers.txt"),
                    ("ServiceType||indexer||IPAddress||127.0.0.1||Port||" + isPort + "\n").getBytes(StandardCharsets.UTF_8));
        copyTree(new File("server/webserver").toPath(), sDir.resolve("webserver"));
        jar(sDir.resolve("cmapserver-services.jar"), IndexChangeService.class);
        _server = start(sDir, CMapServerShell.class);
        waitFor(_server, webPort, sDir);
        String serverId = null;
        for (String line : Files.readAllLines(sDir.resolve("serverconfig.txt"), StandardCharsets.UTF_8))
            if (line.startsWith("server.id="))
                serverId = line.substring("server.id=".length()).trim();
        ServerInfo si = new ServerInfo("Local CmapServer", "", "localhost", "127.0.0.1", port, serverId, new Vector(), "cmapV3");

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

        // a search sent to the server, as a guest
        RequestHandler.addTransientAccount(new ObjectId(serverId), "guest", "guest");
        Vector hits = null;
        for (int i = 0; i < 30 && !containsMap(hits, rid); i++)
        {
            Thread.sleep(2000);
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
            stats = indexServer(isPort, "indexStatsFor", serverId.replace(':', 'a'));
            if (stats instanceof String && ((String) stats).startsWith("1 1 "))
                break;
        }
        assertTrue("the index server holds the server's index with its map: " + stats,
                   stats instanceof String && ((String) stats).startsWith("1 1 "));
        assertEquals("Good", indexServer(isPort, "serverIndexStatus", serverId.replace(':', 'a')));
    }

    private static boolean containsMap(Vector hits, ObjectId rid)
    {
        if (hits != null)
            for (Object o : hits)
                if (o instanceof ResourceSearchResult && rid.toString().equals(String.valueOf(((ResourceSearchResult) o).getRid())))
                    return true;
        return false;
    }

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

    private static Hashtable request(String function, String account, String password)
    {
        Hashtable h = new Hashtable();
        h.put("function.name", function);
        h.put("account", account);
        h.put("password", password);
        return h;
    }

    private static Object resource(ServerInfo si, Hashtable h) throws Exception
    {
        return RequestHandler.sendServerRequest(si, "Resource", h, null, null);
    }

    /** The shipped settings file with the given key=value lines in place of its own. */
    private static String config(String file, String... settings) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8))
        {
            for (String s : settings)
                if (line.startsWith(s.substring(0, s.indexOf('=') + 1)))
                    line = s;
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** A services jar: the entries name the services, the classes come from the class path. */
    private static void jar(Path file, Class... services) throws IOException
    {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)))
        {
            for (Class c : services)
            {
                String name = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                try (InputStream in = c.getClassLoader().getResourceAsStream(name))
                {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }

    private Process start(Path dir, Class main, String... props) throws IOException
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new java.util.ArrayList<String>(List.of(java, "-Djava.awt.headless=true",
                                                                   "-Duser.home=" + dir.resolve("home")));
        cmd.addAll(List.of(props));
        cmd.addAll(List.of("-cp", absoluteClassPath(), main.getName()));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dir.toFile());
        pb.redirectErrorStream(true);
        pb.redirectOutput(dir.resolve("out.txt").toFile());
        return pb.start();
    }

    private static void waitFor(Process p, int port, Path dir) throws Exception
    {
        long end = System.currentTimeMillis() + 120000;
        while (!answers(port))
        {
            if (!p.isAlive() || System.currentTimeMillis() > end)
                fail("the server in " + dir + " did not start");
            Thread.sleep(500);
        }
    }

    private static void stop(Process p) throws Exception
    {
        if (p != null)
        {
            p.destroy();
            if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
                p.destroyForcibly().waitFor();
        }
    }

    /** A free loopback port below 32000 (the servers take no higher one). */
    private static int freePort() throws IOException
    {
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

    private static String absoluteClassPath()
    {
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            if (cp.length() > 0)
                cp.append(File.pathSeparator);
            cp.append(new File(entry).getAbsolutePath());
        }
        return cp.toString();
    }

    private static boolean answers(int port)
    {
        try (Socket s = new Socket())
        {
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        }
        catch (IOException xcp)
        {
            return false;
        }
    }

    private static void copyTree(Path from, Path to) throws IOException
    {
        try (Stream<Path> s = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) s::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
