package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse clicked event on a visible cmap entity connection control point
 */
public class CMapMouseClickedConnectionCtrlPtEvt extends CMapMouseClickedConnectionEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseClickedConnectionCtrlPtEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseClickedConnectionCtrlPtEvt( Module modulePtr )
	{
		// _ctrlPt starts at -1, meaning not on a control point, so a sender that never sets it
		// reports a click that missed every control point.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseClickedConnectionCtrlPtEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. This _ctrlPt field is separate from the one
		// in the modify events.
		super( modulePtr, doPrivateReply );
	}

	/** Index to second, etc control point: 0 = 1st control pt, -1 = not on a CTRLPT
	 */
	public int _ctrlPt = -1;
}
