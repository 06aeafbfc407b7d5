/*
 * Node-added event under CMapBigNodeChildrenModifiedEvt that adds no state; its constructors
 * forward, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapNodeAddedToBigNodeEvt
	extends CMapBigNodeChildrenModifiedEvt
{
	public CMapNodeAddedToBigNodeEvt()
	{
		super(null);
	}
	
	public CMapNodeAddedToBigNodeEvt(Module m)
	{
		super(m);
	}

	public CMapNodeAddedToBigNodeEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
