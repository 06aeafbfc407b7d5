/*
 * Resource-group mouse-pressed event that adds no state; its constructors forward to
 * CMapMousePressedEvt, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedResourceGroupEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedResourceGroupEvt()
	{
		super(null);
	}
	
	public CMapMousePressedResourceGroupEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedResourceGroupEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
