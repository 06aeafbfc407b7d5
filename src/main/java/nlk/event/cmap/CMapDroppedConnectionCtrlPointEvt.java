package nlk.event.cmap;

import core.base.Module;

/**
 * A "connection control point dropped" event.
 */
public class CMapDroppedConnectionCtrlPointEvt extends CMapDroppedEntityEvt
{
	/**
	 * The no-argument constructor passes a null module, so the event starts with no owning module.
	 */
	public CMapDroppedConnectionCtrlPointEvt()
	{
		super( null );
	}

	public CMapDroppedConnectionCtrlPointEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDroppedConnectionCtrlPointEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}

	/**
	 * Control point this event refers to (-1 by default).
	 */
	public int _ctrlPt = -1;

	/**
	 * The x, y coordinates of the control point.
	 */
	public int _x, _y;
}
