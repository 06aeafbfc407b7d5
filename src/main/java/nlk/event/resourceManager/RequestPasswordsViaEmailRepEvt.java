package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.util.Hashtable;

import nlk.exception.resio.ResioXcp;

/** An event for informing the requester of the result returned by a RequestPasswordsViaEmailEvt. */
public class RequestPasswordsViaEmailRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public RequestPasswordsViaEmailRepEvt()
    {
        // No-argument form leaves both the results and the exception null.
        super(null);
    }

    /**
     * Constructs a RequestPasswordsViaEmailRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param h the Hashtable returned from RequestPasswordsViaEmailEvt.
     */
    public RequestPasswordsViaEmailRepEvt(Module responseModule, Hashtable h)
    {
        super(responseModule);

        // Success form sets only the results table; the exception stays null.
        _h = h;
    }

    /**
     * Constructs a RequestPasswordsViaEmailRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param exception may contain information about a failure to retrieve passwords
     */
    public RequestPasswordsViaEmailRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);

        // Failure form sets only the exception; the results table stays null.
        _exception = exception;
    }

    /** A Hashtable of results or null if an exception is raised while getting passwords. */
    public Hashtable _h = null;

    /** Contains information about a failure to retrieve Passwords or null if none occurred. */
    public ResioXcp _exception = null;

}
