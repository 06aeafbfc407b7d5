package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse dragged event on a visible cmap entity: connection
 */
public class CMapMouseDraggedConnectionEvt extends CMapMouseDraggedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseDraggedConnectionEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseDraggedConnectionEvt( Module modulePtr )
	{
		// Parent type for connection drags. Its control-point subclass must be tested first.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseDraggedConnectionEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
