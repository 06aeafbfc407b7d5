/*
 * Starts a SOCKS proxy on the loopback address whose user-and-password authenticator records the
 * credentials it receives. It then connects to a local listening socket through the timeout
 * overload of ProxySocketFactory and checks that the proxy saw the configured user name and
 * password.
 */
package edu.cyverix.net.proxy;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import socks.ProxyServer;
import socks.server.UserPasswordAuthenticator;

public class ProxySocketFactoryTest {

    /** A SOCKS v5 proxy set with a user name and password gets them when a timeout is given. */
    @Test(timeout = 30000)
    public void timeoutOverloadSendsTheUserNameAndPassword() throws Exception {
        final AtomicReference<String> seen = new AtomicReference<String>();
        // Port 0 asks the system for a free port, and the socket is closed at once so that the
        // proxy thread can bind that port.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final int proxyPort = free.getLocalPort();
        free.close();
        final ProxyServer proxy = new ProxyServer(new UserPasswordAuthenticator((user, password, s) -> {
            seen.set(user + "/" + password);
            return "user".equals(user) && "secret".equals(password);
        }));
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        Thread t = new Thread(() -> proxy.start(proxyPort, 5, loopback));
        t.setDaemon(true);
        t.start();
        ServerSocket target = new ServerSocket(0);
        try {
            // The proxy starts on its own thread, so this polls up to 50 times, 100 ms apart
            // (about 5 s), until a plain connect to it succeeds.
            for (int i = 0; i < 50; i++) {
                try {
                    new Socket("127.0.0.1", proxyPort).close();
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            ProxySocketFactory factory = new ProxySocketFactory("127.0.0.1", proxyPort, new String[0], "user", "secret");
            // The three-argument overload, taking a timeout of 5000, is the path under test.
            Socket s = factory.createSocket("0.0.0.0", target.getLocalPort(), 5000);
            s.close();
            assertEquals("user/secret", seen.get());
        } finally {
            target.close();
            proxy.stop();
        }
    }
}
