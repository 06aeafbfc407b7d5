/*
 * Resource-group deselect request, a stateless subtype of CMapDeselectEntityEvt whose constructors
 * only forward.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "deselect resource group" event.
 */
public class CMapDeselectResourceGroupEvt extends CMapDeselectEntityEvt
{
	/**
	 * Hands a null module to the superclass.
	 */
	public CMapDeselectResourceGroupEvt()
	{
		super( null );
	}

	public CMapDeselectResourceGroupEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectResourceGroupEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
