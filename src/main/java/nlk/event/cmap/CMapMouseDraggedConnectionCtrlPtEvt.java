package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse dragged event on a visible cmap entity connection control point
 */
public class CMapMouseDraggedConnectionCtrlPtEvt extends CMapMouseDraggedConnectionEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseDraggedConnectionCtrlPtEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseDraggedConnectionCtrlPtEvt( Module modulePtr )
	{
		// _ctrlPt starts at -1, meaning not on a control point. Index 0 is the first control
		// point.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseDraggedConnectionCtrlPtEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}

	/** Index to second, etc control point: 0 = 1st control pt, -1 = not on a CTRLPT
	 */
	public int _ctrlPt = -1;
}
