package nlk.util.resourceChoosers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import core.base.CoreDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

import org.junit.Test;

/**
 * The table of resources an add dialog lists, with the folders of an added folder tree and their
 * contents. Needs a display (Xvfb).
 */
public class LinkTableTest
{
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
      String top = File.separator + "top";
      Vector items = new Vector();
      items.add(entry("top", "x-nlk-project/x-binary", ""));
      items.add(entry("Docs", "x-nlk-project/x-binary", top));
      items.add(entry("a.txt", "text/plain", top + File.separator + "Docs"));
      items.add(entry("Docs2", "x-nlk-project/x-binary", top));
      items.add(entry("b.txt", "text/plain", top + File.separator + "Docs2"));
      final Vector[] left = new Vector[1];
      SwingUtilities.invokeAndWait(() -> {
         LinkTable table = new LinkTable(false, items, null, new CoreDialog());
         table.getTableComponent().setRowSelectionInterval(1, 1);
         table.removeLink();
         left[0] = table.getData();
      });

      assertEquals(3, left[0].size());
      assertEquals("top", ((ResourceIdentity)left[0].get(0))._label);
      assertEquals("Docs2", ((ResourceIdentity)left[0].get(1))._label);
      assertEquals("b.txt", ((ResourceIdentity)left[0].get(2))._label);
   }
}
