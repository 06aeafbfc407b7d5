package us.quadenia.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
* A <CODE>SSLServerSocketFactory</CODE> for use by servers who
* require authentication of clients.
*/

public class AuthenticatedServerSocketFactory
   extends SSLServerSocketFactory
{
   /**
    * Constructs an <CODE>AuthenticatedServerSocketFactory</CODE>
    * from keys stored in the local filesystem, and a private
    * key password.
    */
   public AuthenticatedServerSocketFactory(String clientCert,
					   String privateKeyPassword,
					   String caCert)
   {
      // A failure here is printed and then thrown as an IllegalStateException.
      try
      {
	 // Since we are a server, we need no LDAP storage for certs.
	 // We'll load the keys from the filesystem.
	 SSLContext context =
	    AuthenticatedSocketFactory.getSSLContext(clientCert,
						     privateKeyPassword,
						     caCert,
						     null,
						     -1,
						     "whatever");
	 _factory = context.getServerSocketFactory();
      }
      catch(Exception xcp)
      {
	 xcp.printStackTrace();
	 throw new IllegalStateException("Unable to initialise TLS context", xcp);
      }
   }
   /**
    * Constructs an <CODE>AuthenticatedServerSocketFactory</CODE>
    * from a <CODE>PKIParams</CODE> object.
    */
   public AuthenticatedServerSocketFactory(PKIParams params)
   {
      // Passes the LDAP settings from params through to the six-argument constructor.
      this(params._privateCert, params._privateCertPassword,
	   params._caCert,
	   params._ldapHost, params._ldapPort, params._ldapMode);
   }
   /**
    * Constructs an <CODE>AuthenticatedServerSocketFactory</CODE>
    * from keys in the LDAP directory, from the local filesystem,
    * and a private key password.
    */
   public AuthenticatedServerSocketFactory(String clientCert,
					   String privateKeyPassword,
					   String caCert,
					   String ldapHost,
					   int ldapPort,
					   String ldapMode)
   {
      try
      {
	 SSLContext context =
	    AuthenticatedSocketFactory.getSSLContext(clientCert,
						     privateKeyPassword,
						     caCert,
						     ldapHost,
						     ldapPort,
						     ldapMode);
	 _factory = context.getServerSocketFactory();
      }
      catch(Exception xcp)
      {
	 xcp.printStackTrace();
	 throw new IllegalStateException("Unable to initialise TLS context", xcp);
      }
   }

   public ServerSocket createServerSocket()
      throws IOException
   {
      SSLServerSocket s = (SSLServerSocket)_factory.createServerSocket();
      // Each server socket requires a client certificate, so a client that presents none fails the
      // TLS handshake. The same applies to every overload below.
      s.setNeedClientAuth(true);
      return s;
   }
   
   public ServerSocket createServerSocket(int port)
      throws IOException
   {
      SSLServerSocket s = (SSLServerSocket)_factory.createServerSocket(port);
      s.setNeedClientAuth(true);
      return s;
   }
   
   public ServerSocket createServerSocket(int port,
					  int backlog)
      throws IOException
   {
      SSLServerSocket s = (SSLServerSocket)_factory.createServerSocket(port,backlog);
      s.setNeedClientAuth(true);
      return s;
   }
   
   public ServerSocket createServerSocket(int port,
					  int backlog,
					  InetAddress ifAddress)
      throws IOException
   {
      SSLServerSocket s = (SSLServerSocket)_factory.createServerSocket(port,backlog,ifAddress);
      s.setNeedClientAuth(true);
      return s;
   }

   /**
    * Always returns null. As a static method it hides rather than overrides, so calls made through
    * SSLServerSocketFactory still reach that class's own getDefault.
    */
   public static ServerSocketFactory getDefault()
   {
      return null;
   }
   
   /**
    * Both cipher suite lists come from the wrapped factory.
    */
   public String[] getDefaultCipherSuites()
   {
      return _factory.getDefaultCipherSuites();
   }
   
   public String[] getSupportedCipherSuites()
   {
      return _factory.getSupportedCipherSuites();
   }

   private SSLServerSocketFactory _factory;

   /**
    * Builds one factory from fixed file paths and discards it. Errors are printed and thrown by
    * the constructor.
    */
   public static void main(String[] arg)
   {
      new AuthenticatedServerSocketFactory("c:\\develop\\clientCert.p12",
					   "abcd",
					   "c:\\develop\\cacert.pem");
   }
}
