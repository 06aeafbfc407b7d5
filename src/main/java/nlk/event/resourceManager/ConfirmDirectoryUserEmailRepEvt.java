package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

/** Reply to ConfirmDirectoryUserEmailEvt; a null exception means the confirmation was sent. */
public class ConfirmDirectoryUserEmailRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ConfirmDirectoryUserEmailRepEvt()
    {
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     */
    public ConfirmDirectoryUserEmailRepEvt(Module responseModule)
    {
        // Leaves _exception null, which is what marks the confirmation as sent.
        super(responseModule);
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the request failed.
     */
    public ConfirmDirectoryUserEmailRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // A null exception here gives the same reply as the success constructor.
        _exception = exception;
    }

    /** The failure, or null on success. */
    public ResioXcp _exception = null;
}
