package core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import core.base.Core;
import core.base.CoreWnd;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Node;
import nlk.cmap.CMapWnd;
import nlk.util.CMapSettings;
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
}
