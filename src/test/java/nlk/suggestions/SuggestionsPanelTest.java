/*
 * Spans two JVMs with one Core each. main is the first session: ServerProcess.start runs it in its
 * own process under a temporary directory, where it saves a map named "Solar" to the local folder
 * and exits with 0, or 1 if the save failed. The test waits for that process and checks its exit
 * value. It then builds a new Core on dir/home, finds "Solar" in the local listing, opens it and
 * polls until the window's side panel has the Suggestions button. The finally block ends the Core,
 * stops the child and deletes the directory, whatever the outcome.
 */
package nlk.suggestions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import core.TestClient;
import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.resio.ServerProcess;
import nlk.util.FolderFetcher;

/**
 * The Suggestions side panel of a map of My Cmaps opened in a new client session: a first
 * session (main, in a JVM of its own: one Core a JVM) saves the map and ends; this one opens it
 * from My Cmaps.
 */
public class SuggestionsPanelTest
{
   /** The first session: a map with one concept saved in My Cmaps as "Solar". */
   public static void main(String[] args) throws Exception
   {
      // The home comes from this JVM's user.home property. The test reads the saved map from
      // dir/home, so both must name the same folder.
      Core core = TestClient.newCore(Path.of(System.getProperty("user.home")));
      core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      CMapEditMod edit = (CMapEditMod)core.getModule(CMapEditMod.class.getName());
      edit.newCMap();
      CMapWnd wnd = TestClient.waitForMapWnd(core, null);
      edit.addConcept(wnd.getCMapComponentInFocus(), "Sun", new Point(100, 100));
      ConceptMap cm = wnd.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
      // The local info supplies the server and project ids of the local folder that the save
      // targets.
      ResourceInfo local = new FolderFetcher(core, edit).getLocalInfo();
      ResourceInfo ri = cm.getResourceInfoRef();
      ri.setResourceName("Solar");
      ri.cacheServerId(local.getCachedServerId());
      ri.cacheProjectId(local.getCachedProjectId());
      // saveCMap returns the exception, or null on success.
      Exception failed = edit.saveCMap(cm, ri);
      core.terminate();
      // The exit code is the only result the test reads from this process.
      System.exit(failed == null ? 0 : 1);
   }

   @Test
   public void aMapOfMyCmapsOpenedInANewSessionHasTheSuggestionsPanel() throws Exception
   {
      // Without a display, the test is skipped rather than failed.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      Path dir = Files.createTempDirectory("suggestions");
      // headless=false lets the child open map windows.
      Process first = ServerProcess.start(dir, SuggestionsPanelTest.class, "-Djava.awt.headless=false");
      // waitFor returns false if the child is still running after 120 s.
      assertTrue("the first session ends", first.waitFor(120, TimeUnit.SECONDS));
      // On failure, the message shows the tail of the child's out.txt.
      assertEquals("the first session saved the map:\n" + ServerProcess.tail(dir.resolve("out.txt")), 0,
                   first.exitValue());

      // A new session on the same home the first session saved into.
      Core core = TestClient.newCore(dir.resolve("home"));
      try
      {
         core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
         CMapEditMod edit = (CMapEditMod)core.getModule(CMapEditMod.class.getName());
         FolderFetcher ff = new FolderFetcher(core, edit);
         ResourceInfo local = ff.getLocalInfo();
         // Finds the saved entry by name in the local folder, which gives the resource id needed
         // to open it.
         ResourceInfo saved = TestClient.listed(ff, local.getCachedServerId(), local.getCachedProjectId(), "Solar");
         assertTrue(FolderFetcher.openResource("Solar", local.getCachedServerId(), local.getCachedProjectId(),
                                               saved.getResourceId(), null, false, core, edit));
         CMapWnd wnd = TestClient.waitForMapWnd(core, null);
         // Polls up to 300 times, 100 ms apart, which is about 30 s. The side panel is tested for
         // null first, because it may not exist yet.
         for (int i = 0; i < 300 && (wnd.getSidePanel() == null
                                     || wnd.getSidePanel().getSidePanelButton(SuggestionsMod._SUGGESTIONS_BUTTON_TYPE) == null); i++)
            Thread.sleep(100);
         // Two asserts, so a failure tells whether the panel or only its Suggestions button is
         // missing.
         assertNotNull("the side panel", wnd.getSidePanel());
         assertNotNull("the Suggestions panel",
                       wnd.getSidePanel().getSidePanelButton(SuggestionsMod._SUGGESTIONS_BUTTON_TYPE));
      }
      finally
      {
         core.terminate();
         // The child is stopped even if it already exited, and the directory is deleted
         // afterwards.
         ServerProcess.stop(first);
         ServerProcess.delete(dir);
      }
   }
}
