/*
 * Lets a client that can only make HTTP requests hold a long-lived TCP or SSL connection to a
 * backend CmapServer through this servlet. init reads the server address and port from a config
 * file in the process working directory and takes the shared socket table from SocketCache. doPost
 * looks up the socket named by a client-supplied key, or opens one, and runs a stream of one-byte
 * commands (write, read, set timeout, close) against it, while doGet answers echo and version
 * queries. The socket table is the only state shared between requests. An exception escaping
 * doPost's command loop becomes an HTTP 500 carrying the exception text, and that socket is then
 * closed and dropped from the table.
 */
package us.quadenia.net.HTTPSockets.server;

import edu.cyverix.net.SocketFactory;
import edu.cyverix.net.SocketFactoryImpl;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import us.quadenia.net.HTTPSockets.HTTPSocketDefs;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

//
// The HTTPSocketServlet is the server side of an HTTP socket.
// All it does is open a Socket to the CmapServer and then read or write
// on that Socket.  Each HTTP write is written to the CmapServer just as it was
// written on the client.  Each HTTP read reads directly from the CmapServer.
// Since the client will need to know what connection, or Socket, it is really
// using when it makes a request, the first part of every request identifies the
// Socket to be used.
//
// In short, the servlet simply serves as an HTTP pipe between the client
// application and the CmapServer.
//
public class HTTPSocketServlet extends HttpServlet {
   /**
    * Opens the plain TCP connection that an SSL session is layered on when the client asks for
    * SSL.
    */
   private SocketFactory _socketFactory;
   /**
    * Wraps an already connected socket in SSL; doPost passes autoClose true, so closing the SSL
    * socket also closes the TCP socket beneath it.
    */
   private SSLSocketFactory _sslSocketFactory;

   /**
    * Sent verbatim as the body of a version request; because it is ASCII, its char length is also
    * its byte length, which doVersion uses as the Content-Length.
    */
   private final static String _version = "4.0";
   /**
    * Last fallback address, used when the config file names neither address key.
    */
   private final static String LOCALHOST = "127.0.0.1";
   /**
    * Returned by findHostPortnum when server.port is missing or empty.
    */
   private final static int DEFAULT_HOST_PORTNUM = 4447; // the CmapServer's default server.port

   /**
    * When nonzero, replaces the port the client sends; it is zero only if the config file
    * explicitly says 0, in which case the client's own port number is used.
    */
   private int _configHostPortnum;
   /**
    * 150000 ms, or 150 s, is the longest any single blocking read on the backend socket may wait,
    * so a READ request answers within about that time.
    */
   private int _maxInactivityPeriod;
   /**
    * The same table that SocketCache holds, keyed by the client's socket key string with
    * SocketInfo values, and shared by all concurrent requests.
    */
   private Hashtable _socketInfos;
   private SocketCache _socketCache;

   //
   // Set up this servlet.  Create the SocketCache and the SocketFactory and
   // mark that this servlet has been intialized.
   //
   public synchronized void init(ServletConfig config) throws ServletException {
      String funcname = "HTTPSocketServlet::init: ";
      System.out.println(funcname + "_initialized == " + _initialized);
      // Returns before super.init on a repeat call, so the config file is read and the factories
      // are built only once.
      if (_initialized) {
         return;
      }

      // Both config lookups run before the servlet is marked initialized, so a
      // NumberFormatException from a bad server.port escapes init and leaves _initialized false.
      _cmapServerIPAddress  = findCmapServerIPAddress();
      System.out.println(funcname + "findCmapServerIPAddress() returned " +
                         "_cmapServerIPAddress " + _cmapServerIPAddress);

      _configHostPortnum = findHostPortnum();
      System.out.println(funcname + "findHostPortnum() returned " +
                         "_configHostPortnum " + _configHostPortnum);

      // The SocketCache keeps the (socketKey, SocketInfo) pairs shared
      // by all requests.
      _socketCache = SocketCache.getInstance(300000);
      _maxInactivityPeriod = 150000;
      _socketInfos = _socketCache.getSocketInfos();

      try {
         // Create the SocketFactory we will use to create a new Socket
         // each time the client wants us to open a Socket to the CmapServer
         _socketFactory = new SocketFactoryImpl();
         _sslSocketFactory = new CustomSSLSocketFactory();
      } catch (Exception xcp) {
         // A failure here is only printed; init still marks itself initialized, and an SSL request
         // made later fails inside doPost's catch.
         xcp.printStackTrace();
      }

      // Set before super.init, so even if super.init fails, later init calls return at the guard.
      _initialized = true;

      try {
         debugPrintln(funcname);
         // HttpServlet stores the config here, which getServletConfig relies on.
         super.init(config);
      } catch (Exception e) {
         debugPrintln(funcname + "failed");
         e.printStackTrace();
      }
   }

   // 
   // The doGet method handles special commands, currently only 'version' and
   // 'echo', from the client.
   //
   protected void doGet(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException {
      // The request's hash code tags each log line so that interleaved output from concurrent
      // requests can be told apart.
      String funcname = "HTTPSocketServlet::doGet: " + req.hashCode() + ":";
      debugPrintln(funcname + "here are the headers");
      Enumeration e = req.getHeaderNames();
      if (e.hasMoreElements()) {
         debugPrintln("-----------------------------------");
         debugPrintln(req.getProtocol());
         while (e.hasMoreElements()) {
            String s   = (String) e.nextElement();
            String val = req.getHeader(s);
            debugPrintln(s + ":" + val);
         }
         debugPrintln("-----------------------------------");
      }

      // Every parameter is checked in enumeration order, so a URL carrying both echo and version
      // runs both handlers; unknown names are ignored, and with no known name nothing is written
      // and the response stays empty.
      Enumeration params = req.getParameterNames();
      String stringToEcho = "Invalid URL";
      while (params.hasMoreElements()) {
         String paramName  = (String) params.nextElement();
         // Only the first value of a repeated parameter is used; for example, ?echo=a&echo=b
         // echoes "a".
         String paramValue = req.getParameterValues(paramName)[0];
         debugPrintln(paramName + "=" + paramValue);
         if (paramName.equalsIgnoreCase("echo"))
            doEcho(req, res, paramValue);
         else if (paramName.equalsIgnoreCase("version"))
            doVersion(req, res, paramValue);
      }
      debugPrintln(funcname + "returning." );
   }

   //
   // The doPost method reads a request byte from the client and determines
   // what action to perform.  These bytes are defined in HTTPSocketDefs.
   //
   // The possible actions include:
   //    - setSoTimeout - Sets the SoTimeout on the CmapServer Socket.
   //    - read - Reads up to the requested number of bytes from the
   //             CmapServer and sends them back to the client.
   //    - write - Writes the bytes sent by the client to the CmapServer.
   //    - close - Closes the CmapServer Socket and removes it from the cache.
   //    - areYouThere - Only acknowledged.
   // 
   protected void doPost(HttpServletRequest req, HttpServletResponse res)
       throws ServletException, IOException {
      String funcname = "HTTPSocketServlet::doPost: ";
      debugPrintln(funcname + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

      // Stays null unless a READ returns bytes; sendError and the final block flush and close it
      // only when set.
      OutputStream os = null;   
      InputStream  is = null;

      int numBytesReadFromServer = 0;

      ByteArrayOutputStream debugBufferFromClient = new ByteArrayOutputStream();

      // socketKey identifies the Socket the client wishes to manipulate, just
      // like a regular Socket reference.  The Sockets are kept in the
      // SocketCache under this key.
      Socket socket = null;
      // Starts empty so the error logging below has a value even when reading the key itself
      // fails.
      String socketKey = "";

      try {
         is = req.getInputStream();
         // Request body layout: a readUTF string key (two-byte length, then modified UTF-8), a
         // four-byte big-endian port, then any number of commands, each starting with one byte.
         // dis adds no buffering of its own, so reading through both is and dis stays in step.
         DataInputStream dis = new DataInputStream(is);
         socketKey = dis.readUTF();
         int hostPortnum = dis.readInt();
         int originalHostPort = hostPortnum; // Negative port num means use SSL Sockets.
	 
         // The client's port number only says whether to use SSL; the
         // connection always goes to the CmapServer port of the config file,
         // or to the CmapServer's default port when the file names none.
         if (_configHostPortnum != 0)
            hostPortnum = _configHostPortnum;
         debugPrintln(funcname + "SocketKey == " + socketKey);

         SocketInfo socketInfo = (SocketInfo) _socketInfos.get(socketKey);

         if (socketInfo == null) {
            // hostPortnum can be 0 here only if the config port is 0 and the client sent 0; then
            // nothing is opened, and the check below reports the key as expired.
            if (hostPortnum != 0) {
               // The choice uses the client's sign, not the config port: a client port of 4447
               // gives plain TCP, while -4447 or 0 gives SSL. In the SSL case the config port is
               // already positive, so Math.abs leaves it unchanged.
               if (originalHostPort > 0) { 
                  System.out.println(funcname + "socket = new normal Socket (" +
                                     _cmapServerIPAddress + ", " +
                                     hostPortnum + ")");
                  socket = new Socket(_cmapServerIPAddress,
                                      hostPortnum);
               }
               else {
                  hostPortnum = Math.abs(hostPortnum);
                  System.out.println(funcname + "socket = new SSL Socket (" +
                                     _cmapServerIPAddress + ", " + hostPortnum +
                                     ")");
                  // TCP connects first through _socketFactory; SSL is then layered on that
                  // connection.
                  Socket s =_socketFactory.createSocket(_cmapServerIPAddress,
                                                        hostPortnum);
                  SSLSocket sslSock = (SSLSocket) _sslSocketFactory.
                     createSocket(s, _cmapServerIPAddress, 
                                  hostPortnum, true);
                  // Forces the handshake now, so certificate or protocol failures surface in this
                  // request rather than on the first WRITE.
                  sslSock.startHandshake();
                  socket = sslSock;
               }

               socketInfo = new SocketInfo(socket, socketKey);
               // Stored before any command runs, so later POSTs with the same key reuse this
               // connection.
               _socketInfos.put(socketKey, socketInfo);
            }
         }
         else
            debugPrintln(funcname + "SocketInfo with socketId " + socketKey +
                         " was already in cache.");

         // Re-reading the table covers both the new and the cached path with one check.
         socketInfo = (SocketInfo) _socketInfos.get(socketKey);

         if (socketInfo != null) 
            socket = socketInfo.getSocket();

         if (socketInfo == null || socket == null) {
            debugPrintln(funcname + "Socket with Id " +
                         socketKey + " has expired.");
            // The message text matches one of the prefixes filtered in the catch below, so this
            // case is reported to the client without a printed stack trace.
            throw new SocketException("Connection reset by socket cache: " +
                                      "Socket with Id " +
                                      socketKey + " has expired.");
         }

         debugPrintln(funcname + "The cache now has " +
                      _socketInfos.size() + " sockets.");

         int c = 0;
         // Commands are read until the request body ends, so one POST can batch several, for
         // example a WRITE followed by a READ.
         while ((c = is.read()) != -1) {
            // The masked int is narrowed to a signed byte so that it compares equal to the byte
            // constants in HTTPSocketDefs.
            byte request = (byte) (c & 0xff);
            if (request == HTTPSocketDefs.ARE_YOU_THERE) {
               // The reply is built but never sent.
               debugPrintln(funcname + "Request == ARE_YOU_THERE");
               String reply = new String("yes");
               byte[] replyArray = reply.getBytes();
            }
            else if (request == HTTPSocketDefs.WRITE) {
               // A WRITE carries a four-byte count followed by that many raw bytes.
               int numBytes = dis.readInt();
               debugPrintln(funcname + socketKey + " WRITE " + numBytes);
               if (numBytes < 0)
                  throw new IOException("Invalid byte count " + numBytes);
               // Caps the buffer at 8192 bytes, so a large count is copied in chunks; for example,
               // 20000 bytes move as 8192, 8192 and 3616.
               byte bytes[] = new byte[Math.min(numBytes, 8192)];
               ByteArrayOutputStream debugBytes =
                  (_debug && numBytes == 188) ? new ByteArrayOutputStream() : null;
               int result;
               int offset = 0;

               //
               // Read from the client the desired number of bytes and
               // write them to the CmapServer
               //
               OutputStream sos = socket.getOutputStream();
               // Stops at the count or at the end of the client's body; if the body ends early,
               // fewer bytes are forwarded and the outer loop then ends too.
               while (offset != numBytes &&
                      (result = is.read(bytes, 0,
                                        Math.min(bytes.length, numBytes - offset))) != -1) {
                  sos.write(bytes, 0, result);
                  if (debugBytes != null)
                     debugBytes.write(bytes, 0, result);
                  offset += result;
               }
               // Flushed so the server has the data before a following READ in the same body waits
               // for its reply.
               sos.flush();
               debugPrintln(funcname + "wrote " + numBytes +
                            (numBytes == 1 ? " byte" : " bytes") + " to CmapServer");
               if (debugBytes != null)
                  debugPrintln(funcname + "The bytes we wrote were " +
                               new String(debugBytes.toByteArray()) );
            }
            else if (request == HTTPSocketDefs.READ) {
               debugPrintln(funcname + "Request == READ");
               // A READ asks for at most numBytes, but only one socket read is made, so the reply
               // can be shorter and the client must ask again for the rest.
               int numBytes = dis.readInt();
               debugPrintln(funcname + "Try to READ a maximum of " + numBytes +
                            (numBytes == 1 ? " byte" : " bytes") + " from " +
                            "CmapServer.");
               if (numBytes < 0)
                  throw new IOException("Invalid byte count " + numBytes);
               try {
                  // Picks the wait for this read. A stored SoTimeout of 0 waits 150 s at a time. A
                  // remaining budget above 150 s waits 150 s. A budget from 1 to 150000 ms waits
                  // exactly that. A budget of 0 or less with a nonzero SoTimeout leaves the
                  // socket's previous timeout in place.
                  if (socketInfo.getSoTimeout() == 0) {
                     socket.setSoTimeout(_maxInactivityPeriod);
                  }
                  else if (socketInfo._timeRemaining > _maxInactivityPeriod) {
                     socket.setSoTimeout(_maxInactivityPeriod);
                  }
                  else if (socketInfo._timeRemaining > 0) {
                     socket.setSoTimeout(socketInfo._timeRemaining);
                  }
               } catch (Exception xcp) {
                  xcp.printStackTrace();
                  System.out.println(funcname + "Didn't expect setSoTimeout to fail.");
               }

               InputStream sis = socket.getInputStream();
               // The buffer is no larger than the socket's receive buffer and at least 1 byte,
               // unless numBytes is 0; then the array is empty, read returns 0 at once, and zero
               // bytes go back.
               byte bytes[] = new byte[Math.min(numBytes,
                                                Math.max(socket.getReceiveBufferSize(), 1))];
               int result = 0;
               int bytesReadSoFar = 0;
               debugPrintln(funcname + "Calling sis.read().");
               try {
                  result = sis.read(bytes, 0, bytes.length);
                  debugPrintln(funcname + "The first call to sis.read() " +
                               "returned result " + result);
                  // A read that returns data or end of stream resets the budget to the full
                  // SoTimeout.
                  socketInfo._timeRemaining = socketInfo.getSoTimeout();
               } catch (SocketTimeoutException xcp) {  // indicates we have waited at least the SoTimeout duration.
                  if (socketInfo.getSoTimeout() == 0) {
                     // This must be an infinite inactivity period so we should just
                     // send SEND_AGAIN instead of throwing an exception.
                     debugPrintln(funcname + "We timed out and the SoTimeout " +
                                  "is infinite, so send SEND_AGAIN to client.");
                     // SEND_AGAIN goes back as the 500 message. Returning skips any later commands
                     // in the body, though the finally block still runs.
                     sendError(req, res, is, os, HTTPSocketDefs.SEND_AGAIN);
                     return;
                  }
                  else if (socketInfo._timeRemaining > 0) {
                     debugPrintln(funcname + "We timed out and the read time " +
                                  "remaining is " + socketInfo._timeRemaining +
                                  " ms. so send SEND_AGAIN to client.");
                     // Spends one 150 s slice. For example, with SoTimeout 400000 the budget goes
                     // 400000, 250000, 100000 and then -50000, with SEND_AGAIN sent each time; the
                     // next timeout after that is rethrown.
                     socketInfo._timeRemaining -= _maxInactivityPeriod;

                     sendError(req, res, is, os, HTTPSocketDefs.SEND_AGAIN);
                     return;
                  }
                  else {
                     debugPrintln(funcname + "We timed out and the read time " +
                                  "remaining is negative or 0 " + 
                                  " so we should rethrow the TimeoutException.");
                     // Goes to the catch below, which reports it, closes the socket and removes it
                     // from the table.
                     throw xcp;
                  }
               }

               // -1 means the server closed its end; nothing is written, the response body is
               // empty, and the socket stays in the table.
               if (result != -1) {
                  debugPrintln(funcname + "Successfully read " + result +
                                (result == 1 ? " byte" : " bytes"));
                  // The response stream is taken only when there are bytes to return, which is why
                  // os can still be null elsewhere.
                  os = res.getOutputStream();
                  try {
                     os.write(bytes, 0, result);
                     debugPrintln(funcname + "Successfully sent " + result +
                                (result == 1 ? " byte" : " bytes") +
                                " back to the client");
                     os.flush();
                  } catch (Exception e) {
                     // If sending back fails, the rest of the request is drained and the request
                     // ends, but the socket stays cached for a retry.
                     flushInputStream(is);
                     e.printStackTrace();
                     debugPrintln(funcname + "Failed to send " + result +
                                  (result == 1 ? " byte" : " bytes") +
                                  " back to the client");
                     return;
                  }
               }
               else
                  debugPrintln(funcname + "It appears that the " +
                               "CmapServer closed its socket.");
            }
            else if (request == HTTPSocketDefs.SET_SO_TIMEOUT) {
               debugPrintln(funcname + "Request == SET_SO_TIMEOUT");
               // SET_SO_TIMEOUT carries a four-byte timeout in ms. It is recorded in socketInfo
               // even if the socket call fails, so later READs slice their waits by it.
               int timeout = dis.readInt();
               try {
                  debugPrintln(funcname + "Setting SO_TIMEOUT to " + timeout);
                  socket.setSoTimeout(timeout);
                  debugPrintln(funcname + "setSoTimeout succeeded.");
               } catch (Exception xcp) {
                  xcp.printStackTrace();
               }
               socketInfo.setSoTimeout(timeout);
            }
            else if (request == HTTPSocketDefs.CLOSE) {
               debugPrintln(funcname + "Request == CLOSE");
               debugPrintln(funcname + "CLOSE the socket with socketId " + socketKey);
               try {
                  socket.close();
                  debugPrintln(funcname + "Successfully closed the socket with socketId " +
                               socketKey);
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(funcname + "Failed to close socket with socketId " +
                                     socketKey);
               }
               // The entry is removed even if close failed. The loop continues, so any command
               // after CLOSE in the same body uses the closed socket and ends in the catch.
               _socketInfos.remove(socketKey);
            }
            else {
               // An unknown byte consumes nothing more; the next byte is read as a new command.
               debugPrintln(funcname + "Error: Unknown request byte " + request);
            }
         }
      } catch (Exception xcp) {
         String xcpString = xcp.toString();
         debugPrintln(funcname + "xcpString == '" + xcpString + "'");
         // Expected disconnects and timeouts are listed here so that they are reported without a
         // stack trace; ConnectException is excluded from the list but is printed by the separate
         // check that follows.
         if (!xcpString.startsWith("java.net.SocketException: Software caused connection abort: recv failed") &&
             !xcpString.startsWith("java.net.SocketException: " +
                                   "Connection reset by socket cache: " +
                                   "Socket with Id") &&
             !xcpString.startsWith("java.net.SocketTimeoutException: Read timed out") &&
             !xcpString.startsWith("java.net.SocketTimeoutException: Connection reset") &&
             !xcpString.startsWith("java.net.SocketException: Broken pipe") &&
	     !xcpString.startsWith("java.net.ConnectException")) {
            xcp.printStackTrace();
         }
	 if (xcpString.startsWith("java.net.ConnectException")) {
            xcp.printStackTrace();
	 }
         try {
                // The client receives the exception's toString, class name included, as the error
                // message.
                sendError(req, res, is, os, xcpString);
         } finally {
            // Runs even if sendError throws, so the failed socket is always closed and dropped;
            // socket is still null only when the failure came before a socket was found or opened.
            if (socket != null) {
               try {
                  socket.close();
                  debugPrintln(funcname + "Closed the socket with socketId " + socketKey);
               } catch (Exception e) {
                  e.printStackTrace();
                  System.out.println(funcname + "Failed to close socket with socketId " +
                                     socketKey);
               }
               _socketInfos.remove(socketKey);
            }
         }
      } finally {
         // Runs on every path; errors are ignored because sendError may already have closed these
         // streams.
         if (os != null) {
            debugPrintln(funcname + "Flushing the OutputStream back to the client.");
            try {
               os.flush();
            } catch (Exception f) {
            }
            try {
               os.close();
            } catch (Exception e) {
            }
         }

         if (is != null) { 
            try {
               is.close();
            } catch (Exception e) {
            }
         }
      }
   }

   //
   // This method is not expected to be called.
   //
   public void destroy() {
      String funcname = "HTTPSocketServlet::destroy: ";
      // "\7" is the BEL control character, written into the log line.
      debugPrintln(funcname + "\7Didn't expect to be called!");
      super.destroy();
   }

   //
   // Send an error back to the client and close both streams.
   //
   private void sendError(HttpServletRequest req, HttpServletResponse res,
                          InputStream is, OutputStream os, String substitute)
      throws ServletException, IOException {
      String funcname = "HTTPSocketServlet::sendError: ";

      // Up to 5 MB of unread request body is consumed before the error reply is built.
      flushInputStream(is);

      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      // sendError sets the status and message and lets the container write the error page.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, substitute);
      if (os != null) {
         try {
            os.flush();
         } catch (Exception e) {
         }
         try {
            os.close();
         } catch (Exception e) {
         }
      }
      if (is != null) {
         try {
            is.close();
         } catch (Exception e) {
         }
      }
      debugPrintln(funcname + "SENT THE ERROR == " + substitute);
   }

   //
   // Called when the user asks for the version number.
   //
   private void doVersion(HttpServletRequest req, HttpServletResponse res,
                          String clientInfo)
       throws ServletException, IOException {
      String funcname = "HTTPSocketServlet::doVersion: ";
      debugPrintln(funcname + "clientInfo = " + clientInfo);
      res.setContentType("text/plain");
      // Correct because "4.0" is ASCII, so its char count equals its byte count.
      res.setContentLength(_version.length());
      res.setBufferSize(_version.length());
      res.setHeader("Content-disposition", "filename=version.txt");

      byte[] b = _version.getBytes();
      ServletOutputStream os = res.getOutputStream();
      os.write(b);

      debugPrintln(funcname + "Done writing totalBytesWritten == " +
                   b.length +
                   " bytes back to client. Closing output stream");

      try {
         os.close();
      } catch (Exception e) {
      }
   }

   //
   // Called when the user asks the servlet to echo something.  This is used to
   // test whether a connection to the servlet can actually be established by
   // a client.
   //
   private void doEcho(HttpServletRequest req, HttpServletResponse res,
                       String stringToEcho)
       throws ServletException, IOException {
      String funcname = "HTTPSocketServlet::doEcho: ";
      debugPrintln(funcname + "stringToEcho = " + stringToEcho);
      // getBytes uses the platform default charset; Content-Length is taken from the byte array,
      // so it stays right for non-ASCII text.
      byte[] b = stringToEcho.getBytes();
      res.setContentType("text/plain");
      res.setContentLength(b.length);
      res.setBufferSize(b.length);
      res.setHeader("Content-disposition", "filename=echo.txt");

      ServletOutputStream os = res.getOutputStream();
      os.write(b);

      debugPrintln(funcname + "Done writing totalBytesWritten == " +
                   b.length +
                   " bytes back to client. Closing output stream");

      try {
         os.close();
      } catch (Exception e) {
      }
   }

   //
   // Drain what is left of the client's input stream, reading at most
   // 5 MB, and ignore any error while doing so.
   //
   private void flushInputStream(InputStream is) {
      if (is != null) {
         try {
            int numBytesRead = 0;
            int c;
            // Reads one byte at a time, up to 5*1024*1024 = 5242880 bytes, and stops early at end
            // of stream.
            while (numBytesRead < 5*1024*1024 && (c = is.read()) != -1) {
               numBytesRead++;
            }
         } catch (Exception e) {
         }
      }
   }

   //
   // Print out a debug message if it is requested.
   // 
   private void debugPrintln(String s) {

      // _debug is false, and nothing in this class assigns it.
      if (_debug)
         System.out.println(s);

   }

   private String getParameter(String filename, String key) {
      String funcname = "HTTPSocketServlet::getParameter(\"" + filename +
                        "\", \"" + key + "\"): ";
      // A relative name such as serverconfig.txt resolves against the process working directory.
      File configFile = new File(filename);
      System.out.println(funcname + "(" + filename + ").exists == " +
                         configFile.exists());
      if (!configFile.exists())
         return null;

      String line = null;
      BufferedReader br = null;
      try {
         br = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
         while ((line = br.readLine()) != null) {
            line = line.trim();
            // A prefix match, so the first trimmed line that starts with the key and contains '='
            // wins; a longer key that shares the prefix also matches.
            if (line.startsWith(key) && line.contains("=")) {
               // For example, "server.port = 4447" splits into "server.port " and " 4447", and
               // 4447 is returned. A value containing '=' is cut, so a=b=c gives "b".
               // "server.port=" yields one token, is skipped, and the search continues.
               String[] tokens = line.split("=");
               if (tokens.length > 1) {
                  return tokens[1].trim();
               }
            }
         }
      } catch (Exception e) {
         // A read error is only printed, and null is returned, so the caller falls back to its
         // default.
         e.printStackTrace();
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (Exception e) {
            }
         }
      }
      return null;
   }

   private String findCmapServerIPAddress() {
      String funcname = "HTTPSocketServlet::findCmapServerIPAddress: ";
      String cmapServerIPAddress = getParameter(CONFIG_FILE, SERVER_BIND_ADDRESS_KEY);
      if (cmapServerIPAddress == null || cmapServerIPAddress.equals("")) {
         System.out.println(funcname + "Found no value for config parameter " +
                            SERVER_BIND_ADDRESS_KEY);
         cmapServerIPAddress = getParameter(CONFIG_FILE, SERVER_IP_ADDRESS_KEY);
         if (cmapServerIPAddress == null || cmapServerIPAddress.equals("")) {
            System.out.println(funcname + "Found no value for config parameter " +
                               SERVER_IP_ADDRESS_KEY);
            cmapServerIPAddress = LOCALHOST;
            System.out.println(funcname + "Had to set the CmapServer IP address" +
                               " to " + cmapServerIPAddress);
         }
         else {
            System.out.println(funcname + "Found value " + cmapServerIPAddress +
                               "\" for config parameter " +
                               SERVER_IP_ADDRESS_KEY);
         }
      }
      else {
         System.out.println(funcname + "Found value " + cmapServerIPAddress + "\" for " +
                            "config parameter " + SERVER_BIND_ADDRESS_KEY);
      }
      return cmapServerIPAddress;
   }

   private int findHostPortnum() {
      String funcname = "HTTPSocketServlet::findHostPortnum: ";
      String portnum = getParameter(CONFIG_FILE, SERVER_PORT_KEY);
      if (portnum != null && portnum.equals(""))
         portnum = null;
      if (portnum == null)
         return DEFAULT_HOST_PORTNUM;

      // A non-numeric value throws NumberFormatException, which propagates out of init.
      return Integer.parseInt(portnum);
   }

   private boolean _debug = false;
   /**
    * Read and written only inside the synchronized init.
    */
   private boolean _initialized = false;
   private String _cmapServerIPAddress;

   private String SERVER_BIND_ADDRESS_KEY = "server.bind.address";
   private String SERVER_IP_ADDRESS_KEY = "server.ip.address";
   private String SERVER_PORT_KEY = "server.port";
   private String CONFIG_FILE = "serverconfig.txt";

}
