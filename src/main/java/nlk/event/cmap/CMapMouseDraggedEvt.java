package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse dragged event on a visible cmap entity
 */
public class CMapMouseDraggedEvt extends CMapMouseEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseDraggedEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseDraggedEvt( Module modulePtr )
	{
		// Parent type for all drag events. The underlying MouseEvent is inherited as _mevt.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseDraggedEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
