package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

/** Reply to ChangeDirectoryUserPasswordEvt; a null exception means the password was changed. */
public class ChangeDirectoryUserPasswordRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ChangeDirectoryUserPasswordRepEvt()
    {
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     */
    public ChangeDirectoryUserPasswordRepEvt(Module responseModule)
    {
        // Leaves _exception null, which is what marks the password as changed.
        super(responseModule);
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the password was not changed.
     */
    public ChangeDirectoryUserPasswordRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // A null exception here gives the same reply as the success constructor.
        _exception = exception;
    }

    /** The failure, or null if the password was changed. */
    public ResioXcp _exception = null;
}
