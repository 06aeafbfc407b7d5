/*
 * Before each test it builds a server folder: a services jar naming AdminService, and a
 * serverconfig.txt with root and work folders, a new server id, a free loopback port and an admin
 * account. It then starts the project manager and the server through RemoteServer, and keeps the
 * PrivServer used later to shut it down. The test connects through the admin tool's Connector to
 * the PrivServer port. It checks the service list, the server name and the admin passwords, then
 * adds a second admin and reads the passwords back. After each test the server is shut down and
 * the folder deleted.
 */
package nlk.adminservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cyverix.net.HostConnectionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import nlk.adminservice.gui.Connector;
import nlk.base.ServerId;
import nlk.resio.CMapServerSettings;
import nlk.resio.PrivServer;
import nlk.resio.RemoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A server on loopback that loads the admin service from its services jar, administered through
 * the admin tool's Connector.
 */
public class AdminServiceTest
{
    private File _dir;
    private PrivServer _ps;

    @Before
    public void startServer() throws Exception
    {
        // Headless mode lets AWT classes load without a display.
        System.setProperty("java.awt.headless", "true");
        _dir = Files.createTempDirectory("adminservice").toFile();
        File root = new File(_dir, "root");
        File work = new File(_dir, "work");
        work.mkdirs();
        // the server's services jar names the service classes to start
        File servicesJar = new File(_dir, "services.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(servicesJar)))
        {
            // The entry's path is built from AdminService's class name; its body is left empty.
            out.putNextEntry(new JarEntry(AdminService.class.getName().replace('.', '/') + ".class"));
            out.closeEntry();
        }
        File config = new File(_dir, "serverconfig.txt");
        try (FileWriter w = new FileWriter(config))
        {
            w.write("server.rootfolder=" + root.getAbsolutePath() + "\n");
            w.write("profile.dir=" + work.getAbsolutePath() + "\n");
            // A new server id is written for every run.
            w.write("server.id=" + new ServerId().toString() + "\n");
            w.write("server.name=Admin test server\n");
            // The port is chosen here and written into the config; the server binds it only later,
            // in startServer.
            w.write("server.port=" + freePortBelow32000() + "\n");
            w.write("server.ip.address=127.0.0.1\n");
            w.write("server.bind.address=127.0.0.1\n");
            w.write("webserver.port=8080\n");
            // This account is the one the test later reads back with password "adminpw".
            w.write("root.folder.account=admin\n");
            w.write("root.folder.password=adminpw\n");
            w.write("generate.thumbnails=false\n");
            w.write("services.jar=" + servicesJar.getAbsolutePath() + "\n");
        }
        RemoteServer server = new RemoteServer(new CMapServerSettings(config.getAbsolutePath()));
        server.startProjectManager();
        server.startServer();
        // The running server is taken from PrivServer's static accessor; the test talks to its
        // port and tearDown shuts it down.
        _ps = PrivServer.getPrivServer();
    }

    private static int freePortBelow32000() throws IOException
    {
        // Tries ports upward from a random one in 20000..29999, with 31998 the last one tried.
        // try-with-resources closes the probe socket before the port is returned.
        for (int p = 20000 + (int) (Math.random() * 10000); p < 31999; p++)
        {
            try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getLoopbackAddress()))
            {
                return p;
            }
            catch (IOException busy)
            {
                // try the next one
            }
        }
        // Reached only when every port tried is taken.
        throw new IOException("no free port");
    }

    @After
    public void stopServer()
    {
        if (_ps != null)
            _ps.shutdown();
        // Runs whether or not the test passed.
        deleteTree(_dir);
    }

    private static void deleteTree(File f)
    {
        // listFiles gives null for a plain file, so recursion stops there.
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteTree(k);
        // Children are deleted before their folder, because File.delete does not remove a
        // non-empty directory. The results of delete are not checked.
        f.delete();
    }

    @Test
    public void adminToolReadsAndChangesTheServer() throws Exception
    {
        Connector connector = new Connector(new HostConnectionInfo("127.0.0.1", _ps.getPort()));

        // The admin service loaded from the services jar must be listed as "on".
        assertEquals("on", connector.getListOfServices().get(AdminServiceConsts.ADMIN_SERVICE_NAME));
        assertEquals("Admin test server", connector.getServerSettings().getServerName());

        Hashtable admins = connector.getAdminAccountPasswords();
        assertEquals("adminpw", admins.get("admin"));

        // The whole table, with the original admin still in it, is sent back with one extra
        // account.
        admins.put("second", "secondpw");
        connector.setAdminAccountPasswords(admins);
        Hashtable after = connector.getAdminAccountPasswords();
        assertEquals("secondpw", after.get("second"));
        // Reading the table again must show both the new account and the original admin.
        assertTrue(after.containsKey("admin"));
    }
}
