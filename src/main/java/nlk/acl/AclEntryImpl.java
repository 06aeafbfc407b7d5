package nlk.acl;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import nlk.acl.interfaces.BSTransformable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

import us.quadenia.security.acl.AclEntry;
import us.quadenia.security.acl.Permission;

/**
 * AclEntryImpl represents an <b>AclEntry</b> within an <b>Acl</b>  (Access Control List).  An AclEntryImpl is made up
 * of a <b>Principal</b> and a <b>Permission</b>s.
 * A boolean value is also set in the entry indicating whether to set this entry as a negative (otherwise it's positive,
 * more on this in the <b>Acl</b> which contains this entry).
 *
 * The AclImpl is an <b>Acl</b> (set of AclEntry(s)) for a particular <b>Owner</b>. 
 *
 * @see Acl
 * @see Owner
 * @see Permission
 * @see Principal
 */
public class AclEntryImpl
  extends Transformer
  implements AclEntry{

  /**
   * Creates an instance of AclEntryImpl.  By default, the entry is empty and no <b>Principal</b> is set.
   */
  public AclEntryImpl(){
    // The count of 3 matches the three keys that updateHashtable writes.
    super(TRANSIENT_VARIABLE_COUNT);
    _permissions = new ExtVector();
  }

  /**
   * Creates an instance of AclEntryImpl by coping the contents of the passed AclEntry into a new AclEntryImpl.
   * When this is completed, the copied AclEntryImpl will be identical, but not equals to, the passed AclEntry.
   * A none null, not emtpy, AclEntry object must be passed into this constructor.
   *
   * @param arg0 AclEntry to copy from.
   */
  public AclEntryImpl(AclEntry arg0){
    super(TRANSIENT_VARIABLE_COUNT);
    _permissions = new ExtVector();

    // The null check has to follow super(), so a null argument fails only after the base object
    // and the permission list exist.
    if(arg0 == null)
      throw new NullPointerException("arg0");

    Principal p = arg0.getPrincipal();
    if(p != null)
      setPrincipal(p);

    Enumeration en = arg0.permissions();
    while(en.hasMoreElements()){
      Permission perm = (Permission)en.nextElement();
      // Each permission is rebuilt as a PermissionImpl before it is added, so this entry does not
      // hold the caller's permission objects.
      perm = new PermissionImpl(perm);
      addPermission(perm);
    }

    // The sign is copied last; it does not affect how permissions or the principal are stored.
    if(arg0.isNegative())
      setNegativePermissions();
  }

  /**
   * Creates an empty AclEntryImpl that keeps the given ObjectId.
   */
  public AclEntryImpl(ObjectId id){
    // The super call has to come first, so id is checked only after it has been passed up.
    super((id != null)?(id):(null), TRANSIENT_VARIABLE_COUNT);

    if(id == null)
      throw new NullPointerException("id");

    _permissions = new ExtVector();
  }

  /**
   * Set this AclEntry for a specific Principal.
   *
   * @param arg0 Principal to set the entry for.
   * @return Whether the Principal was successfully set.
   */
  public boolean setPrincipal(Principal arg0){

    if(arg0 == null)
      throw new NullPointerException("arg0");

    // A principal can be set only once. Any later call returns false, even with a different
    // principal, and so does a principal that transforms to null.
    Object target = PrincipalImpl.transform(arg0);
    if((_principal == null) && (target != null)){
      _principal = target;
      return true;
    }

    return false;
  }


  /**
   * Returns the Principal of who this AclEntry is for.
   *
   * @return The AclEntry for who this AclEntry is for.
   */
  public Principal getPrincipal(){
    if(_principal == null)	
      return null;
		
    // The stored principal is in transformed form; callers get the wrapped original back.
    return (Principal)((BSTransformable)_principal).getWrappedObject();
  }

  /**
   * Sets whether this AclEntry is for a negative permission.
   * Setting a permission to negative in a AclEntry (which is still added to an Acl, but
   * as a negative entry) will take away those permission from the Principal.
   * This of course will make sure that the permission is added every- where in the
   * group membership heriarchy, otherwise adding a negative entry will cause no
   * effect at all.
   */
  public void setNegativePermissions(){
    // Nothing in this class clears the flag once it is set.
    _isNegEntry = true;
  }

  /**
   * Is this Entry Negative or Positive.
   * This method will return whether or not this AclEntry is for negative permissions or positive.
   * A negative AclEntry is one that takes permissions from a particular Person.
   *
   * @return Whether this is a negative AclEntry.
   */
  public boolean isNegative(){
    return _isNegEntry;
  }

  /**
   * Add a permission to the AclEntry.  The permission must conform to the <b>Permission</b> objects.
   *
   * @return Whether the Permission was successfully added.
   */
  public boolean addPermission(Permission arg0){

    if(arg0 == null)
      throw new NullPointerException("arg0");

    // Permissions are stored in transformed form, so the duplicate check uses equals on that form.
    // Two permissions equal there are kept once, and the method returns false for the second.
    Object target = PermissionImpl.transform(PermissionImpl.class, arg0);

    if(!_permissions.contains(target)){
      _permissions.addElement(target);
      return true;
    }
    return false;
  }

  /**
   * Removes a permission from the AclEntry.  The permission must conform to the <b>Permission</b> objects.
   *
   * @return Whether the <b>Permission</b> was successfully removed.
   */
  public boolean removePermission(Permission arg0){

    if(arg0 == null)
      throw new NullPointerException("arg0");


    Object target = PermissionImpl.transform(PermissionImpl.class, arg0);
    if(_permissions.contains(target)){
      _permissions.removeElement(target);
      return true;
    }
    return false;
  }

  /**
   * Check if there is a specific permission within this AclEntry.
   * @param arg0 Permission to check for.
   * @return Whether the Permission is in the AclEntry.
   */
  public boolean checkPermission(Permission arg0){
    if(arg0 == null)
      throw new NullPointerException("arg0");

    Object target = PermissionImpl.transform(PermissionImpl.class, arg0);

    return _permissions.contains(target);
  }

  /**
   * Get a list of the permissions for this AclEntry in an enumerator
   * @return List of permissions in this AclEntry.
   */
  public Enumeration permissions(){
    // A fresh Vector of unwrapped objects is returned, so changing it does not affect the entry.
    // Every stored element must be a BSTransformable.
    Vector temp = new Vector();
    Enumeration en = _permissions.elements();

    while(en.hasMoreElements()){
      BSTransformable obj = (BSTransformable)en.nextElement();
      temp.add(obj.getWrappedObject());
    }

    return temp.elements();
  }

  /**
   * Clone this AclEntry.  Creates a completely duplicate instance of this object which is independent
   * of this object.
   *
   * @return Duplicate independent instance of this object.
   */
  public Object clone(){
    // The copy is built with the no-id constructor, so it does not share this entry's ObjectId.
    AclEntryImpl obj = new AclEntryImpl();

    for(int i = 0; i < _permissions.size(); i++){
      Object temp = _permissions.elementAt(i);

      // BSWrapper elements are unwrapped so addPermission transforms the plain permission again.
      // Other elements are passed on as stored.
      if(BSWrapper.class.isInstance(temp))
        temp = ((BSWrapper)temp).getWrappedObject();


      obj.addPermission((Permission)temp);
    }

    if(_isNegEntry)
      obj.setNegativePermissions();

    // The principal is set on a fresh entry, so setPrincipal cannot be refused by an earlier
    // principal.
    Principal p = getPrincipal();
    if(p != null)
      obj.setPrincipal(p);

    return obj;
  }


  /**
   * Sets and transient variable if vesion number of the object is expected to differ
   * from what the old or current version of the object is.
   */
  public void updateTransients()
    throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp{

    super.updateTransients();
    // Each missing field is replaced with a default and marked modified. VersionMismatchXcp is
    // thrown only after all three fields are filled, so the object stays usable.
    boolean versionMismatch = false;

    Boolean temp = null;

    try{

      // The read and the assignment happen together; a wrong stored type goes to the
      // ClassCastException handler below.
      if(null == (_permissions = (ExtVector)get(PERMISSIONS_ACL_KEY))){
        _permissions = new ExtVector();
        setModified();
        versionMismatch = true;
        System.out.println("In entry prob with permiss and had a problem");
      }

      if(null == (_principal = get(PRINCIPAL_ACL_KEY))){
        _principal = null;
        setModified();
        versionMismatch = true;
        System.out.println("In entry prob with principal and had a problem");
      }

      if(null == (temp = (Boolean)get(IS_NEGATIVE_ENTRY_ACL_KEY))){
        _isNegEntry = false;
        setModified();
        versionMismatch = true;
        System.out.println("In entry prob with bool and had a problem");
      }
      else
        _isNegEntry = temp.booleanValue();

    }
    catch(ClassCastException e){
      // A field that is present but has the wrong type is treated as incompatible rather than
      // mismatched.
      throw new IncompatibleVersionXcp();
    }

    if(versionMismatch)
      throw new VersionMismatchXcp();

  }

  /**
   * Writes the local variables of this instance into the ExtHashtable.
   */
  public void updateHashtable(){
    super.updateHashtable();

    // These keys must match the ones read back in updateTransients.
    put(IS_NEGATIVE_ENTRY_ACL_KEY, Boolean.valueOf(_isNegEntry));
    put(PERMISSIONS_ACL_KEY, _permissions);
    put(PRINCIPAL_ACL_KEY, _principal);
  }

  //Private Representation
  private transient boolean _isNegEntry = false;
  private transient Object _principal;
  private transient ExtVector _permissions;

  /**
   * These strings are the names under which values are stored; renaming one makes earlier stored
   * data look like a missing field.
   */
  private static final String PRINCIPAL_ACL_KEY = "_principal";
  private static final String PERMISSIONS_ACL_KEY = "_permissions";
  private static final String IS_NEGATIVE_ENTRY_ACL_KEY = "_isNegEntry";

  private static final int DEFAULT_HASHTABLE_SIZE = 7;
  private static final int TRANSIENT_VARIABLE_COUNT = 3;

  /**
   * Changing this value stops earlier serialized instances from being read.
   */
  static final long serialVersionUID = -630730660366852004L;
}
