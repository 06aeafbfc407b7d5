package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to an entity's transparency
 */
public class CMapModifyEntityTransparencyEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityTransparencyEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityTransparencyEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _transparency starts at 1.0f, so an event whose
		// value is never set carries 1.0.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityTransparencyEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. No range check is made on _transparency, so
		// any float the sender stores is passed on as given.
		super( modulePtr, doPrivateReply );
	}

	/** New transparency
	 */
	public float _transparency = 1.0f;
}
