package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse dragged event on a visible cmap entity: concept
 */
public class CMapMouseDraggedConceptEvt extends CMapMouseDraggedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseDraggedConceptEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseDraggedConceptEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type alone marks a drag on a concept.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseDraggedConceptEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
