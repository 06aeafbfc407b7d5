package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to the control point x,y location for an entity
 */
public class CMapModifyEntityCtrlPtLocationEvt extends CMapModifyEntityCtrlPtEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityCtrlPtLocationEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityCtrlPtLocationEvt( Module modulePtr )
	{
		// Adds no fields of its own. The subclass type alone separates a control-point location
		// change from its parent event, so receivers must test for this class before the parent
		// class.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityCtrlPtLocationEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the sender and the private-reply flag up unchanged. The control point and
		// coordinates are inherited and left at their int default of zero until the sender sets
		// them.
		super( modulePtr, doPrivateReply );
	}
}
