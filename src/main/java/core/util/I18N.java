package core.util;

import core.base.Module;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Localised strings of one resource bundle, found by name in the class path for the default
 * locale. A module may pass itself instead of a name: its bundle is then
 * "&lt;package&gt;.encodings.&lt;ClassName&gt;".
 * <p>
 * A bundle that cannot be found is reported once on stderr and then behaves as an empty bundle;
 * a key the bundle does not hold is returned as "MISSING I18N KEY=" and the key (and reported),
 * so callers can tell a missing translation without being stopped.
 */
public class I18N
{
   public I18N(String bundleName)
   {
      this(bundleName, Locale.getDefault());
   }

   public I18N(Module module)
   {
      this(bundleNameFor(module.getClass()), Locale.getDefault());
   }

   public I18N(String bundleName, Locale locale)
   {
      // Slashes become dots, so a resource path such as "a/b/C" and the bundle name "a.b.C" find
      // the same bundle.
      _bundleName = bundleName.replace('/', '.');
      _locale = locale;
      ResourceBundle rb = null;
      try
      {
         rb = ResourceBundle.getBundle(_bundleName, locale);
      }
      catch (MissingResourceException xcp)
      {
         System.err.println("I18N: resource bundle not found: " + _bundleName);
      }
      // _bundle stays null when the bundle is missing. Every accessor checks for that, so the
      // instance then acts as an empty bundle.
      _bundle = rb;
   }

   /** "&lt;package&gt;.encodings.&lt;SimpleName&gt;" for the given class. */
   public static String bundleNameFor(Class cls)
   {
      // A class in the unnamed package gives "encodings.<SimpleName>" with no prefix.
      String pkg = (cls.getPackage() == null) ? "" : cls.getPackage().getName() + ".";
      return pkg + "encodings." + cls.getSimpleName();
   }

   public String getBundleName()
   {
      return _bundleName;
   }

   public ResourceBundle getBundle()
   {
      return _bundle;
   }

   public boolean containsKey(String key)
   {
      return _bundle != null && _bundle.containsKey(key);
   }

   public String getString(String key)
   {
      Object value = getObject(key);
      return (value == null) ? "MISSING I18N KEY=" + key : value.toString();
   }

   /** The string for key with {0}, {1}, ... replaced by args, as MessageFormat does it. */
   public String getString(String key, Object[] args)
   {
      String pattern = getString(key);
      // Without args the pattern is not run through MessageFormat. For example, "It''s" keeps both
      // quotes here, but becomes "It's" when args are given.
      if (args == null || args.length == 0)
         return pattern;
      try
      {
         MessageFormat mf = new MessageFormat(pattern, _locale);
         return mf.format(args);
      }
      catch (IllegalArgumentException xcp)
      {
         // A pattern MessageFormat cannot parse, such as one with an unmatched brace, comes back
         // unformatted instead of failing.
         return pattern;
      }
   }

   public String getString(String key, String[] args)
   {
      // The cast selects the Object[] overload. Without it this call would pick this method again
      // and recurse.
      return getString(key, (Object[])args);
   }

   /** The object for key, or null (reported on stderr) when the bundle holds no such key. */
   public Object getObject(String key)
   {
      if (_bundle != null && key != null)
      {
         try
         {
            return _bundle.getObject(key);
         }
         catch (MissingResourceException xcp)
         {
            // reported below
         }
      }
      // A missing bundle was reported once by the constructor, so a missing key is only reported
      // when a bundle exists. A null key is reported as no key 'null'.
      if (_bundle != null)
         System.err.println("I18N: no key '" + key + "' in " + _bundleName);
      return null;
   }

   /** The language of the bundle's locale ("en", "es", ...). */
   public String getLanguage()
   {
      // A bundle found by fallback, such as the base bundle, has a locale with an empty language;
      // the requested locale's language is used instead.
      if (_bundle != null && _bundle.getLocale() != null
          && _bundle.getLocale().getLanguage().length() > 0)
         return _bundle.getLocale().getLanguage();
      return _locale.getLanguage();
   }

   public Locale getLocale()
   {
      return _locale;
   }

   public Locale getDefaultLocale()
   {
      return Locale.getDefault();
   }

   /**
    * Every locale the Java runtime offers that names a language, sorted by display name. This
    * is slow enough that callers build it in a background thread and cache it.
    */
   public static Vector getLocaleList()
   {
      Vector list = new Vector();
      Locale[] locales = Locale.getAvailableLocales();
      for (int i = 0; i < locales.length; i++)
         if (locales[i].getLanguage().length() > 0)
            list.add(locales[i]);
      // The Collator sorts display names by the default locale's rules rather than by char code.
      final Collator collator = Collator.getInstance();
      Collections.sort(list, new Comparator()
      {
         public int compare(Object a, Object b)
         {
            return collator.compare(((Locale)a).getDisplayName(), ((Locale)b).getDisplayName());
         }
      });
      return list;
   }

   protected final String _bundleName;
   protected final Locale _locale;
   protected final ResourceBundle _bundle;
}
