package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse exited event on a visible cmap entity
 */
public class CMapMouseExitedEvt extends CMapMouseEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseExitedEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseExitedEvt( Module modulePtr )
	{
		// Adds no fields of its own. The inherited _mevt carries the underlying mouse event.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseExitedEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
