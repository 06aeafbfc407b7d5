/*
 * Serializable holder of a user ID and password, both settable after construction. The no-argument
 * constructor leaves both null, and USER_ID_PASSWORD_KEY is a fixed string name for this kind of
 * value.
 */
package nlk.dtclient;

import java.io.Serializable;

public class UserIdPassword implements Serializable
{
  public static final String USER_ID_PASSWORD_KEY = "nlk.dtclient.UserIdPassword";

  protected String _userId;
  protected String _password;
  private static final long serialVersionUID = -8788450681306647363L;

  public UserIdPassword()
  {
  }

  public UserIdPassword(String userId, String password)
  {
    _userId = userId;
    _password = password;
  }



  public String getUserId()
  {
    return _userId;
  }



  public String getPassword()
  {
    return _password;
  }



  public void setUserId(String userId)
  {
    _userId = userId;
  }



  public void setPassword(String password)
  {
    _password = password;
  }

}
