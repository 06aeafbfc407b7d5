package edu.cyverix.net.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 This file contains the class for SocketCache.

 One can use this class to access a cache of open sockets.

 Example usage:


 SocketCache sc = new SocketCache(ct);
 SocketCache.Connection conn;
 
 conn = sc.open(h,86);
 Socket s = conn.socket;
 ...
 sc.release(conn);

 conn = sc.open(h,86);
 int blah = ((Integer) conn.obj).intValue();
 conn.obj = new Integer(blah);
 s = conn.socket;
 ...
 sc.release(conn);

 Released connections are also kept in a doubly linked list ordered
 by age, so that the oldest cached connection, which is the first
 one considered for death in cleanUp, can be obtained quickly.
 Since each object has a fixed time to live (after assignment),
 this list stays sorted.
 */
public class SocketCache extends Thread {
	
  /**
   * A cached socket together with an associated user object.
   */
  public static class Connection {
    public Socket socket;
    public Object obj;

    /**
     * Because of the void return type these are ordinary methods, not constructors. new
     * Connection() uses the implicit constructor, which leaves both fields null.
     */
    public void Connection() {
      socket = null;
      obj    = null;
    }
    public void Connection(Socket s, Object o) {
      socket = s;
      obj    = o;
    }
  }

  // the connections are stored as a hash of linked lists, keyed by
  // host and port.
  private class _FreeConnection {

    /**
     * The node becomes the head of its host/port chain and the youngest entry in the age list.
     * This mutates shared cache state, so callers must hold the cache lock, as release() does.
     */
    _FreeConnection(InetAddress newHost, int newPort, Connection newConn, _FreeConnection nextConnection) {
      host = newHost;
      port = newPort;
      conn = newConn;
      // Uses the cache time current at release; setCacheTime affects only later releases and
      // touch().
      timeOfDeath = System.currentTimeMillis() + _cacheTime;

      next = nextConnection;
      previous = null;
      if (nextConnection != null)
        nextConnection.previous = this;

      if (_youngest != null) {
        _youngest.younger = this;
        older = _youngest;
        younger = null;
      } else {
        younger = null;
        older = null;
        _oldest = this;
      }
      _youngest = this;
    }

    public InetAddress host;
    public int port;
    // store the connection here
    Connection conn;
    // when does this cached resource die?
    long timeOfDeath;

    _FreeConnection next;
    _FreeConnection previous;
    _FreeConnection younger;
    _FreeConnection older;

    // deletes this connection from the cache's data structures.
    // this is called where we remove connections by time or by
    // supplying them to an open() call.
    public void _removeConnection(InetAddress Host, int Port)
    {
      // maintain doubly linked list (for SPEED)
      if (previous != null)
        previous.next = next;
      if (next != null)
        next.previous = previous;

      // maintain the age-ordered list (for SORTING)
      if (this == _oldest)
        _oldest = younger;
      else
        older.younger = younger;

      if (this == _youngest)
        _youngest = older;
      else
        younger.older = older;
      
      // if there was anything left, put it in the hash
      if ((previous == null) && (next == null)) {
        // That was the last node for this key, so the key is dropped. Otherwise a removed head
        // hands its place to next.
        _cache.remove(getHash(Host,Port));
      } else if (previous == null) {
        _cache.put(getHash(Host,Port),next);
      }
    }
  }

  // Hash consisting of a linked list of conflicting hashed items
  private Hashtable _cache = new Hashtable();

  private _FreeConnection _oldest = null;
  private _FreeConnection _youngest = null;


  // walk the list starting at start for a free connection to Host/Port;
  // a connection that is found is removed from the cache.
  private _FreeConnection getConnection(_FreeConnection start, InetAddress Host, int Port) {
    // Different host/port pairs can share a hash key, so each node's host and port are compared
    // exactly.
    _FreeConnection ht = start;

    while((ht != null) &&
          !(ht.host.equals(Host) && 
            (ht.port == Port))) {
      ht = ht.next;
    };

    if (ht != null) {
      // if we found it, remove it immediately from the list.
      ht._removeConnection(Host,Port);
    }
    return ht;
  }
    
  // hash key for a host/port pair
  private static Integer getHash(InetAddress host, int port) {
    // Example: hashCode h with port 80 gives h + 80, the same key as hashCode h + 1 with port 79.
    return host.hashCode() + port;
  }

  private int _cacheTime;

/**
  * When creating the class, set the time an object remains in the cache.
  @param defaultCacheTime The default time to cache an object for in milliseconds
  */
  public SocketCache(int defaultCacheTime) {
    _cacheTime = defaultCacheTime;
    // Daemon, so it never keeps the JVM alive; callers still have to start() it.
    setDaemon(true);
  }


/**
  * Open a socket connection of host host.  This attempts to use a cached
  connection.  A socket-specific cached Object is also returned.
  @param host Host in which to connect
  @param port Port number in which to connect to
  @return Connection to access
  @exception IOException Thrown when there is an IO error
  @exception UnknownHostException Thrown when the host cannot be resolved

  */
  public synchronized Connection open(InetAddress host,int port)
    throws IOException, UnknownHostException {
    // returns an open connection to host,port.  If there is a cached connection,
    // use it.

    Connection conn = null;

    // A hit is unlinked from both lists before being handed out, so no other open() gets it.
    _FreeConnection fc = getConnection((_FreeConnection) _cache.get(getHash(host,port)),host,port);

    if (fc != null) {
      conn = fc.conn;
    } else {
      conn = new Connection();
      // Connects immediately and may throw; the new Connection's obj stays null.
      conn.socket = new Socket(host,port);
    }

    return conn;
  }


/**
  * Release a socket Connection conn, back into the SocketCache for reuse.  
   
   @param conn Connection New Connection to add to the cache
  @see SocketCache.Connection
  */
  public synchronized void release(Connection conn) {
    // Keyed by the socket's remote address and port, so the socket must be connected. Releasing
    // the same Connection twice adds two entries, and two open() calls can then return the same
    // socket.
    _FreeConnection oldConnection = (_FreeConnection) _cache.
      get(getHash(conn.socket.getInetAddress(),conn.socket.getPort()));
    _FreeConnection newConnection = new _FreeConnection(conn.socket.getInetAddress(),conn.socket.getPort(),conn,oldConnection);
    _cache.put(getHash(conn.socket.getInetAddress(),conn.socket.getPort()),newConnection);
  }


/**
  * Clean up the cache time and close any dead sockets.  This should be done as a regular background task and can be run from a daemon.
   @return number of connections removed
   */
  public synchronized int cleanUp() {
    int removed = 0;
    _FreeConnection actual;

    long now = System.currentTimeMillis();

    // Walks from the oldest entry and stops at the first one that has not expired.
    actual = _oldest;

    // while there are things to remove... get rid of them.
    while (actual != null && actual.timeOfDeath <= now) {
      // _removeConnection leaves this node's younger link intact, so reading actual.younger
      // afterwards still continues the walk.
      actual._removeConnection(actual.host,actual.port);
      removed++;
      try {
	actual.conn.socket.close();
      } catch (IOException exc) {
	// ignore.
      }
      actual = actual.younger;
    }
    return removed;
  }


/**
  * Change the cache time
   @param defaultCacheTime Default cache time to override previous cache time
   */
  public void setCacheTime(int defaultCacheTime) {
    _cacheTime = defaultCacheTime;
  }


/**
  * Touch all of the cached connections, resetting their expiry time
  */  
  public synchronized void touch() {
    // Every entry gets the same expiry, so the age list stays ordered.
    long expire = System.currentTimeMillis() + _cacheTime;

    _FreeConnection actual = _oldest;
    if (actual != null) 
      do {
	actual.timeOfDeath = expire;
	actual = actual.younger;
      } while (actual != null);
  }
  
  public void run() {
    while (true) 
    {
      // Runs forever; an interrupt only cuts the current sleep short. Example: a cache time of
      // 60000 ms cleans every 15000 ms. Below 4 ms the sleep is 0. A negative time makes sleep
      // throw IllegalArgumentException, which ends the thread.
      cleanUp();
      try {
	Thread.yield();
	// check 4 times per cache period
	Thread.sleep(_cacheTime / 4);
      }
      catch (InterruptedException e) { }
    }
  }
}
