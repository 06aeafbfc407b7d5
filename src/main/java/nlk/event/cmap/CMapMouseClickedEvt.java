package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse clicked event on a visible cmap entity
 */
public class CMapMouseClickedEvt extends CMapMouseEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseClickedEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseClickedEvt( Module modulePtr )
	{
		// Parent type for all click events, below CMapMouseEvt, which holds _mevt.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseClickedEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
