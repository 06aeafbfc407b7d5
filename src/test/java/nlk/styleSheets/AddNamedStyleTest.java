package nlk.styleSheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.GraphicalConcept;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.util.CMapComponent;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Add Style on the Styles palette's named styles lists the new style under its name and gives it to the selected concept. */
public class AddNamedStyleTest
{
   @ClassRule
   public static TemporaryFolder _home = new TemporaryFolder();

   private static Core _core;

   @AfterClass
   public static void endClient()
   {
      if (_core != null)
         _core.terminate();
   }

   @Test
   public void addStyleListsTheNamedStyleAndAppliesItToTheSelectedConcept() throws Exception
   {
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      GraphicalConcept gc = edit.addConcept(cmc, "Rain", new Point(100, 100));
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(edit);
      sel._cmapComp = cmc;
      sel._ge = gc;
      _core.postModuleEvt(sel);
      TestClient.settle();

      // Format > Styles, then the Add Style button of the named styles
      StyleSheetMod styles = StyleSheetMod.getDefaultModule();
      styles.setCurrentCMapComponent(cmc);
      SwingUtilities.invokeAndWait(styles::showPalette);
      SwingUtilities.invokeLater(styles._ssPanel::addActionFired);
      SSPanel.GetNewStyleSheetInfoDLG dlg = null;
      for (int i = 0; i < 100 && dlg == null; i++, Thread.sleep(100))
         for (Window w : Window.getWindows())
            if (w instanceof SSPanel.GetNewStyleSheetInfoDLG && w.isShowing())
               dlg = (SSPanel.GetNewStyleSheetInfoDLG)w;
      final SSPanel.GetNewStyleSheetInfoDLG addDlg = dlg;
      SwingUtilities.invokeAndWait(() -> {
         addDlg._jtf.setText("Rainy");
         addDlg.actionPerformed(new ActionEvent(addDlg, ActionEvent.ACTION_PERFORMED, "ok"));
      });
      TestClient.settle();

      List<String> listed = new ArrayList<String>();
      DefaultMutableTreeNode root = (DefaultMutableTreeNode)styles._ssPanel._tree.getModel().getRoot();
      for (Enumeration en = root.breadthFirstEnumeration(); en.hasMoreElements(); )
      {
         Object node = en.nextElement();
         if (node instanceof SSLeaf && ((SSLeaf)node)._ss != null)
            listed.add(((SSLeaf)node)._ss.getName());
      }
      assertTrue(listed.toString(), listed.contains("Rainy"));
      assertEquals("Rainy", gc.getStyleSheet().getParent().getName());
   }
}
