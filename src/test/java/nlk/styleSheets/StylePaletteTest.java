package nlk.styleSheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.Enumeration;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalEntity;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A change made on the Styles palette restyles the selected concept, and the map keeps it when saved. */
public class StylePaletteTest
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
   public void aPaletteChangeRestylesTheSelectedConceptAndIsSaved() throws Exception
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
      edit.addConcept(cmc, "Clouds", new Point(150, 300));
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(edit);
      sel._cmapComp = cmc;
      sel._ge = gc;
      _core.postModuleEvt(sel);
      TestClient.settle();

      // what the palette's text page does for size 24, bold and red
      StyleSheetMod styles = StyleSheetMod.getDefaultModule();
      styles.setCurrentCMapComponent(cmc);
      styles.setSelectedEntitiesAttribute("text.font.size", 24);
      styles.setSelectedEntitiesAttribute("text.font.style", 1);
      styles.setSelectedEntitiesAttribute("text.color", new ExtColor(255, 0, 0));
      TestClient.settle();
      assertEquals(24, cmc.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_FONT_SIZE, gc.getStyleSheet()));
      assertEquals(new ExtColor(255, 0, 0), cmc.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_COLOR, gc.getStyleSheet()));

      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      ResourceInfo ri = cm.getResourceInfoRef();
      ResourceInfo local = new FolderFetcher(_core, edit).getLocalInfo();
      ri.setResourceName("Styled map");
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      assertNull(edit.saveCMap(cm, ri));
      TestClient.settle();
      _core.destroyWnd(wnd);
      FolderFetcher.openResource("Styled map", local.getCachedServerId(), local.getCachedProjectId(),
                                 ri.getResourceId(), null, false, _core, edit);
      CMapComponent reopened = TestClient.waitForMapWnd(_core, wnd).getCMapComponentInFocus();
      TestClient.settle();
      GraphicalConcept rain = null;
      for (Enumeration en = reopened.getAllGraphicalEntitys(); en.hasMoreElements(); )
      {
         GraphicalEntity ge = (GraphicalEntity)en.nextElement();
         if (ge instanceof GraphicalConcept && "Rain".equals(((GraphicalConcept)ge).getConceptRef().getLabel()))
            rain = (GraphicalConcept)ge;
      }
      assertEquals(24, reopened.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_FONT_SIZE, rain.getStyleSheet()));
      assertEquals(1, reopened.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_FONT_STYLE, rain.getStyleSheet()));
      assertEquals(new ExtColor(255, 0, 0), reopened.getDrawingContext().get(GraphicalConcept.CONCEPT_TEXT_COLOR, rain.getStyleSheet()));
   }
}
