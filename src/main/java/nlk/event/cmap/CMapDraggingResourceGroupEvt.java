/*
 * Resource-group drag event with no fields of its own; it carries the MouseEvent held by
 * CMapDraggingEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "dragging resource group" event.
 */
public class CMapDraggingResourceGroupEvt extends CMapDraggingEntityEvt
{
	/**
	 * Gives the superclass a null module.
	 */
	public CMapDraggingResourceGroupEvt()
	{
		super( null );
	}

	public CMapDraggingResourceGroupEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDraggingResourceGroupEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
