/*
 * Connection mouse-pressed event that adds no state; its constructors forward to
 * CMapMousePressedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedConnectionEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedConnectionEvt()
	{
		super(null);
	}
	
	public CMapMousePressedConnectionEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedConnectionEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
