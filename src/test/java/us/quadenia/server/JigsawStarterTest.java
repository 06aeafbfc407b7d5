/*
 * Starts a Jigsaw web server from a temporary home assembled from the project's shipped config and
 * WWW folders plus one extra file. It then fetches that file and the site's root page over HTTP.
 * The source paths are relative, so the test must run from the project directory.
 */
package us.quadenia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nlk.resio.ServerProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** JigsawStarter starts Jigsaw from a copy of the shipped server/webserver home and serves its WWW files. */
public class JigsawStarterTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void servesTheFilesOfTheHomesWWWFolder() throws Exception {
        File home = _tmp.getRoot();
        ServerProcess.copyTree(new File("server/webserver/config").toPath(), new File(home, "config").toPath());
        ServerProcess.copyTree(new File("server/webserver/WWW").toPath(), new File(home, "WWW").toPath());
        Files.write(new File(home, "WWW/notes.txt").toPath(), "some notes".getBytes(StandardCharsets.UTF_8));

        int port;
        // Opening and closing a socket on port 0 finds a free port to hand to Jigsaw.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        JigsawStarter starter = new JigsawStarter(home.getPath());
        starter.setHTTPEnabled(true);
        starter.setHTTPSEnabled(false);
        starter.setHTTPPort(port);
        assertTrue(starter.startWebServer());

        assertEquals("some notes", get(port, "/notes.txt"));
        assertTrue(get(port, "/").toLowerCase().contains("<html"));
    }

    private static String get(int port, String path) throws Exception {
        // Refused connections are retried every 200 ms for up to 20 seconds, so a server that
        // starts listening after startWebServer returns is still reached. Any other failure,
        // including a status other than 200, ends the test at once.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
                assertEquals(200, c.getResponseCode());
                try (InputStream in = c.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            catch (java.net.ConnectException xcp) {
                if (System.currentTimeMillis() > end)
                    throw xcp;
                Thread.sleep(200);
            }
        }
    }
}
