/*
 * Entity-deselected notification, a stateless subtype of CMapEntitySelectionEvt whose constructors
 * only forward.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * An "entity deselected" event.
 */
public class CMapEntityDeselectedEvt extends CMapEntitySelectionEvt
{
	/**
	 * Forwards a null module to the superclass.
	 */
	public CMapEntityDeselectedEvt()
	{
		super( null );
	}

	public CMapEntityDeselectedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityDeselectedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
