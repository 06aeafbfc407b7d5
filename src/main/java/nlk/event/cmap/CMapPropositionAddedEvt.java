/*
 * Proposition-added event that inherits the _prop field from CMapPropositionEvt; its constructors
 * only forward and add no state.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapPropositionAddedEvt
	extends CMapPropositionEvt
{
	public CMapPropositionAddedEvt()
	{
		super(null);
	}
	
	public CMapPropositionAddedEvt(Module m)
	{
		super(m);
	}

	public CMapPropositionAddedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
