/*
 * Shares one Core with every listed module, plus the map editor module, across the tests through
 * static fields made once in loadClient. closeMaps shuts every map window after each test, so the
 * next test's wait finds only its own window. Both tests go through madeAndReopened: it records a
 * new map being built, adds a presentation and an annotation, saves the map in the local place and
 * opens it again. The remaining helpers drive the recorder's side panel by walking the window's
 * Swing component tree for labels and buttons. They do this work on the Swing thread and then call
 * settle.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.base.Core;
import core.event.MenuItemChosenEvt;
import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateMod;
import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.mapHistory.MapHistoryMod;
import nlk.presentation.Presentation;
import nlk.presentation.PresentationList;
import nlk.presentation.Slide;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;

/**
 * The parts other modules keep in a map's file, through the client's Core with every listed
 * module: a map with a presentation, an annotation and a recording is saved in My Cmaps and
 * opened again with all three back; the recorder then steps through the recording.
 */
public class MapPartsTest
{
   /**
    * The folder exists from before loadClient until after endClient, so the Core's profile
    * outlives every test.
    */
   @ClassRule
   public static TemporaryFolder _home = new TemporaryFolder();

   private static Core _core;
   private static CMapEditMod _edit;

   @BeforeClass
   public static void loadClient() throws Exception
   {
      // Without a display the class is skipped, and _core stays null for endClient.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _core = TestClient.newCore(_home.getRoot().getAbsoluteFile().toPath());
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      // Kept in a field because the static helper madeAndReopened needs it.
      _edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
   }

   /** Each test starts with no map window open. */
   @After
   public void closeMaps() throws Exception
   {
      // Windows are looked up by the name "CMapWnd"; each one is destroyed so neither the original
      // nor the reopened window carries into the next test.
      for (Enumeration en = _core.getAllWndInstances("CMapWnd"); en.hasMoreElements(); )
         _core.destroyWnd((core.base.CoreWnd)en.nextElement());
      TestClient.settle();
   }

   @AfterClass
   public static void endClient()
   {
      if (_core != null)
         _core.terminate();
   }

   @Test
   public void aPresentationAnAnnotationAndARecordingComeBackWithTheirMap() throws Exception
   {
      CMapWnd wnd = madeAndReopened("Parts map");
      ConceptMap cm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();

      // The list is read from the same "presentation" key under which madeAndReopened stored it.
      PresentationList pl = (PresentationList)cm.getTrans("presentation");
      assertNotNull("the presentation is back", pl);
      assertEquals("Talk", ((Presentation)pl.elementAt(0)).getName());
      boolean annotated = false;
      // The |= keeps any earlier match, since one annotation entity among the transient entities
      // is enough.
      for (Enumeration en = cm.getTransientEntityRefs(); en.hasMoreElements(); )
         annotated |= en.nextElement() instanceof AnnotateEntity;
      assertTrue("the annotation is back", annotated);
      // stepsOf opens the recorder panel on the reopened window and reads the step count it shows.
      assertTrue("the recording is back", stepsOf(wnd) > 0);
   }

   @Test
   public void theRecorderStepsThroughTheRecording() throws Exception
   {
      CMapWnd wnd = madeAndReopened("Steps map");
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      // From the last step, two backward steps must land where one concept shows. That holds only
      // if the recording has at least one step after the second concept appears.
      assertTrue(stepsOf(wnd) > 2);
      // The first step shows the map before either concept was added.
      click(wnd, "Go to first step");
      assertEquals(0, concepts(cmc));
      click(wnd, "Next step");
      assertEquals(1, concepts(cmc));
      click(wnd, "Go to last step");
      assertEquals(2, concepts(cmc));
      click(wnd, "Previous step");
      click(wnd, "Previous step");
      assertEquals(1, concepts(cmc));
   }

   /**
    * A new map, recorded from its start, with two concepts, a one-slide presentation and an
    * annotation, saved in My Cmaps, closed and opened again.
    */
   private static CMapWnd madeAndReopened(String name) throws Exception
   {
      _edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(_core, null);
      TestClient.settle();
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      // The recorder is opened and recording switched on before any concept exists, so the
      // recording starts from an empty map.
      startRecorder(wnd);
      // The button toggles recording and is pressed only once, so recording stays on through the
      // save.
      click(wnd, "Start or stop recording");
      _edit.addConcept(cmc, "Sun", new Point(100, 100));
      // Waiting after each addition lets it finish before the next one starts.
      TestClient.settle();
      _edit.addConcept(cmc, "Light", new Point(150, 300));
      TestClient.settle();
      ConceptMap cm = cmc.getGraphicalConceptMapRef().getConceptMapRef();
      PresentationList pl = new PresentationList();
      Presentation talk = new Presentation();
      talk.setName("Talk");
      talk.add(new Slide());
      pl.add(talk);
      // Stored under the key the first test reads back.
      cm.putTrans("presentation", pl);
      ((AnnotateMod)_core.getModule(AnnotateMod.class.getName())).addAnnotation(cmc);
      TestClient.settle();

      ResourceInfo ri = cm.getResourceInfoRef();
      ResourceInfo local = new FolderFetcher(_core, _edit).getLocalInfo();
      ri.setResourceName(name);
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      // Any result other than null from saveCMap is treated as a failed save.
      assertEquals(null, _edit.saveCMap(cm, ri));
      TestClient.settle();
      _core.destroyWnd(wnd);

      // Entries are matched by name, and when several match, the last one wins.
      Vector toc = new FolderFetcher(_core, _edit).getFolderTOC(local.getCachedServerId(), local.getCachedProjectId(),
                                                                "guest", "guest", null);
      ResourceInfo saved = null;
      for (int i = 0; i < toc.size(); i++)
         if (name.equals(((ResourceInfo)toc.elementAt(i)).getResourceName()))
            saved = (ResourceInfo)toc.elementAt(i);
      assertNotNull(saved);
      assertTrue(FolderFetcher.openResource(name, local.getCachedServerId(), local.getCachedProjectId(),
                                            saved.getResourceId(), null, false, _core, _edit));
      // The destroyed window is excluded, so only the newly opened one is returned.
      CMapWnd reopened = TestClient.waitForMapWnd(_core, wnd);
      TestClient.settle();
      return reopened;
   }

   /** Tools/Start Recorder of the window: the recorder's side panel. */
   private static void startRecorder(CMapWnd wnd) throws Exception
   {
      // A menu event built by hand goes straight to the module's handler without using the menu;
      // menuContainer names the window the panel belongs to.
      MenuItemChosenEvt mice = new MenuItemChosenEvt();
      mice.menuContainer = wnd;
      mice.menuSpec = "Tools/Start CmapRecorder";
      ((MapHistoryMod)_core.getModule(MapHistoryMod.class.getName())).handleMenuItemChosenEvents(mice);
      TestClient.settle();
   }

   /** The recorded steps of the map in wnd, as the recorder's side panel counts them. */
   private static int stepsOf(CMapWnd wnd) throws Exception
   {
      startRecorder(wnd);
      List<String> texts = new java.util.ArrayList<String>();
      // The component tree is read on the Swing thread; invokeAndWait blocks until texts is
      // filled.
      SwingUtilities.invokeAndWait(() -> {
         java.awt.Window w = SwingUtilities.getWindowAncestor(wnd.getCMapComponentInFocus());
         for (java.awt.Component k : components(w, new java.util.ArrayList<java.awt.Component>()))
            if (k instanceof javax.swing.JLabel)
               texts.add(String.valueOf(((javax.swing.JLabel)k).getText()));
      });
      // The count is the label after the one that starts with "Steps ": labels "Steps " and " 3"
      // give 3. The i + 1 bound keeps a final "Steps " label from reading past the end.
      for (int i = 0; i + 1 < texts.size(); i++)
         if (texts.get(i).startsWith("Steps "))
            return Integer.parseInt(texts.get(i + 1).trim());
      // No such pair of labels means the panel is not showing.
      throw new AssertionError("no step count in " + texts);
   }

   /** Presses the recorder's (or another side panel's) button with that tool tip or text. */
   private static void click(CMapWnd wnd, String tip) throws Exception
   {
      // The click runs on the Swing thread, and settle then lets the module's handlers finish.
      SwingUtilities.invokeAndWait(() -> button(wnd, tip).doClick());
      TestClient.settle();
   }

   /**
    * The whole window is searched in depth-first order, so the first button whose tool tip or text
    * matches wins, including buttons outside the recorder panel.
    */
   private static AbstractButton button(CMapWnd wnd, String tip)
   {
      java.awt.Window w = SwingUtilities.getWindowAncestor(wnd.getCMapComponentInFocus());
      for (java.awt.Component k : components(w, new java.util.ArrayList<java.awt.Component>()))
         if (k instanceof AbstractButton
             && (tip.equals(((AbstractButton)k).getToolTipText()) || tip.equals(((AbstractButton)k).getText())))
            return (AbstractButton)k;
      throw new AssertionError("no button " + tip);
   }

   /**
    * Appends every descendant, each parent before its children, and returns the same list so calls
    * can be chained.
    */
   private static List<java.awt.Component> components(java.awt.Container c, List<java.awt.Component> found)
   {
      for (java.awt.Component k : c.getComponents())
      {
         found.add(k);
         if (k instanceof java.awt.Container)
            components((java.awt.Container)k, found);
      }
      return found;
   }

   /** The number of concepts the map component shows. */
   private static int concepts(CMapComponent cmc)
   {
      // The model is fetched through the component on each call, so the count follows whatever the
      // recorder is currently showing.
      return cmc.getGraphicalConceptMapRef().getConceptMapRef().getNumConcepts();
   }
}
