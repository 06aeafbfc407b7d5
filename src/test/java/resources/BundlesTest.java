package resources;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Every resource bundle the sources name loads from the class path, and holds the keys the
 * sources read from it. The sources under src/main/java are scanned when the test runs: a bundle
 * is a string literal "&lt;package&gt;.encodings.&lt;Name&gt;" (dots or slashes), or the class's own
 * bundle where it calls new I18N(this). Keys are the literals passed to getString/getstr/getObject
 * on a plain i18n field or local (_i18n, _i18N, _I18N, i18n) in a file that names exactly one bundle.
 */
public class BundlesTest
{
   /**
    * Matches a quoted name whose next-to-last segment is "encodings", with dots or slashes
    * (slashes become dots below). Example: "nlk/dtclient/encodings/UserInfoDialog".
    */
   private static final Pattern BUNDLE =
      Pattern.compile("\"([A-Za-z0-9_]+(?:[./][A-Za-z0-9_]+)*[./]encodings[./][A-Za-z0-9_]+)\"");
   /**
    * Either argument means the file's own bundle, whose name ownBundle derives from the file's
    * path.
    */
   private static final Pattern OWN = Pattern.compile("new\\s+I18N\\s*\\(\\s*(this|_thisModule)\\s*\\)");
   /**
    * The lookbehind keeps x.i18n.getString and my_i18n.getString from matching. Group 1 is the key
    * literal as written in the source.
    */
   private static final Pattern KEY = Pattern.compile(
      "(?<![\\w.])(?:_i18n|_i18N|_I18N|i18n)\\s*\\.\\s*(?:getString|getstr|getObject)\\s*\\(\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

   @Test
   public void everyNamedBundleLoadsWithTheKeysItsReadersUse() throws IOException
   {
      List<String> missing = new ArrayList<>();
      int bundles = 0, keys = 0;
      Set<String> seen = new LinkedHashSet<>();
      for (Path p : javaSources())
      {
         String src = stripComments(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
         Set<String> names = new LinkedHashSet<>();
         Matcher m = BUNDLE.matcher(src);
         while (m.find())
            names.add(m.group(1).replace('/', '.'));
         if (OWN.matcher(src).find())
            names.add(ownBundle(p));
         for (String name : names)
         {
            // Each distinct bundle is counted once, but a missing bundle is reported once for
            // every file that names it.
            if (seen.add(name))
               bundles++;
            if (load(name) == null)
               missing.add("bundle " + name + " (named in " + p.getFileName() + ")");
         }
         // Keys are checked only when the file names exactly one bundle, because with two or more
         // the source does not show which bundle a reader uses.
         if (names.size() != 1)
            continue;
         ResourceBundle rb = load(names.iterator().next());
         // A bundle that does not load is already reported above.
         if (rb == null)
            continue;
         Matcher k = KEY.matcher(src);
         while (k.find())
         {
            keys++;
            if (!rb.containsKey(k.group(1)))
               missing.add("key " + k.group(1) + " in " + names.iterator().next() + " (read by " + p.getFileName() + ")");
         }
      }
      // The sources are found relative to the working folder, so a wrong folder would find nothing
      // and pass. These floors make that fail instead.
      assertTrue("no bundles found: is the working folder the project folder?", bundles > 100);
      assertTrue("no keys checked", keys > 1000);
      assertTrue(missing.size() + " missing:\n" + String.join("\n", missing), missing.isEmpty());
   }

   /**
    * Dialogs that show a failed check by its message: the panel throws new Exception("key"), and
    * the dialog shows the texts key_title and key of its own bundle.
    */
   @Test
   public void everyCheckMessageOfADialogsPanelHasItsTexts() throws IOException
   {
      String[][] dialogs = {
         { "nlk.dtclient.encodings.UserInfoDialog", "nlk/dtclient/gui/panels/UserInfoPanel.java" },
         { "nlk.dtclient.encodings.DTCreationDialog", "nlk/dtclient/gui/panels/DTInfoPanel.java" } };
      // Only messages made of word characters count as keys.
      Pattern thrown = Pattern.compile("throw\\s+new\\s+Exception\\s*\\(\\s*\"(\\w+)\"");
      List<String> missing = new ArrayList<>();
      for (String[] d : dialogs)
      {
         ResourceBundle rb = load(d[0]);
         Matcher m = thrown.matcher(new String(Files.readAllBytes(Paths.get("src", "main", "java", d[1])),
                                               StandardCharsets.UTF_8));
         int n = 0;
         for (; m.find(); n++)
            for (String key : new String[] { m.group(1), m.group(1) + "_title" })
               if (!rb.containsKey(key))
                  missing.add(key + " in " + d[0]);
         // If the panel changes how it throws its checks, nothing would match and the test would
         // pass. The floor of 5 makes that fail instead.
         assertTrue("no checks found in " + d[1], n >= 5);
      }
      assertTrue(missing.size() + " missing:\n" + String.join("\n", missing), missing.isEmpty());
   }

   static List<Path> javaSources() throws IOException
   {
      // The path is relative to the working folder. The list is sorted so reports come out in a
      // stable order.
      try (Stream<Path> s = Files.walk(Paths.get("src", "main", "java")))
      {
         return s.filter(f -> f.toString().endsWith(".java")).sorted().collect(Collectors.toList());
      }
   }

   static String ownBundle(Path p)
   {
      Path rel = Paths.get("src", "main", "java").relativize(p);
      // Windows separators are made into slashes. Example: src/main/java/nlk/x/Foo.java gives
      // nlk/x/Foo, which becomes nlk.x.encodings.Foo.
      String cls = rel.toString().replace('\\', '/').replaceAll("\\.java$", "");
      // The file must be in a package. With no slash, substring(0, -1) throws.
      int slash = cls.lastIndexOf('/');
      return cls.substring(0, slash).replace('/', '.') + ".encodings." + cls.substring(slash + 1);
   }

   private static ResourceBundle load(String name)
   {
      try
      {
         return ResourceBundle.getBundle(name);
      }
      catch (MissingResourceException xcp)
      {
         // Null means the bundle is missing, and callers record it.
         return null;
      }
   }

   /** The source without its comments; string and char literals are kept as they are. */
   static String stripComments(String s)
   {
      StringBuilder out = new StringBuilder(s.length());
      int i = 0, n = s.length();
      while (i < n)
      {
         char c = s.charAt(i);
         if (c == '"' || c == '\'')
         {
            int j = i + 1;
            while (j < n && s.charAt(j) != c)
               j += (s.charAt(j) == '\\') ? 2 : 1;
            // An unterminated literal at the end of the text is copied up to the end, without
            // reading past it.
            out.append(s, i, Math.min(j + 1, n));
            i = j + 1;
         }
         else if (s.startsWith("//", i))
         {
            int j = s.indexOf('\n', i);
            // The newline itself is kept.
            i = (j < 0) ? n : j;
         }
         else if (s.startsWith("/*", i))
         {
            int j = s.indexOf("*/", i + 2);
            out.append(' ');
            // An unclosed comment runs to the end of the text.
            i = (j < 0) ? n : j + 2;
         }
         else
         {
            out.append(c);
            i++;
         }
      }
      return out.toString();
   }
}
