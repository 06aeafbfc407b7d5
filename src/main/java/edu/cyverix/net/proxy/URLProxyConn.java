package edu.cyverix.net.proxy;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import us.quadenia.util.Base64Encoder;

/**
 * A class to open connections with authenticated proxy servers.
 * This class supports only the HTTP protocol.
 */
public class URLProxyConn {

    /**
     * Open a connection to a URL. If authentication to an HTTP proxy was set,
     * it sends the necessary authentication information.
     * <br><br>
     * See the <a href="edu.cyverix.net.proxy" target="_top">proxy package overview</a>
     * for instructions on how to configure the proxy settings of an application.
     *
     * @param url the URL to which to connect
     * @return a URLConnection to the given URL, that connects using a proxy if it should do so
     * @exception IOException if an I/O error occurs while opening the connection.
     * @exception NullPointerException if url is null.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        if (url == null) {
            throw new NullPointerException("url");
        }

        URLConnection uc = url.openConnection();

        // A header is only added when both the proxy host and port properties are set, and only if
        // both credentials are present.
        if (isHttpProxySet()) {
            String username = getUsername();
            String password = getPassword();

            if ((username != null) && (password != null)) {
                // For example, "user" and "pw" give "user:pw", which is Base64-encoded for HTTP
                // Basic proxy authentication.
                Base64Encoder base64 = new Base64Encoder(new String(username + ":" + password));
                String encoded = base64.processString();
                // The header is added before any connect, while request properties can still be
                // changed.
                uc.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
            }
        }

        return uc;
    }

    protected static String getUsername() {
        // This is not a standard JDK networking property; it is only read here.
        return System.getProperty("http.proxyUsername");
    }

    protected static String getPassword() {
        return System.getProperty("http.proxyPassword");
    }

    /**
     * Returns true if the Java networking code will be
     * using an HTTP proxy server.
     *
     * @return true if the Java networking code will be
     * using an HTTP proxy server, false otherwise.
     */
    protected static boolean isHttpProxySet() {
        return ((System.getProperty("http.proxyHost") != null) &&
                (System.getProperty("http.proxyPort") != null));
    }

}
