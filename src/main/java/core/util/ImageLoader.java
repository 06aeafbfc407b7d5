package core.util;

import core.exception.ImageNotFoundXcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.ImageIcon;

/**
 * Loads images that ship with a class. An image named "x.gif" asked for by an object of class
 * a.b.C is looked for as the class-path resources a/b/images/x.gif and then a/b/x.gif; with a
 * sub-directory "mini" as a/b/images/mini/x.gif and then a/b/mini/x.gif. A Class may be passed
 * instead of an object. A name starting with '/' is an absolute resource path.
 */
public class ImageLoader
{
   public static URL getImageURL(Object requester, String imageName, String subDir)
      throws ImageNotFoundXcp
   {
      if (imageName == null)
         throw new ImageNotFoundXcp("null image name");
      // A null requester resolves relative names against ImageLoader's own package.
      Class cls = (requester instanceof Class) ? (Class)requester
         : (requester == null ? ImageLoader.class : requester.getClass());
      String name = (subDir == null || subDir.length() == 0) ? imageName : subDir + "/" + imageName;
      URL url = null;
      // An absolute name ignores subDir and uses imageName alone.
      if (imageName.startsWith("/"))
         url = cls.getResource(imageName);
      else
      {
         // An image under "images/" wins over one of the same name beside the class.
         url = cls.getResource("images/" + name);
         if (url == null)
            url = cls.getResource(name);
      }
      if (url == null)
         throw new ImageNotFoundXcp("image '" + name + "' not found for " + cls.getName());
      return url;
   }

   public static ImageIcon getImageAsImageIcon(Object requester, String imageName)
      throws ImageNotFoundXcp
   {
      return new ImageIcon(getImageURL(requester, imageName, null));
   }

   public static ImageIcon getImageAsImageIcon(Object requester, String imageName, String subDir)
      throws ImageNotFoundXcp
   {
      return new ImageIcon(getImageURL(requester, imageName, subDir));
   }

   /** The raw bytes of the image, for callers that build their own icon from them. */
   public static byte[] getImageAsByteArray(Object requester, String imageName, String subDir)
      throws ImageNotFoundXcp
   {
      URL url = getImageURL(requester, imageName, subDir);
      try
      {
         return readAll(url);
      }
      catch (IOException xcp)
      {
         // The message names imageName without the subDir.
         throw new ImageNotFoundXcp("image '" + imageName + "' unreadable: " + xcp.getMessage());
      }
   }

   /** The whole text behind url, read as UTF-8; an empty string when url is null. */
   public static String returnStringData(URL url) throws IOException
   {
      if (url == null)
         return "";
      return new String(readAll(url), StandardCharsets.UTF_8);
   }

   private static byte[] readAll(URL url) throws IOException
   {
      InputStream in = url.openStream();
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[8192];
         int n;
         // read blocks until at least one byte arrives or returns -1 at the end, so stopping at n
         // <= 0 reads the whole stream.
         while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
         return out.toByteArray();
      }
      finally
      {
         // The stream is closed even when reading fails.
         in.close();
      }
   }
}
