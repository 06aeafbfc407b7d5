/*
 * Requests the folder path to resource _resourceId, given folder _folderId and server _serverId,
 * with credentials. The shorter constructor delegates to the longer with includeResourceName
 * false. Unlike most requests here, it carries no progress reporter.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

public class GetFolderPathToResourceEvt
  extends ModuleEvt
{
    public GetFolderPathToResourceEvt()
    {
        super( null );
    }

    public GetFolderPathToResourceEvt( Module src,
                                       ObjectId serverId,
                                       ObjectId folderId,
                                       ObjectId resourceId,
                                       String account,
                                       String password )
     {
         // Defaults _includeResourceName to false, so by the field's own comment the resource's
         // name is left off the path.
         this( src, serverId, folderId, resourceId, account, password, false );
    }

    public GetFolderPathToResourceEvt( Module src,
                                       ObjectId serverId,
                                       ObjectId folderId,
                                       ObjectId resourceId,
                                       String account,
                                       String password,
                                       boolean includeResourceName )
    {
        // All fields are stored as given. The no-arg constructor leaves ids and credentials null
        // and the flag false.
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _resourceId = resourceId;
        _account = account;
        _password = password;
        _includeResourceName = includeResourceName;
    }

    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;
    public String _account;
    public String _password;
    /** If true, include name of resource on folder path. */
    public boolean _includeResourceName;
}
