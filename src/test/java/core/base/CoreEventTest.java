/*
 * Checks that events posted through a real Core reach handlers registered by method name, and that
 * replies come back to the poster. Each test builds a fresh Core from test modules. coreWith calls
 * initialize on every module before it calls any addEvtHandlers. The test then posts a PingEvt,
 * either directly or through ask, which waits on an EventSynchronizer for one PongEvt. ServerMod
 * answers with the doubled number and the name of its thread, so a test can check both the value
 * and where the handler ran. Modules record what they receive in Vectors that the test reads once
 * the post returns or the wait ends.
 */
package core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;

/** Event delivery through the real Core: handlers by name, replies, interceptors, failures. */
public class CoreEventTest
{
   /** A request carrying a number. */
   public static class PingEvt extends ModuleEvt
   {
      /**
       * The no-argument form only serves as the event-type template in registration and
       * synchronizer calls.
       */
      public PingEvt()
      {
         super(null);
      }

      /**
       * privateReply goes to ModuleEvt; privateReplyGoesOnlyToTheAsker shows that true keeps the
       * answer from every PongEvt listener but the asker.
       */
      public PingEvt(Module m, int n, boolean privateReply)
      {
         super(m, privateReply);
         _n = n;
      }

      public int _n;
      /**
       * Set by InterceptorMod before reposting, so a test can see that the ping the server got
       * passed through the interceptor first.
       */
      public boolean _intercepted = false;
   }

   /** The reply: the number doubled and the thread that answered. */
   public static class PongEvt extends ModuleEvt
   {
      public PongEvt()
      {
         super(null);
      }

      public PongEvt(Module m, int n)
      {
         super(m);
         _n = n;
      }

      public int _n;
      /**
       * Name of the thread handlePing ran on; tests compare it with the caller's thread name or
       * with the prefixes CoreWorker- and AWT-EventQueue.
       */
      public String _thread;
   }

   /** Answers every PingEvt with a PongEvt, on the thread the execution type asks for. */
   public static class ServerMod extends TestModule
   {
      /**
       * execType goes unchanged to registerForModuleEvt and picks the thread that runs handlePing;
       * the tests use 5, 6, 17, 18 and 9.
       */
      public ServerMod(int execType)
      {
         _execType = execType;
      }

      /**
       * The form used when ServerMod is loaded by class name; 17 makes handlePing synchronous and
       * keeps it off the Swing thread.
       */
      public ServerMod()
      {
         this(17);
      }

      public void addEvtHandlers() throws Exception
      {
         // Calling super keeps the addEvtHandlers phase in TestModule's record, which the
         // loadModules test checks.
         super.addEvtHandlers();
         _core.registerForModuleEvt(this, new PingEvt(), this, "handlePing", _execType);
      }

      public void handlePing(PingEvt evt)
      {
         // Recorded before replying, so the size of _received counts handler calls, reposted pings
         // included.
         _received.add(evt);
         PongEvt rep = new PongEvt(this, evt._n * 2);
         rep._thread = Thread.currentThread().getName();
         // reply links the PongEvt to this ping, which is why ask can check getOriginatingEvt and
         // getOriginatingModule against its own ping and asker.
         evt.reply(rep);
      }

      final int _execType;
      public final Vector<PingEvt> _received = new Vector<PingEvt>();
   }

   /** Catches PingEvts first, marks them and posts them on past the interceptors. */
   public static class InterceptorMod extends TestModule
   {
      public void addEvtHandlers() throws Exception
      {
         super.addEvtHandlers();
         // Registered as an interceptor, so the Core hands each PingEvt here before ServerMod's
         // ordinary handler gets it.
         _core.registerInterceptorForModuleEvt(this, new PingEvt(), this, "interceptPing", 5);
      }

      public void interceptPing(PingEvt evt) throws Exception
      {
         _intercepted++;
         evt._intercepted = true;
         // Reposting past the interceptors lets the ping reach ServerMod; without any repost the
         // server never sees it and ask gets no reply.
         _core.postModuleEvtBypassInterceptors(evt);
      }

      public int _intercepted = 0;
   }

   /** Listens for every PongEvt (a broadcast reply reaches it, a private one does not). */
   public static class ListenerMod extends TestModule
   {
      public void addEvtHandlers() throws Exception
      {
         super.addEvtHandlers();
         // Synchronous on any thread, so the pongs are already counted when a synchronous post
         // returns.
         _core.registerForModuleEvt(this, new PongEvt(), this, "handlePong", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      }

      public void handlePong(ModuleEvt evt)
      {
         _pongs.add((PongEvt)evt);
      }

      public final Vector<PongEvt> _pongs = new Vector<PongEvt>();
   }

   /**
    * initialize runs on every module first, so each holds _core before addEvtHandlers uses it. The
    * other start-up phases that loadModules runs are skipped here.
    */
   private static Core coreWith(Module... mods) throws Exception
   {
      Core core = new Core();
      for (Module m : mods)
         m.initialize(core);
      for (Module m : mods)
         m.addEvtHandlers();
      return core;
   }

   /**
    * Posts one PingEvt from asker and blocks until one PongEvt arrives or the timeout passes.
    * Example: n = 21 comes back as 42. The asserts tie the reply to this exact ping and asker.
    */
   private static PongEvt ask(Core core, Module asker, int n, int execType) throws Exception
   {
      EventSynchronizer es = new EventSynchronizer(core, asker);
      PingEvt ping = new PingEvt(asker, n, false);
      es.addEventToPost(ping);
      es.addExpectedReplyEvent(new PongEvt());
      // One reply ends the wait; getReplyEvent then returns it.
      es.setNrExpectedReplies(1);
      es.setTimeout(10);
      es.go(0L, execType);
      PongEvt rep = (PongEvt)es.getReplyEvent();
      assertNotNull("no reply", rep);
      assertSame(ping, rep.getOriginatingEvt());
      assertSame(asker, rep.getOriginatingModule());
      return rep;
   }

   @Test
   public void replyReachesWaitingCallerForEachExecType() throws Exception
   {
      // Each pass uses a new Core and new modules, so _received counts only that pass's ping.
      for (int exec : new int[] { 5, 6, 17, 18 })
      {
         ServerMod server = new ServerMod(exec);
         TestModule client = new TestModule();
         Core core = coreWith(server, client);
         // The asker always posts with 17; only the server's handler type changes from pass to
         // pass.
         PongEvt rep = ask(core, client, 21, 17);
         assertEquals("exec " + exec, 42, rep._n);
         assertEquals(1, server._received.size());
         // synchronous handlers (5 any thread, 17 not the Swing thread) run in this poster's
         // thread; asynchronous ones (6, 18) in a worker
         if (exec == 5 || exec == 17)
            assertEquals(Thread.currentThread().getName(), rep._thread);
         else
            assertTrue("exec " + exec + " ran on " + rep._thread, rep._thread.startsWith("CoreWorker-"));
      }
   }

   @Test
   public void handlerOnSwingThreadIsCalledThere() throws Exception
   {
      // With type 9, handlePing runs on the Swing event thread, while ask waits on the test
      // thread.
      ServerMod server = new ServerMod(9);
      TestModule client = new TestModule();
      Core core = coreWith(server, client);
      PongEvt rep = ask(core, client, 5, 17);
      assertEquals(10, rep._n);
      assertTrue(rep._thread, rep._thread.startsWith("AWT-EventQueue"));
   }

   @Test
   public void callerWaitingOnSwingThreadStillGetsSwingThreadReply() throws Exception
   {
      ServerMod server = new ServerMod(9);
      TestModule client = new TestModule();
      Core core = coreWith(server, client);
      PongEvt[] rep = new PongEvt[1];
      Exception[] failed = new Exception[1];
      // The caller now waits on the Swing thread, the same thread the type-9 handler needs, so the
      // test passes only if waiting there does not block the reply.
      javax.swing.SwingUtilities.invokeAndWait(() ->
      {
         try
         {
            rep[0] = ask(core, client, 8, 17);
         }
         catch (Exception xcp)
         {
            // Runnable cannot throw ask's checked exceptions, so the exception is stored and
            // rethrown on the test thread once invokeAndWait returns.
            failed[0] = xcp;
         }
      });
      if (failed[0] != null)
         throw failed[0];
      assertEquals(16, rep[0]._n);
      assertTrue(rep[0]._thread, rep[0]._thread.startsWith("AWT-EventQueue"));
   }

   @Test
   public void privateReplyGoesOnlyToTheAsker() throws Exception
   {
      // Type 5 runs handlePing synchronously, so both listeners already hold their pongs when
      // postModuleEvt returns.
      ServerMod server = new ServerMod(5);
      ListenerMod listener = new ListenerMod();
      ListenerMod asker = new ListenerMod();
      Core core = coreWith(server, listener, asker);

      // A broadcast reply: both ListenerMods get the PongEvt carrying 2.
      core.postModuleEvt(new PingEvt(asker, 1, false));
      assertEquals(1, listener._pongs.size());
      assertEquals(1, asker._pongs.size());

      // A private reply: only asker, the ping's module, gets it, and its second pong carries 2 * 2
      // = 4.
      core.postModuleEvt(new PingEvt(asker, 2, true));
      assertEquals("a private reply must not reach other modules", 1, listener._pongs.size());
      assertEquals(2, asker._pongs.size());
      assertEquals(4, asker._pongs.get(1)._n);
   }

   @Test
   public void interceptorReceivesEventFirstAndRepostsIt() throws Exception
   {
      ServerMod server = new ServerMod(5);
      InterceptorMod interceptor = new InterceptorMod();
      TestModule client = new TestModule();
      // The interceptor registers after the server yet still gets the ping first.
      Core core = coreWith(server, interceptor, client);

      // Traced: 7 reaches interceptPing (count 1, flag set), is reposted past the interceptors to
      // handlePing, and comes back as 14.
      PongEvt rep = ask(core, client, 7, 17);
      assertEquals(14, rep._n);
      assertEquals(1, interceptor._intercepted);
      assertEquals("the handler gets the event once, after the interceptor", 1, server._received.size());
      assertTrue(server._received.get(0)._intercepted);

      // Bypassing goes straight to handlePing, so _received grows to 2 while the interceptor's
      // count stays at 1.
      core.postModuleEvtBypassInterceptors(new PingEvt(client, 1, false));
      assertEquals("bypassing skips the interceptor", 1, interceptor._intercepted);
      assertEquals(2, server._received.size());
   }

   @Test
   public void synchronousHandlerFailureIsReportedToThePoster() throws Exception
   {
      TestModule failing = new TestModule()
      {
         public void addEvtHandlers() throws Exception
         {
            // Synchronous on any thread, so the exception is raised within postModuleEvt itself.
            _core.registerForModuleEvt(this, new PingEvt(), this, "fail", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
         }

         public void fail(PingEvt evt) throws Exception
         {
            throw new IllegalStateException("boom " + evt._n);
         }
      };
      Core core = coreWith(failing);
      try
      {
         // The handler's IllegalStateException comes back to the poster inside
         // EvtHandlersFailedXcp; with one failing handler, the list holds one exception, with the
         // message boom 3.
         core.postModuleEvt(new PingEvt(failing, 3, false));
         fail("EvtHandlersFailedXcp expected");
      }
      catch (EvtHandlersFailedXcp xcp)
      {
         assertEquals(1, xcp.getXcps().size());
         assertEquals("boom 3", ((Exception)xcp.getXcps().get(0)).getMessage());
      }
   }

   @Test
   public void noHandlerMeansNoReply() throws Exception
   {
      TestModule client = new TestModule();
      Core core = coreWith(client);
      EventSynchronizer es = new EventSynchronizer(core, client, new PingEvt(client, 1, false),
                                                   new PongEvt(), -1, 1);
      // go returns normally even though no handler answers; the missing reply only shows when
      // getReplyEvent is called.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      try
      {
         es.getReplyEvent();
         fail("NoReplyEvtXcp expected");
      }
      catch (NoReplyEvtXcp xcp)
      {
         // expected: nothing handles PingEvt
      }
   }

   @Test
   public void loadModulesRunsPhasesAndSkipsMissingClasses() throws Exception
   {
      // Unlike coreWith, loadModules creates the modules from class names and runs every start-up
      // phase.
      Core core = new Core();
      // The first name has no class; it is skipped without failing the load, so 2 of the 3 names
      // load.
      List<String> names = Arrays.asList("core.base.NoSuchModuleMod", ServerMod.class.getName(),
                                         ListenerMod.class.getName());
      List<Module> loaded = core.loadModules(names);
      assertEquals(2, loaded.size());
      // getModuleList gives the loaded class names in load order.
      assertEquals(Arrays.asList(ServerMod.class.getName(), ListenerMod.class.getName()),
                   Arrays.asList(core.getModuleList()));
      ServerMod server = (ServerMod)core.getModule(ServerMod.class.getName());
      // The full order of phases TestModule records, each phase once.
      assertEquals(Arrays.asList("initialize", "registerDSTypes", "registerPopupTypes", "addMenus",
                                 "addEvtHandlers", "addDSInstances", "getFromCore", "initCompleted"),
                   server._phases);
      // the loaded modules talk to each other through the core
      core.postModuleEvt(new PingEvt(null, 4, false));
      // Both handlers are synchronous, so the listener's pong is there when the post returns: 4
      // doubled gives 8.
      ListenerMod listener = (ListenerMod)loaded.get(1);
      assertEquals(8, listener._pongs.get(0)._n);
      assertNotSame(server, listener);
   }
}
