package nlk.base;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents a collection of accounts and passwords.
 */
public class AccountsPasswords extends ExtHashtable
{
   private static final long serialVersionUID = 1109117898666011632L;

   /** Adds the specified account/password pair, replacing any
    * pair with the same account.
    * @param userId The String identifying the account.
    * @param password The String password for the account.
    */
   public void add (String userId, String password)
   {
      // Keyed by account, so adding an existing account replaces its entry. The new entry starts
      // not persisted.
      put (userId, new AccountPassword(userId,password));
   }

   /** Returns the password for the specified account.
    * @param user A String specifying the account.
    * @return If an entry for the specified user is found, then its password is returned; otherwise null is returned.
    */
   public String getPassword (String user)
   {
      // Assumes every value is an AccountPassword; any other value makes this cast throw
      // ClassCastException.
      AccountPassword ap = (AccountPassword)get (user);

      if (null != ap)
         return ap._password;
      else
         return null;
   }

   /** Returns a Vector with the elements of this AccountPasswords Object.
    * The Objects of the Vector returned are the
    * {@link nlk.base.AccountPassword AccountPassword Objects} stored in this Object.
    * @return a Vector of AccountPassword Objects.
    */
   public Vector toVector ()
   {
      // The Vector is newly built, so adding to or removing from it leaves this table unchanged.
      // The entries themselves are shared.
      Vector v = new Vector ();
      Enumeration e = this.elements ();

      while (e.hasMoreElements ())
         v.addElement (e.nextElement ());

      return v;
   }

   /** Returns a new object that is this Object's clone.
    * @exception java.lang.CloneNotSupportedException Never thrown
    */
   public Object clone () throws CloneNotSupportedException
   {
      return super.clone ();
   }
}
