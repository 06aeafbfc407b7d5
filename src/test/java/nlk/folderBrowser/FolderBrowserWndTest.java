/*
 * Starts one core for the whole class with a temporary home and root folder, loads the resource
 * manager, place manager, folder browser, basic and resource tracker modules, opens the folder
 * browser window and loads the children of My Cmaps. The tests act on the live window through
 * Swing. They click the tree with a synthetic right click, find menu items, dialogs and buttons by
 * text or class name, and poll with short sleeps until the tree or a folder listing shows the
 * expected result. The core, window and My Cmaps node are shared, and nothing a test creates is
 * removed, so it stays in My Cmaps for the later tests.
 */
package nlk.folderBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;

import core.TestClient;
import core.util.EventSynchronizer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Views window with the folder browser, resource manager and resource tracker modules: its
 * popup and the New > Folder item in it, and the folders relisted when another module saves
 * into them.
 */
public class FolderBrowserWndTest
{
   /**
    * Shared by every test and set once in startCore.
    */
   private static Core _core;
   private static FolderBrowserMod _fb;
   private static FolderBrowserWnd _wnd;
   private static FolderNode _myCmaps;

   @BeforeClass
   public static void startCore() throws Exception
   {
      // The home directory is set to a fresh temporary directory before the settings object is
      // built.
      System.setProperty("user.home", Files.createTempDirectory("fbwnd").toString());
      CMapSettings settings = new CMapSettings();
      UserInfo.setUserInfo(new UserInfo("Tester", "Test org", "tester@example.org"), settings);
      // The server root folder is a second temporary directory.
      settings.put("server.rootfolder", Files.createTempDirectory("fbwndroot").toString());
      _core = new Core(settings);
      _core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                      "nlk.folderBrowser.FolderBrowserMod", "nlk.basic.BasicMod",
                                      "nlk.resourceTracker.ResourceTrackerMod"));
      _fb = FolderBrowserMod.getDefaultModule();
      _wnd = _fb.openFolderBrowserWnd();
      _myCmaps = _fb._myCmapsNode;
      // My Cmaps' children are loaded once here, before the tests look for entries under it.
      _fb.loadChildren(_myCmaps);
   }

   @AfterClass
   public static void stopCore()
   {
      _core.terminate();
   }

   /**
    * A right click on My Cmaps selects it and opens the popup; its New > Folder, with a name and
    * the knowledge model box ticked in the folder dialog, makes a knowledge model that is listed
    * at once, and on it the popup's Resource Tracker is enabled.
    */
   @Test
   public void popupNewFolderMakesAKnowledgeModel() throws Exception
   {
      final JPopupMenu popup = rightClick(_myCmaps);
      assertTrue(_wnd.getSelectedViewNode() == _myCmaps);
      final JMenuItem newFolder = item(popup, "New", "Folder...");
      // The popup is hidden and the item clicked in one task on the event thread.
      SwingUtilities.invokeAndWait(() -> { popup.setVisible(false); newFolder.doClick(); });
      Window dlg = waitFor("EditLinkDialog");
      SwingUtilities.invokeAndWait(() -> {
         // The first text field takes the name; only the first check box that is showing is
         // clicked, and hidden ones are skipped.
         all(dlg, JTextField.class)[0].setText("Model");
         for (JCheckBox box : all(dlg, JCheckBox.class))
            if (box.isShowing())
            {
               box.doClick();
               break;
            }
      });
      // doOKBtnPressed is looked up among the dialog's declared methods, made accessible and
      // called directly from the test thread.
      Method ok = dlg.getClass().getDeclaredMethod("doOKBtnPressed");
      ok.setAccessible(true);
      ok.invoke(dlg);
      FolderNode model = (FolderNode)waitForChild(_myCmaps, "Model");
      // A knowledge model is told apart from a plain folder by the minor type of its MIME type.
      assertEquals("x-nlk-knowledgemodel", model.getResourceInfo().getResourceMIMETypeRef().getMinorType());
      JPopupMenu onModel = rightClick(model);
      assertTrue(item(onModel, "Resource Tracker").isEnabled());
      // The second popup is closed so it does not stay showing, because rightClick returns the
      // first showing popup it finds.
      SwingUtilities.invokeAndWait(() -> onModel.setVisible(false));
   }

   /** A map saved into a listed folder by another module is listed there at once. */
   @Test
   public void savedMapIsListedAtOnce() throws Exception
   {
      ObjectId server = _myCmaps.getResourceInfo().getCachedServerId();
      ConceptMap cm = new ConceptMap();
      ResourceInfo ri = new ResourceInfo(cm, "Saved map", "", "", "", new MIMEType("x-cmap/x-storable"));
      cm.setResourceInfoRef(ri);
      SaveResourceEvt sre = new SaveResourceEvt(_fb, server, _myCmaps.getResourceInfo().getResourceId(), ri, "guest",
                                                "guest", cm, null);
      // The save is sent as if from the folder browser module; go runs it synchronously off the
      // Swing thread, as the flags ask, and the reply must carry no exception.
      EventSynchronizer es = new EventSynchronizer(_core, _fb, sre, new SaveResourceRepEvt(), -1, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      assertEquals(null, ((SaveResourceRepEvt)es.getReplyEvent())._exception);
      // Fails unless a child labelled Saved map appears within about 30 s.
      waitForChild(_myCmaps, "Saved map");
   }

   /**
    * Edit > Move To... on a map of an open folder, with another open folder chosen: the window
    * lists the map under that folder and no longer under its old one; the emptied folder shows
    * as a folder, and the open one stays open when their folder is listed again.
    */
   @Test
   public void movedMapIsListedInItsNewFolderOnly() throws Exception
   {
      ObjectId server = _myCmaps.getResourceInfo().getCachedServerId();
      ObjectId myCmapsId = _myCmaps.getResourceInfo().getResourceId();
      // Two plain folders are made directly through the module; the last argument is false here
      // and true where the knowledge model test makes its model.
      ResourceInfo from = _fb.createFolder(server, myCmapsId, "From", "", new java.util.Vector(), null, false);
      _fb.createFolder(server, myCmapsId, "To", "", new java.util.Vector(), null, false);
      ConceptMap cm = new ConceptMap();
      ResourceInfo ri = new ResourceInfo(cm, "Moved map", "", "", "", new MIMEType("x-cmap/x-storable"));
      cm.setResourceInfoRef(ri);
      TestClient.request(_core, _fb, new SaveResourceEvt(_fb, server, from.getResourceId(), ri, "guest", "guest", cm, null),
                         new SaveResourceRepEvt());
      // To is opened and must not show the map; From is opened until the map shows, and that row's
      // path is kept.
      waitForRows("To", false);
      TreePath moved = waitForRows("From", true);
      SwingUtilities.invokeAndWait(() -> _wnd._tree.setSelectionPath(moved));
      // The selected map goes to copyViewNodes with To's info and true, the call this test uses
      // for the move.
      _fb.copyViewNodes(_wnd.getSelectedViewNodes(), ((FolderNode)waitForChild(_myCmaps, "To")).getResourceInfo(), true);
      waitForRows("To", true);
      // From must lose the map; waitForRows returns null once the row is gone.
      assertEquals(null, waitForRows("From", false));
      // the emptied folder is still a folder, and To stays open when My Cmaps is listed again
      ViewNode emptied = waitForChild(_myCmaps, "From");
      // A third folder is made so that My Cmaps is listed again, and the state of From and To is
      // checked after that.
      _fb.createFolder(server, myCmapsId, "Beside", "", new java.util.Vector(), null, false);
      waitForChild(_myCmaps, "Beside");
      // isLeaf false means From still shows as a folder, and isExpanded on To's row means its open
      // state survived the relisting.
      SwingUtilities.invokeAndWait(() -> assertTrue(!_wnd._tree.getModel().isLeaf(emptied) && _wnd._tree.isExpanded(row("To"))));
   }

   /**
    * Properties... of the popup on a knowledge model holding a map: Permissions... is enabled,
    * and the map chosen with the root map's Select... is listed, after OK, with the root-map key
    * naming the knowledge model.
    */
   @Test
   public void knowledgeModelPropertiesSetItsRootMap() throws Exception
   {
      ObjectId server = _myCmaps.getResourceInfo().getCachedServerId();
      // The last argument true makes this folder a knowledge model.
      ResourceInfo km = _fb.createFolder(server, _myCmaps.getResourceInfo().getResourceId(), "Rooted", "",
                                         new java.util.Vector(), null, true);
      ConceptMap cm = new ConceptMap();
      ResourceInfo ri = new ResourceInfo(cm, "Root map", "", "", "", new MIMEType("x-cmap/x-storable"));
      cm.setResourceInfoRef(ri);
      TestClient.request(_core, _fb, new SaveResourceEvt(_fb, server, km.getResourceId(), ri, "guest", "guest", cm, null),
                         new SaveResourceRepEvt());
      JPopupMenu popup = rightClick(waitForChild(_myCmaps, "Rooted"));
      JMenuItem properties = item(popup, "Properties...");
      // invokeLater keeps the test thread free to wait for the dialog that the click opens.
      SwingUtilities.invokeLater(() -> { popup.setVisible(false); properties.doClick(); });
      Window dlg = waitFor("EditLinkDialog");
      assertTrue(button(dlg, "Permissions...").isEnabled());
      SwingUtilities.invokeLater(() -> button(dlg, "Select...").doClick());
      Window open = waitFor("OpenDialog");
      javax.swing.JList list = all(open, javax.swing.JList.class)[0];
      // The chooser's list may fill in later, so the map is selected again every 100 ms, up to 300
      // times, until the chooser's OK is enabled.
      for (int i = 0; i < 300 && !button(open, "OK").isEnabled(); i++)
      {
         SwingUtilities.invokeAndWait(() -> {
            for (int k = 0; k < list.getModel().getSize(); k++)
               if (list.getModel().getElementAt(k) instanceof nlk.util.resourceChoosers.ViewEntry
                   && "Root map".equals(((nlk.util.resourceChoosers.ViewEntry)list.getModel().getElementAt(k)).getName()))
                  list.setSelectedIndex(k);
         });
         Thread.sleep(100);
      }
      SwingUtilities.invokeAndWait(() -> button(open, "OK").doClick());
      // Waits up to about 30 s for the chooser to close before pressing OK in the properties
      // dialog.
      for (int i = 0; i < 300 && open.isVisible(); i++)
         Thread.sleep(100);
      SwingUtilities.invokeAndWait(() -> button(dlg, "OK").doClick());
      // Polls the model's listing: its first entry, the root map, must carry ROOT_MAP_KEY with a
      // reference whose id is the knowledge model's.
      for (int i = 0; i < 300; i++)
      {
         ResourceInfo map = (ResourceInfo)_fb.listFolder(server, km.getResourceId()).firstElement();
         nlk.base.ResourceReference mark = (nlk.base.ResourceReference)map.get(nlk.util.IconMapper.ROOT_MAP_KEY);
         if (mark != null)
         {
            assertEquals(km.getResourceId(), mark.getResourceId());
            return;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no root map listed");
   }

   /** A map renamed in place in the thumbnail view is listed under its new name. */
   @Test
   public void mapRenamedInPlaceIsSaved() throws Exception
   {
      ObjectId server = _myCmaps.getResourceInfo().getCachedServerId();
      ObjectId myCmapsId = _myCmaps.getResourceInfo().getResourceId();
      ConceptMap cm = new ConceptMap();
      ResourceInfo ri = new ResourceInfo(cm, "Thumb map", "", "", "", new MIMEType("x-cmap/x-storable"));
      cm.setResourceInfoRef(ri);
      TestClient.request(_core, _fb, new SaveResourceEvt(_fb, server, myCmapsId, ri, "guest", "guest", cm, null),
                         new SaveResourceRepEvt());
      ViewNode vn = waitForChild(_myCmaps, "Thumb map");
      // Calls the window's editingStopped as the thumbnail editor would, with an editor whose
      // value is the new name.
      _wnd.editingStopped(vn, new javax.swing.event.ChangeEvent(new nlk.util.resourceChoosers.ThumbCellEditor(false, new javax.swing.JTable()) {
         public Object getCellEditorValue() { return "Renamed map"; }
      }));
      // Polls My Cmaps for up to about 10 s for an entry under the new name.
      for (int i = 0; i < 100; i++)
      {
         for (Object o : _fb.listFolder(server, myCmapsId))
            if ("Renamed map".equals(((ResourceInfo)o).getResourceName()))
               return;
         Thread.sleep(100);
      }
      throw new AssertionError("Renamed map not saved");
   }

   /**
    * Returns the first button in w, menus included, whose text matches, and fails the test if
    * there is none.
    */
   private static javax.swing.JButton button(Window w, String text)
   {
      for (javax.swing.JButton b : all(w, javax.swing.JButton.class))
         if (text.equals(b.getText()))
            return b;
      throw new AssertionError("no button " + text);
   }

   /**
    * Opens folder of My Cmaps in the window and waits until the row of "Moved map" shows under it
    * (listed) or not; returns that row's path, or null.
    */
   private static TreePath waitForRows(String folder, boolean listed) throws Exception
   {
      // Expands the folder's row, then scans the rows after it while their paths are deeper than
      // depth 3; of the Moved map rows found, the last one is kept.
      SwingUtilities.invokeAndWait(() -> _wnd._tree.expandRow(row(folder)));
      TreePath[] found = new TreePath[1];
      for (int i = 0; i < 300; i++)
      {
         SwingUtilities.invokeAndWait(() -> {
            found[0] = null;
            for (int r = row(folder) + 1; r < _wnd._tree.getRowCount() && _wnd._tree.getPathForRow(r).getPathCount() > 3; r++)
               if ("Moved map".equals(String.valueOf(_wnd._tree.getPathForRow(r).getLastPathComponent())))
                  found[0] = _wnd._tree.getPathForRow(r);
         });
         // Returns as soon as whether the row was found matches listed, so with listed false the
         // result is null.
         if ((found[0] != null) == listed)
            return found[0];
         Thread.sleep(100);
      }
      throw new AssertionError("Moved map " + (listed ? "not " : "") + "listed in " + folder);
   }

   private static int row(String folder)
   {
      // Only rows at path depth 3 are matched, so a deeper entry with the same label is not taken
      // for the folder.
      for (int r = 0; r < _wnd._tree.getRowCount(); r++)
         if (_wnd._tree.getPathForRow(r).getPathCount() == 3
             && folder.equals(String.valueOf(_wnd._tree.getPathForRow(r).getLastPathComponent())))
            return r;
      throw new AssertionError(folder + " has no row");
   }

   private static JPopupMenu rightClick(ViewNode node) throws Exception
   {
      final FBTree tree = _wnd._tree;
      SwingUtilities.invokeAndWait(() -> {
         // The node is expanded, then a short sleep lets the tree settle before its bounds are
         // read.
         _wnd.expandNode(node);
      });
      Thread.sleep(300);
      SwingUtilities.invokeAndWait(() -> {
         Rectangle r = tree.getPathBounds(new javax.swing.tree.TreePath(_fb.getMyPlacesTreeModel().getPathToRoot(node)));
         // Sends a right-button press and release 5 px inside the node's bounds, both flagged as
         // popup triggers, so the popup opens whichever of the two events the look and feel uses.
         for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            tree.dispatchEvent(new MouseEvent(tree, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
                                              r.x + 5, r.y + 5, 1, id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED,
                                              MouseEvent.BUTTON3));
      });
      for (int i = 0; i < 100; i++)
      {
         // Scans every window, menus included, for a popup that is showing, for up to about 10 s.
         for (Window w : Window.getWindows())
            for (JPopupMenu pm : all(w, JPopupMenu.class))
               if (pm.isShowing())
                  return pm;
         Thread.sleep(100);
      }
      throw new AssertionError("no popup");
   }

   private static JMenuItem item(MenuElement menu, String... path)
   {
      MenuElement cur = menu;
      for (String label : path)
      {
         MenuElement next = null;
         for (MenuElement e : cur.getSubElements())
         {
            // A popup among the sub-elements is searched through its own items; any other element
            // is matched itself. When several items share a label, the last one wins.
            MenuElement[] kids = (e instanceof JPopupMenu) ? e.getSubElements() : new MenuElement[] { e };
            for (MenuElement k : kids)
               if (k instanceof JMenuItem && label.equals(((JMenuItem)k).getText()))
                  next = k;
         }
         if (next == null)
            throw new AssertionError("no item " + label);
         cur = next;
      }
      return (JMenuItem)cur;
   }

   private static Window waitFor(String cls) throws Exception
   {
      // Finds a visible window by its simple class name, polling for up to about 30 s.
      for (int i = 0; i < 300; i++)
      {
         for (Window w : Window.getWindows())
            if (w.isVisible() && w.getClass().getSimpleName().equals(cls))
               return w;
         Thread.sleep(100);
      }
      throw new AssertionError("no " + cls);
   }

   private static ViewNode waitForChild(ViewNode folder, String label) throws Exception
   {
      for (int i = 0; i < 300; i++)
      {
         // Polls folder's children for up to about 30 s for one whose _label, read through
         // String.valueOf, equals label.
         for (int k = 0; k < folder.getChildCount(); k++)
            if (label.equals(String.valueOf(((ViewNode)folder.getChildAt(k))._label)))
               return (ViewNode)folder.getChildAt(k);
         Thread.sleep(100);
      }
      throw new AssertionError(label + " not listed");
   }

   @SuppressWarnings("unchecked")
   private static <T extends Component> T[] all(Component c, Class<T> cls)
   {
      java.util.List<T> l = new java.util.ArrayList<T>();
      collect(c, cls, l);
      // The array is made with the runtime class cls, so its element type matches T.
      return l.toArray((T[])java.lang.reflect.Array.newInstance(cls, 0));
   }

   private static <T extends Component> void collect(Component c, Class<T> cls, java.util.List<T> l)
   {
      if (cls.isInstance(c))
         l.add(cls.cast(c));
      if (c instanceof java.awt.Container)
         for (Component k : ((java.awt.Container)c).getComponents())
            collect(k, cls, l);
      // A JMenu's popup is not among its components, so it is searched here as well; this is how
      // all reaches items under submenus.
      if (c instanceof javax.swing.JMenu)
         collect(((javax.swing.JMenu)c).getPopupMenu(), cls, l);
   }
}
