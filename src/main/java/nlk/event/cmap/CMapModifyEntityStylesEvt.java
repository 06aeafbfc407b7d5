package nlk.event.cmap;

import core.base.Module;
import nlk.base.StyleSheet;

/** Notification of a modification to a single entity's styles
 */
public class CMapModifyEntityStylesEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityStylesEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityStylesEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _bModifyDefault starts true, so the default is
		// updated unless the sender clears the flag.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityStylesEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. _styles is left null until the sender
		// assigns it.
		super( modulePtr, doPrivateReply );
	}

	/** True if the modified style should also be stored as the default
	 */
	public boolean _bModifyDefault = true;

	/** New updated Stylesheet
	 */
	public StyleSheet _styles;
}
