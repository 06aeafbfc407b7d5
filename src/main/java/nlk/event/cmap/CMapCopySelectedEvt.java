/*
 * Subtype of CMapCopyEntityEvt that adds no state, so every instance is also a CMapCopyEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "copy selected entity or entities" event.
 */
public class CMapCopySelectedEvt extends CMapCopyEntityEvt
{
	/**
	 * Forwards a null module up the chain.
	 */
	public CMapCopySelectedEvt()
	{
		super( null );
	}

	public CMapCopySelectedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapCopySelectedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
