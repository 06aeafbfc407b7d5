package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse entered event on a visible cmap entity
 */
public class CMapMouseEnteredEvt extends CMapMouseEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseEnteredEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseEnteredEvt( Module modulePtr )
	{
		// Adds no fields of its own. The inherited _mevt carries the underlying mouse event.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseEnteredEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
