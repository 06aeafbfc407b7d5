package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse clicked event on a visible cmap entity: background
 */
public class CMapMouseClickedBackgroundEvt extends CMapMouseClickedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseClickedBackgroundEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseClickedBackgroundEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type alone marks a click on the background.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseClickedBackgroundEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
