/*
 * Module event that asks for a spell check; callers fill the window, the SpellCheckable target and
 * an optional dialog parent after construction.
 */
package nlk.event.spellChecker;

import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;

import java.awt.Window;

import nlk.spellChecker.SpellCheckable;

public class SpellCheckReqEvt extends ModuleEvt
{
	public CoreWnd _cWnd;
	public SpellCheckable _spellCheckable;
	/**
	 * Starts null, so a handler cannot assume a dialog parent was supplied.
	 */
	public Window _dialogParent = null;

	public SpellCheckReqEvt()
	{ super(null); }

	public SpellCheckReqEvt(Module modulePtr)
	{ super(modulePtr); }
}
