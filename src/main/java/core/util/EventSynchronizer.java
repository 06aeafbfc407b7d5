package core.util;

import java.util.Vector;

import javax.swing.SwingUtilities;

import core.base.Core;
import core.base.Module;
import core.event.ModuleEvt;
import core.exception.EvtHandlersFailedXcp;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;

/**
 * Posts request events and waits for their replies, for a caller that needs the answer before
 * going on:
 * <pre>
 *   EventSynchronizer es = new EventSynchronizer(core, module);
 *   es.addEventToPost(request);
 *   es.addExpectedReplyEvent(new XRepEvt());
 *   es.setNrExpectedReplies(1);
 *   es.setTimeout(-1);          // seconds; -1 waits without limit
 *   es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
 *   XRepEvt rep = (XRepEvt)es.getReplyEvent();   // null if none came in time
 * </pre>
 * A reply counts when its class is one of the expected classes (or, without exact matching, a
 * subclass of one) and it answers one of the posted events (a reply posted without
 * ModuleEvt.reply, which has no originating event, also counts).
 */
public class EventSynchronizer
{
   public EventSynchronizer(Core core, Module module)
   {
      _core = core;
      _module = module;
   }

   /** Ready to go: posts evtToPost and waits for nrReplies replies like expectedReply. */
   public EventSynchronizer(Core core, Module module, ModuleEvt evtToPost, ModuleEvt expectedReply,
                            int timeout, int nrReplies)
   {
      this(core, module);
      addEventToPost(evtToPost);
      addExpectedReplyEvent(expectedReply);
      setTimeout(timeout);
      setNrExpectedReplies(nrReplies);
   }

   public synchronized void addEventToPost(ModuleEvt evt)
   {
      _toPost.add(evt);
   }

   /** Adds a prototype of a reply class to wait for. */
   public synchronized void addExpectedReplyEvent(ModuleEvt evt)
   {
      _expected.add(evt);
   }

   public synchronized void setNrExpectedReplies(int n)
   {
      _nrExpected = n;
   }

   /** The longest wait, in seconds; a negative value waits without limit. */
   public synchronized void setTimeout(int seconds)
   {
      // For example 5 gives 5000 ms; 0 makes the wait return at once with whatever replies came
      // during posting.
      _timeoutMs = (seconds < 0) ? -1L : seconds * 1000L;
   }

   public synchronized void setTimeout(long seconds)
   {
      _timeoutMs = (seconds < 0) ? -1L : seconds * 1000L;
   }

   /** With true (the default) only the expected classes themselves count, not their subclasses. */
   public synchronized void setExactReplyMatch(boolean exact)
   {
      _exact = exact;
   }

   /** Forgets the events, replies and settings, for another go. */
   public synchronized void reset()
   {
      _toPost.clear();
      _expected.clear();
      _replies.clear();
      _nrExpected = 1;
      _timeoutMs = -1L;
      _exact = true;
      // Until the next go, getReplyEvent throws again.
      _gone = false;
      _noHandler = false;
   }

   /**
    * Registers for the expected replies (with the execution type given), waits delayMs
    * milliseconds, posts the events, then waits until the expected number of replies has come
    * or the timeout has passed.
    *
    * Exceptions thrown by synchronous handlers of the posted events are printed; the wait
    * goes on, since other handlers may still reply.
    *
    * When no posted event reaches any handler, no reply can come: go then returns at once and
    * getReplyEvent throws NoReplyEvtXcp.
    *
    * @throws InvalidParameterXcp if there is nothing to post
    */
   public void go(long delayMs, int execType) throws InvalidParameterXcp
   {
      Vector<ModuleEvt> toPost;
      Vector<ModuleEvt> expected;
      synchronized (this)
      {
         if (_toPost.isEmpty())
            throw new InvalidParameterXcp("no event to post");
         // Copies taken under the lock, so add calls during the wait do not change this go.
         toPost = new Vector<ModuleEvt>(_toPost);
         expected = new Vector<ModuleEvt>(_expected);
         _replies.clear();
         _gone = true;
      }
      // Registered before posting, so replies sent by synchronous handlers while postModuleEvt
      // runs are caught.
      for (ModuleEvt proto : expected)
         _core.registerForModuleEvt(_module, proto, this, "replyReceived", execType);
      try
      {
         if (delayMs > 0)
         {
            try
            {
               Thread.sleep(delayMs);
            }
            catch (InterruptedException xcp)
            {
               Thread.currentThread().interrupt();
            }
         }
         boolean anyHandler = false;
         // Only when none of the events has a handler does go give up.
         for (ModuleEvt evt : toPost)
            anyHandler |= _core.hasHandlersFor(evt);
         synchronized (this)
         {
            _noHandler = !anyHandler;
         }
         // The finally block still unregisters.
         if (!anyHandler)
            return;
         for (ModuleEvt evt : toPost)
         {
            try
            {
               _core.postModuleEvt(evt);
            }
            catch (EvtHandlersFailedXcp xcp)
            {
               // One failing handler does not stop the others' replies from being awaited.
               xcp.printStackTrace();
            }
         }
         // Without expected replies go returns right after posting.
         if (!expected.isEmpty())
         {
            // On the Swing thread the wait runs through Core.runInWorkerAndWait instead of calling
            // wait here.
            if (SwingUtilities.isEventDispatchThread())
               _core.runInWorkerAndWait(new Runnable()
               {
                  public void run()
                  {
                     waitForReplies();
                  }
               });
            else
               waitForReplies();
         }
      }
      finally
      {
         // Always unregisters, also after an early return or an exception.
         for (ModuleEvt proto : expected)
            _core.unregisterForModuleEvt(this, proto);
      }
   }

   public void go(int delayMs, int execType) throws InvalidParameterXcp
   {
      go((long)delayMs, execType);
   }

   private synchronized void waitForReplies()
   {
      // A negative timeout puts the end out of reach, and wait(0) then waits until notified.
      long end = (_timeoutMs < 0) ? Long.MAX_VALUE : System.currentTimeMillis() + _timeoutMs;
      while (_replies.size() < _nrExpected)
      {
         long left = end - System.currentTimeMillis();
         if (left <= 0)
            return;
         try
         {
            // wait releases the lock so replyReceived can add replies; the loop re-checks the
            // count after every wake-up.
            wait((_timeoutMs < 0) ? 0L : left);
         }
         catch (InterruptedException xcp)
         {
            // Keeps the interrupt flag set for the caller and stops waiting.
            Thread.currentThread().interrupt();
            return;
         }
      }
   }

   /** The Core calls this with each event of an expected class while go runs. */
   public synchronized void replyReceived(ModuleEvt evt)
   {
      // A posted event may itself be of an expected class; it is not its own reply.
      if (_toPost.contains(evt))
         return;
      boolean classOk = false;
      for (ModuleEvt proto : _expected)
         if (_exact ? proto.getClass() == evt.getClass() : proto.getClass().isInstance(evt))
            classOk = true;
      if (!classOk)
         return;
      ModuleEvt origin = evt.getOriginatingEvt();
      // A reply to some other event is ignored; one with no originating event is accepted.
      if (origin != null && !_toPost.contains(origin))
         return;
      _replies.add(evt);
      notifyAll();
   }

   /**
    * The first reply received, or null if none came within the timeout.
    *
    * @throws NoReplyEvtXcp if go has not run since the last reset, or if no handler took the
    *         posted events (so that no reply could come)
    */
   public synchronized ModuleEvt getReplyEvent() throws NoReplyEvtXcp
   {
      if (!_gone)
         throw new NoReplyEvtXcp("go has not been called");
      // Throws only when nothing arrived; a reply that came anyway is returned.
      if (_noHandler && _replies.isEmpty())
         throw new NoReplyEvtXcp("no handler took the posted event(s)");
      // Null when the timeout passed with no reply.
      return _replies.isEmpty() ? null : _replies.firstElement();
   }

   /** Every reply received, in arrival order. */
   public synchronized Vector getReplyEvents()
   {
      // A copy, so the caller cannot change the list replies are added to.
      return new Vector<ModuleEvt>(_replies);
   }

   protected final Core _core;
   protected final Module _module;
   private final Vector<ModuleEvt> _toPost = new Vector<ModuleEvt>();
   private final Vector<ModuleEvt> _expected = new Vector<ModuleEvt>();
   private final Vector<ModuleEvt> _replies = new Vector<ModuleEvt>();
   private int _nrExpected = 1;
   private long _timeoutMs = -1L;
   private boolean _exact = true;
   private boolean _gone = false;
   private boolean _noHandler = false;
}
