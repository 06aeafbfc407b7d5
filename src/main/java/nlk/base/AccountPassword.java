package nlk.base;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This class represents a single account/password entry.
 */
public class AccountPassword extends BaseStorableObject
{
   /** The account name.
    */
   public transient String _account = null;

   /** The password for the account.
    */
   public transient String _password = null;

   /** indicates if the password has been persisted or not
    */
   public transient boolean _isPersisted = false;

   // Constant Strings -----------------------------------------------------------
   /** account key (string) */
   public static final String ACCOUNT_KEY = "account";
   /** * password key (string) */
   public static final String PASSWORD_KEY = "password";
   /** is.persisted key (string) */
   public static final String IS_PERSISTED_KEY = "is.persisted";
   /** The total number of this Object's transient variables,
    * including those of its superclasses. */
   private static final int TRANSIENT_VARIABLE_COUNT = 3;
   private static final long serialVersionUID = 5823011690537518726L;

   // Constructors ---------------------------------------------------------------
   /** Creates a new AccountPassword with the specified name and password,
    * not marked as persisted. */
   public AccountPassword(String account_in, String password_in)
   {
      // Reserves hashtable slots for the transient fields.
      super(TRANSIENT_VARIABLE_COUNT);

      _account = account_in;
      _password = password_in;
   }

   /** Creates a new AccountPassword with the specified name, password
    * and persisted flag. */
   public AccountPassword(String account_in, String password_in, boolean isPersisted_in)
   {
      super(TRANSIENT_VARIABLE_COUNT);

      _account = account_in;
      _password = password_in;
      _isPersisted = isPersisted_in;
   }

   /** Creates an AccountPassword with the given ObjectId. */
   public AccountPassword(ObjectId id)
   {
      super(id, TRANSIENT_VARIABLE_COUNT);
   }

   /** constructor for subclasses */
   protected AccountPassword(ObjectId id, int subclassHashtableSize)
   {
      // Subclass slots are added on top of this class's own.
      super(id,TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
   }

   // Instance Methods -----------------------------------------------------------
   /** Initializes this Object from its Hashtable. */
   public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp,
         VersionMismatchXcp
   {
      try
      {
         // Superclass fields are restored before this class's own.
         super.updateTransients();

         // get account
         if (null == (_account = (String) get(ACCOUNT_KEY)))
            throw new EssentialFieldMissingXcp(ACCOUNT_KEY);

         // get password
         if (null == (_password = (String)get(PASSWORD_KEY)))
            throw new EssentialFieldMissingXcp(PASSWORD_KEY);

         // get if it's persisted
         Boolean b = null;
         // A missing flag loads as persisted, so entries stored without it count as already
         // persisted.
         if (null == (b = (Boolean)get(IS_PERSISTED_KEY)))
            _isPersisted = true;
         else
            _isPersisted = b.booleanValue();
      }
      catch (ClassCastException e)
      {
         // A stored value of the wrong type surfaces as IncompatibleVersionXcp.
         throw new IncompatibleVersionXcp();
      }
   }

   /** Compares this entry to another for equality.
    * @param o the other entry to compare for equality.
    * @return true if the entries have the same account and password, otherwise false.
    */
   public boolean equals(Object o)
   {
      if (o instanceof AccountPassword)
      {
         AccountPassword other = (AccountPassword) o;
         // Compares account and password only; the persisted flag is ignored. A null account or
         // password on the other entry throws NullPointerException.
         return other._account.equals(_account) && other._password.equals(_password);
      }
      else
         return false;
   }

   /** Stores my transient fields in my Hashtable. */
   public void updateHashtable()
   {
      super.updateHashtable();

      put(ACCOUNT_KEY, _account);
      put(PASSWORD_KEY, _password);
      // Stored as a Boolean to match the cast in updateTransients.
      put(IS_PERSISTED_KEY,Boolean.valueOf(_isPersisted));
   }

   /** Returns a new object that is this Object's clone.
    * @exception java.lang.CloneNotSupportedException Never thrown
    */
   public Object clone() throws CloneNotSupportedException
   {
      // Built through the two-argument constructor, so only the account, password and persisted
      // flag are taken from this object.
      AccountPassword clone = new AccountPassword(_account,_password);
      clone._isPersisted = _isPersisted;      
      return clone;
   }
}
