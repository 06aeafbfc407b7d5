/*
 * Request event carrying what is needed to fetch a resource's versions: server, folder and
 * resource ids, account credentials and a progress reporter. The full constructor copies all of
 * them into public fields, and the no-argument one leaves them null.
 */
package nlk.event.audit;

import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;


public class GetResourceVersionsEvt extends ModuleEvt {

    public GetResourceVersionsEvt(){
        super(null);
    }

    public GetResourceVersionsEvt(core.base.Module moduleref, ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password, ProgressReporter pr) {
        super(moduleref);
        this._serverId = serverId;
        this._folderId = folderId;
        this._resourceId = resourceId;
        this._account = account;
        this._password = password;
        this._progressReporter = pr;
    }
    
    public ObjectId _serverId, _folderId, _resourceId;
    public String _account, _password;
    public ProgressReporter _progressReporter;
}
