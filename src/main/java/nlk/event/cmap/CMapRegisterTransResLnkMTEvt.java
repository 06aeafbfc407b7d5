/*
 * Extends ModuleEvt directly and holds a MIMEType in _mt, which no constructor sets, so it stays
 * null until assigned.
 */
package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.MIMEType;

public class CMapRegisterTransResLnkMTEvt
	extends ModuleEvt
{
	public MIMEType	_mt;
	
	public CMapRegisterTransResLnkMTEvt()
	{
		super(null);
	}
	
	public CMapRegisterTransResLnkMTEvt(Module m)
	{
		super(m);
	}

	public CMapRegisterTransResLnkMTEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
