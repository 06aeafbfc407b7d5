package nlk.event.cmap;

import core.base.Module;

/** 
 * A "control point modified" event, holding the control point and its new _x and _y coordinates.
 */
public class CMapEntityCtrlPtModifiedEvt extends CMapEntityModifiedEvt
{
	/**
	 * The no-argument constructor passes a null module, so the event starts with no owning module.
	 */
	public CMapEntityCtrlPtModifiedEvt()
	{
		super( null );
	}

	public CMapEntityCtrlPtModifiedEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapEntityCtrlPtModifiedEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	/**
	 * The control point being modified (-1 by default).
	 */
	public int _ctrlPt = -1;

	/**
	 * The new x, y coordinates of the control point.
	 */
	public int _x, _y;
}
