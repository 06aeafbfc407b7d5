package us.quadenia.net.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

/**
 * Authenticated socket factory using a PKCS-12 user private certificate and
 * the CA certificates.  The most recently created instance is returned by
 * getDefault().
 */
public class LdapAuthSocketFactory extends AuthenticatedSocketFactory {

  /**
   * Creates the specific private key and trust manager.
   *
   * @param privateCert       The PKCS-12 client certificate.
   * @param private_cert_password  The PKCS-12 client certificate's password.
   * @param caCert           The file containing the trusted CAs.
   */
  public LdapAuthSocketFactory( String privateCert,
                                String private_cert_password,
                                String caCert )
      throws IOException , GeneralSecurityException {

    super( privateCert, private_cert_password, caCert );
    // This is set only after super succeeds, so a failed construction leaves the previous default
    // in place; the most recent instance wins.
    _factory = this;
  }

  /**
   * Return the default SocketFactory.
   *
   * @return the most recently created <code>LdapAuthSocketFactory</code>, or null if none was created.
   */
  public static SocketFactory getDefault() {
    // This hides AuthenticatedSocketFactory.getDefault, which always returns null.
    return _factory;
  }

  /**
   * The most recently created instance.
   */
  private static SocketFactory _factory;
}
