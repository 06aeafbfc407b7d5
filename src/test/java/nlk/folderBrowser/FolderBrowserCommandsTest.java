/*
 * Runs the folder browser's edit commands on a local place rooted at a scratch folder that holds
 * folder Target and files old.txt, a.txt and b.txt. startCore builds that folder, points
 * server.rootfolder at it, loads the needed modules and expands the root once. Every test then
 * shares the static core, module and ids. Each test works on its own files (old.txt, a.txt and
 * b.txt, or a dropped file), so changes made by one do not touch another's. find looks up
 * resources by listing a folder, and node maps a root entry to its tree node.
 */
package nlk.folderBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.util.CMapSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands of the Views window's Edit menu (Delete, Copy To..., Move To..., Place
 * Properties...), run through the folder browser module on the local place rooted at a temporary
 * folder, with the answers of their dialogs given to the methods that take them.
 */
public class FolderBrowserCommandsTest
{
   private static Core _core;
   private static FolderBrowserMod _fb;
   private static File _root;
   private static ObjectId _server;
   private static ObjectId _rootId;

   @BeforeClass
   public static void startCore() throws Exception
   {
      // Set before the Core is built so the client's files under user.home go to a scratch
      // directory.
      System.setProperty("user.home", Files.createTempDirectory("fbhome").toString());
      _root = Files.createTempDirectory("fbcmds").toFile();
      new File(_root, "Target").mkdir();
      // Each file's content is its own name, so none of them is empty.
      for (String name : new String[] { "old.txt", "a.txt", "b.txt" })
         Files.write(new File(_root, name).toPath(), name.getBytes());
      CMapSettings settings = new CMapSettings();
      settings.put("server.rootfolder", _root.getAbsolutePath());
      _core = new Core(settings);
      _core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                      "nlk.folderBrowser.FolderBrowserMod", "nlk.basic.BasicMod",
                                      "nlk.importResource.ImportResourceMod"));
      _fb = FolderBrowserMod.getDefaultModule();
      ResourceInfo local = _fb.getFolderFetcher().getLocalInfo();
      _server = local.getCachedServerId();
      _rootId = local.getResourceId();
      // The root is expanded once here so that node() can find view nodes for its children.
      _fb.loadChildren((FolderNode)_fb.getViewNodeForResource(_server, _rootId));
   }

   @AfterClass
   public static void stopCore()
   {
      _core.terminate();
   }

   /** Delete (confirmed): the resource leaves its folder, on disk and in the tree. */
   @Test
   public void deleteRemovesTheResource() throws Exception
   {
      ViewNode old = node("old.txt");
      _fb.deleteViewNodes(new Vector(Arrays.asList(old)));
      assertEquals(null, find(_rootId, "old.txt"));
      assertFalse(new File(_root, "old.txt").exists());
      // The deleted node is also detached from the tree.
      assertTrue(old.getParent() == null);
   }

   /** Copy To... / Move To... with folder Target chosen: a copy there, or the resource moved there. */
   @Test
   public void copyToAndMoveToFillTheChosenFolder() throws Exception
   {
      ResourceInfo target = find(_rootId, "Target");
      // With false the original stays in the root, so this is a copy; the call with true below
      // removes b.txt from the root, which is a move.
      _fb.copyViewNodes(new Vector(Arrays.asList(node("a.txt"))), target, false);
      assertTrue(find(target.getResourceId(), "a.txt") != null);
      assertTrue(find(_rootId, "a.txt") != null);

      _fb.copyViewNodes(new Vector(Arrays.asList(node("b.txt"))), target, true);
      assertTrue(find(target.getResourceId(), "b.txt") != null);
      assertEquals(null, find(_rootId, "b.txt"));
   }

   /** Place Properties..., OK after editing the access list: the place's root folder keeps the new list. */
   @Test
   public void placePropertiesStoresTheEditedAccessList() throws Exception
   {
      // The edit is made on a clone and then handed to setPlaceAcl, and a fresh fetch shows what
      // was stored.
      ProjectAclInfo acl = (ProjectAclInfo)_fb.getFolderFetcher().getProjectAclInfo(_server, _rootId, null).clone();
      acl.addEntry("visitor", "secret", new Vector(Arrays.asList("read")));
      _fb.setPlaceAcl(_server, _rootId, acl);
      ProjectAclInfo stored = _fb.getFolderFetcher().getProjectAclInfo(_server, _rootId, null);
      assertEquals(new Vector(Arrays.asList("read")), stored.getPermissionsForEntry("visitor"));
   }

   /**
    * A file dragged in from outside and dropped on folder Target: once the add is confirmed (OK in
    * the dialog the import module shows), the file is in Target and listed under its node.
    */
   @Test
   public void droppedFileIsAddedToTheFolder() throws Exception
   {
      final File outside = Files.createTempFile("dropped", ".txt").toFile();
      Files.write(outside.toPath(), "dropped".getBytes());
      ResourceInfo target = find(_rootId, "Target");
      final FolderNode folder = (FolderNode)_fb.getViewNodeForResource(_server, target.getResourceId());
      // Target is expanded so its node can list the file once it is added.
      _fb.loadChildren(folder);
      // The overrides stand in for a real tree: nothing is selected, and every point resolves to
      // Target, so the drop lands there.
      FBDnDListener dnd = new FBDnDListener(_fb.getMyPlacesTreeModel(), new JPanel(), _fb.getFBHelper()) {
         public Vector getSelectedViewNodes() { return new Vector(); }
         public ViewNode getViewNodeAtPoint(int x, int y) { return folder; }
         public nlk.util.DropSelection getDropSelectionAtPoint(int x, int y) { return folder; }
         public void setEditable(boolean tf) { }
         public void clearSelection() { }
      };
      // Polls up to 300 times at 100 ms (about 30 s) for a visible EditLinkDialog, then presses
      // its OK through the private doOKBtnPressed by reflection. Any exception ends the thread
      // quietly.
      Thread ok = new Thread() {
         public void run()
         {
            for (int i = 0; i < 300; i++)
               try
               {
                  for (Window w : Window.getWindows())
                     if (w.isVisible() && w.getClass().getSimpleName().equals("EditLinkDialog"))
                     {
                        Method m = w.getClass().getDeclaredMethod("doOKBtnPressed");
                        m.setAccessible(true);
                        m.invoke(w);
                        return;
                     }
                  Thread.sleep(100);
               }
               catch (Exception xcp)
               {
                  return;
               }
         }
      };
      // Started before the drop so it is already watching when the dialog appears, even if
      // handleDrop waits on that dialog.
      ok.start();
      // A synthetic copy drop at (1,1). acceptDrop and dropComplete are emptied, so no real
      // drag-and-drop peer is needed.
      dnd.handleDrop(new DropTargetDropEvent(new DropTarget(new JPanel(), null).getDropTargetContext(), new Point(1, 1),
                                             DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
         public java.awt.datatransfer.Transferable getTransferable()
         {
            // StringSelection is only a base class: the overrides replace its flavors and data
            // with a file list holding the outside file.
            return new StringSelection("") {
               public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
               public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.javaFileListFlavor.equals(f); }
               public Object getTransferData(DataFlavor f) { return Arrays.asList(outside); }
            };
         }
         public List<DataFlavor> getCurrentDataFlavorsAsList() { return Arrays.asList(DataFlavor.javaFileListFlavor); }
         public void acceptDrop(int action) { }
         public void dropComplete(boolean success) { }
      });
      boolean listed = false;
      // The node may be added after handleDrop returns, so the loop waits up to about 30 s for a
      // child labelled with the temporary file's prefix.
      for (int i = 0; i < 300 && !listed; i++)
      {
         Thread.sleep(100);
         for (int k = 0; k < folder.getChildCount(); k++)
            listed |= String.valueOf(((ViewNode)folder.getChildAt(k))._label).startsWith("dropped");
      }
      // find matches by name prefix, so the temporary file's generated name is found by the prefix
      // dropped.
      assertTrue(find(target.getResourceId(), "dropped") != null);
      assertTrue(listed);
   }

   private static ViewNode node(String name) throws Exception
   {
      // Throws NullPointerException when no entry matches, because find then returns null.
      return _fb.getViewNodeForResource(_server, find(_rootId, name).getResourceId());
   }

   /**
    * Returns the first listed entry whose resource name starts with name or whose filename equals
    * it, and null if none does. For example, find(_rootId, "Target") returns the folder made in
    * startCore.
    */
   private static ResourceInfo find(ObjectId folder, String name) throws Exception
   {
      Vector listed = _fb.listFolder(_server, folder);
      for (int i = 0; i < listed.size(); i++)
         if (((ResourceInfo)listed.elementAt(i)).getResourceName().startsWith(name)
             || name.equals(((ResourceInfo)listed.elementAt(i)).getFilename()))
            return (ResourceInfo)listed.elementAt(i);
      return null;
   }
}
