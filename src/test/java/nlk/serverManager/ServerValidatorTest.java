/*
 * Runs a real server inside the test process on loopback. A service manager loads the services
 * named in a generated jar, and a TCP server on a free port passes each accepted socket to a
 * connection manager. A registrar then advertises a cmapV3 server on that port.
 * ServerValidator.checkServer probes the address and port and must return the registered details
 * with status "up", while a probe on a port where nothing listens must return null. The TCP server
 * is terminated in finally, so a failed assertion does not leave it listening.
 */
package nlk.serverManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ServerSocketFactory;

import org.junit.Test;

import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.ConnManager;
import edu.cyverix.server.ServiceManager;

import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.cmapSrvLoc.ServerLocationManager;
import nlk.util.ServerRegistrar;

/**
 * A server running the ping service on loopback, with a registered cmapV3 service, is found by
 * pinging its address and port; an address where nothing listens is not.
 */
public class ServerValidatorTest
{
    /**
     * Starts at a random port from 20000 to 29999 and moves upward until a loopback socket binds.
     * Try-with-resources closes that socket at once and the port number is returned, so the port
     * is known to be free only at that moment. The loop stops before 31999, so the result is
     * always below 32000; otherwise it throws.
     */
    private static int freePortBelow32000() throws IOException
    {
        for (int p = 20000 + (int) (Math.random() * 10000); p < 31999; p++)
        {
            try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getLoopbackAddress()))
            {
                return p;
            }
            catch (IOException busy)
            {
                // next
            }
        }
        throw new IOException("no free port");
    }

    @Test
    public void registeredServerIsPingedOnLoopback() throws Exception
    {
        // Advertise in this process only (no service location traffic on the network).
        ServerLocationManager.initLocationManager("local");

        // The services jar names the service classes to start; the classes come from the class path.
        File dir = Files.createTempDirectory("pingtest").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, "services.jar"))))
        {
            // The entry is written with no content, so loadServices can use only its name; the
            // class itself comes from the class path.
            zos.putNextEntry(new ZipEntry("nlk/resio/PingService.class"));
            zos.closeEntry();
        }
        // app.home points at the temp folder that holds services.jar, which loadServices is then
        // asked for by file name alone.
        System.setProperty("app.home", dir.getAbsolutePath());
        // The anonymous subclass supplies isRepeatableRequest and answers false for every service
        // and request.
        ServiceManager sm = new ServiceManager()
        {
            public boolean isRepeatableRequest(String serviceName, Serializable serviceRequest)
            {
                return false;
            }
        };
        sm.loadServices(null, "services.jar");
        assertNotNull(sm.getService("PingService"));

        int port = freePortBelow32000();
        final ConnManager cm = new ConnManager(sm);
        // Listens only on the loopback address at the chosen port, and each accepted socket is
        // handled by the connection manager on a new thread of its own.
        GenericTCPServer tcp = new GenericTCPServer(ServerSocketFactory.getDefault(),
                                                    s -> new Thread(() -> cm.handleConnection(s)).start(),
                                                    port, 10, InetAddress.getLoopbackAddress(), 1);
        // As a daemon, the listener cannot keep the JVM alive if terminate is never reached.
        tcp.setDaemon(true);
        tcp.start();
        try
        {
            String id = new ServerId().toString();
            Vector services = new Vector();
            services.add("Resource");
            ServerInfo registered = new ServerInfo("Pinged server", "Test org", "localhost", "127.0.0.1", port, id,
                                                   services, "cmapV3");
            // Registers under the same port the TCP server listens on, with a new server id, so
            // the ping reaches a server whose details it can report.
            ServerRegistrar.register(registered, 60);

            // The probe carries only the IP, the port and the type; the name, id and status
            // asserted below must come back from the ping.
            ServerInfo probe = new ServerInfo("127.0.0.1", port, "cmapV3");
            ServerInfo found = ServerValidator.checkServer(probe, "normal");
            assertNotNull(found);
            assertEquals(id, found.getServerId());
            assertEquals("Pinged server", found.getServerName());
            assertEquals("up", found.getStatus());
            assertEquals("127.0.0.1", found.getValidIpAddr());

            // A second free port has nothing listening on it, because the port in use is already
            // bound and is skipped, so checkServer must return null.
            int unused = freePortBelow32000();
            assertNull(ServerValidator.checkServer(new ServerInfo("127.0.0.1", unused, "cmapV3"), "normal"));

            ServerRegistrar.deregister();
        }
        finally
        {
            tcp.terminate();
        }
    }
}
