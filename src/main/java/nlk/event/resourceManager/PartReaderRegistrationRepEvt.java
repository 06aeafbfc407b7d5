package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

/** An event fired as result of a failed attempt to register a <code>PartReader</code> with the <code>ResourceManager</code>. */
public class PartReaderRegistrationRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public PartReaderRegistrationRepEvt()
    {
        // No-argument form leaves the exception null.
        super(null);
    }

    /** Constructs a <code>PartReaderRegistrationRepEvt</code>. */
    public PartReaderRegistrationRepEvt(Module module)
    { super(module); }

    /**
     * Constructs a <code>PartReaderRegistrationRepEvt</code>.
     * @param exception the exception thrown as a result of failure to register.
     */
    public PartReaderRegistrationRepEvt(Module module, ResioXcp exception)
    {
        // Base class records the module; only the failure is carried here, since this reply marks
        // a failed registration.
        super(module);

        _exception = exception;
    }

    /** The exception thrown as a result of failure to register. */
    public ResioXcp _exception;
}
