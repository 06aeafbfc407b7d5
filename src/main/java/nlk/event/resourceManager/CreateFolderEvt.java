/*
 * Carries a request to create a folder named _folderName inside folder _folderId on server
 * _serverId, with its description, keywords, creator, owner, ACL info, credentials and progress
 * reporter held in public fields. The three argument-taking constructors chain from shortest to
 * longest, and only the longest assigns fields. The shortest supplies an empty keyword Vector and
 * isKnowledgeModel false. The next one adds logicalCopyOrMove 0 and a null source reference and
 * path. _isLocal and _createInRoot have no parameter, so they start false and change only when a
 * caller writes the fields directly.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceReference;

public class CreateFolderEvt extends ModuleEvt
{
    /**
     * Leaves the source module null and every field at its Java default: references null, booleans
     * false and _logicalCopyOrMove 0.
     */
    public CreateFolderEvt()
    {
        super( null );
    }

    public CreateFolderEvt( Module src,
                            ObjectId serverId,
                            ObjectId folderId,
                            String folderName,
                            String projectDescription,
                            Vector keywords,
                            String creator,
                            String owner,
                            ProjectAclInfo projectAclInfo,
                            String account,
                            String password,
                            ProgressReporter progReporter,
                            boolean isKnowledgeModel )
    {
        // Passes 0 for logicalCopyOrMove, which equals neither LOGICAL_MOVE nor LOGICAL_COPY. It
        // also passes a null source folder reference and path, so the event does not describe a
        // paste.
        this( src, serverId, folderId, folderName, projectDescription, keywords,
              creator, owner, projectAclInfo, account, password, progReporter,
              isKnowledgeModel, 0, null, null );
    }

    public CreateFolderEvt( Module src,
                            ObjectId serverId,
                            ObjectId folderId,
                            String folderName,
                            String projectDescription,
                            String creator,
                            String owner,
                            ProjectAclInfo projectAclInfo,
                            String account,
                            String password,
                            ProgressReporter progReporter )
    {
        // Keywords become a fresh empty Vector rather than null, so _keywords is non-null on this
        // path. isKnowledgeModel is fixed to false.
        this( src, serverId, folderId, folderName, projectDescription, new Vector(), creator,
              owner, projectAclInfo, account, password, progReporter, false );
    }

    public CreateFolderEvt( Module src,
                            ObjectId serverId,
                            ObjectId folderId,
                            String folderName,
                            String projectDescription,
                            Vector keywords,
                            String creator,
                            String owner,
                            ProjectAclInfo projectAclInfo,
                            String account,
                            String password,
                            ProgressReporter progReporter,
                            boolean isKnowledgeModel,
                            int logicalCopyOrMove,
                            ResourceReference srcFolderRef,
                            String srcPath )
    {
        // All other work is assignment. Arguments are stored as given, with no null checks, and
        // the caller's keyword Vector is kept by reference.
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _folderName = folderName;
        _projectDescription = projectDescription;
        _keywords = keywords;
        _creator = creator;
        _owner = owner;
        _account = account;
        _password = password;
        _progressReporter = progReporter;
        _isKnowledgeModel = isKnowledgeModel;
        // Neither flag is a constructor argument. Every constructor sets both to false.
        _isLocal = false;
        _createInRoot = false;
        _projectAclInfo = projectAclInfo;
        _logicalCopyOrMove = logicalCopyOrMove;
        _srcFolderRef = srcFolderRef;
        _srcPath = srcPath;
    }

    /**
     * Values for _logicalCopyOrMove. The shorter constructors leave it at 0, which matches neither
     * constant.
     */
    public static final int LOGICAL_MOVE = 1;
    public static final int LOGICAL_COPY = 2;

    public ObjectId _serverId;
    public ObjectId _folderId;
    public String _folderName;
    public String _projectDescription;
    public String _creator;
    public String _owner;
    public boolean _isLocal;
    public boolean _createInRoot;
    /** Running in KM vs regular cmap mode? */
    public boolean _isKnowledgeModel;
    /** KM keywords */
    public Vector _keywords;
    /** ACL information for the new folder */
    public ProjectAclInfo _projectAclInfo;
    /**
     * Account and password are passed through unchanged with the request.
     */
    public String _account;
    public String _password;

    //..Fields for "paste" of folder
    public int _logicalCopyOrMove;
    public ResourceReference _srcFolderRef;
    public ProgressReporter _progressReporter;
    public String _srcPath;
}
