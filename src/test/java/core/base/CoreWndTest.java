/*
 * Registers TestWnd as a window type and loads WndMod by class name, so its window menus,
 * application menu item, handlers and window-event listener are in place. It then creates windows
 * through the Core and checks them. Window events are recorded synchronously in _wndEvts, so the
 * creation and close events can be read as soon as createWnd and destroyWnd return. Menu clicks
 * are made on the Swing thread and awaited on the module's latch. Both tests destroy their window
 * at the end.
 */
package core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import core.event.MenuItemChosenEvt;
import core.event.WndClosedEvt;
import core.event.WndCreatedEvt;
import core.event.WndEvt;

/**
 * Windows through the real Core: creation by type, the menu bar built from the modules' menus
 * (with the application menu merged in), a chosen window menu item reaching its handler, enable
 * votes, and the window events. Needs a display (run under Xvfb); skipped when headless.
 */
public class CoreWndTest
{
   /** A window type of the test. */
   public static class TestWnd extends CoreWnd
   {
      /**
       * createWnd returns an instance of this class for the type name it is registered under.
       */
      public TestWnd(Core core)
      {
         super(core);
         setTitle("test window");
         setSize(300, 200);
      }

      /**
       * Returns the same name the tests use in registerWndType and in every menu and handler
       * registration.
       */
      public String getContainerType()
      {
         return "TestWnd";
      }
   }

   public static class WndMod extends TestModule
   {
      public void addMenus() throws Exception
      {
         // File at order 10; its items Open (10) and Close (90) are listed by order, not in the
         // order they are added.
         _core.addWndMenu(this, "TestWnd", "File", new MenuParams("File", 10));
         _core.addWndMenuItem(this, "TestWnd", "File/Close", new MenuItemParams("Close", 90));
         _core.addWndMenuItem(this, "TestWnd", "File/Open", new MenuItemParams("Open", 10));
         // An application item: it shows up in this window's menu bar as a second menu, Help,
         // after File.
         _core.addApplicationMenuItem(this, "Help/About", new MenuItemParams("About", 10));
      }

      public void addEvtHandlers() throws Exception
      {
         _core.registerForWndMenuItemEvt(this, "TestWnd", "File/Open", new MenuItemChosenEvt(), this,
                                         "hndlOpen", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         // The same handler serves the application item, run synchronously on any thread with type
         // 5.
         _core.registerForApplicationMenuItemEvt(this, "Help/About", new MenuItemChosenEvt(), this,
                                                 "hndlOpen", 5);
         // Close starts disabled because this module's initial vote is false.
         _core.registerForWndMenuItemEnableVoting(this, "TestWnd", "File/Close", false);
         // Registered for the WndEvt base type, so both WndCreatedEvt and WndClosedEvt reach
         // hndlWndEvt.
         _core.registerForWndEvt(this, "TestWnd", new WndEvt(), this, "hndlWndEvt", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
      }

      public void hndlOpen(MenuItemChosenEvt evt)
      {
         _chosen.add(evt);
         _done.countDown();
      }

      public void hndlWndEvt(WndEvt evt)
      {
         _wndEvts.add(evt);
      }

      final Vector<MenuItemChosenEvt> _chosen = new Vector<MenuItemChosenEvt>();
      final Vector<WndEvt> _wndEvts = new Vector<WndEvt>();
      /**
       * The test replaces it before each further click it waits on.
       */
      CountDownLatch _done = new CountDownLatch(1);
   }

   @Before
   public void needsDisplay()
   {
      // On a headless machine the failed assumption marks the tests as skipped rather than failed,
      // since windows need a display.
      Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
   }

   @Test
   public void windowGetsItsMenusAndItemsReachTheirHandlers() throws Exception
   {
      Core core = new Core();
      core.registerWndType("TestWnd", TestWnd.class);
      core.loadModules(Arrays.asList(WndMod.class.getName()));
      WndMod mod = (WndMod)core.getModule(WndMod.class.getName());

      // Creating the window posts WndCreatedEvt, which the synchronous handler has recorded before
      // createWnd returns.
      CoreWnd wnd = core.createWnd("TestWnd", false);
      assertTrue(wnd instanceof TestWnd);
      assertSame(wnd, Collections.list(core.getAllWndInstances("TestWnd")).get(0));
      assertTrue(mod._wndEvts.get(0) instanceof WndCreatedEvt);
      assertSame(wnd, mod._wndEvts.get(0)._coreWnd);

      JMenuBar bar = wnd.getFrame().getJMenuBar();
      // Two menus: the window's own File, then the merged application Help.
      assertEquals(2, bar.getMenuCount());
      JMenu file = bar.getMenu(0);
      assertEquals("File", file.getText());
      assertEquals("Open", file.getItem(0).getText());
      assertEquals("Close", file.getItem(1).getText());
      assertEquals("Help", bar.getMenu(1).getText());

      JMenuItem close = wnd.getMenuItem("File/Close");
      assertFalse(close.isEnabled());
      // Once this module, the only registered voter, votes true, Close becomes enabled.
      wnd.setMenuItemEnableVote(mod, "File/Close", true);
      assertTrue(close.isEnabled());

      JMenuItem open = wnd.getMenuItem("File/Open");
      // Clicked on the Swing thread; the handler runs off it, so the test waits on the latch.
      SwingUtilities.invokeAndWait(() -> open.doClick(0));
      assertTrue(mod._done.await(10, TimeUnit.SECONDS));
      assertEquals("File/Open", mod._chosen.get(0).menuSpec);
      assertSame(wnd, mod._chosen.get(0).menuContainer);

      mod._done = new CountDownLatch(1);
      // The application item is reached through the window by its own spec, Help/About.
      SwingUtilities.invokeAndWait(() -> wnd.getMenuItem("Help/About").doClick(0));
      assertTrue(mod._done.await(10, TimeUnit.SECONDS));
      assertEquals("Help/About", mod._chosen.get(1).menuSpec);

      // Destroying the window closes it, removes it from its type's instances and posts
      // WndClosedEvt as the last recorded event.
      core.destroyWnd(wnd);
      assertTrue(wnd.isClosed());
      assertFalse(core.getAllWndInstances("TestWnd").hasMoreElements());
      WndEvt last = mod._wndEvts.get(mod._wndEvts.size() - 1);
      assertTrue(last instanceof WndClosedEvt);
      assertNotNull(last._coreWnd);
   }

   @Test
   public void viewBroughtIntoFocusIsTheOneShownInItsArea() throws Exception
   {
      Core core = new Core();
      core.registerWndType("TestWnd", TestWnd.class);
      // Makes MapView a view type of TestWnd windows, so addViewType can create it in their areas.
      core.registerViewType("TestWnd", "MapView");
      core.loadModules(Arrays.asList(WndMod.class.getName()));
      CoreWnd wnd = core.createWnd("TestWnd", false);
      // Both views go into this one area, so only one of them can be the view shown there.
      wnd.addViewArea("Main");
      CoreView first = wnd.addViewType("Main", "MapView");
      CoreView second = wnd.addViewType("Main", "MapView");

      // Focus changes run on the Swing thread because they change which components are visible.
      SwingUtilities.invokeAndWait(() -> wnd.setViewInFocus(second));
      assertTrue(second.getViewContainer().isVisible());
      SwingUtilities.invokeAndWait(() -> wnd.setViewInFocus(first));
      assertSame(first, wnd.getViewInFocus());
      assertTrue(first.getViewContainer().isVisible());
      // Bringing first into focus hides second: the area shows only the view in focus.
      assertFalse(second.getViewContainer().isVisible());
      core.destroyWnd(wnd);
   }
}
