/*
 * Delete event for the current selection, a stateless subtype of CMapDeleteEntityEvt whose
 * constructors only forward.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "delete selected entities" event.
 */
public class CMapDeleteSelectedEntitiesEvt extends CMapDeleteEntityEvt
{
	/**
	 * Passes null as the module.
	 */
	public CMapDeleteSelectedEntitiesEvt()
	{
		super( null );
	}

	public CMapDeleteSelectedEntitiesEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeleteSelectedEntitiesEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
