/*
 * Starts a Core with only the spell checker module, then takes the US English dictionary from
 * DictionaryManager. It checks that every word of a sample sentence is accepted and that one
 * misspelling is refused.
 */
package nlk.spellChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import core.base.Core;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nlk.util.CMapSettings;

import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.junit.Test;

/** The spell checker module finds the shipped English dictionary, which knows ordinary words. */
public class ShippedDictionaryTest
{
   @Test
   public void ordinaryEnglishWordsAreSpelledRight() throws Exception
   {
      // Points the user home at a new, empty temporary directory for each run, before the Core is
      // built.
      System.setProperty("user.home", Files.createTempDirectory("dicthome").toString());
      Core core = new Core(new CMapSettings());
      core.loadModules(Arrays.asList("nlk.spellChecker.SpellCheckerMod"));

      // The lookup comes after loadModules, because loading the module is what makes the shipped
      // dictionary findable.
      OpenOfficeSpellDictionary dict = DictionaryManager.getDictionary(Locale.US);
      List<String> flagged = new ArrayList<String>();
      // Splits on runs of spaces and commas, so "peaks," gives "peaks" and no empty token.
      for (String w : "Rain Clouds Mountains flow water evaporates from oceans and falls as snow on the highest peaks, then rivers carry it back".split("[ ,]+"))
         if (!dict.isCorrect(w))
            flagged.add(w);
      // Compares with an empty list, so a failure message names every flagged word.
      assertEquals(new ArrayList<String>(), flagged);
      // Shows that the dictionary does not simply accept every word.
      assertFalse(dict.isCorrect("evaporrates"));
   }
}
