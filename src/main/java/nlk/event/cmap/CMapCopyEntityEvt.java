/*
 * Copy request event with no fields of its own; its constructors only forward to CMapEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "copy selected entity or entities" event.
 */
public class CMapCopyEntityEvt extends CMapEntityEvt
{
	/**
	 * Hands the superclass a null module.
	 */
	public CMapCopyEntityEvt()
	{
		super( null );
	}

	public CMapCopyEntityEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapCopyEntityEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
