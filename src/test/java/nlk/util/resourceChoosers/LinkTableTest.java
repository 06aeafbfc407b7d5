/*
 * Exercises LinkTable on a folder tree where one folder's name, Docs, is the start of its
 * sibling's, Docs2. Each entry's _relPath holds the path of the folder that contains it, so
 * a.txt's path "/top/Docs" is also the text at the start of b.txt's "/top/Docs2", and the two must
 * be kept apart. The tests remove Docs, rename it through its edit dialog, and rename it in its
 * name cell, each time checking that Docs2's contents keep their path. Table work runs on the EDT.
 */
package nlk.util.resourceChoosers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import core.base.CoreDialog;

import core.TestClient;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nlk.base.LocaleList;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.util.IconMapper;
import nlk.util.JarMappingsLoader;

import org.junit.Test;

/**
 * The table of resources an add dialog lists, with the folders of an added folder tree and their
 * contents. Needs a display (Xvfb).
 */
public class LinkTableTest
{
   /**
    * Only the ResourceInfo is passed in; the label and the path of the containing folder are set
    * directly on the fields the table reads.
    */
   private static ResourceIdentity entry(String name, String mimeType, String relPath) throws Exception
   {
      ResourceIdentity identity = new ResourceIdentity(null, new ResourceInfo(name, "", "owner", "creator",
                                                                              new MIMEType(mimeType)), null, null);
      identity._label = name;
      identity._relPath = relPath;
      return identity;
   }

   @Test
   public void removingAFolderKeepsTheContentsOfASiblingWhoseNameStartsTheSame() throws Exception
   {
      assumeFalse("the table needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      Vector items = siblingFolders();
      final Vector[] left = new Vector[1];
      SwingUtilities.invokeAndWait(() -> {
         LinkTable table = new LinkTable(false, items, null, new CoreDialog());
         // Row 1 is the Docs folder.
         table.getTableComponent().setRowSelectionInterval(1, 1);
         table.removeLink();
         left[0] = table.getData();
      });

      // Removing Docs also drops a.txt, so 5 − 2 = 3 entries remain, in their original order.
      assertEquals(3, left[0].size());
      assertEquals("top", ((ResourceIdentity)left[0].get(0))._label);
      assertEquals("Docs2", ((ResourceIdentity)left[0].get(1))._label);
      assertEquals("b.txt", ((ResourceIdentity)left[0].get(2))._label);
   }

   /**
    * The order is top, Docs, a.txt, Docs2, b.txt, so the two files sit at indexes 2 and 4. With
    * "/" as separator, a.txt lies in "/top/Docs" and b.txt in "/top/Docs2".
    */
   private static Vector siblingFolders() throws Exception
   {
      String top = File.separator + "top";
      Vector items = new Vector();
      items.add(entry("top", "x-nlk-project/x-binary", ""));
      items.add(entry("Docs", "x-nlk-project/x-binary", top));
      items.add(entry("a.txt", "text/plain", top + File.separator + "Docs"));
      items.add(entry("Docs2", "x-nlk-project/x-binary", top));
      items.add(entry("b.txt", "text/plain", top + File.separator + "Docs2"));
      return items;
   }

   @Test
   public void renamingAFolderInTheEditDialogKeepsTheContentsOfASiblingWhoseNameStartsTheSame() throws Exception
   {
      assumeFalse("the table needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      String top = File.separator + "top";
      // what the client's start loads for the dialog: the locales and the MIME types
      LocaleList.init(Files.createTempDirectory("locales").toString());
      IconMapper.load(new JarMappingsLoader("mappings.txt"), false);
      Vector items = siblingFolders();
      final LinkTable[] table = new LinkTable[1];
      SwingUtilities.invokeAndWait(() -> {
         table[0] = new LinkTable(false, items, null, new CoreDialog());
         table[0].getTableComponent().setRowSelectionInterval(1, 1);
      });
      final boolean[] edited = new boolean[1];
      // editSelection does not return until its dialog closes, so it is queued with invokeLater
      // while this thread drives the dialog.
      SwingUtilities.invokeLater(() -> edited[0] = table[0].editSelection());
      // the folder's edit dialog: the name becomes Papers, then OK
      boolean done = false;
      // Polls up to 100 times at 100 ms, about 10 s, and stops as soon as editSelection has
      // returned.
      for (int i = 0; i < 100 && !edited[0]; i++)
      {
         Thread.sleep(100);
         for (Window w : Window.getWindows())
         {
            // The done flag makes sure the dialog is answered only once; only showing JDialogs are
            // looked at.
            if (done || !(w instanceof JDialog) || !w.isShowing())
               continue;
            JTextField name = TestClient.find(w, JTextField.class, null);
            // The first text field in the dialog is taken as the name field, and OK is found by
            // its caption.
            JButton ok = TestClient.find(w, JButton.class, "OK");
            if (name != null && ok != null)
            {
               SwingUtilities.invokeAndWait(() -> { name.setText("Papers"); ok.doClick(); });
               done = true;
            }
         }
      }
      final Vector[] left = new Vector[1];
      SwingUtilities.invokeAndWait(() -> left[0] = table[0].getData());

      // a.txt moves under the renamed folder while b.txt stays under Docs2.
      assertEquals(top + File.separator + "Papers", ((ResourceIdentity)left[0].get(2))._relPath);
      assertEquals(top + File.separator + "Docs2", ((ResourceIdentity)left[0].get(4))._relPath);
   }

   @Test
   public void renamingAFolderInItsNameCellKeepsTheContentsOfASiblingWhoseNameStartsTheSame() throws Exception
   {
      assumeFalse("the table needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      String top = File.separator + "top";
      Vector items = siblingFolders();
      final Vector[] left = new Vector[1];
      SwingUtilities.invokeAndWait(() -> {
         LinkTable table = new LinkTable(false, items, null, new CoreDialog());
         JTable component = table.getTableComponent();
         // Row 1, column 1 is Docs's name cell; stopCellEditing then commits the typed name the
         // way a user confirming the edit would.
         component.editCellAt(1, 1);
         ((JTextField)component.getEditorComponent()).setText("Papers");
         component.getCellEditor().stopCellEditing();
         // The data is read in the same EDT task, right after the edit is committed.
         left[0] = table.getData();
      });

      assertEquals(top + File.separator + "Papers", ((ResourceIdentity)left[0].get(2))._relPath);
      assertEquals(top + File.separator + "Docs2", ((ResourceIdentity)left[0].get(4))._relPath);
   }
}
