package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse clicked event on a visible cmap entity: connection
 */
public class CMapMouseClickedConnectionEvt extends CMapMouseClickedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseClickedConnectionEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseClickedConnectionEvt( Module modulePtr )
	{
		// Parent type for connection clicks. Its control-point subclass must be tested before this
		// class.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseClickedConnectionEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
