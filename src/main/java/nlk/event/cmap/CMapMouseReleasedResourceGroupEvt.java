/*
 * Resource-group mouse-released event that adds no state; its constructors forward to
 * CMapMouseReleasedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedResourceGroupEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedResourceGroupEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedResourceGroupEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedResourceGroupEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
