/*
 * Creates a pair of connected PipeSocket ends, queues one end for PipeServerSocket.accept and
 * hands the other to the caller as the client side.
 */
package us.quadenia.net.PipeSockets;

/**
* For testing purposes.
*/

public class PipeSocketCreator
{
   public PipeSocket createSocket()
   {
      PipeSocket ps1 = new PipeSocket();
      PipeSocket ps2 = new PipeSocket();
      try
      {
	 ps1.connect(ps2);
      }
      catch(Exception xcp)
      {
	 xcp.printStackTrace();
      }

      _socketQueue.addSocket(ps2);
      
      return ps1;
   }
   
   private SocketQueue _socketQueue = SocketQueue.getInstance();
}
