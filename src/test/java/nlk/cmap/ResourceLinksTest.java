/*
 * Checks a map window's resource-group popup. A core is built with a temporary home, a temporary
 * root folder and an explicit module list. Map B is saved into My Cmaps through a synchronous save
 * event. Map A is built in memory with one concept whose resource group holds a single link to B,
 * and is shown in a window. A synthetic click on the group's icon must open a popup that a
 * background press hides again. A second click opens it with one item bound to the link, and
 * clicking that item must close the popup and lead to a `CMapWnd` showing B, found by polling
 * every map window.
 */
package nlk.cmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import core.base.Core;
import core.util.EventSynchronizer;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import nlk.base.ConceptMap;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalResourceGroup;
import nlk.base.GraphicalResourceLink;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.event.cmap.CMapMousePressedBackgroundEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.util.CMapComponent;
import nlk.util.CMapCreationHelper;
import nlk.util.CMapRLPopupMenuItem;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;

import org.junit.Test;

/**
 * A map's resource group in a map window: a click on its icon shows its links in a popup, and
 * choosing the link to another map in My Cmaps opens that map in a map window. Needs a display
 * (run under Xvfb).
 */
public class ResourceLinksTest
{
   @Test
   public void clickOnAResourceGroupShowsItsLinksAndChoosingOneOpensTheLinkedMap() throws Exception
   {
      // `user.home` is pointed at a fresh directory before the `Core` is built, so anything that
      // reads it later sees an empty directory.
      System.setProperty("user.home", Files.createTempDirectory("rlhome").toString());
      CMapSettings settings = new CMapSettings();
      settings.put("server.rootfolder", Files.createTempDirectory("rlroot").toString());
      Core core = new Core(settings);
      core.loadModules(Arrays.asList("nlk.resourceManager.ResourceManagerMod", "nlk.placeManager.PlaceManagerMod",
                                     "nlk.resourceViewerFactory.ResourceViewerFactoryMod", "nlk.cmap.CMapRenderMod",
                                     "nlk.styleSheets.StyleSheetMod", "nlk.cmap.CMapViewerMod",
                                     "nlk.folderBrowser.FolderBrowserMod", "nlk.basic.BasicMod"));
      CMapViewerMod viewer = CMapViewerMod.getDefaultModule();
      // The local folder's info supplies the server id and the My Cmaps resource id that both maps
      // are placed under.
      ResourceInfo local = new FolderFetcher(core, viewer).getLocalInfo();
      ObjectId server = local.getCachedServerId();
      ObjectId myCmaps = local.getResourceId();

      // map B saved in My Cmaps; map A (in My Cmaps too) with a concept whose resource group links to B
      ResourceInfo bri = new ResourceInfo("B", "", "", "", CMapViewerMod.CMAP_MIME_TYPE);
      // The nulls and -1s leave `createCmap`'s options unset. Only the `ConceptMap` is kept and
      // saved; its graphical wrapper is dropped.
      ConceptMap b = CMapCreationHelper.createCmap(bri, null, null, null, -1, -1, null, null, null, null, null)
         .getConceptMapRef();
      EventSynchronizer es = new EventSynchronizer(core, viewer, new SaveResourceEvt(viewer, server, myCmaps, bri, "guest",
                                                                                     "guest", b, null),
                                                   new SaveResourceRepEvt(), 60, 1);
      es.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      SaveResourceRepEvt saved = (SaveResourceRepEvt)es.getReplyEvent();
      // A null `_exception` means the save went through. `bId` from the reply is both what the
      // link references and what the window search matches.
      assertNull(saved._exception);
      ObjectId bId = saved._resourceInfo.getResourceId();
      ResourceInfo ari = new ResourceInfo("A", "", "", "", CMapViewerMod.CMAP_MIME_TYPE);
      // A is never saved. Caching the server and project ids places it in My Cmaps anyway.
      ari.cacheServerId(server);
      ari.cacheProjectId(myCmaps);
      GraphicalConceptMap gcm = CMapCreationHelper.createCmap(ari, null, null, null, -1, -1, null, null, null, null, null);
      GraphicalConcept toB = CMapCreationHelper.addConcept(gcm, "to B");
      toB.setX(100);
      toB.setY(100);
      // The group's icon key comes from `IconMapper` for the cmap MIME type, the same type the
      // link carries.
      GraphicalResourceGroup grg = CMapCreationHelper.addResourceGroup(toB, null, null,
         IconMapper.getAssociatedResourceGroupKey(CMapViewerMod.CMAP_MIME_TYPE.toString()), CMapViewerMod.CMAP_MIME_TYPE,
         null, null, null, false);
      // The reference is made of server, folder and `bId`, which ties this link to the saved copy
      // of B.
      GraphicalResourceLink grl = CMapCreationHelper.addResourceLink(grg, null, null,
         new ResourceReference(server, myCmaps, bId), "B", "", "B", null, CMapViewerMod.CMAP_MIME_TYPE, null, null, null,
         null, false);
      CMapWnd wnd = viewer.showInWindow(gcm.getConceptMapRef(), null);
      final CMapComponent cmc = wnd.getCMapComponentInFocus();

      // a mouse click on the group's icon, as the user gives it, shows the popup; a press elsewhere hides it
      Rectangle r = cmc.MapToComponent(grg.getBounds(cmc.getDrawingContext()));
      // This is a single left click with no modifiers. It is dispatched straight to the component,
      // so no real mouse is involved.
      final MouseEvent click = new MouseEvent(cmc, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                                              r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1);
      // The same click is reused to reopen the popup after it has been hidden.
      Runnable clickGroup = new Runnable() {
         public void run()
         {
            cmc.dispatchEvent(click);
         }
      };
      SwingUtilities.invokeAndWait(clickGroup);
      JPopupMenu popup = shownPopup(cmc);
      assertNotNull("no popup of links", popup);
      // The press arrives as a module event aimed at this component rather than as a mouse event.
      // The popup must be gone right after it is posted.
      CMapMousePressedBackgroundEvt press = new CMapMousePressedBackgroundEvt(viewer);
      press._cmapComp = cmc;
      core.postModuleEvt(press);
      assertFalse(popup.isVisible());
      SwingUtilities.invokeAndWait(clickGroup);
      popup = shownPopup(cmc);
      assertNotNull("no popup of links", popup);
      // There is exactly one item because the group holds one link.
      assertEquals(1, popup.getComponentCount());
      final CMapRLPopupMenuItem item = (CMapRLPopupMenuItem)popup.getComponent(0);
      assertSame(grl, item.getGraphicalResourceLinkRef());

      // choosing the link hides the popup and opens B in a map window
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run()
         {
            // The item's own click, at (5, 5) inside it, is what should hide the popup and open B.
            item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1,
                                              false, MouseEvent.BUTTON1));
         }
      });
      assertFalse(popup.isVisible());
      CMapWnd opened = null;
      // Up to 100 rounds, 100 ms apart, scan every `CMapWnd` for one whose resource id is B's.
      // This allows the window to appear after the click has returned.
      for (int i = 0; i < 100 && opened == null; i++)
      {
         for (Enumeration en = core.getAllWndInstances("CMapWnd"); en.hasMoreElements();)
         {
            CMapWnd w = (CMapWnd)en.nextElement();
            if (w.getResourceInfo() != null && bId.equals(w.getResourceInfo().getResourceId()))
               opened = w;
         }
         Thread.sleep(100);
      }
      assertNotNull("the linked map did not open", opened);
      core.terminate();
   }

   /** The popup menu showing over cmc, or null. */
   private static JPopupMenu shownPopup(CMapComponent cmc)
   {
      // The default `MenuSelectionManager`'s selected path is walked, and the first visible
      // `JPopupMenu` invoked by `cmc` is returned. The result is null when nothing matches, for
      // example after the background press.
      for (MenuElement me : MenuSelectionManager.defaultManager().getSelectedPath())
         if (me instanceof JPopupMenu && ((JPopupMenu)me).getInvoker() == cmc && ((JPopupMenu)me).isVisible())
            return (JPopupMenu)me;
      return null;
   }
}
