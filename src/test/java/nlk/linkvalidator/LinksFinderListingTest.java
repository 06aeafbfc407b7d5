package nlk.linkvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;
import core.util.EventSynchronizer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.util.FolderFetcher;

import org.junit.Test;

/**
 * Tools > Validate Links walks My Cmaps with the link finder, which takes the entries out of the
 * folder listing it gets; the fixer and the resource chooser then list the same folder to find
 * a resource of the broken link's name. Needs a display (run under Xvfb).
 */
public class LinksFinderListingTest
{
   @Test
   public void myCmapsStillListsItsResourcesAfterTheLinkFinderWalkedIt() throws Exception
   {
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      Core core = TestClient.newCore(Files.createTempDirectory("linkshome"));
      core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      // The client settles after loading its modules before the local place is read.
      TestClient.settle();
      // The local place is My Cmaps.
      ResourceInfo local = FolderBrowserMod.getDefaultModule().getFolderFetcher().getLocalInfo();
      LinkValidatorMod mod = (LinkValidatorMod)core.getModule(LinkValidatorMod.class.getName());
      File red = Files.createTempFile("red", ".txt").toFile();
      Files.write(red.toPath(), "red".getBytes());
      // Saving a text resource named "red" into the root of My Cmaps, as guest.
      EventSynchronizer es = new EventSynchronizer(core, mod, new SaveResourceEvt(mod, local.getCachedServerId(),
         local.getResourceId(), new ResourceInfo("red", "", "", "", new MIMEType("text", "plain")), "guest", "guest",
         red.toURI().toURL(), null), new SaveResourceRepEvt(), 60, 1);
      // Run synchronously and off the Swing thread, so the resource exists before the walk starts.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

      // The link finder walks the same folder that is listed below.
      new LinksFinder(new LinksWorkShop(mod), mod, core).validateResourceLinksInFolder(local.getCachedServerId(), local.getResourceId());

      Vector toc = new FolderFetcher(core, mod).getFolderTOC(local.getCachedServerId(), local.getResourceId(), "guest", "guest", null);
      List<String> names = new ArrayList<>();
      for (Object ri : toc)
         names.add(((ResourceInfo)ri).getResourceName());
      // The new home starts with no other resources, so the listing after the walk must hold
      // exactly "red".
      assertEquals(List.of("red"), names);
      core.terminate();
   }
}
