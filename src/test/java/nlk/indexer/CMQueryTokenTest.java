/*
 * Tests CMQueryToken with a loopback server and a connected client socket standing in for a query
 * connection. A reader thread blocks on the client until cancel closes it. The test also checks
 * that a socket registered after cancel is closed right away.
 */
package nlk.indexer;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Cancelling a query's token ends a read blocked on the query's connection.
 */
public class CMQueryTokenTest {

    @Test
    public void cancelClosesTheQueryConnection() throws Exception {
        // Port 0 picks any free port, with a backlog of one on the loopback address only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            final Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket peer = server.accept();
            final CMQueryToken token = new CMQueryToken();
            token.addConnection(client);
            // An array lets the anonymous thread report its result for the test thread to read
            // after join.
            final boolean[] ended = new boolean[1];
            Thread reader = new Thread() {
                public void run() {
                    try {
                        InputStream in = client.getInputStream();
                        in.read(); // the peer never writes
                    } catch (Exception e) {
                        // closed under the read
                    }
                    ended[0] = true;
                }
            };
            reader.start();
            // Gives the reader time to block in read, so cancel lands while the read is waiting,
            // which is the case under test.
            Thread.sleep(200);
            token.cancel();
            // Bounded to 5 s, so a read that never ends fails the assertion instead of hanging the
            // run.
            reader.join(5000);
            assertTrue(ended[0]);
            assertTrue(client.isClosed());
            assertTrue(token.isCanceled());

            // a connection registered after the cancel is closed at once
            Socket late = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            token.addConnection(late);
            assertTrue(late.isClosed());
            peer.close();
        } finally {
            server.close();
        }
    }
}
