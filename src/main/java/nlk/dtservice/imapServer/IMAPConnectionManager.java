package nlk.dtservice.imapServer;

import java.io.File;
import java.net.Socket;

/**
 *
 * (1) When a connection is dropped, the address is checked to
 * prevent untrusted hosts to access IMAPD. Only connections whose
 * remote address equals the local address are accepted, other
 * connections are dropped.
 *
 * (2) IMAPD is then started, then its standard input and standard
 * output are bridged to the socket in input and output.
 *
 **/
class IMAPConnectionManager extends Thread
{

// ATTRIBUTES

    private Socket      _socket;
    private static String _processPath = null;

// CONSTRUCTORS

public IMAPConnectionManager (Socket socket)
{
    if (socket == null)
	throw new NullPointerException();

    _socket = socket;

    if (_processPath == null) {
        // The path is taken once from the working directory at first use and shared by all
        // connections, so changing the directory later has no effect.
        _processPath = new File("imapd").getAbsolutePath();
        System.out.println(_processPath);
    }
}

// IMPLEMENTATION

public void run()
{
    Process proc = null;
    String[] pathArray;
    try {

	// (1) Checking if addresses are local
	
	System.out.println("IMAP-Bridge:[IMAP-CONNECTION] ->" + _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort());

	// Only a peer whose address equals the socket's local address is bridged; every other
	// connection is closed at once.
	if (_socket.getInetAddress().equals(_socket.getLocalAddress())) {
		
	    System.out.println("IMAP-Bridge:[CONNECTION-ACCEPTED] ->" + _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort());
	    
	    // (2) Starting IMAPD
	    
	    pathArray = new String[1];
	    pathArray[0] = _processPath;
	    
	    Runtime runtime = Runtime.getRuntime();
	    // A new imapd process is started for each accepted connection.
	    proc = runtime.exec(pathArray);

	    // (3) Bridging standard IO with socket IO
		
	    if (proc != null) {
		IOBridge procSocketBridge = new IOBridge(proc.getInputStream(),
							 _socket.getOutputStream(),
							 false);
		IOBridge socketProcBridge = new IOBridge(_socket.getInputStream(),
							 proc.getOutputStream(),
							 false);
		procSocketBridge.setName("imapd -> socket");
		socketProcBridge.setName("socket -> imapd");

		// Client-to-imapd copying runs in its own thread, while imapd-to-client copying runs on
		// this thread and blocks until imapd's output ends.
		final Process imapd = proc;
		final IOBridge clientBridge = socketProcBridge;
		new Thread("socket -> imapd") {
		    public void run() {
			try {
			    clientBridge.run();
			} finally {
			    try { imapd.getOutputStream().close(); } catch (Exception xcp) { xcp.printStackTrace(); }
			}
		    }
		}.start();
		procSocketBridge.run();

		// (4) The imapd output has ended, the socket is closed

		System.out.println("IMAP-Bridge:[Dropping bridge]");
	    }
	    // Closing the socket here also ends the other bridge thread, since its read on the socket
	    // then fails.
	    _socket.close();
	    System.out.println("IMAP-Bridge:[CONNECTIONG CLOSED]" + _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort());
        } else {
	    System.out.println("IMAP-Bridge:[CONNECTION-NOT-ACCEPTED] ->" + _socket.getInetAddress().getHostAddress() + ":" + _socket.getPort());
		
	    _socket.close();
        }
    } catch (Exception xcp) {
	try { _socket.close(); } catch (Exception xcp1) { xcp1.printStackTrace(); }
	xcp.printStackTrace();
    } finally {
	if (proc != null)
	    proc.destroy();
    }
}
}
