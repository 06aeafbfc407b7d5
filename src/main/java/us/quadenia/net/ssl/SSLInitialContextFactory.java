package us.quadenia.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * JNDI initial context factory for LDAP directories that protects the connection with SSL keys
 * and trusted CAs of its own: the private certificate (a PKCS-12 key store, may be null) is
 * presented when the server asks for a client certificate, and the server certificate must be
 * signed by one of the CA certificates (PEM or DER file; null uses the platform's trusted CAs).
 *
 * With authType "ssl", connections to the provider URLs registered through addProviderURL are
 * made over SSL (ldaps); with "tls" every connection is upgraded with StartTLS before it binds;
 * any other value gives plain LDAP connections.
 */
public class SSLInitialContextFactory implements InitialContextFactory {

    /** Environment property naming the class JNDI asks for LDAP sockets. */
    private static final String LDAP_SOCKET_FACTORY = "java.naming.ldap.factory.socket";

    public SSLInitialContextFactory(String privateCert, String privateCertPassword, String caCert, String authType)
        throws IOException, GeneralSecurityException {
        KeyManager[] kms = null;
        // Without privateCert no key managers are passed to the context.
        if (privateCert != null)
            kms = AuthenticatedSocketFactory.getKeyManagers(new File(privateCert), privateCertPassword);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        if (caCert != null) {
            KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
            ts.load(null, null);
            InputStream is = new FileInputStream(caCert);
            try {
                // Aliases are ca0, ca1, … in file order.
                int i = 0;
                for (Iterator it = CertificateFactory.getInstance("X.509").generateCertificates(is).iterator(); it.hasNext();)
                    ts.setCertificateEntry("ca" + (i++), (Certificate) it.next());
            } catch (GeneralSecurityException xcp) {
                CACertificateXcp caXcp = new CACertificateXcp("cannot read the CA certificates in " + caCert);
                caXcp.initCause(xcp);
                throw caXcp;
            } finally {
                is.close();
            }
            tmf.init(ts);
        } else {
            // A null key store makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore) null);
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kms, tmf.getTrustManagers(), null);
        _sslFactory = ctx.getSocketFactory();
        // Lowercased so "SSL" and "TLS" match; null gives plain LDAP.
        _authType = authType == null ? "" : authType.toLowerCase();
    }

    /** Registers url (such as ldap://host:636) as one whose connections use SSL in "ssl" mode. */
    public synchronized void addProviderURL(String url) {
        if (url == null)
            throw new NullPointerException("url");
        if (!_providerURLs.contains(url))
            _providerURLs.addElement(url);
    }

    /** Forgets every registered provider URL. */
    public synchronized void removeAll() {
        _providerURLs.removeAllElements();
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return _sslFactory;
    }

    /**
     * Returns an LDAP context for the environment's provider URL (the first registered one when
     * the environment has none), connected as the authType asks.
     */
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        // Cloned so the puts and removes below never change the caller's table.
        Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        String url = (String) env.get(Context.PROVIDER_URL);
        synchronized (this) {
            if (url == null && !_providerURLs.isEmpty())
                url = (String) _providerURLs.firstElement();
        }
        if (url == null)
            throw new ConfigurationException("no LDAP provider URL");
        // Only the first URL of a list is used; the others are ignored.
        url = new StringTokenizer(url).nextToken(); // the first of a space-separated list
        env.put(Context.PROVIDER_URL, url);

        if (_authType.equals("tls"))
            return startTLSContext(url, env);

        // In "ssl" mode a URL that is not registered still gets a plain connection.
        if (_authType.equals("ssl") && isRegistered(url)) {
            env.put(LDAP_SOCKET_FACTORY, LdapSSLSocketFactory.class.getName());
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            // JNDI calls LdapSSLSocketFactory.getDefault() on this thread while the context
            // connects, and the thread-local hands it this factory. It is removed afterwards so a
            // later context on the same thread does not pick it up.
            LdapSSLSocketFactory._current.set(_sslFactory);
            try {
                return openContext(url, env);
            } finally {
                LdapSSLSocketFactory._current.remove();
            }
        }
        return openContext(url, env);
    }

    /**
     * Connects without credentials, negotiates TLS, then sets the credentials so that the bind
     * (made by the context before its next operation) happens over the protected connection.
     */
    private Context startTLSContext(String url, Hashtable env) throws NamingException {
        // Credentials are held back so the first connection is anonymous and nothing secret is
        // sent before TLS is in place.
        Object auth = env.remove(Context.SECURITY_AUTHENTICATION);
        Object principal = env.remove(Context.SECURITY_PRINCIPAL);
        Object credentials = env.remove(Context.SECURITY_CREDENTIALS);

        LdapContext ctx = (LdapContext) openContext(url, env);
        try {
            StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
            // Negotiating with this factory applies this instance's client key and CA trust to the
            // upgraded connection.
            tls.negotiate(_sslFactory);
        } catch (IOException xcp) {
            // Closed before throwing so the unprotected connection is not left open.
            ctx.close();
            NamingException nXcp = new javax.naming.CommunicationException("StartTLS failed with " + url);
            nXcp.setRootCause(xcp);
            throw nXcp;
        }
        // Without a principal the context stays anonymous; with one but no authentication type,
        // "simple" is used.
        if (principal != null) {
            ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, auth == null ? "simple" : auth);
            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
            if (credentials != null)
                ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, credentials);
            // the context binds with these on its next operation, over the TLS connection
        }
        return ctx;
    }

    /** The LDAP context at url, made by the JDK's ldap URL context factory. */
    private static Context openContext(String url, Hashtable env) throws NamingException {
        Context urlCtx = NamingManager.getURLContext("ldap", env);
        if (urlCtx == null)
            throw new ConfigurationException("no LDAP service provider");
        try {
            return (Context) urlCtx.lookup(url);
        } finally {
            urlCtx.close();
        }
    }

    private synchronized boolean isRegistered(String url) {
        for (int i = 0; i < _providerURLs.size(); i++) {
            String registered = (String) _providerURLs.elementAt(i);
            if (url.equalsIgnoreCase(registered) || url.toLowerCase().startsWith(registered.toLowerCase() + "/"))
                return true;
        }
        return false;
    }

    /**
     * The socket factory JNDI instantiates (through getDefault) for an SSL connection; it hands
     * out sockets of the SSL factory of the SSLInitialContextFactory creating the context on the
     * calling thread.
     */
    public static class LdapSSLSocketFactory extends SocketFactory {

        static final ThreadLocal<SSLSocketFactory> _current = new ThreadLocal<SSLSocketFactory>();

        public static SocketFactory getDefault() {
            // On a thread with no current factory (a connection made outside getInitialContext),
            // the platform's default SSL factory is used.
            SSLSocketFactory f = _current.get();
            return new LdapSSLSocketFactory(f != null ? f : (SSLSocketFactory) SSLSocketFactory.getDefault());
        }

        private LdapSSLSocketFactory(SSLSocketFactory f) {
            _f = f;
        }

        public Socket createSocket() throws IOException {
            return _f.createSocket();
        }

        public Socket createSocket(String host, int port) throws IOException {
            return _f.createSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return _f.createSocket(host, port, localHost, localPort);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return _f.createSocket(host, port);
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
            return _f.createSocket(address, port, localAddress, localPort);
        }

        private final SSLSocketFactory _f;
    }

    private final SSLSocketFactory _sslFactory;
    private final String _authType;
    private final Vector _providerURLs = new Vector();
}
