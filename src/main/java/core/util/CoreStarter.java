package core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

import core.base.Core;
import core.base.Module;
import core.event.WndClosedEvt;
import edu.cyverix.utils.AppSettings;
import edu.cyverix.utils.logger.InitializationException;
import edu.cyverix.utils.logger.LogAdmin;

/**
 * Starts the client: main checks that no other instance runs (or that the instance handler
 * allows a second one), shows the splash, creates the application settings and the Core, loads
 * the modules listed in the class-path resource core/ModuleList.txt, opens the first window
 * and ends the application when the last window closes. Its settings come from the class-path
 * resource core/CoreStarter.properties.
 */
public class CoreStarter
{
   public static final String STARTER_PROPERTIES = "core/CoreStarter.properties";

   public static void main(String[] args)
   {
      Properties props = loadProperties();
      String appName = props.getProperty("application.name", "Application");

      // Only when another instance holds the lock is the handler asked; without a usable handler,
      // or if it refuses, the application exits with status 0.
      if (!acquireInstanceLock(appName))
      {
         MultipleAppInstanceHandler handler = createInstanceHandler(props.getProperty("instance.handler"));
         if (handler == null || !handler.checkIfMultipleInstancesShouldBeAllowed())
         {
            System.out.println("CoreStarter: another instance is running; exiting");
            System.exit(0);
         }
      }

      String splashImage = props.getProperty("splash.image", "").trim();
      // An empty setting gives a null URL, as does a resource that is not found.
      URL splashURL = (splashImage.length() == 0) ? null
         : CoreStarter.class.getClassLoader().getResource(splashImage);
      // In a headless environment no splash is shown.
      if (!java.awt.GraphicsEnvironment.isHeadless())
         Splash.showSplash(splashURL, appName);

      // the modules log with LogAdmin.println: like the server shells, the client starts the
      // LogAdmin first, from the logger.* settings of the file named by logger.config
      startLogAdmin(props.getProperty("logger.config", "").trim());

      // Without a settings.class, or if it cannot be created, the Core gets null settings.
      AppSettings settings = createSettings(props.getProperty("settings.class"));
      Core core = new Core(settings);
      List<String> modules;
      try
      {
         modules = Core.readModuleList(Core.MODULE_LIST_RESOURCE);
      }
      catch (IOException xcp)
      {
         System.err.println("CoreStarter: " + xcp.getMessage());
         System.exit(1);
         // System.exit does not return; the return lets the compiler see modules as assigned
         // below.
         return;
      }
      List<Module> loaded = core.loadModules(modules);
      System.out.println("CoreStarter: " + loaded.size() + " of " + modules.size() + " modules loaded");
      for (String problem : core.getLoadProblems())
         System.err.println("CoreStarter: module problem: " + problem);

      LastWndWatcher watcher = new LastWndWatcher(core);
      // Registered before the first window opens, so its closing is seen too.
      registerForWndClosed(core, watcher);

      String firstWnd = props.getProperty("first.wnd", "").trim();
      if (firstWnd.length() > 0)
      {
         try
         {
            core.createWnd(firstWnd, true);
         }
         catch (Exception xcp)
         {
            System.err.println("CoreStarter: cannot open the first window (" + firstWnd + ")");
            xcp.printStackTrace();
         }
      }
      if (Splash.CURRENT_SPLASH != null)
         Splash.CURRENT_SPLASH.goAway();
      // With no window, no close event would ever end the application, so it ends here with status
      // 1; otherwise main returns and the windows keep it running.
      if (!core.getAllWndInstances().hasMoreElements())
      {
         System.err.println("CoreStarter: no window is open; exiting");
         core.terminate();
         System.exit(1);
      }
   }

   /** Starts the LogAdmin from the logger.* settings of configFile, or with its defaults (no log files) when none is named. */
   private static void startLogAdmin(String configFile)
   {
      try
      {
         if (configFile.length() > 0)
            LogAdmin.getLogAdmin(configFile);
         else
            LogAdmin.getDefaultLogAdmin();
      }
      catch (InitializationException xcp)
      {
         xcp.printStackTrace();
      }
   }

   private static JFrame _startupFrame = null;

   /**
    * An invisible frame to parent the dialogs shown while the application starts, before any
    * window of its own exists.
    */
   public static synchronized JFrame getStartupFrame()
   {
      // Headless, this returns null; callers must accept a null parent.
      if (_startupFrame == null && !java.awt.GraphicsEnvironment.isHeadless())
      {
         _startupFrame = new JFrame();
         _startupFrame.setUndecorated(true);
         // Centred on the screen, so dialogs parented to it appear in the middle.
         _startupFrame.setLocationRelativeTo(null);
      }
      return _startupFrame;
   }

   private static Properties loadProperties()
   {
      Properties props = new Properties();
      try (InputStream in = CoreStarter.class.getClassLoader().getResourceAsStream(STARTER_PROPERTIES))
      {
         if (in != null)
            props.load(in);
         else
            System.err.println("CoreStarter: " + STARTER_PROPERTIES + " not found; using defaults");
      }
      catch (IOException xcp)
      {
         xcp.printStackTrace();
      }
      return props;
   }

   /**
    * Kept for the life of the process: the lock holds until the JVM exits, which keeps a second
    * instance out.
    */
   private static FileLock _instanceLock = null;

   /**
    * Takes the lock file of the application in the user's home directory; false when another
    * running instance holds it.
    */
   private static boolean acquireInstanceLock(String appName)
   {
      // Only letters and digits of the name are kept: "My App 2" gives the directory ".MyApp2".
      File dir = new File(System.getProperty("user.home"), "." + appName.replaceAll("[^A-Za-z0-9]", ""));
      dir.mkdirs();
      try
      {
         FileChannel ch = new RandomAccessFile(new File(dir, "instance.lock"), "rw").getChannel();
         // tryLock returns null rather than waiting when another process holds the lock.
         _instanceLock = ch.tryLock();
         return _instanceLock != null;
      }
      catch (IOException | java.nio.channels.OverlappingFileLockException xcp)
      {
         System.err.println("CoreStarter: cannot check for another instance: " + xcp);
         // When the check itself fails, the application starts as if no other instance ran.
         return true;
      }
   }

   private static MultipleAppInstanceHandler createInstanceHandler(String className)
   {
      if (className == null || className.trim().length() == 0)
         return null;
      try
      {
         // Needs a no-argument constructor; any failure, a class of the wrong type included, gives
         // null.
         return (MultipleAppInstanceHandler)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
      }
      catch (Throwable t)
      {
         System.err.println("CoreStarter: instance handler " + className + " unavailable: " + t);
         return null;
      }
   }

   private static AppSettings createSettings(String className)
   {
      if (className == null || className.trim().length() == 0)
         return null;
      try
      {
         // Needs a no-argument constructor; any failure, a class of the wrong type included, gives
         // null.
         return (AppSettings)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
      }
      catch (Throwable t)
      {
         System.err.println("CoreStarter: settings class " + className + " unavailable: " + t);
         return null;
      }
   }

   /** Listens, on every window type, for closed windows; ends the application with the last one. */
   private static void registerForWndClosed(Core core, LastWndWatcher watcher)
   {
      Properties types = new Properties();
      try (InputStream in = CoreStarter.class.getClassLoader().getResourceAsStream(Core.WND_TYPES_RESOURCE))
      {
         if (in != null)
            types.load(in);
      }
      catch (IOException xcp)
      {
         xcp.printStackTrace();
      }
      // The keys of the window types resource are the type names; each gets its own registration.
      for (String type : types.stringPropertyNames())
      {
         try
         {
            // Asynchronous and off the Swing thread, so terminate and System.exit run on another
            // thread than the one closing the window.
            core.registerForWndEvt(null, type, new WndClosedEvt(), watcher, "wndClosed",
                                   Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD);
         }
         catch (Exception xcp)
         {
            xcp.printStackTrace();
         }
      }
   }

   /** Ends the application once its last window has closed and every module agrees. */
   static class LastWndWatcher
   {
      LastWndWatcher(Core core)
      {
         _core = core;
      }

      public void wndClosed(WndClosedEvt evt)
      {
         // Other windows are still open.
         if (_core.getAllWndInstances().hasMoreElements())
            return;
         // When terminate returns false the application keeps running, even with no window.
         if (_core.terminate())
            System.exit(0);
      }

      private final Core _core;
   }
}
