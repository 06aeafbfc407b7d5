package nlk.dtservice.imapServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A simple class to abstract IMAPD communications.
 * Incoming connections are dropped to a IMAP Connection Manager to
 * enable multiple connections.
 *
 **/
public class IMAPConnectionListener extends Thread
{
// ATTRIBUTES

    private int       _port;
    private ServerSocket   _server;

// CONSTRUCTORS

public IMAPConnectionListener (int port) throws Exception
{
    _port = port;
    // Binds only to the loopback address with a backlog of 50, so only local clients can connect.
    _server = new ServerSocket(_port, 50, InetAddress.getByName("127.0.0.1"));
}

// IMPLEMENTATION


public void run()
{
    try {
	Socket client;
	while (true) {
	    // Each accepted socket gets its own manager thread; any exception ends the loop and closes
	    // the listening socket for good.
	    client = _server.accept();
	    new IMAPConnectionManager(client).start();
        }
    } catch (Exception xcp) {
	xcp.printStackTrace();
	try { _server.close(); } catch (Exception xcp1) { xcp1.printStackTrace(); }
    }
}
}
