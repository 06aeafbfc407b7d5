/*
 * Module event that asks for a check on a Spchkable target in a window, both given through public
 * fields.
 */
package nlk.event.spchk;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

import nlk.spchker.Spchkable;

public class SpchkReqEvt extends ModuleEvt
{
	/**
	 * Not set by either constructor, so callers assign it after construction.
	 */
	public CoreWnd _cWnd;
	public Spchkable _spchkable;

	public SpchkReqEvt()
	{ super(null); }

	public SpchkReqEvt(Module modulePtr)
	{ super(modulePtr); }
}
