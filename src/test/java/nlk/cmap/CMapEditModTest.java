package nlk.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import core.base.Core;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;

import nlk.base.GraphicalConcept;
import nlk.event.cmap.CMapMouseClickedBackgroundEvt;
import nlk.util.CMapComponent;

import org.junit.Test;

/**
 * A map made with File/New Cmap opens in a map window, and a double click on its empty canvas
 * gives it a concept. Needs a display (run under Xvfb).
 */
public class CMapEditModTest
{
   @Test
   public void newMapGetsAConceptOnDoubleClick() throws Exception
   {
      Core core = new Core();
      core.loadModules(Arrays.asList("nlk.resourceViewerFactory.ResourceViewerFactoryMod", "nlk.cmap.CMapRenderMod",
                                     "nlk.styleSheets.StyleSheetMod",
                                     "nlk.cmap.CMapViewerMod", "nlk.cmap.CMapEditMod"));
      CMapEditMod edit = (CMapEditMod)core.getModule("nlk.cmap.CMapEditMod");
      edit.newCMap();

      CMapWnd wnd = null;
      for (int i = 0; i < 100 && wnd == null; i++)
      {
         Enumeration en = core.getAllWndInstances("CMapWnd");
         if (en.hasMoreElements())
            wnd = (CMapWnd)en.nextElement();
         else
            Thread.sleep(100);
      }
      assertNotNull("no map window opened", wnd);
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      assertEquals(0, countConcepts(cmc));

      CMapMouseClickedBackgroundEvt click = new CMapMouseClickedBackgroundEvt(edit);
      click._cmapComp = cmc;
      click._mevt = new MouseEvent(cmc, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 120, 80, 2, false,
                                   MouseEvent.BUTTON1);
      core.postModuleEvt(click);

      for (int i = 0; i < 50 && countConcepts(cmc) == 0; i++)
         Thread.sleep(100);
      assertEquals(1, countConcepts(cmc));
      core.destroyWnd(wnd);
   }

   private static int countConcepts(CMapComponent cmc)
   {
      int n = 0;
      Enumeration en = cmc.getAllGraphicalEntitys();
      while (en.hasMoreElements())
         if (en.nextElement() instanceof GraphicalConcept)
            n++;
      return n;
   }
}
