package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.AccountManagerInfo;
import nlk.base.ObjectId;

/** An event used to request passwords for all resources in a resource manager. */
public class RequestPasswordsViaEmailEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public RequestPasswordsViaEmailEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a RequestPasswordsViaEmailEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param serverId the id of the server containing the resource manager being operated on.
     * @param folderId the id of the folder contain the resource.
     * @param account the credential used for validation. Both EXECUTE and REQUEST_PASSWORD are required. If REQUEST_PASSWORD is not allowed, credential and password are sent in the clear.
     * @param password the password used for validation.
     * @param acctMgrInfo the <code>AccountManagerInfo</code> to use during the request.
     * @param progressReporter a ProgressReporter linked to this request. Required when called remotely; can be null when
     * called locally.
    */
    public RequestPasswordsViaEmailEvt(Module requestingModule, ObjectId serverId, ObjectId folderId,
                                       AccountManagerInfo acctMgrInfo, String account, String password, ProgressReporter progressReporter)
    {
        // Parameter order differs from the javadoc: account manager info comes before account and
        // password, so callers must follow the signature.
        super(requestingModule);

        _serverId       = serverId;
        _folderId       = folderId;
        _acctMgrInfo    = acctMgrInfo;
        _account    = account;
        _password       = password;
        _progressReporter = progressReporter;
    }


    /** The id of the server containing the resource manager being operated on. */
    public ObjectId _serverId;

    /** The id of the folder containing the resource. */
    public ObjectId _folderId;

    /** A local ProgressReporter used for this request.  This is null when the event is used remotely. */
    public ProgressReporter  _progressReporter;

    /** The credential used for validation. Both EXECUTE and REQUEST_PASSWORD are required. If REQUEST_PASSWORD is not allowed, credential and password are sent in the clear. */
    public String _account;

    /** The password used for validation. */
    public String _password;

    /** The account manager information. */
    public AccountManagerInfo _acctMgrInfo;

}
