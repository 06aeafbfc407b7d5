/*
 * Mini-bar mouse-pressed event; its constructors forward to CMapMousePressedEvt, and it also
 * carries a command string.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedMiniBarEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedMiniBarEvt()
	{
		super(null);
	}
	
	public CMapMousePressedMiniBarEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedMiniBarEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	/**
	 * Starts null, and no constructor sets it.
	 */
	public  String  _command    =   null;
}
