// Stand-in for the spell-checking library's OpenOffice dictionary
// (org.dts.spell.dictionary.OpenOfficeSpellDictionary), written from its callers in this project.
// It reads an OpenOffice-style dictionary zip: the .dic word list ("count" line, then "word/FLAGS"
// lines) and, beside it, the .aff file whose PFX/SFX rules derive the other forms of each word.
package org.dts.spell.dictionary;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OpenOfficeSpellDictionary {

    /** How many suggestions getSuggestions returns at most. */
    private static final int MAX_SUGGESTIONS = 10;

    /** Each word of the list mapped to its affix flags ("" when it has none). */
    private final Map _words = new HashMap();
    private final List _prefixes = new ArrayList();
    private final List _suffixes = new ArrayList();
    private final File _personalDict;
    private final boolean _skipAffixes;
    private String _flagType = "char";
    private String _tryChars = "";

    /**
     * @param zipStream the dictionary zip; it is read to its end and closed
     * @param personalDict a file of words added by the user, one a line, or null; addWord appends
     *                     to it
     * @param skipAffixes true checks the bare words of the list only, without the .aff rules
     */
    public OpenOfficeSpellDictionary(InputStream zipStream, File personalDict, boolean skipAffixes) throws IOException {
        _personalDict = personalDict;
        _skipAffixes = skipAffixes;
        byte[] dic = null;
        byte[] aff = null;
        ZipInputStream zis = new ZipInputStream(zipStream);
        try {
            for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
                String name = ze.getName().toLowerCase();
                if (name.endsWith(".dic") && dic == null)
                    dic = readAll(zis);
                else if (name.endsWith(".aff") && aff == null)
                    aff = readAll(zis);
            }
        } finally {
            zis.close();
        }
        if (dic == null)
            throw new IOException("The dictionary zip holds no .dic word list");
        Charset cs = StandardCharsets.ISO_8859_1;
        if (aff != null)
            cs = readAffixes(aff);
        readWordList(new String(dic, cs), true);
        if (_personalDict != null && _personalDict.isFile()) {
            FileInputStream fis = new FileInputStream(_personalDict);
            try {
                readWordList(new String(readAll(fis), StandardCharsets.UTF_8), false);
            } finally {
                fis.close();
            }
        }
        if (_tryChars.length() == 0)
            _tryChars = "abcdefghijklmnopqrstuvwxyz";
    }

    /**
     * True when the word is in the list, is derived from a listed word by its affix rules, or is
     * a listed word capitalized ("House" for "house", "HOUSE" for "house" or "House").
     */
    public boolean isCorrect(String word) {
        if (word == null || word.length() == 0)
            return false;
        if (known(word))
            return true;
        String lower = word.toLowerCase();
        if (lower.equals(word))
            return false;
        String capitalized = word.substring(0, 1) + word.substring(1).toLowerCase();
        if (word.equals(capitalized))
            return known(lower);
        if (word.toUpperCase().equals(word))
            return known(lower) || known(lower.substring(0, 1).toUpperCase() + lower.substring(1));
        return false;
    }

    /**
     * Correct words one edit away (a letter dropped, swapped with the next, changed or added), in
     * that order, at most ten.
     */
    public List getSuggestions(String word) {
        LinkedHashSet found = new LinkedHashSet();
        if (word == null || word.length() == 0)
            return new ArrayList(found);
        String chars = _tryChars;
        for (int i = 0; i < word.length() && found.size() < MAX_SUGGESTIONS; i++)
            offer(found, word.substring(0, i) + word.substring(i + 1));
        for (int i = 0; i + 1 < word.length() && found.size() < MAX_SUGGESTIONS; i++)
            offer(found, word.substring(0, i) + word.charAt(i + 1) + word.charAt(i) + word.substring(i + 2));
        for (int i = 0; i < word.length() && found.size() < MAX_SUGGESTIONS; i++)
            for (int c = 0; c < chars.length(); c++)
                if (chars.charAt(c) != word.charAt(i))
                    offer(found, word.substring(0, i) + chars.charAt(c) + word.substring(i + 1));
        for (int i = 0; i <= word.length() && found.size() < MAX_SUGGESTIONS; i++)
            for (int c = 0; c < chars.length(); c++)
                offer(found, word.substring(0, i) + chars.charAt(c) + word.substring(i));
        List result = new ArrayList(found);
        return result.size() > MAX_SUGGESTIONS ? result.subList(0, MAX_SUGGESTIONS) : result;
    }

    /** Adds the word to this dictionary and to the end of the personal dictionary file. */
    public void addWord(String word) throws IOException {
        if (word == null || word.length() == 0 || _words.containsKey(word))
            return;
        _words.put(word, "");
        if (_personalDict != null) {
            Writer w = new OutputStreamWriter(new FileOutputStream(_personalDict, true), StandardCharsets.UTF_8);
            try {
                w.write(word);
                w.write('\n');
            } finally {
                w.close();
            }
        }
    }

    //--- word list and affix rules ---

    private void offer(LinkedHashSet found, String candidate) {
        if (candidate.length() > 0 && isCorrect(candidate))
            found.add(candidate);
    }

    private boolean known(String word) {
        if (_words.containsKey(word))
            return true;
        if (_skipAffixes)
            return false;
        if (knownWithSuffix(word, null))
            return true;
        for (int i = 0; i < _prefixes.size(); i++) {
            Affix p = (Affix) _prefixes.get(i);
            if (!word.startsWith(p.add) || word.length() <= p.add.length())
                continue;
            String root = p.strip + word.substring(p.add.length());
            if (!p.condition.matcher(root).lookingAt())
                continue;
            if (hasFlag(root, p.flag))
                return true;
            if (p.cross && knownWithSuffix(root, p.flag))
                return true;
        }
        return false;
    }

    /**
     * Whether word is a listed root plus one of the suffix rules; with prefixFlag, the rule must
     * combine with prefixes and the root must carry prefixFlag too.
     */
    private boolean knownWithSuffix(String word, String prefixFlag) {
        for (int i = 0; i < _suffixes.size(); i++) {
            Affix s = (Affix) _suffixes.get(i);
            if (prefixFlag != null && !s.cross)
                continue;
            if (!word.endsWith(s.add) || word.length() <= s.add.length())
                continue;
            String root = word.substring(0, word.length() - s.add.length()) + s.strip;
            if (!s.condition.matcher(root).find())
                continue;
            if (hasFlag(root, s.flag) && (prefixFlag == null || hasFlag(root, prefixFlag)))
                return true;
        }
        return false;
    }

    private boolean hasFlag(String root, String flag) {
        String flags = (String) _words.get(root);
        return flags != null && splitFlags(flags).contains(flag);
    }

    private List splitFlags(String flags) {
        List list = new ArrayList();
        if (_flagType.equals("long")) {
            for (int i = 0; i + 1 < flags.length(); i += 2)
                list.add(flags.substring(i, i + 2));
        } else if (_flagType.equals("num")) {
            String[] parts = flags.split(",");
            for (int i = 0; i < parts.length; i++)
                if (parts[i].trim().length() > 0)
                    list.add(parts[i].trim());
        } else {
            for (int i = 0; i < flags.length(); i++)
                list.add(flags.substring(i, i + 1));
        }
        return list;
    }

    /** Reads the .aff file; returns the character set it names for both files. */
    private Charset readAffixes(byte[] aff) throws IOException {
        Charset cs = StandardCharsets.ISO_8859_1;
        String latin = new String(aff, StandardCharsets.ISO_8859_1);
        BufferedReader br = new BufferedReader(new StringReader(latin));
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && f[0].equals("SET")) {
                try {
                    cs = Charset.forName(f[1]);
                } catch (Exception xcp) {
                    System.out.println("OpenOfficeSpellDictionary: unknown character set " + f[1]);
                }
                break;
            }
        }
        Map cross = new HashMap();
        br = new BufferedReader(new StringReader(new String(aff, cs)));
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            String[] f = line.trim().split("\\s+");
            if (f.length >= 2 && f[0].equals("FLAG"))
                _flagType = f[1].equals("UTF-8") ? "char" : f[1];
            else if (f.length >= 2 && f[0].equals("TRY"))
                _tryChars = f[1];
            else if ((f[0].equals("PFX") || f[0].equals("SFX")) && f.length == 4)
                cross.put(f[0] + f[1], Boolean.valueOf(f[2].equals("Y")));
            else if ((f[0].equals("PFX") || f[0].equals("SFX")) && f.length >= 5) {
                boolean prefix = f[0].equals("PFX");
                String strip = f[2].equals("0") ? "" : f[2];
                String add = f[3];
                int slash = add.indexOf('/');
                if (slash >= 0)
                    add = add.substring(0, slash);
                if (add.equals("0"))
                    add = "";
                Boolean c = (Boolean) cross.get(f[0] + f[1]);
                Affix a = new Affix(f[1], strip, add, condition(f[4], prefix), c != null && c.booleanValue());
                if (prefix)
                    _prefixes.add(a);
                else
                    _suffixes.add(a);
            }
        }
        return cs;
    }

    /** The rule's condition ("." any, "[^aeiou]y", ...) as a pattern on the root's start or end. */
    private static Pattern condition(String cond, boolean prefix) {
        if (cond.equals("."))
            return Pattern.compile(prefix ? "" : "$");
        try {
            return Pattern.compile(prefix ? cond : "(?:" + cond + ")$");
        } catch (Exception xcp) {
            return Pattern.compile(prefix ? "" : "$");
        }
    }

    /** Reads "word/FLAGS" lines; the .dic file starts with the word count, which is skipped. */
    private void readWordList(String text, boolean hasCount) throws IOException {
        BufferedReader br = new BufferedReader(new StringReader(text));
        String line = br.readLine();
        if (line != null && line.startsWith("\uFEFF"))
            line = line.substring(1);
        if (hasCount && line != null && line.trim().matches("\\d+"))
            line = br.readLine();
        for (; line != null; line = br.readLine()) {
            String entry = line.trim();
            int end = entry.indexOf('\t');
            if (end >= 0)
                entry = entry.substring(0, end);
            end = entry.indexOf(' ');
            if (end >= 0)
                entry = entry.substring(0, end);
            if (entry.length() == 0 || entry.startsWith("#"))
                continue;
            int slash = entry.indexOf('/');
            String word = slash < 0 ? entry : entry.substring(0, slash);
            String flags = slash < 0 ? "" : entry.substring(slash + 1);
            String old = (String) _words.get(word);
            _words.put(word, old == null ? flags : old + flags);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = is.read(buf); n > 0; n = is.read(buf))
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** One PFX or SFX rule: strip from the root, add to it, where the condition holds. */
    private static class Affix {
        final String flag;
        final String strip;
        final String add;
        final Pattern condition;
        final boolean cross;

        Affix(String flag, String strip, String add, Pattern condition, boolean cross) {
            this.flag = flag;
            this.strip = strip;
            this.add = add;
            this.condition = condition;
            this.cross = cross;
        }
    }
}
