/*
 * Holds one user's stored record (id and full name as a DTUser, a crypted password, an e-mail
 * address and a notification code) and converts it to and from one colon-separated line. The first
 * constructor crypts the authenticator's plain password with a fresh random two-character salt.
 * The string constructor parses a line of the form userId:password:fullName:notification:email.
 * toString builds and caches that line, setEMailNotification clears the cache, and equals checks a
 * DTUserAuthenticator's credentials by re-crypting the given password.
 */
package nlk.dtservice.data.user;

import nlk.dtservice.utils.Utils;
import nlk.dtservice.utils.jcrypt;

/**
 * Represents the info of a DTUser.
 * It considers:
 * <ul>
 *   <li> a DTUser object, containing the ID and the full name of the user,
 *   <li> an e-mail address, and
 *   <li> the user's password crypted, if the user wants to receive 
 *   notifications of the modification of Documents in the DocumentTracking 
 *   service.
 *   <li> A notification flag:
 *   <ul>
 *     <li> 0: Never send notifications
 *     <li> 1: Send per-message notifications
 *     <li> 2: Send daily digest
 *     <li> 3: Default notification
 *   </ul>
 * </ul>
 * @see nlk.dtservice.data.user.DTUser
 */
public class DTUserInfo {
  public DTUserInfo(DTUserAuthenticator user, 
                    int notification) 
  {
    _user = new DTUser(user.getUserId(), user.getFullName());
    _password = cryptPassword(user.getPassword());
    _email = user.getEmail();
    _notification = notification;
  }
  /**
   * Parses left to right with end as the cursor. In the id, full-name and e-mail fields a
   * backslash makes the next character literal, so an escaped colon stays in the field. A
   * backslash as the last character throws IllegalArgumentException.
   */
  public DTUserInfo(String strRep) {
    _strRep = strRep;
    char[] arrayRep = strRep.toCharArray();
    int length = arrayRep.length;
    int start = 0, end = 0;
    StringBuffer buf = new StringBuffer();
    while (end < length && arrayRep[end] != ':') {
      if (arrayRep[end] == '\\' && ++end >= length) {
        throw new IllegalArgumentException();
      }
      buf.append(arrayRep[end++]);
    }
    String userId = buf.toString();
    
    // Skips the colon after the id and takes exactly PASSWORD_LENGTH characters. end must still be
    // inside the array so the separator can be checked: in a 20-character line with a 3-character
    // id, the password spans indices 4 to 16 and index 17 must be a colon.
    end++; start = end; end += PASSWORD_LENGTH;
    if (end >= length) throw new IllegalArgumentException();
    _password = new String(arrayRep, start, end - start);
    if (arrayRep[end] != ':') throw new IllegalArgumentException();
    end++; start = end;
    if (end >= length) throw new IllegalArgumentException();
    
    buf.delete(0, buf.length());
    while (end < length && arrayRep[end] != ':') {
      if (arrayRep[end] == '\\' && ++end >= length) {
        throw new IllegalArgumentException();
      }
      buf.append(arrayRep[end++]);
    }
    String fullName = buf.toString();
    _user = new DTUser(userId, fullName);
    
    end++; start = end;
    if (end >= length) throw new IllegalArgumentException();
    while (end < length && arrayRep[end] != ':') end++;
    // A numeric field is taken as is. Otherwise the text is read as a boolean: "true" in any
    // letter case becomes 2 (daily digest) and anything else becomes 0 (never).
    try {
      _notification = Integer.parseInt(new String(arrayRep, start, end - start));
    } catch (NumberFormatException xcp) {
      boolean wantsNotification = Boolean.valueOf(
              new String(arrayRep, start, end - start)).booleanValue();
      if (wantsNotification) {
        _notification = 2;
      } else {
        _notification = 0;
      }
    }
    
    end++; start = end;
    // Uses > rather than >=, so a line ending just after the notification's colon yields an empty
    // e-mail, while a line with no colon after the notification throws.
    if (end > length) throw new IllegalArgumentException();
    
    buf.delete(0, buf.length());
    while (end < length && arrayRep[end] != ':') {
      if (arrayRep[end] == '\\' && ++end >= length) {
        throw new IllegalArgumentException();
      }
      buf.append(arrayRep[end++]);
    }
    _email = buf.toString();
  }
  public String getUserId() {
    return _user.getUserId();
  }
  public int getEMailNotification() {
    return _notification;
  }
  public String getFullName() {
    return _user.getFullName();
  }
  public DTUser getDTUser() {
    return _user;
  }
  public String getEmail() {
    return _email;
  }
  public String getPassword() {
    return _password;
  }
  private final boolean isPasswordOk(String password) {
    boolean ok = false;
    // Takes the first two characters of the stored crypted value as the salt, re-crypts the
    // candidate with it and compares the two results.
    String salt = _password.substring(0, 2);
    String cryptedPassword = jcrypt.crypt(salt, password);
    if (_password.equals(cryptedPassword)) {
      ok = true;
    }
    return ok;
  }
  public void setEMailNotification(int notification) {
    _notification = notification;
    _strRep = null;
  }
  /**
   * Returns true only for a DTUserAuthenticator whose e-mail, full name, password and id all
   * match. Any other argument type, including another DTUserInfo, gives false.
   */
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj == null) return false;
    if (obj instanceof DTUserAuthenticator) {
      DTUserAuthenticator user = (DTUserAuthenticator)obj;
      if (_email.equals(user.getEmail())) {
        if (_user.getFullName().equals(user.getFullName())) {
          if (isPasswordOk(user.getPassword())) {
            if (_user.getUserId().equals(user.getUserId())) {
              equal = true;
            }
          }
        }
      }
    }
    return equal;
  }
  /**
   * SALT is one static array shared by all instances, so the static synchronized modifier keeps
   * two threads from overwriting each other's salt before crypt reads it.
   */
  private synchronized static String cryptPassword(String password) {
    SALT[0] = Utils.getRandomChar();
    SALT[1] = Utils.getRandomChar();
    return jcrypt.crypt(new String(SALT), password);
  }
  public synchronized String toString() {
    if (_strRep == null) {
      StringBuffer sb = new StringBuffer();
      sb.append(Utils.escapeString(_user.getUserId()));
      sb.append(COLON);
      sb.append(_password);
      sb.append(COLON);
      sb.append(Utils.escapeString(_user.getFullName()));
      sb.append(COLON);
      sb.append(_notification);
      sb.append(COLON);
      sb.append(Utils.escapeString(_email));
      _strRep = sb.toString();
    }
    if (Utils.DEBUG) System.out.println(_strRep);
    return _strRep;
  }
  
  private static final char COLON = ':';
  private static final char SLASH = '\\';
  private static char[] SALT = new char[2];
  private static final int PASSWORD_LENGTH = 13;
  
  protected DTUser _user         = null;
  protected String _password     = null;
  protected String _email        = null;
  protected int    _notification = 3;
  protected String _strRep       = null;
}
