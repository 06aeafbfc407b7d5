package nlk.event.cmap;

import core.base.Module;
import java.awt.event.MouseEvent;

/** Notification of a mouse event on a visible cmap entity
 */
public class CMapMouseEvt extends CMapEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapMouseEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapMouseEvt( Module modulePtr )
	{
		// _mevt is not set by any constructor and stays null until the sender assigns it.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapMouseEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Every mouse event subclass reaches CMapEntityEvt through this constructor.
		super( modulePtr, doPrivateReply );
	}

	/** The underlying MouseEvent
	 */
	public MouseEvent _mevt;
}
