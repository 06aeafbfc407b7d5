package nlk.event.cmap;

import core.base.Module;

import java.awt.event.MouseEvent;

import nlk.base.GraphicalEntity;

/** 
 * An "entity dropped" event, i.e. a dragged entity has been released.
 */
public class CMapDroppedEntityEvt extends CMapEntityEvt
{
	/**
	 * The no-argument constructor passes a null module, so the event starts with no owning module.
	 */
	public CMapDroppedEntityEvt()
	{
		super( null );
	}

	public CMapDroppedEntityEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	/**
	 * The reply flag is passed through unchanged to the parent entity event.
	 */
	public CMapDroppedEntityEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	/**
	 * The original mouse event.
	 */
	public MouseEvent _mevt;

	/**
	 * The GraphicalEntity that represents the drop target (possibly null).
	 */
	public GraphicalEntity _geDropTarget;
}
