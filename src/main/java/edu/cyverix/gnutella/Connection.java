package edu.cyverix.gnutella;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A negotiated connection to another servent. Its thread reads the messages the other servent
 * sends (23 byte header, then the payload) and hands each valid one to the Router; send writes
 * messages to the other servent. When the connection fails or is closed, its status turns false
 * and the HostDB moves the host to the offline hosts.
 */
class Connection extends Thread {

  public Connection(Socket socket, ConnectionControl control) {
    super("Gnutella connection " + socket.getInetAddress());
    // Checked here because run, close and sendOriginalRequest all use control without checking.
    if (control == null)
      throw new NullPointerException("control");
    _socket = socket;
    _control = control;
    _alive = true;
    // Daemon, so open connections do not keep the JVM running.
    setDaemon(true);
  }

  public Socket getSocket() {
    return _socket;
  }

  /** True while the connection is open. */
  public boolean getStatus() {
    return _alive;
  }

  /** Sends a message over this connection; a failure closes the connection. */
  public void send(Message m) throws IOException {
    if (!_alive)
      throw new IOException("connection closed");
    try {
      // One lock per connection keeps two sending threads from interleaving the bytes of their
      // messages.
      synchronized (this) {
        OutputStream os = _socket.getOutputStream();
        os.write(m.getByteArray());
        os.flush();
      }
    }
    catch (IOException xcp) {
      // A failed write marks the connection dead and tells the HostDB before the error reaches the
      // caller.
      close();
      throw xcp;
    }
  }

  /**
   * Sends a message this servent originates (a ping, a search). Replies carrying its id are
   * then kept by the Router for this servent instead of being routed on.
   */
  public void sendOriginalRequest(Message m) throws IOException {
    // Registered before sending, so a reply arriving at once is already recognised as this
    // servent's.
    _control.getRouter().routeOriginateMsg(m, this);
    send(m);
  }

  /** Reads messages until the connection fails or is closed. */
  public void run() {
    try {
      InputStream is = _socket.getInputStream();
      while (_alive) {
        byte[] header = Util.readBytes(is, Message.SIZE);
        if (header == null)
          break;
        Message m = createMessage(header);
        int len = m.getPayloadLength();
        // With an impossible length the next header cannot be found, so the connection is dropped.
        if (len < 0 || len > MAX_PAYLOAD)
          break; // not a message stream we can follow
        if (len > 0) {
          byte[] payload = Util.readBytes(is, len);
          if (payload == null)
            break;
          m.addPayload(payload);
        }
        // The payload has been read in full, so skipping keeps the stream aligned on the next
        // header.
        if (!m.validatePayloadSize())
          continue; // unknown type or malformed message: dropped
        // One more hop travelled, one less to go.
        m.setHops((byte) (m.getHops() + 1));
        m.setTTL((byte) (m.getTTL() - 1));
        _control.getRouter().route(m, this);
      }
    }
    catch (IOException xcp) {
      // the connection failed
    }
    finally {
      close();
    }
  }

  /** Closes the connection and tells the HostDB, once. */
  public void close() {
    // Test and set under the lock, so only the first caller goes on; the socket close and HostDB
    // update happen outside it.
    synchronized (this) {
      if (!_alive)
        return;
      _alive = false;
    }
    try {
      _socket.close();
    }
    catch (IOException ign) {
    }
    HostDB hdb = _control.getHostDB();
    // The HostDB's tables are changed only while holding its lock.
    synchronized (hdb) {
      hdb.updateHashtables(null, null, this);
    }
  }

  /** The message type of a header (byte 16), as the received message class. */
  private static Message createMessage(byte[] header) {
    // & 0xff turns the signed byte into 0..255, so 0x80 and 0x81 can match.
    switch (header[16] & 0xff) {
      case 0x00: return new PingMessage(header);
      case 0x01: return new PongMessage(header);
      case 0x40: return new PushMessage(header);
      case 0x80: return new SearchMessage(header);
      case 0x81: return new SearchReplyMessage(header);
      default:   return new UnknownMessage(header);
    }
  }

  /** A message of a type this servent does not handle; read past and dropped. */
  private static class UnknownMessage extends Message {
    UnknownMessage(byte[] header) {
      super(header);
    }
  }

  private static final int MAX_PAYLOAD = 65536;

  private final Socket _socket;
  private final ConnectionControl _control;
  private volatile boolean _alive;
}
