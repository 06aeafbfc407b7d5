/*
 * Background mouse-released event that adds no state; its constructors forward to
 * CMapMouseReleasedEvt, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedBackgroundEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedBackgroundEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedBackgroundEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedBackgroundEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
