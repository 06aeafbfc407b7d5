/*
 * Wraps another connection handler so that each accepted socket is handled on its own new thread,
 * which lets the server's accept loop return at once. Each instance takes a number from a shared
 * static counter, and threads are named from that number plus a per-instance dispatch count.
 */
package edu.cyverix.net.socket;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class ConnHandlerThreadCache implements GenericTCPServer.ConnHandler { 

  public ConnHandlerThreadCache(GenericTCPServer.ConnHandler ch) {
    if (ch == null)
      throw new NullPointerException("ch");

    _connHandler = ch;
    _threadLimit = 10;
    // The lock on the class object guards the static counter, which all instances share and which
    // plain ++ would not update atomically.
    synchronized(ConnHandlerThreadCache.class) {
      _cacheNum = ++_instanceCounter;
    }
  }

  public void setThreadLimit(int limit) {

    if (limit <= 0)
      throw new IllegalArgumentException("limit must be > 0");

    _threadLimit = limit;

  }

  public int getThreadLimit() {
    return _threadLimit;
  }


  public void handleConnection(final Socket s) {

    if (_debug) {
      printStats();
    }

    // getAndIncrement gives each dispatch a distinct id, starting at 0, even under concurrent
    // calls.
    long id = _threadNum.getAndIncrement();

    new Thread(() -> {
        try {
          _connHandler.handleConnection(s);
        } catch (Throwable t) {
          System.out.println("Error handling the connection.");
          t.printStackTrace();
        }   
      }, "ConnHandlerCache-" + _cacheNum + "-VT-" + id).start();
  }

  private GenericTCPServer.ConnHandler _connHandler;

  private AtomicLong _threadNum = new AtomicLong(0);

  private int _threadLimit;

  private int _cacheNum;

  // keep track of how many ConnHandlerThreadCache
  // objects get instantiated.
  private static int _instanceCounter = 0;

  private void printStats() {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    sb.append(DATE_FORMATTER.format(new Date()));
    sb.append("] ConnHandlerThreadCache ").append(_cacheNum)
      .append(" (Threads) ");
    sb.append("limit = " + _threadLimit).append(", ");
    sb.append("totalDispatched = " + _threadNum.get());
    System.out.println(sb.toString());
  }

  /**
   * Read once at class load, and true only when the system property is set to "true".
   */
  private static boolean _debug = Boolean.getBoolean
  ("edu.cyverix.net.socket.ConnHandlerThreadCache.debug");


  private static final SimpleDateFormat DATE_FORMATTER = 
    new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");
}
