/*
 * Wraps the server socket's accept so each new connection is classified by its first byte. A TLS
 * handshake byte yields an SSLSocket that replays that byte and uses either the given certificate
 * files or the JVM defaults. A byte that can begin an HTTP method sends the connection to a daemon
 * thread serving ACME HTTP-01 challenge files from the webroot, and anything else is closed. The
 * only state shared across connections is the responder-thread counter.
 */
package us.quadenia.net.ssl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AcmeAwareServerSocketFactory extends ServerSocketFactory
{
   /**
    * A null acmeWebroot disables the plaintext responder; a missing directory only draws a warning
    * and is still used, so lookups in it simply find no file.
    */
   public AcmeAwareServerSocketFactory(String fullchainPath, String privKeyPath, String acmeWebroot)
      throws Exception
   {
      final String funcname = "AcmeAwareServerSocketFactory::<init>: ";
      _sslFactory = buildSSLFactory(fullchainPath, privKeyPath);
      _acmeWebroot = acmeWebroot == null ? null : new File(acmeWebroot);

      if(_acmeWebroot != null && !_acmeWebroot.isDirectory()) {
	 System.out.println(funcname + "Warning: ACME challenge directory does not exist: " +
			    _acmeWebroot.getAbsolutePath());
      }

      System.out.println(funcname +
		"acmeChallengeWebroot == " + (_acmeWebroot == null ?
			       "<none>" : _acmeWebroot.getAbsolutePath()) +
		" letsencrypt == " +
		(fullchainPath == null || privKeyPath == null ?
		 "<default key material>" : fullchainPath));
   }

   /**
    * If either path is null, this falls back to the JVM's default SSL socket factory; otherwise it
    * builds a TLS context on a single ReloadingX509KeyManager, with null trust managers and random
    * source so the platform defaults apply.
    */
   private static SSLSocketFactory buildSSLFactory(String fullchainPath, String privKeyPath)
      throws Exception
   {
      if(fullchainPath == null || privKeyPath == null) {
	 return (SSLSocketFactory)SSLSocketFactory.getDefault();
      }

      String alg = KeyManagerFactory.getDefaultAlgorithm();
      KeyManager[] kms = new KeyManager[] {
	 new ReloadingX509KeyManager(fullchainPath, privKeyPath, alg)
      };

      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(kms, null, null);
      return ctx.getSocketFactory();
   }

   public ServerSocket createServerSocket()
      throws IOException
   {
      return new DemuxServerSocket();
   }

   public ServerSocket createServerSocket(int port)
      throws IOException
   {
      return new DemuxServerSocket(port, 0, null);
   }

   public ServerSocket createServerSocket(int port, int backlog)
      throws IOException
   {
      return new DemuxServerSocket(port, backlog, null);
   }

   public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress)
      throws IOException
   {
      return new DemuxServerSocket(port, backlog, ifAddress);
   }

   private class DemuxServerSocket extends ServerSocket
   {
      DemuxServerSocket()
	 throws IOException
      {
      }

      DemuxServerSocket(int port, int backlog, InetAddress ifAddress)
	 throws IOException
      {
	 super(port, backlog, ifAddress);
      }

      /**
       * Loops until demux yields a TLS socket, so callers only ever receive SSLSockets.
       * Connections that were answered over HTTP, rejected, or that failed give null or throw, and
       * are closed and skipped. Exceptions from the underlying accept still propagate.
       */
      public Socket accept()
	 throws IOException
      {
	 final String funcname = "AcmeAwareServerSocketFactory::accept: ";

	 while(true) {
	    Socket raw = super.accept();
	    Socket ready = null;
	    try {
	       ready = demux(raw);
	    } catch(Throwable t) {
	       closeQuietly(raw);
	       System.out.println(funcname + "dropped connection from " +
				  raw.getInetAddress() + ": " + t);
	       continue;
	    }
	    if(ready != null) {
	       return ready;
	    }
	 }
      }
   }

   /**
    * Reads one byte under PEEK_TIMEOUT_MS to classify the connection and returns an SSLSocket only
    * for a TLS handshake; null means the socket was closed here or handed to a responder thread.
    */
   private Socket demux(Socket raw)
      throws IOException
   {
      final int oldTimeout = raw.getSoTimeout();
      raw.setSoTimeout(PEEK_TIMEOUT_MS);

      InputStream in = raw.getInputStream();
      final int first = in.read();
      if(first < 0) {
	 closeQuietly(raw);
	 return null;
      }

      if(first == TLS_HANDSHAKE) {
	 // The original timeout is restored only on the TLS path; the HTTP path gets HTTP_TIMEOUT_MS
	 // from its responder instead.
	 raw.setSoTimeout(oldTimeout);
	 // The consumed byte is passed back as the start of the stream so the TLS layer sees the whole
	 // ClientHello record. The true argument closes the raw socket along with the SSLSocket, and
	 // server mode makes this side answer the handshake.
	 SSLSocket ssl = (SSLSocket)_sslFactory.createSocket(
	    raw, new ByteArrayInputStream(new byte[] { (byte)first }), true);
	 ssl.setUseClientMode(false);
	 return ssl;
      }

      if(isHttpMethodStart(first)) {
	 serveHttp(raw, first, in);
	 return null;
      }

      closeQuietly(raw);
      return null;
   }

   /**
    * Matches the first letters of GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE and CONNECT;
    * only GET and HEAD can later be answered with a file, and the rest get 404.
    */
   private static boolean isHttpMethodStart(int b)
   {
      return b == 'G' || b == 'H' || b == 'P' || b == 'D' ||
	 b == 'O' || b == 'T' || b == 'C';
   }

   /**
    * Closes the connection when no webroot is set or MAX_HTTP_THREADS responders are counted. The
    * counter is raised before start and lowered by the responder's finally block, or here if the
    * thread cannot start.
    */
   private void serveHttp(Socket raw, int firstByte, InputStream in)
   {
      final String funcname = "AcmeAwareServerSocketFactory::serveHttp: ";

      if(_acmeWebroot == null || _httpThreads.get() >= MAX_HTTP_THREADS) {
	 closeQuietly(raw);
	 return;
      }

      _httpThreads.incrementAndGet();
      Thread t = new Thread(new AcmeResponder(raw, firstByte, in), "acme-http-01");
      t.setDaemon(true);
      try {
	 t.start();
      } catch(Throwable xcp) {
	 _httpThreads.decrementAndGet();
	 closeQuietly(raw);
	 System.out.println(funcname + "could not start responder thread: " + xcp);
      }
   }

   private class AcmeResponder implements Runnable
   {
      AcmeResponder(Socket sock, int firstByte, InputStream in)
      {
	 _sock = sock;
	 _firstByte = firstByte;
	 _in = in;
      }

      /**
       * Reads the request line, discards the headers, then answers 200 with the challenge file or
       * 404 with an empty body. The finally block closes the socket and releases the thread slot
       * on every path, failures included.
       */
      public void run()
      {
	 final String funcname = "AcmeAwareServerSocketFactory::AcmeResponder: ";
	 try {
	    _sock.setSoTimeout(HTTP_TIMEOUT_MS);
	    final String requestLine = readRequestLine(_in, _firstByte);
	    drainRequest(_in);

	    byte[] body = resolve(requestLine);

	    if(body == null) {
	       respond(_sock, "404 Not Found", new byte[0]);
	       System.out.println(funcname + _sock.getInetAddress() + " -> 404: " + requestLine);
	    }
	    else {
	       respond(_sock, "200 OK", body);
	       System.out.println(funcname + _sock.getInetAddress() + " -> 200: " + requestLine);
	    }
	    finishQuietly(_sock);
	 } catch(Throwable t) {
	    System.out.println(funcname + "failed: " + t);
	 } finally {
	    closeQuietly(_sock);
	    _httpThreads.decrementAndGet();
	 }
      }

      /**
       * Returns null, meaning 404, unless the line is GET or HEAD on a path under CHALLENGE_PREFIX
       * whose remainder matches TOKEN and names a readable file of 1 to MAX_CHALLENGE_BYTES bytes.
       * Example: "GET /.well-known/acme-challenge/abc_1?x=1 HTTP/1.1" gives sp1 3, and cutting the
       * query leaves token "abc_1".
       */
      private byte[] resolve(String requestLine)
	 throws IOException
      {
	 if(requestLine == null) {
	    return null;
	 }

	 final int sp1 = requestLine.indexOf(' ');
	 if(sp1 < 0) {
	    return null;
	 }

	 final String method = requestLine.substring(0, sp1);
	 if(!"GET".equals(method) && !"HEAD".equals(method)) {
	    return null;
	 }

	 final int sp2 = requestLine.indexOf(' ', sp1 + 1);
	 String path = sp2 < 0 ? requestLine.substring(sp1 + 1) : requestLine.substring(sp1 + 1, sp2);

	 final int q = path.indexOf('?');
	 if(q >= 0) {
	    path = path.substring(0, q);
	 }

	 if(!path.startsWith(CHALLENGE_PREFIX)) {
	    return null;
	 }

	 final String token = path.substring(CHALLENGE_PREFIX.length());
	 if(!TOKEN.matcher(token).matches()) {
	    return null;
	 }

	 final File f = challengeFile(token);
	 if(f == null) {
	    return null;
	 }

	 final long len = f.length();
	 if(len <= 0 || len > MAX_CHALLENGE_BYTES) {
	    return null;
	 }

	 byte[] buf = new byte[(int)len];
	 FileInputStream fin = new FileInputStream(f);
	 try {
	    int off = 0;
	    while(off < buf.length) {
	       int n = fin.read(buf, off, buf.length - off);
	       if(n < 0) {
		  break;
	       }
	       off += n;
	    }
	    // A file that shrank during the read leaves off short and is refused rather than served in
	    // part.
	    if(off != buf.length) {
	       return null;
	    }
	    return buf;
	 } finally {
	    fin.close();
	 }
      }

      private final Socket _sock;
      private final int _firstByte;
      private final InputStream _in;
   }

   /**
    * Looks first in webroot/.well-known/acme-challenge, then directly in the webroot, so either
    * layout works; the token has already matched TOKEN, so it holds no path separator.
    */
   private File challengeFile(String token)
   {
      File nested = new File(new File(_acmeWebroot, ".well-known"), "acme-challenge");
      File f = new File(nested, token);
      if(f.isFile() && f.canRead()) {
	 return f;
      }
      f = new File(_acmeWebroot, token);
      if(f.isFile() && f.canRead()) {
	 return f;
      }
      return null;
   }

   /**
    * Consumes header lines up to the blank line that ends them, or until end of stream, a read
    * error or MAX_DRAIN_BYTES bytes. atLineStart starts true because readRequestLine already took
    * the request line's LF. For "Host: a" then CR LF CR LF, the first LF sets the flag, CR is
    * skipped, and the second LF returns.
    */
   private static void drainRequest(InputStream in)
      throws IOException
   {
      boolean atLineStart = true;
      for(int i = 0; i < MAX_DRAIN_BYTES; ++i) {
        int c;
        try {
            c = in.read();
         } catch (IOException xcp) {
            return;
         }
         if (c < 0) return;
         if (c == '\n') {
            if (atLineStart) return;
            atLineStart = true;
         } else if (c == '\r') {
            // ignore
         } else {
            atLineStart = false;
         }
      }
   }

   /**
    * Client-compat barrier: flush buffered output, FIN the write half, and wait briefly
    * for the peer to finish sending so it sees an orderly FIN (not a RST) before its own
    * read ends. Best-effort — never throws.
    */
   private static void finishQuietly(Socket sock)
   {
      try
      {
         sock.shutdownOutput();
         sock.setSoTimeout(FINISH_DRAIN_MS);
         InputStream in = sock.getInputStream();
         // Reads until the peer's end of stream, MAX_DRAIN_BYTES bytes, or a timeout after
         // FINISH_DRAIN_MS, which arrives as an IOException and ends the wait.
         for(int i = 0; i < MAX_DRAIN_BYTES; ++i)
         {
            if(in.read() < 0) return;
         }
      }
      catch(IOException e)
      {
         return;
      }
   }

   /**
    * Starts from the byte demux already read, then appends up to MAX_REQUEST_LINE more bytes, one
    * char per byte, stopping at end of stream or LF and dropping CR. A longer line is cut short
    * and its remainder is left for drainRequest.
    */
   private static String readRequestLine(InputStream in, int firstByte)
      throws IOException
   {
      StringBuffer sb = new StringBuffer();
      sb.append((char)firstByte);
      for(int i = 0; i < MAX_REQUEST_LINE; ++i) {
	 int c = in.read();
	 if(c < 0 || c == '\n') {
	    break;
	 }
	 if(c != '\r') {
	    sb.append((char)c);
	 }
      }
      return sb.toString();
   }

   /**
    * Writes an HTTP/1.1 status line and fixed headers with Content-Length equal to the body size,
    * so a 404 carries Content-Length 0 and no body bytes.
    */
   private static void respond(Socket sock, String status, byte[] body)
      throws IOException
   {
      StringBuffer head = new StringBuffer();
      head.append("HTTP/1.1 ").append(status).append("\r\n");
      head.append("Content-Type: text/plain\r\n");
      head.append("Content-Length: ").append(body.length).append("\r\n");
      head.append("Connection: close\r\n");
      head.append("\r\n");

      OutputStream out = sock.getOutputStream();
      out.write(head.toString().getBytes("US-ASCII"));
      if(body.length > 0) {
	 out.write(body);
      }
      out.flush();
   }

   private static void closeQuietly(Socket s)
   {
      try {
	 if(s != null) {
	    s.close();
	 }
      } catch(IOException e) {
      }
   }

   /** First byte of a TLS record whose content type is Handshake (ClientHello). */
   private static final int TLS_HANDSHAKE = 0x16;
   /** How long to wait for the first byte of a freshly accepted connection. */
   private static final int PEEK_TIMEOUT_MS = 10000;
   /** How long an ACME responder thread waits on a request line / for a client. */
   private static final int HTTP_TIMEOUT_MS = 10000;
   /** Maximum request-line length we will read (bounds memory against garbage). */
   private static final int MAX_REQUEST_LINE = 8192;
   /** Maximum challenge file size we will serve. */
   private static final int MAX_CHALLENGE_BYTES = 8192;
   /** Maximum request bytes we will drain after the request line (see drainRequest). */
   private static final int MAX_DRAIN_BYTES = 16384;
   /** How long finishQuietly waits for the peer to send its FIN, in milliseconds. */
   private static final int FINISH_DRAIN_MS = 1000;
   /** Cap on concurrent plaintext ACME responder threads. */
   private static final int MAX_HTTP_THREADS = 8;
   /** URL prefix the ACME HTTP-01 challenge is served under. */
   private static final String CHALLENGE_PREFIX = "/.well-known/acme-challenge/";
   /** A challenge token: base64url, '=' not allowed. Path-traversal guard. */
   private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{1,128}");

   private final SSLSocketFactory _sslFactory;
   private final File _acmeWebroot;
   private final AtomicInteger _httpThreads = new AtomicInteger(0);
}
