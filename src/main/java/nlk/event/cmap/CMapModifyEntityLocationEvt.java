package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to the x,y location for an entity
 */
public class CMapModifyEntityLocationEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityLocationEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityLocationEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _x and _y default to zero, so an unset event
		// reads as a move to the origin.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityLocationEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. Subclasses reuse _x and _y with their own
		// meaning, for example as offsets in the relative-location events.
		super( modulePtr, doPrivateReply );
	}

	/** The new x location of the entity
	 */
	public int _x;
	/** The new y location of the entity
	 */
	public int _y;
}
