package us.quadenia.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.InitialContextFactoryBuilder;
import javax.naming.spi.NamingManager;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Socket factory that uses specific private keys and LDAP connectivity
 * to the CRL in order to validate the connection certificates.
 *
 */
public class AuthenticatedSocketFactory extends SSLSocketFactory
{
    public AuthenticatedSocketFactory(PKIParams params)
        throws IOException , GeneralSecurityException
    {
       // A non-null _msCert selects the Microsoft CryptoAPI certificate, and the PKCS-12, CA and
       // LDAP fields are then ignored.
       this(params._msCert, params._privateCert, params._privateCertPassword, params._caCert, params._ldapHost, params._ldapPort, params._ldapMode);
    }

    /**
     * Creates the specific private key and LDAP-based trust manager.
     *
     * @param clientCert       The PKCS-12 client certificate.
     * @param privateKeyPassword  The PKCS-12 client certificate's password.
     * @param caCert           The file containing the trusted CAs.
     *
     * @throws IOException               Error reading any certificates.
     * @throws GeneralSecurityException  Any initialization errors (bad key, bad LDAP connection, etc.)
     */
    public AuthenticatedSocketFactory(String clientCert, String privateKeyPassword, String caCert)
        throws IOException , GeneralSecurityException
    {
        // A null LDAP host means no LDAP cert store and no revocation checking; trust comes from
        // the CA file alone, so the port value 0 is never used.
        this(clientCert, privateKeyPassword, caCert, null, 0, null);
    }

    /**
     * Creates the specific private key and LDAP-based trust manager.
     *
     * @param clientCert       The PKCS-12 client certificate.
     * @param privateKeyPassword  The PKCS-12 client certificate's password.
     * @param caCert           The file containing the trusted CAs.
     * @param ldapServer       The host name of the LDAP server to use for
     *                         certificate revocation checking.
     * @param ldapPort         The port of the LDAP server to use for
     *                         certificate revocation checking.
     * @param ldapMode         The binding mode of the LDAP connection.  null
     *                         is 'anonymous' otherwise it is the password of the Bind.
     *
     * @throws IOException               Error reading any certificates.
     * @throws GeneralSecurityException  Any initialization errors (bad key, bad LDAP connection, etc.)
     */
    public AuthenticatedSocketFactory(String clientCert, String privateKeyPassword, String caCert, String ldapServer, int ldapPort, String ldapMode)
        throws IOException , GeneralSecurityException
    {
        // A null serial number routes the private constructor to the PKCS-12 file path.
        this(null, clientCert, privateKeyPassword, caCert, ldapServer, ldapPort, ldapMode);
    }

    /**
     * Creates the specific private key and LDAP-based trust manager.
     *
     * @param msCertSN         The serial number of a certificate in the Microsoft CryptoAPI
     *                         that should be used.  null to use the PKCS-12 client certificate instead.
     * @param clientCert       The PKCS-12 client certificate.
     * @param privateKeyPassword  The PKCS-12 client certificate's password.
     * @param caCert           The file containing the trusted CAs.
     * @param ldapServer       The host name of the LDAP server to use for
     *                         certificate revocation checking.
     * @param ldapPort         The port of the LDAP server to use for
     *                         certificate revocation checking.
     * @param ldapMode         The binding mode of the LDAP connection.  null
     *                         is 'anonymous' otherwise it is the password of the Bind.
     *
     * @throws IOException               Error reading any certificates.
     * @throws GeneralSecurityException  Any initialization errors (bad key, bad LDAP connection, etc.)
     */
    private AuthenticatedSocketFactory(String msCertSN, String clientCert, String privateKeyPassword, String caCert, String ldapServer, int ldapPort, String ldapMode)
        throws IOException , GeneralSecurityException
    {
        SSLContext sslContext;
        // Only one source of keys is used. Without a serial number, the PKCS-12 file and CA file
        // are read; with one, the CryptoAPI certificate is used and every other argument is
        // ignored.
        if (msCertSN==null)
            sslContext = getSSLContext(clientCert, privateKeyPassword, caCert, ldapServer, ldapPort, ldapMode);
        else
            sslContext = MSPKIHelper.getSSLContext(msCertSN);
        // Every createSocket overload and cipher-suite query below delegates to this factory, so
        // this context's key and trust managers apply to all sockets made here.
        _factory = sslContext.getSocketFactory();
    }

    /**
     * Return the default Factory.
     *
     * @return always <code>null</code>.
     */
    public static SocketFactory getDefault()
    {
        // This hides SSLSocketFactory.getDefault; callers that look up a factory through this
        // static method get null and have to construct an instance.
        return null;
    }

    /**
     * Create and return a client socket
     *
     * @exception   IOException If there is a network error creating the
     *                          socket
     */
    public Socket createSocket()
        throws IOException
    {
        // The wrapped factory creates every socket; this class adds no socket behaviour of its
        // own.
        return _factory.createSocket();
    }

    /**
     * Return a layered socket over an existing connected socket.
     *
     * @param s         The existing already-connected socket.
     * @param host      The hostname to place in the SSL certificate.
     * @param port      The port number.
     * @param autoClose If <code>true</code>, this layered socket will
     *                     automatically be closed when the base socket
     *                     is closed.
     *
     * @return a <code>Socket</code> implemented by this factory.
     *
     * @exception   IOException if the connection can't be made
     *              <code>UnknownHostException</code> is the IP address
     *              of the target host can't be determined.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException
    {
        return _factory.createSocket(s, host, port, autoClose);
    }

    /**
     * Create and return a client socket.  The specified address
     * and port determine to which address and port the socket
     * should be connected.
     *
     * @param address The address
     * @param port    The port number
     *
     * @exception   IOException If there is a network error creating the
     *                          socket
     */
    public Socket createSocket(InetAddress address,int port)
        throws IOException
    {
        return _factory.createSocket(address, port);
    }

    /**
     * Create and return a client socket.  The specified address
     * and port determine to which address and port the socket
     * should be connected.
     *
     * @param address The address
     * @param port    The port number
     * @param localAddress The local address
     * @param localPort    The local port number
     *
     * @exception   IOException If there is a network error creating the
     *                          socket
     */
    public Socket createSocket(InetAddress address,
                               int port,
                               InetAddress localAddress,
                               int localPort)
        throws IOException
    {
        return _factory.createSocket(address, port, localAddress, localPort);
    }

   /**
    * Create and return a client socket.  The specified address
    * and port determine to which address and port the socket
    * should be connected.
    *
    * @param host    The hostname
    * @param port    The port number
    *
    * @exception UnknownHostException If the hostname can't be resolved
    * @exception IOException          If there is a network error creating the
    *                                 socket
    */
    public Socket createSocket(String host,int port)
        throws IOException
    {
        return _factory.createSocket(host, port);
    }

   /**
    * Create and return a client socket.  The specified address
    * and port determine to which address and port the socket
    * should be connected.
    *
    * @param host    The hostname
    * @param port    The port number
    * @param localHost The local host name
    * @param localPort The local port number
    *
    * @exception UnknownHostException If the hostname can't be resolved
    * @exception IOException          If there is a network error creating the
    *                                 socket
    */
    public Socket createSocket(String host,
                               int port,
                               InetAddress localHost,
                               int localPort)
        throws IOException
    {
        return _factory.createSocket(host, port, localHost, localPort);
    }

   /**
    * Returns the minimum set of cipher suites which are enabled
    * by default for use in SSL connection setup.
    *
    * @return the minimum set of default cipher suites.
    */
    public String[] getDefaultCipherSuites()
    {
        return _factory.getDefaultCipherSuites();
    }

   /**
    * Returns the maximum set of cipher suites which are able to
    * be enabled for use in SSL connection setup.
    *
    * @return the maximum set of supported cipher suites.
    */
    public String[] getSupportedCipherSuites()
    {
        return _factory.getSupportedCipherSuites();
    }

    /**
     * Get the SSL Context object.
     *
     * @param clientCert       The PKCS-12 client certificate.
     * @param privateKeyPassword  The PKCS-12 client certificate's password.
     * @param caCert           The file containing the trusted CAs.
     * @param ldapServer       The host name of the LDAP server to use for
     *                         certificate revocation checking.
     * @param ldapPort         The port of the LDAP server to use for
     *                         certificate revocation checking.
     * @param ldapMode         The binding mode of the LDAP connection.  null
     *                         is 'anonymous' otherwise it is the password of the Bind.
     *
     * @throws IOException               Error reading any certificates.
     * @throws GeneralSecurityException  Any initialization errors (bad key, bad LDAP connection, etc.)
     */
    protected static SSLContext getSSLContext(String clientCert,
                                              String privateKeyPassword,
                                              String caCert,
                                              String ldapServer,
                                              int ldapPort,
                                              String ldapMode)
        throws IOException , GeneralSecurityException
    {
        SSLContext retVal = SSLContext.getInstance("SSL");
        File f = new File(clientCert);
        // The trust store password passed is always null. getTrustManagers also checks the client
        // certificate's own chain, so init fails before any socket exists if the CA file does not
        // vouch for it. A null SecureRandom lets the context pick its default.
        retVal.init(getKeyManagers(f, privateKeyPassword), getTrustManagers(clientCert, privateKeyPassword, caCert, null, ldapServer, ldapPort, ldapMode), null);
        return retVal;
    }

    /**
     * Returns the initialized key manager array.
     *
     * @param keyStore         The PKCS-12 client certificate.
     * @param keyStorePassword The PKCS-12 client certificate's password.
     */
    protected static KeyManager[] getKeyManagers(File keyStore,
                                                 String keyStorePassword)
        throws IOException , GeneralSecurityException
    {
        String alg = KeyManagerFactory.getDefaultAlgorithm();
        KeyManagerFactory kmFact =  KeyManagerFactory.getInstance(alg);
        // The stream is opened before the try so that the finally block only closes a stream that
        // was actually opened; a missing file surfaces here as an IOException.
        FileInputStream fis = new FileInputStream(keyStore);
        try
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] passwd = null;
            if (keyStorePassword!=null)
                passwd = keyStorePassword.toCharArray();
            ks.load(fis, passwd);
            // The same password both unlocks the PKCS-12 store and recovers its private key, so
            // the two must match.
            kmFact.init(ks, passwd);
        }
        finally
        {
            if (fis!=null)
                fis.close();
        }

        return kmFact.getKeyManagers();
    }


    /**
     * Gets an X.509 SSL trust manager, using the LDAP CRL when an LDAP server is given.
     *
     * @param privateCert          The PKCS-12 client certificate.
     * @param privateCertPassword     The PKCS-12 client certificate's password.
     * @param caCert              The file containing the trusted CAs.
     * @param trustStorePassword  The trust store's password.  May be null.
     * @param ldapServer          The host name of the LDAP server to use for
     *                            certificate revocation checking.
     * @param ldapPort            The port of the LDAP server to use for
     *                            certificate revocation checking.
     * @param ldapMode            The binding mode of the LDAP connection.  null
     *                            is 'anonymous' otherwise it is the password of the Bind.
     *
     * @return the appropriate <code>TrustManager[]</code> for credential validation.
     *
     * @throws IOException
     * @throws GeneralSecurityException
     */
    public static TrustManager[] getTrustManagers(String privateCert,
                                                  String privateCertPassword,
                                                  String caCert,
                                                  String trustStorePassword,
                                                  String ldapServer,
                                                  int ldapPort,
                                                  String ldapMode)
        throws IOException , GeneralSecurityException
    {
        String alg = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmFact = TrustManagerFactory.getInstance(alg);
        // A missing CA file throws here, before anything else is built.
        FileInputStream fis = new FileInputStream(caCert);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Collection certs = cf.generateCertificates(fis);

            char[] passwd = null;
            if (trustStorePassword!=null)
                passwd = trustStorePassword.toCharArray();
            // Loading from a null stream creates an empty in-memory store; nothing is read from
            // disk.
            ks.load(null, passwd);

            Iterator it = certs.iterator();
            // Each entry needs a distinct alias because setCertificateEntry overwrites an existing
            // one. Three certificates are stored as "root", "level01" and "level11".
            String alias = "root";
            try
            {
                for (int i=0;it.hasNext();i++)
                {
                    X509Certificate cert = (X509Certificate)it.next();
                    // One expired or not-yet-valid certificate aborts the whole load, as does a
                    // non-X.509 entry; either is rethrown as a CACertificateXcp with the original
                    // cause.
                    cert.checkValidity();
                    ks.setCertificateEntry(alias, cert);
                    alias = "level"+i+"1";
                }
            }
            catch(Exception xcp)
            {
                CACertificateXcp caXcp = new CACertificateXcp();
                caXcp.initCause(xcp);
                throw caXcp;
            }
        }
        finally
        {
            if (fis!=null)
                fis.close();
        }

        if (ldapServer!=null)
        {
            // This must run before the two calls below, because it replaces the shared factory
            // with a new instance built from these credentials, and the provider URL has to go
            // onto that new instance.
            checkInitialContextFactory(privateCert , privateCertPassword , caCert , ldapMode);
            _sslInitialContextFactory.removeAll();
            _sslInitialContextFactory.addProviderURL("ldap://"+ldapServer+':'+ldapPort);

            //Create PKIXBuilderParameters for trust anchor and intermediate certificates:
            PKIXBuilderParameters pkixParams =
                    new PKIXBuilderParameters(ks, new X509CertSelector());

            //LDAP setup:
            LDAPCertStoreParameters lcsp =
                    new LDAPCertStoreParameters(ldapServer, ldapPort);
            // During path building, the LDAP store is searched for intermediate certificates and
            // CRLs.
            pkixParams.addCertStore(CertStore.getInstance("LDAP", lcsp));

            //Enabling revocation checks:
            pkixParams.setRevocationEnabled(true);

            try
            {
                // This relies on CertPathTrustManagerParameters having a single public constructor
                // that takes CertPathParameters.
                Class wrapper = Class.forName("javax.net.ssl.CertPathTrustManagerParameters");
                Constructor c = wrapper.getConstructors()[0];
                //Create a CertPathTrustManagerParameters instance wrapping the PKIXBuilderParameters instance:
                ManagerFactoryParameters trustParams =
                        (ManagerFactoryParameters)c.newInstance(pkixParams);

                tmFact.init(trustParams);
            }
            catch(Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
        else
            tmFact.init(ks);

        // The whole array goes to the SSLContext, but only the first X509TrustManager is used to
        // check the client certificate.
        TrustManager[] tms = tmFact.getTrustManagers();
        for (int i=0;i<tms.length;i++)
            if (tms[i] instanceof X509TrustManager)
            {
                X509TrustManager manager = (X509TrustManager)tms[i];
                // A client certificate that does not chain to the given CAs makes construction
                // fail with a CertificateException.
                validatePrivateCert(privateCert , privateCertPassword , manager);
                break;
            }

        return tms;
    }


    private static void validatePrivateCert(String privateCert,
                                            String privateCertPassword,
                                            X509TrustManager trustManager)
        throws IOException , GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream fis = new FileInputStream(privateCert);
        try
        {
            char[] passwd = null;
            if (privateCertPassword!=null)
                passwd = privateCertPassword.toCharArray();
            ks.load(fis, passwd);
        }
        finally
        {
            if (fis!=null)
                fis.close();
        }

        // Only the first alias is checked. A store with no aliases passes without any check.
        Enumeration e = ks.aliases();
        if (e.hasMoreElements())
        {
            String alias = (String)e.nextElement();
            Certificate[] certs = ks.getCertificateChain(alias);
            X509Certificate[] x509certs = new X509Certificate[certs.length];
            for (int j=0;j<certs.length;j++)
                x509certs[j] = (X509Certificate)certs[j];
            // The auth type passed is always "RSA".
            trustManager.checkClientTrusted(x509certs, "RSA");
        }
    }

    /**
     * Check to see if our own SSL initial context factory has been installed yet.
     * We only want to do this once.
     */
    private static synchronized void checkInitialContextFactory(String privateCert,
                                                                String privateCertPassword,
                                                                String caCert,
                                                                String ldapMode)
        throws GeneralSecurityException , IOException
    {
        // This must be read before the reassignment below so that the builder is installed only on
        // the first call. NamingManager accepts a builder only once per JVM; later calls just
        // replace the factory that the builder hands out.
        boolean setBuilder = (_sslInitialContextFactory==null);

        try
        {
            _sslInitialContextFactory = new SSLInitialContextFactory(privateCert, privateCertPassword, caCert, ldapMode);
            if (setBuilder)
            {
                if (_debug)
                    System.out.println("Installing the SSL InitialContextFactory.");
                // Once installed, this builder serves every JNDI InitialContext created in the
                // JVM.
                NamingManager.setInitialContextFactoryBuilder(new MyInitialContextFactoryBuilder());
            }
        }
        catch(NamingException nXcp)
        {
            // The NamingException is wrapped so that the method keeps to its declared exception
            // types.
            GeneralSecurityException gsXcp = new GeneralSecurityException("Cannot set the InitialContextFactoryBuilder " +
                                                                          "implementation to support LDAP over SSL.");
            gsXcp.initCause(nXcp);
            throw gsXcp;
        }
    }

    private static class MyInitialContextFactoryBuilder implements InitialContextFactoryBuilder
    {
        /**
         * The environment is ignored; the factory stored by the most recent
         * checkInitialContextFactory call is returned.
         */
        public InitialContextFactory createInitialContextFactory(Hashtable env) {
            return _sslInitialContextFactory;
        }
    }

    private SSLSocketFactory _factory;

    /**
     * This is shared by all instances and by the installed builder, and it is replaced on every
     * construction that names an LDAP server.
     */
    private static SSLInitialContextFactory _sslInitialContextFactory = null;

    private static boolean _debug = false;

    /**
     * Test bed.
     */
    public static void main(String[] args)
    {
        try
        {
            new AuthenticatedSocketFactory("c:\\develop\\clientCert.p12",
                                           "abcd",
                                           "c:\\develop\\cacert.pem");
        }
        catch(Exception xcp)
        {
            xcp.printStackTrace();
        }
    }
}
