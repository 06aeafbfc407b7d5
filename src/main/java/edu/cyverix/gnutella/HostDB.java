package edu.cyverix.gnutella;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class maintains three hashtables: onlinehosts,offlinehosts,and candidatehosts.
 * Actually, this is the database for storing information about pong messages.
 */

class HostDB {
  // Store the online, offline and candidate Servents separately, as three hashtables
  private Hashtable _onlineHosts;
  /**
   * The online table maps Connection to ServentInfo. The offline and candidate tables map each
   * ServentInfo to itself.
   */
  private Hashtable _offlineHosts;
  private Hashtable _candidateHosts;

  // Status listeners - listen for changes in the host databases
  private Vector _statusListeners;

  public HostDB() {
    _onlineHosts = new Hashtable();
    _offlineHosts = new Hashtable();
    _candidateHosts = new Hashtable();
    _statusListeners = new Vector();
  }

  /**
   * Update the Hashtables/HostArrayList.
   */

  public synchronized void updateHashtables(ServentInfo receivedSI,
      ServentInfo pingedSI, Connection conn) {
    // These flags record which tables changed, for the listeners
    boolean bOnlineHostsChanged = false;
    boolean bOfflineHostsChanged = false;
    boolean bCandidateHostsChanged = false;

    // The argument pattern picks the update. (si, null, null) adds a candidate; (null, null, conn)
    // moves a dropped connection offline; (null, si, null) marks a pinged host offline; (null, si,
    // conn) makes it online. Other combinations change nothing.
    if (pingedSI == null) // did not ping
    {
      if (receivedSI != null && conn == null) // a host was received without a connection
      {
        // Check if the received list entry is in the onlinehosts hashtable.
        if (!_onlineHosts.contains(receivedSI))
        {
          _candidateHosts.put(receivedSI,receivedSI);
          _offlineHosts.remove(receivedSI);  // Updates the offlinehost ht
          // Wakes one thread waiting on this HostDB's monitor. This is allowed because the method
          // holds that monitor.
          notify();
        }
        // Set even when the host was already online, so listeners are told in either case.
        bCandidateHostsChanged = true;
        bOfflineHostsChanged = true;
      }
      else if (receivedSI == null && conn != null) // have connection info,
      {
        //Remove it from onlinehosts when connection dies
        ServentInfo si = (ServentInfo)_onlineHosts.get(conn);
        // Add it to offlinehosts if it was online.
        if (si != null) {
          _offlineHosts.put(si, si);
        }
        // The online table is keyed by Connection, so removal goes by conn.
        _onlineHosts.remove(conn);
        bOnlineHostsChanged = true;
        bOfflineHostsChanged = true;
      }
      else
      {
        System.out.println("no Pongs.");
      }
    }
    // Just pinged and need to update the hashtables
    else // just pinged
    {
      if (receivedSI == null) {
        if (conn == null) // pinged without a connection
        {
          _onlineHosts.remove(pingedSI);
          _offlineHosts.put(pingedSI, pingedSI);
          _candidateHosts.remove(pingedSI);
          bOnlineHostsChanged = true;
          bOfflineHostsChanged = true;
          bCandidateHostsChanged = true;
        }
        else //yeah if u got connection, just make the hosts alive.
        {
          // One entry per connection. getConnNumber(), and with it the server's 10-connection
          // limit, reads this table's size.
          _onlineHosts.put(conn, pingedSI);

          // Remove any candidate/offline entry for the same host (if any.)
          _candidateHosts.remove(pingedSI);
          _offlineHosts.remove(pingedSI);

          bOnlineHostsChanged = true;
          bCandidateHostsChanged = true;
          bOfflineHostsChanged = true;
        }
      }
    }
      // Notify the change
    Enumeration e = _statusListeners.elements();
    while (e.hasMoreElements()) {
      StatusListener l = (StatusListener)e.nextElement();
      if (bOnlineHostsChanged) {
        l.onlineHostsChanged();
      }
      if (bOfflineHostsChanged) {
        l.offlineHostsChanged();
      }
      if (bCandidateHostsChanged) {
        l.candidateHostsChanged();
      }
    }
  }

  public Enumeration getOnlineHosts() {
    return(_onlineHosts.elements());
  }

  public Enumeration getOnlineConnections() {
    return(_onlineHosts.keys());
  }

  public Enumeration getOfflineHosts() {
    return(_offlineHosts.elements());
  }

  public Enumeration getCandidateHosts() {
    return(_candidateHosts.elements());
  }

  public void addCandidateHosts() {
    // Offline hosts are recycled only when there is nothing online and nothing left to try.
    if (_onlineHosts.size() == 0 && _candidateHosts.size() == 0)
    {
      // Move all offline hosts back to the candidates
      Enumeration e = _offlineHosts.keys();
      while (e.hasMoreElements()) {
        ServentInfo si = (ServentInfo)e.nextElement();
        _candidateHosts.put(si,si);
        _offlineHosts.remove(si);
      }
      Enumeration en = _statusListeners.elements();
      while (en.hasMoreElements()) {
        StatusListener l = (StatusListener)en.nextElement();
        l.offlineHostsChanged();
        l.candidateHostsChanged();
      }
    }
  }

  /**
   * Counts live connections: one online entry each.
   */
  public int getConnNumber() {
    return(this._onlineHosts.size());
  }

  public int getNumberOfCandidatehost(){
    return(_candidateHosts.size());
  }

  public void addStatusListener(StatusListener sl) {
    _statusListeners.addElement(sl);
  }

}
