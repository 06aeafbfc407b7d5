/*
 * Builds a soup's properties panel on the EDT and hands it a SoupInfo as it would come from the
 * server, holding one published claim. It then searches the panel's component tree for the claims
 * table model and checks that it lists that claim with its text. Each Swing step goes through
 * invokeAndWait, and one-element arrays carry values out of the lambdas.
 */
package nlk.soup.editor.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import core.TestClient;
import core.base.Core;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.soup.client.SoupClientTest;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.editor.SoupEditorMod;
import nlk.soup.utils.NoFilter;

/**
 * The soup editor's properties panel of a soup, as Edit Soup shows it. Needs a display (Xvfb).
 */
public class SoupPropertiesPanelTest
{
   @Test
   public void newSoupInfoFromTheServerShowsItsClaims() throws Exception
   {
      // The core lives in a fresh temp home; get(0) is the only module in the requested list.
      Core core = TestClient.newCore(Files.createTempDirectory("souphome"));
      SoupEditorMod mod = (SoupEditorMod)core.loadModules(Arrays.asList("nlk.soup.editor.SoupEditorMod")).get(0);
      Soup soup = new Soup(new NoFilter(), -1, null, null, true, false, false, false);
      soup.setResourceInfoRef(new ResourceInfo("Tea soup", "", "Tester", "Tester", new MIMEType("x-soup/x-storable")));
      SoupPropertiesPanel[] panel = new SoupPropertiesPanel[1];
      // The lambda can only assign through the array, because a captured local must be effectively
      // final.
      SwingUtilities.invokeAndWait(() -> panel[0] = new SoupPropertiesPanel(core, mod, mod, soup, -1));

      // the server's soup info, with one claim published from a member's map
      SoupInfo info = new SoupInfo(new NoFilter(), false, false);
      // The helper from SoupClientTest gives the proposition the words the later toString check
      // expects.
      info.publishClaim(SoupClientTest.proposition("Tea", "needs", "water"),
                        new SoupUserPublicInfo("tester", "Tester", "tester"), new ObjectId());
      SwingUtilities.invokeAndWait(() -> panel[0].handleNewSoupInfo(info));

      SoupClaimsTableModel[] claims = new SoupClaimsTableModel[1];
      // The model is read on the EDT after handleNewSoupInfo has run there, so the table already
      // reflects the new info.
      SwingUtilities.invokeAndWait(() -> claims[0] = claimsTable(panel[0]));
      assertEquals(1, claims[0].getRowCount());
      assertEquals("Tea needs water", claims[0].getRowAt(0).getSoupProposition().toString());
   }

   /** The model of the panel's soup claims table. */
   private static SoupClaimsTableModel claimsTable(Container c)
   {
      // Searches depth first and returns the first JTable with a claims model. The JTable check
      // comes before the recursion, since a JTable is itself a Container. A null from a subtree
      // moves the search on to the next sibling, and null comes back when nothing matches.
      for (Component child : c.getComponents())
      {
         if (child instanceof JTable && ((JTable)child).getModel() instanceof SoupClaimsTableModel)
            return (SoupClaimsTableModel)((JTable)child).getModel();
         if (child instanceof Container)
         {
            SoupClaimsTableModel found = claimsTable((Container)child);
            if (found != null)
               return found;
         }
      }
      return null;
   }
}
