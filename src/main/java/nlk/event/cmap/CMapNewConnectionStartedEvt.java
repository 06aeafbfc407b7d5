/*
 * New-connection-started event under CMapChangedEvt; its constructors only forward, and pass null
 * when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapNewConnectionStartedEvt
	extends CMapChangedEvt
{
	public CMapNewConnectionStartedEvt()
	{
		super(null);
	}
	
	public CMapNewConnectionStartedEvt(Module m)
	{
		super(m);
	}

	public CMapNewConnectionStartedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
