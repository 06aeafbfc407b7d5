package nlk.event.resourceManager;

import edu.cyverix.exception.GenericXcp;

import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.resio.LockInfo;
import nlk.resio.LockToken;

/**
 * Extends the standard ServiceRequestRepEvt to include the LockToken to use to write,
 * or to include an exception to indicate if an error occurred. Note that the resource itself is not actually
 * created until the LockToken has been used to call BeginWriting. If the EndWriting is never called, then it will never exist.
 */
public class ServiceCreateResourceAndGetLockRepEvt extends ServiceRequestRepEvt
{
    /** Dummy constructor. */
    public ServiceCreateResourceAndGetLockRepEvt()
    {
        // No-argument form leaves the token, the lock info and the exception null.
        super(null);
    }

    /** Constructor to be used when exception has been thrown. */
    public ServiceCreateResourceAndGetLockRepEvt(GenericXcp exception)
    {
        super(null);
        // General failure form leaves both the token and the lock info null.
        _exception = exception;
    }
    /** Constructor to be used when a locking exception has been thrown. */
    public ServiceCreateResourceAndGetLockRepEvt(GenericXcp exception, LockInfo lockInfo)
    {
        super(null);
        _exception = exception;
        // Locking failure form also carries the lock info for the lock that blocked the request.
        _lockInfo  = lockInfo;
    }

    /** Constructor to be used when all is well. */
    public ServiceCreateResourceAndGetLockRepEvt(LockToken lockToken)
    {
        super(null);
        // The resource exists only after writing begins and ends with this token; a token obtained
        // but never used leaves no resource.
        _lockToken = lockToken;
    }

    /** A non-null LockToken if all is well. */
    public LockToken _lockToken;

    /** A non-null LockInfo if a locking exception was thrown. */
    public LockInfo _lockInfo;

}
