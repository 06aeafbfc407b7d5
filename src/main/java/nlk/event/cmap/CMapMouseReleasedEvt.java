/*
 * Mouse-released event under CMapMouseEvt; the constructors only forward, and the no-argument one
 * passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedEvt
	extends CMapMouseEvt
{
	public CMapMouseReleasedEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
