/*
 * Resource-link mouse-released event that adds no state; its constructors forward to
 * CMapMouseReleasedEvt, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedResourceLinkEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedResourceLinkEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedResourceLinkEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedResourceLinkEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
