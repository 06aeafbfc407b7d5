/*
 * Node-removed event under CMapBigNodeChildrenModifiedEvt that adds no state; its constructors
 * forward, with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapNodeRemovedFromBigNodeEvt
	extends CMapBigNodeChildrenModifiedEvt
{
	public CMapNodeRemovedFromBigNodeEvt()
	{
		super(null);
	}
	
	public CMapNodeRemovedFromBigNodeEvt(Module m)
	{
		super(m);
	}

	public CMapNodeRemovedFromBigNodeEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
