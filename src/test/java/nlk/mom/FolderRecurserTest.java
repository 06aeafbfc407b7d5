package nlk.mom;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.base.Core;
import core.util.CoreProgressDialog;

import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * A recursion shows its modal progress dialog while the worker walks the folder, and returns once
 * the worker is done or the user cancels. Needs a display (Xvfb).
 */
public class FolderRecurserTest
{
   /** A session whose folders are empty and take a while to read. */
   static class SlowSession extends MomSessionManager
   {
      SlowSession(Core core)
      {
         super(core, new MomMod());
      }

      public Vector getFolderTOC(ObjectId sid, ObjectId fid, CoreProgressDialog progDlg) throws Exception
      {
         Thread.sleep(5000);
         return new Vector();
      }
   }

   static class Counter extends FolderRecurser
   {
      Counter(MomSessionManager session)
      {
         super(session, new ResourceInfo(new ObjectId()), 0);
      }

      protected void visitResource(ResourceInfo rInfo) { }
   }

   @Test
   public void cancelClosesTheDialogAndReturns() throws Exception
   {
      System.setProperty("user.home", Files.createTempDirectory("recurserhome").toString());
      final Counter counter = new Counter(new SlowSession(new Core(new CMapSettings())));
      // The recursion is started as MomMod's handlers start it, off the Swing thread.
      Thread caller = new Thread()
      {
         public void run() { counter.startRecursion("counting"); }
      };
      caller.setDaemon(true);
      caller.start();
      Thread.sleep(1000);
      // the dialog's Cancel button calls cancel on the Swing thread
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run() { counter.cancel(); }
      });
      caller.join(3000);
      assertFalse("the recursion did not return after Cancel", caller.isAlive());
      final CountDownLatch edt = new CountDownLatch(1);
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run() { edt.countDown(); }
      });
      assertTrue("the Swing thread is blocked", edt.await(3, TimeUnit.SECONDS));
   }
}
