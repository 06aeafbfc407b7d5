/*
 * Checks that dragging a resource with the mouse from the Views window onto a concept links it to
 * that concept. A fresh client core gets a temporary home and the standard module list. A text
 * file is saved into the local folder through a synchronous save event, and the Views window is
 * opened on that folder beside a new map holding one concept. The screen points of the file's tree
 * row and of the concept's centre are worked out on the Swing thread. `java.awt.Robot` then drags
 * between them, and the concept is polled until a resource link appears whose id is the saved
 * file's.
 */
package nlk.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import core.TestClient;
import core.base.Core;
import core.util.EventSynchronizer;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import nlk.base.GraphicalConcept;
import nlk.base.MIMEType;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.util.CMapComponent;

import org.junit.Test;

/**
 * A resource of My Cmaps dragged with the mouse from the Views window onto a concept of a map
 * being edited is linked to the concept. Needs a display (run under Xvfb).
 */
public class ResourceDragTest
{
   @Test
   public void aResourceDraggedFromTheViewsWindowOntoAConceptIsLinkedToIt() throws Exception
   {
      // A headless environment skips the test instead of failing it, because `Robot` and window
      // placement need a real screen.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      Core core = TestClient.newCore(Files.createTempDirectory("draghome"));
      core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      TestClient.settle();
      FolderBrowserMod fb = FolderBrowserMod.getDefaultModule();
      ResourceInfo local = fb.getFolderFetcher().getLocalInfo();
      File notes = Files.createTempFile("notes", ".txt").toFile();
      Files.write(notes.toPath(), "notes".getBytes());
      ResourceInfo ri = new ResourceInfo("notes", "", "", "", new MIMEType("text", "plain"));
      CMapEditMod edit = (CMapEditMod)core.getModule(CMapEditMod.class.getName());
      // The synchronizer posts a `SaveResourceEvt` from the edit module, uploading the temp file
      // under the local folder's server and resource ids, and waits for a `SaveResourceRepEvt` in
      // reply.
      EventSynchronizer es = new EventSynchronizer(core, edit, new SaveResourceEvt(edit, local.getCachedServerId(),
         local.getResourceId(), ri, "guest", "guest", notes.toURI().toURL(), null), new SaveResourceRepEvt(), 60, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      // The reply's `ResourceInfo` carries the id the save assigned; that id, not anything in
      // `ri`, is what the final link must reference.
      ResourceInfo saved = ((SaveResourceRepEvt)es.getReplyEvent())._resourceInfo;

      // the Views window on the left showing My Cmaps open, a new map with a concept on the right
      final FolderBrowserWnd views = (fb.getFolderBrowserWnd() != null) ? fb.getFolderBrowserWnd() : fb.openFolderBrowserWnd();
      views.showFolder(local.getCachedServerId(), local.getResourceId());
      edit.newCMap();
      final CMapWnd wnd = TestClient.waitForMapWnd(core, null);
      final CMapComponent cmc = wnd.getCMapComponentInFocus();
      final GraphicalConcept sun = edit.addConcept(cmc, "Sun", new Point(200, 150));
      // The bounds are set on the Swing thread. Views spans x 0–400 and the map window x 450–1050,
      // so the windows do not overlap and the drag crosses from one to the other.
      SwingUtilities.invokeAndWait(() -> {
         views.setBounds(new Rectangle(0, 0, 400, 500));
         wnd.setBounds(new Rectangle(450, 0, 600, 500));
      });
      TestClient.settle();

      // The cast relies on the Views window showing its folder as a `JTree`.
      final JTree tree = (JTree)views.getComponentShowing();
      final Point[] ends = new Point[2];
      // This polls up to 100 times, 100 ms apart, because the "notes" row may show up only after
      // the folder is listed. It stops as soon as that row is found.
      for (int i = 0; i < 100 && ends[0] == null; i++)
      {
         SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < tree.getRowCount(); row++)
               if ("notes".equals(String.valueOf(tree.getPathForRow(row).getLastPathComponent())))
               {
                  Rectangle b = tree.getRowBounds(row);
                  // The point is 15 px in from the row's left edge, at half its height, moved into
                  // screen coordinates. For example, row bounds (20, 36, h 18) with the tree at
                  // screen (8, 60) give (43, 105).
                  ends[0] = new Point(tree.getLocationOnScreen().x + b.x + 15, tree.getLocationOnScreen().y + b.y + b.height / 2);
               }
            // `MapToComponent` turns the concept's map-space bounds into component pixels, and the
            // target is their centre. It is recomputed on every pass along with the row point.
            Rectangle c = cmc.MapToComponent(sun.getBounds(cmc.getDrawingContext()));
            ends[1] = new Point(cmc.getLocationOnScreen().x + c.x + c.width / 2, cmc.getLocationOnScreen().y + c.y + c.height / 2);
         });
         Thread.sleep(100);
      }
      // Only `ends[0]` is checked, since `ends[1]` is filled on the first pass regardless.
      assertNotNull("notes is listed in the Views window", ends[0]);

      Robot robot = new Robot();
      robot.mouseMove(ends[0].x, ends[0].y);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      for (int i = 1; i <= 30; i++)
      {
         // Each step moves i/30 of the way, using integer division. With dx = 500, step 1 lands 16
         // px along (500*1/30), and step 30 lands exactly on the concept.
         robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * i / 30, ends[0].y + (ends[1].y - ends[0].y) * i / 30);
         Thread.sleep(40);
      }
      Thread.sleep(500);
      // After a pause, a 1 px nudge over the concept creates one more drag-over at the drop point
      // before the button is released.
      robot.mouseMove(ends[1].x + 1, ends[1].y);
      Thread.sleep(500);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

      ResourceLink rl = null;
      // Up to about 10 s of polling, because the link may be added after the release returns. Only
      // the first resource group and its first link are examined.
      for (int i = 0; i < 100 && rl == null; i++)
      {
         Thread.sleep(100);
         Enumeration groups = sun.getNodeRef().getResourceGroupRefs();
         if (groups.hasMoreElements())
         {
            Enumeration links = ((ResourceGroup)groups.nextElement()).getResourceLinkRefs();
            rl = links.hasMoreElements() ? (ResourceLink)links.nextElement() : null;
         }
      }
      assertNotNull("the dragged resource is linked to the concept", rl);
      // The link must point at the saved file's resource id.
      assertEquals(saved.getResourceId(), rl.getResourceReferenceRef().getResourceId());
      core.terminate();
   }
}
