package edu.cyverix.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates connected TCP sockets; implementations decide how (directly, through a proxy, ...).
 */
public interface SocketFactory
{
    /** A socket connected to address:port. */
    public Socket createSocket(InetAddress address, int port) throws IOException;

    /** A socket connected to host:port. */
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException;

    /** A socket connected to address:port, waiting at most timeout ms (0: no limit) to connect. */
    public Socket createSocket(InetAddress address, int port, int timeout) throws IOException;

    /** A socket connected to host:port, waiting at most timeout ms (0: no limit) to connect. */
    public Socket createSocket(String host, int port, int timeout) throws IOException, UnknownHostException;
}
