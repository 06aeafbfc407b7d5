package edu.cyverix.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

/**
 * This is meant to be a generic TCP 'server' which can be used by
 * other applications that are offering services based upon TCP
 * connections.  <P>
 * 
 * The GenericTCPServer has several configurable parameters: <P>
 * 
 * (1) a port number upon which to listen for connections <BR>
 * (2) the network interface to bind the server (in the
 * case of having a machine with multiple network interfaces) <BR>
 * (3) the TCP backlog size <BR>
 * (4) the ServerSocketFactory to use in creation of ServerSockets <P>
 * 
 * The port logic is as follows... When the GenericTCPServer is instantiated,
 * it first tries to bind the given TCP port.  If that fails, the
 * constructor adds one to the port and tries again, until the given
 * number of ports has been scanned (never going beyond port 32000).
 * Users can find out which port the server binds to by asking the
 * <code>GenericTCPServer</code> for its port via the
 * <CODE>getPort()</CODE> method.<P> 
 * 
 * The GenericTCPServer will service incoming connections as they
 * potentially arrive.  When the GenericTCPServer gets a connection, it
 * passes that connection to the ConnHandler object which was supplied
 * during the construction of the GenericTCPServer.  The method within
 * the ConnHandler which is used to handle the connection is
 * handleConnection(Socket).  The ConnHandler must be written such that
 * handleConnection(Socket) does not block for a non-deterministic
 * amount of time because the GenericTCPServer does not spawn
 * a worker thread for sockets that are returned from accept().<P>
 * 
 * ConnHandler objects can be written such that the are static
 * (e.g., web servers) or customizable (i.e., how the socket is
 * handled is dependent upon some input).  The important thing
 * to note is that ConnHandler is a public interface and any
 * class can implement it with the appropriate method.<P>
 */
public class GenericTCPServer extends Thread
{
	/**
	 * Creates a new server bound to the default network interface.
	 * The server uses the default ServerSocketFactory, and will
	 * attempt to scan exactly one port to bind the ServerSocket.
	 * 
	 * This is the same as:<BR>
	 * GenericTCPServer(ServerSocketFactory.getDefault(),ch,port,backlog);
	 * 
	 * @param ch The ConnHandler used to process connections.
	 * @param port The port on which to listen.
	 * @param backlog The TCP backlog.
	 * @exception IOException If the server could not be bound to <CODE>port</CODE>.
	 */
	public GenericTCPServer(ConnHandler ch, int port, int backlog)
		 throws IOException {

    this(ServerSocketFactory.getDefault(), ch, port, backlog);
  }

	/**
   * Creates a new server bound to network interface ifAddress.
   * The server uses the default ServerSocketFactory, and will
   * attempt to scan exactly one port to bind the ServerSocket.
   *<P>
   * This is similar to using:<BR>
   * GenericTCPServer(ServerSocketFactory.getDefault(),ch,port,backlog,ifAddress,1);
	 * 
   * @param ch The ConnHandler used to process connections.
   * @param port The port on which to listen.
   * @param backlog The TCP backlog.
	 * @param ifAddress The address of the network interface to bind.
	 * 
   * @exception IOException If the server could not be bound to <CODE>port</CODE>.
   */
	public GenericTCPServer(ConnHandler ch, int port, int backlog, InetAddress ifAddress)
       throws IOException {

    this(ServerSocketFactory.getDefault(), ch, port, backlog, ifAddress, 1);
  }

	/**
	 * Creates a new server bound to the default network interface.
	 * The server will attempt to scan exactly one port to bind the 
	 * ServerSocket.
	 * 
	 * This is the same as:<BR>
	 * GenericTCPServer(ssf,ch,port,backlog,null);
	 * 
	 * @param ch The ConnHandler used to process connections.
	 * @param port The port on which to listen.
	 * @param backlog The TCP backlog.
	 * @param ssf The ServerSocketFactory.
	 * 
	 * @exception IOException If the server could not be bound to <CODE>port</CODE>.
	 */
	public GenericTCPServer(ServerSocketFactory ssf, ConnHandler ch, int port, int backlog)
       throws IOException {

    this(ssf, ch, port, backlog, null);
  }

  /**
   * Creates a new server bound to network interface ifAddress.
   * The server will attempt to scan exactly one port to bind the 
   * ServerSocket.
   * 
   * This is the same as:<P>
   * GenericTCPServer(ssf,ch,port,backlog,ifAddress,1);
   * 
   * @param ch The ConnHandler used to process connections.
   * @param port The port on which to listen.
   * @param backlog The TCP backlog.
   * @exception IOException If the server could not be bound to <CODE>port</CODE>.
   */
  public GenericTCPServer(ServerSocketFactory ssf, ConnHandler ch, int port, int backlog, InetAddress ifAddress)
       throws IOException {

    this(ssf, ch, port, backlog, ifAddress, 1);
  }

	/**
	 * Creates a new server bound to network interface ifAddress.
	 * The server uses the given ServerSocketFactory and attempts 
	 * to scan like-wise addresses to bind the ServerSocket.  
	 * When trying to bind the GenericTCPServer will start at
	 * <CODE>port</CODE>, continuing to add one to each 
	 * consecutive port until scanLimit attempts
	 * have been made, or an IOException no longer occurs.
	 * 
	 * @param ssf The ServerSocketFactory.
	 * @param ch The ConnHandler used to process connections.
	 * @param port The initial port on which to listen.
	 * @param backlog The TCP backlog.
	 * @param ifAddress The address of the network interface to bind.
	 * @param scanLimit The number of consecutive ports to scan 
	 * for a usable port.
	 * @exception IOException If the server could not be bound to
	 * a suitable port.
	 */
	public GenericTCPServer(ServerSocketFactory ssf, ConnHandler ch, int port, int backlog, InetAddress ifAddress, int scanLimit)
	       throws IOException {

		// Names the accept thread.
		super("GenericTCPServer");

		if (ssf == null)
			throw new NullPointerException("ssf");

		_debug = false;
		_connHandler = ch;
		_port = port;
		_running = false;
		_terminate = false;
    _serverSock = null;

		// The port range is [port, port + scanLimit), capped at 32000. Example: port 8000,
		// scanLimit 3 tries 8000, 8001 and 8002. If port is already 32000 or more, or scanLimit is
		// 0 or less, nothing is tried, _serverSock stays null, no exception is thrown, and run()
		// ends at once.
		int maxPortNum = _port + scanLimit;

		if (maxPortNum > 32000)
			maxPortNum = 32000;

		while (_port < maxPortNum) {

      try {
        // A null ifAddress binds all local interfaces.
        _serverSock = ssf.createServerSocket(_port,backlog,ifAddress);
      } catch (IOException e) {
        e.printStackTrace();
        _port++;
        // Only the last failure is rethrown. Earlier ones are printed and the next port is tried.
        // _port is set to -1 first.
        if (_port >= maxPortNum) {
          _port = -1;
          throw e;
        }
        continue;
      }

			// if we get here, then the port must have been
			// usable.
			break;
    }
	}

	/**
	 * Sets the ServerMonitor for this GenericTCPServer.  The
	 * ServerMonitor will receive logistical callbacks for
	 * the GenericTCPServer
	 * 
	 * @param sm The ServerMonitor to alert in case of an
	 * integral state change.
	 */
	public void setServerMonitor(ServerMonitor sm) {
   
    if (sm == null)
      throw new NullPointerException("sm");

		// set it
		_serverMonitor = sm;
  }

	/**
	 * Clears the ServerMonitor object if it was previously assigned.
	 */
	public void clearServerMonitor() {
    _serverMonitor = null;
  }

	/**
	 * Determines whether or not this GenericTCPServer is running.
	 * 
	 * @return True if the accept() loop is within the GenericTCPServer.
	 */
	public boolean isRunning() {
    return _running;
  }

	/**
   * Tells this GenericTCPServer to terminate as soon as possible.
   * The underlying ServerSocket is closed, which forces any
   * blocked accept() operation to complete (as exceptional).
	 */
	public void terminate() {

		try {
			// The flag must be set before closing. Then the exception that close causes in a
			// blocked accept() is seen as a requested stop. If binding never happened, the
			// NullPointerException from close lands in the catch below.
			_terminate = true;
			_serverSock.close();
		}
		catch (Exception e) {
			// no-op
		}
	}

	/**
	 * Retrieves the port that this GenericTCPServer is bound to.
	 * 
	 * @return The port this GenericTCPServer is bound to, or -1 if
	 * not bound.
	 */
	public int getPort() {
    return _port;
  }

	/**
	 * Retrieves the exception which terminated the GenericTCPServer.
	 * 
	 * @return The exception, or null if no Exception caused termination.
	 */
	public Exception getTerminatingException() {
    return _termXcp;
  }

	public void run() {
		
		// Without a bound socket the server goes straight to the terminating callback.
		if (_serverSock != null) {

			_termXcp = null;

			try {

				_running = true;

				while (!_terminate) {
					try {
						// The handler runs on this thread, so the next accept() waits until it
						// returns.
						Socket currentSocket = _serverSock.accept();
						_connHandler.handleConnection(currentSocket);
						// the socket is not closed here; the handler may
						// want to keep the connection open.
					}
					catch (Throwable t) {
						// ALL throwables must be caught, otherwise, the whole 
						// server could die.
						if (_debug)
							t.printStackTrace();

						// Failures of accept() itself also land here. Once terminate() has closed
						// the socket, the loop then sees _terminate and exits.
						if (_serverMonitor != null)
							_serverMonitor.connHandlerError(t);
					}
				}
			}
			catch (Exception e) {
				if (_terminate == false)
					// only store this exception in _termXcp
					// if we were not told to terminate in the
					// first place.
					_termXcp = e;
			}

			// Closing an already closed ServerSocket has no effect, so this is also harmless after
			// terminate().
			try {
				_serverSock.close();
			}
			catch (Exception e) {
				// no-op
			}
		}

		// Cleared before the callback, so a monitor calling isRunning() sees false.
		_running = false;

		if (_serverMonitor != null)
			_serverMonitor.serverTerminating();
	}

	// server behavior properties
	private ConnHandler _connHandler;
	private ServerMonitor _serverMonitor;
	private int _port;
	private boolean _running;
	private boolean _terminate;
	private ServerSocket _serverSock;
	private Exception _termXcp;
	private boolean _debug;

	//
	// PUBLIC INTERFACES
	//

	/**
	 * Implement this in order to handle Sockets that
	 * come into GenericTCPServer.
	 */
	public interface ConnHandler
	{
		/**
		 * Handles the incoming Socket s.  handleConnection(Socket)
		 * should not do execute blocking operations since it is
		 * executed in the main GenericTCPServer thread.
		 * 
		 * @param s The Socket to handle.
		 */
		public void handleConnection(Socket s);
	}

	/**
	 * To be notified upon various GenericTCPServer events.
	 */
	public interface ServerMonitor
	{
		/**
		 * This is called when the server terminates (as
		 * a result of some exception or the process has
		 * been manually torn down).
		 */
		public void serverTerminating();

		/**
		 * This is called when the ConnHandler throws 
		 * an error.
		 */
		public void connHandlerError(Throwable error);
	}
}
