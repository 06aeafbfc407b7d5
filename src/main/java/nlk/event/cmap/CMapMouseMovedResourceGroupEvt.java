/*
 * Resource-group mouse-moved event that adds no state; its constructors forward to
 * CMapMouseMovedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseMovedResourceGroupEvt
	extends CMapMouseMovedEvt
{
	public CMapMouseMovedResourceGroupEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedResourceGroupEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedResourceGroupEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
