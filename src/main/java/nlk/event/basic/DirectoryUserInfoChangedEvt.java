/*
 * Event carrying changed directory user details as public fields. Only the email and its changed
 * flag are set by a constructor, so the sender assigns the principal, the principal-changed flag
 * and both cloud server ids afterwards.
 */
package nlk.event.basic;

import core.event.ModuleEvt;

import java.security.Principal;

import nlk.base.ObjectId;

public class DirectoryUserInfoChangedEvt extends ModuleEvt 
{
  public boolean _principalChanged;
  public Principal _principal;
  public ObjectId _newCloudServerId;
  public ObjectId _oldCloudServerId;
  public String _email;
  public boolean _emailChanged; 
  
  public DirectoryUserInfoChangedEvt()
  {
    super(null);
  }
  
  public DirectoryUserInfoChangedEvt(core.base.Module module, String email, boolean emailChanged)
  {
    super(module);
    _email = email;
    _emailChanged = emailChanged;
  }

}
