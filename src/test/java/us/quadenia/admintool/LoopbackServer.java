/*
 * Builds a services jar that names the given class and has a ServiceManager load services from it.
 * It then accepts connections on a free loopback port and hands each one to a ConnManager on its
 * own thread. Callers read the port through getHostConnectionInfo and must call close to stop
 * accepting.
 */
package us.quadenia.admintool;

import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.ConnManager;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Test fixture: a server on a loopback port whose ServiceManager starts the given service class
 * (from a services jar naming it, as a server does) and whose ConnManager answers each
 * connection.
 */
public class LoopbackServer
{
    public LoopbackServer(Class<? extends Service> serviceClass) throws IOException
    {
        Path dir = Files.createTempDirectory("loopback");
        File servicesJar = dir.resolve("services.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(servicesJar))) {
            // The entry holds no bytes; its path is the class name with dots as slashes, e.g.
            // a.b.X becomes a/b/X.class.
            out.putNextEntry(new JarEntry(serviceClass.getName().replace('.', '/') + ".class"));
            out.closeEntry();
        }
        // isRepeatableRequest is overridden to return false for every request.
        _serviceManager = new ServiceManager() {
            public boolean isRepeatableRequest(String serviceName, Serializable serviceRequest)
            {
                return false;
            }
        };
        // the manager looks for the jar relative to the working directory
        Path cwd = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        // The manager reads the jar path relative to the working directory: with working folder
        // /work/proj and jar /tmp/loopback1/services.jar this gives
        // ../../tmp/loopback1/services.jar.
        _serviceManager.loadServices(null, cwd.relativize(servicesJar.toPath().toAbsolutePath()).toString());

        final ConnManager cm = new ConnManager(_serviceManager);
        // Port 0 lets the system pick a free port, and binding to loopback keeps the socket from
        // being reached from other hosts; 5 is the connection backlog.
        _serverSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            // close() makes accept throw, and the catch below then ends the thread.
            while (!_serverSocket.isClosed()) {
                try {
                    final Socket s = _serverSocket.accept();
                    // Each connection gets its own thread so a slow request does not hold up
                    // accepting the next one.
                    new Thread(() -> cm.handleConnection(s)).start();
                }
                catch (IOException xcp) {
                    return;
                }
            }
        });
        // A daemon thread, so the JVM can exit even if close is never called.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public ServiceManager getServiceManager()
    {
        return _serviceManager;
    }

    public HostConnectionInfo getHostConnectionInfo()
    {
        // The port is read from the socket because the system chose it.
        return new HostConnectionInfo("127.0.0.1", _serverSocket.getLocalPort());
    }

    public void close() throws IOException
    {
        _serverSocket.close();
    }

    private final ServiceManager _serviceManager;
    private final ServerSocket _serverSocket;
}
