package us.quadenia.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory for connections to servers that may use self-signed certificates. While
 * certificate validation is on (the default), it behaves as the platform's default factory;
 * with validation off (setValidateCertificates(false)) it accepts any server certificate.
 * The setting is read each time a socket is created.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /** Turns server certificate validation on or off for every instance. */
    public static void setValidateCertificates(boolean validate) {
        // Static and volatile: the change applies to all instances and to sockets created
        // afterwards, in any thread. Sockets already created keep the factory they were made with.
        _validate = validate;
    }

    public static boolean getValidateCertificates() {
        return _validate;
    }

    public CustomSSLSocketFactory() {
        // The platform factory is taken once, at construction.
        _validating = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public Socket createSocket() throws IOException {
        return factory().createSocket();
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory().createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return factory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory().createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return factory().createSocket(address, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException {
        return factory().createSocket(address, port, localAddress, localPort);
    }

    public String[] getDefaultCipherSuites() {
        // Cipher suites are always reported from the platform factory, whatever the validation
        // setting.
        return _validating.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return _validating.getSupportedCipherSuites();
    }

    /**
     * The setting is read on every call, so a change takes effect with the next socket.
     */
    private SSLSocketFactory factory() throws IOException {
        if (_validate)
            return _validating;
        return getTrustingFactory();
    }

    /** The factory that accepts any certificate, built once for all instances. */
    private static synchronized SSLSocketFactory getTrustingFactory() throws IOException {
        // Built on first use under the class lock; _trusting is read only inside this synchronized
        // method. After a failure it stays null, so the next call tries again.
        if (_trusting == null) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {new AcceptAllTrustManager()}, null);
                _trusting = ctx.getSocketFactory();
            } catch (GeneralSecurityException xcp) {
                // createSocket may throw only IOException, so the security failure is wrapped,
                // with the original kept as the cause.
                IOException ioXcp = new IOException("cannot set up SSL: " + xcp.getMessage());
                ioXcp.initCause(xcp);
                throw ioXcp;
            }
        }
        return _trusting;
    }

    /** Trust manager that accepts every certificate chain. */
    private static class AcceptAllTrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static volatile boolean _validate = true;
    private static SSLSocketFactory _trusting = null;

    private final SSLSocketFactory _validating;
}
