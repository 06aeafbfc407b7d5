/*
 * Control-point-added event that adds nothing to CMapEntityCtrlPtModifiedEvt, so it inherits
 * _ctrlPt (default -1) and _x, _y.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "control point added" event.
 */
public class CMapEntityCtrlPtAddedEvt extends CMapEntityCtrlPtModifiedEvt
{
	/**
	 * Passes a null module upward.
	 */
	public CMapEntityCtrlPtAddedEvt()
	{
		super( null );
	}

	public CMapEntityCtrlPtAddedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityCtrlPtAddedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
