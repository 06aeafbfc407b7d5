/*
 * Exercises the certificate helpers by building real TLS connections on loopback. Keys and
 * certificates are made in a temporary folder and turned into socket factories by PKISetupHelper
 * or SSLSetupHelper. Each pair is then checked with a ping/pong exchange whose server side runs on
 * a worker thread. A third test serves a PEM chain from a local HTTP server and checks that
 * CSRHelper.downloadCertificates keeps both certificates. The JVM key store properties are saved
 * before and restored after each test.
 */
package us.quadenia.net.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import us.quadenia.server.ServerConfig;

/** SSL socket pairs on loopback, set up by the SSL and PKI helpers. */
public class SSLHelpersTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The three standard JSSE properties that name the default key store, its password and its
     * type.
     */
    private static final String[] SSL_PROPS =
        {"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType"};
    private final java.util.Map<String, String> _savedProps = new java.util.HashMap<String, String>();

    /** SSLSetupHelper.setupSSL sets the JVM's default key store; other tests must not see it. */
    @org.junit.Before
    public void saveSSLProperties() {
        for (String k : SSL_PROPS)
            _savedProps.put(k, System.getProperty(k));
    }

    @org.junit.After
    public void restoreSSLProperties() {
        for (String k : SSL_PROPS) {
            // System.setProperty rejects a null value, so a property that was unset before the
            // test is cleared instead of restored.
            if (_savedProps.get(k) == null)
                System.clearProperty(k);
            else
                System.setProperty(k, _savedProps.get(k));
        }
    }

    /** PKI mode: a PEM certificate and key imported by PKISetupHelper, mutual authentication. */
    @Test
    public void pkiHelpersSetUpAMutuallyAuthenticatedPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        // This self-signed certificate serves both as the server identity and as the trusted CA
        // below, so one key pair lets each side verify the other.
        X509Certificate cert = SSLSetupHelper.selfSign(kp, "localhost", "Test Org", 2);

        File pem = _tmp.newFile("server.pem");
        Writer w = new FileWriter(pem);
        w.write(pem("CERTIFICATE", cert.getEncoded()));
        // Certificate and private key share one PEM file; after the import step the params point
        // at a server.p12 key store instead, as asserted below.
        w.write(pem("PRIVATE KEY", kp.getPrivate().getEncoded()));
        w.close();
        File ca = _tmp.newFile("ca.pem");
        w = new FileWriter(ca);
        w.write(pem("CERTIFICATE", cert.getEncoded()));
        w.close();

        File conf = _tmp.newFile("server.conf");
        w = new FileWriter(conf);
        w.write("pki.enable=true\n");
        // Backslashes are replaced so a Windows path appears in the config text with forward
        // slashes only, which Java's file classes also accept.
        w.write("pki.keystore=" + pem.getAbsolutePath().replace("\\", "/") + "\n");
        // The config holds the password in encrypted form; the assertion below shows the params
        // carry it back as "secret".
        w.write("pki.keystore.password=" + PKIParams.encryptPassword("secret") + "\n");
        w.write("pki.ca.certificate=" + ca.getAbsolutePath().replace("\\", "/") + "\n");
        w.close();
        ServerConfig settings = new ServerConfig(conf.getAbsolutePath());

        PKISetupHelper helper = new PKISetupHelper(settings);
        helper.setParams(PKIParams.getPKIParams(settings, false));
        // Both imports act on the params installed by setParams; the server certificate is
        // imported before the trusted CA certificate.
        helper.checkImportServerCert();
        helper.checkImportTrustedCACert();
        PKIParams params = helper.getParams();
        assertTrue(params._privateCert.endsWith("server.p12"));
        assertEquals("secret", params._privateCertPassword);
        assertEquals(params._privateCert, settings.get(PKIParams.KEYSTORE_KEY));

        // Both factories are built from the same params, so each side presents the certificate the
        // other trusts.
        ServerSocket server = new AuthenticatedServerSocketFactory(params)
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Socket client = new AuthenticatedSocketFactory(params)
            .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        assertEquals("pong", exchange(server, client));
    }

    /** SSL mode: the key store made by SSLSetupHelper, client through CustomSSLSocketFactory. */
    @Test
    public void sslHelpersSetUpAPairWithASelfSignedServer() throws Exception {
        File ks = new File(_tmp.getRoot(), "keystore");
        char[] pwd = SSLSetupHelper.generateRandomPassword();
        assertTrue(SSLSetupHelper.checkKeyStore(ks.getPath(), pwd)); // missing: will be created
        SSLSetupHelper.setupSSL("localhost", "Test Org", ks.getPath(), pwd, false);
        assertTrue(ks.isFile());
        assertTrue(SSLSetupHelper.checkKeyStore(ks.getPath(), pwd));
        assertFalse(SSLSetupHelper.checkKeyStore(ks.getPath(), "wrong".toCharArray()));
        // setupSSL also points the JVM default key store at the absolute path, which is why the
        // properties are restored after each test.
        assertEquals(ks.getAbsolutePath(), System.getProperty("javax.net.ssl.keyStore"));

        KeyStore store = KeyStore.getInstance(SSLSetupHelper.KEYSTORE_TYPE);
        InputStream is = new java.io.FileInputStream(ks);
        store.load(is, pwd);
        is.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pwd);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The server side is assembled by hand from the generated store. Null trust managers
        // select the defaults, and client authentication stays off, as it is by default on a
        // server socket.
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress());

        // The server certificate is self-signed, so client validation is turned off. The setting
        // is static, hence the reset in finally, which keeps later tests validating.
        CustomSSLSocketFactory.setValidateCertificates(false);
        try {
            Socket client = new CustomSSLSocketFactory()
                .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            assertEquals("pong", exchange(server, client));
        } finally {
            CustomSSLSocketFactory.setValidateCertificates(true);
        }
    }

    /** A CA that answers a chain of two PEM certificates, the first ending in Base64 padding. */
    @Test
    public void downloadedCertificateChainKeepsEveryCertificate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        String cn = "ca";
        X509Certificate first;
        // Each pass appends another "x" to the common name, which changes the encoded length,
        // until that length is not a multiple of three. Base64 of such a length ends in padding:
        // 1000 bytes leaves 1 spare byte and ends in "==", while 1001 leaves 2 and ends in "=".
        do {
            first = SSLSetupHelper.selfSign(kp, cn += "x", "Test Org", 2);
        } while (first.getEncoded().length % 3 == 0);
        X509Certificate second = SSLSetupHelper.selfSign(kp, "sub", "Test Org", 2);
        final byte[] chain = (pem("CERTIFICATE", first.getEncoded()) + pem("CERTIFICATE", second.getEncoded()))
            .getBytes("US-ASCII");

        HttpServer ca = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ca.createContext("/ca", x -> {
            x.sendResponseHeaders(200, chain.length);
            x.getResponseBody().write(chain);
            x.close();
        });
        ca.start();
        try {
            byte[] der = CSRHelper.downloadCertificates("http://127.0.0.1:" + ca.getAddress().getPort() + "/ca");
            // The returned bytes must parse as two X.509 certificates, so the padded end of the
            // first block must not cost the second one.
            assertEquals(2, CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(der)).size());
        } finally {
            ca.stop(0);
        }
    }

    /** The client writes "ping", the server answers "pong"; returns what the client read. */
    private static String exchange(final ServerSocket server, Socket client) throws Exception {
        // The server side runs on its own thread because its accept and reads would otherwise
        // block against the client writing on this one.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        try {
            Future<String> served = ex.submit(new Callable<String>() {
                public String call() throws Exception {
                    // Reads exactly the 4 bytes of "ping" before answering, and returns them so
                    // the caller can check the request arrived intact.
                    Socket s = server.accept();
                    try {
                        byte[] b = new byte[4];
                        readFully(s.getInputStream(), b);
                        s.getOutputStream().write("pong".getBytes("US-ASCII"));
                        s.getOutputStream().flush();
                        ((SSLSocket) s).getSession();
                        return new String(b, "US-ASCII");
                    } finally {
                        s.close();
                    }
                }
            });
            // A 10-second read timeout makes a failed handshake or a silent server fail the test
            // instead of hanging it.
            client.setSoTimeout(10000);
            OutputStream os = client.getOutputStream();
            os.write("ping".getBytes("US-ASCII"));
            os.flush();
            byte[] b = new byte[4];
            readFully(client.getInputStream(), b);
            assertTrue(client instanceof SSLSocket);
            assertNotNull(((SSLSocket) client).getSession().getCipherSuite());
            assertEquals("ping", served.get(10, TimeUnit.SECONDS));
            client.close();
            return new String(b, "US-ASCII");
        } finally {
            ex.shutdownNow();
            // Closing the server socket here means each ServerSocket passed in serves exactly one
            // exchange.
            server.close();
        }
    }

    private static void readFully(InputStream in, byte[] b) throws Exception {
        int n = 0;
        // read may return fewer bytes than asked for, so this loops until the array is full; end
        // of stream before that throws EOFException.
        while (n < b.length) {
            int r = in.read(b, n, b.length - n);
            if (r < 0)
                throw new java.io.EOFException();
            n += r;
        }
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder wraps at 64 characters with "\n" and adds no trailing separator, hence
        // the newline before the END line.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der) +
               "\n-----END " + type + "-----\n";
    }
}
