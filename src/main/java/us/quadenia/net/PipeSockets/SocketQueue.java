/*
 * Keeps one shared blocking FIFO of sockets: addSocket appends and wakes waiters, and getSocket
 * waits for an entry and removes the oldest.
 */
package us.quadenia.net.PipeSockets;

import java.net.Socket;
import java.util.Vector;

/**
* For testing purposes.
*/

public class SocketQueue
{
   /** A singleton. */
   public static SocketQueue getInstance()
   {
      if(_socketQueue == null)
	 _socketQueue = new SocketQueue();
      return _socketQueue;
   }
   
   public synchronized Socket getSocket()
   {
      // The emptiness check repeats after each wake-up, since another waiter may have taken the
      // socket; an interrupt is printed and waiting resumes.
      while(_queue.isEmpty())
      {
	 try
	 {
	    wait();
	 }
	 catch(Exception xcp)
	 {
	    xcp.printStackTrace();
	 }
      }
      return (Socket)_queue.remove(0);
   }
      
   public synchronized void addSocket(Socket s)
   {
      _queue.add(s);
      notifyAll();
   }

   private Vector _queue = new Vector();

   private static SocketQueue _socketQueue;
}
