package us.quadenia.util;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageUtils
{
   /**
    * A shared instance created when the class loads.
    */
   protected static ImageUtils _iu = new ImageUtils();

   /**
    * Black with zero alpha, used as the background when resized gif or png output should stay
    * transparent.
    */
   public static final Color TransparentColor = new Color(0, 0, 0, 0);

   public ImageUtils()
   {
   }

   protected static final boolean IS_MACOS = false;

   private static final boolean USE_OLD_SCALING = true;

   /**
    * Prints the dimensions of one file, or of every file in a directory, repeated for the number
    * of passes given in args[1]. It reports the time for each pass and the running average.
    */
   public static void main(String args[])
   {
      System.out.println("ImageUtils Test: " + (new File(".")).getAbsolutePath());

      String sDestFile = null;
      int iRetVal = 0;

      ImageUtils iu = new ImageUtils();

      int iNumRuns = 1;

      iu.setJPEGQuality(75f);

      String format = "png";

      double dSum = 0.0;

      if (args.length > 0)
      {
         File f = new File(args[0]);
         File[] files = null;

         if (f.isDirectory())
         {
            files = f.listFiles();
         }
         else
         {
            files = new File[1];
            files[0] = f;
         }

         if (args.length > 1)
            try
            {
               // A non-numeric pass count is ignored, leaving a single pass.
               iNumRuns = Integer.parseInt(args[1].trim());
            }
            catch (NumberFormatException e)
            {
            }

         for(int t=0; t<iNumRuns; t++)
         {
            System.out.println("Pass " + t);
            long lStart = System.currentTimeMillis();

            for (int i = 0; i < files.length; i++)
            {
               // Subdirectories are skipped; only plain files are measured.
               if (!files[i].isDirectory())
               {
                  try
                  {
                     System.out.println("  Getting Dimensions for " + files[i].getPath());

                     Dimension d = ImageUtils.getDimension(files[i].getPath());

                     System.out.println("      Image Dimensions = " + (d==null ? "NULL" : ("(" + d.width +", " + d.height + ")")));
                  }
                  catch (Throwable th)
                  {
                     th.printStackTrace();
                  }
               }
            }

            double dElapsed = System.currentTimeMillis() - lStart;
            dSum += dElapsed;
            // The running average divides by t + 1, the number of passes completed so far.
            System.out.println("Thumbnail creation time = " + dElapsed + "ms  - Avg = "+(dSum/(t+1)));
         }
      }
   }

   protected float _fJpegQuality = 0.75f;

   /**
    * Takes a percentage and stores a 0..1 fraction. 75 gives 0.75; -50 gives 0.5 because the sign
    * is dropped; 150 is capped at 1.0; 0 falls back to 0.75.
    */
   public void setJPEGQuality(float fQuality)
   {
      _fJpegQuality = (fQuality / 100.0f);
      if (_fJpegQuality < 0.0f)
         _fJpegQuality *= -1;
      if (_fJpegQuality > 1.0f)
         _fJpegQuality = 1.0f;

      if (_fJpegQuality == 0.0f)
         _fJpegQuality = 0.75f;
   }

   public static void setVMMControls(File dir, int threshold)
   {
   }

   /**
    * Read-ahead limit for mark(): up to 1,024,000 bytes can be consumed by the first decode
    * attempt and still be rewound for the fallback.
    */
   protected static final int _MAX_MARK_SIZE = 1024000;
   /**
    * Returns (-1, -1) when neither a full decode nor a header read yields a size. A null stream is
    * rejected.
    */
   public static Dimension getDimension(InputStream is)
       throws FileNotFoundException
   {
      if (is == null)
         throw new IllegalArgumentException("is");

      Dimension dRet = new Dimension(-1, -1);

      // The mark is set before the first decode so reset() can rewind to the same start. Streams
      // without mark support get no fallback.
      if (is.markSupported())
         is.mark(_MAX_MARK_SIZE);

      BufferedImage bi = null;

      // An OutOfMemoryError from a full decode of a huge image is swallowed so that the lighter
      // header-only reader can still be tried.
      try
      {
         bi = loadImage(is);
      }
      catch (OutOfMemoryError e)
      {
      }

      if (bi != null)
      {
         dRet.width = bi.getWidth();
         dRet.height = bi.getHeight();

         bi.flush();
      }
      else
      {
         if (is.markSupported())
         {
            System.out.println("***************************************************************************");
            System.out.println("***** Was not able to process Image normally using ImageIO fallback. *****");
            System.out.println("***************************************************************************");
            try
            {
               // reset() throws IOException if more than the marked limit was read. That exception
               // is caught below, and the result then stays (-1, -1).
               is.reset();
               ImageInputStream iis = ImageIO.createImageInputStream(is);

               Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
               if (readers.hasNext())
               {
                  ImageReader reader = readers.next();
                  reader.setInput(iis);
                  // The reader reports image 0's size from its header, without decoding the
                  // pixels.
                  dRet.width = reader.getWidth(0);
                  dRet.height = reader.getHeight(0);
                  reader.dispose();
               }
               iis.close();
            }
            catch (IOException e1)
            {
            }
         }
      }

      return dRet;
   }

   /**
    * Tries the cheap header read first and falls back to a full decode only if that read fails. A
    * missing file throws FileNotFoundException; an unreadable file yields (-1, -1).
    */
   public static Dimension getDimension(String filename)
       throws FileNotFoundException
   {
      if (filename == null)
         throw new IllegalArgumentException("filename");

      Dimension dRet = new Dimension(-1, -1);

      File f = new File(filename);
      if (!f.exists())
         throw new FileNotFoundException(filename);

      FileImageInputStream fiis = null;

      try
      {
         fiis = new FileImageInputStream(f);
         Iterator<ImageReader> it = ImageIO.getImageReaders(fiis);
         if (it.hasNext())
         {
            ImageReader ir = it.next();
            ir.setInput(fiis);
            try
            {
               dRet.width = ir.getWidth(0);
               dRet.height = ir.getHeight(0);
            }
            catch (IOException e)
            {
               // If the header read fails, both values are reset to -1 so the full-decode fallback
               // below is triggered.
               dRet.width = dRet.height = -1;
            }
         }
      }
      catch (IOException e)
      {
      }

      if (fiis != null)
         try
         {
            fiis.close();
         }
         catch (IOException e)
         {
         }

      // Only width is tested, because every failure path above leaves both values at -1.
      if (dRet.width < 0)
      {
         try (FileInputStream fis = new FileInputStream(filename))
         {
            // The full decode reads the File directly. ImageIO.read returns null when no reader
            // recognises the format, in which case the size stays (-1, -1).
            BufferedImage img = ImageIO.read(f);
            if (img != null)
            {
               dRet.width = img.getWidth();
               dRet.height = img.getHeight();
               img.flush();
               img = null;
            }
         }
         catch (IOException ignored)
         {
         }
      }

      return dRet;
   }

   /**
    *
    * Loads an image (using one of the alternative loadImage functions) and returns it as a BufferedImage.
    *
    * @param SrcFile
    *           Full path to the file.
    * @return
    * @throws FileNotFoundException
    */
   public static BufferedImage loadImage(String SrcFile)
       throws FileNotFoundException
   {
      File f = null;
      BufferedInputStream fis = null;
      BufferedImage bi = null;

      if (SrcFile == null)
         throw new IllegalArgumentException("SrcFile");

      f = new File(SrcFile);

      fis = new BufferedInputStream(new FileInputStream(f));

      bi = loadImage(fis);

      try
      {
         // The stream is closed here after decoding; it is always reached because the stream
         // overload catches every Throwable.
         fis.close();
      }
      catch (IOException e)
      {
      }

      return bi;
   }

   /**
    *
    * Loads an image (using one of the alternative loadImage functions) and returns it as a BufferedImage.
    *
    * @param is
    * @return
    */
   public static BufferedImage loadImage(InputStream is)
   {
      BufferedImage bi = null;

      try
      {
         bi = ImageIO.read(is);
      }
      catch (Throwable t)
      {
         bi = null;
      }

      return bi;
   }

   /**
    * Another method of loading image data from a stream
    * @param is
    * @return
    */
   public static BufferedImage loadImageJIMI(InputStream is)
   {
      BufferedImage bi = null;

      try
      {
         ImageInputStream iis = ImageIO.createImageInputStream(is);

         Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
         if (readers.hasNext())
         {
            ImageReader reader = readers.next();
            reader.setInput(iis);
            bi = reader.read(0);
            reader.dispose();
            iis.close();
         }
         else
         {
            iis.seek(0);

            // Slower version that might work
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = iis.read(data, 0, data.length)) != -1)
            {
               buffer.write(data, 0, nRead);
            }

            buffer.flush();
            iis.close();
            byte[] imageBytes = buffer.toByteArray();

            Image img = Toolkit.getDefaultToolkit().createImage(imageBytes);

            if (img != null)
            {
               bi = createBufferedImage(img);
               img.flush();
            }
         }
      }
      catch (Throwable t)
      {
         System.out.println("Exception loading image: " + t.getMessage());
         bi = null;
      }

      return bi;
   }

   /**
    * For a BufferedImage the colour model answers directly. For any other Image, grabbing a single
    * pixel is enough to obtain its colour model.
    */
   public static boolean hasTransparentPixels(Image image)
   {
      if (image instanceof BufferedImage)
      {
         BufferedImage bimage = (BufferedImage) image;
         return bimage.getColorModel().hasAlpha();
      }

      PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
      try
      {
         // An interrupt is ignored, and the colour model is still queried afterwards.
         pg.grabPixels();
      }
      catch (InterruptedException e)
      {
      }

      ColorModel cm = pg.getColorModel();

      return cm.hasAlpha();
   }

   /**
    * This converts an image to a BufferedImage. A new BufferedImage is created (ARGB if the image has transparent pixels,
    * RGB otherwise), with the same width and height as the original image, and the original image drawn onto it.
    *
    * @param img
    *           Image to convert into BufferedImage
    * @return New BufferedImage instance copied from the image, or null if the conversion failed.
    */
   public static BufferedImage createBufferedImage(Image img)
   {
      if (img == null)
         return null;

      BufferedImage bi = null;

      try
      {
         // MediaTracker blocks until the image has finished loading. Without this wait, Toolkit
         // images can report -1 for width and height.
         MediaTracker mediaTracker = new MediaTracker(new Container());
         mediaTracker.addImage(img, 0);

         try
         {
            mediaTracker.waitForID(0);
         }
         catch (InterruptedException xcp)
         {
            xcp.printStackTrace();
         }

         int w = img.getWidth(null);
         int h = img.getHeight(null);

         // The ARGB type is chosen only when the colour model carries alpha, so opaque images do
         // not pay for an unused channel.
         if (hasTransparentPixels(img))
            bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
         else
            bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
         Graphics2D g = bi.createGraphics();
         g.drawImage(img, 0, 0, null); // Fill in the RGB data
         g.dispose();
      }
      catch (Throwable t)
      {
         System.out.println("Exception creating a BufferedImage from an image: " + t.getMessage());
         bi = null;
      }

      return bi;
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, if <code>maintainAspectRatio</code>
    * is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param SrcFile
    *           Stream of the image to convert.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @return New BufferedImage representing the newly bounded image. See above.
    */
   public static BufferedImage resize(InputStream SrcFile, int width, int height)
   {
      // Keeps the aspect ratio and shrinks the output to the scaled size.
      return resize(SrcFile, width, height, true);
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, if <code>maintainAspectRatio</code>
    * is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param SrcFile
    *           Stream of the image to convert.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @return New BufferedImage representing the newly bounded image. See above.
    */
   public static BufferedImage resize(InputStream SrcFile, int width, int height, boolean bMaintainAspectRatio)
   {
      return resize(SrcFile, width, height, bMaintainAspectRatio, true);
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, if <code>maintainAspectRatio</code>
    * is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param SrcFile
    *           Stream of the image to convert.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the returned image bounds/dimensions are calculated using the aspect ratio of the original image. If false
    *           then the output image has the bounds as passed in.
    * @return New BufferedImage representing the newly bounded image. See above.
    */
   public static BufferedImage resize(InputStream SrcFile, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions)
   {
      if (SrcFile == null)
         throw new IllegalArgumentException("SrcFile");

      BufferedImage srcImg = null;

      srcImg = loadImage(SrcFile);
      if (srcImg == null)
         return null;

      // The background is always white here, so any transparency is flattened.
      BufferedImage img = resize(srcImg, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, Color.white);

      srcImg.flush();

      return img;
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, preserving the original image's aspect
    * ratio (i.e. proportioning its width and height).
    *
    * @param SrcFile
    *           Path of image file to convert.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @return New BufferedImage representing the newly bounded image. See above.
    * @throws FileNotFoundException
    */
   public static BufferedImage resize(String SrcFile, int width, int height)
       throws FileNotFoundException
   {
      return resize(SrcFile, width, height, true);
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, if <code>maintainAspectRatio</code>
    * is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param SrcFile
    *           Path of image file to convert.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @return New BufferedImage representing the newly bounded image. See above.
    * @throws FileNotFoundException
    */
   public static BufferedImage resize(String SrcFile, int width, int height, boolean bMaintainAspectRatio)
       throws FileNotFoundException
   {
      return resize(SrcFile, width, height, bMaintainAspectRatio, true);
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, if <code>maintainAspectRatio</code>
    * is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param SrcFile
    *           Path of image file to convert.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the returned image bounds/dimensions are calculated using the aspect ratio of the original image. If false
    *           then the output image has the bounds as passed in.
    * @return New BufferedImage representing the newly bounded image. See above.
    * @throws FileNotFoundException
    */
   public static BufferedImage resize(String SrcFile, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions)
       throws FileNotFoundException
   {
      if (SrcFile == null)
         throw new IllegalArgumentException("SrcFile");

      BufferedImage srcImg = null;

      srcImg = loadImage(SrcFile);
      if (srcImg == null)
         return null;

      // The background is always white here, so any transparency is flattened.
      BufferedImage img = resize(srcImg, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, Color.white);

      srcImg.flush();

      return img;
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, preserving the original image's aspect
    * ratio (i.e. proportioning its width and height).
    *
    * @param img
    *           Original image to resize.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @return New BufferedImage representing the newly bounded image. See above.
    */
   public static BufferedImage resize(BufferedImage img, int width, int height)
   {
      // Keeps the aspect ratio, shrinks the canvas to fit and uses a white background.
      return resize(img, width, height, true, true, Color.white);
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with white, if <code>maintainAspectRatio</code>
    * is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param img
    *           Original image to resize.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @return New BufferedImage representing the newly bounded image. See above.
    */
   public static BufferedImage resize(BufferedImage img, int width, int height, boolean bMaintainAspectRatio)
   {
      return resize(img, width, height, bMaintainAspectRatio, true, Color.white);
   }

   /**
    * Resizes the passed in image to fit the width and height that's passed in. The image is returned as a new BufferedImage.
    *
    * The width and height of the returned BufferedImage is the image width X height (i.e. its bounds) of an "image" that does not keep the
    * same aspect ratio. The new aspect ratio of which could possible be distorted from the original image, if <code>maintainAspectRatio</code>
    * is false.
    *
    * The image is scaled to fit the width and height of the bounds, filling empty space with <code>bkColor</code>, if
    * <code>maintainAspectRatio</code> is true, preserving the original image's aspect ratio (i.e. proportioning its width and height).
    *
    * @param img
    *           Original image to resize.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the returned image bounds/dimensions are calculated using the aspect ratio of the original image. If false
    *           then the output image has the bounds as passed in.
    * @param bkColor
    *           Color used to fill the background.
    * @return New BufferedImage representing the newly bounded image. See above.
    */
   public static BufferedImage resize(BufferedImage img, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions, Color bkColor)
   {
      // No mirroring and no flipping.
      return resize(img, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, false, false, bkColor);

   }
   public static BufferedImage resize(BufferedImage img, int width, int height, boolean bMaintainAspectRatio,
         boolean bUseAspectRatioForOutputImageDimensions, boolean bMirror, boolean bFlip, Color bkColor)
     {
    // The main resizer: scales the image, optionally keeps its aspect ratio, mirrors or flips it,
    // and draws it onto a new canvas filled with bkColor. A null image is rejected outright, while
    // every later failure returns null instead of throwing.
    if (img == null)
       throw new IllegalArgumentException("img");
    // Negative bounds return null. Zero bounds get past this check, but the later
    // getScaledInstance call throws on a zero size, and that exception is caught and turned into
    // null as well.
    if (width < 0 || height < 0)
       return null;

    int imgWidth = img.getWidth();
    int imgHeight = img.getHeight();

    int x = 0, y = 0;
    int iDestWidth = width;
    int iDestHeight = height;

    if (bMaintainAspectRatio == true)
    {
       // The smaller of the two scale factors is used, so the whole image fits inside the bounds.
       // Example: an 800x600 image into 200x200 gives 0.25 across and 0.333 down; 0.25 wins, so
       // the image becomes 200x150.
       double dScale = width/(double)imgWidth;
       double dScaleY = height/(double)imgHeight;

       if (dScaleY < dScale)
          dScale = dScaleY;

       // Adding .5 before the int cast rounds to the nearest pixel instead of truncating, so 149.6
       // becomes 150 rather than 149.
       iDestWidth  = (int)(dScale * imgWidth + .5);
       iDestHeight = (int)(dScale * imgHeight + .5);

       if (bUseAspectRatioForOutputImageDimensions)
       {
          // The canvas shrinks to the scaled image, so there is no padding. In the 800x600 example
          // the output is 200x150.
          width  = iDestWidth;
          height = iDestHeight;
       }
       else
       {
          // The canvas keeps the requested size and the image is centred in it. In the 800x600
          // example the output is 200x200 with y = (200-150)/2 = 25, giving 25-pixel bands of
          // bkColor above and below.
          x = (width  - iDestWidth)/2;
          y = (height - iDestHeight)/2;
       }
    }

    Image scaledImg = null;

    try
    {
       scaledImg = img.getScaledInstance(iDestWidth, iDestHeight, Image.SCALE_SMOOTH);
    }
    catch (Throwable th)
    {
       return null;
    }

    if (scaledImg == null)
       return null;

    BufferedImage bi = null;

    try
    {
       // An alpha channel is kept only if both the source and the background are non-opaque. A
       // transparent source over an opaque colour such as white is flattened to RGB.
       int type  = (img.getColorModel().getTransparency() != Transparency.OPAQUE) &&
          (bkColor.getTransparency() != Transparency.OPAQUE) ?
       BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
       bi = new BufferedImage(width, height, type);
    }
    catch (Throwable t)
    {
       return null;
    }

    Graphics2D g2 = bi.createGraphics();

    // Set Graphics mode for best quality, using bilinear interpolation.
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    // The whole canvas is filled first, so any margin left by centring shows bkColor.
    g2.setColor(bkColor);
    g2.fillRect(0, 0, width, height);

    //  in drawImage this is how mirror & flipping works, specify the destination coordinates in an order different from the source coordinates
    int[] dxy = new int[] { x, y, x + iDestWidth, y + iDestHeight };
    int[] sxy = new int[] { 0, 0, iDestWidth, iDestHeight };

    int iTmp = 0;
    // Mirroring swaps the left and right destination x values, which reverses the image
    // horizontally.
    if (bMirror)
    {
       iTmp = dxy[0];
       dxy[0] = dxy[2];
       dxy[2] = iTmp;
    }

    // Flipping swaps the top and bottom destination y values, which reverses the image vertically.
    if (bFlip)
    {
       iTmp = dxy[1];
       dxy[1] = dxy[3];
       dxy[3] = iTmp;
    }

    g2.drawImage(scaledImg, dxy[0], dxy[1], dxy[2], dxy[3],
       sxy[0], sxy[1], sxy[2], sxy[3], null);

    g2.dispose(); // Free-up native resources

    return bi;
     }

   /**
    * Convenience method that returns a scaled instance of the provided {@code BufferedImage}.
    *
    * @param img
    *           the original image to be scaled
    * @param targetWidth
    *           the desired width of the scaled instance, in pixels
    * @param targetHeight
    *           the desired height of the scaled instance, in pixels
    * @param higherQuality
    *           if true, this method will use a multi-step scaling technique that provides higher quality than the usual one-step technique
    *           (only useful in down-scaling cases, where {@code targetWidth} or {@code targetHeight} is smaller than the original dimensions,
    *           and generally only when the {@code BILINEAR} hint is specified)
    * @return a scaled version of the original {@code BufferedImage}
    */
   public static BufferedImage getScaledInstance(BufferedImage img, int targetWidth, int targetHeight, boolean higherQuality)
   {
      // The working buffers stay opaque RGB unless the source has any transparency.
      int type = (img.getColorModel().getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
      BufferedImage ret = img;
      int w, h;
      // The multi-step path is taken only when higherQuality is set and both dimensions shrink. If
      // either dimension grows or stays the same, the image is drawn once straight at the target
      // size.
      if ((higherQuality) && (img.getWidth() > targetWidth) && (img.getHeight() > targetHeight))
      {
         // Use multi-step technique: start with original size, then
         // scale down in multiple passes with drawImage()
         // until the target size is reached
         w = img.getWidth();
         h = img.getHeight();
      }
      else
      {
         // Use one-step technique: scale directly from original
         // size to target size with a single drawImage() call
         w = targetWidth;
         h = targetHeight;
      }

      // Each pass shrinks by at most a factor of 1.75 and clamps at the target. Example: a width
      // of 1000 toward 200 goes 1000, 571, 326, then 186, which is clamped to 200, so four passes.
      // The loop ends only when both sides equal the target exactly.
      do
      {
         if (higherQuality && w > targetWidth)
         {
            // The compound division casts back to int, so the fraction is dropped: 1000 / 1.75 =
            // 571.4 becomes 571.
            w /= 1.75;
            if (w < targetWidth)
            {
               w = targetWidth;
            }
         }

         if (higherQuality && h > targetHeight)
         {
            h /= 1.75;
            if (h < targetHeight)
            {
               h = targetHeight;
            }
         }

         BufferedImage tmp = null;

         try
         {
            // If a buffer cannot be allocated, for example because a size is invalid or memory
            // runs out, the method returns null instead of a partial result.
            tmp = new BufferedImage(w, h, type);
         }
         catch (Throwable th)
         {
            return null;
         }

         Graphics2D g2 = tmp.createGraphics();
         g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
         g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
         g2.drawImage(ret, 0, 0, w, h, null);
         g2.dispose();

         // Each pass draws from the previous pass's output, not from the original image.
         ret = tmp;
      }
      while (w != targetWidth || h != targetHeight);

      return ret;
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Path to source image.
    * @param DestFile
    *           Path to output image. Must have same extension as the format specified (unless some way to force a save as format is provided
    *           or assumed).
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @throws FileNotFoundException
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -3 - Couldn't create destination file -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(String SrcFile, String DestFile, int width, int height)
       throws FileNotFoundException
   {
      // Defaults: keep the aspect ratio, shrink the canvas to fit, and write JPEG.
      return resize(SrcFile, DestFile, width, height, true, true, "jpg");
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Path to source image.
    * @param DestFile
    *           Path to output image. Must have same extension as the format specified (unless some way to force a save as format is provided
    *           or assumed).
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param format
    *           String with the format for the destination image. Should be a recognized image extension (e.g. gif png jpg).
    * @throws FileNotFoundException
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -3 - Couldn't create destination file -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(String SrcFile, String DestFile, int width, int height, String format)
       throws FileNotFoundException
   {
      return resize(SrcFile, DestFile, width, height, true, true, format);
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Path to source image.
    * @param DestFile
    *           Path to output image. Must have same extension as the format specified (unless some way to force a save as format is provided
    *           or assumed).
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @throws FileNotFoundException
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -3 - Couldn't create destination file -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(String SrcFile, String DestFile, int width, int height, boolean bMaintainAspectRatio)
       throws FileNotFoundException
   {
      return resize(SrcFile, DestFile, width, height, bMaintainAspectRatio, true, "jpg");
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Path to source image.
    * @param DestFile
    *           Path to output image. Must have same extension as the format specified (unless some way to force a save as format is provided
    *           or assumed).
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the destination image will be sized using the aspect ratio of the original image. If false, then the resultant
    *           image will have its aspect ratio maintained within the bounds of a desination image of dimensions = specified width/height.
    * @throws FileNotFoundException
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -3 - Couldn't create destination file -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(String SrcFile, String DestFile, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions)
       throws FileNotFoundException
   {
      return resize(SrcFile, DestFile, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, "jpg");
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Path to source image.
    * @param DestFile
    *           Path to output image. Must have same extension as the format specified (unless some way to force a save as format is provided
    *           or assumed).
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the destination image will be sized using the aspect ratio of the original image. If false, then the resultant
    *           image will have its aspect ratio maintained within the bounds of a desination image of dimensions = specified width/height.
    * @param format
    *           String with the format for the destination image. Should be a recognized image extension (e.g. gif png jpg).
    * @throws FileNotFoundException
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -3 - Couldn't create destination file -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(String SrcFile, String DestFile, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions, String format)
       throws FileNotFoundException
   {
      if (SrcFile == null)
         throw new IllegalArgumentException("SrcFile");

      BufferedImage srcImg = null;

      srcImg = loadImage(SrcFile);
      // -4 means the source could not be decoded. A missing source file throws
      // FileNotFoundException instead of returning a code.
      if (srcImg == null)
         return -4;

      Color bkColor = Color.white;

      // A transparent background is used only when the source has transparency and the format is
      // gif or png, which can store it. Any other format gets a white fill. A null format fails at
      // this call.
      if ((srcImg.getColorModel().getTransparency() != Transparency.OPAQUE) && (format.equalsIgnoreCase("gif") || format.equalsIgnoreCase("png")))
         bkColor = TransparentColor;

      BufferedImage img = resize(srcImg, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, bkColor);

      srcImg.flush();

      // -5 means resizing returned null, for example because of negative bounds, a zero size or
      // failed allocation.
      if (img == null)
         return -5;

      int retVal = saveImage(DestFile, img, format);

      // Only the resized image is flushed here; the source image was already flushed after
      // resizing.
      img.flush(); // Release resources if any

      return retVal;
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Stream of the source image.
    * @param DestFile
    *           Stream to write the output image to.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(InputStream SrcFile, OutputStream DestFile, int width, int height)
   {
      return resize(SrcFile, DestFile, width, height, true, true, "jpg");
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Stream of the source image.
    * @param DestFile
    *           Stream to write the output image to.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param format
    *           String with the format for the destination image. Should be a recognized image extension (e.g. gif png jpg).
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(InputStream SrcFile, OutputStream DestFile, int width, int height, String format)
   {
      return resize(SrcFile, DestFile, width, height, true, true, format);
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Stream of the source image.
    * @param DestFile
    *           Stream to write the output image to.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(InputStream SrcFile, OutputStream DestFile, int width, int height, boolean bMaintainAspectRatio)
   {
      return resize(SrcFile, DestFile, width, height, bMaintainAspectRatio, true, "jpg");
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Stream of the source image.
    * @param DestFile
    *           Stream to write the output image to.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the destination image will be sized using the aspect ratio of the original image. If false, then the resultant
    *           image will have its aspect ratio maintained within the bounds of a desination image of dimensions = specified width/height.
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(InputStream SrcFile, OutputStream DestFile, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions)
   {
      return resize(SrcFile, DestFile, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, "jpg");
   }

   /**
    * Loads an image from SrcFile, resizes it how the parameters specify (width, height, etc.), and saves the new image to DestFile, using
    * the image output format extension passed in as format.
    *
    * The image that's saved is of width and height specified by the parameters.
    *
    * @param SrcFile
    *           Stream of the source image.
    * @param DestFile
    *           Stream to write the output image to.
    * @param width
    *           Width of image to fit into.
    * @param height
    *           Height of image to fit into.
    * @param bMaintainAspectRatio
    *           If true, maintains the original's image's aspect ratio when resizing, adding whitespace to the sides or top/bottom of the
    *           image in order to achieve the correct aspect ratio. If false, stretches the image to fit the passed in dimensions.
    * @param bUseAspectRatioForOutputImageDimensions
    *           If true, then the destination image will be sized using the aspect ratio of the original image. If false, then the resultant
    *           image will have its aspect ratio maintained within the bounds of a desination image of dimensions = specified width/height.
    * @param format
    *           String with the format for the destination image. Should be a recognized image extension (e.g. gif png jpg).
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -4 - error
    * loading source image -5 - error resizing image
    */
   public int resize(InputStream SrcFile, OutputStream DestFile, int width, int height, boolean bMaintainAspectRatio,
       boolean bUseAspectRatioForOutputImageDimensions, String format)
   {
      if (SrcFile == null)
         throw new IllegalArgumentException("SrcFile");

      BufferedImage srcImg = null;

      srcImg = loadImage(SrcFile);
      if (srcImg == null)
         return -4;

      Color bkColor = Color.white;

      // The same background rule as the file variant: transparent only for gif or png output from
      // a non-opaque source.
      if ((srcImg.getColorModel().getTransparency() != Transparency.OPAQUE) && (format.equalsIgnoreCase("gif") || format.equalsIgnoreCase("png")))
         bkColor = TransparentColor;

      BufferedImage img = resize(srcImg, width, height, bMaintainAspectRatio, bUseAspectRatioForOutputImageDimensions, bkColor);

      srcImg.flush();

      if (img == null)
         return -5;

      // Neither stream is closed here; the caller keeps ownership of both.
      return saveImage(DestFile, img, format);
   }

   /**
    * Takes an image and saves it to the file at DestFile, in format format. Saves to DestFile without changing DestFile at all
    * (which means if the extension in DestFile doesn't match format passed in here, the image will still be saved as format passed
    * in).
    *
    * @param DestFile
    *           Path to output image. Must have same extension as the format specified (unless some way to force a save as format is provided
    *           or assumed).
    * @param img
    *           Image to save.
    * @param format
    *           String with the format for the destination image (as a file extension). Should be a recognized image extension (e.g. gif png
    *           jpg).
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable -3 - Couldn't create destination file
    * @throws FileNotFoundException
    */
   public int saveImage(String DestFile, RenderedImage img, String format)
       throws FileNotFoundException
   {
      // A null format defaults to jpg. Parent directories are created as needed, and -3 is
      // returned if the file cannot be created.
      if (DestFile == null)
         throw new IllegalArgumentException("DestFile");
      if (img == null)
         throw new IllegalArgumentException("img");
      if (format == null)
         format = "jpg";

      File f = new File(DestFile);

      try
      {
         File parent = f.getParentFile();
         if (parent != null)
            parent.mkdirs();
         // createNewFile does nothing if the file already exists. The stream opened below then
         // overwrites it.
         f.createNewFile();
      }
      catch (IOException e1)
      {
         return -3;
      }

      // If opening the file for writing fails, FileNotFoundException propagates rather than being
      // returned as a code.
      BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(DestFile));

      int rc = saveImage(os, img, format);

      try
      {
         os.close();
      }
      catch (IOException e)
      {
      }

      return rc;
   }

   /**
    * Takes an image and writes it to the passed in OutputStream, in format format, using this instance's JPEG quality.
    *
    * @param os
    *           OutputStream to save the new image to.
    * @param img
    *           Image to save.
    * @return One of these return codes: 0 - Success -1 - IOException -2 - Throwable
    */
   public int saveImage(OutputStream os, RenderedImage img, String format)
   {
      // Uses this instance's quality, set through setJPEGQuality, which defaults to 0.75.
      return saveImage(os, img, format, _fJpegQuality);
   }

   /**
    * Returns null when encoding fails. The bytes are taken only after a 0 return code.
    */
   public static byte[] getImageBytes(RenderedImage img, String format, float fJpegQuality)
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

      int rc = saveImage(baos, img, format, fJpegQuality);

      byte[] bytes = null;

      try
      {
         baos.flush();
      }
      catch (IOException e)
      {
      }

      if (rc == 0)
         bytes = baos.toByteArray();

      try
      {
         baos.close();
      }
      catch (IOException e)
      {
      }

      return bytes;
   }

   /**
    * Writes with the first ImageIO writer for the format. An unknown format throws
    * IllegalArgumentException instead of returning a code. Returns 0 on success, -1 on IOException
    * and -2 on any other Throwable.
    */
   public static int saveImage(OutputStream os, RenderedImage img, String format, float fJpegQuality)
   {
      if (os == null)
         throw new IllegalArgumentException("os");
      if (img == null)
         throw new IllegalArgumentException("img");
      if (format == null)
         format = "jpg";

      ImageWriter writer = null;
      Iterator iter = ImageIO.getImageWritersByFormatName(format);

      if (iter.hasNext() == true)
      {
         writer = (ImageWriter)iter.next();
      }
      else
      {
         throw new IllegalArgumentException("format");
      }

      int rc = 0;
      ImageOutputStream ios = null;

      try
      {
         ios = ImageIO.createImageOutputStream(os);
         writer.setOutput(ios);

         ImageWriteParam iwparam = writer.getDefaultWriteParam();

         // Explicit compression quality is applied only when the format name is exactly jpg,
         // compared ignoring case. Other names, including jpeg, use the writer's default quality.
         if (format.equalsIgnoreCase("jpg") == true)
         {
            iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

            // The quality must be a 0..1 fraction, not a percentage.
            iwparam.setCompressionQuality(fJpegQuality);
         }

         // The image is written with no thumbnails and no metadata.
         writer.write(null, new IIOImage(img, null, null), iwparam);

         ios.flush();
         writer.dispose();
      }
      catch (IOException xcp)
      {
         xcp.printStackTrace();
         rc = -1;
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         rc = -2;
      }

      // The image stream is closed even after a failure. The caller's OutputStream is left open.
      if (ios != null)
         try
         {
            ios.close();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }

      return rc;
   }
}
