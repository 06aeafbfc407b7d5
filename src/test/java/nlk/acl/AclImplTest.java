/*
 * Builds access lists from AclImpl, AclEntryImpl, GroupImpl and PermissionImpl and checks what
 * checkPermission grants. A user gets only the permissions its own entry lists, and a group entry
 * reaches the group's members. Two tests check the stored form: an entry written through Java
 * serialization without a principal comes back with none. An ACL whose stored "_owners" is removed
 * is refused by updateTransients with EssentialFieldMissingXcp.
 */
package nlk.acl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Principal;

import nlk.exception.EssentialFieldMissingXcp;

import org.junit.Test;

/**
 * An access list built of the storable ACL classes grants what its entries give and refuses
 * everyone else.
 */
public class AclImplTest
{
    @Test
    public void aclRefusesAUserWithoutEntry() throws Exception
    {
        PrincipalImpl owner = new PrincipalImpl("owner");
        AclImpl acl = new AclImpl(owner);

        AclEntryImpl entry = new AclEntryImpl();
        entry.setPrincipal(new PrincipalImpl("alice"));
        entry.addPermission(new PermissionImpl(PermissionImpl.READ_PERMISSION));
        // The owner is passed as the caller adding the entry, and addEntry must report success.
        assertTrue(acl.addEntry(owner, entry));

        PermissionImpl read = new PermissionImpl(PermissionImpl.READ_PERMISSION);
        assertTrue(acl.checkPermission(new PrincipalImpl("alice"), read));
        // bob has no entry, so he is refused even the permission alice holds.
        assertFalse(acl.checkPermission(new PrincipalImpl("bob"), read));
        // alice's entry lists only read, so write is refused.
        assertFalse(acl.checkPermission(new PrincipalImpl("alice"), new PermissionImpl(PermissionImpl.WRITE_PERMISSION)));
    }

    @Test
    public void groupMembersGetTheGroupsPermissions() throws Exception
    {
        PrincipalImpl owner = new PrincipalImpl("owner");
        AclImpl acl = new AclImpl(owner);
        GroupImpl editors = new GroupImpl("editors");
        // carol is a member of the group only; no entry names her directly.
        editors.addMember(new PrincipalImpl("carol"));

        AclEntryImpl entry = new AclEntryImpl();
        entry.setPrincipal(editors);
        entry.addPermission(new PermissionImpl(PermissionImpl.WRITE_PERMISSION));
        acl.addEntry(owner, entry);

        Principal carol = new PrincipalImpl("carol");
        // carol's write permission comes through the editors group entry. dave is in neither the
        // group nor an entry, so he is refused.
        assertTrue(acl.checkPermission(carol, new PermissionImpl(PermissionImpl.WRITE_PERMISSION)));
        assertFalse(acl.checkPermission(new PrincipalImpl("dave"), new PermissionImpl(PermissionImpl.WRITE_PERMISSION)));
    }

    @Test
    public void storedEntryWithoutPrincipalIsNotGivenToGuest() throws Exception
    {
        AclEntryImpl entry = new AclEntryImpl();
        entry.addPermission(new PermissionImpl(PermissionImpl.WRITE_PERMISSION));
        // The entry has a permission but no principal, and updateHashtable is called before it is
        // written.
        entry.updateHashtable();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(entry);
        out.close();
        AclEntryImpl loaded = (AclEntryImpl) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // After reading back, the principal is still null and no default principal has been filled
        // in.
        assertNull(loaded.getPrincipal());
    }

    @Test
    public void storedAclWithoutOwnersIsRefused() throws Exception
    {
        AclImpl acl = new AclImpl(new PrincipalImpl("owner"));
        // The stored table is filled first, so removing "_owners" leaves an ACL that looks stored
        // but has no owners.
        acl.updateHashtable();
        acl.remove("_owners");
        try {
            // Reaching fail means updateTransients loaded the ACL without owners.
            acl.updateTransients();
            fail("an ACL without owners was loaded");
        }
        catch (EssentialFieldMissingXcp expected) {
        }
    }
}
