/*
 * Each test gets a Spchker by loading SpchkMod through a Core and polling, under one deadline,
 * until the module sets its checker and the dictionary reports either loaded or failed. The first
 * test runs a check on a background thread, with a Spchkable whose callback records the action for
 * each word. When it reaches the unknown word, the test hides the spelling dialog on the Swing
 * thread so that check can return. The second test builds a Dictio directly from a small word list
 * in a temp folder, and the third checks that an object with no strings does not stop the objects
 * after it from being checked.
 */
package nlk.spchker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.base.Core;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import nlk.util.CMapSettings;

import org.junit.Test;

/**
 * The spell check module, loaded by the Core as the client loads it, finds the dictionary shipped
 * in the nlk/spchker/dict package folder; its checker accepts known words, autocorrects listed
 * mistakes and flags an unknown word as not found. Needs a display (Xvfb).
 */
public class SpchkModTest
{
   /** The checker of a SpchkMod loaded by a Core, once its dictionary is loaded, waited for until end. */
   private static Spchker loadedChecker(long end) throws Exception
   {
      // Each load gets a new empty temp folder as its home directory instead of the real one.
      System.setProperty("user.home", Files.createTempDirectory("spchkhome").toString());
      Core core = new Core(new CMapSettings());
      SpchkMod mod = (SpchkMod)core.loadModules(Arrays.asList("nlk.spchker.SpchkMod")).get(0);

      // Polled every 50 ms until the module sets _SPCHK or the deadline passes; the assert below
      // reports a timeout.
      while (mod._SPCHK == null && System.currentTimeMillis() < end)
         Thread.sleep(50);
      Spchker sp = mod._SPCHK;
      assertNotNull("SpchkMod found no dictionary", sp);
      // The loop below stops on either _dictioLoaded or _dictioLoadErr, so a load error ends the
      // wait early and fails the next assert instead of running to the deadline.
      sp.loadDictionary(false);
      while (!sp._dictioLoaded && !sp._dictioLoadErr && System.currentTimeMillis() < end)
         Thread.sleep(50);
      assertTrue("dictionary not loaded", sp._dictioLoaded);
      return sp;
   }

   @Test
   public void loadsTheShippedDictionaryAndFlagsAMisspelling() throws Exception
   {
      // One 30-second deadline covers loading the module, loading the dictionary and waiting for
      // the dialog.
      long end = System.currentTimeMillis() + 30000;
      Spchker sp = loadedChecker(end);
      File dict = new File(sp.getDictionary().fileName());
      assertEquals("ihmc_dictio.txt", dict.getName());
      // Backslashes become slashes, so the suffix check also passes on Windows paths.
      assertTrue(dict.getParentFile().getPath().replace('\\', '/').endsWith("nlk/spchker/dict"));

      // "teh" is in the autocorrections, "concept" and "map" in the dictionary, "xyzzq" nowhere
      final Hashtable<String, Character> seen = new Hashtable<String, Character>();
      // Released on the first NOTFOUND, which tells the test that the check has reached the
      // unknown word.
      final CountDownLatch flagged = new CountDownLatch(1);
      final String[] text = { "teh concept map xyzzq" };
      Spchkable target = new Spchkable()
      {
         public int getNumStrings() { return 1; }
         public String getString(int ns) { return text[ns]; }
         public void setString(int ns, String newText) { text[ns] = newText; }
         public void checked(int ns, Vector vtokens, int ntoken, char action, String newWord)
         {
            // Delimiter tokens between words are skipped, so only words enter the seen table.
            if (action == Spchker.DELIMITER)
               return;
            // Keyed by token text, so a repeated word would keep only its last action.
            seen.put((String)vtokens.elementAt(ntoken), action);
            if (action == Spchker.NOTFOUND)
               flagged.countDown();
         }
      };
      final Vector objects = new Vector();
      objects.addElement(target);
      // check runs on its own thread because it blocks while the dialog is open.
      Thread checker = new Thread()
      {
         public void run()
         {
            try { sp.check(objects); } catch (Exception xcp) { xcp.printStackTrace(); }
         }
      };
      checker.start();
      assertTrue("no word was flagged", flagged.await(30, TimeUnit.SECONDS));
      // the spelling dialog now waits for the user: close it once it shows
      while (!sp._dialog.isShowing() && System.currentTimeMillis() < end)
         Thread.sleep(50);
      // Hiding the dialog on the event thread lets the blocked check resume; the join then waits
      // up to 10 seconds for it to end.
      SwingUtilities.invokeAndWait(() -> sp._dialog.setVisible(false));
      checker.join(10000);
      assertTrue("the check did not return", !checker.isAlive());

      assertEquals(Character.valueOf(Spchker.NOTFOUND), seen.get("xyzzq"));
      assertEquals(Character.valueOf(Spchker.FOUND), seen.get("concept"));
      assertEquals(Character.valueOf(Spchker.FOUND), seen.get("map"));
      assertEquals(Character.valueOf(Spchker.AUTOCORRECTED), seen.get("teh"));
   }

   @Test
   public void loadsAPlainDictionaryWithAOneLetterWord() throws Exception
   {
      // The shipped dictionary folder is found through the resource URL of affix_table.txt.
      File shipped = new File(getClass().getResource("/nlk/spchker/dict/affix_table.txt").toURI()).getParentFile();
      File dir = Files.createTempDirectory("spchkdict").toFile();
      // The digram file is copied under the word list's base name, words.dta, next to words.txt
      // and a copy of the affix table.
      Files.copy(new File(shipped, "ihmc_dictio.dta").toPath(), new File(dir, "words.dta").toPath());
      Files.copy(new File(shipped, "affix_table.txt").toPath(), new File(dir, "affix_table.txt").toPath());
      File words = new File(dir, "words.txt");
      // The list includes the one-letter word "a", and the dictionary built from it must still
      // find "cat".
      Files.write(words.toPath(), Arrays.asList("a", "cat", "dog"));

      Dictio dictio = new Dictio_StrBufferTurbo(words.getPath(), 4, 0, false);
      assertNotNull(dictio.getEntry("cat"));
   }

   @Test
   public void checksTheObjectsAfterOneWithoutStrings() throws Exception
   {
      Spchker sp = loadedChecker(System.currentTimeMillis() + 30000);

      final Vector<String> seen = new Vector<String>();
      Vector objects = new Vector();
      // The middle object has zero strings, and words must still be collected from the third,
      // giving "concept" then "map".
      for (final String[] text : new String[][] { { "concept" }, {}, { "map" } })
         objects.addElement(new Spchkable()
         {
            public int getNumStrings() { return text.length; }
            public String getString(int ns) { return text[ns]; }
            public void setString(int ns, String newText) { text[ns] = newText; }
            public void checked(int ns, Vector vtokens, int ntoken, char action, String newWord)
            {
               if (action != Spchker.DELIMITER)
                  seen.addElement((String)vtokens.elementAt(ntoken));
            }
         });
      // Called directly on the test thread, unlike in the first test, because both words are in
      // the dictionary.
      sp.check(objects);
      assertEquals(Arrays.asList("concept", "map"), seen);
   }
}
