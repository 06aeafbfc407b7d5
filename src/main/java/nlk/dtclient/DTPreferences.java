/*
 * Serializable holder of discussion-thread client preferences: whether to always stay anonymous,
 * and an update time that is stored as given with no range check.
 */
package nlk.dtclient;

import java.io.Serializable;

public class DTPreferences implements Serializable
{
  public static final String DT_PREFERENCES_KEY = "nlk.dtclient.preferences";
  protected boolean _alwaysAnonymous;
  protected int _updateTime;

  public DTPreferences(boolean alwaysAnonymous, int updateTime)

  {
    _alwaysAnonymous = alwaysAnonymous;
    _updateTime = updateTime;
  }



  public boolean isAlwaysAnonymous()
  {
    return _alwaysAnonymous;
  }



  public void setAlwaysAnonymous(boolean anonymous)
  {
    _alwaysAnonymous = anonymous;
  }



  public int getUpdateTime()
  {
    return _updateTime;
  }



  public void setUpdateTime(int updateTime)
  {
    _updateTime = updateTime;
  }

}
