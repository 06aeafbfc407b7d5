package nlk.event.basic;

import core.event.ModuleEvt;

/**
 * Posted when the user's business card (name, organization, email, account, password) stored in
 * the settings was changed; listeners read the new values from the settings.
 */
public class UserInfoChangedEvt extends ModuleEvt
{
  /**
   * Used when no sending module is given; the module stays null.
   */
  public UserInfoChangedEvt()
  {
    super(null);
  }

  public UserInfoChangedEvt(core.base.Module module)
  {
    super(module);
  }
}
