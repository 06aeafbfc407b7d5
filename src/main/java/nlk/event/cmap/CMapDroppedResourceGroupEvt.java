/*
 * Resource-group drop event adding no state to CMapDroppedEntityEvt, whose mouse event and drop
 * target it inherits.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "resource group dropped" event.
 */
public class CMapDroppedResourceGroupEvt extends CMapDroppedEntityEvt
{
	/**
	 * Forwards a null module to the superclass.
	 */
	public CMapDroppedResourceGroupEvt()
	{
		super( null );
	}

	public CMapDroppedResourceGroupEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDroppedResourceGroupEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
