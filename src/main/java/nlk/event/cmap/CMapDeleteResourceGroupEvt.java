/*
 * Resource-group variant of CMapDeleteEntityEvt with no extra fields, so it is also a
 * delete-entity event.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "delete resource group" event.
 */
public class CMapDeleteResourceGroupEvt extends CMapDeleteEntityEvt
{
	/**
	 * Forwards a null module through CMapDeleteEntityEvt.
	 */
	public CMapDeleteResourceGroupEvt()
	{
		super( null );
	}

	public CMapDeleteResourceGroupEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeleteResourceGroupEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
