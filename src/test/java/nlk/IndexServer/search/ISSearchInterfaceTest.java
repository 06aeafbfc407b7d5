/*
 * Exports a stub search service over RMI with socket factories bound to the loopback address. It
 * calls query through the returned stub and checks that the string it sent comes back as the first
 * result.
 */
package nlk.IndexServer.search;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

import org.junit.Test;

/**
 * A search service exported over RMI on the loopback interface answers a query through its stub.
 */
public class ISSearchInterfaceTest
{
   /**
    * Serializable because the client socket factory travels inside the stub; both methods ignore
    * the host and use the loopback address.
    */
   static class Loopback implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable
   {
      public Socket createSocket(String host, int port) throws IOException
      {
         return new Socket(InetAddress.getLoopbackAddress(), port);
      }

      public ServerSocket createServerSocket(int port) throws IOException
      {
         return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
      }
   }

   static class OneHit implements ISSearchInterface
   {
      public Vector query(String queryString, String cm, String[] includedServers, String indexDir, String searchType)
      {
         Vector v = new Vector();
         v.add(queryString);
         return v;
      }
   }

   @Test
   public void anExportedSearchAnswersThroughItsStub() throws Exception
   {
      OneHit impl = new OneHit();
      Loopback f = new Loopback();
      // Port 0 lets RMI choose the port, and the same object serves as both the client and the
      // server socket factory.
      ISSearchInterface stub = (ISSearchInterface)UnicastRemoteObject.exportObject(impl, 0, f, f);
      try
      {
         assertEquals("title:\"map\"", stub.query("title:\"map\"", null, null, null, null).get(0));
      }
      finally
      {
         // Unexporting with force set to true frees the port even if a call were still running.
         UnicastRemoteObject.unexportObject(impl, true);
      }
   }
}
