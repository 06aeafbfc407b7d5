package us.quadenia.net.HTTPSockets;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** HTTPSocket sends its socket commands to the HTTPSocketServlet in HTTP requests. */
public class HTTPSocketTest {

    /** A write the servlet answers with an error status and no body is not taken as done. */
    @Test
    public void writeAnsweredWithAnErrorStatusWithoutBodyFails() throws Exception {
        final AtomicInteger posts = new AtomicInteger();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/servlet/HTTPSocketServlet", x -> {
            // The request body is drained before the reply is sent.
            x.getRequestBody().readAllBytes();
            // A GET gets the version string. A POST gets a status with length -1, which means an
            // empty body.
            if (x.getRequestMethod().equals("GET")) {
                byte[] version = "1.0".getBytes("US-ASCII");
                x.sendResponseHeaders(200, version.length);
                x.getResponseBody().write(version);
            } else {
                // the constructor's SET_SO_TIMEOUT is accepted, the write after it is not
                x.sendResponseHeaders(posts.incrementAndGet() == 1 ? 200 : 503, -1);
            }
            x.close();
        });
        web.start();
        try {
            // The constructor already sends a POST, which takes up the first, accepted reply.
            HTTPSocket s = new HTTPSocket("127.0.0.1", 4447, web.getAddress().getPort(), 5000, false);
            try {
                s.getOutputStream().write("hello".getBytes("US-ASCII"));
                fail("the write was taken as done");
            } catch (IOException expected) {
            }
        } finally {
            // Stops without waiting for open exchanges.
            web.stop(0);
        }
    }
}
