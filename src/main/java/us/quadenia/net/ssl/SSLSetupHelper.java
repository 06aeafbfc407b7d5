package us.quadenia.net.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Sets up the server side of SSL mode: a JKS key store holding a self-signed certificate for the
 * server, created when missing, and installed as the JVM's default key store so that
 * SSLServerSocketFactory.getDefault() serves with it.
 */
public class SSLSetupHelper {

    public static final String KEY_ALIAS = "server";
    public static final String KEYSTORE_TYPE = "JKS";

    /** Validity of a generated certificate, in days. */
    public static final int CERT_VALIDITY_DAYS = 3650;

    private static final String PASSWORD_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Returns a new random 16-character password. */
    public static char[] generateRandomPassword() {
        SecureRandom random = new SecureRandom();
        char[] pwd = new char[16];
        // 62 possible characters per position; 16 positions give about 95 bits (16 × log2 62).
        for (int i = 0; i < pwd.length; i++)
            pwd[i] = PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length()));
        return pwd;
    }

    /**
     * Returns true if keystoreFile is a key store that password opens; a file that does not exist
     * counts as valid (setupSSL will create it).
     */
    public static boolean checkKeyStore(String keystoreFile, char[] password) {
        File f = new File(keystoreFile);
        // A missing file counts as valid; any failure to open an existing one gives false and is
        // logged.
        if (!f.exists())
            return true;
        try {
            loadKeyStore(f, password);
            return true;
        } catch (Exception xcp) {
            System.out.println("SSLSetupHelper: cannot open key store " + f.getAbsolutePath() + ": " + xcp.getMessage());
            return false;
        }
    }

    /**
     * Makes sure keystoreFile holds a key and certificate for the server, creating the key store
     * (a 2048-bit RSA key and a self-signed certificate for CN=serverName, O=serverOrg) when it is
     * missing, when reset is true, or when it holds no key; then sets the javax.net.ssl.keyStore*
     * system properties to it.
     */
    public static void setupSSL(String serverName, String serverOrg, String keystoreFile, char[] password,
                                boolean reset) throws Exception {
        File f = new File(keystoreFile).getAbsoluteFile();
        KeyStore ks = null;
        // With reset the old file is not read at all, so it is replaced even if password does not
        // open it. Without reset, a wrong password throws instead of regenerating.
        if (f.exists() && !reset) {
            ks = loadKeyStore(f, password);
            // A store with no key entry is replaced, as if it were missing.
            if (!hasKey(ks))
                ks = null;
        }
        if (ks == null) {
            System.out.println("SSLSetupHelper: creating a self-signed certificate for " + serverName +
                               " in " + f.getPath());
            ks = createKeyStore(serverName, serverOrg, password);
            if (f.getParentFile() != null)
                f.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(f);
            try {
                ks.store(os, password);
            } finally {
                os.close();
            }
        }

        // Set only once the file exists. The JVM's default SSL context reads these when it is
        // first created, so this must run before that.
        System.setProperty("javax.net.ssl.keyStore", f.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", new String(password));
        System.setProperty("javax.net.ssl.keyStoreType", KEYSTORE_TYPE);
    }

    /** Returns a new in-memory key store with a key pair and self-signed certificate under KEY_ALIAS. */
    public static KeyStore createKeyStore(String serverName, String serverOrg, char[] password) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X509Certificate cert = selfSign(kp, serverName, serverOrg, CERT_VALIDITY_DAYS);

        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        // load(null, …) gives an empty store.
        ks.load(null, password);
        // The key uses the store password, as the default key manager opens keys with
        // javax.net.ssl.keyStorePassword.
        ks.setKeyEntry(KEY_ALIAS, kp.getPrivate(), password, new X509Certificate[] {cert});
        return ks;
    }

    /** Returns a certificate for kp's public key, signed with its own private key. */
    public static X509Certificate selfSign(KeyPair kp, String commonName, String org, int days) throws Exception {
        X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE);
        nb.addRDN(BCStyle.CN, commonName);
        if (org != null && org.length() > 0)
            nb.addRDN(BCStyle.O, org);
        long now = System.currentTimeMillis();
        // Backdated one day so peers whose clocks run slightly behind still accept the
        // certificate.
        Date notBefore = new Date(now - 24L * 3600 * 1000);
        // 24L keeps the product a long: 3650 days is 315,360,000,000 ms, far past int range.
        Date notAfter = new Date(now + days * 24L * 3600 * 1000);
        X509v3CertificateBuilder builder =
            new JcaX509v3CertificateBuilder(nb.build(), new BigInteger(64, new SecureRandom()),
                                            notBefore, notAfter, nb.build(), kp.getPublic());
        // The host name is also put in a non-critical subjectAlternativeName, since clients match
        // host names against that extension.
        builder.addExtension(Extension.subjectAlternativeName, false,
                             new GeneralNames(new GeneralName(GeneralName.dNSName, commonName)));
        return new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    private static KeyStore loadKeyStore(File f, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        InputStream is = new FileInputStream(f);
        try {
            ks.load(is, password);
        } finally {
            is.close();
        }
        return ks;
    }

    private static boolean hasKey(KeyStore ks) throws Exception {
        for (java.util.Enumeration e = ks.aliases(); e.hasMoreElements();) {
            if (ks.isKeyEntry((String) e.nextElement()))
                return true;
        }
        return false;
    }
}
