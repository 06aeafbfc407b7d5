package nlk.resio;

import static nlk.resio.ServerProcess.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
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
 * ClientWriter sends it (the map object as the part), and its web server answers HTTP, its server
 * list too with a server of defaultservers.txt that advertised no attributes, and a saved map's
 * page and image by the map's id.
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
        // Free ports, so runs of the test on one machine do not clash.
        _port = ServerProcess.freePort();
        _webPort = ServerProcess.freePort();
        // a server of the default list known by its address and port only, without the attributes a server advertises
        Files.write(_dir.resolve("defaultservers.txt"), "ServiceType||cmapV3||IPAddress||127.0.0.1||Port||4999\n".getBytes());
        _server = ServerProcess.startCmapServer(_dir, _port, _webPort);
        _serverInfo = ServerProcess.serverInfo(_port, null);
    }

    @After
    public void stopServer() throws Exception
    {
        ServerProcess.stop(_server);
        ServerProcess.delete(_dir);
    }

    @Test
    public void startsAndAnswersFolderListingSaveAndHttp() throws Exception
    {
        ObjectId root = (ObjectId) resource(request("getRootFolderId", "guest", "guest"));
        assertNotNull(root);
        // Asking for the root folder id is enough for its index to exist under the working folder.
        assertTrue("the root folder is under the working folder",
                   new File(_dir.toFile(), "serverRootFolder/project.idx").isFile());

        ResourceInfo saved = saveMap(root, "saved map");

        Hashtable h = request("getFolderTOC", "guest", "guest");
        h.put("folder.id", root);
        Vector toc = (Vector) resource(h);
        boolean listed = false;
        // Matched by both id and name, over every entry of the listing.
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

        // Only the status is checked; any answer of 200 shows the web server is up.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + _webPort + "/servlet/HTTPSocketServlet?version").openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    @Test
    public void serverListListsADefaultServerWithoutAttributes() throws Exception
    {
        // Both formats have to list the default server by its address and port, though it
        // advertised no attributes.
        for (String format : new String[] { "xml", "json" })
        {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + _webPort
                + "/servlet/ProxyServerListServlet?format=" + format).openConnection();
            assertEquals(format, 200, c.getResponseCode());
            String list = new String(c.getInputStream().readAllBytes(), "UTF-8");
            c.disconnect();
            // The address built from defaultservers.txt: service type, address and port.
            assertTrue(list, list.contains("cmapV3://127.0.0.1:4999"));
        }
    }

    @Test
    public void servesASavedMapsPageAtItsRidAddressAndItsImage() throws Exception
    {
        ResourceInfo saved = saveMap((ObjectId) resource(request("getRootFolderId", "guest", "guest")), "Sky");
        String web = "http://127.0.0.1:" + _webPort;
        // The rid address of the map, followed by its name; the page is HTML holding the concept
        // label.
        HttpURLConnection c = (HttpURLConnection) new URL(web + "/rid=" + saved.getResourceId() + "/Sky.cmap").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("sky"));
        // The map's image is read by its id and the part name htmljpeg.
        c = (HttpURLConnection) new URL(web + "/servlet/SBReadResourceServlet?rid=" + saved.getResourceId()
                                        + "&partName=htmljpeg").openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("image/jpeg", c.getContentType());
    }

    /** A concept map of one concept, "sky", saved as the client saves it: the map object itself is the "cmap" part. */
    private ResourceInfo saveMap(ObjectId folder, String name) throws Exception
    {
        ResourceInfo ri = new ResourceInfo(name, "", "admin", "admin", CMapCreationHelper.CmapMIMEType);
        GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ri, null, null, null, -1, -1, null, null, null, null, null);
        CMapCreationHelper.addConcept(gcm, "sky");
        ConceptMap map = gcm.getConceptMapRef();
        // Writing is three requests: BeginWritingResource returns the WriteToken that writePart
        // and doneWritingResource both name.
        Hashtable h = request("BeginWritingResource", "admin", "changeit");
        h.put("folder.id", folder);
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
        // No parts to delete; doneWritingResource returns the map's ResourceInfo with its id and
        // file name.
        h.put("parts.to.delete", new Hashtable());
        return (ResourceInfo) resource(h);
    }

    private Object resource(Hashtable h) throws Exception
    {
        return ServerProcess.resource(_serverInfo, h);
    }
}
