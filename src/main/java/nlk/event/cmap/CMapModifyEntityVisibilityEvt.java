package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to an entity's visibility
 */
public class CMapModifyEntityVisibilityEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityVisibilityEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityVisibilityEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _visible starts true, so an event whose flag is
		// never set reports the entity as visible.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityVisibilityEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. The sender must set _visible to false to
		// report the entity as hidden.
		super( modulePtr, doPrivateReply );
	}

	/** Visibility: true if the entity is visible, false if the entity is invisible
	 */
	public boolean _visible = true;
}
