/*
 * Runs the CmapServer twice, in its own JVM on free ports, from a prepared server folder. The
 * first run is given a home folders directory named homes with one id. Then that id in
 * serverconfig.txt is replaced by a new one and the server is restarted. As guest, the test asks
 * the server over its port for the default home folders directory id and expects the new id.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import nlk.base.ObjectId;

/**
 * The CmapServer (CMapServerShell, in a JVM of its own) with a home folders directory named in its
 * settings.
 */
public class RemoteServerTest
{
    @Test
    public void anEmptyFolderAtTheHomeFoldersPathBecomesTheHomeFoldersDirectory() throws Exception
    {
        Path dir = Files.createTempDirectory("cmapserver");
        Process server = null;
        try
        {
            int port = ServerProcess.freePort();
            int webPort = ServerProcess.freePort();
            ServerProcess.cmapServerFolder(dir, "server.port=" + port, "webserver.port=" + webPort);
            Path config = dir.resolve("serverconfig.txt");
            String firstId = new ObjectId().toString();
            // Appends the two settings to the serverconfig.txt that cmapServerFolder wrote.
            Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8)
                + "cloud.folders.directory=homes\ncloud.folders.directory.id=" + firstId + "\n", StandardCharsets.UTF_8);
            server = ServerProcess.start(dir, CMapServerShell.class);
            ServerProcess.waitFor(server, webPort, dir.resolve("out.txt"));
            // The first run is stopped before the config is edited, so the second start reads the
            // new id.
            ServerProcess.stop(server);

            // the empty folder made under the first id is named the home folders directory under another
            ObjectId id = new ObjectId();
            // Only the id changes; the name homes stays the same, so the second run meets the
            // folder the first run made.
            Files.writeString(config, Files.readString(config, StandardCharsets.UTF_8).replace(firstId, id.toString()),
                              StandardCharsets.UTF_8);
            server = ServerProcess.start(dir, CMapServerShell.class);
            ServerProcess.waitFor(server, webPort, dir.resolve("out.txt"));
            assertEquals(id, ServerProcess.resource(ServerProcess.serverInfo(port, null),
                ServerProcess.request("get.server.default.home.folders.directory.id", "guest", "guest")));
        }
        finally
        {
            // Stopping and deleting in finally leave no server process or folder behind when a
            // step fails.
            ServerProcess.stop(server);
            ServerProcess.delete(dir);
        }
    }
}
