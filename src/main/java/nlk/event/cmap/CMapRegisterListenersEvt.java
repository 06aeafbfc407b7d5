/*
 * Register-listeners event under CMapEvt that adds no state; its constructors only forward and
 * pass null for no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapRegisterListenersEvt
	extends CMapEvt
{
	public CMapRegisterListenersEvt()
	{
		super(null);
	}
	
	public CMapRegisterListenersEvt(Module m)
	{
		super(m);
	}

	public CMapRegisterListenersEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
