/*
 * Carries a manager's name, account and email, and converts them to and from text. toString writes
 * each field as a tagged line. The String constructor reads that tagged form, or falls back to a
 * comma-separated "name,account,email" string, so the output of toString can be parsed back.
 */
package nlk.base;

import java.io.Serializable;
import java.util.StringTokenizer;

/***************************************************************************
 *
 * Holds the name, account and email of an account manager
 *
 ************************************************************************** */

public class AccountManagerInfo implements Serializable
{
   public static final String XML_PREFIX = "<acctMgrInfo-attr name=\"";
   public static final String XML_POSTFIX = "</acctMgrInfo-attr>";
   public static final String NAME_KEY = "name";
   public static final String ACCOUNT_KEY = "account";
   public static final String EMAIL_KEY = "email";

   public static String getPrefixForKey(String key_in)
   {
      return XML_PREFIX + key_in + "\">";
   }

   /**
    * Returns the text between the key's opening tag and the next closing tag after it, or null
    * when that opening tag is absent. For example, key "account" looks for the opening tag whose
    * name attribute is "account".
    */
   public static String getValueOfKey(String key_in, String s_in)
   {
      String prefix = getPrefixForKey(key_in);
      int start = s_in.indexOf(prefix);
      if (start >= 0)
      {
         int end = s_in.indexOf(XML_POSTFIX, start);
         return s_in.substring(start + prefix.length(), end);
      }
      return null;
   }

   public String _name, _account, _email;

   public static final String DELIM = ",";

   private static final long serialVersionUID = 3839089850286480350L;

   public AccountManagerInfo(String name, String account, String email)
   {
      _name = name;
      _account = account;
      _email = email;
   }

   public AccountManagerInfo(String s)
   {
      // see if it is "new style", since that's the way it should be
      // used
      _name = getValueOfKey(NAME_KEY, s);
      // The tagged form is recognised only by its name tag, so input without one is always parsed
      // as comma-separated.
      if (_name == null)
      {
         // we have "old style" -- "name,account,email"
         // order is important

         StringTokenizer tokenizer = new StringTokenizer(s, DELIM);
         // StringTokenizer drops empty tokens, so "a,,b,c" still counts three. Tokens after the
         // third are ignored.
         if (tokenizer.countTokens() < 3)
         {
            throw new IllegalArgumentException("improperly formatted string: " + s);
         }

         _name = tokenizer.nextToken();
         _account = tokenizer.nextToken();
         _email = tokenizer.nextToken();
      }
      else
      {
         // A missing account or email tag leaves that field null.
         _account = getValueOfKey(ACCOUNT_KEY, s);
         _email = getValueOfKey(EMAIL_KEY, s);
      }
   }

   public String toString()
   {
      String s = getPrefixForKey(NAME_KEY) + _name + XML_POSTFIX;
      s += "\n" + getPrefixForKey(ACCOUNT_KEY) + _account + XML_POSTFIX;
      s += "\n" + getPrefixForKey(EMAIL_KEY) + _email + XML_POSTFIX;
      return s;
   }

   public static void main(String[] args)
   {
      // The comma in the name survives here because toString uses the tagged form. Comma-separated
      // input would split that name in two.
      AccountManagerInfo info = new AccountManagerInfo("Doe, Jane", "jdoe", "jdoe@mail.example");
      System.out.println(info);
      AccountManagerInfo info2 = new AccountManagerInfo(info.toString());
      System.out.println("info2:");
      System.out.println(info2._name);
      System.out.println(info2._account);
      System.out.println(info2._email);

      AccountManagerInfo info3 = new AccountManagerInfo("Jane Doe,jdoe,jdoe@mail.example");
      System.out.println("info3:");
      System.out.println(info3._name);
      System.out.println(info3._account);
      System.out.println(info3._email);
      System.out.println(info3);
   }
}
