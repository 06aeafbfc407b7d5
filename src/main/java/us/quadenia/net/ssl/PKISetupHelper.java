package us.quadenia.net.ssl;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Prepares a server's PKI parameters from its settings: finds the server certificate and the CA
 * certificates, importing a PEM certificate and key into a PKCS-12 key store and downloading the
 * CA certificates from pki.ca.cert.url when the configured file is missing. A certificate that
 * cannot be found leaves the corresponding parameter null.
 */
public class PKISetupHelper {

    public static final String CA_CERT_URL_KEY = "pki.ca.cert.url";

    public PKISetupHelper(AppSettings settings) {
        if (settings == null)
            throw new NullPointerException("settings");
        _settings = settings;
    }

    public void setParams(PKIParams params) {
        _params = params;
    }

    public PKIParams getParams() {
        return _params;
    }

    /**
     * Checks the server certificate. A PKCS-12 key store is used as it is; a PEM file with the
     * certificate chain and the private key is imported into a PKCS-12 key store beside it
     * (same name, extension .p12), which then becomes pki.keystore. A missing file sets
     * _privateCert to null.
     */
    public void checkImportServerCert() throws Exception {
        // Nothing to check without params or a path; the settings are left untouched.
        if (_params == null || _params._privateCert == null)
            return;
        File f = resolve(_params._privateCert);
        if (f == null) {
            System.out.println("PKISetupHelper: server certificate not found: " + _params._privateCert);
            _params._privateCert = null;
            return;
        }
        // The absolute path is stored so later readers do not depend on the current directory.
        _params._privateCert = f.getPath();

        char[] pwd = _params._privateCertPassword == null ? null : _params._privateCertPassword.toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream is = new FileInputStream(f);
            try {
                ks.load(is, pwd);
            } finally {
                is.close();
            }
            return; // a usable PKCS-12 key store
        } catch (IOException notPkcs12) {
            if (!isPEM(f))
                throw notPkcs12; // a key store with a wrong password, or a damaged one
        }

        // The new key store needs a password. When none is configured, a random one is generated
        // and saved, encrypted, in the settings before the import, so the store can be opened on
        // later runs.
        if (pwd == null) {
            pwd = SSLSetupHelper.generateRandomPassword();
            _params._privateCertPassword = new String(pwd);
            _settings.put(PKIParams.KEYSTORE_PASSWORD_KEY, PKIParams.encryptPassword(_params._privateCertPassword));
        }
        // Writes the .p12 beside the PEM file, replacing any file of that name.
        File p12 = importPEM(f, pwd);
        System.out.println("PKISetupHelper: imported " + f.getPath() + " into " + p12.getPath());
        _params._privateCert = p12.getPath();
        _settings.put(PKIParams.KEYSTORE_KEY, p12.getPath());
    }

    /**
     * Checks the CA certificate file: it must hold X.509 certificates (PEM or DER). When it is
     * missing and pki.ca.cert.url is set, the certificates are downloaded there and saved to the
     * configured path; otherwise _caCert is set to null.
     *
     * @throws CACertificateXcp if the file holds no readable certificate
     */
    public void checkImportTrustedCACert() throws Exception {
        if (_params == null || _params._caCert == null)
            return;
        File f = resolve(_params._caCert);
        if (f == null) {
            String url = (String) _settings.get(CA_CERT_URL_KEY);
            if (url == null || url.trim().length() == 0) {
                System.out.println("PKISetupHelper: CA certificate not found: " + _params._caCert);
                _params._caCert = null;
                return;
            }
            // absolute() rather than resolve(), since the file does not exist yet; a relative path
            // lands under the settings' working directory.
            f = absolute(_params._caCert);
            System.out.println("PKISetupHelper: downloading the CA certificates from " + url + " to " + f.getPath());
            byte[] certs = CSRHelper.downloadCertificates(url.trim());
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(f);
            try {
                os.write(certs);
            } finally {
                os.close();
            }
        }
        // Recorded before validation, so _caCert still names the file when the checks below throw.
        _params._caCert = f.getPath();

        InputStream is = new FileInputStream(f);
        try {
            Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(is);
            if (certs.isEmpty())
                throw new CACertificateXcp("no certificate in " + f.getPath());
        } catch (java.security.cert.CertificateException xcp) {
            // The "no certificate" error thrown above is itself a CertificateException caught
            // here, so it is passed on unwrapped.
            if (xcp instanceof CACertificateXcp)
                throw xcp;
            CACertificateXcp caXcp = new CACertificateXcp("cannot read the CA certificates in " + f.getPath());
            caXcp.initCause(xcp);
            throw caXcp;
        } finally {
            is.close();
        }
    }

    /** Reads the certificates and private key of a PEM file into a PKCS-12 key store beside it. */
    private File importPEM(File pem, char[] pwd) throws Exception {
        List<Certificate> chain = new ArrayList<Certificate>();
        PrivateKey key = null;
        JcaPEMKeyConverter keyConverter = new JcaPEMKeyConverter();
        JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
        PEMParser parser = new PEMParser(new FileReader(pem));
        try {
            Object o;
            while ((o = parser.readObject()) != null) {
                // Certificates are kept in file order and the first becomes the leaf of the entry.
                // If several keys appear, the last one wins; other object types, such as encrypted
                // keys, are skipped.
                if (o instanceof X509CertificateHolder)
                    chain.add(certConverter.getCertificate((X509CertificateHolder) o));
                else if (o instanceof PEMKeyPair)
                    key = keyConverter.getKeyPair((PEMKeyPair) o).getPrivate();
                else if (o instanceof PrivateKeyInfo)
                    key = keyConverter.getPrivateKey((PrivateKeyInfo) o);
            }
        } finally {
            parser.close();
        }
        if (key == null || chain.isEmpty())
            throw new IOException(pem.getPath() + " does not hold both a certificate and an unencrypted private key");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, pwd);
        // The key entry uses the same password as the store.
        ks.setKeyEntry("server", key, pwd, chain.toArray(new Certificate[0]));
        String name = pem.getName();
        int dot = name.lastIndexOf('.');
        // "server.pem" gives "server.p12", "cert" gives "cert.p12", and ".pem" (dot at 0) gives
        // ".pem.p12".
        File p12 = new File(pem.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".p12");
        OutputStream os = new FileOutputStream(p12);
        try {
            ks.store(os, pwd);
        } finally {
            os.close();
        }
        return p12;
    }

    private static boolean isPEM(File f) throws IOException {
        FileReader r = new FileReader(f);
        try {
            char[] buf = new char[512];
            int n = r.read(buf);
            // Only the first 512 characters are examined; an empty file never counts as PEM.
            return n > 0 && new String(buf, 0, n).contains("-----BEGIN ");
        } finally {
            r.close();
        }
    }

    /** The file for path: as given, or relative to the working directory; null if neither exists. */
    private File resolve(String path) {
        File f = new File(path);
        // First the path as the JVM sees it, then relative to the settings' working directory.
        if (f.isFile())
            return f.getAbsoluteFile();
        f = absolute(path);
        return f.isFile() ? f : null;
    }

    private File absolute(String path) {
        File f = new File(path);
        // Without a configured working directory, a relative path resolves against the JVM's
        // current directory.
        if (f.isAbsolute() || _settings.getWorkingDirectory() == null)
            return f.getAbsoluteFile();
        return new File(_settings.getWorkingDirectory(), path).getAbsoluteFile();
    }

    private final AppSettings _settings;
    private PKIParams _params;
}
