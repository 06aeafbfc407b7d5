package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to the control point x,y location for an entity
 */
public class CMapModifyEntityCtrlPtEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityCtrlPtEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityCtrlPtEvt( Module modulePtr )
	{
		// Passes the sending module up the event chain unchanged. The no-argument constructor uses
		// this path with null, so a null sender must be accepted here.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityCtrlPtEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. _ctrlPt, _x and _y are not set here, so the
		// sender must assign them before dispatch.
		super( modulePtr, doPrivateReply );
	}

	/** The control point used to modify the x,y location of the entity
	 */
	public int _ctrlPt;
	/** The new x location of the entity
	 */
	public int _x;
	/** The new y location of the entity
	 */
	public int _y;
}
