package us.quadenia.net.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Access to certificates in the Microsoft CryptoAPI certificate stores through the JDK's SunMSCAPI
 * provider (key store types "Windows-MY" and "Windows-ROOT"); only available on Windows.
 */
public class MSPKIHelper {

    /**
     * Returns the X.509 certificates of the named Windows store ("My" for the user's personal
     * certificates, "Root" for the trusted roots), keyed by serial number (decimal text).
     *
     * @throws KeyStoreException if the store is not available (not on Windows)
     */
    public static Hashtable getCertificateTable(String storeName) throws IOException, GeneralSecurityException {
        KeyStore ks = openStore(storeName);
        Hashtable table = new Hashtable();
        for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            Certificate cert = ks.getCertificate((String) e.nextElement());
            if (cert instanceof X509Certificate) {
                X509Certificate x509 = (X509Certificate) cert;
                // Entries that are not X.509 certificates are skipped. Two certificates with the
                // same serial number (from different issuers) share a key, and the later one
                // replaces the earlier.
                table.put(x509.getSerialNumber().toString(), x509);
            }
        }
        return table;
    }

    /**
     * Returns an SSL context whose client key is the certificate with the given serial number
     * (decimal text) in the "My" store, trusting the CAs of the "Root" store.
     *
     * @throws KeyStoreException if there is no such certificate with a private key
     */
    public static SSLContext getSSLContext(String serialNumber) throws IOException, GeneralSecurityException {
        KeyStore my = openStore("My");
        String alias = null;
        // The first alias that matches wins. Entries holding only a certificate, with no private
        // key, are skipped.
        for (Enumeration e = my.aliases(); e.hasMoreElements() && alias == null;) {
            String a = (String) e.nextElement();
            Certificate cert = my.getCertificate(a);
            if (cert instanceof X509Certificate && my.isKeyEntry(a) &&
                ((X509Certificate) cert).getSerialNumber().toString().equals(serialNumber))
                alias = a;
        }
        if (alias == null)
            throw new KeyStoreException("no certificate with a private key and serial number " + serialNumber);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The Windows stores are opened without a password, so the key manager is set up with
        // none.
        kmf.init(my, null);
        X509KeyManager km = null;
        KeyManager[] kms = kmf.getKeyManagers();
        // Uses the first X.509 key manager the factory returns.
        for (int i = 0; i < kms.length && km == null; i++)
            if (kms[i] instanceof X509KeyManager)
                km = (X509KeyManager) kms[i];
        if (km == null)
            throw new KeyStoreException("no X.509 key manager for the \"My\" store");

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust anchors come from the Windows "Root" store, not from the JDK's own trusted
        // certificates.
        tmf.init(openStore("Root"));

        SSLContext ctx = SSLContext.getInstance("TLS");
        // The wrapper makes the handshake offer only the chosen certificate, never another key of
        // the "My" store.
        ctx.init(new KeyManager[] {new ChosenAliasKeyManager(km, alias)}, tmf.getTrustManagers(), null);
        return ctx;
    }

    /** Presents always the chosen certificate (the store's keys cannot leave it, so they are used in place). */
    private static class ChosenAliasKeyManager extends X509ExtendedKeyManager {
        ChosenAliasKeyManager(X509KeyManager km, String alias) {
            _km = km;
            _alias = alias;
        }

        /**
         * The key type and issuers asked for are ignored. The chosen certificate is offered even
         * when it does not match them, and the peer may then refuse it.
         */
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return _alias;
        }

        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return _alias;
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return _alias;
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return _alias;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {_alias};
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return new String[] {_alias};
        }

        /**
         * Chain and key come from the wrapped key manager, looked up by the alias returned above.
         */
        public X509Certificate[] getCertificateChain(String alias) {
            return _km.getCertificateChain(alias);
        }

        public PrivateKey getPrivateKey(String alias) {
            return _km.getPrivateKey(alias);
        }

        private final X509KeyManager _km;
        private final String _alias;
    }

    private static KeyStore openStore(String storeName) throws IOException, GeneralSecurityException {
        // "My" becomes type "Windows-MY" and "Root" becomes "Windows-ROOT", so the store name is
        // not case-sensitive. Off Windows, getInstance throws KeyStoreException.
        KeyStore ks = KeyStore.getInstance("Windows-" + storeName.toUpperCase());
        // For these store types, load with no stream reads the operating system's store.
        ks.load(null, null);
        return ks;
    }
}
