/*
 * Proposition-text-modified event that inherits _prop from CMapPropositionEvt; its constructors
 * only forward and add no state of their own.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapPropositionTextModifiedEvt
	extends CMapPropositionEvt
{
	public CMapPropositionTextModifiedEvt()
	{
		super(null);
	}
	
	public CMapPropositionTextModifiedEvt(Module m)
	{
		super(m);
	}

	public CMapPropositionTextModifiedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
