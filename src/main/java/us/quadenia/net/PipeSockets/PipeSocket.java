/*
 * Provides an in-memory Socket built on a piped stream pair. Calling connect cross-wires two
 * instances, so bytes written to one side's output stream are read from the other side's input
 * stream. A closed flag, set once by close, makes the stream getters, setSoTimeout and connect
 * throw SocketException afterwards.
 */
package us.quadenia.net.PipeSockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.SocketException;

public class PipeSocket extends Socket
{
   public InputStream getInputStream()
      throws IOException
   {
      checkClosed();
      return _inputStream;
   }

   public OutputStream getOutputStream()
      throws IOException
   {
      checkClosed();
      return _outputStream;
   }

   public void setSoTimeout(int timeout)
      throws SocketException
   {
      final String funcname = "PipeSocket::setSoTimeout: ";
      debugPrintln(funcname + "WARNING: setSoTimeout is not yet implemented!");

      checkClosed();
   }
      
   public void connect(PipeSocket aPipeSocket)
      throws IOException
   {
      checkClosed();
      // Both casts need the peer to be a PipeSocket that is still open, and connecting a pipe that
      // is already connected throws IOException.
      _inputStream.connect((PipedOutputStream)aPipeSocket.getOutputStream());
      _outputStream.connect((PipedInputStream)aPipeSocket.getInputStream());
   }
   
   public void close()
      throws IOException
   {
      // Returning early keeps close idempotent, so the piped streams are closed only once.
      if(_closed)
	 return;
      _closed = true;
      
      _inputStream.close();
      _outputStream.close();
   }

   protected void checkClosed()
      throws SocketException
   {
      if(_closed)
	 throw(new SocketException("Socket closed."));
   }
   
   private PipedInputStream _inputStream = new PipedInputStream();
   private PipedOutputStream _outputStream = new PipedOutputStream();
   private boolean _closed;
   
   private void debugPrintln(String message)
   {
      if(_debug)
	 System.out.println(message);
   }
   private static final boolean _debug = false;
}
