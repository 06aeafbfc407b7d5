/*
 * Event asking for edit menus to be added, with the window type held in a public field.
 */
package nlk.event.cmap;

import core.event.ModuleEvt;

public class CMapAddEditMenusEvt extends ModuleEvt
{
  public CMapAddEditMenusEvt()
  {
    super(null);
  }

  public CMapAddEditMenusEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddEditMenusEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
  /**
   * No constructor takes this value, so the sender must assign it after construction; until then
   * it is null.
   */
  public String _wndType;
}
