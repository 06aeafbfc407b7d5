package nlk.resio;

import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import core.TestClient;
import core.base.Core;

/**
 * For the tests of the desktop client with a CmapServer: the server (its services jar as the
 * README builds it, in a process of its own on free loopback ports) and the client's Core with
 * every listed module, made once for the test class; a second client the test starts (_peer) is
 * stopped with them.
 */
public abstract class ClientWithServer
{
   protected static Path _dir;
   protected static Process _server;
   protected static Process _peer;
   protected static Core _core;
   protected static int _port;
   protected static int _webPort;

   @BeforeClass
   public static void startServerAndClient() throws Exception
   {
      // Skipped, not failed, where there is no display.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _dir = Files.createTempDirectory("clientserver");
      _port = ServerProcess.freePort();
      _webPort = ServerProcess.freePort();
      _server = ServerProcess.startCmapServer(Files.createDirectories(_dir.resolve("server")), _port, _webPort,
                                              ServerProcess.SERVICES);
      // The client gets a home folder of its own, apart from the server's.
      _core = TestClient.newCore(_dir.resolve("home"));
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
   }

   @AfterClass
   public static void stop() throws Exception
   {
      // Peer first, then the client and the server; the folder is deleted last, once nothing runs
      // from it.
      ServerProcess.stop(_peer);
      // _core is null when the display assumption skipped the setup.
      if (_core != null)
         _core.terminate();
      ServerProcess.stop(_server);
      ServerProcess.delete(_dir);
   }
}
