package us.quadenia.net.HTTPSockets.server;

import java.net.Socket;

public class SocketInfo
{
   public SocketInfo(Socket socket, String socketId)
   {
      if(socket == null)
	 throw(new NullPointerException("socket"));
      if(socketId == null)
	 throw(new NullPointerException("socketId"));
      
      _socket = socket;
      _socketId = socketId;
      
      try
      {
	 _soTimeout = socket.getSoTimeout();
      }
      catch(Exception xcp)
      {
	 xcp.printStackTrace();
	 _soTimeout = 0;
      }
      
      // A negative timeout leaves _timeRemaining at 0. If getSoTimeout failed, both values are 0.
      if(_soTimeout >= 0)
	 _timeRemaining = _soTimeout;
      else
	 _timeRemaining = 0;
   }
   
   /**
    * First call marks the info stale and returns false. A second call with no getSocket in between
    * closes the socket and returns true.
    */
   public synchronized boolean testAndSetStale()
   {
      boolean wasStale = _stale;
      _stale = true;
      if(wasStale)
	 closeSocket();
      return wasStale;
   }

   /**
    * Any use of the socket clears the stale mark and buys another full interval. After closeSocket
    * this returns null and the mark stays set.
    */
   public synchronized Socket getSocket()
   {
      if(_socket != null)
	 _stale = false;
      return _socket;
   }

   public synchronized void closeSocket()
   {
      if(_socket != null)
      {
	 try
	 {
	    _socket.close();
	 }
	 catch(Exception e) {}
      }
      _socket = null;
   }
   
   /**
    * The fields change only if the socket accepts the value. Any exception leaves the old values
    * in place.
    */
   public void setSoTimeout(int soTimeout)
   {
      try
      {
	 _socket.setSoTimeout(soTimeout);
	 _soTimeout = soTimeout;
	 _timeRemaining = soTimeout;
      }
      catch(Exception e) {}
   }
   
   public int getSoTimeout()
   {
      return _soTimeout;
   }
   
   /**
    * Indicates if the SocketInfo is stale.  Only a timer thread can
    * mark a info as stale, and only the thread that is actually using
    * the SocketInfo can unmark a SocketInfo as being stale.
    */
   private boolean _stale = false;
   /** The socket itself. */
   private Socket _socket;
   /** The socket's so timeout value. */
   public int _soTimeout;
   /** The remaining time for this value. */
   public int _timeRemaining;
   /** The ID of the socket as given by the client. */
   public String _socketId;
}
