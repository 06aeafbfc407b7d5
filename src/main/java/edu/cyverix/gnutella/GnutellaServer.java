package edu.cyverix.gnutella;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The whole class's function is to listen for incoming connection requests, i.e., "Gnutella connect/0.4" from another
 * Servent. After received the request, check the number of current connection. If the number is less than 10, accept the
 * request by sending "GNUTELLA OK", and start a new connection. Otherwise, deny the request, and send the list of other
 * known servents the requester should connect to by repsonding to incoming ping request with pong messages.
 */
class GnutellaServer extends Thread {

  private HostDB _hdb;
  // Maximum connections
  private final int _MAXCONN = 10;
  private ConnectionControl _connectionControl;
  private Vector _pingListeners;

  // The socket the server listens on
  private ServerSocket _server;
  // Set true by shutdown()
  private boolean _shutdownFlag;

  /**
   * Binds port 6380 when constructed, so only one instance per host can listen on it; a bind
   * failure is printed and not rethrown.
   */
  public GnutellaServer(GnutellaServent gs, HostDB hdb, ConnectionControl c) {
    _hdb = hdb;
    _connectionControl = c;
    _pingListeners = new Vector();
    try {
      _server = new ServerSocket(6380); // Create and open the server socket
    } catch (IOException e) {
      e.printStackTrace();
    }
    _shutdownFlag = false;
  }

  public void addStatusListener(StatusListener l) {
    _pingListeners.addElement(l);
  }

  /**
   * prcess the incoming connections
   */
  public void run() {
    // The server continues to listen for incoming connection requests.
    while (!_shutdownFlag) {
      try {
        // Wait for some client to connect
        Socket socket = _server.accept();
        // Get a stream we can use to communicate.
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();

        // Get the caller's IP address.
        InetAddress remoteIP = socket.getInetAddress();

        // Negotiate the connection.
        // If we manage to negotiate a connection correctly, spawn a new thread
        // to process a message received from the caller

        if (negotiateConnection(is, os, socket)) {
          Connection conn = new Connection(socket, _connectionControl); // create a new connection so they can talk

          // Locks the same monitor that HostDB's synchronized methods use.
          synchronized (_hdb) {
            ServentInfo si = new ServentInfo(remoteIP); // update the hash tables with the ip of the new connection
            // Passing (null, si, conn) takes HostDB's "pinged with a connection" branch: conn maps
            // to si in the online table, and si leaves the candidate and offline tables. From then
            // on it counts toward getConnNumber().
            _hdb.updateHashtables(null, si, conn);
          }

          // update the connections, and send a ping to other Servents
          // using the new connection
          conn.start();       // begin conversation between Servents through threads
          PingMessage pm = new PingMessage();
          conn.sendOriginalRequest(pm);
          System.out.println("incoming connection" + _hdb.getConnNumber());
          Enumeration e = _pingListeners.elements();
          while (e.hasMoreElements()) {
            StatusListener sl = (StatusListener) e.nextElement();
            // Listeners get the caller's source port, not the port it listens on.
            sl.pingReceived(remoteIP.getHostAddress(), socket.getPort());
          }
        }
      } catch (IOException e) {
        System.err.println(e);
        e.printStackTrace();
        // shutdown() closes the socket, which makes accept() throw. Checking isClosed() ends the
        // loop here instead of repeating that failure forever.
        if (_server.isClosed()) break;
      }
    }
  }

  /**
   * Close the listening socket
   */
  public void shutdown() {
    // The flag alone cannot wake a thread blocked in accept(); closing the socket below is what
    // does that.
    this._shutdownFlag = true; // sets flag in while loop
    try {
      _server.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Do the GNUTELLA protocol handshaking here.
   * This is to negtiate for a connection. If there is already reach 10 connections
   * we need to send a ping to other host and reply a pong message. If it has less than 10
   * connection we need to make connection.
   * The negotiation is successful if both parties end up saying "GNUTELLA OK".
   */

  protected boolean negotiateConnection(InputStream inStream,
      OutputStream outStream, Socket socket) {

    System.out.println("Get incoming request");
    String request = null;
    String reply   = null;

    try {
      // First thing is to read a line from the stream.  This can be GNUTELLA
      // CONNECT/<ver>\n\n, GIV, or GET

      request = Util.readLine(inStream);
      // "HTTP/1." must appear after the start of the line, as in "GET /get/5/a.mp3/ HTTP/1.1". The
      // socket is handed to an upload thread and is not closed here.
      if ((request != null)
          && (request.indexOf("HTTP/1.") > 0)
          && (request.indexOf("GET") >= 0)) {
        handleDownloadFileRequest(request, inStream, socket);
        return false;
      }
      // Any first line containing "GIV" is treated as a firewalled-download callback. The socket
      // goes to a Download thread.
      if ((request != null) && (request.indexOf("GIV") >= 0)) {
        handleFirewalledDownloadReq(request, socket);
        return false;
      }

      // Make sure this is a valid protocol request
      // Gnutella 0.4 protocol
      if ((request != null)
          && (request.equalsIgnoreCase("GNUTELLA CONNECT/0.4\n\n"))) {
        // The count is the number of online-table entries, one per live connection. The 11th
        // caller gets pongs instead of a link.
        if (_hdb.getConnNumber() < _MAXCONN) // less than 10 connections
        {
          reply = "GNUTELLA OK\n\n";
          outStream.write(reply.getBytes());
          outStream.flush();
          return true;
        }
        else{
          // Send a list of servents we know to the client.
          HandleIncomingPing him = new HandleIncomingPing(socket, inStream, outStream, _hdb, _pingListeners);
          him.start();
          return false;
        }
      }
      else // Gnutella 0.6 protocol
        if ((request != null)
            && (request.equalsIgnoreCase("GNUTELLA CONNECT/0.6\r\n"))) {
          if (_hdb.getConnNumber() < _MAXCONN) // less than 10 connections
          {
            // skipping the header part
            request = Util.readLine(inStream);
            while (request != null && !request.equals("\r\n")) {
              request = Util.readLine(inStream);
            }
            // Make sure a complete message was read
            if (request == null) {
              socket.close();
              return false;
            }

            // now send the reply header
            reply = "GNUTELLA/0.6 200 OK\r\nUser-Agent: Nutela\r\n\r\n";
            outStream.write(reply.getBytes());
            outStream.flush();
            // need to handle the error, not in right format
            request = Util.readLine(inStream);
            while (request != null && !request.equals("\r\n")) {
              request = Util.readLine(inStream);
            }
            // Make sure a complete message was read
            if (request == null) {
              socket.close();
              return false;
            }
            return true;
          }
          else{
            // Send a list of servents we know to the client.
            HandleIncomingPing him = new HandleIncomingPing(socket, inStream, outStream, _hdb, _pingListeners);
            him.start();
            return false;
          }
        }
    } catch (Throwable e) {
      System.err.println(e);
      Util.closeQuietly(socket);
      return false;
    }
    // Reached for a null or unrecognised first line.
    Util.closeQuietly(socket);
    return false;
  }

  /*
   * GET /get/<File Index>/<File Name>/ HTTP/1.1
   */

  protected void handleDownloadFileRequest(String request,
      InputStream inStream, Socket socket) {
    // Splits on "/". "GET /get/5/a.mp3/ HTTP/1.1" gives "GET ", "get", "5", "a.mp3", " HTTP",
    // "1.1". The first two tokens are skipped, so index=5 and name="a.mp3".
    StringTokenizer st = new StringTokenizer(request, "/");
    int i = 0;
    int index = 0;
    String name = null;
    while (st.hasMoreTokens()) {
      if (i != 2) {
        i++;
        st.nextToken();
      }
      else {
        // A non-numeric index throws NumberFormatException, which negotiateConnection catches
        // before closing the socket.
        index = Integer.parseInt(st.nextToken().trim()); // the first extracted value is the index
        name = st.nextToken().trim(); // the next value is the file name
        // Without a trailing slash the name token is "a.mp3 HTTP", which is cut at the space to
        // "a.mp3". The variable i is reused here and is no longer the token counter.
        if ((i = name.indexOf(" ")) > 0) { // here we are looking for the space, and indexing
                                            // between the index and the next space
          name = name.substring(0, i); // keep only the part before the space
          System.out.println(name + " " + i);
        }
        System.out.println(index + " " + name);
        break;
      }
    }
    // finish the stream
    request = Util.readHeader(inStream);
    // cretae a thread for upload
    Upload upload = new Upload(socket, index, name);
    upload.start();
  }

  /* This is to match the Firewalled Downloads and
   * GIV: <File Index>:<ClientID>/<File Name>
   */

  protected void handleFirewalledDownloadReq(String request, Socket socket) {
    // For "GIV 5:ID/a.mp3\n\n", the text before ':' is "GIV 5". Dropping the 4 characters "GIV "
    // leaves "5".
    StringTokenizer st = new StringTokenizer(request, ":");
    String index = st.nextToken();
    index = index.substring(4);
    int indexAsInt = Integer.parseInt(index.trim());

    // The second "/" token is the name plus line ending. The last two characters are dropped:
    // "a.mp3\n\n" becomes "a.mp3". A name containing '/' keeps only its first part.
    st = new StringTokenizer(request, "/"); // extract file name
    st.nextToken();
    String name = st.nextToken();
    int len = name.length();
    name = name.substring(0, len - 2);
    Download download = new Download(name, indexAsInt, socket);
    download.start();
  }

} // end of GnutellaServer class
