package nlk.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.AclEntryImpl;
import nlk.acl.PermissionImpl;
import nlk.acl.PrincipalImpl;

/**
 * The access control of a folder as the clients and the server exchange it: for each entry the
 * permissions it has (permission ids such as "admin", "read", "write"), whether the folder also
 * takes the permissions of its parent (inherit), and the defaults new subfolders get one level
 * and two levels down. An entry is either a standard account (key: its user id, which has a
 * password) or a directory principal (key: the Principal).
 */
public class ProjectAclInfo implements Serializable, Cloneable
{
	public static final String ADMIN_PERMISSION = "admin";

	/** The anonymous user of standard authentication. */
	public static final Principal GUEST_PRINCIPAL = new PrincipalImpl("guest");

	/** The anonymous user of the directory (LDAP) authentication. */
	public static final Principal DIRECTORY_GUEST_PRINCIPAL = new PrincipalImpl("directory_guest");

	/** An empty ACL that inherits from its parent. */
	public ProjectAclInfo()
	{
		_permissions = new Hashtable();
		_accountsPasswords = new AccountsPasswords();
		_accountManagerInfoTable = new ExtHashtable();
		// A new ACL inherits by default. The root folder's ACL has to turn this off explicitly.
		_inherit = true;
	}

	/**
	 * An ACL with one standard account.
	 */
	public ProjectAclInfo(String userId, String password, Vector permissions, boolean inherit)
	{
		this();
		addEntry(userId, password, permissions);
		// this() has already set inherit to true, so the given flag is applied after the entry is
		// added.
		_inherit = inherit;
	}

	/**
	 * An ACL with one standard account that has one permission (for example the root folder's
	 * account with "admin").
	 */
	public ProjectAclInfo(String userId, String password, String permission, boolean inherit)
	{
		this(userId, password, singlePermission(permission), inherit);
	}

	private static Vector singlePermission(String permission)
	{
		Vector v = new Vector(1);
		// A null permission gives an empty list, so the account still gets an entry, with no
		// permissions.
		if (permission != null)
			v.addElement(permission);
		return v;
	}

	//------------------------------------------------------------------ defaults

	/** What a new folder gets when nothing else is known: no entries of its own, inheriting. */
	public static ProjectAclInfo createDefaultProjectAclInfo()
	{
		return new ProjectAclInfo();
	}

	/** The ACL of a new root folder: no entries, nothing to inherit from. */
	public static ProjectAclInfo createEmptyRootProjectAclInfo()
	{
		ProjectAclInfo pai = new ProjectAclInfo();
		pai.setInherit(false);
		return pai;
	}

	/** Program defaults for folders one level below the root. */
	public static ProjectAclInfo createDefaultRootLevel1ProjectAclInfo()
	{
		return Authentication.createDefaultRootLevel1ProjectAclInfo();
	}

	/** Program defaults for folders two and more levels below the root. */
	public static ProjectAclInfo createDefaultRootLevel2ProjectAclInfo()
	{
		return Authentication.createDefaultRootLevel2ProjectAclInfo();
	}

	/** Whether a permission list grants administration. */
	public static boolean hasAdmin(Vector permissions)
	{
		return permissions != null && permissions.contains(ADMIN_PERMISSION);
	}

	/**
	 * The ACL a client sent, completed from the one stored for the folder: an account the
	 * client lists without a password keeps its stored password. With no client ACL, the stored
	 * one.
	 */
	public static ProjectAclInfo fixup(ProjectAclInfo userAclInfo, ProjectAclInfo diskAclInfo)
	{
		if (userAclInfo == null)
			return diskAclInfo;
		if (diskAclInfo == null)
			return userAclInfo;
		// The client's ACL is cloned, so neither argument is changed.
		ProjectAclInfo fixed = (ProjectAclInfo) userAclInfo.clone();
		for (Enumeration e = fixed._permissions.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// Only standard accounts have passwords; principal entries are copied as they are.
			if (key instanceof String) {
				String userId = (String) key;
				String pwd = fixed.getPasswordForEntry(userId);
				// An empty password counts as none, because addEntry stores "" for a null
				// password.
				if (pwd == null || pwd.length() == 0) {
					String diskPwd = diskAclInfo.getPasswordForEntry(userId);
					if (diskPwd != null)
						fixed._accountsPasswords.add(userId, diskPwd);
				}
			}
		}
		return fixed;
	}

	//------------------------------------------------------------------ entries

	/**
	 * Adds a standard account with its permissions, replacing an entry of the same user id.
	 */
	public void addEntry(String userId, String password, Vector permissions)
	{
		if (userId == null)
			throw new NullPointerException("userId");
		// The list is copied, so later changes to the caller's Vector do not reach this ACL. Null
		// becomes an empty list.
		_permissions.put(userId, copy(permissions));
		_accountsPasswords.add(userId, password == null ? "" : password);
	}

	/**
	 * Adds a directory principal with its permissions, replacing an entry of the same principal.
	 */
	public void addEntry(Principal principal, Vector permissions)
	{
		if (principal == null)
			throw new NullPointerException("principal");
		_permissions.put(principal, copy(permissions));
	}

	/**
	 * Adds permissions to an entry (made if missing), each permission once.
	 */
	public void addPermissionsForEntry(String userId, Vector permissions)
	{
		addPermissions(userId, permissions);
	}

	public void addPermissionsForEntry(Principal principal, Vector permissions)
	{
		addPermissions(principal, permissions);
	}

	private void addPermissions(Object key, Vector permissions)
	{
		if (key == null)
			throw new NullPointerException("key");
		// This is the stored list itself, changed in place. A user id first created here gets no
		// password entry, unlike with addEntry and setPermissionsForEntry.
		Vector current = (Vector) _permissions.get(key);
		if (current == null) {
			current = new Vector();
			_permissions.put(key, current);
		}
		if (permissions != null)
			for (int i = 0; i < permissions.size(); i++)
				if (!current.contains(permissions.elementAt(i)))
					current.addElement(permissions.elementAt(i));
	}

	/**
	 * Removes the entry of a standard account.
	 * @return the permissions it had, or null if there was no such entry
	 */
	public Vector removeEntry(String userId)
	{
		_accountsPasswords.remove(userId);
		return (Vector) _permissions.remove(userId);
	}

	/**
	 * Removes the entry of a principal; for a plain principal the standard account of the same
	 * name goes too.
	 * @return the permissions it had, or null if there was no such entry
	 */
	public Vector removeEntry(Principal principal)
	{
		Vector perms = (Vector) _permissions.remove(principal);
		// A principal named like an account also removes that account. For example, principal
		// "jdoe" removes account "jdoe". The principal's own permissions are returned, or the
		// account's if the principal had none.
		String name = principal.getName();
		if (name != null && _permissions.get(name) != null) {
			Vector accountPerms = removeEntry(name);
			if (perms == null)
				perms = accountPerms;
		}
		return perms;
	}

	/**
	 * Sets an entry's permissions, replacing those it had (a standard account keeps its
	 * password).
	 */
	public void setPermissionsForEntry(String userId, Vector permissions)
	{
		if (userId == null)
			throw new NullPointerException("userId");
		_permissions.put(userId, copy(permissions));
		// An existing password is kept; "" is added only when the account had none.
		if (_accountsPasswords.get(userId) == null)
			_accountsPasswords.add(userId, "");
	}

	public void setPermissionsForEntry(Principal principal, Vector permissions)
	{
		if (principal == null)
			throw new NullPointerException("principal");
		_permissions.put(principal, copy(permissions));
	}

	public void setPasswordForEntry(String userId, String password)
	{
		if (userId == null)
			throw new NullPointerException("userId");
		_accountsPasswords.add(userId, password == null ? "" : password);
	}

	/**
	 * Gives the entry of one standard account to another: the new account takes the old one's
	 * permissions, with the given password; the old account goes. Nothing happens when the old
	 * account has no entry.
	 */
	public void replaceEntry(String oldUserId, String newUserId, String newPassword)
	{
		Vector perms = (Vector) _permissions.get(oldUserId);
		if (perms == null)
			return;
		// The old entry is removed before the new one is added, so when the two ids are equal the
		// entry survives, with the new password. addEntry copies perms, so the removed list is not
		// reused.
		removeEntry(oldUserId);
		addEntry(newUserId, newPassword, perms);
	}

	/**
	 * Gives the entry of one principal to another (a renamed directory user).
	 */
	public void replaceEntry(Principal oldPrincipal, Principal newPrincipal)
	{
		// Here the list moves as it is; the same principal for old and new leaves the entry in
		// place.
		Vector perms = (Vector) _permissions.remove(oldPrincipal);
		if (perms == null)
			return;
		_permissions.put(newPrincipal, perms);
	}

	/**
	 * The entries that have a permission, with their permission lists (the lists themselves,
	 * so setPermissionsForEntry is needed to store a change).
	 */
	public Hashtable getAllEntriesContainingPermission(String permission)
	{
		Hashtable result = new Hashtable();
		for (Enumeration e = _permissions.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Vector perms = (Vector) _permissions.get(key);
			// The lists are the stored ones, not copies.
			if (perms != null && perms.contains(permission))
				result.put(key, perms);
		}
		return result;
	}

	/** Number of entries, accounts and principals, that have administration. */
	public int getNumberOfAdminPrincipals()
	{
		return getAllEntriesContainingPermission(ADMIN_PERMISSION).size();
	}

	public AccountPassword getAccountPasswordForEntry(String userId)
	{
		return (AccountPassword) _accountsPasswords.get(userId);
	}

	/**
	 * The same access control as a ProjectACL (owned by guest): one positive entry per account
	 * or principal, with its permissions, and the inherit flag; the accounts with admin
	 * permission are its owners too. A new ACL gives its owner an
	 * admin entry; owning only lets the ACL be edited, so that entry is taken out again and guest
	 * has only what this ACL lists for it.
	 */
	public ProjectACL toProjectACL()
	{
		PrincipalImpl owner = new PrincipalImpl("guest");
		ProjectACL acl = new ProjectACL(owner);
		AclEntryImpl ownerEntry = new AclEntryImpl();
		ownerEntry.setPrincipal(owner);
		try {
			acl.removeEntry(owner, ownerEntry);
		}
		catch (Exception xcp) {
			// the owner given is the ACL's own owner, so this is not expected
			throw new IllegalStateException("the owner of a new ACL was refused: " + xcp);
		}
		for (Enumeration e = _permissions.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// An account's user id becomes a PrincipalImpl of that name.
			Principal p = key instanceof Principal ? (Principal) key : new PrincipalImpl((String) key);
			AclEntryImpl entry = new AclEntryImpl();
			entry.setPrincipal(p);
			Vector perms = (Vector) _permissions.get(key);
			// Every stored list is non-null, because copy and addPermissions never store null.
			// Each permission id must be a String or the cast fails.
			for (int i = 0; i < perms.size(); i++)
				entry.addPermission(new PermissionImpl((String) perms.elementAt(i)));
			try {
				acl.addEntry(owner, entry);
				// an account with admin permission administers the ACL (the ACL service's administrator)
				if (hasAdmin(perms))
					acl.addOwner(owner, p);
			}
			catch (Exception xcp) {
				// the owner given is the ACL's own owner, so this is not expected
				throw new IllegalStateException("the owner of a new ACL was refused: " + xcp);
			}
		}
		// The inherit flag is set after the entries are added.
		acl.setInheritFromParentACL(_inherit);
		return acl;
	}

	/** Every entry's permissions: user id (String) or Principal to a Vector of permission ids. */
	public Hashtable getPermissions()
	{
		return _permissions;
	}

	public Vector getPermissionsForEntry(String userId)
	{
		return (Vector) _permissions.get(userId);
	}

	public Vector getPermissionsForEntry(Principal principal)
	{
		Vector v = (Vector) _permissions.get(principal);
		// A principal with no entry of its own falls back to the standard account of the same
		// name.
		if (v == null && principal != null && principal.getName() != null)
			v = (Vector) _permissions.get(principal.getName());
		return v;
	}

	public String getPasswordForEntry(String userId)
	{
		return _accountsPasswords.getPassword(userId);
	}

	/** The standard accounts with their passwords. */
	public AccountsPasswords getAccountsPasswords()
	{
		return _accountsPasswords;
	}

	/** The standard accounts that have administration, as AccountPassword. */
	public Vector getAdminAccountsPasswords()
	{
		Vector v = new Vector();
		for (Enumeration e = _permissions.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// Only standard accounts that have an AccountPassword are returned; principals are
			// skipped.
			if (key instanceof String && hasAdmin((Vector) _permissions.get(key))) {
				AccountPassword ap = (AccountPassword) _accountsPasswords.get((String) key);
				if (ap != null)
					v.addElement(ap);
			}
		}
		return v;
	}

	//------------------------------------------------------------------ inheritance, defaults

	public boolean getInherit()
	{
		return _inherit;
	}

	public void setInherit(boolean inherit)
	{
		_inherit = inherit;
	}

	/**
	 * The ACL new subfolders get at the given level below this folder (1 or 2), or null.
	 */
	public ProjectAclInfo getDefaultProjectAclInfo(int level)
	{
		checkLevel(level);
		return level == 1 ? _level1Default : _level2Default;
	}

	public void setDefaultProjectAclInfo(int level, ProjectAclInfo projectAclInfo)
	{
		checkLevel(level);
		if (level == 1)
			_level1Default = projectAclInfo;
		else
			_level2Default = projectAclInfo;
	}

	private static void checkLevel(int level)
	{
		if (level != 1 && level != 2)
			throw new IllegalArgumentException("level " + level);
	}

	/** Account managers: AccountManagerInfo text to an ExtVector of account ids. */
	public ExtHashtable getAccountManagerInfoTable()
	{
		return _accountManagerInfoTable;
	}

	public void setAccountManagerInfoTable(ExtHashtable table)
	{
		_accountManagerInfoTable = table;
	}

	/**
	 * Takes over the entries, permissions and inheritance of another ACL (a client's edit of
	 * this one). An account given without a password keeps the password it has here. Clients
	 * from version 2 on also send the subfolder defaults, which then replace these.
	 */
	public void mergeAccountsAndPermissions(ProjectAclInfo other, int clientVersion)
	{
		if (other == null)
			throw new NullPointerException("other");
		// New tables are built and swapped in only after the loop, because the fallback password
		// lookup still reads this ACL's old accounts. Entries missing from other are dropped. The
		// account managers' table is left as it is.
		Hashtable permissions = new Hashtable();
		AccountsPasswords passwords = new AccountsPasswords();
		for (Enumeration e = other._permissions.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			permissions.put(key, copy((Vector) other._permissions.get(key)));
			if (key instanceof String) {
				String pwd = other.getPasswordForEntry((String) key);
				if (pwd == null || pwd.length() == 0)
					pwd = getPasswordForEntry((String) key);
				passwords.add((String) key, pwd == null ? "" : pwd);
			}
		}
		_permissions = permissions;
		_accountsPasswords = passwords;
		_inherit = other._inherit;
		// Older clients do not send subfolder defaults, so the current ones are kept for them.
		if (clientVersion >= 2) {
			_level1Default = other._level1Default == null ? null : (ProjectAclInfo) other._level1Default.clone();
			_level2Default = other._level2Default == null ? null : (ProjectAclInfo) other._level2Default.clone();
		}
	}

	//------------------------------------------------------------------ object

	/**
	 * A copy with its own entry tables (and copies of the subfolder defaults).
	 */
	public Object clone()
	{
		try {
			// super.clone shares every table, so each one is replaced below.
			ProjectAclInfo copy = (ProjectAclInfo) super.clone();
			copy._permissions = new Hashtable();
			for (Enumeration e = _permissions.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				copy._permissions.put(key, copy((Vector) _permissions.get(key)));
			}
			copy._accountsPasswords = new AccountsPasswords();
			for (Enumeration e = _accountsPasswords.keys(); e.hasMoreElements();) {
				String userId = (String) e.nextElement();
				// Each password is stored again through add, so the copy gets its own
				// AccountPassword objects.
				copy._accountsPasswords.add(userId, _accountsPasswords.getPassword(userId));
			}
			if (_level1Default != null)
				copy._level1Default = (ProjectAclInfo) _level1Default.clone();
			if (_level2Default != null)
				copy._level2Default = (ProjectAclInfo) _level2Default.clone();
			if (_accountManagerInfoTable != null)
				copy._accountManagerInfoTable = (ExtHashtable) _accountManagerInfoTable.clone();
			return copy;
		}
		catch (CloneNotSupportedException e) {
			// Not reached, since this class is Cloneable.
			throw new InternalError(e.toString());
		}
	}

	/**
	 * An account's password is a transient field of its AccountPassword, kept in the
	 * AccountPassword's table only once its updateHashtable has run. The freezer runs
	 * updateHashtable on the storable objects it reaches through the Project's table, but this
	 * ACL is not one of them, so each AccountPassword is brought up to date here before it is
	 * written (for the folder's project file as for a request to or from a server; the subfolder
	 * defaults, being ProjectAclInfos too, do the same). Reading it back, the AccountPassword
	 * rebuilds its fields from the table.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		if (_accountsPasswords != null)
			for (Enumeration e = _accountsPasswords.elements(); e.hasMoreElements();) {
				Object ap = e.nextElement();
				if (ap instanceof AccountPassword)
					((AccountPassword) ap).updateHashtable();
			}
		out.defaultWriteObject();
	}

	/**
	 * The AccountPasswords rebuild their fields from their tables only when the whole stream has
	 * been read, and the Project that holds this ACL rebuilds itself (and reads the passwords
	 * here) before they do; so they are brought up to date as soon as this ACL has been read.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// the account managers' table is always there, if empty (its readers list its keys)
		if (_accountManagerInfoTable == null)
			_accountManagerInfoTable = new ExtHashtable();
		if (_accountsPasswords != null)
			for (Enumeration e = _accountsPasswords.elements(); e.hasMoreElements();) {
				Object ap = e.nextElement();
				// A null _account marks an AccountPassword that has not been rebuilt yet. One
				// already rebuilt is left alone.
				if (ap instanceof AccountPassword && ((AccountPassword) ap)._account == null) {
					try {
						((AccountPassword) ap).updateTransients();
					}
					catch (edu.cyverix.exception.GenericXcp xcp) {
						// written without its fields: the account stays, without a password
						System.out.println("ProjectAclInfo: an account of " + this + " was stored without its password: " + xcp);
					}
				}
			}
	}

	private static Vector copy(Vector v)
	{
		return v == null ? new Vector() : new Vector(v);
	}

	public String toString()
	{
		// Passwords are left out, so the text can go to logs.
		return "ProjectAclInfo[inherit=" + _inherit + " " + _permissions + "]";
	}

	/**
	 * Keys are user ids (String) for standard accounts or Principals for directory entries. Values
	 * are Vectors of permission ids and are never null.
	 */
	private Hashtable _permissions;
	private AccountsPasswords _accountsPasswords;
	private boolean _inherit;
	private ProjectAclInfo _level1Default;
	private ProjectAclInfo _level2Default;
	private ExtHashtable _accountManagerInfoTable;

	private static final long serialVersionUID = 1L;
}
