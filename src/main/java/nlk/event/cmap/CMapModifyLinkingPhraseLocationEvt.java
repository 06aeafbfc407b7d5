package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to the x,y location for a linkingphrase
 */
public class CMapModifyLinkingPhraseLocationEvt extends CMapModifyEntityLocationEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyLinkingPhraseLocationEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyLinkingPhraseLocationEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type marks the moved entity as a linking phrase, and _x
		// and _y are inherited as an absolute location.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyLinkingPhraseLocationEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. The coordinates must be assigned by the
		// sender.
		super( modulePtr, doPrivateReply );
	}
}
