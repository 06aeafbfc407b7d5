package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to a linkingphrase's text
 */
public class CMapModifyLinkingPhraseTextEvt extends CMapModifyEntityTextEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyLinkingPhraseTextEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyLinkingPhraseTextEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type marks the edited entity as a linking phrase, and
		// _text and _localStyles are inherited.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyLinkingPhraseTextEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
