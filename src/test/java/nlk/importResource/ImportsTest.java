/*
 * Starts a single client Core for the whole class, with a temporary home and a root folder that
 * holds Imports. It opens the Views window on My Cmaps with Imports selected and starts a Swing
 * timer that answers dialogs the way a user would. Each test sets the shared _answer file and
 * calls a module's menu handler on the one worker thread, so the modal dialogs the handler opens
 * block only that thread while the timer fills them in on the event thread. newMapWnd notes the
 * Core's windows before the handler runs and waits for a new map window; importWith returns that
 * window's map. Tests share the Core, the folder ids and the files that earlier tests added.
 */
package nlk.importResource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.TestClient;
import core.base.Core;
import core.base.CoreMenuContainer;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ResourceGroup;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapWnd;
import nlk.event.resourceManager.GetResourceEvt;
import nlk.event.resourceManager.GetResourceRepEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.event.resourceManager.SaveResourceRepEvt;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.folderBrowser.FolderBrowserWnd;
import nlk.triple.TripleMod;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.AddDialog;
import nlk.util.resourceChoosers.EditLinkDialog;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;
import nlk.xml.CXLExporter;
import nlk.xml.CXLMod;

/**
 * Imports into the client and the outline export of a map, run through the modules' own menu
 * handlers with the client's Core; the file choosers are answered with a file and the messages
 * closed, the way a user would.
 */
public class ImportsTest
{
   /**
    * The temporary folder is created before startClient runs and deleted after endClient.
    */
   @ClassRule
   public static TemporaryFolder _tmp = new TemporaryFolder();

   private static Core _core;
   private static FolderBrowserMod _fb;
   private static ObjectId _server;
   /**
    * Id of the Imports folder, found by name during setup; it stays null if that folder is not
    * listed.
    */
   private static ObjectId _imports;
   /**
    * Volatile because the test thread writes it and the timer reads it on the event thread.
    */
   private static volatile File _answer;
   private static Timer _answerer;
   /**
    * Dialogs whose click is already queued, so later timer ticks do not queue a second click while
    * they are still showing; only the timer touches it, and it is never cleared.
    */
   private static final java.util.Set<Window> _answered = new java.util.HashSet<Window>();
   /**
    * A single thread runs the handlers one at a time, off both the test thread and the event
    * thread, so their modal dialogs cannot block either of them.
    */
   private static final ExecutorService _worker = Executors.newSingleThreadExecutor();

   @BeforeClass
   public static void startClient() throws Exception
   {
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      File home = _tmp.newFolder("home");
      File root = _tmp.newFolder("root");
      new File(root, "Imports").mkdir();
      System.setProperty("user.home", home.getAbsolutePath());
      CMapSettings settings = new CMapSettings();
      // The local place is rooted at the temporary root folder, which is where Imports was
      // created.
      settings.put("server.rootfolder", root.getAbsolutePath());
      UserInfo.setUserInfo(new UserInfo("Tester", "Test org", "tester@example.org"), settings);
      _core = new Core(settings);
      // Loads the same module list the client uses, so the menu handlers and the folder browser
      // exist.
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      TestClient.settle();
      _fb = FolderBrowserMod.getDefaultModule();
      ResourceInfo local = _fb.getFolderFetcher().getLocalInfo();
      _server = local.getCachedServerId();
      // If more than one entry is named Imports, the last match wins.
      for (Object o : _fb.listFolder(_server, local.getResourceId()))
         if ("Imports".equals(((ResourceInfo)o).getResourceName()))
            _imports = ((ResourceInfo)o).getResourceId();
      // the Views window shows the folder Imports of My Cmaps selected
      FolderBrowserWnd wnd = _fb.getFolderBrowserWnd();
      // Reuses a Views window the modules already opened, and opens one only if there is none.
      if (wnd == null)
         wnd = _fb.openFolderBrowserWnd();
      wnd.showFolder(_server, local.getResourceId());
      TestClient.settle();
      final FolderBrowserWnd w = wnd;
      // The selection is made on the event thread; the selected folder is where the tabbed and
      // outline imports are expected to land.
      SwingUtilities.invokeAndWait(() -> w.selectNode(_fb.getViewNodeForResource(_server, _imports)));
      // a file chooser gets the file of _answer; a message is closed with its first answer (OK, Yes)
      _answerer = new Timer(200, e -> {
         for (Window win : Window.getWindows())
         {
            if (!(win instanceof JDialog) || !win.isShowing())
               continue;
            if (_answered.contains(win))
               continue; // its answer is on its way
            if (win instanceof AddDialog)
            {
               // the file is listed on the desktop (the home folder's files): selected, then Add
               JList list = TestClient.find(win, JList.class, null);
               // Selects every entry whose name matches the answer file, so if there are several
               // the last one stays selected.
               for (int i = 0; list != null && i < list.getModel().getSize(); i++)
                  if (_answer != null && _answer.getName().equals(((FolderEntry)list.getModel().getElementAt(i)).getName()))
                     list.setSelectedIndex(i);
               // Add is queued only when something is selected, and the dialog is then recorded so
               // the next tick leaves it alone.
               if (list != null && list.getSelectedValue() != null && click(win, "Add"))
                  _answered.add(win);
               continue;
            }
            if (win instanceof EditLinkDialog)
            {
               if (click(win, "OK"))
                  _answered.add(win);
               continue;
            }
            // Any other dialog is treated as either a file chooser or a message pane, found
            // anywhere in its component tree.
            JFileChooser fc = TestClient.find(win, JFileChooser.class, null);
            JOptionPane op = TestClient.find(win, JOptionPane.class, null);
            // A chooser is given the answer file and approved on every tick it shows; it is not
            // recorded in _answered.
            if (fc != null && _answer != null)
            {
               fc.setSelectedFile(_answer);
               fc.approveSelection();
            }
            else if (op != null)
               op.setValue(op.getOptions() != null ? op.getOptions()[0] : Integer.valueOf(JOptionPane.YES_OPTION));
         }
      });
      _answerer.start();
   }

   @AfterClass
   public static void endClient()
   {
      // These are null checks because setup can stop early at the display assumption.
      if (_answerer != null)
         _answerer.stop();
      // shutdownNow interrupts any handler still waiting on a dialog.
      _worker.shutdownNow();
      if (_core != null)
         _core.terminate();
   }

   @Test
   public void aCXLFileImportsAsAMapInMyCmaps() throws Exception
   {
      ConceptMap cm = new ConceptMap();
      cm.addConceptRef(new Concept(cm, "Water"));
      cm.addConceptRef(new Concept(cm, "Ice"));
      File cxl = _tmp.newFile("frozen.cxl");
      // Writes the two-concept map to the file in its CXL encoding.
      Files.write(cxl.toPath(), CXLExporter.getEncodedMap(cm).getBytes(StandardCharsets.UTF_8));
      CXLMod mod = (CXLMod)_core.getModule(CXLMod.class.getName());
      ConceptMap imported = importWith(cxl, () -> { mod.hndlImportCXL(chosen("File/Import/ImportCXL")); return null; });
      assertEquals(List.of("Ice", "Water"), TestClient.conceptLabels(imported));
      // A CXL import is expected in the root of My Cmaps rather than in the selected Imports
      // folder.
      assertEquals(_fb.getFolderFetcher().getLocalInfo().getResourceId(),
                   imported.getResourceInfoRef().getCachedProjectId());
   }

   @Test
   public void tabbedTextAndOutlineImportAsMapsInTheSelectedFolder() throws Exception
   {
      TripleMod mod = (TripleMod)_core.getModule(TripleMod.class.getName());
      File tabbed = _tmp.newFile("sun.txt");
      // Each line holds concept, linking phrase and concept separated by tabs; Light appears twice
      // but counts once, which gives three concepts.
      Files.write(tabbed.toPath(), "Sun\tgives\tLight\nPlants\tneed\tLight\n".getBytes(StandardCharsets.UTF_8));
      ConceptMap fromTabbed = importWith(tabbed, () -> { mod.importFile(chosen("File/Import/Tabbed Text...")); return null; });
      assertEquals(List.of("Light", "Plants", "Sun"), TestClient.conceptLabels(fromTabbed));
      assertEquals(_imports, fromTabbed.getResourceInfoRef().getCachedProjectId());
      // saved, it is listed in the folder
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      // The assertion expects saveCMap to return null for this save.
      assertEquals(null, edit.saveCMap(fromTabbed, fromTabbed.getResourceInfoRef()));
      boolean listed = false;
      for (Object o : _fb.listFolder(_server, _imports))
         listed |= "sun".equals(((ResourceInfo)o).getResourceName());
      assertTrue("the imported map is listed in Imports", listed);

      File outline = _tmp.newFile("rain.txt");
      // Each level is indented four spaces: Rain, then the linking phrase feeds, then Rivers and
      // Lakes, so the expected concepts are the three nouns and not feeds.
      Files.write(outline.toPath(), "Rain\n    feeds\n        Rivers\n        Lakes\n".getBytes(StandardCharsets.UTF_8));
      ConceptMap fromOutline = importWith(outline, () -> { mod.importFile(chosen("File/Import/Outline...")); return null; });
      assertEquals(List.of("Lakes", "Rain", "Rivers"), TestClient.conceptLabels(fromOutline));
      assertEquals(_imports, fromOutline.getResourceInfoRef().getCachedProjectId());
   }

   @Test
   public void anOutlineIndentedWithTabsImportsWithItsLinks() throws Exception
   {
      TripleMod mod = (TripleMod)_core.getModule(TripleMod.class.getName());
      // The same outline shape indented with tabs gives two links, one from the concept to the
      // linking phrase and one from the phrase to the next concept.
      ConceptMap cm = mod.createCmapFromTabbedTripleStreamOutline(
         new ByteArrayInputStream("Snow\n\tfeeds\n\t\tGlaciers\n".getBytes(StandardCharsets.UTF_8)));
      assertEquals(List.of("Snow -> feeds", "feeds -> Glaciers"), TestClient.linkLabels(cm));
   }

   @Test
   public void aMapExportsAsAnOutline() throws Exception
   {
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      CMapWnd wnd = newMapWnd(() -> { edit.newCMap(); return null; });
      CMapComponent cmc = wnd.getCMapComponentInFocus();
      // Two concepts are added at different points and connected; the last argument passed to
      // connect is null.
      assertTrue(edit.connect(cmc, edit.addConcept(cmc, "Moon", new Point(100, 100)),
                              edit.addConcept(cmc, "Tides", new Point(150, 300)), null));
      // the user brings the map's window to the front (the Core posts WndActivatedEvt)
      TripleMod mod = (TripleMod)_core.getModule(TripleMod.class.getName());
      // The activation event is sent by hand, as the Core would send it, so the module knows which
      // map window is in front.
      mod.handleCMapWndActivated(new WndActivatedEvt(wnd));
      File out = new File(_tmp.getRoot(), "moon.txt");
      // moon.txt does not exist yet; the timer hands it to the save chooser.
      _answer = out;
      MenuItemChosenEvt mice = chosen("File/Export/Outline...");
      // The export reads the map from the menu container, so chosen's Views window is replaced
      // with the map window.
      mice.menuContainer = wnd;
      // get waits up to 60 seconds and rethrows any exception from the handler.
      _worker.submit(() -> { mod.exportOutline(mice); return null; }).get(60, TimeUnit.SECONDS);
      String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      assertTrue(text, text.contains("Moon") && text.contains("Tides"));
   }

   @Test
   public void aLocalFileAddedToAFolderIsListedThere() throws Exception
   {
      // The file is written to the home folder because AddDialog lists the home folder's files as
      // the desktop.
      File notes = new File(System.getProperty("user.home"), "notes.txt");
      Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
      _answer = notes;
      ImportResourceMod mod = (ImportResourceMod)_core.getModule(ImportResourceMod.class.getName());
      _worker.submit(() -> { mod.handleAddResource(chosen("File/Add...")); return null; }).get(60, TimeUnit.SECONDS);
      TestClient.settle();
      boolean listed = false;
      for (Object o : _fb.listFolder(_server, _imports))
         listed |= ((ResourceInfo)o).getResourceName().startsWith("notes");
      assertTrue("notes.txt is listed in Imports: " + _fb.listFolder(_server, _imports), listed);
   }

   @Test
   public void aMapAddedWithTheResourceItLinksToPointsAtTheCopy() throws Exception
   {
      // tide.txt is added to Imports; a map there links to it
      File tide = new File(System.getProperty("user.home"), "tide.txt");
      Files.write(tide.toPath(), "tide".getBytes(StandardCharsets.UTF_8));
      _answer = tide;
      ImportResourceMod mod = (ImportResourceMod)_core.getModule(ImportResourceMod.class.getName());
      _worker.submit(() -> { mod.handleAddResource(chosen("File/Add...")); return null; }).get(60, TimeUnit.SECONDS);
      TestClient.settle();
      // Fails with the folder listing if tide is not in Imports after the add.
      ResourceInfo tideRI = listed(_imports, "tide");
      ConceptMap cm = new ConceptMap();
      Concept c = new Concept(cm, "Sea");
      ResourceGroup rg = new ResourceGroup();
      // The link points at tide by server, folder (Imports) and resource id.
      rg.addResourceLinkRef(new ResourceLink(new ResourceReference(_server, _imports, tideRI.getResourceId()), "tide",
                                             "", "tide.txt", tideRI.getResourceMIMETypeRef(), new Vector()));
      c.addResourceGroupRef(rg);
      cm.addConceptRef(c);
      ResourceInfo mapRI = new ResourceInfo(cm, "Sea map", "", "", "", new MIMEType("x-cmap/x-storable"));
      cm.setResourceInfoRef(mapRI);
      // The map is saved into Imports through a SaveResourceEvt, and the call waits for its reply
      // event.
      SaveResourceRepEvt saved = (SaveResourceRepEvt)TestClient.request(_core, _fb, new SaveResourceEvt(_fb, _server, _imports, mapRI,
                                                                         "guest", "guest", cm, null), new SaveResourceRepEvt());
      assertEquals(null, saved._exception);
      // both are added to My Cmaps, as from the Add dialog
      ObjectId root = _fb.getFolderFetcher().getLocalInfo().getResourceId();
      FolderBrowserWnd cw = _fb.getFolderBrowserWnd();
      Vector identities = new Vector();
      for (String name : new String[] {"tide", "Sea map"})
      {
         ResourceInfo ri = listed(_imports, name);
         // Each listed resource has its server and folder ids cached before its identity is built
         // from a ViewEntry.
         ri.cacheServerId(_server);
         ri.cacheProjectId(_imports);
         identities.add(ImportResourceMod.createIdentity(new ViewEntry(ri), "", _fb.getFolderFetcher(), false, _server, cw));
      }
      Vector exceptions = new Vector();
      // Copies both identities into the root of My Cmaps on the worker thread and collects any
      // errors in exceptions, which is expected to stay empty.
      _worker.submit(() -> { mod.addResources(identities, _server, root, false, new Vector(), exceptions, cw); return null; })
         .get(60, TimeUnit.SECONDS);
      assertEquals(new Vector(), exceptions);
      ResourceInfo mapCopy = listed(root, "Sea map");
      GetResourceRepEvt got = (GetResourceRepEvt)TestClient.request(_core, _fb, new GetResourceEvt(_fb, _server, root,
                                                                     mapCopy.getResourceId(), "guest", "guest", null), new GetResourceRepEvt());
      Concept sea = (Concept)((ConceptMap)got._resource).getConceptRefs().nextElement();
      ResourceLink link = (ResourceLink)((ResourceGroup)sea.getResourceGroupRefs().nextElement()).getResourceLinkRefs().nextElement();
      // The copied map's link must name the copy of tide in the root, not the original in Imports.
      assertEquals(listed(root, "tide").getResourceId(), link.getResourceReferenceRef().getResourceId());
   }

   /** The resource of folder whose name starts with name. */
   private static ResourceInfo listed(ObjectId folder, String name) throws Exception
   {
      // Returns the first entry in listing order that matches.
      for (Object o : _fb.listFolder(_server, folder))
         if (((ResourceInfo)o).getResourceName().startsWith(name))
            return (ResourceInfo)o;
      throw new AssertionError(name + " is not listed: " + _fb.listFolder(_server, folder));
   }

   /** Clicks the enabled button of c with text, later (the click opens modal dialogs answered here too). */
   private static boolean click(Container c, String text)
   {
      // Searches the component tree depth first and clicks the first enabled button with that
      // text.
      for (Component child : c.getComponents())
      {
         if (child instanceof JButton && text.equals(((JButton)child).getText()) && child.isEnabled())
         {
            SwingUtilities.invokeLater(((JButton)child)::doClick);
            // True means a click was queued, not that it has run yet.
            return true;
         }
         if (child instanceof Container && click((Container)child, text))
            return true;
      }
      return false;
   }

   private static MenuItemChosenEvt chosen(String menuSpec) throws Exception
   {
      MenuItemChosenEvt mice = new MenuItemChosenEvt();
      mice.menuSpec = menuSpec;
      // Uses the first Views window as the menu container; nextElement throws if none is open.
      Enumeration en = _core.getAllWndInstances("FolderBrowserWnd");
      mice.menuContainer = (CoreMenuContainer)en.nextElement();
      return mice;
   }

   /** Runs an import with the file chooser answered with file; the map of the window it opens. */
   private static ConceptMap importWith(File file, Callable<Void> handler) throws Exception
   {
      _answer = file;
      return newMapWnd(handler).getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef();
   }

   private static CMapWnd newMapWnd(Callable<Void> handler) throws Exception
   {
      // Notes the windows open before the handler runs, so only a window the handler opened can
      // match.
      java.util.Set<Object> before = new java.util.HashSet<Object>();
      for (Enumeration en = _core.getAllWndInstances(); en.hasMoreElements(); )
         before.add(en.nextElement());
      _worker.submit(handler).get(60, TimeUnit.SECONDS);
      // After the handler returns, waits up to 300 rounds of 100 ms for the new window.
      for (int i = 0; i < 300; i++)
      {
         for (Enumeration en = _core.getAllWndInstances(); en.hasMoreElements(); )
         {
            Object w = en.nextElement();
            // The window must be new and already have a map component in focus, since the callers
            // read the map from that component.
            if (w instanceof CMapWnd && !before.contains(w) && ((CMapWnd)w).getCMapComponentInFocus() != null)
            {
               TestClient.settle();
               return (CMapWnd)w;
            }
         }
         Thread.sleep(100);
      }
      throw new AssertionError("no map window opened");
   }
}
