/*
 * Drag-selection event that adds a point, held in _x and _y, on top of CMapEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "drag select within the CMap" event.
 */
public class CMapDragSelectEvt extends CMapEvt
{
	public CMapDragSelectEvt()
	{
		super( null );
	}

	public CMapDragSelectEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDragSelectEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	/**
	 * Both stay 0 unless the sender sets them after construction.
	 */
	public int _x, _y;
}
