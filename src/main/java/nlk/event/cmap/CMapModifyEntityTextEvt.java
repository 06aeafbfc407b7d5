package nlk.event.cmap;

import core.base.Module;
import java.util.Vector;

/** Notification of a modification to an entity's text
 */
public class CMapModifyEntityTextEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityTextEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityTextEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _localStyles starts null, which means the new
		// text has no local styles.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityTextEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. _text is not set here and stays null until
		// the sender assigns it.
		super( modulePtr, doPrivateReply );
	}

	/** New updated text
	 */
	public String _text;

	/** Local styles of the new text, or null
	 */
	public Vector _localStyles = null;
}
