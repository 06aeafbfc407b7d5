package edu.cyverix.gnutella;

import java.util.Enumeration;
import java.util.Vector;

/**
* When a user want to do a search, this class is called, to create a query. Each new query generates one new instance
* of QueryServent. The search messages are sent from the QueryServent thread, so that it won't interfere with the
* other operations of a servent.
*/

class QueryServent extends Thread {
  private GnutellaServent _gs;
  private ConnectionControl _connectionControl;
  private HostDB _hdb;
  private boolean _shutdown;
  private String _queryStr;
  private Vector _msgId;
  private Object _token;


  public QueryServent(GnutellaServent gs, String query, HostDB hdb, ConnectionControl c, Object token) {
    _gs = gs;
    _queryStr = query;
    _shutdown = false;
    _msgId = new Vector(); // holds search message id's
    _hdb = hdb;
    _connectionControl = c;
    _token = token;
  }

  public void shutdown() {
    _shutdown = true;

    // Clear the routing table entries
    ConnectionControl c = _connectionControl;
    // Removes every id this query sent from the origin routing table. Ids are only recorded in
    // run(), so a shutdown before any send removes nothing.
    RoutingTable rt = c.getRouter().getOrigTable();
    Enumeration e = _msgId.elements();
    while (e.hasMoreElements()) {
      String id = (String) e.nextElement();
      rt.get(id);
      rt.remove(id);
    }
  }


  public void run()
  {
    int minSpeed = 1;
    Enumeration e = _hdb.getOnlineConnections();

    while (e.hasMoreElements()) { // send message to all currently online connections
      // Each connection gets its own SearchMessage and id. All ids map to the same token, so hits
      // from any connection report the same query identifier.
      SearchMessage searchMessage = new SearchMessage(_queryStr, minSpeed);
      String id = searchMessage.getMsgID();
      _msgId.addElement(id);
      GnutellaServent servent = _gs;
      // The id is registered before sending, so a hit that arrives quickly can already find its
      // token.
      servent._originatingQueryMsg.put(id, _token);
      Connection c = (Connection) e.nextElement();
      try {
        c.sendOriginalRequest(searchMessage);
      } catch (Exception e1) {
      }
    } // end while
  }
}
