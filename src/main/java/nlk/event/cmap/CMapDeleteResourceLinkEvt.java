/*
 * Resource-link variant of CMapDeleteEntityEvt; it adds no state and every constructor delegates
 * upward.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "delete resource link" event.
 */
public class CMapDeleteResourceLinkEvt extends CMapDeleteEntityEvt
{
	/**
	 * Passes a null module along.
	 */
	public CMapDeleteResourceLinkEvt()
	{
		super( null );
	}

	public CMapDeleteResourceLinkEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeleteResourceLinkEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
