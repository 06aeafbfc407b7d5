/*
 * Collects the words of one parsed page and indexes them three ways: by word in a stem-aware table
 * of occurrence lists, by document position, and by phrase number. SwingPageParser calls addWord
 * for each non-stop word, passing a bitmask of the enclosing formatting tags. The same call
 * appends the word's text to a per-tag list of text runs, chosen from the parser's outermost open
 * tag, so title, heading and bold text can be read back as strings. Static helpers convert between
 * tags and bit values, and trimVectors belongs after parsing ends.
 */
package nlk.wsServer.common.parsers;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.html.HTML;

import nlk.wsServer.common.DictioUtil;
import nlk.wsServer.common.NLKVector;
import nlk.wsServer.common.StemHashtable;

public class SwingPageDescriptor implements Serializable {
    /**
     * The tag flags are distinct powers of two so the parser can sum them into a bitmask; for
     * example, text inside <h1><b> carries 2 + 16 = 18.
     */
    protected static final transient int NORMAL = 0;
    protected static final transient int IN_TITLE = 1;
    protected static final transient int IN_H1 = 2;
    protected static final transient int IN_H2 = 4;
    protected static final transient int IN_H3 = 8;
    protected static final transient int IN_BOLD = 16;
    protected static final transient int IN_ITAL = 32;
    protected static final transient int IN_UNDER = 64;

    protected SwingPageDescriptor(SwingPageParser parser, DictioUtil du) {
        _ownerParser = parser;
        _wordsHT = new StemHashtable(du);
        _wordIndex = new NLKVector(500, 250);
        _phraseIndex = new NLKVector(100, 30);
        initVectors();
    }

    /**
     * Pre-creates a run list for each tag in _TAG_VALUES, so getList_Title, getList_H1,
     * getList_H2, getList_H3 and getList_Bold return an array even when the page lacks that tag.
     * Other tags, including BODY for untagged text and I, get their lists lazily in
     * addWordInVectors.
     */
    private void initVectors() {
        String tagStr;
        int tagValue;
        _pVectorsHT = new Hashtable(_TAG_VALUES.length);
        for (int i = 0; i < _TAG_VALUES.length; i++) {
            tagValue = _TAG_VALUES[i];
            tagStr = getTagFromValue(tagValue).toString();
            _pVectorsHT.put(tagStr, new Vector(2));
        }
    }

    /**
     * The parag argument is accepted but not stored. The descriptor goes into the word table
     * (lists keyed by the raw word), the per-tag runs and both indexes. _numWords counts every
     * occurrence, while countUniqueWords counts table keys.
     */
    public void addWord(String word, int mode, int pos, int phrase, int parag) {
        String key = (String) _wordsHT.convertKey(word);
        //  Store the new word
        if (_debug)
            System.out.println("HTMLPD >> addWord [" + pos + ":" + mode + "] '" + word + "'{" + key + "}");

        SwingWordDescriptor wd = new SwingWordDescriptor(word, key, mode, pos, phrase);

        Vector vector = (Vector) _wordsHT.get(word);
        if (vector == null) {
            vector = new Vector(5);
            _wordsHT.put(word, vector);
        }
        vector.add(wd);
        addWordInVectors(wd);
        addWordToIndex(wd);
        _numWords++;
    }

    /**
     * Reads _lastTagCode from the owner parser, so it only works during parsing. The word joins
     * the last string in its tag's list when its mode equals the previous word's mode, or when it
     * contains the outermost open tag's bit; otherwise it starts a new string. For example,
     * "<h1>big news</h1>" gives the H1 list the single entry "big news". With no tag open the code
     * is NORMAL, containsMode(0) holds for every word, and untagged text keeps extending the last
     * BODY string.
     */
    public void addWordInVectors(SwingWordDescriptor wd) {
        HTML.Tag tag = getTagFromValue(_ownerParser._lastTagCode);

        Vector vector = (Vector) _pVectorsHT.get(tag.toString());
        String text = wd.getText();

        if (vector == null) {
            vector = new Vector();
            _pVectorsHT.put(tag.toString(), vector);
        }

        if (vector.isEmpty()) {
            vector.add(text);
        } else {
            if (_lastWordMode == wd.getMode()) {
                text = (String) vector.lastElement() + " " + text;
                vector.setElementAt(text, vector.size() - 1);
            } else if (wd.containsMode(_ownerParser._lastTagCode)) {
                text = (String) vector.lastElement() + " " + text;
                vector.setElementAt(text, vector.size() - 1);
            } else vector.add(text);
        }
        // _lastWordMode is shared across all tag lists, so the comparison above is always against
        // the previous word, whichever list it went to.
        _lastWordMode = wd.getMode();
    }

    public int countUniqueWords() {
        return _wordsHT.size();
    }

    /**
     * Returns the total number of words added to the page
     */
    public int countWords() {
        return _numWords;
    }

    /**
     * Stores the word at its document position, and also in the word list of its phrase, which is
     * created when the phrase gets its first word.
     */
    private void addWordToIndex(SwingWordDescriptor wd) {
        int index = wd.getIndex();
        _wordIndex.ensureCapacity(index + 1);
        _wordIndex.add(index, wd);
        index = wd.getPhraseIndex();
        _phraseIndex.ensureCapacity(index + 1);
        Vector v = (Vector) _phraseIndex.elementAt(index);
        if (v == null)
            v = new Vector(8, 4);
        v.add(wd);
        _phraseIndex.add(index, v);
    }

    public SwingWordDescriptor getWordDescriptorAt(int idx) {
        return (SwingWordDescriptor) _wordIndex.elementAt(idx);
    }

    public String getWordAt(int idx) {
        SwingWordDescriptor wd = getWordDescriptorAt(idx);
        if (wd != null) return wd.getKey();
        else return null;
    }

    /**
     * Works on a copy of the phrase's word list, so removing the word here leaves the index
     * untouched. With include set to false, only this descriptor instance is dropped.
     */
    public Vector getNeighborsInPhrase(SwingWordDescriptor word, boolean include) {
        Vector v = new Vector(getWordsForPhrase(word.getPhraseIndex()));
        if (!include)
            v.remove(word);
        return v;
    }

    public Vector getNeighborsInPhrase(SwingWordDescriptor word) {
        return getNeighborsInPhrase(word, false);
    }

    public Vector getWordsForPhrase(int index) {
        return (Vector) _phraseIndex.elementAt(index);
    }

    /**
     * Rebuilds the text from the position index in document order, skipping empty slots and adding
     * a space after each word. The result therefore has a trailing space and contains no stop
     * words.
     */
    public String getRawText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _wordIndex.size(); i++) {
            SwingWordDescriptor swd = (SwingWordDescriptor) _wordIndex.elementAt(i);
            if (swd != null) {
                sb.append(swd.getText());
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    public String[] getList_Title() {
        return getVectorElements(HTML.Tag.TITLE);
    }

    public String[] getList_H1() {
        return getVectorElements(HTML.Tag.H1);
    }

    public String[] getList_H2() {
        return getVectorElements(HTML.Tag.H2);
    }

    public String[] getList_H3() {
        return getVectorElements(HTML.Tag.H3);
    }

    public String[] getList_Bold() {
        return getVectorElements(HTML.Tag.B);
    }

    public StemHashtable getWordsHT() {
        return _wordsHT;
    }

    public Vector getVectorForWord(String word) {
        return (Vector) _wordsHT.get(word);
    }

    public boolean containsWord(String word) {
        return _wordsHT.containsKey(word);
    }

    /**
     * Releases spare capacity in both indexes and in each phrase list; any later add would grow
     * them again.
     */
    protected void trimVectors() {
        Vector v;
        _wordIndex.trimToSize();
        _phraseIndex.trimToSize();

        for (int i = 0; i < _phraseIndex.size(); i++) {
            v = (Vector) _phraseIndex.elementAt(i);
            if (v != null)
                v.trimToSize();
        }
    }

    public void printWordInfo(String word) {
        Vector v = (Vector) _wordsHT.get(word);
        if (v == null) return;
        SwingWordDescriptor wd = null;
        for (int i = 0; i < v.size(); i++) {
            wd = (SwingWordDescriptor) v.elementAt(i);
            System.out.println("[" + wd.getText() + "] >> occurs [" + v.size() + "] times -- pos: [" + wd.getIndex() + "] mode = {" + wd.getMode() + "}");
        }
    }

    /**
     * Debug dump of every phrase slot, with empty slots also counted as phrases. The average uses
     * integer division, so 7 words over 3 phrases prints 2.
     */
    public void printTable() {
        int totalPhrases = 0, totalWords = 0;
        for (int i = 0; i < _phraseIndex.size(); i++) {
            Vector v = (Vector) _phraseIndex.elementAt(i);
            String t = (v != null) ? "" + v.size() : "<null>";
            System.out.println("Phrase # [" + i + "] contains [" + t + "] words");
            System.out.print(">>>>\t");
            totalPhrases++;
            if (v != null) {
                for (int j = 0; j < v.size(); j++) {
                    SwingWordDescriptor wd = (SwingWordDescriptor) v.elementAt(j);
                    totalWords++;
                    System.out.print(wd.getText() + ", ");
                }
            }
        }
        int average = totalPhrases > 0 ? totalWords / totalPhrases : 0;
        System.out.println("\n*******\nTotal Phrases: [" + totalPhrases + "]" + "  " + "Total Words: [" + totalWords + "]  Average Words/Phrase: [" + average + "]\n*******");
    }

    /**
     * Returns a copy of the tag's run strings as an array, or null when no list exists for that
     * tag.
     */
    protected String[] getVectorElements(HTML.Tag tag) {
        Vector vector = (Vector) _pVectorsHT.get(tag.toString());
        String[] result = null;
        if (vector != null) {
            result = new String[vector.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    /**
     * STRONG shares B's bit. Any tag not listed here, such as P, maps to NORMAL and so leaves the
     * parser's bitmask unchanged.
     */
    public static int getTagValue(HTML.Tag tag) {
        if (tag.equals(HTML.Tag.TITLE)) return IN_TITLE;
        if (tag.equals(HTML.Tag.H1)) return IN_H1;
        if (tag.equals(HTML.Tag.H2)) return IN_H2;
        if (tag.equals(HTML.Tag.H3)) return IN_H3;
        if (tag.equals(HTML.Tag.U)) return IN_UNDER;
        if (tag.equals(HTML.Tag.I)) return IN_ITAL;
        if (tag.equals(HTML.Tag.B) || tag.equals(HTML.Tag.STRONG)) return IN_BOLD;
        return NORMAL;
    }

    /**
     * Reverses getTagValue for single bits only. A combined mask such as 18, or NORMAL, falls
     * through to BODY, which is where runs of untagged text are filed.
     */
    public static HTML.Tag getTagFromValue(int value) {
        switch (value) {
            case IN_TITLE:
                return HTML.Tag.TITLE;
            case IN_H1:
                return HTML.Tag.H1;
            case IN_H2:
                return HTML.Tag.H2;
            case IN_H3:
                return HTML.Tag.H3;
            case IN_BOLD:
                return HTML.Tag.B;
            case IN_ITAL:
                return HTML.Tag.I;
            case IN_UNDER:
                return HTML.Tag.U;
        }
        return HTML.Tag.BODY;
    }

    /**
     * Linear scan over PARAGRAPH_SEPARATOR_TAGS, returning true for P and BR.
     */
    public static boolean isParagraphSeparator(HTML.Tag tag) {
        boolean match = false;
        for (int i = 0; i < PARAGRAPH_SEPARATOR_TAGS.length && !match; i++)
            match = PARAGRAPH_SEPARATOR_TAGS[i].equals(tag);
        return match;
    }

    /**
     * These tags get pre-created run lists. Their order also decides the order in which
     * SwingWordDescriptor enumerates the tags in a mode.
     */
    protected static final transient int[] _TAG_VALUES = {IN_TITLE, IN_H1, IN_H2, IN_H3, IN_BOLD, IN_UNDER};
    protected static final transient HTML.Tag[] PARAGRAPH_SEPARATOR_TAGS = {HTML.Tag.P, HTML.Tag.BR};
    /**
     * Maps each word to a Vector of its SwingWordDescriptors.
     */
    public StemHashtable _wordsHT = null;
    /**
     * Maps a tag's string name to a Vector of its text runs.
     */
    public Hashtable _pVectorsHT = null;
    private NLKVector _wordIndex = null;
    private NLKVector _phraseIndex = null;
    protected int _numWords = 0;
    /**
     * This field is transient, so a deserialized descriptor has a null owner parser and cannot
     * take new words through addWord.
     */
    protected transient SwingPageParser _ownerParser = null;
    private int _lastWordMode = NORMAL;
    private boolean _debug = false;
}
