/*
 * The servlet gets a POST body holding a unique key string and then the port of a local listening
 * socket, both written with DataOutputStream. The request, response and config are dynamic proxies
 * that return null for every call except the request's getInputStream. After doPost the test waits
 * one second on that socket and fails if a connection arrives.
 */
package us.quadenia.net.HTTPSockets.server;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.Test;

/** The servlet tunnels a client's socket to the CmapServer. */
public class HTTPSocketServletTest {

    /** With no server.port in the config (there is no serverconfig.txt here), the port a client
     *  names is not the one the servlet opens. */
    @Test
    public void portNamedByTheClientIsNotOpenedWithoutAConfiguredPort() throws Exception {
        // Port 0 lets the system pick a free port; the socket has a backlog of 1 and is bound to
        // the loopback address.
        ServerSocket other = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(body);
            // writeUTF writes a two-byte length and then modified UTF-8; nanoTime makes the key
            // differ on each run.
            dos.writeUTF("key-" + System.nanoTime());
            // The port follows the key as a four-byte big-endian int.
            dos.writeInt(other.getLocalPort());
            dos.flush();
            final ByteArrayInputStream in = new ByteArrayInputStream(body.toByteArray());
            // A minimal servlet stream over the in-memory bytes: it is finished once every byte is
            // read, and the read listener is ignored.
            final ServletInputStream sis = new ServletInputStream() {
                public int read() { return in.read(); }
                public boolean isFinished() { return in.available() == 0; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener l) { }
            };
            // Every request method other than getInputStream returns null, headers and parameters
            // included.
            HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
                (proxy, method, args) -> method.getName().equals("getInputStream") ? sis : null);
            HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class },
                (proxy, method, args) -> null);
            // With this config every init parameter is null, so the servlet has no configured
            // port.
            ServletConfig config = (ServletConfig) Proxy.newProxyInstance(
                ServletConfig.class.getClassLoader(), new Class[] { ServletConfig.class },
                (proxy, method, args) -> null);

            HTTPSocketServlet servlet = new HTTPSocketServlet();
            servlet.init(config);
            servlet.doPost(req, res);

            // accept waits at most one second, and a SocketTimeoutException is the passing
            // outcome.
            other.setSoTimeout(1000);
            try {
                other.accept().close();
                fail("the servlet connected to the port the client named");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            // The listening socket is closed whether the test passes or fails.
            other.close();
        }
    }
}
