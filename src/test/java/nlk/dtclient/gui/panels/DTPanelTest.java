/*
 * Drives a DTPanel against an in-memory DiscussionThread built by a dynamic proxy, inside a DTWnd
 * subclass that records the message it is told to show and whether reply is enabled. Two latches
 * hold the second message's download open: the proxy counts down _secondAsked when that download
 * starts, then blocks until _secondSent is counted down. The tests find the panel's downloader
 * thread by its class name and check four things: destroy ends it, a message chosen during a hung
 * download is shown and stays shown, and headers added by a refresh reach the tree model on the
 * event dispatch thread. Each test is skipped when there is no display.
 */
package nlk.dtclient.gui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.dtclient.gui.treeTable.JTreeTable;
import nlk.dtclient.gui.windows.DTWnd;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.MessageHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The panel of a discussion thread's messages, over a thread held in memory, in a window that
 * records what it is asked to show. Needs a display (Xvfb).
 */
public class DTPanelTest
{
   private Core _core;
   private final MessageHeader _first = header("1", "First");
   private final MessageHeader _second = header("2", "Second");
   private final DTMessage _firstMsg = new DTMessage(_first, "first words");
   private final DTMessage _secondMsg = new DTMessage(_second, "second words");
   /**
    * Counted down by the proxy as soon as a message other than the first is requested, so a test
    * knows the second download has begun.
    */
   private final CountDownLatch _secondAsked = new CountDownLatch(1);
   /**
    * Holds the second message's download until a test counts it down; stopCore counts it down too,
    * so no proxy call stays blocked after a test.
    */
   private final CountDownLatch _secondSent = new CountDownLatch(1);
   /**
    * Volatile because the proxy reads it on the panel's threads while a test swaps in a longer
    * array to act as a newly arrived message.
    */
   private volatile MessageHeader[] _headers = { _first, _second };
   /**
    * Written by the window's setMessage on whatever thread the panel calls it from, and polled by
    * the tests.
    */
   private volatile DTMessage _shown;
   private volatile boolean _replyEnabled;

   private static MessageHeader header(String id, String subject)
   {
      return new MessageHeader(null, id, subject, null, new Date(), 0, false);
   }

   /** A thread with the messages of _headers; the second is sent only when _secondSent is counted down. */
   private DiscussionThread thread()
   {
      return (DiscussionThread)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DiscussionThread.class },
         (proxy, method, args) -> {
            // Methods are told apart by name alone, so every getMessage overload is answered the
            // same way.
            if (method.getName().equals("getHeaders"))
               return _headers;
            if (method.getName().equals("getMessage") && args[0].equals("1"))
               return _firstMsg;
            if (method.getName().equals("getMessage"))
            {
               // Any id but "1" counts as the second message: signal that its download began, then
               // wait up to 30 s for the test's release before answering.
               _secondAsked.countDown();
               _secondSent.await(30, TimeUnit.SECONDS);
               return _secondMsg;
            }
            return null;
         });
   }

   private DTPanel panel() throws Exception
   {
      // The overrides record what the panel asks the window to show instead of drawing it; the
      // String overload is ignored.
      DTWnd wnd = new DTWnd(_core)
      {
         public void setMessage(DTMessage msg) { _shown = msg; }
         public void setMessage(String msg) { }
         public void setEnabledReply(boolean enable) { _replyEnabled = enable; }
      };
      ResourceInfo ri = new ResourceInfo("Talk", "", "owner", "creator", new MIMEType("x-cmap/x-discussionthread"));
      // Building the panel is expected to start its downloader thread, which the tests find by
      // comparing thread sets taken before and after.
      return new DTPanel("Talk", thread(), ri, wnd, null, 0, null, null);
   }

   private static Set<Thread> downloaders()
   {
      Set<Thread> set = new HashSet<Thread>();
      // Takes every live thread the JVM reports and keeps those whose class is DTPanel's nested
      // MessageDownloader, matched by binary class name.
      for (Thread t : Thread.getAllStackTraces().keySet())
         if (t.getClass().getName().equals(DTPanel.class.getName() + "$MessageDownloader"))
            set.add(t);
      return set;
   }

   @Before
   public void makeCore() throws Exception
   {
      // Skips each test, rather than failing it, on a headless JVM.
      assumeFalse("the panel needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _core = TestClient.newCore(Files.createTempDirectory("dtpanelhome"));
   }

   @After
   public void stopCore() throws Exception
   {
      // Releases any download still waiting before the core shuts down; the core is null when the
      // assumption skipped the test.
      _secondSent.countDown();
      if (_core != null)
         _core.terminate();
   }

   @Test(timeout = 60000)
   public void aDestroyedPanelEndsItsDownloader() throws Exception
   {
      Set<Thread> before = downloaders();
      DTPanel panel = panel();
      Set<Thread> made = downloaders();
      // Removing the threads that existed before leaves only the downloaders this panel started,
      // and exactly one is expected.
      made.removeAll(before);
      assertEquals(1, made.size());
      Thread downloader = made.iterator().next();

      panel.destroy();
      // Waits at most 10 s for the thread to end, so the assertion can tell a hang from an exit.
      downloader.join(10000);

      assertFalse("the downloader still runs", downloader.isAlive());
   }

   @Test(timeout = 60000)
   public void aCachedMessageChosenDuringADownloadIsTheOneShown() throws Exception
   {
      Set<Thread> before = downloaders();
      DTPanel panel = panel();
      Set<Thread> made = downloaders();
      made.removeAll(before);
      Thread downloader = made.iterator().next();
      // the first message is downloaded once, and so cached
      SwingUtilities.invokeAndWait(() -> panel.selectionChanged(_first));
      // Polls every 50 ms until the window has been handed the first message.
      while (_shown != _firstMsg)
         Thread.sleep(50);

      // the second is chosen and its download is under way when the first is chosen again
      SwingUtilities.invokeAndWait(() -> panel.selectionChanged(_second));
      // Once this latch opens, the downloader is inside the blocked getMessage for the second
      // message.
      assertTrue(_secondAsked.await(10, TimeUnit.SECONDS));
      // The first message is chosen again while the second is still downloading; only after that
      // is the second download released.
      SwingUtilities.invokeAndWait(() -> panel.selectionChanged(_first));
      _secondSent.countDown();
      // the downloader waits for the next choice once it is done with the second message
      while (downloader.getState() != Thread.State.WAITING)
         Thread.sleep(20);
      // An empty task on the event thread flushes any display work the downloader queued before it
      // went to wait, so the checks below see the final state.
      SwingUtilities.invokeAndWait(() -> { });

      // The panel's current message and the window's shown message must both be the cached first
      // one, not the second that arrived late, and reply must be enabled for it.
      assertSame(_firstMsg, panel.getMessage());
      assertSame(_firstMsg, _shown);
      assertTrue(_replyEnabled);
   }

   @Test(timeout = 60000)
   public void aMessageChosenDuringADownloadIsShownBeforeTheDownloadEnds() throws Exception
   {
      DTPanel panel = panel();
      // the first message is downloaded once, and so cached
      SwingUtilities.invokeAndWait(() -> panel.selectionChanged(_first));
      while (_shown != _firstMsg)
         Thread.sleep(50);

      // the second is chosen, and the first is chosen again while the second's download hangs
      SwingUtilities.invokeAndWait(() -> panel.selectionChanged(_second));
      assertTrue(_secondAsked.await(10, TimeUnit.SECONDS));
      // invokeLater rather than invokeAndWait, so the test thread stays free while the second
      // download still hangs; _secondSent is not released until the test ends, so if the choice
      // waited for that download the poll would give up after 10 s.
      SwingUtilities.invokeLater(() -> panel.selectionChanged(_first));
      long end = System.currentTimeMillis() + 10000;
      while (_shown != _firstMsg && System.currentTimeMillis() < end)
         Thread.sleep(50);

      assertSame("the choice waited for the download to end", _firstMsg, _shown);
   }

   @Test(timeout = 60000)
   public void aRefreshAddsItsNewHeadersOnTheEventThread() throws Exception
   {
      DTPanel panel = panel();
      final List<Boolean> onEventThread = new ArrayList<Boolean>();
      // Listens on the model of the tree inside the panel's JTreeTable, recording for each
      // insertion whether it arrived on the event dispatch thread.
      TestClient.find(panel, JTreeTable.class, null).getTree().getModel().addTreeModelListener(new TreeModelListener()
      {
         public void treeNodesInserted(TreeModelEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
         public void treeNodesChanged(TreeModelEvent e) { }
         public void treeNodesRemoved(TreeModelEvent e) { }
         public void treeStructureChanged(TreeModelEvent e) { }
      });

      // a third message has come, and the refresh runs off the event thread as the timer runs it
      _headers = new MessageHeader[] { _first, _second, header("3", "Third") };
      // Called on the test thread, as the timer would call it; the thread now reports three
      // headers where the panel had two, so one insertion is expected.
      panel.getNewMessages(null, false);
      // Flushes any tasks the refresh queued to the event thread before the record is checked.
      SwingUtilities.invokeAndWait(() -> { });

      // Exactly one insertion, and it came on the event thread.
      assertEquals(Arrays.asList(Boolean.TRUE), onEventThread);
   }
}
