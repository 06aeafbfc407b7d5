package core.base;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import core.event.CoreInitCompletedEvt;
import core.event.MenuItemChosenEvt;
import core.event.ModuleEvt;
import core.event.PopupEvt;
import core.event.PopupOpeningEvt;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndClosingEvt;
import core.event.WndCreatedEvt;
import core.event.WndDeactivatedEvt;
import core.event.WndEvt;
import core.event.WndOpenedEvt;
import core.event.WndTitleChangedEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidModuleNameXcp;
import core.exception.InvalidParameterXcp;
import core.exception.InvalidWndTypeXcp;
import core.exception.InvalidWndXcp;
import core.exception.WndCreationXcp;

import edu.cyverix.utils.AppSettings;

/**
 * The application core: it loads the modules, is the event bus between them, and keeps the
 * windows, popups and menus they share.
 *
 * <h3>Modules</h3>
 * loadModules creates each listed Module class (a class not on the class path is logged and
 * skipped) and runs, one phase at a time over all modules in list order: initialize,
 * registerDSTypes, registerPopupTypes, addMenus, addEvtHandlers, addDSInstances, getFromCore,
 * initCompleted; then it posts a CoreInitCompletedEvt. Every module's handlers are registered
 * before any getFromCore runs, so the requests a module posts from getFromCore on (such as the
 * part writer and reader registrations with the resource manager) reach their handlers.
 *
 * <h3>Events</h3>
 * A module registers a handler object and the name of its one-argument method for a class of
 * ModuleEvt; the event posted (or any subclass of it) is delivered by reflection to that method,
 * on the thread the execution type asks for. The type is a sum of flags:
 * {@link #EXEC_SYNC} (1, the poster waits for the handler) or {@link #EXEC_ASYNC} (2, it does
 * not), and {@link #EXEC_ANY_THREAD} (4, the poster's thread for a synchronous handler, a worker
 * thread otherwise), {@link #EXEC_SWING_THREAD} (8, the Swing event thread) or
 * {@link #EXEC_NON_SWING_THREAD} (16, never the Swing event thread). So 5 runs the handler at
 * once in the poster's thread, 6 in a worker, 9 on the Swing thread with the poster waiting,
 * 17 off the Swing thread with the poster waiting and 18 in a worker. A poster on the Swing
 * thread that waits keeps the Swing events flowing while it waits.
 * <p>
 * An interceptor registered for an event class receives the events of that class instead of the
 * ordinary handlers; it may re-post them with postModuleEvtBypassInterceptors. Exceptions thrown
 * by synchronous handlers are gathered into an EvtHandlersFailedXcp thrown by the post; those of
 * asynchronous handlers are printed.
 *
 * <h3>Windows, menus, popups</h3>
 * Window types map type names to CoreWnd classes (the resource core/WndTypes.properties, or
 * registerWndType). Modules add menus and items by path ("Tools/BigNode/Create") to window
 * types, popup types and the application menu (merged into every window's menu bar), register
 * handlers for items, and register for enable voting on items.
 */
public class Core
{
   public static final int EXEC_SYNC = 1;
   public static final int EXEC_ASYNC = 2;
   public static final int EXEC_ANY_THREAD = 4;
   public static final int EXEC_SWING_THREAD = 8;
   public static final int EXEC_NON_SWING_THREAD = 16;

   /** The class-path resource that lists the modules to load, one class name a line. */
   public static final String MODULE_LIST_RESOURCE = "core/ModuleList.txt";
   /** The class-path resource that maps window type names to CoreWnd classes. */
   public static final String WND_TYPES_RESOURCE = "core/WndTypes.properties";

   public Core()
   {
      this(null);
   }

   public Core(AppSettings appSettings)
   {
      _appSettings = appSettings;
      _defaultCore = this;
      loadWndTypes(WND_TYPES_RESOURCE);
   }

   /** The core created last; used by events replied to without having been posted. */
   public static Core getDefaultCore()
   {
      return _defaultCore;
   }

   public AppSettings getAppSettings()
   {
      return _appSettings;
   }

   public void setAppSettings(AppSettings appSettings)
   {
      _appSettings = appSettings;
   }

   /* =============================================================== modules */

   /**
    * The class names listed in a class-path resource: one a line, blank lines and lines
    * starting with '#' ignored.
    */
   public static List<String> readModuleList(String resource) throws IOException
   {
      InputStream in = Core.class.getClassLoader().getResourceAsStream(resource);
      if (in == null)
         throw new IOException("module list " + resource + " not found in the class path");
      List<String> names = new ArrayList<String>();
      BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      try
      {
         String line;
         while ((line = br.readLine()) != null)
         {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#"))
               names.add(line);
         }
      }
      finally
      {
         br.close();
      }
      return names;
   }

   /**
    * Creates the listed modules and takes them through their start-up phases (see the class
    * comment). A class that is missing, cannot be created or does not implement Module is
    * logged and skipped, as is a module whose initialize fails; a failure in a later phase is
    * logged and the module kept. Returns the modules loaded, in order.
    */
   public List<Module> loadModules(List<String> classNames)
   {
      List<Module> fresh = new ArrayList<Module>();
      for (String name : classNames)
      {
         Module m = instantiateModule(name);
         if (m != null)
            fresh.add(m);
         else
            addLoadProblem(name + ": not created");
      }
      for (Iterator<Module> it = fresh.iterator(); it.hasNext(); )
      {
         Module m = it.next();
         try
         {
            m.initialize(this);
            synchronized (_modules)
            {
               _modules.add(m);
            }
         }
         catch (Throwable t)
         {
            log("module " + m.getClass().getName() + " failed to initialize; not loaded", t);
            addLoadProblem(m.getClass().getName() + ": initialize failed: " + t);
            it.remove();
         }
      }
      String[] phases = { "registerDSTypes", "registerPopupTypes", "addMenus", "addEvtHandlers",
                          "addDSInstances", "getFromCore" };
      for (String phase : phases)
         for (Module m : fresh)
            if (!runPhase(m, phase))
               addLoadProblem(m.getClass().getName() + ": " + phase + " failed");
      for (Module m : fresh)
         if (!runPhase(m, "initCompleted"))
            addLoadProblem(m.getClass().getName() + ": initCompleted failed");
      try
      {
         postModuleEvt(new CoreInitCompletedEvt());
      }
      catch (Exception xcp)
      {
         log("CoreInitCompletedEvt handlers failed", xcp);
      }
      return fresh;
   }

   private Module instantiateModule(String className)
   {
      Class cls;
      try
      {
         cls = Class.forName(className);
      }
      catch (ClassNotFoundException | NoClassDefFoundError xcp)
      {
         log("module class " + className + " is not on the class path; skipped", null);
         return null;
      }
      catch (Throwable t)
      {
         log("module class " + className + " cannot be loaded; skipped", t);
         return null;
      }
      if (!Module.class.isAssignableFrom(cls))
      {
         log(className + " does not implement core.base.Module; skipped", null);
         return null;
      }
      try
      {
         return (Module)cls.getDeclaredConstructor().newInstance();
      }
      catch (Throwable t)
      {
         log("module " + className + " cannot be created; skipped",
             (t instanceof InvocationTargetException) ? t.getCause() : t);
         return null;
      }
   }

   /** Runs one start-up or clean-up phase of m; false (the failure logged) when it throws. */
   private boolean runPhase(Module m, String phase)
   {
      try
      {
         Method meth = Module.class.getMethod(phase);
         meth.invoke(m);
         return true;
      }
      catch (InvocationTargetException xcp)
      {
         log("module " + m.getClass().getName() + " failed in " + phase, xcp.getCause());
      }
      catch (Exception xcp)
      {
         log("module " + m.getClass().getName() + " failed in " + phase, xcp);
      }
      return false;
   }

   private void addLoadProblem(String problem)
   {
      synchronized (_loadProblems)
      {
         _loadProblems.add(problem);
      }
   }

   /**
    * What went wrong while loading modules, one line a problem ("class: phase failed"): classes
    * not created, modules whose initialize failed and phases that threw. Empty when every listed
    * module loaded cleanly.
    */
   public List<String> getLoadProblems()
   {
      synchronized (_loadProblems)
      {
         return new ArrayList<String>(_loadProblems);
      }
   }

   /**
    * The loaded module whose class name (or, failing that, whose getName) is name.
    *
    * @throws InvalidModuleNameXcp if no loaded module has that name
    */
   public Module getModule(String name) throws InvalidModuleNameXcp
   {
      synchronized (_modules)
      {
         for (Module m : _modules)
            if (m.getClass().getName().equals(name))
               return m;
         for (Module m : _modules)
         {
            try
            {
               if (name.equals(m.getName()))
                  return m;
            }
            catch (RuntimeException xcp)
            {
               // a module whose name cannot be read does not match
            }
         }
      }
      throw new InvalidModuleNameXcp("no module " + name);
   }

   /** The class names of the loaded modules, in load order. */
   public String[] getModuleList()
   {
      synchronized (_modules)
      {
         String[] names = new String[_modules.size()];
         for (int i = 0; i < names.length; i++)
            names[i] = _modules.get(i).getClass().getName();
         return names;
      }
   }

   public Module[] getModules()
   {
      synchronized (_modules)
      {
         return _modules.toArray(new Module[_modules.size()]);
      }
   }

   /**
    * Asks every module whether the application may end; if all agree, calls preliminaryCleanup
    * on each, destroys every window, calls finalCleanup on each and stops the worker threads.
    * Returns false (and does nothing) if a module refuses.
    */
   public boolean terminate()
   {
      Module[] mods = getModules();
      for (Module m : mods)
      {
         try
         {
            if (!m.okToTerminate())
               return false;
         }
         catch (Throwable t)
         {
            log("okToTerminate failed in " + m.getClass().getName(), t);
         }
      }
      for (Module m : mods)
         runPhase(m, "preliminaryCleanup");
      Vector<CoreWnd> wnds;
      synchronized (_wnds)
      {
         wnds = new Vector<CoreWnd>(_wnds);
      }
      for (CoreWnd w : wnds)
      {
         try
         {
            destroyWnd(w);
         }
         catch (InvalidWndXcp | InvalidParameterXcp xcp)
         {
            // already gone
         }
      }
      for (Module m : mods)
         runPhase(m, "finalCleanup");
      _executor.shutdown();
      return true;
   }

   /* ================================================================ events */

   /** One registration of a handler method. */
   static class Registration
   {
      Registration(Module registrant, Class evtClass, Object handler, String methodName, int execType)
      {
         _registrant = registrant;
         _evtClass = evtClass;
         _handler = handler;
         _methodName = methodName;
         _execType = execType;
      }

      final Module _registrant;
      final Class _evtClass;
      final Object _handler;
      final String _methodName;
      final int _execType;
   }

   /** @throws IllegalArgumentException if the event, handler or method name is null */
   private static Registration makeRegistration(Module registrant, Object evtPrototype, Object handler,
                                                String methodName, int execType)
   {
      if (evtPrototype == null)
         throw new IllegalArgumentException("null event");
      if (handler == null)
         throw new IllegalArgumentException("null handler");
      if (methodName == null)
         throw new IllegalArgumentException("null method name");
      return new Registration(registrant, evtPrototype.getClass(), handler, methodName, execType);
   }

   /**
    * Has handler.methodName called with every posted event that is an instance of evtPrototype's
    * class, on the thread execType asks for (see the class comment).
    */
   public void registerForModuleEvt(Module registrant, ModuleEvt evtPrototype, Object handler,
                                    String methodName, int execType)
   {
      Registration r = makeRegistration(registrant, evtPrototype, handler, methodName, execType);
      synchronized (_handlers)
      {
         _handlers.add(r);
      }
   }

   /**
    * Has handler.methodName receive the posted events of evtPrototype's class instead of the
    * ordinary handlers (postModuleEvtBypassInterceptors skips it).
    */
   public void registerInterceptorForModuleEvt(Module registrant, ModuleEvt evtPrototype, Object handler,
                                               String methodName, int execType)
   {
      Registration r = makeRegistration(registrant, evtPrototype, handler, methodName, execType);
      synchronized (_interceptors)
      {
         _interceptors.add(r);
      }
   }

   /** Removes every ordinary and intercepting registration of handler for evtPrototype's class. */
   public void unregisterForModuleEvt(Object handler, ModuleEvt evtPrototype)
   {
      Class c = evtPrototype.getClass();
      synchronized (_handlers)
      {
         for (Iterator<Registration> it = _handlers.iterator(); it.hasNext(); )
         {
            Registration r = it.next();
            if (r._handler == handler && r._evtClass == c)
               it.remove();
         }
      }
      synchronized (_interceptors)
      {
         for (Iterator<Registration> it = _interceptors.iterator(); it.hasNext(); )
         {
            Registration r = it.next();
            if (r._handler == handler && r._evtClass == c)
               it.remove();
         }
      }
   }

   /** True when posting evt would reach at least one handler or interceptor. */
   public boolean hasHandlersFor(ModuleEvt evt)
   {
      return !matching(_interceptors, evt, null).isEmpty() || !matching(_handlers, evt, null).isEmpty();
   }

   /** Delivers evt to its interceptors if it has any, to its ordinary handlers otherwise. */
   public void postModuleEvt(ModuleEvt evt) throws EvtHandlersFailedXcp, InvalidParameterXcp
   {
      if (evt == null)
         throw new InvalidParameterXcp("null event");
      List<Registration> regs = matching(_interceptors, evt, null);
      if (regs.isEmpty())
         regs = matching(_handlers, evt, null);
      dispatch(evt, regs);
   }

   /** Delivers evt to its ordinary handlers even if interceptors are registered for it. */
   public void postModuleEvtBypassInterceptors(ModuleEvt evt)
      throws EvtHandlersFailedXcp, InvalidParameterXcp
   {
      if (evt == null)
         throw new InvalidParameterXcp("null event");
      dispatch(evt, matching(_handlers, evt, null));
   }

   /** Delivers evt only to the handlers that module registered for it. */
   public void postModuleEvtToModule(Module module, ModuleEvt evt)
      throws EvtHandlersFailedXcp, InvalidParameterXcp
   {
      if (evt == null)
         throw new InvalidParameterXcp("null event");
      if (module == null)
         throw new InvalidParameterXcp("null module");
      dispatch(evt, matching(_handlers, evt, module));
   }

   private static List<Registration> matching(List<Registration> list, Object evt, Module only)
   {
      List<Registration> result = new ArrayList<Registration>();
      synchronized (list)
      {
         for (Registration r : list)
            if (r._evtClass.isInstance(evt) && (only == null || r._registrant == only))
               result.add(r);
      }
      return result;
   }

   private void dispatch(ModuleEvt evt, List<Registration> regs) throws EvtHandlersFailedXcp
   {
      evt.setCore(this);
      Vector failures = new Vector();
      for (Registration r : regs)
         deliver(r, evt, failures);
      if (!failures.isEmpty())
         throw new EvtHandlersFailedXcp(failures);
   }

   /** Delivers evt to r's handler on the thread r's execution type asks for. */
   private void deliver(final Registration r, final Object evt, final Vector failures)
   {
      int exec = r._execType;
      boolean async = (exec & EXEC_ASYNC) != 0 && (exec & EXEC_SYNC) == 0;
      boolean swing = (exec & EXEC_SWING_THREAD) != 0;
      boolean nonSwing = (exec & EXEC_NON_SWING_THREAD) != 0 && !swing;
      boolean onEDT = SwingUtilities.isEventDispatchThread();
      final Runnable asyncCall = new Runnable()
      {
         public void run()
         {
            try
            {
               invoke(r, evt);
            }
            catch (Throwable t)
            {
               log("asynchronous handler " + describe(r) + " failed", t);
            }
         }
      };
      if (async)
      {
         if (swing)
            SwingUtilities.invokeLater(asyncCall);
         else
            _executor.execute(asyncCall);
         return;
      }
      if ((swing && !onEDT) || (nonSwing && onEDT))
      {
         final Throwable[] failed = new Throwable[1];
         Runnable call = new Runnable()
         {
            public void run()
            {
               try
               {
                  invoke(r, evt);
               }
               catch (Throwable t)
               {
                  failed[0] = t;
               }
            }
         };
         if (swing)
            runOnSwingThreadAndWait(call);
         else
            runInWorkerAndWait(call);
         if (failed[0] != null)
            failures.add(asException(failed[0]));
         return;
      }
      try
      {
         invoke(r, evt);
      }
      catch (Throwable t)
      {
         failures.add(asException(t));
      }
   }

   private static Exception asException(Throwable t)
   {
      return (t instanceof Exception) ? (Exception)t : new Exception(t);
   }

   private static String describe(Registration r)
   {
      return r._handler.getClass().getName() + "." + r._methodName;
   }

   /** Calls r's method with evt; the method's own exception is thrown unwrapped. */
   private void invoke(Registration r, Object evt) throws Throwable
   {
      Method m = findHandlerMethod(r._handler.getClass(), r._methodName, evt.getClass());
      try
      {
         m.invoke(r._handler, evt);
      }
      catch (InvocationTargetException xcp)
      {
         throw xcp.getCause();
      }
   }

   /**
    * The one-argument method called name of cls (public, or declared in cls or a superclass)
    * whose parameter accepts evtClass; the most specific one when several do.
    */
   Method findHandlerMethod(Class cls, String name, Class evtClass) throws NoSuchMethodException
   {
      String key = cls.getName() + "#" + name + "#" + evtClass.getName();
      Method cached = _methodCache.get(key);
      if (cached != null)
         return cached;
      Method best = null;
      List<Method> candidates = new ArrayList<Method>();
      for (Method m : cls.getMethods())
         candidates.add(m);
      for (Class c = cls; c != null; c = c.getSuperclass())
         for (Method m : c.getDeclaredMethods())
            candidates.add(m);
      for (Method m : candidates)
      {
         if (!m.getName().equals(name) || m.getParameterCount() != 1
             || Modifier.isStatic(m.getModifiers()))
            continue;
         Class p = m.getParameterTypes()[0];
         if (!p.isAssignableFrom(evtClass))
            continue;
         if (best == null || best.getParameterTypes()[0].isAssignableFrom(p))
            best = m;
      }
      if (best == null)
         throw new NoSuchMethodException(cls.getName() + "." + name + "(" + evtClass.getName() + ")");
      try
      {
         best.setAccessible(true);
      }
      catch (RuntimeException xcp)
      {
         // public methods of public classes are called without it
      }
      _methodCache.put(key, best);
      return best;
   }

   /** Runs r on the Swing thread; the caller (not on it) waits. */
   private static void runOnSwingThreadAndWait(Runnable r)
   {
      try
      {
         SwingUtilities.invokeAndWait(r);
      }
      catch (InterruptedException xcp)
      {
         Thread.currentThread().interrupt();
      }
      catch (InvocationTargetException xcp)
      {
         log("Swing-thread call failed", xcp.getCause());
      }
   }

   /**
    * Runs r in a worker thread and waits for it. On the Swing thread the wait keeps dispatching
    * Swing events, so a handler that needs the Swing thread can still run.
    */
   public void runInWorkerAndWait(final Runnable r)
   {
      final CountDownLatch done = new CountDownLatch(1);
      if (SwingUtilities.isEventDispatchThread())
      {
         EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
         final SecondaryLoop loop = q.createSecondaryLoop();
         _executor.execute(new Runnable()
         {
            public void run()
            {
               try
               {
                  r.run();
               }
               finally
               {
                  done.countDown();
                  // queued, so it runs inside the loop even when r ends before enter is called
                  EventQueue.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                        loop.exit();
                     }
                  });
               }
            }
         });
         loop.enter();
         return;
      }
      _executor.execute(new Runnable()
      {
         public void run()
         {
            try
            {
               r.run();
            }
            finally
            {
               done.countDown();
            }
         }
      });
      try
      {
         done.await();
      }
      catch (InterruptedException xcp)
      {
         Thread.currentThread().interrupt();
      }
   }

   /* =============================================================== windows */

   /** Adds the window types listed in a class-path properties resource (type = class name). */
   public void loadWndTypes(String resource)
   {
      InputStream in = Core.class.getClassLoader().getResourceAsStream(resource);
      if (in == null)
         return;
      Properties p = new Properties();
      try
      {
         p.load(in);
         in.close();
      }
      catch (IOException xcp)
      {
         log("cannot read " + resource, xcp);
         return;
      }
      for (String type : p.stringPropertyNames())
         registerWndType(type, p.getProperty(type).trim());
   }

   /** Makes type name the CoreWnd class className (loaded when a window of it is first made). */
   public void registerWndType(String type, String className)
   {
      synchronized (_wndTypes)
      {
         _wndTypes.put(type, className);
      }
   }

   public void registerWndType(String type, Class wndClass)
   {
      synchronized (_wndTypes)
      {
         _wndTypes.put(type, wndClass);
      }
   }

   public boolean isWndTypeRegistered(String type)
   {
      synchronized (_wndTypes)
      {
         return _wndTypes.containsKey(type);
      }
   }

   /** Allows views of viewType in windows of wndType. */
   public void registerViewType(String wndType, String viewType)
   {
      if (wndType == null || viewType == null)
         throw new IllegalArgumentException("null window or view type");
      synchronized (_viewTypes)
      {
         Set<String> s = _viewTypes.get(wndType);
         if (s == null)
            _viewTypes.put(wndType, s = new HashSet<String>());
         s.add(viewType);
      }
   }

   public boolean isViewTypeRegistered(String wndType, String viewType)
   {
      synchronized (_viewTypes)
      {
         Set<String> s = _viewTypes.get(wndType);
         return s != null && s.contains(viewType);
      }
   }

   private Class resolveWndClass(String type) throws InvalidWndTypeXcp
   {
      Object o;
      synchronized (_wndTypes)
      {
         o = _wndTypes.get(type);
      }
      if (o == null)
         throw new InvalidWndTypeXcp("unknown window type " + type);
      Class cls;
      if (o instanceof Class)
         cls = (Class)o;
      else
      {
         try
         {
            cls = Class.forName((String)o);
         }
         catch (ClassNotFoundException | NoClassDefFoundError xcp)
         {
            throw new InvalidWndTypeXcp("class " + o + " of window type " + type + " not found");
         }
         synchronized (_wndTypes)
         {
            _wndTypes.put(type, cls);
         }
      }
      if (!CoreWnd.class.isAssignableFrom(cls))
         throw new InvalidWndTypeXcp(cls.getName() + " is not a CoreWnd");
      synchronized (_viewTypesDone)
      {
         if (_viewTypesDone.add(type))
         {
            // a window class may declare its view types in a static registerViewTypes(Core)
            try
            {
               Method m = cls.getMethod("registerViewTypes", Core.class);
               if (Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() == cls)
                  m.invoke(null, this);
            }
            catch (NoSuchMethodException xcp)
            {
               // no view types
            }
            catch (Exception xcp)
            {
               log("registerViewTypes of " + cls.getName() + " failed", xcp);
            }
         }
      }
      return cls;
   }

   public CoreWnd createWnd(String type) throws InvalidWndTypeXcp, WndCreationXcp
   {
      return createWnd(type, true);
   }

   /**
    * Creates a window of the type, initialises it (init(visible), which shows it when visible)
    * on the Swing thread and posts a WndCreatedEvt for it.
    */
   public CoreWnd createWnd(String type, final boolean visible) throws InvalidWndTypeXcp, WndCreationXcp
   {
      final Class cls = resolveWndClass(type);
      final CoreWnd[] made = new CoreWnd[1];
      final Throwable[] failed = new Throwable[1];
      Runnable r = new Runnable()
      {
         public void run()
         {
            try
            {
               Constructor c = cls.getConstructor(Core.class);
               CoreWnd w = (CoreWnd)c.newInstance(Core.this);
               synchronized (_wnds)
               {
                  _wnds.add(w);
               }
               made[0] = w;
               w.init(visible);
            }
            catch (InvocationTargetException xcp)
            {
               failed[0] = xcp.getCause();
            }
            catch (Throwable t)
            {
               failed[0] = t;
            }
         }
      };
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         runOnSwingThreadAndWait(r);
      if (failed[0] != null)
      {
         if (made[0] != null)
            synchronized (_wnds)
            {
               _wnds.remove(made[0]);
            }
         WndCreationXcp x = new WndCreationXcp("cannot create a " + type + ": " + failed[0]);
         x.initCause(failed[0]);
         throw x;
      }
      postWndEvt(made[0], new WndCreatedEvt(made[0]));
      return made[0];
   }

   /** Closes and disposes of the window and posts a WndClosedEvt for it. */
   public void destroyWnd(final CoreWnd wnd) throws InvalidParameterXcp, InvalidWndXcp
   {
      if (wnd == null)
         throw new InvalidParameterXcp("null window");
      synchronized (_wnds)
      {
         if (!_wnds.remove(wnd))
            throw new InvalidWndXcp("not an open window: " + wnd);
      }
      Runnable r = new Runnable()
      {
         public void run()
         {
            wnd.destroy();
         }
      };
      if (SwingUtilities.isEventDispatchThread())
         r.run();
      else
         runOnSwingThreadAndWait(r);
      postWndEvt(wnd, new WndClosedEvt(wnd));
   }

   /**
    * The open windows of the type.
    *
    * @throws InvalidWndTypeXcp if the type is not registered and no window of it is open
    */
   public Enumeration getAllWndInstances(String type) throws InvalidWndTypeXcp
   {
      Vector<CoreWnd> result = new Vector<CoreWnd>();
      synchronized (_wnds)
      {
         for (CoreWnd w : _wnds)
            if (type.equals(w.getContainerType()))
               result.add(w);
      }
      if (result.isEmpty() && !isWndTypeRegistered(type))
         throw new InvalidWndTypeXcp("unknown window type " + type);
      return result.elements();
   }

   /** Every open window, of any type. */
   public Enumeration getAllWndInstances()
   {
      synchronized (_wnds)
      {
         return new Vector<CoreWnd>(_wnds).elements();
      }
   }

   /**
    * Has handler.methodName called with the window events of evtPrototype's class (WndEvt for
    * all of them) of the windows of wndType.
    */
   public void registerForWndEvt(Module registrant, String wndType, WndEvt evtPrototype, Object handler,
                                 String methodName, int execType)
   {
      if (wndType == null)
         throw new IllegalArgumentException("null window type");
      Registration r = makeRegistration(registrant, evtPrototype, handler, methodName, execType);
      addKeyed(_wndEvtHandlers, wndType, r);
   }

   /** Posts a window event to the modules registered for it on the window's type. */
   protected void postWndEvt(CoreWnd wnd, WndEvt evt)
   {
      evt.setCore(this);
      List<Registration> regs = matching(keyed(_wndEvtHandlers, wnd.getContainerType()), evt, null);
      Vector failures = new Vector();
      for (Registration r : regs)
         deliver(r, evt, failures);
      for (Object f : failures)
         log("handler of " + evt.getClass().getSimpleName() + " failed", (Throwable)f);
   }

   /** True while wnd is one of this core's open windows (from creation to destruction). */
   private boolean isOpen(CoreWnd wnd)
   {
      synchronized (_wnds)
      {
         return _wnds.contains(wnd);
      }
   }

   /* The window events below are posted only for the core's open windows, so a window that is
      still being constructed (or already destroyed) posts none. */

   void wndOpened(CoreWnd wnd)
   {
      if (isOpen(wnd))
         postWndEvt(wnd, new WndOpenedEvt(wnd));
   }

   void wndActivated(CoreWnd wnd)
   {
      if (isOpen(wnd))
         postWndEvt(wnd, new WndActivatedEvt(wnd));
   }

   void wndDeactivated(CoreWnd wnd)
   {
      if (isOpen(wnd))
         postWndEvt(wnd, new WndDeactivatedEvt(wnd));
   }

   void wndTitleChanged(CoreWnd wnd)
   {
      if (isOpen(wnd))
         postWndEvt(wnd, new WndTitleChangedEvt(wnd));
   }

   /** The user asked to close wnd: post WndClosingEvt, then destroy it. */
   void wndClosing(CoreWnd wnd)
   {
      if (!isOpen(wnd))
         return;
      postWndEvt(wnd, new WndClosingEvt(wnd));
      try
      {
         destroyWnd(wnd);
      }
      catch (InvalidWndXcp | InvalidParameterXcp xcp)
      {
         // a closing handler destroyed it already
      }
   }

   /* ================================================================= menus */

   private MenuTemplate template(Map<String, MenuTemplate> map, String type)
   {
      synchronized (map)
      {
         MenuTemplate t = map.get(type);
         if (t == null)
            map.put(type, t = new MenuTemplate());
         return t;
      }
   }

   /** @throws IllegalArgumentException if an argument is null or the path empty */
   private static void checkMenuArgs(String type, String path, Object params)
   {
      if (type == null || path == null || path.length() == 0 || params == null)
         throw new IllegalArgumentException("null type, path or menu description");
   }

   /** Adds (or redescribes) the menu at path of the windows of wndType. */
   public void addWndMenu(Module module, String wndType, String path, MenuParams mp)
   {
      checkMenuArgs(wndType, path, mp);
      template(_wndMenus, wndType).addMenu(path, mp, module);
      menusChanged(wndType);
   }

   /** Adds (or redescribes) the item at path of the windows of wndType. */
   public void addWndMenuItem(Module module, String wndType, String path, MenuItemParams mip)
   {
      checkMenuArgs(wndType, path, mip);
      template(_wndMenus, wndType).addItem(path, mip, module);
      menusChanged(wndType);
   }

   /** Adds an item at path of the application menu, which every window's menu bar shows. */
   public void addApplicationMenuItem(Module module, String path, MenuItemParams mip)
   {
      checkMenuArgs("", path, mip);
      _appMenu.addItem(path, mip, module);
      menusChanged(null);
   }

   public void addPopupMenu(Module module, String popupType, String path, MenuParams mp)
   {
      checkMenuArgs(popupType, path, mp);
      template(_popupMenus, popupType).addMenu(path, mp, module);
   }

   public void addPopupMenuItem(Module module, String popupType, String path, MenuItemParams mip)
   {
      checkMenuArgs(popupType, path, mip);
      template(_popupMenus, popupType).addItem(path, mip, module);
   }

   /** Rebuilds the menu bars of the open windows of wndType (of all windows if null). */
   private void menusChanged(final String wndType)
   {
      final List<CoreWnd> wnds = new ArrayList<CoreWnd>();
      synchronized (_wnds)
      {
         for (CoreWnd w : _wnds)
            if (wndType == null || wndType.equals(w.getContainerType()))
               wnds.add(w);
      }
      if (wnds.isEmpty())
         return;
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            for (CoreWnd w : wnds)
               if (!w.isClosed())
                  w.rebuildMenuBar();
         }
      });
   }

   private static String menuKey(String type, String path)
   {
      return type + "\u0000" + path;
   }

   /** Has handler.methodName called with a MenuItemChosenEvt when the item at path of a wndType window is chosen. */
   public void registerForWndMenuItemEvt(Module registrant, String wndType, String path,
                                         MenuItemChosenEvt evtPrototype, Object handler,
                                         String methodName, int execType)
   {
      checkMenuArgs(wndType, path, evtPrototype);
      addKeyed(_wndMenuHandlers, menuKey(wndType, path),
               makeRegistration(registrant, evtPrototype, handler, methodName, execType));
   }

   public void registerForPopupMenuItemEvt(Module registrant, String popupType, String path,
                                           MenuItemChosenEvt evtPrototype, Object handler,
                                           String methodName, int execType)
   {
      checkMenuArgs(popupType, path, evtPrototype);
      addKeyed(_popupMenuHandlers, menuKey(popupType, path),
               makeRegistration(registrant, evtPrototype, handler, methodName, execType));
   }

   public void registerForApplicationMenuItemEvt(Module registrant, String path,
                                                 MenuItemChosenEvt evtPrototype, Object handler,
                                                 String methodName, int execType)
   {
      checkMenuArgs("", path, evtPrototype);
      addKeyed(_appMenuHandlers, path,
               makeRegistration(registrant, evtPrototype, handler, methodName, execType));
   }

   /**
    * Makes registrant a voter on the enabling of the item at path of wndType windows, with
    * initialVote as its vote in each new window; it changes its vote with
    * CoreWnd.setMenuItemEnableVote.
    */
   public void registerForWndMenuItemEnableVoting(Module registrant, String wndType, String path,
                                                  boolean initialVote)
   {
      checkMenuArgs(wndType, path, registrant);
      putVoter(_wndVoters, menuKey(wndType, path), registrant, initialVote);
   }

   public void registerForPopupMenuItemEnableVoting(Module registrant, String popupType, String path,
                                                    boolean initialVote)
   {
      checkMenuArgs(popupType, path, registrant);
      putVoter(_popupVoters, menuKey(popupType, path), registrant, initialVote);
   }

   private static void putVoter(Map<String, Map<Module, Boolean>> voters, String key, Module m, boolean vote)
   {
      synchronized (voters)
      {
         Map<Module, Boolean> v = voters.get(key);
         if (v == null)
            voters.put(key, v = new LinkedHashMap<Module, Boolean>());
         v.put(m, Boolean.valueOf(vote));
      }
   }

   /** The menu tree a container shows: its type's menus, plus the application menu for windows. */
   MenuNode buildMenuTree(CoreMenuContainer c)
   {
      if (c instanceof CorePopup)
         return template(_popupMenus, c.getContainerType()).copyRoot(false);
      MenuNode root = template(_wndMenus, c.getContainerType()).copyRoot(false);
      root.merge(_appMenu.copyRoot(true));
      return root;
   }

   /** The registered voters on an item of the container's type, with their initial votes. */
   Map<Module, Boolean> getInitialVotes(CoreMenuContainer c, String path, boolean app)
   {
      Map<String, Map<Module, Boolean>> voters = (c instanceof CorePopup) ? _popupVoters : _wndVoters;
      synchronized (voters)
      {
         Map<Module, Boolean> v = app ? null : voters.get(menuKey(c.getContainerType(), path));
         return (v == null) ? new LinkedHashMap<Module, Boolean>() : new LinkedHashMap<Module, Boolean>(v);
      }
   }

   /** Posts a MenuItemChosenEvt for the item at path of c to the handlers registered for it. */
   void menuItemChosen(CoreMenuContainer c, String path, boolean app)
   {
      List<Registration> regs;
      if (app)
         regs = keyed(_appMenuHandlers, path);
      else if (c instanceof CorePopup)
         regs = keyed(_popupMenuHandlers, menuKey(c.getContainerType(), path));
      else
         regs = keyed(_wndMenuHandlers, menuKey(c.getContainerType(), path));
      MenuItemChosenEvt evt = new MenuItemChosenEvt(path, c);
      evt.setCore(this);
      Vector failures = new Vector();
      for (Registration r : regs)
         deliver(r, evt, failures);
      for (Object f : failures)
         log("handler of menu item " + path + " failed", (Throwable)f);
   }

   /* ================================================================ popups */

   public void registerPopupType(String popupType)
   {
      if (popupType == null)
         throw new IllegalArgumentException("null popup type");
      synchronized (_popupTypes)
      {
         _popupTypes.add(popupType);
      }
   }

   /** Has handler.methodName called with the popup events (PopupOpeningEvt) of popups of the type. */
   public void registerForPopupEvt(Module registrant, String popupType, PopupEvt evtPrototype, Object handler,
                                   String methodName, int execType)
   {
      if (popupType == null)
         throw new IllegalArgumentException("null popup type");
      addKeyed(_popupEvtHandlers, popupType,
               makeRegistration(registrant, evtPrototype, handler, methodName, execType));
   }

   /**
    * Makes a popup of the type for comp, shown in wnd (and view, which may be null), with the
    * menus added for that type (none if the type has none); show it with CorePopup.show.
    */
   public CorePopup createPopup(CoreWnd wnd, CoreView view, String popupType, Component comp)
   {
      if (popupType == null)
         throw new IllegalArgumentException("null popup type");
      return new CorePopup(this, popupType, wnd, view, comp);
   }

   /** Makes a popup as above and shows it at x, y of comp. */
   public CorePopup createPopup(CoreWnd wnd, CoreView view, String popupType, Component comp, int x, int y)
   {
      CorePopup p = createPopup(wnd, view, popupType, comp);
      p.show(comp, x, y);
      return p;
   }

   /** Posts the PopupOpeningEvt of popup to the modules registered for its type. */
   void popupOpening(CorePopup popup)
   {
      PopupOpeningEvt evt = new PopupOpeningEvt(popup);
      evt.setCore(this);
      Vector failures = new Vector();
      for (Registration r : matching(keyed(_popupEvtHandlers, popup.getContainerType()), evt, null))
         deliver(r, evt, failures);
      for (Object f : failures)
         log("handler of popup " + popup.getContainerType() + " failed", (Throwable)f);
   }

   /* ================================================================= misc */

   private static void addKeyed(Map<String, List<Registration>> map, String key, Registration r)
   {
      synchronized (map)
      {
         List<Registration> l = map.get(key);
         if (l == null)
            map.put(key, l = new ArrayList<Registration>());
         l.add(r);
      }
   }

   private static List<Registration> keyed(Map<String, List<Registration>> map, String key)
   {
      synchronized (map)
      {
         List<Registration> l = map.get(key);
         return (l == null) ? new ArrayList<Registration>() : new ArrayList<Registration>(l);
      }
   }

   static void log(String msg, Throwable t)
   {
      System.err.println("Core: " + msg);
      if (t != null)
         t.printStackTrace();
   }

   private static volatile Core _defaultCore = null;

   private AppSettings _appSettings;
   private final List<Module> _modules = new ArrayList<Module>();
   private final List<String> _loadProblems = new ArrayList<String>();
   private final List<Registration> _handlers = new ArrayList<Registration>();
   private final List<Registration> _interceptors = new ArrayList<Registration>();
   private final Map<String, Method> _methodCache = new ConcurrentHashMap<String, Method>();

   private final Map<String, Object> _wndTypes = new HashMap<String, Object>();
   private final Map<String, Set<String>> _viewTypes = new HashMap<String, Set<String>>();
   private final Set<String> _viewTypesDone = new HashSet<String>();
   private final List<CoreWnd> _wnds = new ArrayList<CoreWnd>();
   private final Map<String, List<Registration>> _wndEvtHandlers = new HashMap<String, List<Registration>>();

   private final Map<String, MenuTemplate> _wndMenus = new HashMap<String, MenuTemplate>();
   private final Map<String, MenuTemplate> _popupMenus = new HashMap<String, MenuTemplate>();
   private final MenuTemplate _appMenu = new MenuTemplate();
   private final Map<String, List<Registration>> _wndMenuHandlers = new HashMap<String, List<Registration>>();
   private final Map<String, List<Registration>> _popupMenuHandlers = new HashMap<String, List<Registration>>();
   private final Map<String, List<Registration>> _appMenuHandlers = new HashMap<String, List<Registration>>();
   private final Map<String, Map<Module, Boolean>> _wndVoters = new HashMap<String, Map<Module, Boolean>>();
   private final Map<String, Map<Module, Boolean>> _popupVoters = new HashMap<String, Map<Module, Boolean>>();

   private final Set<String> _popupTypes = new HashSet<String>();
   private final Map<String, List<Registration>> _popupEvtHandlers = new HashMap<String, List<Registration>>();

   private final ExecutorService _executor = Executors.newCachedThreadPool(new ThreadFactory()
   {
      public Thread newThread(Runnable r)
      {
         Thread t = new Thread(r, "CoreWorker-" + _threadNr.incrementAndGet());
         t.setDaemon(true);
         return t;
      }
   });
   private final AtomicInteger _threadNr = new AtomicInteger();
}
