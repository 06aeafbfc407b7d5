/*
 * Converts ProjectAclInfo to and from XML elements in a single namespace. It reads from an Axiom
 * OMElement tree and writes either to a StAX XMLStreamWriter or to a new OMElement tree. The root
 * is acl-info, and nested default ACLs for levels 1 and 2 appear as subfolder-acl-info children
 * that carry a level attribute. Plain entries carry a user id and password, while directory
 * entries are resolved to principals through a static DN-keyed cache filled by
 * setCachedPrincipals, with directory lookups under fixed guest credentials as fallback. The JSON
 * helper reuses getPrincipalByDN, so both formats share that cache.
 */
package nlk.xml.base;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.Resources;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class ProjectAclInfoXMLHelper {

    /**
     * Every element name uses this namespace. Attributes are written by local part only, with no
     * namespace, both when streaming and when building trees.
     */
    public static final String NAMESPACE = "http://cmap.quadenia.us/xml/cmap-ws";
    public static final String PREFIX = "cmap-ws";

    public static final QName PERMISSION = new QName(NAMESPACE, "permission", PREFIX);
    public static final QName ACL_ENTRY = new QName(NAMESPACE, "acl-entry", PREFIX);
    public static final QName LDAP_ACL_ENTRY = new QName(NAMESPACE, "ldap-acl-entry", PREFIX);
    public static final QName ACL_INFO = new QName(NAMESPACE, "acl-info", PREFIX);
    public static final QName SUBFOLDER_ACL_INFO = new QName(NAMESPACE, "subfolder-acl-info", PREFIX);
    public static final QName ACCOUNT_MANAGER_INFO = new QName(NAMESPACE, "account-manager-info", PREFIX);
    public static final QName USER_ID = new QName(NAMESPACE, "user-id", PREFIX);
    public static final QName PASSWORD = new QName(NAMESPACE, "password", PREFIX);
    public static final QName USER_DN = new QName(NAMESPACE, "user-dn", PREFIX);
    public static final QName ID = new QName(NAMESPACE, "id", PREFIX);
    public static final QName INHERIT = new QName(NAMESPACE, "inherit", PREFIX);
    public static final QName LEVEL = new QName(NAMESPACE, "level", PREFIX);
    public static final QName NAME = new QName(NAMESPACE, "name", PREFIX);
    public static final QName EMAIL = new QName(NAMESPACE, "email", PREFIX);

    /**
     * Returns true when the writer already binds NAMESPACE to some prefix. Otherwise it binds
     * NAMESPACE as the default and returns false, which tells the caller to declare it on the
     * element it is about to start. The binding must happen before writeStartElement so the start
     * tag resolves the namespace.
     */
    private static boolean defaultNamespacePrefixesAlreadySet(XMLStreamWriter writer) throws XMLStreamException {
        boolean prefixesAlreadySet = true;
        if( writer.getPrefix( NAMESPACE ) == null) {
	    prefixesAlreadySet = false;
            writer.setDefaultNamespace(NAMESPACE);
        }
        return prefixesAlreadySet;
    }

    /**
     * Must be called right after writeStartElement, since StAX attaches a namespace declaration to
     * the element currently open.
     */
    private static void writeDefaultCXLNamespaces(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeDefaultNamespace( NAMESPACE);
    }

    /**
     * Matches either exact QNames, or local parts ignoring case when either side has no namespace.
     * For example, an unqualified ACL-INFO matches ACL_INFO, but a name with a different non-empty
     * namespace never matches. A null on either side gives false.
     */
    private static boolean equals(QName name1, QName name2) {
        if (name1 == null || name2 == null) {
            return false;
        }
        if (name1.equals(name2)) {
            return true;
        }
        if (name1.getNamespaceURI() == null ||
            name2.getNamespaceURI() == null ||
            name1.getNamespaceURI().length() == 0 ||
            name2.getNamespaceURI().length() == 0) {
            return name1.getLocalPart().equalsIgnoreCase(name2.getLocalPart());
        }

        return false;
    }

    private static boolean equals(QName name1, OMElement xml) {
        return equals(name1, xml.getQName());
    }

    /**
     * Looks up one user id through Resources.getLDAPPrincipals, passing a single-element id list
     * and one account pair of fixed guest credentials. It returns the first non-null principal
     * whose user id is exactly equal, or null when none matches.
     */
    private static LDAPPrincipal getLDAPPrincipal(String userId) throws ResioXcp {

        // Look the user up through Resources.getLDAPPrincipals() with the guest account
        Vector userIds = new Vector();
        userIds.add(userId);
        Vector accounts = new Vector();
        Vector guestAccount = new Vector();
        guestAccount.add("guest");
        guestAccount.add("guest");
        accounts.add(guestAccount);
        Vector ldapPrincipals = Resources.getLDAPPrincipals(userIds, accounts);
        
        for (int i=0; i<ldapPrincipals.size(); i++) {
            LDAPPrincipal p = (LDAPPrincipal)ldapPrincipals.get(i);
            if (p != null && p.getUserId().equals(userId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Loads the text and delegates to the OMElement overload. Every exception, including a
     * ResioXcp from principal lookup or the level check's IllegalArgumentException, is printed and
     * rewrapped as ACL_INFO_ERROR with the original message.
     */
    public static ProjectAclInfo fromXML(String xml) throws ResioXcp {
        String funcname = "ProjectAclInfoXMLHelper::fromXML: ";

        try {
            OMElement omElement = XMLHelper.loadXML(xml);
            return fromXML(omElement);
        } catch(Exception e) {
            e.printStackTrace();
            throw new ResioXcp(ResioXcp.ACL_INFO_ERROR,
                               e.getMessage());
        }
    }

    /**
     * Returns null when the root is neither acl-info nor subfolder-acl-info. Inherit defaults to
     * false when the attribute is missing. Child elements that match none of the four known names
     * are skipped.
     */
    public static ProjectAclInfo fromXML(OMElement xml) throws ResioXcp {
        ProjectAclInfo projectAclInfo = null;
        if (equals(ACL_INFO, xml) || equals(SUBFOLDER_ACL_INFO, xml)) {
            projectAclInfo = new ProjectAclInfo();
            projectAclInfo.setInherit(XMLHelper.getAttributeValue(xml, INHERIT, false));
            for (Iterator i = xml.getChildElements(); i.hasNext(); ) {
                OMElement child = (OMElement)i.next();
                if (equals(ACL_ENTRY, child)) {
                    // Attributes that are absent are passed on as returned by XMLHelper. Only
                    // permission children contribute ids; other children of the entry are ignored.
                    String userId = XMLHelper.getAttributeValue(child, USER_ID);
                    String password = XMLHelper.getAttributeValue(child, PASSWORD);
                    Vector permissions = new Vector();
                    for (Iterator permIt = child.getChildElements(); permIt.hasNext(); ) {
                        OMElement permission = (OMElement)permIt.next();
                        if (equals(PERMISSION, permission)) {
                            String permissionId = XMLHelper.getAttributeValue(permission, ID);
                            permissions.add(permissionId);
                        }
                    }
                    projectAclInfo.addEntry(userId, password, permissions);
                    
                }
                else if (equals(LDAP_ACL_ENTRY, child)) {
                    String userDN = XMLHelper.getAttributeValue(child, USER_DN);
                    Vector permissions = new Vector();
                    for (Iterator permIt = child.getChildElements(); permIt.hasNext(); ) {
                        OMElement permission = (OMElement)permIt.next();
                        if (equals(PERMISSION, permission)) {
                            String permissionId = XMLHelper.getAttributeValue(permission, ID);
                            permissions.add(permissionId);
                        }
                    }
                    // A DN takes priority; only when user-dn is missing is the user-id attribute
                    // looked up in the directory instead.
                    Principal ldapPrincipal = null;
                    if (userDN == null) {
                        String userId = XMLHelper.getAttributeValue(child, USER_ID);
                        ldapPrincipal = getLDAPPrincipal(userId);
                    }
                    else {
                        ldapPrincipal = getPrincipalByDN(userDN);
                    }
                    // When lookup fails, a principal is built from the raw DN and user-id
                    // attributes so the entry is still kept.
                    if (ldapPrincipal == null) {
                        System.err.println("ProjectAclInfoHelper: no principal found for " + userDN);
                        String userId = XMLHelper.getAttributeValue(child, USER_ID);
                        ldapPrincipal = new LDAPPrincipalImpl(userDN, userId);
                    }
                    projectAclInfo.addEntry(ldapPrincipal, permissions);
                    
                }
                else if (equals(SUBFOLDER_ACL_INFO, child)) {
                    // The nested element is parsed first, and its level attribute is checked
                    // afterwards. A missing level defaults to 1, and any value other than 1 or 2
                    // throws.
                    ProjectAclInfo subProjectAclInfo = fromXML(child);
                    int level = XMLHelper.getAttributeValue(child, LEVEL, 1);
                    if (level != 1 &&
                        level != 2) {
                        throw new IllegalArgumentException("For subfolders you can only specify ACL info for levels 1 and 2");
                    }
                    projectAclInfo.setDefaultProjectAclInfo(level, subProjectAclInfo);
                }
                else if (equals(ACCOUNT_MANAGER_INFO, child)) {
                    String name = XMLHelper.getAttributeValue(child, NAME);
                    String userId = XMLHelper.getAttributeValue(child, USER_ID);
                    String email = XMLHelper.getAttributeValue(child, EMAIL);
                    // All three attributes must be present, or the element is silently dropped.
                    // Entries go into a table keyed by AccountManagerInfo.toString(), with a
                    // one-element vector of the account; an existing table is reused so several
                    // managers accumulate.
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
        }
        return projectAclInfo;
    }

    /**
     * Streams the ACL as an acl-info element. Level 0 marks the root, which gets no level
     * attribute.
     */
    public static void toXML(XMLStreamWriter writer, ProjectAclInfo acl) throws XMLStreamException {
        toXML(writer, ACL_INFO, acl, 0);
    }

    /**
     * Writes one ACL element and recurses for its defaults. Each nested call passes level 1 or 2
     * based on its slot under the current ACL, so the level attribute is relative to the parent,
     * not an absolute depth.
     */
    private static void toXML(XMLStreamWriter writer, QName elementName, ProjectAclInfo acl, int level) throws XMLStreamException {
        // The namespace check happens before the start tag, so the writer knows the binding when
        // it writes the tag. Nested calls that already find a prefix do not declare it again.
        boolean prefixesWereAlreadySet = defaultNamespacePrefixesAlreadySet(writer);
        writer.writeStartElement(elementName.getNamespaceURI(), elementName.getLocalPart());
        if(!prefixesWereAlreadySet) {
            writeDefaultCXLNamespaces(writer);
        }
        
        writer.writeAttribute(INHERIT.getLocalPart(), Boolean.toString(acl.getInherit()));
        if (level > 0) {
            writer.writeAttribute(LEVEL.getLocalPart(), Integer.toString(level));
        }
        Hashtable entries = acl.getPermissions();
        Enumeration keys = entries.keys();
        // Element order follows the Hashtable's enumeration. String keys become acl-entry elements
        // with an optional password, LDAPPrincipal keys become ldap-acl-entry elements with
        // user-id and getName() as user-dn, and keys of any other type are skipped.
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key instanceof String) {
                String userId = (String)key;
                writer.writeStartElement(ACL_ENTRY.getNamespaceURI(), ACL_ENTRY.getLocalPart());
                writer.writeAttribute(USER_ID.getLocalPart(), userId);
                String pwd = acl.getPasswordForEntry(userId);
                if (pwd != null) {
                    writer.writeAttribute(PASSWORD.getLocalPart(), pwd);
                }
                // Each permission must be a String; it is cast when written as the id attribute of
                // an empty permission element.
                Vector permissions = (Vector)entries.get(key);
                for (int i=0; i<permissions.size(); i++) {
                    writer.writeEmptyElement(PERMISSION.getNamespaceURI(), PERMISSION.getLocalPart());
                    writer.writeAttribute(ID.getLocalPart(), (String)permissions.get(i));
                    writer.writeCharacters(""); // our empty-element hack
                }
                writer.writeEndElement();
            }
            else if (key instanceof LDAPPrincipal) {
                String userId = ((LDAPPrincipal)key).getUserId();
                writer.writeStartElement(LDAP_ACL_ENTRY.getNamespaceURI(), LDAP_ACL_ENTRY.getLocalPart());
                writer.writeAttribute(USER_ID.getLocalPart(), userId);
                writer.writeAttribute(USER_DN.getLocalPart(), ((LDAPPrincipal)key).getName());
                Vector permissions = (Vector)entries.get(key);
                for (int i=0; i<permissions.size(); i++) {
                    writer.writeEmptyElement(PERMISSION.getNamespaceURI(), PERMISSION.getLocalPart());
                    writer.writeAttribute(ID.getLocalPart(), (String)permissions.get(i));
                    writer.writeCharacters(""); // our empty-element hack
                }
                writer.writeEndElement();
            }
        }

        // The default ACLs are written after all entries and are recursive, so each can again
        // contain its own level 1 and level 2 children.
        ProjectAclInfo level1 = acl.getDefaultProjectAclInfo(1);
        if (level1  != null) {
            toXML(writer, SUBFOLDER_ACL_INFO, level1, 1);
        }

        ProjectAclInfo level2 = acl.getDefaultProjectAclInfo(2);
        if (level2  != null) {
            toXML(writer, SUBFOLDER_ACL_INFO, level2, 2);
        }

        // Only the table's String keys are used. Each key is parsed back into name, account and
        // email by the AccountManagerInfo(String) constructor, and the vector values are ignored.
        ExtHashtable accManagerInfoHt = acl.getAccountManagerInfoTable();
        if (accManagerInfoHt != null) {
            for (keys = accManagerInfoHt.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                if (key instanceof String) {
                    AccountManagerInfo accountManagerInfo = new AccountManagerInfo((String)key);
                    writer.writeEmptyElement(ACCOUNT_MANAGER_INFO.getNamespaceURI(), ACCOUNT_MANAGER_INFO.getLocalPart());
                    writer.writeAttribute(NAME.getLocalPart(), accountManagerInfo._name);
                    writer.writeAttribute(USER_ID.getLocalPart(), accountManagerInfo._account);
                    writer.writeAttribute(EMAIL.getLocalPart(), accountManagerInfo._email);
                    writer.writeCharacters(""); // our empty-element hack
                }
            }
        }


        // Closes the element opened at the top, after entries, defaults and account managers have
        // all been written inside it.
        writer.writeEndElement();
    }

    /**
     * Builds the same structure as the streaming writer, but as a detached OMElement tree from the
     * default Axiom factory.
     */
    public static OMElement toXML(ProjectAclInfo acl) {
        return toXML(ACL_INFO, acl, 0);
    }

    /**
     * Follows the streaming path: entries first, then defaults at levels 1 and 2, then account
     * managers, with the level attribute only above level 0. The namespace comes from
     * XMLHelper.createOMElement, not from explicit declarations.
     */
    private static OMElement toXML(QName elementName, ProjectAclInfo acl, int level) {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement xml = XMLHelper.createOMElement(factory, elementName);
        xml.addAttribute(INHERIT.getLocalPart(), Boolean.toString(acl.getInherit()), null);

        if (level > 0) {
            xml.addAttribute(LEVEL.getLocalPart(), Integer.toString(level), null);
        }

        Hashtable entries = acl.getPermissions();
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (key instanceof String) {
                String userId = (String)key;
                OMElement aclEntry = XMLHelper.createOMElement(factory, ACL_ENTRY);
                aclEntry.addAttribute(USER_ID.getLocalPart(), userId, null);
                // The password attribute is added with whatever getPasswordForEntry returns,
                // without the null check the streaming writer performs.
                aclEntry.addAttribute(PASSWORD.getLocalPart(), acl.getPasswordForEntry(userId), null);
                Vector permissions = (Vector)entries.get(key);
                for (int i=0; i<permissions.size(); i++) {
                    OMElement permission = XMLHelper.createOMElement(factory, PERMISSION);
                    permission.addAttribute(ID.getLocalPart(), (String)permissions.get(i), null);
                    aclEntry.addChild(permission);
                }
                xml.addChild(aclEntry);
            }
            else if (key instanceof LDAPPrincipal) {
                String userId = ((LDAPPrincipal)key).getUserId();
                OMElement aclEntry = XMLHelper.createOMElement(factory, LDAP_ACL_ENTRY);
                aclEntry.addAttribute(USER_ID.getLocalPart(), userId, null);
                aclEntry.addAttribute(USER_DN.getLocalPart(), ((LDAPPrincipal)key).getName(), null);
                Vector permissions = (Vector)entries.get(key);
                for (int i=0; i<permissions.size(); i++) {
                    OMElement permission = XMLHelper.createOMElement(factory, PERMISSION);
                    permission.addAttribute(ID.getLocalPart(), (String)permissions.get(i), null);
                    aclEntry.addChild(permission);
                }
                xml.addChild(aclEntry);
            }
        }

        // Each nested tree is built recursively and attached only when the recursive call produced
        // an element.
        ProjectAclInfo level1 = acl.getDefaultProjectAclInfo(1);
        if (level1  != null) {
            OMElement level1SubAclInfo = toXML(SUBFOLDER_ACL_INFO, level1, 1);
            if (level1SubAclInfo != null) {
                xml.addChild(level1SubAclInfo);
            }
        }

        ProjectAclInfo level2 = acl.getDefaultProjectAclInfo(2);
        if (level2  != null) {
            OMElement level2SubAclInfo = toXML(SUBFOLDER_ACL_INFO, level2, 2);
            if (level2SubAclInfo != null) {
                xml.addChild(level2SubAclInfo);
            }
        }

        ExtHashtable accManagerInfoHt = acl.getAccountManagerInfoTable();
        if (accManagerInfoHt != null) {
            for (keys = accManagerInfoHt.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                if (key instanceof String) {
                    AccountManagerInfo accountManagerInfo = new AccountManagerInfo((String)key);
                    OMElement accManagerInfo = XMLHelper.createOMElement(factory, ACCOUNT_MANAGER_INFO);
                    accManagerInfo.addAttribute(NAME.getLocalPart(), accountManagerInfo._name, null);
                    accManagerInfo.addAttribute(USER_ID.getLocalPart(), accountManagerInfo._account, null);
                    accManagerInfo.addAttribute(EMAIL.getLocalPart(), accountManagerInfo._email, null);
                    xml.addChild(accManagerInfo);
                }
            }
        }

        return xml;
    }

    /**
     * Looks first in the cache filled by setCachedPrincipals. On a miss it asks Authentication
     * with fixed guest credentials, and that result is returned without being stored in the cache.
     */
    protected static Principal getPrincipalByDN(String userDN) throws ResioXcp {
        Principal p = _principalCache.get(userDN);
        if (p != null) {
            return p;
        }
        return Authentication.getPrincipalByDN(userDN, "guest", "guest");
    }

    /**
     * Static and shared by every caller, including the JSON helper. It maps Principal.getName() to
     * the principal and only changes through setCachedPrincipals.
     */
    private static HashMap<String,Principal> _principalCache = new HashMap<String,Principal>();
    /**
     * Replaces the whole cache: earlier contents are cleared, then each principal is stored under
     * getName(). If two principals share a name, the one iterated last wins.
     */
    public static void setCachedPrincipals( Set<Principal> principals) {
        _principalCache.clear();
        Iterator it = principals.iterator();
        while (it.hasNext()) {
            Principal p = (Principal)it.next();
            _principalCache.put(p.getName(), p);
        }
    }
}
