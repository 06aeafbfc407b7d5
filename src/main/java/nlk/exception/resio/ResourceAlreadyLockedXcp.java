package nlk.exception.resio;

import nlk.resio.LockInfo;

/**
 * The lock on a resource could not be had because someone else holds it; carries that lock's
 * information so the user can be told who holds it.
 */
public class ResourceAlreadyLockedXcp extends ResioXcp
{
	public ResourceAlreadyLockedXcp(LockInfo lockInfo)
	{
		// A null lock gives empty information rather than the text "null".
		super(RESOURCE_ALREADY_LOCKED, lockInfo == null ? "" : lockInfo.toString());
		_lockInfo = lockInfo;
	}

	public LockInfo getLockInfo()
	{
		return _lockInfo;
	}

	/**
	 * What the user is told (a refused save shows it): the lock error's text (ResioXcpHelper, code
	 * 30), not the LockInfo the information holds.
	 */
	public String getMessage()
	{
		return ResioXcpHelper.getErrorMsg(this);
	}

	private LockInfo _lockInfo;

	static final long serialVersionUID = 1L;
}
