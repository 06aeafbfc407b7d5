/*
 * Deselect request event adding nothing to CMapEntityEvt; the more specific deselect events
 * subclass it.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "deselect entity" event.
 */
public class CMapDeselectEntityEvt extends CMapEntityEvt
{
	/**
	 * Passes a null module.
	 */
	public CMapDeselectEntityEvt()
	{
		super( null );
	}

	public CMapDeselectEntityEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectEntityEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
