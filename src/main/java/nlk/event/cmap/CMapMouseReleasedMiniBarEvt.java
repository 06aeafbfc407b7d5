/*
 * Mini-bar mouse-released event; its constructors forward to CMapMouseReleasedEvt, and it also
 * carries a command string.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedMiniBarEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedMiniBarEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedMiniBarEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedMiniBarEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	/**
	 * Starts null, and no constructor sets it.
	 */
	public  String  _command    =   null;
}
