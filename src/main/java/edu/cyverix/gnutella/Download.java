package edu.cyverix.gnutella;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Fetches one file over a socket a remote servent opened to us with "GIV &lt;index&gt;:&lt;servent
 * id&gt;/&lt;name&gt;" (a push, for a servent behind a firewall): asks for the file with an HTTP
 * GET, reads the reply header and stores the Content-length bytes that follow as
 * download/&lt;name&gt;.
 */
class Download extends Thread {

  public Download(String name, int index, Socket socket) {
    _name = name;
    _index = index;
    _socket = socket;
  }

  public void run() {
    try {
      OutputStream os = _socket.getOutputStream();
      InputStream is = _socket.getInputStream();
      // The index and name are those from the GIV line.
      String request = "GET /get/" + _index + "/" + _name + " HTTP/1.0\r\n"
        + "Connection: Keep-Alive\r\n\r\n";
      os.write(request.getBytes());
      os.flush();

      String header = Util.readHeader(is);
      // Any header containing " 200 " counts as accepted, as in "HTTP/1.0 200 OK".
      if (header == null || header.indexOf(" 200 ") < 0) {
        System.out.println("Download of " + _name + " refused: " + header);
        return;
      }
      // With keep-alive the connection does not end with the file, so the length is needed to know
      // where it stops.
      int length = contentLength(header);
      if (length < 0) {
        System.out.println("Download of " + _name + ": no Content-length in " + header);
        return;
      }

      File dir = new File("download");
      dir.mkdirs();
      // Only the last part of the offered name is used, so the file stays in download/.
      File target = new File(dir, new File(_name).getName());
      // A file of the same name in download/ is overwritten.
      OutputStream out = new FileOutputStream(target);
      try {
        byte[] buf = new byte[4096];
        int left = length;
        while (left > 0) {
          // Never reads past Content-length, so bytes after the file stay unread.
          int n = is.read(buf, 0, Math.min(buf.length, left));
          // The bytes written so far remain in the file.
          if (n < 0)
            throw new IOException("connection closed with " + left + " bytes missing");
          out.write(buf, 0, n);
          left -= n;
        }
      }
      finally {
        out.close();
      }
      System.out.println("Downloaded " + target.getPath() + " (" + length + " bytes)");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    finally {
      try {
        _socket.close();
      }
      catch (IOException ign) {
      }
    }
  }

  /** The Content-length of an HTTP reply header, or -1. */
  private static int contentLength(String header) {
    // Each CR and each LF separates tokens, so empty lines are skipped.
    StringTokenizer lines = new StringTokenizer(header, "\r\n");
    while (lines.hasMoreTokens()) {
      String line = lines.nextToken();
      int colon = line.indexOf(':');
      // The name matches ignoring case and surrounding spaces. The first Content-length line
      // decides, and a non-number gives -1.
      if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-length")) {
        try {
          return Integer.parseInt(line.substring(colon + 1).trim());
        }
        catch (NumberFormatException xcp) {
          return -1;
        }
      }
    }
    return -1;
  }

  private final String _name;
  private final int _index;
  private final Socket _socket;
}
