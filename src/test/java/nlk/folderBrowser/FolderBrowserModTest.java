package nlk.folderBrowser;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * The folder browser lists the maps of a local folder: the local place is rooted at a temporary
 * folder holding a map file, and the browser lists that folder through the resource manager.
 */
public class FolderBrowserModTest
{
   @Test
   public void listsTheMapsOfATemporaryFolder() throws Exception
   {
      // the settings keep the user's profile under user.home: use a scratch one
      System.setProperty("user.home", Files.createTempDirectory("fbhome").toString());
      File root = Files.createTempDirectory("fbtest").toFile();
      Files.write(new File(root, "Water cycle.cmap").toPath(), new byte[] { 'P', 'K', 3, 4 });
      CMapSettings settings = new CMapSettings();
      settings.put("server.rootfolder", root.getAbsolutePath());
      Core core = new Core(settings);
      core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                     "nlk.folderBrowser.FolderBrowserMod"));
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();

      ResourceInfo local = fb.getFolderFetcher().getLocalInfo();
      Vector listed = fb.listFolder(local.getCachedServerId(), local.getResourceId());
      ResourceInfo map = null;
      for (int i = 0; i < listed.size(); i++)
         if (((ResourceInfo)listed.elementAt(i)).getResourceName().startsWith("Water cycle"))
            map = (ResourceInfo)listed.elementAt(i);
      assertNotNull("the map is not listed: " + listed, map);

      // the My Places tree shows it under the local place once that is expanded
      FolderNode place = (FolderNode)fb.getViewNodeForResource(local.getCachedServerId(), local.getResourceId());
      fb.loadChildren(place);
      assertTrue(fb.getViewNodeForResource(local.getCachedServerId(), map.getResourceId()) instanceof ResourceNode);
   }
}
