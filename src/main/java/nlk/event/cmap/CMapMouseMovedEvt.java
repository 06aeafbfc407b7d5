/*
 * Mouse-moved event under CMapMouseEvt; the constructors only forward, and the no-argument one
 * passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseMovedEvt
	extends CMapMouseEvt
{
	public CMapMouseMovedEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
