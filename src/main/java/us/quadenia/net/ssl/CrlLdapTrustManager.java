package us.quadenia.net.ssl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * {@link X509TrustManager} implementation used by this application.
 *
 * <p>This TrustManager is constructed with a PEM file containing the
 * trusted root certification authorities (CAs) as well as the LDAP
 * host & port pair needed to talk to the certificate revocation list (CRL)
 * directory.
 *
 * <p>During trust evaluation the Java runtime will do basic sanity checking
 * on the certificate chain, confirming it was issued & signed by trusted CAs,
 * then, if an LDAP host is configured, do a query against the CRL directory
 * to see if any of the certificates have been revoked.
 */
public class CrlLdapTrustManager implements X509TrustManager {

  /**
   * Configure the TrustManager.
   *
   * <p>Must be called before any CrlLdapTrustManager is constructed.
   *
   * @param  rootCert     PEM file with the trusted root CA certificates.
   * @param  crlLdapHost  The LDAP host to use for revocation checks.
   * @param  crlLdapPort  The LDAP port to use for revocation checks.
   *
   */
  public static void configure(
    String rootCert,
    String crlLdapHost,
    int    crlLdapPort
  )
  {
    // The fields are read at construction, so a change affects only managers built afterwards.
    _rootCert    = rootCert;
    _crlLdapHost = crlLdapHost;
    _crlLdapPort = crlLdapPort;
  }

  /**
   * Each instance builds its own keystore and PKIX factory from the current configuration.
   */
  public CrlLdapTrustManager() throws Exception {
    _delegate = build();
  }

  private static X509TrustManager build() throws Exception {
    KeyStore ks;
    {
      ks = KeyStore.getInstance(KeyStore.getDefaultType());
      ks.load(null, null);
      // Without a root certificate file the store stays empty, and the PKIXBuilderParameters
      // constructor below throws InvalidAlgorithmParameterException.
      if (_rootCert!=null) {
        FileInputStream fis = new FileInputStream(_rootCert);
        try {
          // The root CAs are dealt with one by one
          int i = 0;
          // Read in the file
          CertificateFactory cf =
            CertificateFactory.getInstance("X509");
          Collection certs = cf.generateCertificates(fis);
          // Add every cert in the file
          for (Iterator it=certs.iterator(); it.hasNext(); ++i) {
            X509Certificate cert = (X509Certificate)it.next();
            // Sanity check validity
            cert.checkValidity();
            // Shove the cert into our fake keystore
            ks.setCertificateEntry("ca"+i, cert);
          }
        }
        catch(Exception e) {
          CACertificateXcp ex = new CACertificateXcp();
          ex.initCause(e);
          throw ex;
        }
        finally { if (fis!=null) fis.close(); }
      }
    }

    // The PKIXBuilderParameters contain a fake keystore with our custom
    // root CAs as well as the description of where to find the CRL directory.
    PKIXBuilderParameters pkix = new PKIXBuilderParameters(
      ks,                // contains the root CAs, still need to find intermediates
      new X509CertSelector()
    );
    // With no host, revocation is off. With a host, CRLs must be found, or validation fails.
    if (_crlLdapHost!=null) {
      // If there's a CRL host set up the trust manager to talk to it
      LDAPCertStoreParameters ldapParams =
        new LDAPCertStoreParameters(_crlLdapHost, _crlLdapPort);
      CertStore store = CertStore.getInstance("LDAP", ldapParams);
      pkix.addCertStore(store);
      pkix.setRevocationEnabled(true);
    }
    else {
      pkix.setRevocationEnabled(false);
    }

    // Build our TrustManager
    TrustManagerFactory tmf =
      TrustManagerFactory.getInstance("PKIX");
    tmf.init(new CertPathTrustManagerParameters(pkix));

    // Use the first X509TrustManager produced by the factory.
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager)
        return (X509TrustManager) tm;
    }
    // Construction fails here rather than leave a null delegate.
    throw new IllegalStateException("PKIX TrustManagerFactory produced no X509TrustManager");
  }

  @Override
  public void checkClientTrusted(
      final X509Certificate[] chain,
      final String authType)
        throws CertificateException {
    _delegate.checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(
      final X509Certificate[] chain,
      final String authType)
        throws CertificateException {
    _delegate.checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return _delegate.getAcceptedIssuers();
  }

  /**
   * Path to the PEM file with the trusted CA certificates.
   *
   * <p>Set by the configure() method.
   */
  private static volatile String _rootCert;

  /**
   * Host where the CRL is stored.
   *
   * <p>Set by the configure() method.
   */
  private static volatile String _crlLdapHost;

  /**
   * Port where the CRL is stored.
   *
   * <p>Set by the configure() method.
   */
  private static volatile int    _crlLdapPort = 389;

  /**
   * The JSSE trust manager we actually delegate to.
   */
  private final X509TrustManager _delegate;
}
