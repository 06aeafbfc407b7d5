/*
 * Converts project access-control settings between JSON and ProjectAclInfo objects in both
 * directions, reading and writing the same key strings declared below so that toJSON output can be
 * fed back to fromJSON. Parsing walks acl-entries and turns each user object into either a
 * directory principal or a user-id/password pair. Principals are resolved by distinguished name
 * through ProjectAclInfoXMLHelper.getPrincipalByDN, which shares that class's principal cache.
 * Both directions then recurse into the two nested default ACL levels and handle account manager
 * details.
 */
package nlk.xml.base;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.base.AccountManagerInfo;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectAclInfoJSONHelper {
    public static final String PERMISSIONS = "permissions";
    public static final String USER = "user";
    public static final String ACL_ENTRIES = "acl-entries";
    public static final String SUBFOLDER_ACL_INFO = "subfolder-acl-info";
    public static final String CHILD_FOLDER_ACL_INFO = "child-folder-acl-info";
    public static final String ACCOUNT_MANAGER_INFO = "account-manager-info";
    public static final String USER_ID = "user-id";
    public static final String PASSWORD = "password";
    public static final String USER_DN = "user-dn";
    public static final String INHERIT = "inherit";
    public static final String NAME = "name";
    public static final String EMAIL = "email";

    /**
     * Parses the text and delegates to the JSONObject overload. A ResioXcp from principal lookup
     * passes through unchanged. Any other failure, such as malformed JSON or a missing required
     * key, is printed and rewrapped as an ACL_INFO_ERROR carrying the original message.
     */
    public static ProjectAclInfo fromJSON(String json) throws ResioXcp {
        String funcname = "ProjectAclInfoJSONLHelper::fromJSON: ";

        try {
            JSONObject obj = new JSONObject(json);
            return fromJSON(obj);

        } catch(Exception e) {
            if(e instanceof ResioXcp)
                throw (ResioXcp)e;
            e.printStackTrace();
            throw new ResioXcp(ResioXcp.ACL_INFO_ERROR,
                               e.getMessage());
        }
    }

    /**
     * Builds a fresh ProjectAclInfo. Inherit is set only when its key is present; otherwise the
     * object's own default stands. A JSONException reaches the caller when a required key is
     * absent or has the wrong type.
     */
    public static ProjectAclInfo fromJSON(JSONObject json) throws ResioXcp, JSONException {

        ProjectAclInfo projectAclInfo = new ProjectAclInfo();
        if (json.has(INHERIT)) {
            projectAclInfo.setInherit(json.getBoolean(INHERIT));
        }

        if (json.has(ACL_ENTRIES)) {
            JSONArray aclEntries = json.getJSONArray(ACL_ENTRIES);
            // Each entry must hold a permissions array of strings and a user object, because
            // getJSONArray and getJSONObject throw if either is missing.
            for (int i=0; i<aclEntries.length(); i++) {
                JSONObject aclEntry = aclEntries.getJSONObject(i);

                // Get permissions
                Vector permissionsV = new Vector();
                JSONArray permissions = aclEntry.getJSONArray(PERMISSIONS);
                for (int j=0; j<permissions.length(); j++) {
                    permissionsV.add(permissions.getString(j));
                }
                // Get user
                JSONObject user = aclEntry.getJSONObject(USER);
                // Check userDN
                if (user.has(USER_DN)) {
                    String userDN = user.getString(USER_DN);
                    Principal ldapPrincipal = ProjectAclInfoXMLHelper.getPrincipalByDN(userDN);
                    // When neither the cache nor the directory knows the DN, the principal is
                    // built from the JSON itself, which then also requires user-id and name.
                    if (ldapPrincipal == null) {
                        System.err.println("ProjectAclInfoHelper: no principal found for " + userDN);
                        ldapPrincipal = fromJsonPrincipal(user);
                    }
                    projectAclInfo.addEntry(ldapPrincipal, permissionsV);
                }
                else {
                    // Without user-dn, the user object must carry both user-id and password, and
                    // the entry is stored as a plain user-id entry rather than a principal.
                    String userId = user.getString(USER_ID);
                    String password = user.getString(PASSWORD);
                    projectAclInfo.addEntry(userId, password, permissionsV);
                }
            }

            // Nested defaults are parsed recursively: child-folder-acl-info maps to level 1 and
            // subfolder-acl-info to level 2, the same numbers toJSON reads back.
            if (json.has(CHILD_FOLDER_ACL_INFO)) {
                ProjectAclInfo subProjectAclInfo = fromJSON(json.getJSONObject(CHILD_FOLDER_ACL_INFO));
                projectAclInfo.setDefaultProjectAclInfo(1, subProjectAclInfo);
            }

            if (json.has(SUBFOLDER_ACL_INFO)) {
                ProjectAclInfo subProjectAclInfo = fromJSON(json.getJSONObject(SUBFOLDER_ACL_INFO));
                projectAclInfo.setDefaultProjectAclInfo(2, subProjectAclInfo);
            }

            // Account manager details go into a table keyed by AccountManagerInfo.toString(), with
            // a one-element vector holding the account. An existing table is reused so its earlier
            // entries stay. toJSON later rebuilds name, account and email from that key alone.
            if (json.has(ACCOUNT_MANAGER_INFO)) {
                JSONObject child = json.getJSONObject(ACCOUNT_MANAGER_INFO);
                String name = child.getString(NAME);
                String userId = child.getString(USER_ID);
                String email = child.getString(EMAIL);
                if (name != null && userId != null && email != null) {
                    ExtHashtable table = projectAclInfo.getAccountManagerInfoTable();
                    if (table == null) {
                        table = new ExtHashtable();
                    }
                    AccountManagerInfo accountManagerInfo = new AccountManagerInfo(name, userId, email);
                    ExtVector vector = new ExtVector();
                    vector.addElement(accountManagerInfo._account);
                    table.put(accountManagerInfo.toString(), vector);
                    projectAclInfo.setAccountManagerInfoTable(table);
                }
            }
        }

        return projectAclInfo;
    }


    /**
     * Writes exactly the three fields that fromJsonPrincipal reads, using getName() as the DN, so
     * a principal written here can be rebuilt when the DN lookup finds nothing.
     */
    public static void toJSON(LDAPPrincipal p, JSONObject output) throws JSONException {
        // Write the user-id, the user-dn and the full name
        String userId = p.getUserId();
        output.put(USER_ID, userId);
        output.put(USER_DN, p.getName());
        output.put(NAME, p.getFullName());
    }


    public static Principal fromJsonPrincipal(JSONObject object) throws JSONException {
        String userId = object.getString( USER_ID );
        String userDn = object.getString( USER_DN );
        String userName = object.getString( NAME );
        return new LDAPPrincipalImpl(userDn, userId, userName);
    }

    /**
     * Reverses fromJSON. Entry order follows the Hashtable's enumeration, not the order in which
     * entries were added.
     */
    public static JSONObject toJSON (ProjectAclInfo acl) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(INHERIT, acl.getInherit());

        Hashtable entries = acl.getPermissions();
        Enumeration keys = entries.keys();
        ArrayList jsonEntries = new ArrayList(entries.size());
        while (keys.hasMoreElements()) {
            JSONObject jsonEntry = new JSONObject();
            // The entry object goes into the list before it is filled; the list holds references,
            // so later puts still appear when the list is written as a JSON array.
            jsonEntries.add(jsonEntry);

            JSONObject user = new JSONObject();
            jsonEntry.put(USER, user);
                
            // The key is either a user id or an LDAP principal
            Object key = keys.nextElement();
            // A String key is a plain user id, and its password is looked up separately and left
            // out when null. A key that is neither a String nor an LDAPPrincipal leaves an empty
            // user object.
            if (key instanceof String) {
                String userId = (String)key;
                user.put(USER_ID, userId);

                // Also write password, if available
                String pwd = acl.getPasswordForEntry(userId);
                if (pwd != null) {
                    user.put(PASSWORD, pwd);
                }

            }
            else if (key instanceof LDAPPrincipal) {
                toJSON((LDAPPrincipal)key, user);
            }

            // Also write permissions
            Vector permissions = (Vector)entries.get(key);
            // The permission vector is passed to put as a collection, which org.json writes as a
            // JSON array of the permission strings.
            jsonEntry.put(PERMISSIONS, permissions);
        }
        json.put(ACL_ENTRIES, jsonEntries);    

        ProjectAclInfo level1 = acl.getDefaultProjectAclInfo(1);
        if (level1  != null) {
            json.put(CHILD_FOLDER_ACL_INFO, toJSON(level1));
        }

        ProjectAclInfo level2 = acl.getDefaultProjectAclInfo(2);
        if (level2 != null) {
            json.put(SUBFOLDER_ACL_INFO, toJSON(level2));
        }

        ExtHashtable accManagerInfoHt = acl.getAccountManagerInfoTable();
        if (accManagerInfoHt != null) {
            for (keys = accManagerInfoHt.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                // Only String keys are used; the table's vector values are ignored, and the
                // AccountManagerInfo(String) constructor recovers name, account and email from the
                // key text.
                if (key instanceof String) {
                    AccountManagerInfo accountManagerInfo = new AccountManagerInfo((String)key);

                    JSONObject actMgr = new JSONObject();
                    json.put(ACCOUNT_MANAGER_INFO, actMgr);
                    actMgr.put(NAME, accountManagerInfo._name);
                    actMgr.put(USER_ID, accountManagerInfo._account);
                    actMgr.put(EMAIL, accountManagerInfo._email);
                }
            }
        }

        return json;
    }
}
