package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Signing in on a CmapServer run with the shipped settings (user.authentication =
 * authentication.standard): the server's authenticateUser takes the administrator account of
 * serverconfig.txt and an account stored in a folder's access list, and refuses wrong passwords.
 */
public class AuthenticateUserTest
{
    private Path _dir;
    private Process _server;
    private ServerInfo _serverInfo;

    @Before
    public void startServer() throws Exception
    {
        _dir = Files.createTempDirectory("cmapauth");
        int port = 27447;
        int webPort = 27001;
        StringBuilder config = new StringBuilder();
        for (String line : Files.readAllLines(new File("server/serverconfig.txt").toPath(), StandardCharsets.UTF_8))
        {
            if (line.startsWith("server.port="))
                line = "server.port=" + port;
            else if (line.startsWith("webserver.port="))
                line = "webserver.port=" + webPort;
            config.append(line).append('\n');
        }
        Files.write(_dir.resolve("serverconfig.txt"), config.toString().getBytes(StandardCharsets.UTF_8));
        copyTree(new File("server/webserver").toPath(), _dir.resolve("webserver"));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(entry).getAbsolutePath());
        ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=" + _dir.resolve("home"),
                                               "-cp", cp.toString(), CMapServerShell.class.getName());
        pb.directory(_dir.toFile());
        pb.redirectErrorStream(true);
        pb.redirectOutput(_dir.resolve("out.txt").toFile());
        _server = pb.start();
        long end = System.currentTimeMillis() + 120000;
        while (!answers(webPort))
        {
            if (!_server.isAlive() || System.currentTimeMillis() > end)
                fail("the CmapServer did not start:\n" + new String(Files.readAllBytes(_dir.resolve("out.txt"))));
            Thread.sleep(500);
        }
        _serverInfo = new ServerInfo("Local CmapServer", "", "localhost", "127.0.0.1", port, null, new Vector(), "cmapV3");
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
    public void rightCredentialsSignInAndWrongOnesAreRefused() throws Exception
    {
        assertEquals("admin", signIn("admin", "changeit", null).getName());
        refused("admin", "wrong", null);
        refused("nobody", "changeit", null);

        // a folder whose access list holds an account of its own
        ObjectId root = (ObjectId) resource(request("getRootFolderId", "guest", "guest"));
        Vector read = new Vector();
        read.add("read");
        ProjectAclInfo acl = new ProjectAclInfo("reader", "secret", read, true);
        Hashtable h = request("createFolder", "admin", "changeit");
        h.put("folder.id", root);
        h.put("resource.info", new ResourceInfo("Shared", "", "admin", "admin", new MIMEType("x-nlk-project/x-binary")));
        h.put("project.acl.info", acl);
        ObjectId folder = ((ResourceInfo) resource(h)).getResourceId();

        assertEquals("reader", signIn("reader", "secret", folder).getName());
        refused("reader", "wrong", folder);
        // the account belongs to that folder, not to the root folder
        refused("reader", "secret", null);
        // and the administrator of the root folder signs in there too
        assertEquals("admin", signIn("admin", "changeit", folder).getName());
    }

    private Principal signIn(String account, String password, ObjectId folder) throws Exception
    {
        Hashtable h = request("authenticateUser", account, password);
        if (folder != null)
            h.put("folder.id", folder);
        return (Principal) resource(h);
    }

    private void refused(String account, String password, ObjectId folder) throws Exception
    {
        try
        {
            fail(account + "/" + password + " signed in as " + signIn(account, password, folder));
        }
        catch (ResioXcp xcp)
        {
            assertEquals(xcp.toString(), 55, xcp.getCode());
        }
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
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
