package us.quadenia.net.ssl;

import edu.cyverix.utils.AppSettings;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Public key infrastructure parameters: the client/server certificate (a PKCS-12 key store and
 * its password, or the serial number of a certificate in the Windows certificate store), the
 * file holding the trusted CA certificates, and the LDAP server used for revocation checks.
 *
 * Settings keys: pki.enable, pki.keystore, pki.keystore.password (stored encrypted),
 * pki.ca.certificate, pki.ms.certificate, pki.ldap.host, pki.ldap.port, pki.ldap.mode.
 */
public class PKIParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENABLE_KEY = "pki.enable";
    public static final String KEYSTORE_KEY = "pki.keystore";
    public static final String KEYSTORE_PASSWORD_KEY = "pki.keystore.password";
    public static final String CA_CERT_KEY = "pki.ca.certificate";
    public static final String MS_CERT_KEY = "pki.ms.certificate";
    public static final String LDAP_HOST_KEY = "pki.ldap.host";
    public static final String LDAP_PORT_KEY = "pki.ldap.port";
    public static final String LDAP_MODE_KEY = "pki.ldap.mode";

    /** Prefix of an encrypted password value. */
    public static final String ENCRYPTED_PREFIX = "encrypted_";

    public static final int DEFAULT_LDAP_PORT = 389;
    public static final String DEFAULT_LDAP_MODE = "tls";

    /** Serial number of the certificate in the Windows "My" store, or null to use _privateCert. */
    public String _msCert = null;
    /** Path of the PKCS-12 key store holding the private key and its certificate chain. */
    public String _privateCert = null;
    /** Password of _privateCert, in clear. */
    public String _privateCertPassword = null;
    /** Path of the file with the trusted CA certificates (PEM or DER). */
    public String _caCert = null;
    /** LDAP server for revocation lists, or null for none. */
    public String _ldapHost = null;
    public int _ldapPort = DEFAULT_LDAP_PORT;
    /** "tls" or "ssl". */
    public String _ldapMode = DEFAULT_LDAP_MODE;

    public PKIParams() {
    }

    /**
     * Reads the parameters from client or server settings; returns null when PKI is not enabled
     * (pki.enable is not "true") or neither a key store nor a Windows certificate is configured.
     */
    public static PKIParams getPKIParams(AppSettings settings) {
        return getPKIParams(settings, true);
    }

    /**
     * Reads the parameters from settings. With checkEnabled, returns null unless pki.enable is
     * "true"; returns null when neither a key store nor a Windows certificate is configured.
     */
    public static PKIParams getPKIParams(AppSettings settings, boolean checkEnabled) {
        // The flag is trimmed and compared without regard to case, so "TRUE" enables PKI and a
        // missing flag disables it. With checkEnabled false, stored parameters are read even while
        // PKI is off.
        if (checkEnabled && !"true".equalsIgnoreCase(trim(settings.get(ENABLE_KEY))))
            return null;

        PKIParams params = new PKIParams();
        params._msCert = trim(settings.get(MS_CERT_KEY));
        params._privateCert = trim(settings.get(KEYSTORE_KEY));
        // Blank values count as unset, since trim returns null for them.
        if (params._msCert == null && params._privateCert == null)
            return null;

        // Not trimmed, because spaces can be part of a password. A value without the "encrypted_"
        // prefix is taken as clear text.
        String pwd = (String) settings.get(KEYSTORE_PASSWORD_KEY);
        params._privateCertPassword = (pwd == null) ? null : decryptPassword(pwd);
        params._caCert = trim(settings.get(CA_CERT_KEY));
        params._ldapHost = trim(settings.get(LDAP_HOST_KEY));
        String port = trim(settings.get(LDAP_PORT_KEY));
        // A port that is not a number throws NumberFormatException to the caller.
        if (port != null)
            params._ldapPort = Integer.parseInt(port);
        String mode = trim(settings.get(LDAP_MODE_KEY));
        if (mode != null)
            params._ldapMode = mode.toLowerCase();
        return params;
    }

    /**
     * Stores params in settings (the password encrypted), or, for null, disables PKI and removes
     * the stored parameters.
     */
    public static void putPKIParams(PKIParams params, AppSettings settings) {
        if (params == null) {
            // The flag is written as "false" rather than removed; the other keys are removed.
            settings.put(ENABLE_KEY, "false");
            String[] keys = {MS_CERT_KEY, KEYSTORE_KEY, KEYSTORE_PASSWORD_KEY, CA_CERT_KEY,
                             LDAP_HOST_KEY, LDAP_PORT_KEY, LDAP_MODE_KEY};
            for (int i = 0; i < keys.length; i++)
                settings.remove(keys[i]);
            return;
        }
        settings.put(ENABLE_KEY, "true");
        putOrRemove(settings, MS_CERT_KEY, params._msCert);
        putOrRemove(settings, KEYSTORE_KEY, params._privateCert);
        // Encryption uses a new random IV each time, so the stored text changes on every save even
        // when the password does not.
        putOrRemove(settings, KEYSTORE_PASSWORD_KEY,
                    params._privateCertPassword == null ? null : encryptPassword(params._privateCertPassword));
        putOrRemove(settings, CA_CERT_KEY, params._caCert);
        putOrRemove(settings, LDAP_HOST_KEY, params._ldapHost);
        // The port is always written, including the default 389.
        settings.put(LDAP_PORT_KEY, String.valueOf(params._ldapPort));
        putOrRemove(settings, LDAP_MODE_KEY, params._ldapMode);
    }

    /**
     * Returns password encrypted and marked with the "encrypted_" prefix; a value that already
     * has the prefix is returned as it is. This keeps passwords out of plain sight in
     * configuration files; it is not protection against someone who has this code.
     */
    public static String encryptPassword(String password) {
        if (password == null)
            return null;
        // Makes a second call on an already encrypted value leave it unchanged.
        if (password.startsWith(ENCRYPTED_PREFIX))
            return password;
        try {
            // A new 16-byte IV (one AES block) is stored ahead of the ciphertext. An 8-byte
            // password pads to 16 bytes, so with the IV that is 32 bytes: 44 Base64 characters, or
            // 54 with the prefix.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException xcp) {
            throw new IllegalStateException("cannot encrypt password: " + xcp.getMessage(), xcp);
        }
    }

    /**
     * Returns the clear text of a value made by encryptPassword; a value without the "encrypted_"
     * prefix is returned as it is.
     *
     * @throws IllegalArgumentException if the encrypted value is damaged
     */
    public static String decryptPassword(String value) {
        if (value == null || !value.startsWith(ENCRYPTED_PREFIX))
            return value;
        try {
            byte[] all = Base64.getDecoder().decode(value.substring(ENCRYPTED_PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV and the rest is ciphertext. Bad Base64, too few bytes
            // or a wrong key all end as IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
            byte[] pt = cipher.doFinal(all, 16, all.length - 16);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException xcp) {
            throw new IllegalArgumentException("cannot decrypt password value", xcp);
        }
    }

    /**
     * The password is left out.
     */
    public String toString() {
        return "PKIParams[msCert=" + _msCert + ", privateCert=" + _privateCert + ", caCert=" + _caCert +
               ", ldap=" + _ldapHost + ":" + _ldapPort + " (" + _ldapMode + ")]";
    }

    /**
     * The key is the first 16 bytes (AES-128) of the SHA-256 of the fully qualified class name.
     * Renaming or moving this class makes stored values impossible to decrypt.
     */
    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                                     .digest(PKIParams.class.getName().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    private static void putOrRemove(AppSettings settings, String key, String value) {
        if (value == null)
            settings.remove(key);
        else
            settings.put(key, value);
    }

    /**
     * Takes the raw settings value. Null, empty or blank text gives null.
     */
    private static String trim(Object value) {
        if (value == null)
            return null;
        String s = value.toString().trim();
        return s.length() == 0 ? null : s;
    }
}
