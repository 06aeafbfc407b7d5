/*
 * Resource-link mouse-pressed event that adds no state; its constructors forward to
 * CMapMousePressedEvt, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedResourceLinkEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedResourceLinkEvt()
	{
		super(null);
	}
	
	public CMapMousePressedResourceLinkEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedResourceLinkEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
