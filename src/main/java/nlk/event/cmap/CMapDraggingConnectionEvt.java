/*
 * Connection-drag event with no fields of its own; it carries the MouseEvent held by
 * CMapDraggingEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "dragging connection" event.
 */
public class CMapDraggingConnectionEvt extends CMapDraggingEntityEvt
{
	/**
	 * Passes a null module upward.
	 */
	public CMapDraggingConnectionEvt()
	{
		super( null );
	}

	public CMapDraggingConnectionEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDraggingConnectionEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
