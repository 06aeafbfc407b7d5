package core;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.event.ModuleEvt;
import core.util.EventSynchronizer;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.UserInfo;

/**
 * For the tests that run the desktop client in their JVM (one Core a JVM): the Core made as
 * CoreStarter makes it, and waits for its windows.
 */
public final class TestClient
{
   private TestClient()
   {
   }

   /** A Core with its profile in the home directory; the user is known, so no first-start dialog opens. */
   public static Core newCore(Path home)
   {
      System.setProperty("user.home", home.toString());
      CMapSettings settings = new CMapSettings();
      UserInfo.setUserInfo(new UserInfo("Tester", "Test org", "tester@example.org"), settings);
      return new Core(settings);
   }

   /**
    * A Core with its profile in a new home directory and its local place rooted at root, with the
    * modules that list, browse and add to that place.
    */
   public static Core newLocalPlaceCore(File root) throws IOException
   {
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      CMapSettings settings = new CMapSettings();
      settings.put("server.rootfolder", root.getAbsolutePath());
      Core core = new Core(settings);
      core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                     "nlk.folderBrowser.FolderBrowserMod", "nlk.basic.BasicMod"));
      return core;
   }

   /** Lets the modules finish with a window (their handlers run on worker and Swing threads). */
   public static void settle() throws Exception
   {
      Thread.sleep(1500);
      javax.swing.SwingUtilities.invokeAndWait(() -> { });
   }

   /** The first open map window of core other than notThis, waited for up to 30 s. */
   public static CMapWnd waitForMapWnd(Core core, CoreWnd notThis) throws Exception
   {
      for (int i = 0; i < 300; i++)
      {
         for (Enumeration en = core.getAllWndInstances(); en.hasMoreElements(); )
         {
            Object w = en.nextElement();
            if (w instanceof CMapWnd && w != notThis && ((CMapWnd)w).getCMapComponentInFocus() != null)
               return (CMapWnd)w;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no map window opened");
   }

   /**
    * The first component of the type in c's tree, c included; when text is not null, the first whose
    * (button) text it is.
    */
   public static <T> T find(Component c, Class<T> type, String text)
   {
      if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText())))
         return type.cast(c);
      if (c instanceof Container)
         for (Component child : ((Container)c).getComponents())
         {
            T found = find(child, type, text);
            if (found != null)
               return found;
         }
      return null;
   }

   /** The labels of a map's concepts, sorted. */
   public static List<String> conceptLabels(ConceptMap map)
   {
      List<String> concepts = new ArrayList<String>();
      for (Enumeration en = map.getConceptRefs(); en.hasMoreElements(); )
         concepts.add(((Node)en.nextElement()).getLabel());
      Collections.sort(concepts);
      return concepts;
   }

   /** A map's connections as "from -> to" labels, sorted. */
   public static List<String> linkLabels(ConceptMap map)
   {
      List<String> links = new ArrayList<String>();
      for (Enumeration en = map.getConnectionRefs(); en.hasMoreElements(); )
      {
         Connection c = (Connection)en.nextElement();
         links.add(c.getFirstNodeRef().getLabel() + " -> " + c.getSecondNodeRef().getLabel());
      }
      Collections.sort(links);
      return links;
   }

   /** Posts evt from the module and waits up to 120 s for its reply, which must come. */
   public static ModuleEvt request(Core core, Module from, ModuleEvt evt, ModuleEvt reply) throws Exception
   {
      EventSynchronizer es = new EventSynchronizer(core, from, evt, reply, 120, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      ModuleEvt rep = es.getReplyEvent();
      if (rep == null)
         throw new AssertionError("no reply to " + evt);
      return rep;
   }

   /** The resource called name that a guest sees in the folder of the server. */
   public static ResourceInfo listed(FolderFetcher ff, ObjectId server, ObjectId folder, String name) throws Exception
   {
      java.util.Vector listed = ff.getFolderTOC(server, folder, "guest", "guest", null);
      for (int i = 0; i < listed.size(); i++)
         if (name.equals(((ResourceInfo)listed.elementAt(i)).getResourceName()))
            return (ResourceInfo)listed.elementAt(i);
      throw new AssertionError(name + " is not listed: " + listed);
   }

   /** The place of the server as a guest sees it, waited for up to 30 s while the server starts. */
   public static PlaceInfo placeInfo(FolderFetcher ff, ServerInfo si) throws Exception
   {
      for (int i = 0; i < 60; i++)
         try
         {
            return ff.getPlaceInfo(si, "guest", "guest", null);
         }
         catch (Exception notYet)
         {
            Thread.sleep(500);
         }
      throw new AssertionError("the place does not answer");
   }
}
