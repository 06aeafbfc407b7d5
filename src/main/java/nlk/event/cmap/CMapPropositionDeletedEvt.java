/*
 * Proposition-deleted event that inherits the _prop field from CMapPropositionEvt; its
 * constructors only forward and add no state.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapPropositionDeletedEvt
	extends CMapPropositionEvt
{
	public CMapPropositionDeletedEvt()
	{
		super(null);
	}
	
	public CMapPropositionDeletedEvt(Module m)
	{
		super(m);
	}

	public CMapPropositionDeletedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
