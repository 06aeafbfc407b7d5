/*
 * Keeps the registered users of one service and three growable arrays of e-mail addresses, one per
 * notification kind. The table maps a user id either to a single DTUserInfo or, once two users
 * share that id with different full names, to a HashMap from full name to DTUserInfo, and each
 * lookup handles both shapes. Alongside it, _userList keeps the DTUsers in insertion order and
 * _emailList keeps addresses per kind, each with its own count. Table changes happen under the
 * table's monitor and array and count changes under _copyLock, and the getters return copies.
 */
package nlk.dtservice.data.user;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents a thread-safe list with interested users of a DTService specific service.
 * It maintains a list with the DTUserInfo objects associated to the users of
 * the specific service. If such specific service also has groups, then this 
 * DTUserlist also contains references to the DTUserInfos objects pointing to 
 * existing users in this service but in other groups.
 * @see nlk.dtservice.data.user.DTUserInfo
 */
public class DTUserList {
  public DTUserList() {
    _dtUserInfoTable = new HashMap();
    _userList = new DTUser[LENGTH];
    _emailList = new String[3][LENGTH];
  }
  public boolean addDTUser(DTUserAuthenticator authenticator, int notification) {
    return addDTUserInfo( new DTUserInfo(authenticator, notification));
  }
  /**
   * Rejects the id "anonymous" in any letter case, as well as a user whose id and full name are
   * both already present, and returns whether the user was stored. A second user with a known id
   * but another full name turns the single entry into a sub-table: id "x" mapped to the info for
   * "Name A" becomes "x" mapped to {"Name A", "Name B"}.
   */
  public boolean addDTUserInfo(DTUserInfo user) {
    boolean added = false;
    synchronized(_dtUserInfoTable) {
      Object obj = null;
      if (!user.getUserId().equalsIgnoreCase("anonymous")) {
        obj = _dtUserInfoTable.get(user.getUserId());
        if (obj == null) {
          _dtUserInfoTable.put(user.getUserId(), user);
          added = true;
        } else if (obj instanceof DTUserInfo) {
          DTUserInfo oldUserInfo = (DTUserInfo)obj;
          if (!oldUserInfo.getFullName().equals(user.getFullName())) {
            HashMap subTable = new HashMap();
            subTable.put(oldUserInfo.getFullName(), oldUserInfo);
            subTable.put(user.getFullName(), user);
            _dtUserInfoTable.remove(oldUserInfo.getUserId());
            _dtUserInfoTable.put(user.getUserId(), subTable);
            added = true;
          } else {
            System.out.println(" and with the same name.");
          }
        } else if (obj instanceof HashMap) {
          System.out.println("There are more users with the same userId");
          HashMap subTable = (HashMap)obj;
          if (!subTable.containsKey(user.getFullName())) {
            System.out.println(", but with different names.");
            subTable.put(user.getFullName(), user);
            added = true;
          } else {
            System.out.println(" and one of them has the same name");
          }
        }
      }
    } // synchronized
    // Only a newly stored user reaches the arrays. _userList doubles when full, so the 17th user
    // grows it from 16 to 32 slots. The address goes to the list for its code: 1 is per message, 2
    // is per day, any other non-zero value is the default list, and 0 is no list.
    if (added) {
      synchronized(_copyLock) {
        if (_nroUsers == _userList.length) {
          DTUser[] newUserList = new DTUser[_nroUsers << 1 ];
          System.arraycopy(_userList, 0, newUserList, 0, _nroUsers);
          _userList = newUserList;
        }
        _userList[_nroUsers] = user.getDTUser();
        _nroUsers++;
        
        if (user.getEMailNotification() != 0 ) {
          switch (user.getEMailNotification()) {
            case 1: // EVERY_MESSAGE
              addEMailToList(PER_MESSAGE_, _nroPerMessageNotificationUsers, user.getEmail());
              _nroPerMessageNotificationUsers++;
              break;
            case 2: // EVERY_DAY
              addEMailToList(PER_DAY_, _nroPerDayNotificationUsers, user.getEmail());
              _nroPerDayNotificationUsers++;
              break;
            default: // default, and Every Week
              addEMailToList(DEFAULT_, _nroDefaultNotificationUsers, user.getEmail());
              _nroDefaultNotificationUsers++;
              break;
          }
        }
      } // synchronized
    }
    return added;
  }
  /**
   * Writes email at position size, first doubling that kind's array when it is full. Callers pass
   * the current count and increment it themselves afterwards.
   */
  private void addEMailToList(int index, int size, String email) {
    synchronized(_copyLock) {
      if (_emailList[index].length == size) {
        String[] emailList = new String[size << 1 ];
        System.arraycopy(_emailList[index], 0, emailList, 0, size);
        _emailList[index] = emailList;
      }
      _emailList[index][size] = email;
    }
  }
  /** Takes email off the list of the given notification kind; 0 means no list. */
  private void removeEMailFromNotificationList(int notification, String email) {
    // Uses the same code-to-list mapping as addDTUserInfo, so any non-zero code other than 1 or 2
    // targets the default list. The matching count is lowered after the call.
    synchronized(_copyLock) {
      if (notification != 0) {
        switch (notification) {
          case 1: // EVERY_MESSAGE
            removeEMailFromList(PER_MESSAGE_, _nroPerMessageNotificationUsers, email);
            _nroPerMessageNotificationUsers--;
            break;
          case 2: // EVERY_DAY
            removeEMailFromList(PER_DAY_, _nroPerDayNotificationUsers, email);
            _nroPerDayNotificationUsers--;
            break;
          default: // default
            removeEMailFromList(DEFAULT_, _nroDefaultNotificationUsers, email);
            _nroDefaultNotificationUsers--;
            break;
        }
      }
    }
  }
  /**
   * Finds the first entry equal to email among the first size entries and shifts the later ones
   * down by one slot. The caller then lowers the count, so the old last slot falls outside the
   * live range.
   */
  private void removeEMailFromList(int index, int size, String email) {
    synchronized(_copyLock) {
      int i = 0;
      boolean found = false;
      String[] emailList = _emailList[index];
      while (!found && i < size) {
        if (emailList[i].equals(email)) {
          found = true;
        } else {
          i++;
        }
      }
      if (found) {
        int j = i + 1;
        emailList[i] = null;
        while (j < size) {
          emailList[i++] = emailList[j++];
        }
      }
    }
  }
  /**
   * A single entry counts only if its full name also matches, and a sub-table is looked up by full
   * name. Returns null when nothing matches.
   */
  private DTUserInfo getDTUserInfo(DTUser user) {
    DTUserInfo userInfo = null;
    Object obj = _dtUserInfoTable.get(user.getUserId());
    if (obj != null) {
      if (obj instanceof DTUserInfo) {
        DTUserInfo info = (DTUserInfo)obj;
        if (info.getFullName().equals(user.getFullName())) {
          userInfo = info;
        }
      } else if (obj instanceof HashMap) {
        HashMap subTable = (HashMap)obj;
        userInfo = (DTUserInfo)subTable.get(user.getFullName());
      }
    }
    return userInfo;
  }
  /**
   * Returns -1 when the user is unknown or the credentials do not match, and otherwise the stored
   * notification code.
   */
  public int getUserEMailNotification(DTUserAuthenticator user) {
    int type = -1;
    DTUserInfo userInfo = getDTUserInfo(user.getDTUser());
    if (userInfo != null && userInfo.equals(user)) {
      type = userInfo.getEMailNotification();
    }
    return type;
  }
  /**
   * The copy is sized to the live count, so callers neither see later changes nor touch the
   * internal array.
   */
  public DTUser[] getUsers() {
    DTUser[] dtUsers = null;
    synchronized(_copyLock) {
      dtUsers = new DTUser[_nroUsers];
      System.arraycopy(_userList, 0, dtUsers, 0, _nroUsers);
    }
    return dtUsers;
  }
  /**
   * Returns null for code 0, and any code other than 1 or 2 reads the default list. The copy is
   * taken under _copyLock so the count and the array agree.
   */
  public String[] getUsersEmail(int notificationType) {
    String[] emails = null;
    int index = 0;
    int size = 0;
    if (notificationType != 0) { // 0 means DO NOT notify.
      synchronized(_copyLock) {
        switch (notificationType) {
          case 1: // EVERY MESSAGE
            index = PER_MESSAGE_;
            size = _nroPerMessageNotificationUsers;
            break;
          case 2: // EVERY DAY
            index = PER_DAY_;
            size = _nroPerDayNotificationUsers;
            break;
          default:
            index = DEFAULT_;
            size = _nroDefaultNotificationUsers;
            break;
        }
        emails = new String[size];
        System.arraycopy(_emailList[index], 0, emails, 0, size);
      }
    }
    return emails;
  }
  /**
   * Throws NullPointerException on a null authenticator. Otherwise it is true only when a stored
   * info matches the id and full name and DTUserInfo.equals accepts the e-mail and password.
   */
  public boolean isUserOk(DTUserAuthenticator user) {
    boolean ok = false;
    if (user == null) throw new NullPointerException("DTUser user");
    DTUserInfo userInfo = getDTUserInfo(user.getDTUser());
    if (userInfo != null) {
      ok = userInfo.equals(user);
    }
    return ok;
  }
  public boolean removeUser(DTUserAuthenticator authenticator, 
                            DTUser user) 
  {
    boolean removed = false;
    DTUserInfo removedInfo = null;
    if (isUserOk(authenticator)) {
      // The user argument is replaced by the authenticator's own DTUser, so the entry removed is
      // the one whose credentials were just checked.
      user = authenticator.getDTUser();
      synchronized(_dtUserInfoTable) {
        Object o = _dtUserInfoTable.get(user.getUserId());
        if (o != null) {
          if (o instanceof DTUserInfo) {
            if (user.equals(((DTUserInfo)o).getDTUser())) {
              if (_dtUserInfoTable.remove(user.getUserId()) != null) {
                removed = true;
                removedInfo = (DTUserInfo)o;
              }
            }
          } else {
            // A sub-table stays in the table even when this removal empties it, and later lookups
            // by that id then find no match.
            HashMap subTable = (HashMap)o;
            o = subTable.get(user.getFullName());
            if (o != null) {
              if (user.equals(((DTUserInfo)o).getDTUser())) {
                if (subTable.remove(user.getFullName()) != null) {
                  removed = true;
                  removedInfo = (DTUserInfo)o;
                }
              }
            }
          }
        }
      }
      // Once the table entry is gone, the first equal DTUser is shifted out of _userList, the
      // freed last slot is nulled, and the address is dropped from the list of the removed info's
      // notification kind.
      if (removed) {
        synchronized(_copyLock) {
          for (int i = 0; i < _nroUsers; i++) {
            if (removedInfo.getDTUser().equals(_userList[i])) {
              System.arraycopy(_userList, i + 1, _userList, i, _nroUsers - i - 1);
              _nroUsers--;
              _userList[_nroUsers] = null;
              break;
            }
          }
          removeEMailFromNotificationList(removedInfo.getEMailNotification(), removedInfo.getEmail());
        }
      }
    }
    return removed;
  }
  /**
   * Moves the address between lists only when the code really changes. Going from 1 to 2 removes
   * it from the per-message list and appends it to the daily list, while going from 3 to 5 removes
   * it and re-adds it at the end of the default list. Returns false for an unknown user, bad
   * credentials or an unchanged code.
   */
  public boolean setEMailNotification(DTUserAuthenticator user, int notification) {
    boolean modified = false;
    if (user == null) throw new NullPointerException("DTUser user");
    DTUserInfo userInfo = getDTUserInfo(user.getDTUser());
    if (userInfo != null && userInfo.equals(user)) {
      synchronized(_copyLock) {
        if (userInfo.getEMailNotification() != notification) {
          int oldNotification = userInfo.getEMailNotification();
          userInfo.setEMailNotification(notification);
          modified = true;
          // The authenticator's e-mail can stand in for the stored one because DTUserInfo.equals
          // above required the two to be equal.
          removeEMailFromNotificationList(oldNotification, user.getEmail());
          if (notification != 0) {
            switch (notification) {
              case 1:
                addEMailToList(PER_MESSAGE_, _nroPerMessageNotificationUsers, user.getEmail());
                _nroPerMessageNotificationUsers++;
                break;
              case 2:
                addEMailToList(PER_DAY_, _nroPerDayNotificationUsers, user.getEmail());
                _nroPerDayNotificationUsers++;
                break;
              default:
                addEMailToList(DEFAULT_, _nroDefaultNotificationUsers, user.getEmail());
                _nroDefaultNotificationUsers++;
                break;
            }
          }
        }
      }
    }
    return modified;
  }
  /**
   * Writes one DTUserInfo line per stored user, from single entries and sub-tables alike, each
   * followed by a newline, in HashMap iteration order.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Iterator iterator = _dtUserInfoTable.values().iterator();
    while (iterator.hasNext()) {
      Object element = iterator.next();
      if (element != null ) {
        if (element instanceof DTUserInfo) {
          sb.append(element.toString());
          sb.append(ENDLN);
        } else if (element instanceof HashMap) {
          HashMap subTable = (HashMap)element;
          Iterator subIterator = subTable.values().iterator();
          while (subIterator.hasNext()) {
            sb.append(subIterator.next().toString());
            sb.append(ENDLN);
          }
        }
      }
    }
    return sb.toString();
  }
  public boolean userExists(DTUser user) {
    boolean exists = false;
    if (getDTUserInfo(user) != null) {
      exists = true;
    }
    return exists;
  }
  /**
   * True while at least one user has code 2.
   */
  public boolean shouldSendDailyDigest() {
    return _nroPerDayNotificationUsers > 0;
  }

  private static final char ENDLN = '\n';
  private static final int LENGTH = 16;
  private static final int PER_MESSAGE_ = 0;
  private static final int PER_DAY_ = 1;
  private static final int DEFAULT_ = 2;

  protected HashMap _dtUserInfoTable   = null;
  protected int     _nroPerMessageNotificationUsers = 0;
  protected int     _nroPerDayNotificationUsers = 0;
  protected int     _nroDefaultNotificationUsers = 0;
  /**
   * A zero-length array used only as the monitor held whenever _userList, _emailList or any of the
   * four counts is written.
   */
  protected Object[] _copyLock          = new Object[0];
  protected DTUser[] _userList          = null;
  protected int      _nroUsers          = 0;
  /**
   * Rows PER_MESSAGE_, PER_DAY_ and DEFAULT_ hold the addresses of each kind. Each row starts at
   * 16 slots and grows on its own.
   */
  protected String[][] _emailList       = null;
}
