package nlk.dtservice.data.user;

import java.io.Serializable;

import nlk.util.UserInfo;

/**
 * Represents the authentication properties of a DTUser.
 * It considers:
 * <ul>
 *   <li> a DTUser object, containing the ID and the full name of the user,
 *   <li> an e-mail address, and
 *   <li> the user's password, if the user wants to receive notifications of
 *   the modification of Documents in the DocumentTracking service.
 * </ul>
 * @see nlk.dtservice.data.user.DTUser
 * @see nlk.dtservice.data.user.DTService
 */
public class DTUserAuthenticator implements Serializable {
  
  /**
   * Keeps the password as given; DTUserInfo(DTUserAuthenticator, int) crypts it when the user is
   * registered.
   */
  public DTUserAuthenticator(String userId, String password,
  String fullName, String email) 
  {
    _user = new DTUser(userId, fullName);
    _password = password;
    _email = email;
  }
  /**
   * The UserInfo account becomes the user id.
   */
  public DTUserAuthenticator(UserInfo userinfo) {
    this(userinfo.getAccount(), userinfo.getPassword(),
         userinfo.getName(),    userinfo.getEmail());
  }
  public DTUser getDTUser() {
    return _user;
  }
  public String getEmail() {
    return _email;
  }
  public String getFullName() {
    return _user.getFullName();
  }
  public String getUserId() {
    return _user.getUserId();
  }
  /**
   * The plain password, which DTUserInfo.equals checks against its stored crypted one.
   */
  public String getPassword() {
    return _password;
  }
  
  protected DTUser _user     = null;
  protected String _password = null;
  protected String _email    = null;
  
  private static final long serialVersionUID = 3113694839475056453L;
}
