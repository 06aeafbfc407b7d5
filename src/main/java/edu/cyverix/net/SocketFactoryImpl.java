/*
 * Makes TCP sockets connected directly, for callers that choose a SocketFactory. Calls without a
 * timeout connect inside the Socket constructor; calls with one create an unconnected socket and
 * connect it, waiting at most timeout ms (0 meaning no limit).
 */
package edu.cyverix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates plain sockets connected directly, without any proxy.
 */
public class SocketFactoryImpl implements SocketFactory
{
    public SocketFactoryImpl()
    {
    }

    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return new Socket(address, port);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return new Socket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, int timeout) throws IOException
    {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address, port), timeout);
        return s;
    }

    public Socket createSocket(String host, int port, int timeout) throws IOException, UnknownHostException
    {
        // The host name is resolved here, before any Socket exists.
        InetSocketAddress target = new InetSocketAddress(host, port);
        // A name that cannot be resolved fails here, so no unconnected socket is left behind.
        if (target.isUnresolved())
            throw new UnknownHostException(host);
        Socket s = new Socket();
        s.connect(target, timeout);
        return s;
    }
}
