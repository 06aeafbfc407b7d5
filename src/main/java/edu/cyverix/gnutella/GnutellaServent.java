package edu.cyverix.gnutella;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A Gnutella servent: the host database, the router, the server accepting connections from
 * other servents, and the outgoing connections and searches of this one.
 */
class GnutellaServent {

  /**
   * Searches this servent started: search message id to the token given with the search, which
   * the Router hands to the query hit listeners with every hit for it.
   */
  static Hashtable _originatingQueryMsg = new Hashtable();

  public GnutellaServent() {
    // The host database is built first because the router, the connection control and the server
    // all take it; the server also needs the connection control.
    _hdb = new HostDB();
    _router = new Router(_hdb);
    _control = new ConnectionControl(_hdb, _router);
    _server = new GnutellaServer(this, _hdb, _control);
  }

  /** Starts routing and accepting connections. */
  public void start() {
    _router.start();
    _server.start();
  }

  /**
   * Connects to the servent at ipAddress:port and pings it.
   *
   * @return whether the connection was negotiated
   */
  public boolean connect(String ipAddress, int port) {
    Socket s = Util.openConnectionToServent(ipAddress, port);
    if (s == null)
      return false;
    try {
      s.setSoTimeout(0); // the handshake timeout must not end an idle connection
    }
    catch (IOException ign) {
    }
    Connection conn = new Connection(s, _control);
    // Host database updates are made while holding its lock, and the connection is registered
    // there before it starts.
    synchronized (_hdb) {
      _hdb.updateHashtables(null, new ServentInfo(s.getInetAddress()), conn);
    }
    conn.start();
    try {
      conn.sendOriginalRequest(new PingMessage());
    }
    catch (IOException xcp) {
      return false;
    }
    return true;
  }

  /**
   * Sends query to every connected servent. Hits are given, with token, to the query hit
   * listeners.
   */
  public QueryServent search(String query, Object token) {
    // The search is already running when the QueryServent is returned.
    QueryServent qs = new QueryServent(this, query, _hdb, _control, token);
    qs.start();
    return qs;
  }

  public void addQueryHitsListener(QueryHitsListener l) {
    _router.addQueryHitsListener(l);
  }

  /** Stops accepting connections and routing. */
  public void shutdown() {
    // Reverse of start: accepting connections stops before routing does.
    _server.shutdown();
    _router.shutdown();
  }

  private final HostDB _hdb;
  private final Router _router;
  private final ConnectionControl _control;
  private final GnutellaServer _server;
}
