package core.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import core.base.Core;
import core.event.MenuItemChosenEvt;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;

import edu.cyverix.utils.logger.LogAdmin;
import nlk.ReduceMap.ReduceMapMod;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.folderBrowser.FolderBrowserWnd;

import org.junit.Test;

/**
 * The client started as its users start it (CoreStarter) has its LogAdmin running, so the
 * modules that log with LogAdmin.println (Validate Links, Reduce Maps, Report) run. Needs a
 * display (run under Xvfb).
 */
public class CoreStarterLogTest
{
   @Test
   public void theStartedClientLogsWithItsLogAdmin() throws Exception
   {
      // Skips the test rather than failing it when there is no display.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      // A fresh home directory, so the client starts without settings left by an earlier run.
      System.setProperty("user.home", Files.createTempDirectory("loghome").toString());
      CoreStarter.main(new String[0]);
      FolderBrowserWnd views = null;
      // Polls up to 300 times, 100 ms apart (about 30 seconds), for the Views window that the
      // client opens on another thread.
      for (int i = 0; i < 300 && views == null; i++)
      {
         FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
         views = (fb == null) ? null : fb.getFolderBrowserWnd();
         Thread.sleep(100);
      }
      assertNotNull("the Views window opened", views);
      assertNotNull(LogAdmin.getLogAdmin());

      // Tools > Report in the Views window, with nothing selected: the module logs the menu item
      // (and reports no folder)
      Core core = FolderBrowserMod.getDefaultModule().getCore();
      // The event is built by hand and given straight to the module, as choosing the menu item in
      // that window would.
      MenuItemChosenEvt report = new MenuItemChosenEvt();
      report.menuSpec = "Tools/Report";
      report.menuContainer = views;
      ((ReduceMapMod)core.getModule(ReduceMapMod.class.getName())).handleMenuItemChosenEvents(report);
   }
}
