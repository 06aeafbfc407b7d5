package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Soup's user.
 */
public class SoupUser extends BaseStorableObject {

  /**
   * Creates new instance.
   */
  public SoupUser(SoupUserPublicInfo publicInfo, String password) {
    // super must run first, so the null checks follow it. A null argument still throws before any
    // field is set.
    super(TRANSIENT_VARIABLE_COUNT);
    if (publicInfo == null) throw new NullPointerException("user");
    if (password == null) throw new NullPointerException("password");
    this._userPublicInfo = publicInfo;
    this._password = password;
  }


  /**
   * Allows comparison with another object of SoupUser type.
   * @return true if object represents the same user (this object's user object
   *   is equal to the given object's user object and this object's user's
   *   passwored is equal to the given object's user's password); false
   *   otherwise.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof SoupUser)) return false;
    SoupUser user = (SoupUser)obj;
    // Two users are equal only when both public info and password are equal. A user restored by
    // updateTransients with missing entries holds null here.
    if (user.getPublicInfo().equals(this._userPublicInfo) &&
        user.getPassword().equals(this._password)) {
      return true;
    }
    return false;
  }


  /**
   * Returns a hash code consistent with equals.
   */
  public int hashCode() {
    int h = (_userPublicInfo == null) ? 0 : _userPublicInfo.hashCode();
    return 31 * h + ((_password == null) ? 0 : _password.hashCode());
  }


  /**
   * Returns some basic public info about user.
   */
  public SoupUserPublicInfo getPublicInfo() {
    return this._userPublicInfo;
  }



  /**
   * Returns users's password.
   */
  public String getPassword() {
    return this._password;
  }


  /**
   * Updates this objects Hashtable.
   */
  public void updateHashtable() {
    super.updateHashtable();
    put(USER_PUBLIC_INFO_KEY, _userPublicInfo);
    // The password is put into the same table as the public info, so it is kept with whatever the
    // base class stores.
    put(PASSWORD_KEY, _password);
  }


  /**
   * Overridden method from BaseStorableObject.
   */
  public void updateTransients()
      throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
             VersionMismatchXcp {
    super.updateTransients();
    _userPublicInfo = (SoupUserPublicInfo)get(USER_PUBLIC_INFO_KEY);
    // Either field is null when its key is absent from the restored table.
    _password = (String)get(PASSWORD_KEY);
  }


  /**
   * Some basic public user information.
   */
  private transient SoupUserPublicInfo _userPublicInfo;


  /**
   * Users password.
   */
  private transient String _password;


  /**
   * @see SoupUser#_userPublicInfo
   */
  private static final String USER_PUBLIC_INFO_KEY = "user_public_info";


  /**
   * @see SoupUser#_password
   */
  private static final String PASSWORD_KEY = "password";


  /**
   * Number of transient variables, passed to BaseStorableObject.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 2;


  /**
   * Versions serialization id.
   */
  private static final long serialVersionUID = -8305928332867684291L;
}
