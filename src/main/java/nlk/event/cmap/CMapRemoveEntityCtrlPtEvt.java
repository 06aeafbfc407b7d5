/*
 * Control-point removal event under CMapModifyEntityCtrlPtEvt that adds no state; its constructors
 * forward and pass null for no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapRemoveEntityCtrlPtEvt
	extends CMapModifyEntityCtrlPtEvt
{
	public CMapRemoveEntityCtrlPtEvt()
	{
		super(null);
	}
	
	public CMapRemoveEntityCtrlPtEvt(Module m)
	{
		super(m);
	}

	public CMapRemoveEntityCtrlPtEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
