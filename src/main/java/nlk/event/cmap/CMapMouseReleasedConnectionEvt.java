/*
 * Connection mouse-released event that adds no state; its constructors forward to
 * CMapMouseReleasedEvt, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedConnectionEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedConnectionEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedConnectionEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedConnectionEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
