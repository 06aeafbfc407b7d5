/*
 * Delete request event carrying nothing beyond what CMapEntityEvt holds; the constructors just
 * delegate upward.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "delete selected entity or entities" event.
 */
public class CMapDeleteEntityEvt extends CMapEntityEvt
{
	/**
	 * Supplies a null module to the superclass.
	 */
	public CMapDeleteEntityEvt()
	{
		super( null );
	}

	public CMapDeleteEntityEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeleteEntityEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
