/*
 * Remove-node event under CMapModifyBigNodeChildrenEvt that adds no state; its constructors
 * forward and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapRemoveNodeFromBigNodeEvt
	extends CMapModifyBigNodeChildrenEvt
{
	public CMapRemoveNodeFromBigNodeEvt()
	{
		super(null);
	}
	
	public CMapRemoveNodeFromBigNodeEvt(Module m)
	{
		super(m);
	}

	public CMapRemoveNodeFromBigNodeEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
