package nlk.acl;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

import us.quadenia.security.acl.Permission;

/**
 * A permission is a decision that allows access to a resource. The object
 * implementing the permission interface may be either a string, array or
 * collection of strings, or an object of another nature that was issued as
 * a permission grant. All permission objects must satisfy the equality
 * test.
 * 
 */
public class PermissionImpl extends Transformer implements Permission {
    
    public static final String ADMIN_PERMISSION = "admin";
    public static final String READ_PERMISSION = "read";
    public static final String WRITE_PERMISSION = "write";
    public static final String ANNOTATE_PERMISSION = "annotate";
    // The view permission is the same as the read permission
    public static final String VIEW_PERMISSION = READ_PERMISSION;
    
    public static final String MODIFY_DELETE_FOLDER_PERMISSION = "modify_delete_folder";
    public static final String ADD_MODIFY_DELETE_RESOURCES_PERMISSION = "add_modify_delete_resources";
    public static final String ADD_FOLDER_PERMISSION = "add_folder";
    public static final String FORCE_INHERIT_PERMISSION = "force_inherit";
    
    
    /**
     * A new array is built on each call, so callers may change it freely. It omits write and
     * force_inherit, and view is the same string as read.
     */
    public static final String [] possiblePermissions()
    {
        return new String[]
                               {
            ADMIN_PERMISSION,
            READ_PERMISSION,
            
            MODIFY_DELETE_FOLDER_PERMISSION,
            ADD_MODIFY_DELETE_RESOURCES_PERMISSION,
            ADD_FOLDER_PERMISSION,
            ANNOTATE_PERMISSION
                               };
    }
    
    /**
     * Constructs a new Permission instance with the specified permission string
     * 
     * @param permission String description of the permission
     */
    public PermissionImpl(String permission) {
        super(TRANSIENT_VARIABLE_COUNT);
        
        if (permission == null) {
            throw new NullPointerException("permission");
        }
        
        _permission = permission;
    }
    
    /**
     * Copies by name, so it relies on the other Permission's toString returning that name.
     */
    public PermissionImpl(Permission perm) {
        this(perm.toString());
    }
    
    public PermissionImpl(ObjectId id, String permission) {
        super(id, TRANSIENT_VARIABLE_COUNT);
        
        if (permission == null) {
            throw new NullPointerException("permission");
        }
        // The id is checked only after super has already received it.
        if (id == null) {
            throw new NullPointerException("id");
        }
        _permission = permission;
    }
    
    /**
     * Equality compares case-sensitive names against any Permission's toString, so new
     * PermissionImpl("read") equals every Permission whose toString is "read". hashCode uses the
     * same string.
     */
    public boolean equals(Object o) {
        if (o instanceof Permission) {
            return _permission.equals(((Permission)o).toString());        
        } else {
            return false;
        }
    }
    
    public int hashCode() {
        return _permission.hashCode();
    }
    
    public String toString() {
        return _permission;
    }
    
    
    /**
     * A missing entry becomes an empty permission and is marked modified. VersionMismatchXcp is
     * thrown after that, so the object stays usable. A value of the wrong type gives
     * IncompatibleVersionXcp.
     */
    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp,VersionMismatchXcp {
        super.updateTransients();
        boolean versionMismatch = false;
        
        try {
            _permission = (String) get(PERMISSION_ACL_KEY);
            if(_permission == null) {
                _permission = new String();
                setModified();
                versionMismatch = true;
                System.out.println("In permission and had a problem");
            }
        }catch (ClassCastException xcp) {
            throw new IncompatibleVersionXcp();
        }
        
        
        
        if (versionMismatch)
            throw new VersionMismatchXcp();
    }
    
    public void updateHashtable() {
        super.updateHashtable();
        put(PERMISSION_ACL_KEY, _permission);
    }
    
    private transient String _permission;
    
    // Hashtable key used to index the 'Permission' into the _aclHashtable
    private static final String PERMISSION_ACL_KEY = "_permission";
    
    // Default Hashtable size used in this Permission
    private static final int DEFAULT_HASHTABLE_SIZE = 7;
    
    private static final int TRANSIENT_VARIABLE_COUNT = 1;
    static final long serialVersionUID = -630730660366852000L;
    
}
