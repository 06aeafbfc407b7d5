package nlk.event.cmap;

import core.base.Module;

/**
 * An "entity edit lock modified" event, sent to lock an entity for editing and sent again to unlock it.
 */
public class CMapEntityEditLockModifiedEvt extends CMapEntityModifiedEvt
{
	/**
	 * If true, a lock is requested. If false, the lock should be released.
	 */
	public boolean _locked;
	
	/**
	 * Leaves the lock flag false, so an event sent without setting it asks for the lock to be
	 * released.
	 */
	public CMapEntityEditLockModifiedEvt()
	{
		super( null );
	}

	public CMapEntityEditLockModifiedEvt( Module module )
	{
		super( module );
	}

	/**
	 * The lock flag is set separately; this constructor only passes the module and reply flag on.
	 */
	public CMapEntityEditLockModifiedEvt( Module module, boolean doPrivateReply )
	{
		super( module, doPrivateReply );
	}
}
