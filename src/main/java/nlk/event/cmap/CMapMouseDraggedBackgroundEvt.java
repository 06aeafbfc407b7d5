package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse dragged event on a visible cmap entity: background
 */
public class CMapMouseDraggedBackgroundEvt extends CMapMouseDraggedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseDraggedBackgroundEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseDraggedBackgroundEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type alone marks a drag on the background.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseDraggedBackgroundEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
