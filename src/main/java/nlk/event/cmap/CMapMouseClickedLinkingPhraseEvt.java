package nlk.event.cmap;

import core.base.Module;

/** Notification of a mouse clicked event on a visible cmap entity: linkingphrase
 */
public class CMapMouseClickedLinkingPhraseEvt extends CMapMouseClickedEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseClickedLinkingPhraseEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseClickedLinkingPhraseEvt( Module modulePtr )
	{
		// Adds no fields of its own. The type alone marks a click on a linking phrase.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseClickedLinkingPhraseEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged.
		super( modulePtr, doPrivateReply );
	}
}
