/*
 * Mini-bar mouse-moved event; its constructors forward to CMapMouseMovedEvt, and it also carries a
 * command string.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseMovedMiniBarEvt
	extends CMapMouseMovedEvt
{
	public CMapMouseMovedMiniBarEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedMiniBarEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedMiniBarEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	/**
	 * Starts null, and no constructor sets it.
	 */
	public  String  _command    =   null;
}
