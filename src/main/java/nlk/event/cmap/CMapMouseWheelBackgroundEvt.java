/*
 * Background mouse-wheel event that adds no state; its constructors forward to CMapMouseWheelEvt,
 * with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseWheelBackgroundEvt
	extends CMapMouseWheelEvt
{
	public CMapMouseWheelBackgroundEvt()
	{
		super(null);
	}
	
	public CMapMouseWheelBackgroundEvt(Module m)
	{
		super(m);
	}

	public CMapMouseWheelBackgroundEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
