/*
 * Serves TLS key material from a PEM chain file and a PEM key file by passing every key-manager
 * call to a JDK key manager built from them. The constructor loads once and throws on failure.
 * After that, each call goes through current(), which compares the files' modification times at
 * most once per interval and calls load() only when either file has changed. load() builds a new
 * in-memory PKCS12 store and key manager and swaps them in only after every step succeeds. The
 * delegate and the timestamps are shared state guarded by the object's lock.
 */
package us.quadenia.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Key manager over a PEM certificate chain ("fullchain") and PEM private key, such as those an
 * ACME client (Let's Encrypt) writes and renews. Whenever either file has changed since it was
 * last read (checked at most every CHECK_INTERVAL_MS), the key material is read again, so renewed
 * certificates are served without a restart. A failed reload keeps the previous material.
 */
public class ReloadingX509KeyManager extends X509ExtendedKeyManager {

    /**
     * One minute, so the file metadata is read at most once a minute however many handshakes call
     * in.
     */
    public static final long CHECK_INTERVAL_MS = 60 * 1000L;

    /**
     * Alias of the single entry put into each new in-memory key store.
     */
    private static final String ALIAS = "server";

    /**
     * @param algorithm the KeyManagerFactory algorithm that builds the underlying key manager
     * @throws Exception if the files cannot be read the first time
     */
    public ReloadingX509KeyManager(String fullchainPath, String privKeyPath, String algorithm) throws Exception {
        _chainFile = new File(fullchainPath);
        _keyFile = new File(privKeyPath);
        _algorithm = algorithm;
        // Loads eagerly so that bad paths or contents fail the constructor, and current() can rely
        // on _delegate being set.
        load();
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return current().chooseClientAlias(keyType, issuers, socket);
    }

    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return current().chooseEngineClientAlias(keyType, issuers, engine);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return current().chooseServerAlias(keyType, issuers, socket);
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return current().chooseEngineServerAlias(keyType, issuers, engine);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return current().getClientAliases(keyType, issuers);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return current().getServerAliases(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return current().getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return current().getPrivateKey(alias);
    }

    /** The key manager for the files as they are now, reloading them if they changed. */
    private synchronized X509ExtendedKeyManager current() {
        long now = System.currentTimeMillis();
        // The interval counts from the last check or successful load: with _lastCheck at 1,000 ms,
        // a call at 61,000 ms checks the files and a call at 60,999 ms does not.
        if (now - _lastCheck >= CHECK_INTERVAL_MS) {
            // Set before reloading so that a failing file is retried once per interval, not on
            // every call.
            _lastCheck = now;
            // Any difference triggers a reload, including a time going backwards or lastModified
            // returning 0 for a missing file.
            if (_chainFile.lastModified() != _chainModified || _keyFile.lastModified() != _keyModified) {
                try {
                    load();
                    System.out.println("ReloadingX509KeyManager: reloaded " + _chainFile.getPath());
                } catch (Exception xcp) {
                    System.out.println("ReloadingX509KeyManager: cannot reload " + _chainFile.getPath() +
                                       ", keeping the previous certificate: " + xcp.getMessage());
                }
            }
        }
        return _delegate;
    }

    private synchronized void load() throws Exception {
        // The timestamps are taken before reading, so a write during the read leaves them older
        // than the file and causes another reload at the next check.
        long chainModified = _chainFile.lastModified();
        long keyModified = _keyFile.lastModified();

        Collection certs;
        InputStream is = new FileInputStream(_chainFile);
        try {
            certs = CertificateFactory.getInstance("X.509").generateCertificates(is);
        } finally {
            is.close();
        }
        // An empty file yields an empty collection, which could not serve as the key entry's
        // chain.
        if (certs.isEmpty())
            throw new IOException("no certificate in " + _chainFile.getPath());
        PrivateKey key = readKey(_keyFile);

        // The store never leaves memory; the same empty password must go to setKeyEntry and
        // kmf.init so the key can be read back.
        char[] pwd = new char[0];
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, pwd);
        ks.setKeyEntry(ALIAS, key, pwd, (Certificate[]) certs.toArray(new Certificate[0]));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(_algorithm);
        kmf.init(ks, pwd);

        X509ExtendedKeyManager km = null;
        KeyManager[] kms = kmf.getKeyManagers();
        // The factory may return several managers; the first extended X.509 one is used.
        for (int i = 0; i < kms.length && km == null; i++)
            if (kms[i] instanceof X509ExtendedKeyManager)
                km = (X509ExtendedKeyManager) kms[i];
        if (km == null)
            throw new GeneralSecurityException("no X.509 key manager for algorithm " + _algorithm);

        // The fields change only after every step above has succeeded, so a failure keeps the
        // previous delegate and timestamps and the files are compared again later.
        _delegate = km;
        _chainModified = chainModified;
        _keyModified = keyModified;
        _lastCheck = System.currentTimeMillis();
    }

    /** Reads a PEM private key (PKCS#8 "PRIVATE KEY" or a traditional RSA/EC key pair). */
    private static PrivateKey readKey(File f) throws IOException {
        PEMParser parser = new PEMParser(new FileReader(f));
        try {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            Object o;
            // Other PEM objects such as certificates are skipped; an encrypted key matches neither
            // type and ends in the exception below.
            while ((o = parser.readObject()) != null) {
                if (o instanceof PEMKeyPair)
                    return converter.getKeyPair((PEMKeyPair) o).getPrivate();
                if (o instanceof PrivateKeyInfo)
                    return converter.getPrivateKey((PrivateKeyInfo) o);
            }
        } finally {
            parser.close();
        }
        throw new IOException("no unencrypted private key in " + f.getPath());
    }

    private final File _chainFile;
    private final File _keyFile;
    private final String _algorithm;

    private X509ExtendedKeyManager _delegate;
    private long _chainModified;
    private long _keyModified;
    private long _lastCheck;
}
