package nlk.event.cmap;

import core.base.Module;

/*
This is a Connection to remove a single intermediate control point from. 
*/
public class CMapRemoveConnectionCtrlPtEvt
	extends CMapRemoveEntityCtrlPtEvt
{
	/**
	 * Inherits any control-point data from CMapModifyEntityCtrlPtEvt and adds none.
	 */
	public CMapRemoveConnectionCtrlPtEvt()
	{
		super(null);
	}
	
	public CMapRemoveConnectionCtrlPtEvt(Module m)
	{
		super(m);
	}

	public CMapRemoveConnectionCtrlPtEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
