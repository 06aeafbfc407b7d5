/*
 * Orphan-resource-group event under CMapModifyEntityEvt; its constructors only forward and pass
 * null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapOrphanResourceGroupEvt
	extends CMapModifyEntityEvt
{
	public CMapOrphanResourceGroupEvt()
	{
		super(null);
	}
	
	public CMapOrphanResourceGroupEvt(Module m)
	{
		super(m);
	}

	public CMapOrphanResourceGroupEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
