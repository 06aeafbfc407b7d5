package us.quadenia.net.ssl;

import java.security.cert.CertificateException;

/**
 * Thrown when the trusted CA certificates cannot be read or are not valid (for example, expired).
 * The cause holds the underlying failure.
 */
public class CACertificateXcp extends CertificateException {

    /**
     * Message used when no more specific text is given.
     */
    public CACertificateXcp() {
        super("invalid CA certificate");
    }

    public CACertificateXcp(String msg) {
        super(msg);
    }
}
