/*
 * Control-point move event, a stateless subtype of CMapEntityCtrlPtModifiedEvt that inherits
 * _ctrlPt (default -1) and the new _x, _y.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "control point location modified" event.
 */
public class CMapEntityCtrlPtLocationModifiedEvt extends CMapEntityCtrlPtModifiedEvt
{
	/**
	 * Passes a null module upward.
	 */
	public CMapEntityCtrlPtLocationModifiedEvt()
	{
		super( null );
	}

	public CMapEntityCtrlPtLocationModifiedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityCtrlPtLocationModifiedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
