/*
 * Checks that the multi-select open dialog in image selection mode hands back only the image when
 * a PNG and a text file are both selected. The files sit in a temporary folder used as the local
 * place. The dialog is built on the event thread and then shown with invokeLater, so the test
 * thread stays free to drive it. The private chooser _rc is read by reflection to move into the
 * local folder. A polling loop then selects both rows and clicks OK, and after showDlg returns the
 * test checks the result code and the picked items.
 */
package nlk.util.resourceChoosers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import core.TestClient;
import core.base.Core;
import nlk.base.ResourceInfo;
import nlk.folderBrowser.FolderBrowserMod;

import org.junit.Test;

/**
 * The dialog that picks several entries, with the local place rooted at a temporary folder. Needs a
 * display (Xvfb).
 */
public class OpenMultipleDialogTest
{
   @Test
   public void anImageAndATextFilePickedInImageModeGiveOnlyTheImage() throws Exception
   {
      // A headless JVM skips the test instead of failing it, since building the dialog needs a
      // display.
      assumeFalse("the dialog needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      File root = Files.createTempDirectory("omdroot").toFile();
      Files.write(new File(root, "a.png").toPath(), new byte[] { 1 });
      Files.write(new File(root, "b.txt").toPath(), "b".getBytes());
      // The core serves the temporary folder as its local place and is terminated near the end of
      // the test.
      Core core = TestClient.newLocalPlaceCore(root);
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
      ResourceInfo local = fb.getFolderFetcher().getLocalInfo();
      // One-element arrays let the lambdas store values that the test thread reads back.
      final OpenMultipleDialog[] dlg = new OpenMultipleDialog[1];
      SwingUtilities.invokeAndWait(() -> dlg[0] = new OpenMultipleDialog(fb.getFolderFetcher(),
                                                    OpenMultipleDialog.IMAGE_SELECTION_MODE, null, false));
      final int[] result = { -1 };
      // showDlg's return value reaches the polling loop below through result[0], which stays -1
      // until then.
      SwingUtilities.invokeLater(() -> result[0] = dlg[0].showDlg());
      Field rc = OpenMultipleDialog.class.getDeclaredField("_rc");
      rc.setAccessible(true);
      ResourceChooser chooser = (ResourceChooser)rc.get(dlg[0]);
      // Waits up to about ten seconds (100 tries of 100 ms) for the dialog to appear; it goes on
      // even if it never does.
      for (int i = 0; i < 100 && !dlg[0].isShowing(); i++)
         Thread.sleep(100);
      // Moving the chooser to the local place's root fills the list with that folder's entries.
      SwingUtilities.invokeAndWait(() -> chooser.go(local.getCachedServerId(), local.getResourceId()));
      JList list = TestClient.find(dlg[0].getContentPane(), JList.class, null);
      JButton ok = TestClient.find(dlg[0].getContentPane(), JButton.class, "OK");
      // a (a.png), then b (b.txt): both are selected, and OK is enabled by the image
      boolean clicked = false;
      // Each pass sleeps 100 ms and acts on the current state: first it selects both rows once
      // they are listed, and on a later pass it clicks OK once two rows are selected and OK is
      // enabled; it stops when result[0] is set, or after 100 passes.
      for (int i = 0; i < 100 && result[0] < 0; i++)
      {
         Thread.sleep(100);
         List<Integer> rows = new ArrayList<Integer>();
         for (int j = 0; j < list.getModel().getSize(); j++)
            if (Arrays.asList("a", "b").contains(((FolderEntry)list.getModel().getElementAt(j)).getName()))
               rows.add(j);
         // Rows are selected only while nothing is selected, so the selection is not reapplied on
         // every pass.
         if (rows.size() == 2 && list.getSelectedIndices().length == 0)
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndices(new int[] { rows.get(0), rows.get(1) }));
         else if (!clicked && list.getSelectedIndices().length == 2 && ok.isEnabled())
         {
            SwingUtilities.invokeAndWait(ok::doClick);
            clicked = true;
         }
      }
      // The picked items are read before dispose.
      Vector picked = dlg[0].getSelectedItems();
      SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
      core.terminate();
      assertEquals(OpenMultipleDialog.OK_SELECTED, result[0]);
      // Two rows were selected, so a single item shows that image mode dropped the text file.
      assertEquals(1, picked.size());
      assertEquals("a", ((ViewEntry)picked.get(0)).getName());
   }
}
