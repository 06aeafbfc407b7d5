/*
 * Base event under CMapEvt that carries one Proposition in the public _prop field, which no
 * constructor sets.
 */
package nlk.event.cmap;

import core.base.Module;

import nlk.base.Proposition;

public class CMapPropositionEvt
	extends CMapEvt
{
	public CMapPropositionEvt()
	{
		super(null);
	}
	
	public CMapPropositionEvt(Module m)
	{
		super(m);
	}

	public CMapPropositionEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	public	Proposition _prop;
}
