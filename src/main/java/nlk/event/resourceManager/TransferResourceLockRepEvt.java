package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

/**
 * The event used to respond to TransferResourceLockEvt; a null exception means the lock was
 * transferred. The request is available through getOriginatingEvt().
 */
public class TransferResourceLockRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public TransferResourceLockRepEvt()
    {
        // No module; _exception is null, which reads as a successful transfer.
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     */
    public TransferResourceLockRepEvt(Module responseModule)
    {
        // Success carries no data; the lock token is on the originating request.
        super(responseModule);
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception contains information about a transfer failure.
     */
    public TransferResourceLockRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        _exception = exception;
    }

    /** The exception containing error information or null if no error occurred. */
    public ResioXcp _exception = null;
}
