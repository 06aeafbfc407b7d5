package nlk.event.resourceManager;

import core.base.Module;
import core.util.ProgressReporter;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;

/**
 * Request to create the home folder of a credential in the server's default home folders
 * directory. It is a CreateFolderEvt carrying the folder's name, description and ACL, plus the
 * credential and whether an existing home folder may be replaced. The reply is a
 * CreateDefaultUserHomeFolderRepEvt, not a CreateFolderRepEvt.
 */
public class CreateDefaultUserHomeFolderEvt extends CreateFolderEvt
{
    /** Dummy constructor. */
    public CreateDefaultUserHomeFolderEvt()
    {
        // No-argument form leaves every field at its Java default.
        super();
    }

    /**
     * Constructs a CreateDefaultUserHomeFolderEvt.
     * @param src the <code>Module</code> sending this request.
     * @param serverId the id of the server.
     * @param folderId the id of the folder the new home folder is created in.
     * @param folderName the name of the new home folder.
     * @param projectDescription the description of the new home folder.
     * @param creator the creator of the new home folder.
     * @param owner the owner of the new home folder.
     * @param projectAclInfo the ACL of the new folder, or null for the server's default one.
     * @param credential the credential whose home folder is created.
     * @param overrideExisting whether an existing home folder of the credential may be replaced.
     * @param account the account used for the request.
     * @param password the password used for the request.
     * @param progReporter a ProgressReporter linked to this request, or null.
     */
    public CreateDefaultUserHomeFolderEvt(Module src, ObjectId serverId, ObjectId folderId, String folderName,
                                          String projectDescription, String creator, String owner,
                                          ProjectAclInfo projectAclInfo, String credential,
                                          boolean overrideExisting, String account, String password,
                                          ProgressReporter progReporter)
    {
        // A plain folder: empty keywords, not a knowledge model, not a copy or move.
        super(src, serverId, folderId, folderName, projectDescription, new Vector(), creator, owner,
              projectAclInfo, account, password, progReporter, false);

        // The parent gets a new empty keyword Vector on every construction, so no two events share
        // a keyword list. _sentByHandleCreateDefaultUserHomeFolderEvt stays false here; a
        // requester must not set it, since the plain create-folder handler would then stop
        // skipping the event and create the folder as well.
        _credential       = credential;
        // False keeps any existing home folder of the credential, and true allows it to be
        // replaced.
        _overrideExisting = overrideExisting;
    }

    /** The credential whose home folder is created. */
    public String _credential;

    /** Whether an existing home folder of the credential may be replaced. */
    public boolean _overrideExisting;

    /**
     * Set by the resource manager's home folder handler just before it runs the shared folder
     * creation code, and cleared there. The same event also reaches the plain create-folder
     * handler, which skips it while this is false, so the folder is created only once.
     */
    public boolean _sentByHandleCreateDefaultUserHomeFolderEvt = false;
}
