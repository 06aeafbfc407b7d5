package us.quadenia.net.HTTPSockets.server;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
* A cache of <CODE>SocketInfo</CODE>s.  If a new
* <CODE>SocketInfo</CODE> is carried over from the last HTTP
* keep-alive-type HTTP request (see {@link #getSocketInfo} and
* {@link #addSocketInfo}), the <CODE>SocketInfo</CODE> is given
* an opportunity to remain in cache.  If no new HTTP requests
* take place on this socket, the socket is timed out after a
* default or specified socket timeout interval.
*/

public class SocketCache
{
   /** The hash of all the socket infos that are in the cache. */
   private Hashtable _socketInfos;
   /** Used for when we time out each socket. */
   private Timer _timer;
   /** Time interval at which we try to time out sockets.  Calculated
       one of two ways:  the default timeout, or the value specified in
       the constructor. */
   private int _socketTimeoutInterval;


   /** Default timeout interval for sockets. */
   public static final int DEFAULT_SOCKET_TIMEOUT_INTERVAL = 5 * 60 * 1000;

   /**
    * Constructor for use with the <CODE>DEFAULT_SOCKET_TIMEOUT_INTERVAL</CODE>.
    */
   public SocketCache()
   {
      this(DEFAULT_SOCKET_TIMEOUT_INTERVAL);
   }
   
   /**
    * Specifies the socket timeout interval, which is the interval
    * in which we try to decide whether or not to close unused
    * sockets.  If a HTTP request comes in after a socket is
    * closed, the socket will be reopened.
    */
   public SocketCache(int socketTimeoutInterval)
   {
      final String funcname = "SocketCache::<init>: ";
      debugPrintln(funcname + "socketTimeoutInterval == " + socketTimeoutInterval);
      
      _socketTimeoutInterval = socketTimeoutInterval;
      
      _socketInfos = new Hashtable();
      // The timer thread is not a daemon and is never cancelled in this class, so it runs for the
      // life of the process.
      _timer = new Timer();
      // The first check runs one second after construction, then every _socketTimeoutInterval
      // milliseconds. An entry is released only after two checks in a row with no getSocket call
      // in between. An idle socket therefore lives between one and two intervals: with the
      // default, 5 to 10 minutes.
      _timer.schedule(new SocketTimeoutTask(),
		      1000,
		      _socketTimeoutInterval);
      debugPrintln(funcname + "Timer started.");
   }

   /** The singleton instance. */
   static synchronized public SocketCache getInstance()
   {
      if(_instance == null)
	 _instance = new SocketCache();
      return _instance;
   }
   /**
    * Specifies the socket timeout interval, which is the interval
    * in which we try to decide whether or not to close unused
    * sockets.  If a HTTP request comes in after a socket is
    * closed, the socket will be reopened.  Ignored unless the
    * singleton has not yet been created.
    */
   static synchronized public SocketCache getInstance(int interval)
   {
      if(_instance == null)
	 _instance = new SocketCache(interval);
      return _instance;
   }

   /** Given a socketId, returns the SocketInfo in the cache. */
   public SocketInfo getSocketInfo(Object socketId)
   {
      return (SocketInfo)_socketInfos.get(socketId);
   }

   /**
    * Returns the live table itself, which the timer thread also iterates and prunes, so changes
    * made by callers show up in the cache.
    */
   public Hashtable getSocketInfos()
   {
      return _socketInfos;
   }
   
   /** Adds the given SocketInfo to the cache. */
   public void addSocketInfo(Object socketId, SocketInfo socketInfo)
   {
      _socketInfos.put(socketId, socketInfo);
   }
   
   /**
    * Times out the socket after the time that we are listening
    * for incoming requests.
    */
   private class SocketTimeoutTask
      extends TimerTask
   {
      String funcname = "SocketCache::SocketTimeoutTask::run: ";
      
      public void run()
      {
	 // An empty cache is skipped so idle runs produce no log output.
	 if(_socketInfos.size() == 0)
	    return;
	 
	 debugPrintln(funcname + (new Date(System.currentTimeMillis())).toString() +
		      " Checking to timeout sockets in cache of size " + _socketInfos.size());

	 // Entries are removed while the keys are being enumerated. The Enumeration from
	 // Hashtable.keys() is not fail-fast, so this does not throw ConcurrentModificationException.
	 for(Enumeration e = _socketInfos.keys();
	     e.hasMoreElements();)
	 {
	    Object socketId = e.nextElement();
	    SocketInfo socketInfo =
	       (SocketInfo)_socketInfos.get(socketId);
	    // On the first pass this only marks the entry. On a later pass it closes the socket and
	    // drops the entry, unless getSocket cleared the mark in between.
	    if(socketInfo.testAndSetStale())
	    {
	       debugPrintln(funcname + "Releasing SocketInfo for socket:\n    " +
			    socketInfo._socketId);
	       _socketInfos.remove(socketId);
	    }
	    else
	       debugPrintln(funcname + "Not releasing SocketInfo for socket:\n    " +
			    socketInfo._socketId);
	 }
	 debugPrintln("The number of SocketInfos in use is " + _socketInfos.size());
      }
   }
   
   private void debugPrintln(String message)
   {
      if(_debug)
	 System.out.println(message);
   }
   
   private boolean _debug = false;
   
   /** The singleton. */
   private static SocketCache _instance;
}
