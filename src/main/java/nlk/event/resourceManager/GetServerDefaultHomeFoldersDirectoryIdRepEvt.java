/*
 * Reply with the ObjectId of the server's default home folders directory, or the ResioXcp if it
 * could not be obtained.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

public class GetServerDefaultHomeFoldersDirectoryIdRepEvt
    extends ModuleEvt
{
    /**
     * Has no initializer, but as an object field it is still null until the success constructor
     * sets it.
     */
    public ObjectId _homeFoldersDirectoryId;

    public ResioXcp _exception = null;

    public GetServerDefaultHomeFoldersDirectoryIdRepEvt()
    {
        super(null);
    }

    public GetServerDefaultHomeFoldersDirectoryIdRepEvt(Module module, ObjectId homeFoldersDirectoryId)
    {
        super(module);
        _homeFoldersDirectoryId = homeFoldersDirectoryId;
    }

    public GetServerDefaultHomeFoldersDirectoryIdRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        _exception = exception;
    }
}
