package nlk.indexer;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

/**
 * This class is used to hold the ProjectACL but also the ObjectId of its parent
 * folder, so that the parent ACL can easily be reached when walking up the
 * folder hierarchy.
 * 
 * Encapsulates the ProjectACL/parentId combination.
 * 
 */
public class ProjectACLLink implements Serializable
{
    /**
     * <code>_projectACL</code> - project's ACL.
     */
    private ProjectACL _projectACL;

    /**
     * <code>_parentFolderid</code> - project's parent folder oid.
     */
    private ObjectId _parentFolderId;

    /**
     * Constructor.
     * 
     * @param projectACL ACL of the project.
     * @param parentFolderId ObjectId of parent folder.
     * @exception NullPointerException if the projectACL parameter is null.
     */
    public ProjectACLLink(ProjectACL projectACL, ObjectId parentFolderId)
    {
        // The ACL is required because permission walks call it without a null check; the parent id
        // may be null at the top of the hierarchy.
        if (projectACL == null)
        {
            throw new NullPointerException("projectACL");
        }
        _projectACL = projectACL;
        _parentFolderId = parentFolderId;
    }

    /**
     * Constructor that loads the ACL and parent folder id of the given project.
     * 
     * @param pid ObjectId of the project.
     * @exception NullPointerException if no ACL could be obtained.
     */
    public ProjectACLLink(ObjectId pid)
    {
    	ProjectACL projectACL;
    	ObjectId parentFolderId;
    	try {
    			// A lookup failure leaves the ACL null, so construction fails with
    			// NullPointerException rather than ResioXcp.
    			projectACL = PrivServer.getPrivServer().getProjectACL(pid);
    			parentFolderId = ProjectManager.getParentIdNoXcp(pid);
    		} 
    	catch (ResioXcp xcp) 
    	{
    			System.out.println("Error in ProjectACLLink " + xcp);
    			projectACL = null;
    			parentFolderId = null;
    		}
        if (projectACL == null)
        {
            throw new NullPointerException("projectACL");
        }
        _projectACL = projectACL;
        _parentFolderId = parentFolderId;
    }

    /**
     * Get the project's ACL.
     * 
     * @return project's ACL.
     */
    public ProjectACL getProjectACL()
    {
        return _projectACL;
    }

    /**
     * Get the project's parent folder oid.
     * 
     * @return parent folder ObjectId; Null to indicate project does not have parent folder.
     */
    public ObjectId getParentFolderId()
    {
        return _parentFolderId;
    }
}
