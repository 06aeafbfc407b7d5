/*
 * Passes hostname checks to the platform default verifier captured at construction, or accepts
 * every host after setValidateHostnames(false); the switch is static, so it affects all instances.
 */
package us.quadenia.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CustomHostnameVerifier
  implements HostnameVerifier
{
  public static void setValidateHostnames(boolean validate) {
    _validate = validate;
  }

  @Override
  public boolean verify(String str, SSLSession session) {
    if (_validate)
      return _defaultHostnameVerifier.verify(str, session); 
    return true;
  }

  private static boolean _validate = true;
  private HostnameVerifier _defaultHostnameVerifier =
      HttpsURLConnection.getDefaultHostnameVerifier();
}
