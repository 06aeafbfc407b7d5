package nlk.event.cmap;

import core.base.Module;

/** Notification of a modification to a single entity's editlock status
 */
public class CMapModifyEntityEditLockEvt extends CMapModifyEntityEvt
{
	/** Constructor with no parameters
	 * Calls super(null).
	 */
	public CMapModifyEntityEditLockEvt() { super(null); }

	/** Constructor sending a broadcast or all modules
	* @param modulePtr - Pointer to module sending this message
	*/
	public CMapModifyEntityEditLockEvt( Module modulePtr )
	{
		// Passes the sending module up unchanged. _locked starts false, so an event sent without
		// setting it reports the entity as unlocked.
		super( modulePtr );
	}

	/** Constructor sending a targeted message to one or all modules
	* @param modulePtr - Pointer to module sending this message
	* @param doPrivateReply - If true, the reply to this event is private
	*/
	public CMapModifyEntityEditLockEvt( Module modulePtr, boolean doPrivateReply )
	{
		// Passes the private-reply flag up unchanged. The sender must set _locked before dispatch.
		super( modulePtr, doPrivateReply );
	}

	/** The editlock status: true if the entity is locked for editing, false if the entity is unlocked
	 */
	public boolean _locked;
}
