/*
 * Entity-deleted change event that inherits CMapDSChangedEvt's undo list and flags, with
 * _bRequiresPerms starting true.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * An "entity deleted" event.
 */
public class CMapEntityDeletedEvt extends CMapDSChangedEvt
{
	/**
	 * Passes a null module.
	 */
	public CMapEntityDeletedEvt()
	{
		super( null );
	}

	public CMapEntityDeletedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityDeletedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
