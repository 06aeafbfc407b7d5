package edu.cyverix.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Creates UDP sockets; implementations decide how (directly, through a proxy, ...).
 */
public interface DatagramSocketFactory
{
    /** A datagram socket bound to any free local port. */
    public DatagramSocket createDatagramSocket() throws SocketException;

    /** A datagram socket bound to the local port. */
    public DatagramSocket createDatagramSocket(int port) throws SocketException;

    /** A datagram socket bound to the local port and address. */
    public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException;
}
