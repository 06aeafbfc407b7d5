package core.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Platform helpers. The OS codes (currentOS) and the mouse-button tests come from
 * edu.cyverix.admintool.util.SysUtils: 0 classic Mac, 1 Windows NT/2000/XP, 2 Solaris,
 * 3 Linux, 4 Mac OS X, 5 any other Windows, 255 unknown.
 */
public class SysUtils extends edu.cyverix.admintool.util.SysUtils
{
   /** The properties resource that holds the application's version and name. */
   public static final String APPLICATION_PROPERTIES = "core/Application.properties";

   /* ------------------------------------------------------------------ keys */

   /**
    * The key code of a mnemonic given as text: a single character ("O") or a KeyEvent name
    * without its VK_ prefix ("DELETE", "F4"). Empty or null text gives KeyEvent.VK_UNDEFINED.
    */
   public static int getKeyCode(String text)
   {
      if (text == null)
         return KeyEvent.VK_UNDEFINED;
      text = text.trim();
      if (text.length() == 0)
         return KeyEvent.VK_UNDEFINED;
      if (text.length() == 1)
      {
         // Without an extended key code, the upper-case character itself is used, matching
         // VK_A..VK_Z and VK_0..VK_9, whose values equal 'A'..'Z' and '0'..'9'.
         int code = KeyEvent.getExtendedKeyCodeForChar(text.charAt(0));
         return (code == KeyEvent.VK_UNDEFINED) ? Character.toUpperCase(text.charAt(0)) : code;
      }
      String name = text.toUpperCase();
      // The name is upper-cased first, so "f4", "F4" and "VK_F4" all find VK_F4.
      if (!name.startsWith("VK_"))
         name = "VK_" + name;
      try
      {
         // A name that is not a public KeyEvent field gives VK_UNDEFINED.
         Field f = KeyEvent.class.getField(name);
         return f.getInt(null);
      }
      catch (Exception xcp)
      {
         return KeyEvent.VK_UNDEFINED;
      }
   }

   /**
    * A short-cut key in KeyStroke.getKeyStroke syntax ("ctrl shift S"); the word "menu" stands
    * for the platform's menu short-cut modifier (meta on Mac OS X, ctrl elsewhere). Empty or
    * unparsable text gives null (no short-cut).
    */
   public static KeyStroke getKeyStroke(String text)
   {
      if (text == null || text.trim().length() == 0)
         return null;
      StringBuilder sb = new StringBuilder();
      StringTokenizer st = new StringTokenizer(text.trim());
      while (st.hasMoreTokens())
      {
         String tok = st.nextToken();
         // "Menu Shift s" becomes "ctrl shift S", or "meta shift S" on Mac OS X. Modifiers are
         // lower-cased and a one-character key is upper-cased. A longer last token keeps its case,
         // and getKeyStroke wants it upper-case ("DELETE").
         if (tok.equalsIgnoreCase("menu"))
            tok = (currentOS() == MAC_OS_X) ? "meta" : "ctrl";
         else if (!st.hasMoreTokens() && tok.length() == 1)
            tok = tok.toUpperCase();
         else if (st.hasMoreTokens())
            tok = tok.toLowerCase();
         if (sb.length() > 0)
            sb.append(' ');
         sb.append(tok);
      }
      return KeyStroke.getKeyStroke(sb.toString());
   }

   /** The modifier mask of menu short-cuts on this platform (command on Mac, ctrl elsewhere). */
   public static int metaMask()
   {
      try
      {
         // This needs a display and throws HeadlessException without one; the fallback then picks
         // a mask from the OS code. Both give *_DOWN_MASK bits.
         return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
      }
      catch (java.awt.HeadlessException xcp)
      {
         return (currentOS() == MAC_OS_X) ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
      }
   }

   /** True when the click extends a selection: shift, or the menu short-cut modifier, held. */
   public static boolean isMultiSelect(MouseEvent me)
   {
      // getModifiersEx uses the same *_DOWN_MASK bits that metaMask returns, so the two can be
      // tested together.
      return me.isShiftDown() || (me.getModifiersEx() & metaMask()) != 0;
   }

   /* -------------------------------------------------------------- strings */

   /** Case-insensitive comparison where null sorts before any string. */
   public static int compareToIgnoreCase(String a, String b)
   {
      if (a == null)
         return (b == null) ? 0 : -1;
      if (b == null)
         return 1;
      return a.compareToIgnoreCase(b);
   }

   /** Comparison where null sorts before any string. */
   public static int compareStrings(String a, String b)
   {
      if (a == null)
         return (b == null) ? 0 : -1;
      if (b == null)
         return 1;
      return a.compareTo(b);
   }

   /* -------------------------------------------------------------- screens */

   /** Every screen of the desktop, the primary one first. */
   public static ScreenInfo[] getScreens()
   {
      // In headless mode one 1024x768 screen is returned, so the result is never empty and
      // screens[0] always exists.
      if (GraphicsEnvironment.isHeadless())
         return new ScreenInfo[] { new ScreenInfo(new Rectangle(0, 0, 1024, 768)) };
      GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice primary = ge.getDefaultScreenDevice();
      GraphicsDevice[] devs = ge.getScreenDevices();
      List list = new ArrayList();
      // The primary screen is added first and skipped in the loop, so it is screens[0] and appears
      // only once.
      list.add(new ScreenInfo(primary));
      for (int i = 0; i < devs.length; i++)
         if (!devs[i].equals(primary))
            list.add(new ScreenInfo(devs[i]));
      return (ScreenInfo[])list.toArray(new ScreenInfo[list.size()]);
   }

   /** The screen that contains pt, or the primary screen when none does. */
   public static ScreenInfo getScreenContaining(Point pt)
   {
      ScreenInfo[] screens = getScreens();
      if (pt != null)
         for (int i = 0; i < screens.length; i++)
            if (screens[i].rBnds.contains(pt))
               return screens[i];
      // This relies on getScreens never returning an empty array.
      return screens[0];
   }

   /**
    * Centres the window over its owner when the owner is showing, otherwise in the usable area
    * of the screen it is on.
    */
   public static void centerDialog(Component wnd)
   {
      Dimension size = wnd.getSize();
      Rectangle area;
      Window owner = (wnd instanceof Window) ? ((Window)wnd).getOwner() : null;
      if (owner != null && owner.isShowing())
         area = owner.getBounds();
      else
      {
         // getLocationOnScreen throws before the window is showing, so the window's own location
         // is used then.
         Point at = wnd.isShowing() ? wnd.getLocationOnScreen() : wnd.getLocation();
         area = getScreenContaining(at).rUsableBnds;
      }
      int x = area.x + (area.width - size.width) / 2;
      int y = area.y + (area.height - size.height) / 2;
      // The clamp uses the usable area of the screen holding the area's centre.
      Rectangle usable = getScreenContaining(new Point(area.x + area.width / 2,
                                                       area.y + area.height / 2)).rUsableBnds;
      // The min runs before the max, so a window larger than the usable area is aligned to its
      // left or top edge. For example, usable 0..1920, window 800 wide, centred x 1450 gives
      // min(1450, 1120) = 1120.
      x = Math.max(usable.x, Math.min(x, usable.x + usable.width - size.width));
      y = Math.max(usable.y, Math.min(y, usable.y + usable.height - size.height));
      wnd.setLocation(x, y);
   }

   /**
    * Centres wnd over the component over when it is showing, otherwise as centerDialog(wnd)
    * does; the window is kept inside the usable area of the screen.
    */
   public static void centerDialog(Component wnd, Component over)
   {
      if (over == null || !over.isShowing())
      {
         centerDialog(wnd);
         return;
      }
      // The area is taken in screen coordinates, the same space setLocation uses for a window.
      Rectangle area = new Rectangle(over.getLocationOnScreen(), over.getSize());
      Dimension size = wnd.getSize();
      int x = area.x + (area.width - size.width) / 2;
      int y = area.y + (area.height - size.height) / 2;
      Rectangle usable = getScreenContaining(new Point(area.x + area.width / 2,
                                                       area.y + area.height / 2)).rUsableBnds;
      x = Math.max(usable.x, Math.min(x, usable.x + usable.width - size.width));
      y = Math.max(usable.y, Math.min(y, usable.y + usable.height - size.height));
      wnd.setLocation(x, y);
   }

   /**
    * The Core window (a CoreWnd, found by its frame) or CoreDialog that holds comp; the plain
    * Swing window when no Core window owns it; null without one.
    */
   public static Object getParentWindow(Component comp)
   {
      if (comp == null)
         return null;
      Window wnd = (comp instanceof Window) ? (Window)comp : SwingUtilities.getWindowAncestor(comp);
      // A CoreDialog, or any window when no Core exists, is returned as it is. Otherwise the
      // Core's windows are searched for the one whose frame is wnd.
      if (wnd instanceof core.base.CoreDialog || core.base.Core.getDefaultCore() == null)
         return wnd;
      for (java.util.Enumeration e = core.base.Core.getDefaultCore().getAllWndInstances(); e.hasMoreElements(); )
      {
         core.base.CoreWnd coreWnd = (core.base.CoreWnd)e.nextElement();
         if (coreWnd.getFrame() == wnd)
            return coreWnd;
      }
      return wnd;
   }

   /** Shows or hides the window on the Swing thread, waiting for it when called elsewhere. */
   public static void safelySetVisible(final Window wnd, final boolean visible)
   {
      runOnSwingThread(new Runnable()
      {
         public void run()
         {
            wnd.setVisible(visible);
         }
      });
   }

   /** Disposes of the window on the Swing thread, waiting for it when called elsewhere. */
   public static void safelyDispose(final Window wnd)
   {
      if (wnd == null)
         return;
      runOnSwingThread(new Runnable()
      {
         public void run()
         {
            wnd.dispose();
         }
      });
   }

   /** Runs r on the Swing thread and waits for it; at once when already there. */
   static void runOnSwingThread(Runnable r)
   {
      // invokeAndWait throws an Error on the event thread itself, so r is run directly there.
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
      {
         try
         {
            SwingUtilities.invokeAndWait(r);
         }
         catch (InterruptedException xcp)
         {
            // The interrupt flag is set again for the caller, and r may still run later.
            Thread.currentThread().interrupt();
         }
         catch (java.lang.reflect.InvocationTargetException xcp)
         {
            // An exception thrown by r is printed, not passed to the caller.
            xcp.getCause().printStackTrace();
         }
      }
   }

   private static boolean _fileChooserChecked = false;

   /**
    * Some Java runtimes fail while a JFileChooser builds its view of the platform's shell
    * folders. The first call builds a chooser; if that fails, shell folders are turned off for
    * every chooser made afterwards. Later calls do nothing.
    */
   public static synchronized void HandlePossibleJFileChooserBug()
   {
      if (_fileChooserChecked)
         return;
      // The flag is set before anything else, so even a headless first call or a failing chooser
      // makes later calls return at once. synchronized lets only one first call build a chooser.
      _fileChooserChecked = true;
      if (GraphicsEnvironment.isHeadless())
         return;
      try
      {
         new JFileChooser();
      }
      catch (Throwable t)
      {
         System.err.println("SysUtils: JFileChooser failed (" + t + "); shell folders turned off");
         // The UIManager default only affects choosers built after this.
         UIManager.put("FileChooser.useShellFolder", Boolean.FALSE);
      }
   }

   /* ---------------------------------------------------------- files, URLs */

   public static URL toURL(File file) throws MalformedURLException
   {
      return file.toURI().toURL();
   }

   /**
    * The URL held by an Internet shortcut (".url") file: the value of its "URL=" line, or null
    * when it has none. The reader is closed.
    */
   public static String getURLInURLFile(Reader reader)
   {
      BufferedReader br = new BufferedReader(reader);
      try
      {
         String line;
         while ((line = br.readLine()) != null)
         {
            line = line.trim();
            if (line.regionMatches(true, 0, "URL=", 0, 4))
               return line.substring(4).trim();
         }
         return null;
      }
      catch (IOException xcp)
      {
         return null;
      }
      finally
      {
         try
         {
            br.close();
         }
         catch (IOException xcp)
         {
         }
      }
   }

   /**
    * Writes an Internet shortcut file for url, named after title, in a new temporary
    * directory, and returns it. Characters a file name cannot hold become '_'.
    */
   public static File createTempURLFile(String title, String url)
   {
      String name = (title == null || title.trim().length() == 0) ? "link" : title.trim();
      // Characters Windows forbids in file names are replaced; for example, "a/b: c" becomes "a_b_
      // c".
      name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
      try
      {
         File dir = java.nio.file.Files.createTempDirectory("urlfile").toFile();
         // deleteOnExit deletes in reverse order of registration. The file, registered after the
         // directory, goes first, which leaves the directory empty for its own deletion.
         dir.deleteOnExit();
         File f = new File(dir, name + ".url");
         Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
         try
         {
            // CRLF line ends, as Internet shortcut files use.
            w.write("[InternetShortcut]\r\n");
            w.write("URL=" + url + "\r\n");
         }
         finally
         {
            w.close();
         }
         f.deleteOnExit();
         return f;
      }
      catch (IOException xcp)
      {
         throw new java.io.UncheckedIOException(xcp);
      }
   }

   /**
    * The URL carried by a drag-and-drop transfer: a java.net.URL flavour, a text URL, or an
    * Internet shortcut file dropped from the desktop. Null when it carries none.
    */
   public static String getURLInTransferable(Transferable t)
   {
      if (t == null)
         return null;
      try
      {
         // This constructor can throw ClassNotFoundException, which is caught with the rest.
         DataFlavor urlFlavor = new DataFlavor("application/x-java-url;class=java.net.URL");
         if (t.isDataFlavorSupported(urlFlavor))
         {
            Object o = t.getTransferData(urlFlavor);
            if (o != null)
               return o.toString();
         }
      }
      catch (Exception xcp)
      {
         // try the other flavours
      }
      try
      {
         if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
         {
            List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
            for (int i = 0; files != null && i < files.size(); i++)
            {
               File f = (File)files.get(i);
               // Only the first ".url" file among the dropped files is read. FileReader uses the
               // default charset.
               if (f.getName().toLowerCase().endsWith(".url"))
                  return getURLInURLFile(new java.io.FileReader(f));
            }
         }
      }
      catch (Exception xcp)
      {
         // try text
      }
      try
      {
         if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
         {
            String s = ((String)t.getTransferData(DataFlavor.stringFlavor)).trim();
            // Only the first line of a multi-line text is tried.
            int nl = s.indexOf('\n');
            if (nl >= 0)
               s = s.substring(0, nl).trim();
            // This only checks that the text parses as a URL and opens no connection; a
            // MalformedURLException means no URL.
            new URL(s);
            return s;
         }
      }
      catch (Exception xcp)
      {
         // not a URL
      }
      return null;
   }

   /**
    * The files a "file:" URL names: the files in it when it names a directory, itself when it
    * names a file. Any other URL, or one naming nothing, gives an empty list.
    */
   public static List getFilesInURL(String urlText)
   {
      List result = new ArrayList();
      URL url;
      try
      {
         // Null or malformed text gives an empty list.
         url = new URL(urlText);
      }
      catch (MalformedURLException | NullPointerException xcp)
      {
         return result;
      }
      if (!"file".equalsIgnoreCase(url.getProtocol()))
         return result;
      File f;
      try
      {
         // toURI decodes escapes such as %20. A URL that is not a valid URI falls back to its raw
         // path, which keeps any escapes.
         f = new File(url.toURI());
      }
      catch (URISyntaxException | IllegalArgumentException xcp)
      {
         f = new File(url.getPath());
      }
      if (f.isDirectory())
      {
         File[] kids = f.listFiles();
         // listFiles returns null on an I/O error, which gives an empty list.
         if (kids != null)
         {
            // Sorting by path name makes the order stable, since listFiles gives no order.
            Arrays.sort(kids);
            result.addAll(Arrays.asList(kids));
         }
      }
      else if (f.exists())
         result.add(f);
      return result;
   }

   /**
    * A file that ships with the application: looked for in the directory named by the system
    * property "app.home", then in the directory that holds the application's classes or jar,
    * then in its parent, then in the working directory. When none holds it, the file in the
    * working directory is returned (it does not exist). An absolute path is returned as it is.
    */
   public static File locatePackagedFile(String name)
   {
      if (new File(name).isAbsolute())
         return new File(name);
      List dirs = new ArrayList();
      String home = System.getProperty("app.home");
      if (home != null)
         dirs.add(new File(home));
      try
      {
         URL loc = SysUtils.class.getProtectionDomain().getCodeSource().getLocation();
         File codeDir = new File(loc.toURI());
         // Run from a jar, the code source is the jar file itself, so its directory is used.
         if (codeDir.isFile())
            codeDir = codeDir.getParentFile();
         if (codeDir != null)
         {
            dirs.add(codeDir);
            if (codeDir.getParentFile() != null)
               dirs.add(codeDir.getParentFile());
         }
      }
      catch (Exception xcp)
      {
         // no code source; use the other places
      }
      // The working directory comes last, so "app.home" and the code location win.
      File cwd = new File(System.getProperty("user.dir"));
      dirs.add(cwd);
      for (int i = 0; i < dirs.size(); i++)
      {
         File f = new File((File)dirs.get(i), name);
         if (f.exists())
            return f;
      }
      return new File(cwd, name);
   }

   private static String _appVersion = null;

   /**
    * The application's version: the Implementation-Version of the jar that holds the core, or,
    * when run from classes, the "application.version" entry of core/Application.properties.
    */
   public static synchronized String getApplicationVersion()
   {
      // Once set, the version is never looked up again, even when it is "".
      if (_appVersion != null)
         return _appVersion;
      Package p = SysUtils.class.getPackage();
      if (p != null && p.getImplementationVersion() != null)
         _appVersion = p.getImplementationVersion();
      else
         _appVersion = getApplicationProperty("application.version", "");
      return _appVersion;
   }

   /** An entry of core/Application.properties, or def when it is absent. */
   public static String getApplicationProperty(String key, String def)
   {
      Properties props = new Properties();
      // The class loader takes the path without a leading '/'. A missing resource gives null, and
      // every key then gives def.
      try (java.io.InputStream in =
              SysUtils.class.getClassLoader().getResourceAsStream(APPLICATION_PROPERTIES))
      {
         if (in != null)
            props.load(in);
      }
      catch (IOException xcp)
      {
         // A read error is printed, and the lookup then falls back to def for any key not loaded.
         xcp.printStackTrace();
      }
      return props.getProperty(key, def);
   }
}
