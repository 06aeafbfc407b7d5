/*
 * Runs LiteWebStarter.main on its own thread with a temporary folder as the home argument. It
 * waits for the Bootstrap singleton to report running, then checks that the server's custom
 * properties set an HTTPS port of 80 and no plain server port.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gefionsoftware.lws.startup.Bootstrap;

/**
 * LiteWebStarter's main, given the web server's home folder.
 */
public class LiteWebStarterTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void mainGivenTheHomeFolderStartsTheServerForHttpsOnly() throws Exception
    {
        String home = _tmp.getRoot().getPath();
        Thread main = new Thread(() -> LiteWebStarter.main(new String[] { home }));
        main.start();
        Bootstrap bs = Bootstrap.getInstance();
        try
        {
            // Polling stops after 200 × 50 ms, or as soon as main ends, so a main that fails fast
            // does not make the test wait.
            for (int i = 0; i < 200 && main.isAlive() && !bs.isRunning(); i++)
                Thread.sleep(50);
            assertTrue("the server runs", bs.isRunning());
            Properties conf = bs.getCustomServerProperties();
            assertEquals("80", conf.getProperty("server.https.port"));
            assertNull(conf.getProperty("server.port"));
        }
        finally
        {
            // Stopping the singleton server, joining main and clearing lws.home in finally keep
            // the server and the property from carrying into later tests.
            bs.stop();
            main.join(5000);
            System.clearProperty("lws.home");
        }
    }
}
