/*
 * Before each test it builds an index server: an ISIndex in a temporary folder is handed to an
 * IndexServerService, and an anonymous ServiceManager gives that service out and routes every
 * request to it. A ConnManager on a free loopback port serves the manager, and an ISRHClient is
 * pointed at that port. The first test builds a one-map CMIndex, sends it through the client, runs
 * the index updater and then queries the index. The second test gives ISIndex a jar with no index
 * and expects it to be refused. After each test the server is terminated and CMIndex.closeAll is
 * called.
 */
package nlk.IndexServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.ConnManager;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import nlk.IndexServer.index.EncodedIndex;
import nlk.IndexServer.index.ISIndex;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.indexer.CMIndex;
import nlk.indexer.DocumentBuilder;
import nlk.indexer.ResourceSearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An index server (IndexServerService behind a ConnManager) on loopback, asked through ISRHClient:
 * it takes a server's index and answers queries on it.
 */
public class ISRHClientTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private GenericTCPServer _server;
    private ISIndex _isi;
    private ISRHClient _client;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own index folder "is" inside the JUnit temporary folder.
        _isi = new ISIndex(_tmp.newFolder("is").getPath());
        final IndexServerService iss = new IndexServerService();
        // Set directly so the test can reach the same index through _isi, for example to run its
        // updater.
        iss._isi = _isi;
        ServiceManager sm = new ServiceManager() {
            public boolean isRepeatableRequest(String serviceName, Serializable serviceRequest) {
                return false;
            }

            // Only the index server's own name finds a service; any other name gives null.
            public Service getService(String serviceName) {
                return IndexServerService.SERVICE_NAME.equals(serviceName) ? iss : null;
            }

            // Every request goes to iss, whatever serviceName it names.
            public Serializable requestToService(String serviceName, Serializable request, boolean isLocal) {
                return iss.requestToService(request, isLocal);
            }
        };
        // GenericTCPServer takes ports below 32000 only
        int port = freePortBelow32000();
        // The server listens only on the loopback address.
        _server = new GenericTCPServer(new ConnManager(sm), port, 10, InetAddress.getLoopbackAddress());
        _server.start();
        _client = new ISRHClient(new HostConnectionInfo("127.0.0.1", port), "indexserver1");
    }

    /**
     * Steps up from a random port in 20000..29999 and stops before 32000. A port counts as free
     * when a ServerSocket can bind it on loopback. The probe socket is closed again at once, so
     * another process can still take the port before the server binds it.
     */
    private static int freePortBelow32000() throws Exception {
        for (int port = 20000 + (int) (Math.random() * 10000); port < 32000; port++) {
            try {
                new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
                return port;
            } catch (java.io.IOException inUse) {
                // try the next one
            }
        }
        // Reached only when every port from the start up to 31999 is taken.
        throw new IllegalStateException("no free port");
    }

    @After
    public void tearDown() {
        // Null when setUp threw before the server was created.
        if (_server != null) {
            _server.terminate();
        }
        // CMIndex is used only through static calls, and closeAll is called after each test
        // whichever test ran.
        CMIndex.closeAll();
    }

    @Test
    public void indexSentToTheServerIsSearchable() throws Exception {
        _client.init();
        assertTrue(_client.connected());
        // A new ISIndex lists no servers before any index is sent.
        assertTrue(_client.indexContainsList().isEmpty());

        // a server's index with one map
        File dir = new File(_tmp.newFolder("srv"), CMIndex.INDEX_NAME);
        // The server side index lives in a folder named CMIndex.INDEX_NAME, so sendIndex below is
        // given that folder.
        CMIndex.init(dir.getPath(), true);
        ResourceInfo ri = new ResourceInfo("Water cycle", "rain and rivers", "owner", "creator",
                                           new MIMEType(DocumentBuilder.CMAP_MIME));
        // One concept map document; its description "rain and rivers" holds the word the query
        // below looks for.
        CMIndex.addDocuments(DocumentBuilder.buildDocuments(ri, "srv1", "folder1", new Vector(), "/Maps",
                                                            "Test server", null, true));
        CMIndex.startWrite();
        // The index is finished before sendIndex reads it from dir.
        CMIndex.finalizeIndex(false);
        _client.sendIndex("srv1", dir.getPath(), true, "srv1", true);

        // The test runs the updater's work itself, so the index it sent is processed before the
        // checks below.
        _isi.getUpdater().process();
        assertTrue(_client.indexContainsList().contains("srv1"));
        Vector hits = _client.query("rivers");
        Vector names = new Vector();
        for (int i = 0; i < hits.size(); i++) {
            names.add(((ResourceSearchResult) hits.elementAt(i)).getName());
        }
        // The message shows all hit names if "Water cycle" is missing.
        assertTrue(names.toString(), names.contains("Water cycle"));

    }

    @Test
    public void aJarWithoutAnIndexIsNotTaken() throws Exception {
        // a jar that holds a file but no cmindex.luc directory
        File jar = new File(_tmp.getRoot(), "noindex.jar");
        // The jar holds only notes.txt, with no cmindex.luc directory in it.
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
        jos.putNextEntry(new JarEntry("notes.txt"));
        jos.write("no index here".getBytes("ISO-8859-1"));
        jos.close();

        // addToIndex must refuse the jar.
        assertFalse(_isi.addToIndex("srv1", new EncodedIndex(jar.getPath(), "srv1", jar.getPath())));
        // Nothing may be queued as a full update for srv1.
        assertFalse(_isi.getUpdater().hasPendingFullUpdate("srv1"));
    }
}
