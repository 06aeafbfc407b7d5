package nlk.event.cmap;

import core.base.Module;

import java.awt.event.MouseEvent;

/** 
 * A "dragging entity" event, i.e. the mouse moves while dragging an entity.
 */
public class CMapDraggingEntityEvt extends CMapEntityEvt
{
	/**
	 * The no-argument constructor passes a null module, so the event starts with no owning module.
	 */
	public CMapDraggingEntityEvt()
	{
		super( null );
	}

	public CMapDraggingEntityEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	/**
	 * The reply flag is passed through unchanged to the parent entity event.
	 */
	public CMapDraggingEntityEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	/**
	 * The MouseEvent that represents this event.
	 */
	public MouseEvent _mevt;
}
