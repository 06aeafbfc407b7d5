package nlk.event.cmap;

import core.base.Module;

/** Notification of a relative modification to x,y locations for an entity
 */
public class CMapModifyEntityRelativeLocationEvt extends CMapModifyEntityLocationEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityRelativeLocationEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityRelativeLocationEvt( Module modulePtr )
	{
		// In this subclass, _x and _y hold a relative change rather than a new location. For
		// example, _x = 5 and _y = -3 shifts the entity 5 right and 3 up from where it is.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityRelativeLocationEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. Receivers must check for this type before
		// CMapModifyEntityLocationEvt, or the offsets would be read as absolute coordinates.
		super( modulePtr, doPrivateReply );
	}
}
