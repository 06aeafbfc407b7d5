/*
 * Connection-drop event that adds nothing to CMapDroppedEntityEvt, so it carries that class's
 * mouse event and drop target.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "connection dropped" event.
 */
public class CMapDroppedConnectionEvt extends CMapDroppedEntityEvt
{
	/**
	 * Passes a null module.
	 */
	public CMapDroppedConnectionEvt()
	{
		super( null );
	}

	public CMapDroppedConnectionEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDroppedConnectionEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
