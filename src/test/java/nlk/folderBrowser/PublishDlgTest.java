/*
 * Drives the publish dialog from the test thread the way a user adds a location. The dialog is
 * built on the event thread and a listener records the thread of every table change. Add is
 * clicked later on the event thread, and the test then polls the open windows for the folder
 * dialog, steers its chooser to the local place, selects Site and clicks OK. The poll ends once
 * the table has a row or after its time runs out. The dialog is then disposed and the Core stopped
 * before the row, the selection and the threads are checked.
 */
package nlk.folderBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import core.TestClient;
import core.base.Core;
import nlk.base.ResourceInfo;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ResourceChooser;

import org.junit.Test;

/**
 * The publish dialog, with the local place rooted at a temporary folder: a location is added the
 * way a user does it, with Add and a folder picked in the folder dialog.
 */
public class PublishDlgTest
{
   @Test
   public void aLocationAddedWithAddReachesTheTableOnTheEventThread() throws Exception
   {
      assumeFalse("the dialog needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      File root = Files.createTempDirectory("pubroot").toFile();
      new File(root, "Site").mkdir();
      Core core = TestClient.newLocalPlaceCore(root);
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
      // A one-element array lets the lambda run on the event thread hand the new dialog back to
      // this thread.
      final PublishDlg[] dlg = new PublishDlg[1];
      SwingUtilities.invokeAndWait(() -> dlg[0] = new PublishDlg("km", new Vector(), fb.getFolderFetcher(), null));
      JTable table = TestClient.find(dlg[0], JTable.class, null);
      final Vector<Boolean> onEventThread = new Vector<Boolean>();
      // Records, for each model change, whether it ran on the event thread; the last assertion
      // fails if any entry is false.
      table.getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
      JButton add = TestClient.find(dlg[0], JButton.class, "Add...");
      // invokeLater rather than invokeAndWait, because the click opens the modal folder dialog and
      // would block until it closed, while this thread must answer it.
      SwingUtilities.invokeLater(add::doClick);
      // the folder dialog, shown at My Cmaps (the places view lists only servers): Site is picked, then OK
      ResourceInfo local = fb.getFolderFetcher().getLocalInfo();
      boolean shown = false;
      boolean picked = false;
      // Up to 300 rounds of 100 ms, about 30 seconds, ending early as soon as the table gains a
      // row.
      for (int i = 0; i < 300 && table.getRowCount() == 0; i++)
      {
         Thread.sleep(100);
         for (Window w : Window.getWindows())
         {
            // Once OK is queued, picked makes every later round skip the folder dialog so OK is
            // not clicked a second time.
            if (picked || !(w instanceof JDialog) || !w.isShowing() || !"Select Folder".equals(((JDialog)w).getTitle()))
               continue;
            if (!shown)
            {
               // The chooser is read from the dialog's private _rc field by reflection, and this
               // is done only in the first round that finds the dialog.
               Field rc = w.getClass().getDeclaredField("_rc");
               rc.setAccessible(true);
               ResourceChooser chooser = (ResourceChooser)rc.get(w);
               SwingUtilities.invokeAndWait(() -> chooser.go(local.getCachedServerId(), local.getResourceId()));
               shown = true;
            }
            JList list = TestClient.find(w, JList.class, null);
            JButton ok = TestClient.find(w, JButton.class, "OK");
            for (int j = 0; j < list.getModel().getSize(); j++)
               if ("Site".equals(((FolderEntry)list.getModel().getElementAt(j)).getName()))
               {
                  // The loop index is copied into an effectively final local so the lambda can use
                  // it.
                  int row = j;
                  SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(row));
               }
            // OK is queued only once a selection took and the button is enabled; otherwise the
            // next round tries again.
            if (list.getSelectedValue() != null && ok.isEnabled())
            {
               SwingUtilities.invokeLater(ok::doClick);
               picked = true;
            }
         }
      }
      // Gives the queued OK click and the table updates it causes time to finish before the dialog
      // is disposed.
      Thread.sleep(500);
      SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
      core.terminate();
      assertEquals(1, table.getRowCount());
      assertEquals(0, table.getSelectedRow());
      assertEquals("every change of the table on the event thread", false, onEventThread.contains(Boolean.FALSE));
   }
}
