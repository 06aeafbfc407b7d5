/*
 * Holds one account name together with an optional password and a permission Vector. The account
 * is set only by a constructor and has no setter. Each constructor and setter rejects a null
 * argument with a NullPointerException that names the parameter.
 */
package nlk.base;

import java.util.Vector;

public class ACLEntry
{
   private String _account = null;
   private String _password = null;
   /**
    * Stays null after the one-argument constructor until setPermissions is called.
    */
   private Vector _perms = null;

   // Constructors ---------------------------------------------------------------
   public ACLEntry (String account)
   {
      super();

      if (null == account)
         throw new NullPointerException("account");

      _account = account;
   }

   public ACLEntry (String account, Vector perms)
   {
      super();

      if (null == account)
         throw new NullPointerException("account");
      if (null == perms)
         throw new NullPointerException("perms");

      _account = account;
      // The caller's Vector is stored as given, so later changes to it show through
      // getPermissions.
      _perms = perms;
   }

   // Instance Methods -----------------------------------------------------------
   public String getAccount ()
   {
      return (_account);
   }

   public String getPassword () { return _password; }

   public void setPassword (String password)
   {
      if (null == password)
         throw new NullPointerException ("password");

      _password = password;
   }


   public Vector getPermissions ()
   {
      return (_perms);
   }

   public void setPermissions (Vector perms)
   {
      if (null == perms)
         throw new NullPointerException ("perms");

      _perms = perms;
   }

}
