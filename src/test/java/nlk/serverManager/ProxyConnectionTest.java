/*
 * Checks the static cache of failed addresses in ProxyConnection. A refused connect to a free
 * loopback port is remembered, a second request halfway through the cache time is turned away with
 * a SocketException, and once the cache time has passed a listener on that port is reached.
 */
package nlk.serverManager;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import org.junit.Test;

import edu.cyverix.net.HostConnectionInfo;

/**
 * A target whose connection failed is not tried again for a while, and is tried once that while
 * has passed.
 */
public class ProxyConnectionTest
{
    @Test
    public void aTargetAskedForDuringItsWaitIsTriedAgainOnceTheWaitIsOver() throws Exception
    {
        int port;
        // Binding to port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there for the first attempt.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        HostConnectionInfo hci = new HostConnectionInfo("127.0.0.1", port);
        // The cache is static, so entries from earlier tests are cleared first.
        ProxyConnection.clearCache();

        long failedAt = System.currentTimeMillis();
        try
        {
            ProxyConnection.createSocket(hci, 2000).close();
            fail("nothing listens on " + port);
        }
        catch (IOException refused)
        {
            // the failure to remember
        }

        // Half the cache time keeps the second request well inside the window.
        Thread.sleep(ProxyConnection.MAX_FAILED_ADDR_CACHE_TIME / 2);
        try
        {
            ProxyConnection.createSocket(hci, 2000).close();
            fail("a target that failed recently is not tried");
        }
        catch (SocketException recently)
        {
            // turned away without trying
        }

        // The listener is bound before the wait, so the retry after the window finds it.
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
        {
            // The wait is counted from the failure: with a cache time of 10 s and 5.2 s already
            // gone, it sleeps 10 + 0.5 − 5.2 = 5.3 s.
            Thread.sleep(failedAt + ProxyConnection.MAX_FAILED_ADDR_CACHE_TIME + 500 - System.currentTimeMillis());
            ProxyConnection.createSocket(hci, 2000).close();
        }
    }
}
