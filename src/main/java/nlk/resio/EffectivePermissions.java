/*
 * Serializable pair of a project's ACL info and a folder-id Hashtable; the constructor rejects a
 * null for either with a NullPointerException named after that argument.
 */
package nlk.resio;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ProjectAclInfo;

public class EffectivePermissions
    implements Serializable {

    public ProjectAclInfo _projectAclInfo;
    public Hashtable _folderIdMap;

    public EffectivePermissions(ProjectAclInfo projectAclInfo, Hashtable folderIdMap) {

        if(projectAclInfo == null) {

            throw new NullPointerException("projectAclInfo");
        }

        if(folderIdMap == null) {

            throw new NullPointerException("folderIdMap");
        }

        _projectAclInfo = projectAclInfo;

        _folderIdMap = folderIdMap;
    }

}
