package nlk.help;

import static org.junit.Assert.assertFalse;

import core.base.Core;
import core.base.CoreWnd;
import core.event.MenuItemChosenEvt;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * The File menu of a help window, handled by the help module loaded by a Core as the client loads
 * it. Needs a display (Xvfb).
 */
public class HelpModTest
{
   @Test
   public void closeDestroysTheHelpWindowItWasChosenIn() throws Exception
   {
      System.setProperty("user.home", Files.createTempDirectory("helphome").toString());
      Core core = new Core(new CMapSettings());
      HelpMod mod = (HelpMod)core.loadModules(Arrays.asList("nlk.help.HelpMod")).get(0);
      CoreWnd wnd = core.createWnd(HelpWnd.getStaticWndType(), false);

      mod.handleCMapHelpClose(new MenuItemChosenEvt("File/Close", wnd));

      assertFalse("the help window is still open",
                  Collections.list(core.getAllWndInstances()).contains(wnd));
   }
}
