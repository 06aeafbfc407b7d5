/*
 * Writes a small affix file and word list into a zip in a temporary application folder and
 * initializes DictionaryManager with that folder and a user folder. Spelling and suggestions are
 * then checked through the dictionary it returns for Locale.US. The second test adds a word,
 * checks that it is written to the personal dictionary file, and initializes again to show that
 * the word is read back.
 */
package nlk.spellChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Dictionaries found in the application folder, loaded and used as the spell checker uses them. */
public class DictionaryManagerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * R adds the prefix re; D adds d after e, ied after a consonant and y, and ed otherwise; S
     * adds ies after a consonant and y, and s otherwise. So walk/DSR gives walked and rewalked,
     * carry/DS gives carried, and house/S gives houses.
     */
    private static final String AFF = "SET UTF-8\nTRY esianrtolcdugmphbyfvkwz\n"
            + "PFX R Y 1\nPFX R 0 re .\n"
            + "SFX D Y 3\nSFX D 0 d e\nSFX D y ied [^aeiou]y\nSFX D 0 ed [^ey]\n"
            + "SFX S Y 2\nSFX S y ies [^aeiou]y\nSFX S 0 s [^y]\n";
    /**
     * The first line is the entry count, 5. map has no flags, so "mapped" is rejected; Paris is
     * stored capitalized, so "paris" fails while the lower-case entry map still accepts "Map".
     */
    private static final String DIC = "5\nwalk/DSR\ncarry/DS\nhouse/S\nmap\nParis\n";

    private File writeDictionary(File dir, String name) throws Exception {
        File zip = new File(dir, name);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip and both of its entries are named for en_US, and the dictionary is later
            // looked up by Locale.US.
            zos.putNextEntry(new ZipEntry("en_US.aff"));
            zos.write(AFF.getBytes(StandardCharsets.UTF_8));
            zos.putNextEntry(new ZipEntry("en_US.dic"));
            zos.write(DIC.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    @Test
    public void checksWordsAndTheirAffixedForms() throws Exception {
        File app = _tmp.newFolder("app");
        File user = _tmp.newFolder("user");
        writeDictionary(app, "en_US.zip");
        DictionaryManager.initialize(app.getPath(), user.getPath());

        OpenOfficeSpellDictionary dict = DictionaryManager.getDictionary(Locale.US);
        assertNotNull(dict);
        assertTrue(dict.isCorrect("walk"));
        assertTrue(dict.isCorrect("walked"));
        assertTrue(dict.isCorrect("rewalked"));
        assertTrue(dict.isCorrect("carried"));
        assertTrue(dict.isCorrect("houses"));
        assertTrue(dict.isCorrect("Map"));
        assertTrue(dict.isCorrect("Paris"));
        assertFalse(dict.isCorrect("paris"));
        assertFalse(dict.isCorrect("mapped"));
        assertFalse(dict.isCorrect("wlak"));

        // "wlak" is "walk" with two letters swapped and is expected to be the first suggestion.
        List suggestions = dict.getSuggestions("wlak");
        assertEquals("walk", suggestions.get(0));
        assertTrue(dict.getSuggestions("hosue").contains("house"));
    }

    @Test
    public void addedWordsGoToThePersonalDictionary() throws Exception {
        File app = _tmp.newFolder("app");
        File user = _tmp.newFolder("user");
        writeDictionary(app, "en_US.zip");
        DictionaryManager.initialize(app.getPath(), user.getPath());

        OpenOfficeSpellDictionary dict = DictionaryManager.getDefaultDictionary();
        dict.addWord("cmap");
        assertTrue(dict.isCorrect("cmap"));
        File personal = DictionaryManager.getPersonalDictonary();
        // The personal file must hold only the added word followed by one newline.
        assertEquals("cmap\n", new String(Files.readAllBytes(personal.toPath()), StandardCharsets.UTF_8));

        // a fresh start reads the personal words back
        DictionaryManager.initialize(app.getPath(), user.getPath());
        assertTrue(DictionaryManager.getDictionary(Locale.US).isCorrect("cmap"));
    }
}
