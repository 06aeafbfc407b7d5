/*
 * Acts as an unbound ServerSocket whose accept blocks on the shared SocketQueue and returns the
 * next in-memory socket queued there.
 */
package us.quadenia.net.PipeSockets;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
* For testing purposes.
*/

public class PipeServerSocket extends ServerSocket
{
   public PipeServerSocket()
      throws IOException
   {
   }
   
   public Socket accept()
      throws IOException
   {
      return _socketQueue.getSocket();
   }
   
   private SocketQueue _socketQueue = SocketQueue.getInstance();
}
