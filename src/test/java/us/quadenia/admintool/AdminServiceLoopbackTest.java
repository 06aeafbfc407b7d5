/*
 * Each test starts a LoopbackServer hosting LoopbackAdminService, sends AdminServiceRequest
 * objects through RequestSender, and checks the typed replies that AdminUtil builds from a jar
 * path. setUp compiles a small RemoteAdminGUI subclass into a fresh jar in a temporary folder. It
 * stores the jar's path in the service's static field, which the service reads on every request,
 * so a test may repoint it before sending. The gui test then writes the returned bytes to disk and
 * loads the named class through GuiLoader, as the admin tool does. tearDown closes the server
 * socket after each test.
 */
package us.quadenia.admintool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.Adler32;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import us.quadenia.admintool.common.AdminServiceReply;
import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.common.GetServiceGuiReply;
import us.quadenia.admintool.common.GetServiceVersionReply;
import us.quadenia.admintool.util.AdminUtil;
import us.quadenia.admintool.util.GuiLoader;

/**
 * A service of a server answers the admin tool's "getVersion" and "getGui" requests over a
 * loopback connection, and the tool loads the settings window the reply names from the jar the
 * reply carries.
 */
public class AdminServiceLoopbackTest
{
    /** Answers admin requests the way the server's services do, through AdminUtil. */
    public static class LoopbackAdminService extends Service
    {
        /**
         * Static because the test hands LoopbackServer only the class, so it has no instance to
         * configure. setUp sets the field before each test, and one test overwrites it.
         */
        static String _guiJar;

        /**
         * This name must match the one used in getService and sendServiceRequest.
         */
        public String getServiceName() { return "LoopbackAdminService"; }
        public String getServiceType() { return null; }
        public Hashtable getAttributes() { return null; }
        public boolean initService() { return true; }
        public void restartService() { }
        public boolean okToStopService() { return true; }
        public void handleRequest(edu.cyverix.io.CommHelper commHelper, boolean isLocalRequest) { }

        /**
         * Dispatches on the function name, and any other function gets a plain reply carrying a
         * message. The cast expects every request to be an AdminServiceRequest.
         */
        public Serializable requestToService(Serializable request, boolean isLocalRequest)
        {
            AdminServiceRequest evt = (AdminServiceRequest)request;
            if (evt.getServiceFunction().equals("getVersion"))
                return AdminUtil.getVersion(_guiJar);
            if (evt.getServiceFunction().equals("getGui"))
                return AdminUtil.getGui(_guiJar, "loopgui.LoopbackGui");
            return new AdminServiceReply("unknown function " + evt.getServiceFunction());
        }
    }

    private Path _dir;
    private LoopbackServer _server;
    private HostConnectionInfo _hci;

    @Before
    public void setUp() throws Exception
    {
        // A fresh temporary folder for each test keeps the built jar and the downloaded copy of
        // one test apart from another's.
        _dir = Files.createTempDirectory("adminloop");
        // An absolute path, so the service finds the jar whatever the server's working directory.
        LoopbackAdminService._guiJar = buildGuiJar().getAbsolutePath();

        _server = new LoopbackServer(LoopbackAdminService.class);
        // Makes sure the manager loaded the service from the services jar before any request is
        // sent.
        assertNotNull(_server.getServiceManager().getService("LoopbackAdminService"));
        _hci = _server.getHostConnectionInfo();
    }

    @After
    public void tearDown() throws Exception
    {
        _server.close();
    }

    @Test
    public void versionRequestIsAnsweredWithTheChecksumOfTheGuiJar() throws Exception
    {
        // The request goes over the socket to the server, which routes it by service name to
        // requestToService.
        Object reply = RequestSender.sendServiceRequest(_hci, "LoopbackAdminService",
                                                        new AdminServiceRequest("getVersion", "127.0.0.1:0"));

        assertTrue(reply instanceof GetServiceVersionReply);
        GetServiceVersionReply vRep = (GetServiceVersionReply)reply;
        assertNull(vRep._exception);
        // The expected version is the Adler-32 checksum of the whole jar file, computed here the
        // same way, so any change to the jar's bytes changes it.
        Adler32 adler = new Adler32();
        adler.update(Files.readAllBytes(Paths.get(LoopbackAdminService._guiJar)));
        assertEquals(adler.getValue(), vRep.getVersionCheckSum());
    }

    @Test
    public void guiRequestBringsAWindowTheToolCanLoad() throws Exception
    {
        Object reply = RequestSender.sendServiceRequest(_hci, "LoopbackAdminService",
                                                        new AdminServiceRequest("getGui", "127.0.0.1:0"));

        assertTrue(reply instanceof GetServiceGuiReply);
        GetServiceGuiReply gRep = (GetServiceGuiReply)reply;
        assertNull(gRep._exception);
        assertEquals("loopgui.LoopbackGui", gRep.getMainClassName());
        // The reply must carry the jar's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(LoopbackAdminService._guiJar)), gRep.getGuiBytes());

        // as the admin tool does: store the jar, then load the named class from it
        File local = _dir.resolve("downloaded.jar").toFile();
        // GuiLoader loads from a file path, so the bytes are written to disk first.
        Files.write(local.toPath(), gRep.getGuiBytes());
        GuiLoader loader = new GuiLoader();
        Object gui = loader.getClassInstance(local.getPath(), gRep.getMainClassName());

        assertTrue(gui instanceof RemoteAdminGUI);
        assertEquals("loopgui.LoopbackGui", gui.getClass().getName());
        // The class's loader must be GuiLoader's own, which shows the class came from the
        // downloaded jar and not from the test class path.
        assertSame(loader.getClassLoader(), gui.getClass().getClassLoader());
    }

    @Test
    public void missingGuiJarComesBackAsAnErrorInTheReply() throws Exception
    {
        // This file is never created. Because the service reads the field on each request, the
        // change takes effect without restarting the server.
        LoopbackAdminService._guiJar = _dir.resolve("none.jar").toString();

        Object reply = RequestSender.sendServiceRequest(_hci, "LoopbackAdminService",
                                                        new AdminServiceRequest("getVersion", "127.0.0.1:0"));

        assertTrue(reply instanceof GetServiceVersionReply);
        assertNotNull(((GetServiceVersionReply)reply)._exception);
        // A missing jar comes back as an exception inside the reply with a checksum of -1, not as
        // a thrown error.
        assertEquals(-1, ((GetServiceVersionReply)reply).getVersionCheckSum());
    }

    // A jar holding a settings window class that exists nowhere else.
    private File buildGuiJar() throws Exception
    {
        // The source sits under src/loopgui so its folder matches package loopgui.
        Path src = _dir.resolve("src/loopgui");
        Files.createDirectories(src);
        Path java = src.resolve("LoopbackGui.java");
        Files.write(java, ("package loopgui;\n"
            + "public class LoopbackGui extends us.quadenia.admintool.RemoteAdminGUI {\n"
            + "  private boolean _open; private java.awt.Rectangle _b = new java.awt.Rectangle();\n"
            + "  public void setTitle(String t) { }\n"
            + "  public void open() { _open = true; }\n"
            + "  public void close() { _open = false; }\n"
            + "  public boolean isActive() { return _open; }\n"
            + "  public void setBounds(int x, int y, int w, int h) { _b = new java.awt.Rectangle(x, y, w, h); }\n"
            + "  public java.awt.Rectangle getBounds() { return _b; }\n"
            + "  public void requestFocus() { }\n"
            + "  public void setCommunication(edu.cyverix.net.HostConnectionInfo hci) { }\n"
            + "}\n").getBytes(StandardCharsets.UTF_8));
        Path classes = _dir.resolve("classes");
        Files.createDirectories(classes);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The class is compiled against the test's own class path so that RemoteAdminGUI and
        // HostConnectionInfo resolve; a return code of 0 means success.
        int rc = javac.run(null, null, null, "-nowarn", "-cp", System.getProperty("java.class.path"),
                           "-d", classes.toString(), java.toString());
        assertEquals(0, rc);

        // The jar is written without a manifest and holds the single class file under its package
        // path, which GuiLoader resolves by name.
        File jar = _dir.resolve("gui.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("loopgui/LoopbackGui.class"));
            out.write(Files.readAllBytes(classes.resolve("loopgui/LoopbackGui.class")));
            out.closeEntry();
        }
        return jar;
    }
}
