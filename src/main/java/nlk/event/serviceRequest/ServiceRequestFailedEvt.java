package nlk.event.serviceRequest;

import core.base.Module;
import core.event.ModuleEvt;

/**
 * Reports a failed service request. The cause is attached afterwards with setThrowable and may
 * stay null.
 */
public class ServiceRequestFailedEvt  extends ModuleEvt {

    private Throwable _throwable;

    /**
    Default Constructor
     */
    public ServiceRequestFailedEvt() {
	super(null);
    }

    /**
    Constructor which specifies owner Module.
     */
    public ServiceRequestFailedEvt(Module ownerModule) {
	super(ownerModule);
    }

    /**
    Attach throwable that caused the failure.
     */
    public void setThrowable(Throwable t) {
	_throwable = t;
    }

} /* ServiceRequestFailedEvt */
