/*
 * Control-point-removed event that adds nothing to CMapEntityCtrlPtModifiedEvt, so it inherits
 * _ctrlPt (default -1) and _x, _y.
 */
package nlk.event.cmap;

import core.base.Module;

/**
 * A "control point removed" event.
 */
public class CMapEntityCtrlPtRemovedEvt extends CMapEntityCtrlPtModifiedEvt
{
	/**
	 * Passes a null module upward.
	 */
	public CMapEntityCtrlPtRemovedEvt()
	{
		super( null );
	}

	public CMapEntityCtrlPtRemovedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityCtrlPtRemovedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
