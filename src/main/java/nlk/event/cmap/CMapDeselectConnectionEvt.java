/*
 * Connection-deselect request that adds no state to CMapDeselectEntityEvt; its constructors only
 * delegate.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "deselect connection" event.
 */
public class CMapDeselectConnectionEvt extends CMapDeselectEntityEvt
{
	/**
	 * Forwards a null module upward.
	 */
	public CMapDeselectConnectionEvt()
	{
		super( null );
	}

	public CMapDeselectConnectionEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectConnectionEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
