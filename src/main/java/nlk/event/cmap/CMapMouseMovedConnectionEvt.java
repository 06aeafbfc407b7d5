/*
 * Connection-level mouse-moved event; each constructor forwards to CMapMouseMovedEvt, and the
 * no-argument one passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseMovedConnectionEvt
	extends CMapMouseMovedEvt
{
	public CMapMouseMovedConnectionEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedConnectionEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedConnectionEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
