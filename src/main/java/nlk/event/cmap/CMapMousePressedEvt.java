/*
 * Mouse-pressed event under CMapMouseEvt; the constructors only forward, and the no-argument one
 * passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedEvt
	extends CMapMouseEvt
{
	public CMapMousePressedEvt()
	{
		super(null);
	}
	
	public CMapMousePressedEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
