/*
 * Scans each source under src/main/java, with comments removed by BundlesTest.stripComments, for
 * three forms of loading an image by a literal name. Each match becomes the class-path path the
 * code would look in, and that path must hold a decodable image. The source file's package folder
 * is the base for relative names. Missing images are collected so one run lists them all, and a
 * floor on the number of loads found catches a scan of the wrong folder.
 */
package resources;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Every image the sources load by a literal name is on the class path where the code looks for
 * it, and decodes as an image. The sources are scanned when the test runs:
 * ImageLoader.getImageAs...(this, "name"[, "sub"]) looks in &lt;package&gt;/images/[sub/]name and
 * then &lt;package&gt;/[sub/]name (core.util.ImageLoader's convention); getClass().getResource("x.gif")
 * or Name.class.getResource("x.gif") is relative to the package unless it starts with '/';
 * getClassLoader().getResource("a/x.gif") is from the class-path root.
 */
public class ImagesTest
{
   /**
    * Matches a quoted name with a common image extension; names built at run time never match.
    */
   private static final String IMG = "[^\"]+\\.(?:gif|GIF|png|PNG|jpg|jpeg)";
   /**
    * Group 1 is the file name and group 2 the optional sub-folder argument.
    */
   private static final Pattern LOADER = Pattern.compile(
      "ImageLoader\\s*\\.\\s*getImageAs\\w+\\s*\\(\\s*this\\s*,\\s*\"(" + IMG + ")\"\\s*(?:,\\s*\"([^\"]*)\"\\s*)?\\)");
   /**
    * Accepts getClass(), this.getClass() or a capitalised Name.class. The lookbehind keeps
    * x.getClass() from matching as a bare getClass(), since that call may resolve against another
    * package.
    */
   private static final Pattern RELATIVE = Pattern.compile(
      "(?:(?<![\\w.])getClass\\(\\)|this\\.getClass\\(\\)|\\b[A-Z]\\w*\\.class)\\s*\\.\\s*getResource(?:AsStream)?\\s*\\(\\s*\"(" + IMG + ")\"\\s*\\)");
   private static final Pattern ROOT = Pattern.compile(
      "getClassLoader\\(\\)\\s*\\.\\s*getResource(?:AsStream)?\\s*\\(\\s*\"(" + IMG + ")\"\\s*\\)");

   @Test
   public void everyImageTheCodeLoadsByNameIsThere() throws IOException
   {
      List<String> missing = new ArrayList<>();
      int checked = 0;
      for (Path p : BundlesTest.javaSources())
      {
         String src = BundlesTest.stripComments(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
         String pkg = packageDir(p);
         Matcher m = LOADER.matcher(src);
         while (m.find())
         {
            checked++;
            // For ("open.gif", "tools") in package a/b this gives tools/open.gif; an empty
            // sub-folder counts as none.
            String name = (m.group(2) == null || m.group(2).isEmpty()) ? m.group(1) : m.group(2) + "/" + m.group(1);
            // The image/ folder is tried first, then the package folder itself, and only the first
            // path is reported when both fail.
            if (!loads(pkg + "/images/" + name) && !loads(pkg + "/" + name))
               missing.add(pkg + "/images/" + name + " (" + p.getFileName() + ")");
         }
         m = RELATIVE.matcher(src);
         while (m.find())
         {
            checked++;
            // A leading slash means the class-path root and is dropped; otherwise the name joins
            // the source file's package folder, which assumes Name.class lives in that same
            // package.
            String path = m.group(1).startsWith("/") ? m.group(1).substring(1) : pkg + "/" + m.group(1);
            if (!loads(path))
               missing.add(path + " (" + p.getFileName() + ")");
         }
         m = ROOT.matcher(src);
         while (m.find())
         {
            checked++;
            if (!loads(m.group(1)))
               missing.add(m.group(1) + " (" + p.getFileName() + ")");
         }
      }
      // Fewer than about a hundred matches means the scan found the wrong sources or none.
      assertTrue("too few image loads found: " + checked, checked > 100);
      assertTrue(missing.size() + " missing:\n" + String.join("\n", missing), missing.isEmpty());
   }

   private static String packageDir(Path p)
   {
      // A source directly under src/main/java has no parent folder and maps to the default package
      // "".
      Path rel = Paths.get("src", "main", "java").relativize(p).getParent();
      return rel == null ? "" : rel.toString().replace('\\', '/');
   }

   private static boolean loads(String path)
   {
      URL url = ImagesTest.class.getClassLoader().getResource(path);
      if (url == null)
         return false;
      try (InputStream in = url.openStream())
      {
         // ImageIO.read returns null when no reader handles the bytes, so a file with an image
         // name but unreadable content fails too.
         BufferedImage im = ImageIO.read(in);
         return im != null && im.getWidth() > 0;
      }
      catch (IOException xcp)
      {
         return false;
      }
   }
}
