/*
 * Loads the help module into a fresh Core, with user.home pointed at a new temporary folder, and
 * calls its File menu handlers directly with a MenuItemChosenEvt that names a help window. The
 * close test checks that the window is no longer among the Core's window instances. The print test
 * runs the handler on its own thread, waits for a showing dialog, disposes it on the event thread,
 * and then checks that printing threw nothing and that a dialog appeared.
 */
package nlk.help;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import core.base.Core;
import core.base.CoreWnd;
import core.event.MenuItemChosenEvt;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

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

   @Test
   public void printPrintsThePageOfTheHelpWindowItWasChosenIn() throws Exception
   {
      System.setProperty("user.home", Files.createTempDirectory("helphome").toString());
      Core core = new Core(new CMapSettings());
      final HelpMod mod = (HelpMod)core.loadModules(Arrays.asList("nlk.help.HelpMod")).get(0);
      final HelpWnd wnd = (HelpWnd)core.createWnd(HelpWnd.getStaticWndType(), false);
      // Loads the module's bundled index page into the pane, so the window has a page to print.
      wnd._htmlPane = new JEditorPane(HelpMod.class.getResource("help_files/index.html"));

      final Throwable[] failed = new Throwable[1];
      // The print handler blocks while its dialog is open, so it runs on a separate thread;
      // setting it as a daemon keeps a stuck thread from holding the JVM open.
      Thread printer = new Thread()
      {
         public void run()
         {
            try
            {
               mod.handleCMapHelpPrint(new MenuItemChosenEvt("File/Print", wnd));
            }
            catch (Throwable t)
            {
               // Any failure is stored here so the test thread can report it in its assertion.
               failed[0] = t;
            }
         }
      };
      printer.setDaemon(true);
      printer.start();
      // the page is ready to print once the print dialog asks for a printer
      Dialog asked = null;
      // Stops at the first showing dialog or recorded failure, or after 100 rounds of 100 ms,
      // about 10 seconds.
      for (int i = 0; i < 100 && asked == null && failed[0] == null; i++)
      {
         Thread.sleep(100);
         // If several dialogs are showing, the last one in the list is the one kept.
         for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing())
               asked = (Dialog)w;
      }
      if (asked != null)
      {
         final Dialog d = asked;
         SwingUtilities.invokeAndWait(new Runnable()
         {
            public void run() { d.dispose(); }
         });
      }
      // Checked before the dialog assertion so that a print failure reports its own message rather
      // than only "no print dialog".
      assertNull("printing failed: " + failed[0], failed[0]);
      assertNotNull("no print dialog", asked);
   }
}
