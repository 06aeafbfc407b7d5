package nlk.util.resourceChoosers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import core.TestClient;
import core.base.Core;
import nlk.folderBrowser.FolderBrowserMod;

import org.junit.Test;

/**
 * The dialog that adds resources to a folder, with the local place rooted at a temporary folder.
 * Needs a display (Xvfb).
 */
public class AddDialogTest
{
   @Test
   public void resizingBelowTheMinimumKeepsTheMinimumSize() throws Exception
   {
      assumeFalse("the dialog needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      File root = Files.createTempDirectory("addroot").toFile();
      Core core = TestClient.newLocalPlaceCore(root);
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
      final AddDialog[] dlg = new AddDialog[1];
      SwingUtilities.invokeAndWait(() -> {
         dlg[0] = new AddDialog(fb.getFolderFetcher(), null, false, false, "", null, null, null, false);
         dlg[0].setModal(false);
         dlg[0].setVisible(true);
      });
      Thread.sleep(500);
      // the browsing layout is smaller than its minimum of 699 by 406; the user drags it to 300 wide
      SwingUtilities.invokeAndWait(() -> dlg[0].setSize(300, dlg[0].getHeight()));
      Thread.sleep(1000);
      final Dimension[] size = new Dimension[1];
      SwingUtilities.invokeAndWait(() -> { size[0] = dlg[0].getSize(); dlg[0].dispose(); });
      core.terminate();
      assertEquals(new Dimension(699, 406), size[0]);
   }
}
