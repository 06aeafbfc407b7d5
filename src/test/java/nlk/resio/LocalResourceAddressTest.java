/*
 * Builds a Core with only the resource, place, viewer and basic modules on a temporary local root
 * folder, then saves a plain-text file into the local place through a SaveResourceEvt sent
 * synchronously. It asks a FolderFetcher for a reader of the saved resource and checks that the
 * reader's URL is a file URL naming the stored file under that root, and that the URL reads back
 * the original text.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import core.base.Core;
import core.util.EventSynchronizer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapViewerMod;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;

import org.junit.Test;

/**
 * A resource added to My Cmaps is read through the address of its own file, the address the
 * viewers (the image window, the external viewer) open.
 */
public class LocalResourceAddressTest
{
   @Test
   public void aResourceInMyCmapsHasTheAddressOfItsFile() throws Exception
   {
      // user.home is set before the Core is built, so the client's home points at a fresh
      // temporary folder.
      System.setProperty("user.home", Files.createTempDirectory("lrahome").toString());
      File root = Files.createTempDirectory("lraroot").toFile();
      CMapSettings settings = new CMapSettings();
      // The local place stores its files under this folder, which the assertions below use as the
      // expected parent of notes.txt.
      settings.put("server.rootfolder", root.getAbsolutePath());
      Core core = new Core(settings);
      core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                     "nlk.cmap.CMapViewerMod", "nlk.basic.BasicMod"));
      CMapViewerMod viewer = CMapViewerMod.getDefaultModule();
      FolderFetcher ff = new FolderFetcher(core, viewer);
      ResourceInfo local = ff.getLocalInfo();
      File notes = new File(Files.createTempDirectory("lrafiles").toFile(), "notes.txt");
      Files.write(notes.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
      ResourceInfo ri = new ResourceInfo("notes", "", "", "", new MIMEType("text", "plain"));
      EventSynchronizer es = new EventSynchronizer(core, viewer, new SaveResourceEvt(viewer, local.getCachedServerId(),
         local.getResourceId(), ri, "guest", "guest", notes.toURI().toURL(), null), new SaveResourceRepEvt(), 60, 1);
      // EXEC_SYNC makes go return after the reply has arrived, so getReplyEvent can be read on the
      // next line.
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      SaveResourceRepEvt saved = (SaveResourceRepEvt)es.getReplyEvent();
      assertNull(saved._exception);
      ObjectId id = saved._resourceInfo.getResourceId();

      ResourceReader reader = ff.getResourceReader(local.getCachedServerId(), local.getResourceId(), id, "", null);
      assertEquals("file", reader.getURLToResource().getProtocol());
      // Both sides are made canonical, so a temporary folder reached through a symbolic link or a
      // different spelling still compares equal.
      assertEquals(new File(root, "notes.txt").getCanonicalFile(),
                   new File(reader.getURLToResource().getPath()).getCanonicalFile());
      try (InputStream in = reader.getURLToResource().openStream())
      {
         assertEquals("some notes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      core.terminate();
   }
}
