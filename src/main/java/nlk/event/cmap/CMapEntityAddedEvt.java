/*
 * Entity-added change event that inherits CMapDSChangedEvt's undo list and flags, with
 * _bRequiresPerms starting true.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * An "entity added" event.
 */
public class CMapEntityAddedEvt extends CMapDSChangedEvt
{
	/**
	 * Passes a null module.
	 */
	public CMapEntityAddedEvt()
	{
		super( null );
	}

	public CMapEntityAddedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityAddedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
