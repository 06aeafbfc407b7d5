/*
 * Mouse-wheel event under CMapMouseEvt; the constructors only forward, and the no-argument one
 * passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseWheelEvt
	extends CMapMouseEvt
{
	public CMapMouseWheelEvt()
	{
		super(null);
	}
	
	public CMapMouseWheelEvt(Module m)
	{
		super(m);
	}

	public CMapMouseWheelEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
