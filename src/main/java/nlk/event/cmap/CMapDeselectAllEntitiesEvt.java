/*
 * Deselect-all request, a stateless subtype of CMapDeselectEntityEvt whose constructors just
 * forward their arguments.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "deselect all entities" event.
 */
public class CMapDeselectAllEntitiesEvt extends CMapDeselectEntityEvt
{
	/**
	 * Passes a null module to CMapDeselectEntityEvt.
	 */
	public CMapDeselectAllEntitiesEvt()
	{
		super( null );
	}

	public CMapDeselectAllEntitiesEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectAllEntitiesEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
