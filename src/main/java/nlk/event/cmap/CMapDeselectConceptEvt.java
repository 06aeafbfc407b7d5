/*
 * Concept-deselect request that adds no state to CMapDeselectEntityEvt; its constructors only
 * delegate.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "deselect concept" event.
 */
public class CMapDeselectConceptEvt extends CMapDeselectEntityEvt
{
	/**
	 * Forwards a null module upward.
	 */
	public CMapDeselectConceptEvt()
	{
		super( null );
	}

	public CMapDeselectConceptEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectConceptEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
