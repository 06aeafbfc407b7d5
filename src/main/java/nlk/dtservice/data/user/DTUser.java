package nlk.dtservice.data.user;

import java.io.Serializable;

/**
 * Represents a User registered for a DocumentTracking service.
 * It is identified by its ID (userId) and its full name (fullName)
 * @see nlk.dtservice.data.user.DTService
 */
public class DTUser implements Serializable {
  public DTUser(String userId, String fullName) {
    _userId   = userId;
    _fullName = fullName;
  }
  
  /**
   * Equal only when both the id and the full name match, so a user is the pair, not the id alone.
   */
  public boolean equals(Object o) {
    boolean equals = false;
    if (o instanceof DTUser) {
      DTUser other = (DTUser)o;
      if (_userId.equals(other._userId) && _fullName.equals(other._fullName)) {
        equals = true;
      }
    }
    return equals;
  }
  public String getFullName() {
    return _fullName;
  }
  public String getUserId() {
    return _userId;
  }
  public String toString() {
    // Built once and cached; _strRep is transient, so it is rebuilt after deserialization.
    if (_strRep == null) {
      _strRep = _fullName + " <" + _userId + ">";
    }
    return _strRep;
  }
  
  protected String _fullName = null;
  protected String _userId   = null;
  protected transient String _strRep = null;
  private static final long serialVersionUID = -2297744148235100556L;
}
