/*
 * Starts an embedded Tomcat through TomcatStarter on a temporary home holding a webapps folder. It
 * checks the server over plain HTTP, over HTTPS with a key store made by SSLSetupHelper, over
 * HTTPS with required client certificates, and for its default listen address. Each test picks a
 * free port by opening and closing a socket, starts the server, makes requests, and stops the
 * server in a finally block, asserting that the stop succeeds. The JVM key store properties are
 * saved and restored around every test.
 */
package us.quadenia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TomcatStarter starts Tomcat on the configured port and deploys the home's web applications. */
public class TomcatStarterTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static final String[] SSL_PROPS =
        {"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStoreType"};
    /**
     * Holds each property's value from before the test, or null when it was unset.
     */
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
            // A null value cannot be given to System.setProperty, so properties that were unset
            // are cleared.
            if (_savedProps.get(k) == null)
                System.clearProperty(k);
            else
                System.setProperty(k, _savedProps.get(k));
        }
    }

    @Test
    public void servesTheDeployedApplications() throws Exception {
        File home = _tmp.getRoot();
        // The ROOT folder is served at "/" and a folder named app at "/app", which the request
        // URLs below rely on.
        File root = new File(home, "webapps/ROOT");
        root.mkdirs();
        write(new File(root, "index.html"), "hello root");
        File app = new File(home, "webapps/app/WEB-INF");
        app.mkdirs();
        // A minimal Jakarta deployment descriptor mapping EchoServlet to /echo, so /app/echo?x=1
        // answers "echo:x=1".
        write(new File(app, "web.xml"),
              "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
              "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"6.0\">\n" +
              "  <servlet><servlet-name>echo</servlet-name>" +
              "<servlet-class>" + EchoServlet.class.getName() + "</servlet-class></servlet>\n" +
              "  <servlet-mapping><servlet-name>echo</servlet-name><url-pattern>/echo</url-pattern></servlet-mapping>\n" +
              "</web-app>\n");

        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();

        TomcatStarter ts = new TomcatStarter(home.getPath());
        // Binds to loopback, matching the URLs used below.
        ts.setProperty("address", "127.0.0.1");
        ts.setHTTPEnabled(true);
        ts.setHTTPSEnabled(false);
        ts.setHTTPPort(port);
        assertTrue(ts.startWebServer());
        try {
            // The server reports the port it was asked to use.
            assertEquals(port, ts.getLocalPort());
            assertEquals("hello root", get("http://127.0.0.1:" + port + "/"));
            assertEquals("echo:x=1", get("http://127.0.0.1:" + port + "/app/echo?x=1"));
        } finally {
            assertTrue(ts.stopWebServer());
        }
    }

    @Test
    public void servesHTTPSWithTheKeyStoreOfSSLSetupHelper() throws Exception {
        File home = _tmp.getRoot();
        File root = new File(home, "webapps/ROOT");
        root.mkdirs();
        write(new File(root, "index.html"), "hello secure");
        File ks = new File(home, "keystore");
        char[] pwd = us.quadenia.net.ssl.SSLSetupHelper.generateRandomPassword();
        // Creates a key store for localhost at ks with the random password, which Tomcat is then
        // given as its HTTPS key store.
        us.quadenia.net.ssl.SSLSetupHelper.setupSSL("localhost", "Test Org", ks.getPath(), pwd, true);

        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();

        TomcatStarter ts = new TomcatStarter(home.getPath());
        ts.setProperty("address", "127.0.0.1");
        ts.setHTTPEnabled(false);
        ts.setHTTPSEnabled(true);
        ts.setHTTPSPort(port);
        ts.setKeyStoreFile(ks.getPath());
        ts.setKeyStorePassword(new String(pwd));
        assertTrue(ts.startWebServer());
        // The server certificate is self-signed, so client validation is switched off; the flag is
        // static and is switched back on in finally.
        us.quadenia.net.ssl.CustomSSLSocketFactory.setValidateCertificates(false);
        try {
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                new URL("https://127.0.0.1:" + port + "/").openConnection();
            c.setSSLSocketFactory(new us.quadenia.net.ssl.CustomSSLSocketFactory());
            c.setHostnameVerifier((host, session) -> true);
            assertEquals(200, c.getResponseCode());
            InputStream is = c.getInputStream();
            assertEquals("hello secure", new String(is.readAllBytes(), "UTF-8").trim());
            is.close();
        } finally {
            us.quadenia.net.ssl.CustomSSLSocketFactory.setValidateCertificates(true);
            assertTrue(ts.stopWebServer());
        }
    }

    @Test
    public void pkiModeRequiresAClientCertificateSignedByTheRootCert() throws Exception {
        File home = _tmp.getRoot();
        File root = new File(home, "webapps/ROOT");
        root.mkdirs();
        write(new File(root, "index.html"), "hello pki");

        java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        java.security.KeyPair kp = kpg.generateKeyPair();
        // One self-signed certificate is both the server identity and the root certificate, so the
        // client, which uses the same key pair, holds a certificate signed by the root.
        java.security.cert.X509Certificate cert =
            us.quadenia.net.ssl.SSLSetupHelper.selfSign(kp, "localhost", "Test Org", 2);
        java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
        p12.load(null, "secret".toCharArray());
        // The key is stored under the alias "key" with the same password as the store, in one
        // PKCS12 file.
        p12.setKeyEntry("key", kp.getPrivate(), "secret".toCharArray(), new java.security.cert.Certificate[] {cert});
        File p12File = new File(home, "cert.keys");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(p12File);
        p12.store(fos, "secret".toCharArray());
        fos.close();
        File ca = new File(home, "ca.pem");
        // The default MIME encoder wraps Base64 at 76 characters with CRLF separators.
        write(ca, "-----BEGIN CERTIFICATE-----\n" +
                  java.util.Base64.getMimeEncoder().encodeToString(cert.getEncoded()) +
                  "\n-----END CERTIFICATE-----\n");

        // The same params feed Tomcat's key store and, below, the client's
        // AuthenticatedSocketFactory.
        us.quadenia.net.ssl.PKIParams params = new us.quadenia.net.ssl.PKIParams();
        params._privateCert = p12File.getPath();
        params._privateCertPassword = "secret";
        params._caCert = ca.getPath();

        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();

        TomcatStarter ts = new TomcatStarter(home.getPath());
        ts.setProperty("address", "127.0.0.1");
        ts.setHTTPEnabled(false);
        ts.setHTTPSEnabled(true);
        ts.setHTTPSPort(port);
        ts.setKeyStoreFile(params._privateCert);
        ts.setKeyStorePassword(params._privateCertPassword);
        ts.setNeedClientAuth(true);
        // Client certificates are required and the CA file is passed as "rootCert"; the first
        // client below presents the certificate that file holds.
        ts.setProperty("rootCert", params._caCert);
        assertTrue(ts.startWebServer());
        try {
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection)
                new URL("https://127.0.0.1:" + port + "/").openConnection();
            c.setSSLSocketFactory(new us.quadenia.net.ssl.AuthenticatedSocketFactory(params));
            c.setHostnameVerifier((host, session) -> true);
            assertEquals(200, c.getResponseCode());
            InputStream is = c.getInputStream();
            assertEquals("hello pki", new String(is.readAllBytes(), "UTF-8").trim());
            is.close();

            // without a client certificate the handshake is refused
            us.quadenia.net.ssl.CustomSSLSocketFactory.setValidateCertificates(false);
            c = (javax.net.ssl.HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection();
            // Any IOException from getResponseCode counts as the refusal; a returned status of any
            // value fails the test.
            c.setSSLSocketFactory(new us.quadenia.net.ssl.CustomSSLSocketFactory());
            c.setHostnameVerifier((host, session) -> true);
            try {
                c.getResponseCode();
                org.junit.Assert.fail("served a client without a certificate");
            } catch (java.io.IOException expected) {
            }
        } finally {
            us.quadenia.net.ssl.CustomSSLSocketFactory.setValidateCertificates(true);
            assertTrue(ts.stopWebServer());
        }
    }

    /** With no address set, the web server listens on loopback and not on the host's other addresses. */
    @Test
    public void withoutAnAddressListensOnLoopbackOnly() throws Exception {
        java.net.InetAddress other = null;
        // Keeps the last non-loopback IPv4 address of an interface that is up; on a host with
        // none, the assumption skips the test rather than failing it.
        for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            for (java.net.InetAddress a : java.util.Collections.list(ni.getInetAddresses()))
                if (ni.isUp() && !a.isLoopbackAddress() && a instanceof java.net.Inet4Address)
                    other = a;
        org.junit.Assume.assumeNotNull(other);

        File home = _tmp.getRoot();
        File root = new File(home, "webapps/ROOT");
        root.mkdirs();
        write(new File(root, "index.html"), "hello loopback");
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();

        // No address property is set here, unlike in the other tests, so the starter's default
        // binding is what gets checked.
        TomcatStarter ts = new TomcatStarter(home.getPath());
        ts.setHTTPEnabled(true);
        ts.setHTTPSEnabled(false);
        ts.setHTTPPort(port);
        assertTrue(ts.startWebServer());
        try {
            assertEquals("hello loopback", get("http://127.0.0.1:" + port + "/"));
            try (java.net.Socket s = new java.net.Socket()) {
                // Only a refused connection passes; if the 2-second connect timeout expires
                // instead, the SocketTimeoutException is not caught and the test errors.
                s.connect(new java.net.InetSocketAddress(other, port), 2000);
                org.junit.Assert.fail("listening on " + other.getHostAddress());
            } catch (java.net.ConnectException expected) {
            }
        } finally {
            assertTrue(ts.stopWebServer());
        }
    }

    public static class EchoServlet extends jakarta.servlet.http.HttpServlet {
        protected void doGet(jakarta.servlet.http.HttpServletRequest req, jakarta.servlet.http.HttpServletResponse res)
            throws java.io.IOException {
            res.setContentType("text/plain");
            // getQueryString returns null when the URL has no query, so such a request answers
            // "echo:null".
            res.getWriter().write("echo:" + req.getQueryString());
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 fails the test before the body is read; the body is trimmed,
        // so trailing newlines in served files do not matter.
        assertEquals(200, c.getResponseCode());
        InputStream is = c.getInputStream();
        String s = new String(is.readAllBytes(), "UTF-8");
        is.close();
        return s.trim();
    }

    private static void write(File f, String text) throws Exception {
        // FileWriter uses the platform's default charset.
        Writer w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
