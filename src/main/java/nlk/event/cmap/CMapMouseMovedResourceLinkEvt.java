/*
 * Resource-link mouse-moved event that adds no state; its constructors forward to
 * CMapMouseMovedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseMovedResourceLinkEvt
	extends CMapMouseMovedEvt
{
	public CMapMouseMovedResourceLinkEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedResourceLinkEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedResourceLinkEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
