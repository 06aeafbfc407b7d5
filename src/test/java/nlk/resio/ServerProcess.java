package nlk.resio;

import static org.junit.Assert.fail;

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
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * For the tests that run a server (CMapServerShell, IndexServerShell) in a JVM of its own: its
 * working folder made from the shipped server/ files with free loopback ports, its services jar, the
 * process started, waited for and stopped, the folder deleted; and the requests sent to it.
 */
public final class ServerProcess
{
    /** The services jar of the README (the permissions service among them), as class files. */
    public static final String[] SERVICES = { "nlk/adminservice/AdminService.class", "nlk/acl/CmapACLService.class",
        "nlk/directory/DirectoryService.class", "nlk/indexer/IndexChangeService.class", "nlk/audit/AuditService.class",
        "nlk/soup/service/SoupService.class", "nlk/synCollab/service/CollaborationService.class",
        "nlk/dtservice/DiscussionThreadService.class", "nlk/cbr/services/CBRQueryService.class" };

    private ServerProcess()
    {
    }

    /**
     * A CmapServer (CMapServerShell) run in dir on the given ports, the given services (class files)
     * in its services jar, waited for until its web server (the last thing the shell starts) answers.
     */
    public static Process startCmapServer(Path dir, int port, int webPort, String... services) throws Exception
    {
        // Only the port lines are replaced. Everything else, accounts included, comes from the
        // shipped file.
        cmapServerFolder(dir, "server.port=" + port, "webserver.port=" + webPort);
        // With no services, no jar is written at all.
        if (services.length > 0)
            jar(dir.resolve("cmapserver-services.jar"), services);
        Process p = start(dir, CMapServerShell.class);
        try
        {
            // The web port is the one waited on because the shell starts the web server last, so
            // an answer there means the rest is up.
            waitFor(p, webPort, dir.resolve("out.txt"));
        }
        catch (Throwable notStarted)
        {
            // Stopped before rethrowing, so a server that failed to come up does not keep running
            // and holding its ports.
            stop(p);
            throw notStarted;
        }
        return p;
    }

    /**
     * A CmapServer's working folder: server/serverconfig.txt with the given key=value lines in place
     * of its own, and the web application of server/webserver.
     */
    public static void cmapServerFolder(Path dir, String... settings) throws IOException
    {
        Files.write(dir.resolve("serverconfig.txt"),
                    config("server/serverconfig.txt", settings).getBytes(StandardCharsets.UTF_8));
        copyTree(new File("server/webserver").toPath(), dir.resolve("webserver"));
    }

    /** The shipped settings file with the given key=value lines in place of its own. */
    public static String config(String file, String... settings) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (String line : Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8))
        {
            // The key is matched with its '=', so "server.port=" leaves a longer key that starts
            // the same alone. Each setting must contain '='; without one the prefix is empty and
            // every line is replaced. A key the file lacks is not added.
            for (String s : settings)
                if (line.startsWith(s.substring(0, s.indexOf('=') + 1)))
                    line = s;
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** A services jar: the entries name the services, the classes come from the class path. */
    public static void jar(Path file, Class... services) throws IOException
    {
        String[] names = new String[services.length];
        // For example, nlk.acl.CmapACLService becomes nlk/acl/CmapACLService.class.
        for (int i = 0; i < services.length; i++)
            names[i] = services[i].getName().replace('.', '/') + ".class";
        jar(file, names);
    }

    /** A services jar of the given class files, taken from the class path. */
    public static void jar(Path file, String... classFiles) throws IOException
    {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)))
        {
            for (String name : classFiles)
            {
                out.putNextEntry(new JarEntry(name));
                // Each class file must be on this JVM's class path; the entry name is also the
                // resource name looked up.
                try (InputStream in = ServerProcess.class.getClassLoader().getResourceAsStream(name))
                {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        }
    }

    /** main run in dir, with dir/home as its user.home and its output in dir/out.txt. */
    public static Process start(Path dir, Class main, String... props) throws IOException
    {
        return start(dir, dir.resolve("home"), dir.resolve("out.txt"), main, props);
    }

    public static Process start(Path dir, Path home, Path out, Class main, String... props) throws IOException
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // user.home points into dir, so the server's per-user files stay out of the real home
        // folder.
        List<String> cmd = new java.util.ArrayList<String>(List.of(java, "-Djava.awt.headless=true",
                                                                   "-Duser.home=" + home));
        // Extra properties go before -cp and the main class, where the java command takes JVM
        // options.
        cmd.addAll(List.of(props));
        cmd.addAll(List.of("-cp", absoluteClassPath(), main.getName()));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(dir.toFile());
        // Errors land in the same file, so tail shows them together with the rest of the output.
        pb.redirectErrorStream(true);
        pb.redirectOutput(out.toFile());
        return pb.start();
    }

    /** Waits up to 120 s for the server to answer on port; fails with the end of its output out. */
    public static void waitFor(Process p, int port, Path out) throws Exception
    {
        long end = System.currentTimeMillis() + 120000;
        while (!answers(port))
        {
            // A process that has died fails at once instead of after the full 120 s.
            if (!p.isAlive() || System.currentTimeMillis() > end)
                fail("the server did not start (" + out + "):\n" + tail(out));
            Thread.sleep(500);
        }
    }

    public static void stop(Process p) throws Exception
    {
        if (p != null)
        {
            // Normal termination first; after 30 s the process is killed.
            p.destroy();
            if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
                p.destroyForcibly().waitFor();
        }
    }

    public static void delete(Path dir) throws IOException
    {
        if (dir != null)
            try (Stream<Path> s = Files.walk(dir))
            {
                // Reverse order puts every entry before its parent folder, so folders are empty
                // when deleted. Results are ignored.
                s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
    }

    /** The last 40 lines of a server's output. */
    public static String tail(Path out) throws IOException
    {
        // ISO-8859-1 decodes any byte, so arbitrary server output cannot make the read fail.
        List<String> lines = Files.readAllLines(out, StandardCharsets.ISO_8859_1);
        // With fewer than 40 lines, all of them are returned.
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }

    /** This JVM's class path, its entries made absolute (the server runs in another folder). */
    public static String absoluteClassPath()
    {
        StringBuilder cp = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            if (cp.length() > 0)
                cp.append(File.pathSeparator);
            // Made absolute because the child process runs in another folder.
            cp.append(new File(entry).getAbsolutePath());
        }
        return cp.toString();
    }

    public static boolean answers(int port)
    {
        try (Socket s = new Socket())
        {
            // Any listener accepting within 500 ms counts as answering.
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        }
        catch (IOException xcp)
        {
            return false;
        }
    }

    /** The server accepts ports below 32000 only. */
    public static int freePort() throws IOException
    {
        // Same scan as PrivServerTest.freePortBelow32000: a random start in 20000..29999, stopping
        // at 31998.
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

    public static void copyTree(Path from, Path to) throws IOException
    {
        try (Stream<Path> s = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) s::iterator)
            {
                // Resolving by string lets from and to lie on different file systems.
                Path target = to.resolve(from.relativize(p).toString());
                // Files.walk gives a folder before its contents, so the target folder exists when
                // its files are copied.
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** How a client names a CmapServer on this machine. */
    public static ServerInfo serverInfo(int port, String serverId)
    {
        return new ServerInfo("Local CmapServer", "", "localhost", "127.0.0.1", port, serverId, new Vector(), "cmapV3");
    }

    /** A request to a server's Resource service. */
    public static Hashtable request(String function, String account, String password)
    {
        Hashtable h = new Hashtable();
        h.put("function.name", function);
        h.put("account", account);
        h.put("password", password);
        return h;
    }

    public static Object resource(ServerInfo si, Hashtable h) throws Exception
    {
        return RequestHandler.sendServerRequest(si, "Resource", h, null, null);
    }
}
