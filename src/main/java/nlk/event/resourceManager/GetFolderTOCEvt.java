/*
 * Requests the table of contents of folder _folderId on server _serverId, with credentials, a
 * progress reporter and optional inclusion and exclusion lists. The two constructors differ in how
 * they fill those lists.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Vector;

import nlk.base.ObjectId;

public class GetFolderTOCEvt
  extends ModuleEvt
{
    public GetFolderTOCEvt()
    {
        super( null );
    }

    public GetFolderTOCEvt( Module src,
                            ObjectId serverId,
                            ObjectId folderId,
                            String account,
                            String password,
                            ProgressReporter progressReporter
                            )
    {
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _account = account;
        _password = password;
        _progressReporter = progressReporter;
        // The short constructor sets no inclusion list. Its exclusion list is a new Vector holding
        // the single string "_thumbnail".
        _inclusionList = null;
        _exclusionList = new Vector();
        _exclusionList.addElement( "_thumbnail" );
    }

    public GetFolderTOCEvt( Module src,
                            ObjectId serverId,
                            ObjectId folderId,
                            String account,
                            String password,
                            Vector inclusionList,
                            Vector exclusionList,
                            ProgressReporter progressReporter
                            )
    {
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _account = account;
        _password = password;
        // Both lists are stored as given, so either may be null. The "_thumbnail" entry is not
        // added on this path.
        _inclusionList = inclusionList;
        _exclusionList = exclusionList;
        _progressReporter = progressReporter;
    }

    public ObjectId _serverId;
    public ObjectId _folderId;
    public String _account;
    public String _password;
    /**
     * Raw Vectors whose element types this class does not check. The short constructor places a
     * String in _exclusionList.
     */
    public Vector _inclusionList;
    public Vector _exclusionList;
    public ProgressReporter _progressReporter;
}
