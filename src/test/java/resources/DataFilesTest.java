/*
 * Checks that the data files read at run time exist and parse the way their readers parse them, by
 * calling those readers and asserting a few known entries. Class-path files are found through the
 * test class's loader, so the build must have copied the resources into the class-path output. The
 * server settings are read from the server folder under the working directory, so the tests must
 * run from the project folder. The tests share no state and can run in any order.
 */
package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

import org.dts.spell.dictionary.OpenOfficeSpellDictionary;

import core.util.SysUtils;
import edu.cyverix.utils.ConfigFileHandler;

import nlk.spchker.Dictio_StrBufferTurbo;
import nlk.stopwords.StopWords;
import nlk.util.JarMappingsLoader;
import nlk.util.MIMETypeFileInfoMapper;
import us.quadenia.text.stopwords.StopWordListManager;

/** The data files the jobs read are there and parse the way their readers parse them. */
public class DataFilesTest
{
   @Test
   public void stopWordListsLoad()
   {
      // Checks the built-in list both ways, a common word in and a content word out, so a list
      // that accepted or rejected everything would fail.
      assertTrue(StopWords.isStopWord("the"));
      assertFalse(StopWords.isStopWord("concept"));
      assertTrue(StopWordListManager.getStopWordList(Locale.ENGLISH).isStopWord("and"));
      // The four cbr stop lists are only checked to exist; their contents are not parsed here.
      assertNotNull(resource("nlk/cbr/stoplistConcepts.txt"));
      assertNotNull(resource("nlk/cbr/stoplistLinkingPhrases.txt"));
      assertNotNull(resource("nlk/cbr/stoplistProps.txt"));
      assertNotNull(resource("nlk/indexer/cbr/stopwords.txt"));
   }

   @Test
   public void spellCheckerDictionaryLoadsWithItsDigramAndAffixTables() throws Exception
   {
      URL url = resource("nlk/spchker/dict/ihmc_dictio.txt");
      assertNotNull(url);
      // The dictionary reader takes a file path, not a stream, so the resource URL is turned into
      // a File; this needs the resource to be a plain file rather than an entry inside a jar.
      Dictio_StrBufferTurbo d = new Dictio_StrBufferTurbo(new File(url.toURI()).getPath(), 4, 0, false);
      assertTrue(d.containsKey("concept"));
      assertTrue(d.containsKey("knowledge"));
      assertTrue(d.containsKey("Map"));
      assertFalse(d.containsKey("xqzv"));
      // The word lookups alone would pass without affixes, so the affix table's loaded flag is
      // checked separately.
      assertTrue(d.getAffixTable().loaded());
   }

   @Test
   public void clientDictionaryZipLoads() throws IOException
   {
      // SysUtils.locatePackagedFile("dictionaries") finds it beside the classes (target/classes).
      try (InputStream in = resource("dictionaries/en_US.zip").openStream())
      {
         OpenOfficeSpellDictionary d = new OpenOfficeSpellDictionary(in, null, false);
         // A plain word, its plural and a nonsense string; the last must be rejected, so a
         // dictionary that accepts any word fails.
         assertTrue(d.isCorrect("concept"));
         assertTrue(d.isCorrect("concepts"));
         assertFalse(d.isCorrect("xqzv"));
      }
   }

   @Test
   public void mimeTypeMappingsLoad()
   {
      // The mappings are kept in the mapper's static state, so the lookups below work only after
      // this call.
      MIMETypeFileInfoMapper.load(new JarMappingsLoader("mappings.txt"), false);
      assertEquals("text/plain", MIMETypeFileInfoMapper.getMIMEType("notes.txt", false).toString());
      // The upper-case extension must still map to the storable type.
      assertEquals("x-cmap/x-storable", MIMETypeFileInfoMapper.getMIMEType("Map.CMAP", false).toString());
   }

   @Test
   public void versionMathChartAndHtmlExportPartsAreThere() throws IOException
   {
      // The version line must be dot-separated digits such as "6.03.01". The chart line must be a
      // word, a comma, "u" and five lower-case hex digits, as in "name,u0abcd".
      assertTrue(firstLine("nlk/util/version.txt").matches("\\d+(\\.\\d+)*"));
      assertTrue(firstLine("nlk/util/nodeTextHandlers/MathML/MathMLCharSubstitutionChart.txt").matches("\\w+,u[0-9a-f]{5}"));
      assertNotNull(resource("nlk/htmlexport/resources/viewer.js"));
      assertNotNull(resource("nlk/htmlexport/resources/noscript.html"));
      assertNotNull(resource("nlk/htmlexport/resources/htmltail.html"));
   }

   @Test
   public void serverSettingsPointAtLoopbackAndLocalFolders() throws IOException
   {
      // Each file is read as Java properties from the server folder, relative to the working
      // directory.
      for (String name : new String[] { "serverconfig.txt", "indexserverconfig.txt", "smonitor.conf" })
      {
         Properties p = new Properties();
         try (InputStream in = new FileInputStream(new File("server", name)))
         {
            p.load(in);
         }
         for (String key : p.stringPropertyNames())
         {
            String v = p.getProperty(key);
            // Any absolute path fails, except a one-character value such as "/", which File also
            // counts as absolute.
            assertFalse(name + ": " + key + " is an absolute path", new File(v).isAbsolute() && v.length() > 1);
            if (v.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
               assertTrue(name + ": " + key + " is not loopback", v.startsWith("127."));
         }
      }
   }

   @Test
   public void clientSettingsFileIsFoundBesideTheClasses() throws IOException
   {
      // locatePackagedFile looks for the file beside the compiled classes, and the file must exist
      // before ConfigFileHandler loads it.
      File cfg = SysUtils.locatePackagedFile("cmaptools.cfg");
      assertTrue(cfg.exists());
      ConfigFileHandler h = new ConfigFileHandler();
      h.load(cfg.getPath());
      assertEquals("false", h.getProperty("delete.passwords.on.exit"));
      // An absent key reads back as null, so profile.dir must not be set in the packaged settings.
      assertEquals(null, h.getProperty("profile.dir"));
   }

   private static URL resource(String path)
   {
      // Paths resolve from the class-path root, so they take no leading slash; a missing resource
      // gives null.
      return DataFilesTest.class.getClassLoader().getResource(path);
   }

   private static String firstLine(String path) throws IOException
   {
      // The bytes are read as UTF-8 and the line is trimmed, so trailing blanks or a carriage
      // return cannot break the pattern checks.
      try (BufferedReader r = new BufferedReader(new InputStreamReader(resource(path).openStream(), StandardCharsets.UTF_8)))
      {
         return r.readLine().trim();
      }
   }
}
