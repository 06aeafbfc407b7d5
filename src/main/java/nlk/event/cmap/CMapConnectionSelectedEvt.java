/*
 * Connection-selection event type that adds no state; each constructor forwards its arguments to
 * CMapEntitySelectedEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "connection was selected" event.
 */
public class CMapConnectionSelectedEvt extends CMapEntitySelectedEvt
{
	/**
	 * Gives the superclass a null module, for senders that have none.
	 */
	public CMapConnectionSelectedEvt()
	{
		super( null );
	}

	public CMapConnectionSelectedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapConnectionSelectedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
