/*
 * Builds maps in memory, with no window, on a headless Core that loads only the map renderer and
 * styles modules, made once for both tests. One test selects a concept by event and applies a
 * named red style through the module. The other test posts a dropped-style event carrying a blue
 * style and checks the concept's own style sheet.
 */
package nlk.styleSheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import core.base.Core;

import java.util.Arrays;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.StyleSheet;
import nlk.event.cmap.CMapDroppedStyleEvt;
import nlk.event.cmap.CMapSelectEntityEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/** A style applied by the styles module reaches the selected entity through the map renderer. */
public class StyleSheetModTest
{
   private static Core core;

   @BeforeClass
   public static void startCore() throws Exception
   {
      // Headless is set before the Core is built, since nothing here needs a display.
      System.setProperty("java.awt.headless", "true");
      core = new Core();
      core.loadModules(Arrays.asList("nlk.cmap.CMapRenderMod", "nlk.styleSheets.StyleSheetMod"));
   }

   @Test
   public void appliedStyleChangesTheSelectedConceptsColour() throws Exception
   {
      StyleSheetMod styles = StyleSheetMod.getDefaultModule();
      // getDefaultModule gives null when the styles module did not load.
      assertNotNull(styles);

      GraphicalConceptMap gcm = new GraphicalConceptMap(new ConceptMap());
      // The map gets an empty style sheet of its own before any concept is added.
      gcm.setStyleSheet(new StyleSheet());
      GraphicalConcept gc = CMapCreationHelper.addConcept(gcm, "water");
      CMapComponent cmc = new CMapComponent(gcm);

      // The selection event is posted as if the user picked the concept, so applyStyle has a
      // selected entity on cmc.
      CMapSelectEntityEvt sel = new CMapSelectEntityEvt(styles);
      sel._cmapComp = cmc;
      sel._ge = gc;
      core.postModuleEvt(sel);
      styles.setCurrentCMapComponent(cmc);

      StyleSheet red = new StyleSheet();
      red.setName("red");
      red.put("background.color", new ExtColor(255, 0, 0));
      // The style is given by its own StyleSheet, not by anything drawn on screen.
      styles.applyStyle(red);

      assertEquals(new ExtColor(255, 0, 0), gc.getStyleSheet().get("background.color"));
   }

   /** A named style dragged from the palette and dropped on a concept gives the concept its values. */
   @Test
   public void droppedStyleAppliesItsValuesToTheConcept() throws Exception
   {
      GraphicalConceptMap gcm = new GraphicalConceptMap(new ConceptMap());
      gcm.setStyleSheet(new StyleSheet());
      GraphicalConcept gc = CMapCreationHelper.addConcept(gcm, "fire");
      StyleSheet blue = new StyleSheet();
      blue.setName("blue");
      blue.put("background.color", new ExtColor(0, 0, 255));

      // The event carries the dragged leaves in a Vector (here one leaf wrapping blue), the target
      // concept and a new component on the same map. No selection is needed.
      core.postModuleEvt(new CMapDroppedStyleEvt(StyleSheetMod.getDefaultModule(), new Vector(Arrays.asList(new SSLeaf(blue))),
                                                 gc, new CMapComponent(gcm)));

      // Checked right after posting, so the drop must already be handled when postModuleEvt
      // returns.
      assertEquals(new ExtColor(0, 0, 255), gc.getStyleSheet().get("background.color"));
   }
}
