package nlk.event.cmap;

import core.base.Module;

/** Event that is the parent class for all events that modify a single entity
 */
public class CMapModifyEntityEvt extends CMapEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityEvt( Module modulePtr )
	{
		// Every single-entity modify event builds its parent through this constructor, so any
		// change here affects all of them.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up to CMapEntityEvt unchanged.
		super( modulePtr, doPrivateReply );
	}
}
