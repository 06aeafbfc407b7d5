/*
 * Resource-link deselect request, a stateless subtype of CMapDeselectEntityEvt whose constructors
 * only forward.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "deselect resource link" event.
 */
public class CMapDeselectResourceLinkEvt extends CMapDeselectEntityEvt
{
	/**
	 * Hands a null module to the superclass.
	 */
	public CMapDeselectResourceLinkEvt()
	{
		super( null );
	}

	public CMapDeselectResourceLinkEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectResourceLinkEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
