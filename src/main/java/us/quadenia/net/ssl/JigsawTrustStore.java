package us.quadenia.net.ssl;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Builds PKIX trust manager parameters from a CA certificate file and the
 * registered certificate stores.
 */
public class JigsawTrustStore {
  /**
   * Adds a certificate store, unless it is already registered.
   */
  public static void addCertStore(CertStore certStore){
    // Duplicates are detected through equals. Registration is JVM-wide and affects every later
    // getParameters call.
    if(!_certStores.contains(certStore))_certStores.addElement(certStore);
  }

  /** Will add an LDAPCertStore. */
  public static void addLDAPCertStore(String ldapHost,int ldapPort) 
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    LDAPCertStoreParameters params = new LDAPCertStoreParameters(ldapHost,ldapPort);
    CertStore certStore = CertStore.getInstance("LDAP",params);
    addCertStore(certStore);
  }

  /**
   * Sets the revocation mode.
   *
   * <p>Set to false to disable revocation checking. 
   */
  public void setRevocationEnabled(boolean enabled){
    // Although this is an instance method, it sets a static flag that every getParameters call
    // reads.
    _revocationEnabled=enabled;
  }
  
  public static PKIXBuilderParameters getParameters(String path,String password) 
    throws InvalidAlgorithmParameterException {

    try{
      //Only the first certificate in the file is used as the trust anchor:
      FileInputStream fis = new FileInputStream(path);
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      Collection certs = cf.generateCertificates(fis);
      fis.close();
      // An empty file throws NoSuchElementException and a non-X.509 entry throws
      // ClassCastException; both are rethrown below as InvalidAlgorithmParameterException.
      Certificate c = (X509Certificate)certs.iterator().next();      
      KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
      char[] passwd = null;
      if(password!=null)passwd=password.toCharArray();
      // The password only initialises the empty in-memory store; no file is loaded.
      ks.load(null,passwd);
      ks.setCertificateEntry("myfakeroot",c);
      PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(ks, new X509CertSelector());

      // Each call copies the stores registered so far, so stores added later don't reach
      // parameters that were already returned.
      for(Enumeration e=_certStores.elements();e.hasMoreElements();){
        CertStore cs = (CertStore)e.nextElement();
        pkixParams.addCertStore(cs);
      }
      // Revocation checking is off unless it has been enabled.
      pkixParams.setRevocationEnabled(_revocationEnabled);
      return pkixParams;
    }
    catch(Exception ex){
      InvalidAlgorithmParameterException sub = new InvalidAlgorithmParameterException(ex.toString());
      sub.initCause(ex);
      throw sub;
    }
  }

  /**
   * Factory method: returns the PKIXBuilderParameters from getParameters()
   * wrapped in a CertPathTrustManagerParameters instance.
   */
  public static ManagerFactoryParameters getInstance(String path,String password)
    throws InvalidAlgorithmParameterException {

    try{
      PKIXBuilderParameters pkix = getParameters(path,password);

      //The CertPathTrustManagerParameters wrapper is created reflectively:
      Class wrapper = Class.forName("javax.net.ssl.CertPathTrustManagerParameters");
      // This relies on the wrapper class having a single public constructor that takes
      // CertPathParameters.
      Constructor c = wrapper.getConstructors()[0];
      return (ManagerFactoryParameters)c.newInstance(pkix);
    }
    catch(InvalidAlgorithmParameterException ex){throw ex;}
    catch(Exception ex){
      InvalidAlgorithmParameterException sub = new InvalidAlgorithmParameterException(ex.toString());
      sub.initCause(ex);
      throw sub;
    }
  }

  private static Vector _certStores = new Vector();
  private static boolean _revocationEnabled = false;
}
