package nlk.event.cmap;

import core.base.Module;

/** Notification of a relative modification to x,y locations for the selected entities
 */
public class CMapModifySelectedRelativeLocationEvt extends CMapModifyEntityRelativeLocationEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifySelectedRelativeLocationEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifySelectedRelativeLocationEvt( Module modulePtr )
	{
		// _x and _y hold offsets applied to the selected entities, as in the parent
		// relative-location event.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifySelectedRelativeLocationEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. The type alone separates this event from the
		// single-entity relative move, so it must be checked first.
		super( modulePtr, doPrivateReply );
	}
}
