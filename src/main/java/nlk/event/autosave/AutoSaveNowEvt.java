/*
 * Event with no data of its own that asks for an immediate auto-save; its three constructors only
 * pass an optional module and reply flag to ModuleEvt.
 */
package nlk.event.autosave;

import core.event.ModuleEvt;

public class AutoSaveNowEvt extends ModuleEvt
{
  public AutoSaveNowEvt()
  {
    super(null);
  }

  public AutoSaveNowEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public AutoSaveNowEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
}
