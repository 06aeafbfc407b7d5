/*
 * Loads MenuMod into a fresh Core with loadModules, so its popup type, menus and handlers are
 * registered in the Core's start-up phases, then builds a CorePopup for a JLabel. Tests read the
 * Swing components the popup built. They click items with doClick and wait on the module's
 * CountDownLatch, since a handler may run on another thread. MenuMod's _allowStack, set by the
 * test, is the vote its popup-opening handler casts for Group/Stack; that item is enabled only
 * while all votes cast on it are true.
 */
package core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

import core.event.MenuItemChosenEvt;
import core.event.PopupOpeningEvt;

/**
 * Menus built from the modules' descriptions and a chosen item reaching its handler, through
 * the real Core (popups need no display, so this runs headless).
 */
public class CoreMenuTest
{
   /**
    * The popup type name shared by registration, menu building and createPopup; every use must
    * match it exactly.
    */
   static final String POPUP = "TestConceptPopup";

   /** Adds a small popup menu and handles its items. */
   public static class MenuMod extends TestModule
   {
      public void registerPopupTypes() throws Exception
      {
         // registerPopupTypes runs before addMenus in the start-up order, so the type exists by
         // the time items are added to it.
         _core.registerPopupType(POPUP);
      }

      public void addMenus() throws Exception
      {
         // the item is added before its menu: the menu takes its description when it comes
         _core.addPopupMenuItem(this, POPUP, "Group/Stack", new MenuItemParams("Stack", 20));
         // The Group menu's text and order 10 come from here. Inside it, Tree (10) sorts before
         // Stack (20) whatever order they are added in.
         _core.addPopupMenu(this, POPUP, "Group", new MenuParams("Group", 10));
         _core.addPopupMenuItem(this, POPUP, "Group/Tree", new MenuItemParams("Tree", 10));
         // Ordered 5, this check box comes first in the popup, before the separator (7) and Group
         // (10).
         _core.addPopupMenuItem(this, POPUP, "Expand", new MenuCheckBoxParams("Expand", 5, 0, false));
         // The spec --- only names the separator; its place comes from its order, 7.
         _core.addPopupMenuItem(this, POPUP, "---", new MenuSeparatorParams(7));
      }

      public void addEvtHandlers() throws Exception
      {
         // Group/Stack's handler runs off the Swing thread, so a click made on that thread hands
         // it to a worker.
         _core.registerForPopupMenuItemEvt(this, POPUP, "Group/Stack", new MenuItemChosenEvt(), this,
                                           "hndlMenuItem", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         // Expand's handler may run on any thread, so the test can click the item from its own
         // thread.
         _core.registerForPopupMenuItemEvt(this, POPUP, "Expand", new MenuItemChosenEvt(), this,
                                           "hndlMenuItem", Core.EXEC_SYNC | Core.EXEC_ANY_THREAD);
         // Makes this module a voter on Group/Stack with an initial vote of false, so the item
         // starts disabled until the opening handler votes.
         _core.registerForPopupMenuItemEnableVoting(this, POPUP, "Group/Stack", false);
         // Type 17 is synchronous, so hndlPopupOpening has voted before core.popupOpening returns.
         _core.registerForPopupEvt(this, POPUP, new PopupOpeningEvt(), this, "hndlPopupOpening", 17);
      }

      public void hndlPopupOpening(PopupOpeningEvt evt) throws Exception
      {
         _opened.add(evt._corePopup);
         // Casts the value the test chose as this module's vote; the item is enabled only while
         // every vote is true.
         evt._corePopup.setMenuItemEnableVote(this, "Group/Stack", _allowStack);
      }

      public void hndlMenuItem(MenuItemChosenEvt evt)
      {
         _chosen.add(evt);
         // Recorded before countDown, so once await returns the test reads the handler's thread
         // name.
         _thread = Thread.currentThread().getName();
         _done.countDown();
      }

      volatile boolean _allowStack = true;
      final Vector<CorePopup> _opened = new Vector<CorePopup>();
      final Vector<MenuItemChosenEvt> _chosen = new Vector<MenuItemChosenEvt>();
      volatile String _thread;
      /**
       * Not final: tests put in a new latch before each further click they wait on.
       */
      CountDownLatch _done = new CountDownLatch(1);
   }

   /**
    * loadModules runs every start-up phase, which registerPopupTypes and addMenus need in order to
    * take effect.
    */
   private static MenuMod load(Core core) throws Exception
   {
      core.loadModules(Arrays.asList(MenuMod.class.getName()));
      return (MenuMod)core.getModule(MenuMod.class.getName());
   }

   @Test
   public void popupIsBuiltInOrderFromTheModulesMenus() throws Exception
   {
      Core core = new Core();
      load(core);
      // The JLabel is the component the popup is for; handlers get it back through
      // getPopupComponent.
      CorePopup popup = core.createPopup(null, null, POPUP, new JLabel("concept"));
      JPopupMenu pm = popup.getPopupMenu();
      // Three top-level entries in the order 5, 7, 10: Expand, the separator, then Group.
      assertEquals(3, pm.getComponentCount());
      assertTrue(pm.getComponent(0) instanceof JCheckBoxMenuItem);
      assertTrue(pm.getComponent(1) instanceof JPopupMenu.Separator);
      JMenu group = (JMenu)pm.getComponent(2);
      assertEquals("Group", group.getText());
      assertEquals("Tree", group.getItem(0).getText());
      assertEquals("Stack", group.getItem(1).getText());
   }

   @Test
   public void chosenItemReachesItsHandler() throws Exception
   {
      Core core = new Core();
      MenuMod mod = load(core);
      JLabel comp = new JLabel("concept");
      CorePopup popup = core.createPopup(null, null, POPUP, comp);
      // Items are looked up by the same slash-separated spec given to addPopupMenuItem.
      JMenuItem stack = popup.getMenuItem("Group/Stack");
      assertNotNull(stack);
      // the module's opening handler votes the item enabled (its initial vote is false)
      core.popupOpening(popup);
      assertTrue(stack.isEnabled());

      // as a user's click does, on the Swing thread: the handler (17) then runs off it
      SwingUtilities.invokeAndWait(() -> stack.doClick(0));
      // The await bounds the wait: the handler runs on a worker thread, so its effects can only be
      // read after the latch is counted down.
      assertTrue("handler not called", mod._done.await(10, TimeUnit.SECONDS));
      MenuItemChosenEvt evt = mod._chosen.get(0);
      // The event names the item by its spec and gives the CorePopup as its container, from which
      // the component is recovered.
      assertEquals("Group/Stack", evt.menuSpec);
      assertSame(popup, evt.menuContainer);
      assertSame(comp, ((CorePopup)evt.menuContainer).getPopupComponent());
      assertSame(core, evt.getCore());
      assertTrue(mod._thread, mod._thread.startsWith("CoreWorker-"));

      // A new latch for the second click, since the first one has already reached zero.
      mod._done = new CountDownLatch(1);
      popup.getMenuItem("Expand").doClick(0);
      assertTrue(mod._done.await(10, TimeUnit.SECONDS));
      assertEquals("Expand", mod._chosen.get(1).menuSpec);
      // The click toggled the check box, and the popup reports the new state as true for the
      // module.
      assertTrue(popup.getMenuItemState(mod, "Expand"));
   }

   @Test
   public void enableVotesDecideWhetherAnItemIsEnabled() throws Exception
   {
      Core core = new Core();
      MenuMod mod = load(core);
      CorePopup popup = core.createPopup(null, null, POPUP, new JLabel("concept"));
      JMenuItem stack = popup.getMenuItem("Group/Stack");
      assertFalse("the registered initial vote is false", stack.isEnabled());
      assertTrue("nobody votes on Tree", popup.getMenuItem("Group/Tree").isEnabled());

      // opening the popup lets the module vote; the handler runs before the popup would show
      mod._allowStack = true;
      // Runs the opening handlers synchronously; _opened shows exactly one call.
      core.popupOpening(popup);
      assertEquals(1, mod._opened.size());
      assertTrue(stack.isEnabled());

      TestModule other = new TestModule();
      // other never registered as a voter, yet its vote counts alongside MenuMod's.
      popup.setMenuItemEnableVote(other, "Group/Stack", false);
      assertFalse("every vote must be true", stack.isEnabled());
      popup.setMenuItemEnableVote(other, "Group/Stack", true);
      assertTrue(stack.isEnabled());
   }

   @Test
   public void toggledCheckBoxKeepsItsStateWhenTheMenusAreRebuilt() throws Exception
   {
      Core core = new Core();
      MenuMod mod = load(core);
      CorePopup popup = core.createPopup(null, null, POPUP, new JLabel("concept"));
      // The click turns Expand on; waiting on the latch makes sure the handler has run before the
      // rebuild.
      SwingUtilities.invokeAndWait(() -> popup.getMenuItem("Expand").doClick(0));
      assertTrue(mod._done.await(10, TimeUnit.SECONDS));

      // the menus are built again from the modules' descriptions (as a window's menu bar is)
      popup.fillPopupMenu(popup.getPopupMenu());
      // The rebuilt menu has a new Expand item, so it is looked up again; its selection comes from
      // the state the popup kept for the module.
      assertTrue(popup.getMenuItem("Expand").isSelected());
      assertTrue(popup.getMenuItemState(mod, "Expand"));
   }
}
