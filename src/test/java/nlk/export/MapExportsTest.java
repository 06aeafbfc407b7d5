/*
 * Starts a full client in a temporary home and, in makeMap, builds and saves a map with one
 * connection from concept Sun to concept Light. Each test then exports that shared map in other
 * formats and checks the output. Image output is checked by decoding it, and text output by the
 * two labels or a file signature. All tests rely on the static core, map component, concept map
 * and local place info that makeMap sets. Without a display the assumption skips the whole class.
 */
package nlk.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.TestClient;
import core.base.Core;
import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapEditMod;
import nlk.cmap.CMapExportDlg;
import nlk.cmap.CMapExportMod;
import nlk.cmap.CMapExporter;
import nlk.htmlexport.HTMLExportMgr;
import nlk.htmlexport.HTMLExportMod;
import nlk.util.CMapComponent;
import nlk.util.FolderFetcher;
import nlk.xml.CXLExporter;
import nlk.xml.IVMLHelper;
import nlk.xml.JSONExporter;

/**
 * A map made in the client's map window, exported through the export modules' own handlers, each
 * given the file the file chooser would return.
 */
public class MapExportsTest
{
   @ClassRule
   public static TemporaryFolder _tmp = new TemporaryFolder();

   private static Core _core;
   private static CMapComponent _cmc;
   private static ConceptMap _cm;
   private static ResourceInfo _local;

   @BeforeClass
   public static void makeMap() throws Exception
   {
      // An assumption failing in BeforeClass marks every test in the class as skipped and leaves
      // _core null.
      assumeFalse("the client needs a display (run the tests under xvfb-run)", GraphicsEnvironment.isHeadless());
      _core = TestClient.newCore(_tmp.newFolder("home").getAbsoluteFile().toPath());
      _core.loadModules(Core.readModuleList(Core.MODULE_LIST_RESOURCE));
      CMapEditMod edit = (CMapEditMod)_core.getModule(CMapEditMod.class.getName());
      edit.newCMap();
      // The map window that newCMap opened is found here, and its focused component is the one
      // later exported.
      _cmc = TestClient.waitForMapWnd(_core, null).getCMapComponentInFocus();
      TestClient.settle();
      // connect is expected to return true once the two new concepts are linked.
      assertTrue(edit.connect(_cmc, edit.addConcept(_cmc, "Sun", new Point(100, 100)),
                              edit.addConcept(_cmc, "Light", new Point(150, 300)), null));
      _cm = _cmc.getGraphicalConceptMapRef().getConceptMapRef();
      _local = new FolderFetcher(_core, edit).getLocalInfo();
      ResourceInfo ri = _cm.getResourceInfoRef();
      ri.setResourceName("Sun map");
      // The server and project ids are copied from the local place so the save goes there, where
      // later tests find the map by name.
      ri.cacheServerId(_local.getCachedServerId());
      ri.cacheProjectId(_local.getCachedProjectId());
      // The test treats a null result from saveCMap as a successful save.
      assertEquals(null, edit.saveCMap(_cm, ri));
      TestClient.settle();
   }

   @AfterClass
   public static void endClient()
   {
      // Guarded because a skipped BeforeClass leaves _core null while AfterClass still runs.
      if (_core != null)
         _core.terminate();
   }

   /**
    * Writes map.<ext> through every handler whose extensions include ext. If no handler matches,
    * nothing is written, the file length is 0 and the assertion fails.
    */
   private static File export(String module, String ext) throws Exception
   {
      File f = new File(_tmp.getRoot(), "map." + ext);
      // Null entries in the handler array are skipped.
      for (CMapExporter.ExtensionHandler h : ((CMapExporter)_core.getModule(module)).getExtensionHandlers())
         if (h != null && java.util.Arrays.asList(h.getExtensions()).contains(ext))
            assertTrue(ext, h.exportToFile(f, _cmc));
      assertTrue(ext + " written", f.length() > 0);
      return f;
   }

   private static String text(File f) throws Exception
   {
      return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
   }

   private static void assertHoldsMap(String s)
   {
      // Both labels must appear, so output holding only one concept fails.
      assertTrue(s, s.contains("Sun") && s.contains("Light"));
   }

   private static void assertImage(File f) throws Exception
   {
      BufferedImage img = ImageIO.read(f);
      assertNotNull(f.getName() + " readable", img);
      // A 100 by 100 minimum rejects an empty or tiny image.
      assertTrue(img.getWidth() + "x" + img.getHeight(), img.getWidth() >= 100 && img.getHeight() >= 100);
   }

   @Test
   public void imagesPngAndJpeg() throws Exception
   {
      assertImage(export(ImageExportMod.class.getName(), "png"));
      assertImage(export(ImageExportMod.class.getName(), "jpg"));
   }

   @Test
   public void aMapSelectedInTheViewsAsImage() throws Exception
   {
      ResourceInfo saved = null;
      // Lists the local place with guest credentials; if several entries are named Sun map, the
      // last one wins.
      for (Object o : new FolderFetcher(_core, (CMapEditMod)_core.getModule(CMapEditMod.class.getName()))
              .getFolderTOC(_local.getCachedServerId(), _local.getCachedProjectId(), "guest", "guest", null))
         if ("Sun map".equals(((ResourceInfo)o).getResourceName()))
            saved = (ResourceInfo)o;
      assertNotNull("the map is listed in the local place", saved);
      CMapExporter.ExtensionHandler png = null;
      for (CMapExporter.ExtensionHandler h : ((CMapExporter)_core.getModule(ImageExportMod.class.getName())).getExtensionHandlers())
         if (h != null && "png".equals(h.getDefaultExtension()))
            png = h;
      CMapExportDlg dlg = new CMapExportDlg((CMapExportMod)_core.getModule(CMapExportMod.class.getName()),
                                            new Vector<ResourceInfo>(List.of(saved)), null);
      // ImageSaverThread is an inner class, so it is created on the dialog instance.
      CMapExportDlg.ImageSaverThread saver = dlg.new ImageSaverThread(png);
      // Reads the saved map back from its stored copy rather than using the open window's
      // component.
      CMapComponent read = saver.readCMapComponent(saved, null);
      assertNotNull("the selected map is read", read);
      File f = new File(_tmp.getRoot(), "selected.png");
      assertTrue(png.exportToFile(f, read));
      assertImage(f);
   }

   @Test
   public void documentsPdfSvgAndPostScript() throws Exception
   {
      // %PDF and %!PS are the standard opening bytes of PDF and PostScript files.
      assertTrue(text(export(DocumentExportMod.class.getName(), "pdf")).startsWith("%PDF"));
      // The labels are drawn as glyph outlines, so the drawing holds paths, not text.
      String svg = text(export(DocumentExportMod.class.getName(), "svg"));
      assertTrue(svg, svg.contains("<svg") && svg.contains("<path") && svg.trim().endsWith("</svg>"));
      assertTrue(text(export(DocumentExportMod.class.getName(), "eps")).startsWith("%!PS"));
   }

   @Test
   public void cxlJsonAndIvml() throws Exception
   {
      File cxl = new File(_tmp.getRoot(), "map.cxl");
      CXLExporter.writeEncodedMap(_cm, cxl.getPath(), false, false);
      assertHoldsMap(text(cxl));
      File json = new File(_tmp.getRoot(), "map.json");
      JSONExporter.writeEncodedMap(_cm, json.getPath(), false, false);
      assertHoldsMap(text(json));
      File ivml = new File(_tmp.getRoot(), "map.ivml");
      IVMLHelper.toIVML(ivml, _cm, null, null, null, null, null, null);
      assertHoldsMap(text(ivml));
   }

   @Test
   public void folderAsWebPages() throws Exception
   {
      File dir = _tmp.newFolder("web");
      HTMLExportMgr mgr = new HTMLExportMgr(_core, (HTMLExportMod)_core.getModule(HTMLExportMod.class.getName()));
      // The output directory is set before getFoldersAndCmaps, which writes one page and one image
      // per map, named after the map.
      mgr._directory = dir.getPath();
      mgr.getFoldersAndCmaps(_local.getCachedServerId(), _local.getCachedProjectId());
      assertHoldsMap(text(new File(dir, "Sun map.html")));
      assertImage(new File(dir, "Sun map.jpg"));
   }
}
