package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/**
 * Request to authenticate an account on a server. The reply, AuthenticateUserRepEvt, carries the
 * authenticated Principal or the ResioXcp of the failure. An ACLXcpHelper may be attached under
 * the transient key "acl.xcp.helper" to control prompting on access errors.
 */
public class AuthenticateUserEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AuthenticateUserEvt()
    {
        // No-argument form leaves the ids and credentials null and every flag false.
        super(null);
    }

    /**
     * Constructs an AuthenticateUserEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server to authenticate against.
     * @param account the account to authenticate.
     * @param password the password of the account.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     * @param checkCachedAccounts whether accounts cached by the client may be tried as well.
     * @param checkOnlyMatchingAccounts whether only cached tokens whose credentials match are tried.
     * @param includeAllAttributes whether the returned Principal carries every user attribute.
     */
    public AuthenticateUserEvt(Module module, ObjectId serverId, String account, String password,
                               ProgressReporter progressReporter, boolean checkCachedAccounts,
                               boolean checkOnlyMatchingAccounts, boolean includeAllAttributes)
    {
        // Every argument is stored as given; nothing here checks the ids, account or password.
        super(module);

        _serverId                  = serverId;
        _account                   = account;
        _password                  = password;
        _progressReporter          = progressReporter;
        // _checkOnlyMatchingAccounts only narrows which cached tokens are tried, so it matters
        // only when this flag is true.
        _checkCachedAccounts       = checkCachedAccounts;
        _checkOnlyMatchingAccounts = checkOnlyMatchingAccounts;
        // When false, the returned Principal need not carry every user attribute, so callers
        // reading attributes should ask for all of them.
        _includeAllAttributes      = includeAllAttributes;
    }

    /** The id of the server to authenticate against. */
    public ObjectId _serverId;

    /** The account to authenticate. */
    public String _account;

    /** The password of the account. */
    public String _password;

    /** A local ProgressReporter used for this request. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;

    /** Whether accounts cached by the client may be tried as well. */
    public boolean _checkCachedAccounts;

    /** Whether only cached tokens with matching credentials are sent to the server. */
    public boolean _checkOnlyMatchingAccounts;

    /** Whether the returned Principal carries all user attributes. */
    public boolean _includeAllAttributes;
}
