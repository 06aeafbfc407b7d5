package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConceptMap;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.CMapCreationHelper;

/**
 * The CmapServer (CMapServerShell, in a JVM of its own) started with the shipped
 * server/serverconfig.txt and web application on a temporary working folder and free loopback
 * ports: it answers a client's folder listing, takes a concept map saved the way the client's
 * ClientWriter sends it (the map object as the part), and its web server answers HTTP.
 */
public class CMapServerShellTest
{
    private Path _dir;
    private Process _server;
    private int _port;
    private int _webPort;
    private ServerInfo _serverInfo;

    @Before
    public void startServer() throws Exception
    {
        _dir = Files.createTempDirectory("cmapserver");
        _port = freePort();
        _webPort = freePort();
        StringBuilder config = new StringBuilder();
        for (String line : Files.readAllLines(new File("server/serverconfig.txt").toPath(), StandardCharsets.UTF_8))
        {
            if (line.startsWith("server.port="))
                line = "server.port=" + _port;
            else if (line.startsWith("webserver.port="))
                line = "webserver.port=" + _webPort;
            config.append(line).append('\n');
        }
        Files.write(_dir.resolve("serverconfig.txt"), config.toString().getBytes(StandardCharsets.UTF_8));
        copyTree(new File("server/webserver").toPath(), _dir.resolve("webserver"));

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true",
                                               "-Duser.home=" + _dir.resolve("home"),
                                               "-cp", absoluteClassPath(),
                                               CMapServerShell.class.getName());
        pb.directory(_dir.toFile());
        pb.redirectErrorStream(true);
        pb.redirectOutput(_dir.resolve("out.txt").toFile());
        _server = pb.start();

        // the web server is the last thing the shell starts
        long end = System.currentTimeMillis() + 120000;
        while (!answers(_webPort))
        {
            if (!_server.isAlive() || System.currentTimeMillis() > end)
                fail("the CmapServer did not start:\n" + tail());
            Thread.sleep(500);
        }
        _serverInfo = new ServerInfo("Local CmapServer", "", "localhost", "127.0.0.1", _port, null, new Vector(), "cmapV3");
    }

    @After
    public void stopServer() throws Exception
    {
        if (_server != null)
        {
            _server.destroy();
            if (!_server.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
                _server.destroyForcibly().waitFor();
        }
        if (_dir != null)
            try (Stream<Path> s = Files.walk(_dir))
            {
                s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
    }

    @Test
    public void startsAndAnswersFolderListingSaveAndHttp() throws Exception
    {
        ObjectId root = (ObjectId) resource(request("getRootFolderId", "guest", "guest"));
        assertNotNull(root);
        assertTrue("the root folder is under the working folder",
                   new File(_dir.toFile(), "serverRootFolder/project.idx").isFile());

        // a concept map saved as the client saves it: the map object itself is the "cmap" part
        ResourceInfo ri = new ResourceInfo("saved map", "", "admin", "admin", CMapCreationHelper.CmapMIMEType);
        GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
        CMapCreationHelper.addConcept(gcm, "sky");
        ConceptMap map = gcm.getConceptMapRef();
        Hashtable h = request("BeginWritingResource", "admin", "changeit");
        h.put("folder.id", root);
        h.put("resource.info", ri);
        h.put("contains.empty.cmap", Boolean.FALSE);
        WriteToken wt = (WriteToken) resource(h);

        h = request("writePart", "admin", "changeit");
        h.put("write.token", wt);
        h.put("part.name", "cmap");
        h.put("mime.typeStr", "x-cmap/x-storable");
        h.put("data", map);
        resource(h);

        h = request("doneWritingResource", "admin", "changeit");
        h.put("write.token", wt);
        h.put("parts.to.delete", new Hashtable());
        ResourceInfo saved = (ResourceInfo) resource(h);

        h = request("getFolderTOC", "guest", "guest");
        h.put("folder.id", root);
        Vector toc = (Vector) resource(h);
        boolean listed = false;
        for (Object o : toc)
            listed |= ((ResourceInfo) o).getResourceId().equals(saved.getResourceId())
                      && "saved map".equals(((ResourceInfo) o).getResourceName());
        assertTrue("the saved map is in the root folder listing " + toc, listed);

        // and what the server stored is the whole map, its concept included
        try (ZipFile zip = new ZipFile(new File(_dir.toFile(), "serverRootFolder/" + saved.getFilename()));
             ObjectInputStream in = new ObjectInputStream(zip.getInputStream(zip.getEntry("cmap"))))
        {
            ConceptMap stored = (ConceptMap) in.readObject();
            Enumeration concepts = stored.getConceptRefs();
            assertTrue(concepts.hasMoreElements());
            assertEquals("sky", ((Node) concepts.nextElement()).getLabel());
        }

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + _webPort + "/servlet/HTTPSocketServlet?version").openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static Hashtable request(String function, String account, String password)
    {
        Hashtable h = new Hashtable();
        h.put("function.name", function);
        h.put("account", account);
        h.put("password", password);
        return h;
    }

    private Object resource(Hashtable h) throws Exception
    {
        return RequestHandler.sendServerRequest(_serverInfo, "Resource", h, null, null);
    }

    /** This JVM's class path, its entries made absolute (the server runs in another folder). */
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

    /** The server accepts ports below 32000 only. */
    private static int freePort() throws IOException
    {
        for (int p = 20000 + (int) (Math.random() * 10000); p < 31999; p++)
            try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getLoopbackAddress()))
            {
                return p;
            }
            catch (IOException busy)
            {
                // the next one
            }
        throw new IOException("no free port");
    }

    private static void copyTree(Path from, Path to) throws IOException
    {
        try (Stream<Path> s = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) s::iterator)
            {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private String tail() throws IOException
    {
        List<String> lines = Files.readAllLines(_dir.resolve("out.txt"), StandardCharsets.ISO_8859_1);
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }
}
