package nlk.base;

import java.util.Hashtable;

import nlk.acl.PrincipalImpl;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This class defines a Principal which supports a single password.
 */
public class AcctPwdPrincipal extends PrincipalImpl {
   
   // Instance Variables- --------------------------------------------------------
   /** The principal's password. */
   private String _password = null;
   
   // Constant Strings ---------------------------------------------------------------
   /** The Hashtable key for the principal's password. */
   private static final String PASSWORD_KEY = "_password";
   /** The total number of this Object's transient variables,
    * including those of its superclasses. */
   private static final int TRANSIENT_VARIABLE_COUNT = 1;
   private static final long serialVersionUID = 6987215615881992846L;

   // Constructors -------------------------------------------------------------------
   /** Creates an instance of this class using the given principal name.
    * @param name A String name for this Principal.
    */
   public AcctPwdPrincipal(String name) {
      super(name);
   }
   
   /** Creates an instance of this class using the given principal name and password.
    * @param name A String name for this Principal.
    * @param password The password for this Principal.
    */
   public AcctPwdPrincipal(String name, String password) {
      super(name);
      _password = password;
   }
   
   /** Creates an instance of this class with room for the subclass's fields.
    * @param subclassHashtableSize The number of slots the subclass wants.
    */
   public AcctPwdPrincipal(int subclassHashtableSize) {
      // The subclass slots are added to this class's one slot.
      super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
   }
   
   /** Creates an instance of this class with the given ID.
    * @param id The ID of the persistent object.
    */
   public AcctPwdPrincipal(ObjectId id) {
      super(id, TRANSIENT_VARIABLE_COUNT);
   }
   
   /** Creates an instance of this class with the given ID.
    * @param id The ID of the persistent object.
    * @param subclassHashtableSize The number of slots the subclass wants.
    */
   public AcctPwdPrincipal(ObjectId id, int subclassHashtableSize) {
      super(id, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
   }
   
   /** Returns a String which serves as this principal's password.
    * @return A String.
    */
   public String getPassword() {
      return _password;
   }
   
   // Instance Methods ---------------------------------------------------------------
   /** Determines whether the given Object is equal to this Object.
    * @param obj An object to compare with this object.
    * @return true only if the specified Object is also an AcctPwdPrincipal, is equal
    *         according to the superclass and has the same password ignoring case;
    *         otherwise, false.
    */
   public boolean equals (Object obj)
   {
      // Requires the same type, superclass equality and passwords equal ignoring case. Any
      // exception, such as a null password on the other side, yields false.
      try
      {
         // just do the superclass stuff and compare the password as well
         if ((! (obj instanceof AcctPwdPrincipal)) || (!super.equals(obj)) ||
         (! (((AcctPwdPrincipal)obj).getPassword ()).equalsIgnoreCase (_password)))
            return false;
         else
            return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }
   
   // updateables --------------------------------------------------------------------
   /** Initializes this Object from its Hashtable. */
   public void updateTransients() throws IncompatibleVersionXcp,
         EssentialFieldMissingXcp, VersionMismatchXcp
   {
      
      // Called outside the try, so only a wrongly typed password is turned into
      // IncompatibleVersionXcp here.
      super.updateTransients();
      
      try
      {
         // Password object.
         if (null == (_password = (String) get (PASSWORD_KEY)))
            throw new EssentialFieldMissingXcp(PASSWORD_KEY);
      }
      catch (ClassCastException e)
      {
         throw new IncompatibleVersionXcp();
      }
   }
   
   /** Stores my transient fields in my Hashtable. */
   public void updateHashtable()
   {
      super.updateHashtable();
      
      // Stored under the key updateTransients requires, so a null password here makes the next
      // updateTransients throw EssentialFieldMissingXcp.
      put(PASSWORD_KEY, _password);
   }
   
   /**
    * ap2 is a separate object equal to ap1. Whether the second lookup finds "string" depends on
    * the superclass's hashCode.
    */
   public static void main (String args[])
   {
      AcctPwdPrincipal ap1 = new AcctPwdPrincipal ("hello", "there");
      AcctPwdPrincipal ap2 = new AcctPwdPrincipal ("hello", "there");
      Hashtable h = new Hashtable ();
      h.put (ap1, "string");
      String s = (String) h.get (ap1);
      System.out.println (s);
      s = (String) h.get (ap2);
      System.out.println (s);
      System.out.println (ap1.equals (ap2));
   }
}
