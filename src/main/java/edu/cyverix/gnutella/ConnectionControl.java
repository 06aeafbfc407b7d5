package edu.cyverix.gnutella;

/**
 * What every Connection of a servent shares: the Router that receives the messages read from
 * the connections, and the HostDB told when a connection dies.
 */
class ConnectionControl {

  public ConnectionControl(HostDB hdb, Router router) {
    // Rejected here so Connection can use getRouter and getHostDB without checks.
    if (hdb == null)
      throw new NullPointerException("hdb");
    if (router == null)
      throw new NullPointerException("router");
    _hdb = hdb;
    _router = router;
  }

  public Router getRouter() {
    return _router;
  }

  public HostDB getHostDB() {
    return _hdb;
  }

  private final HostDB _hdb;
  private final Router _router;
}
