package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse moved event on a visible cmap entity: background
 */
public class CMapMouseMovedBackgroundEvt extends CMapMouseMovedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseMovedBackgroundEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseMovedBackgroundEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type alone marks a move over the background.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseMovedBackgroundEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
