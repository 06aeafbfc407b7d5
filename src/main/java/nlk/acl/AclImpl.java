package nlk.acl;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import nlk.acl.interfaces.BSTransformable;
import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

import us.quadenia.security.acl.Acl;
import us.quadenia.security.acl.AclEntry;
import us.quadenia.security.acl.Group;
import us.quadenia.security.acl.NotOwnerException;
import us.quadenia.security.acl.Permission;

/**
 * This class represents an Access Control List (<b>Acl</b>).  Access control list comprises individual access control list entries.
 * The <b>Acl</b> is part of instance of a <b>Principal</b>, and refers to a series of permission <b>Entry</b>(s) with respect
 * to other <b>Principal</b>(s).  Each entry conforms to the <b>AclEntry</b> definition.  This
 * <b>Acl</b> class is a regular Java object that in addition to implementing the <b>Acl</b> interface, also provides for transient states by
 * implementing <b>Owner</b>.   The implementation of the <b>Acl</b> conforms to the <b>PrincipalImpl</b> way of doing things;
 * it also has support for an <b>Entry</b> to contain positive permissions as well as negatives.
 * Negative entries will first wipe out permissions from entries that are looked at first in the group aquisition
 * hierarchy (will travel all the way up), then the negatives will just remove it- they have no effect on
 * positive entries.  This makes sure that the result is always correct, thus, a permission taken away always
 * stays taken away.  For an <b>Acl</b> that contains an <b>Entry</b> which is negative, permissions
 * added to that <b>Entry</b> will _not_ be added to the <b>Principal</b> who is being
 * checked, it will properly be ignored.
 *
 * @see Acl
 * @see Entry
 * @see Permission
 * @see Principal
 */
public class AclImpl
  extends OwnerImpl
  implements Acl{


  /**
   * Creates an instance of AclImpl based on the passed principal.  A NullPointerException will
   * be thrown if the <b>Principal</b> passed is null.
   *
   * @param principal Principal to create the Acl for.
   */
  public AclImpl(PrincipalImpl principal){
    this(principal, 0);
  }

  /**
   * Recreates an instance of AclImpl from an existing persistant copy.  A NullPointerException will
   * be thrown if either parameter is null.
   *
   * @param principal Principal to create the Acl for.
   * @param id ObjectId the Acl will retain.
   */
  public AclImpl(ObjectId id, PrincipalImpl principal){
    this(id, principal, 0);
  }

  /**
   * Can be used to create an instance of AclImpl and reserve a set number of spaces in the Hashtable for transients.
   * Function in-between the above constructors.
   */
  public AclImpl(PrincipalImpl principal, int tVarCount){
    // The super call has to come first, so the principal is handed to OwnerImpl before its null
    // check.
    super(principal, tVarCount + TRANSIENT_VARIABLE_COUNT);

    if(principal == null)
      throw new NullPointerException("principal");

    _name = principal.getName();
    _negativeEntries = new ExtHashtable();
    _positiveEntries = new ExtHashtable();
    // Every new Acl starts with a positive "admin" entry for the owning principal.
    setupInitialPermissions(principal);
  }


  /**
   * Function in-between the above constructor and must be passed in valid objects.
   */
  public AclImpl(ObjectId id, PrincipalImpl principal, int tVarCount){
    super(id, principal, tVarCount + TRANSIENT_VARIABLE_COUNT);


    if(principal == null)
      throw new NullPointerException("principal");

    if(id == null)
      throw new NullPointerException("id");

    _name = principal.getName();
    _negativeEntries = new ExtHashtable();
    _positiveEntries = new ExtHashtable();
    setupInitialPermissions(principal);
  }

  /**
   * Set a new name for the <b>Acl</b>.  Must be the owner of the
   * <b>Acl</b> to have this privilege.  The owner is checked for by the
   * <b>Principal</b> passed in.
   *
   * @param owner Should be an instance of Principal who is trying to set the name.
   * @param name Text to name this <b>Acl</b>.
   */
  public void setName(Principal owner, String name)
    throws NotOwnerException{

    if(owner == null)
      throw new NullPointerException("arg0");
    if(name == null)
      throw new NullPointerException("arg1");

    if(!isOwner(owner))
      throw new NotOwnerException();

    _name = name;
  }

  /**
   * Returns the name of <b>Acl</b>.  This may be null if no explicit
   * name has set prior to making this call.
   *
   * @return Name of Acl.
   */
  public java.lang.String getName(){
    return _name;
  }

  /**
   * Add a new entry to this <b>Acl</b>.  The owner is checked for by
   * the <b>Principal</b> passed into this method.  If there is already
   * another entry for the same <b>Principal</b> in this <b>Acl</b>, then
   * this entry can not be added.  In this case, one should use
   * <b>getEntry(Principal)</b> to retrieve the current entry, then
   * do manipulation from there.
   *
   * @param owner Owner of <b>Acl</b>.
   * @param entry <b>Entry</b> to add to this <b>Acl</b>.
   * @return Whether the <b>Entry</b> was successfully added.
   */
  public boolean addEntry(Principal owner, AclEntry entry)
    throws NotOwnerException{

    if(owner == null)
      throw new NullPointerException("arg0");
    if(entry == null)
      throw new NullPointerException("arg1");

    if(!isOwner(owner))
      throw new NotOwnerException();

    //If Object is not already an AclEntryImpl, make it one
    if(!AclEntryImpl.class.isInstance(entry))
      entry = new AclEntryImpl(entry);

    //This gets embedded instance
    Object target = AclEntryImpl.transform(AclEntryImpl.class, entry);
    // The entry must carry a principal, because its name is the table key below.
    Principal p = entry.getPrincipal();
    ExtHashtable table = null;

    // Entries are keyed by principal name within each sign, so one principal can have one positive
    // entry and one negative entry at the same time.
    if(entry.isNegative())
      table = _negativeEntries;
    else
      table = _positiveEntries;

    // A second entry with the same name and sign is refused, and the existing entry is kept.
    if(table.containsKey(p.getName()))
      return false;

    table.put(p.getName(), target);
    return true;

  }


  /**
   * Remove an <b>Entry</b> from this <b>Acl</b> by passing in the
   * <b>Entry</b> to remove.  An <b>Entry</b> of the same sign for the
   * same <b>Principal</b> must exist in this <b>Acl</b> or this method
   * will return false.
   *
   * @param owner Owner of <b>Acl</b>.
   * @param entry <b>Entry</b> to delete from this <b>Acl</b>.
   * @return Whether the <b>Entry</b> was successfully deleted.
   */
  public boolean removeEntry(Principal owner, AclEntry entry)
    throws NotOwnerException{

    if(owner == null)
      throw new NullPointerException("arg0");
    if(entry == null)
      throw new NullPointerException("arg1");

    if(!isOwner(owner))
      throw new NotOwnerException();

    // Matching uses only the principal's name and the entry's sign; the permissions in the passed
    // entry are ignored.
    Principal p = entry.getPrincipal();
    ExtHashtable table = null;

    if(entry.isNegative())
      table = _negativeEntries;
    else
      table = _positiveEntries;


    if(!table.containsKey(p.getName()))
      return false;

    table.remove(p.getName());

    return true;
  }


  /**
   * Get a list of <b>Permission</b> associated with the passed in <b>Principal</b>.
   * This list of <b>Permission</b> is made up of all the user groups of which this particular user belongs.  This means
   * that if the user belongs to a group which in turn belongs to another group, etc..., the all the <b>Permission</b>s defined on the
   * particular <b>Principal</b>'s <b>Acl</b> and its
   * parent(s) <b>Acl</b>, to which this <b>Principal</b> belongs, and so on, will be included in this list.
   * For example, a particular subject <b>Principal</b> belongs to the <b>"administrator"</b> group and also to the <b>"payroller"</b> group;
   * the administrator group also belongs to the corporate group.  If the administrator group has an <b>"admin"</b> permission
   * and the payroller group has a <b>"payroll"</b> permission, and the coporate group a <b>"base"</b>
   * then the final permission list for this user will have permissions "payroll", "admin", and "base".
   * @param pr Principal to get the acquired permissions for.
   * @return Enumeration of permissions granted to the Principal specified, through group membership relations.
   */
  public Enumeration getPermissions(Principal pr){
    if(pr == null)
      throw new NullPointerException("arg0");

    // The order matters. Group negatives and group positives are gathered, then cancelled against
    // each other; after that the principal's own positives are added, and its own negatives are
    // removed last. For example, groups give positive {admin, base} and negative {base}, so after
    // washing {admin} remains. An own positive {base} gives {admin, base}, and an own negative
    // {admin} leaves {base}.
    Vector posPerm = new Vector();
    Vector negPerm = new Vector();
    Object tBSObject = null;
    Vector prime = null;

    Enumeration en = null;
    Enumeration tPerm = null;

    //Get a list of groups this pricipal belongs to
    Group grp;
    AclEntry ae;
    prime = getAcquiredGroup(pr);
    en = prime.elements();

    while(en.hasMoreElements()){
      grp = (Group)en.nextElement();

      if(_negativeEntries.containsKey(grp.getName())){
        tBSObject = _negativeEntries.get(grp.getName());
        ae = (AclEntry)((BSTransformable)tBSObject).getWrappedObject();
        tPerm = ae.permissions();

        Object obj2;
        while(tPerm.hasMoreElements()){
          obj2 = tPerm.nextElement();
          if(!negPerm.contains(obj2))
            negPerm.add(obj2);
        }
      }
    }

    //Then allow the positives to stand out
    en = prime.elements();
    while(en.hasMoreElements()){
      grp = (Group)en.nextElement();

      if(_positiveEntries.containsKey(grp.getName())){
        tBSObject = _positiveEntries.get(grp.getName());
        ae = (AclEntry)((BSTransformable)tBSObject).getWrappedObject();
        tPerm = ae.permissions();

        Object obj2;
        while(tPerm.hasMoreElements()){
          obj2 = tPerm.nextElement();
          if(!posPerm.contains(obj2))
            posPerm.add(obj2);
        }
      }
    }

    washPermissions(posPerm, negPerm);

    Enumeration posEnum = null;
    Enumeration negEnum = null;

    //Apply the principal's own entries on top of the group permissions
    if(pr instanceof PrincipalImpl){

      tBSObject = _negativeEntries.get(pr.getName());
      AclEntry negE = null;
      if(tBSObject != null)
        negE = (AclEntry)((BSTransformable)tBSObject).getWrappedObject();

      if(negE != null)
        negEnum = negE.permissions();
      else
        negEnum = (new Vector()).elements();


      tBSObject = _positiveEntries.get(pr.getName());
      AclEntry posE = null;
      if(tBSObject != null)
        posE = (AclEntry)((BSTransformable)tBSObject).getWrappedObject();

      if(posE != null)
        posEnum = posE.permissions();
      else
        posEnum = (new Vector()).elements();

      //Add the principal's own positive permissions, then take out its negative ones
      Object obj;
      while(posEnum.hasMoreElements()){
        obj = posEnum.nextElement();
        if(!posPerm.contains(obj))
          posPerm.add(obj);
      }

      // One remove per permission is enough, because the contains checks keep posPerm free of
      // duplicates.
      while(negEnum.hasMoreElements())
        posPerm.remove(negEnum.nextElement());

    }

    return posPerm.elements();
  }


  /**
   * Returns a list of Entries of this Acl. The entries are not copies, so any action on the entries is
   * reflected on the original entries. Any removal or additions to the returned list will not affect the original
   * list, however.
   *
   * @return Enumeration of entries.
   */
  public Enumeration entries(){

    Vector temp = new Vector();
    // Positive entries come first, then negative ones. A principal with both kinds of entry
    // appears twice.
    Enumeration tempE = _positiveEntries.elements();

    //Go thru and uncontain the objects
    while(tempE.hasMoreElements())
      temp.add(((BSTransformable)tempE.nextElement()).getWrappedObject());

    tempE = _negativeEntries.elements();
    //Go thru and uncontain the objects
    while(tempE.hasMoreElements())
      temp.add(((BSTransformable)tempE.nextElement()).getWrappedObject());

    return temp.elements();
  }

  /**
   * Checks whether a particular principal has a particular permission.  If the
   * <b>Principal</b> belongs to any groups which have entries in this
   * <b>Acl</b>, then those entries are check, allowing support of
   * a hierarchical implimentation.
   *
   * @param pr Principal to check for the permission.
   * @param perm Permission to check for.
   * @return Whether or not the pricipal has the specified permission.
   */
  public boolean checkPermission(Principal pr, Permission perm){

    if(pr == null)
      throw new NullPointerException("arg0");
    if(perm == null)
      throw new NullPointerException("arg1");

    Enumeration en = getPermissions(pr);

    while(en.hasMoreElements()){
      // The comparison uses equals on the caller's permission against the unwrapped permissions.
      if(perm.equals(en.nextElement()))
        return true;
    }

    return false;
  }

  /**
   * This method returns the Entry from this Acl for a particular
   * principal if that Principal is an member of this Acl.  The Entry
   * returned here is not a copy, but rather the entry itself.  Any operations carried
   * on the Entry will be reflected on the "real" entry, unlike the getEntries
   * method of the Acl.
   *
   * @param owner The owner who is trying to grab the Entry.
   * @param target The entry being targeted.
   * @param pos Is the entry we are trying to grab positive or negative.
   * @return The Entry for the particular principal on the Acl.
   */
  public AclEntry getEntry(Principal owner, Principal target, boolean pos)
    throws NotOwnerException{

    if(owner == null)
      throw new NullPointerException("owner");
    if(target == null)
      throw new NullPointerException("target");

    if(!isOwner(owner))
      throw new NotOwnerException();

    // An entry for the target with the requested sign must exist. If it does not, the lookup
    // returns null and this line fails with a NullPointerException.
    if(pos)
      return (AclEntry)((BSTransformable)_positiveEntries.get(target.getName())).getWrappedObject();

    return (AclEntry)((BSTransformable)_negativeEntries.get(target.getName())).getWrappedObject();
  }


  /**
   * Gets the aquired group list of the passed in Principal.  This
   * includes the groups that the principal belongs to and all of
   * their parents.  Once this list is received, getting the aquired
   * permission list is simply a non-recursive trasversal.
   * The list is received if this Acl is referenced in other
   * groups' Acl and a corresponding entry exists in those.
   *
   * @param pr The Principal to get the aquired group list of.
   * @return A Vector conatining the groups.
   */
  public Vector getAcquiredGroup(Principal pr){

    if(pr == null)
      throw new NullPointerException("pr");


    // This is a breadth-first search. It begins with pr, which is included itself if it is a
    // Group, and it only follows groups that have an entry of either sign in this Acl.
    Vector pending = new Vector();
    Vector acquiredGroups = new Vector();
    Vector totalList = new Vector();

    pending.add(pr);

    Enumeration en = _negativeEntries.elements();
    Object temp = null;
    Principal prTemp = null;

    while(en.hasMoreElements()){
      temp = en.nextElement();
      prTemp = ((AclEntry)(((BSTransformable)temp).getWrappedObject())).getPrincipal();

      if(prTemp instanceof Group){
        if(!totalList.contains(prTemp))
          totalList.add(prTemp);
      }
    }

    en = _positiveEntries.elements();
    while(en.hasMoreElements()){
      temp = en.nextElement();
      prTemp = ((AclEntry)(((BSTransformable)temp).getWrappedObject())).getPrincipal();

      if(prTemp instanceof Group){
        if(!totalList.contains(prTemp))
          totalList.add(prTemp);
      }
    }

    Group grp;
    Principal nxt;
    while(pending.size() > 0){
      nxt = (Principal)pending.remove(0);

      if(nxt instanceof Group)
        acquiredGroups.add(nxt);

      en = totalList.elements();
      while(en.hasMoreElements()){
        Object obj = en.nextElement();

        if(obj instanceof Group){
          grp = (Group)obj;

          // A group is never tested against itself. A group that is already acquired or pending is
          // not queued again, so membership cycles cannot loop forever.
          if((grp != nxt) && grp.isMember(nxt))
            if(!acquiredGroups.contains(grp) && !pending.contains(grp))
              pending.add(grp);
        }
      }
    }

    return acquiredGroups;
  }

  /**
   * Restores the transient variables from the hashtable, filling in defaults
   * for any that are missing.
   */
  public void updateTransients()
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {

    super.updateTransients();

    try{
      if(null == (_name = (String)get(NAME_ACL_KEY))){
        // Missing fields here are given defaults and marked modified, but no VersionMismatchXcp is
        // thrown.
        _name = "guest";
        setModified();
      }

      if(null == (_positiveEntries = (ExtHashtable)get(POSITIVE_ENTRIES_ACL_KEY))){
        _positiveEntries = new ExtHashtable();
        // The admin entry is seeded for a new "guest" principal. If the ownership check in
        // addEntry refuses it, setupInitialPermissions swallows the error and the table stays
        // empty. The entry is positive, so only _positiveEntries is touched before
        // _negativeEntries is restored below.
        PrincipalImpl owner = new PrincipalImpl("guest");
        setupInitialPermissions(owner);
        setModified();
      }

      if(null == (_negativeEntries = (ExtHashtable)get(NEGATIVE_ENTRIES_ACL_KEY))){
        _negativeEntries = new ExtHashtable();
        setModified();
      }

    }
    catch(ClassCastException e){
      e.printStackTrace();
      throw new IncompatibleVersionXcp();
    }
  }

  /**
   * Updates the hashtable entries that show the transients of this instance.
   */
  public void updateHashtable(){
    super.updateHashtable();
    put(NAME_ACL_KEY, _name);
    put(POSITIVE_ENTRIES_ACL_KEY, _positiveEntries);
    put(NEGATIVE_ENTRIES_ACL_KEY, _negativeEntries);
  }


  //Private Functions


  /**
   * Wipes out the negative permissions from the positive permissions
   */
  private void washPermissions(Vector pos, Vector neg){
    // iterate over a copy, since neg is modified inside the loop
    Enumeration en = new Vector(neg).elements();
    // Any permission found in both lists is removed from both, so a group negative cancels a group
    // positive however many groups grant it.
    Object obj;

    while(en.hasMoreElements()){
      obj = en.nextElement();
      if(pos.contains(obj)){
        pos.remove(obj);
        neg.remove(obj);
      }
    }
  }

  /**
   * Sets up the initial security permissions for this particular entry.  If something goes
   * wrong with the system, this can be called, but there should be no need.
   */
  private void setupInitialPermissions(Principal owner){
    // The seed entry is positive and carries only "admin".
    AclEntryImpl aclEntry = new AclEntryImpl();
    aclEntry.setPrincipal(owner);
    aclEntry.addPermission(new PermissionImpl("admin"));

    try{
      // Every exception from addEntry, including NotOwnerException, is discarded, so constructors
      // never fail at this step.
      addEntry(owner, aclEntry);
    }
    catch(Exception e){ }
  }


  //Private Representation
  private transient String _name;

  private transient ExtHashtable _positiveEntries;
  private transient ExtHashtable _negativeEntries;

  private static final int DEFAULT_HASHTABLE_SIZE = 7;
  /**
   * The count of 3 matches the name and the two entry tables written in updateHashtable.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 3;

  private static final String NAME_ACL_KEY = "_name";
  private static final String POSITIVE_ENTRIES_ACL_KEY = "_positiveEntries";
  private static final String NEGATIVE_ENTRIES_ACL_KEY = "_negativeEntries";

  /**
   * Changing this value stops earlier serialized instances from being read.
   */
  static final long serialVersionUID = -630730660366852003L;


}
