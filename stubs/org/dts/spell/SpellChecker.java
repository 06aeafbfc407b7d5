// Stand-in for the spell-checking library's checker (org.dts.spell.SpellChecker), written from its
// callers in this project: walks a WordFinder and reports each word the dictionary does not hold.
package org.dts.spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.dts.spell.event.SpellCheckEvent;
import org.dts.spell.event.SpellCheckListener;
import org.dts.spell.finder.Word;
import org.dts.spell.finder.WordFinder;

public class SpellChecker {

    private OpenOfficeSpellDictionary _dictionary;
    private boolean _caseSensitive = true;
    private boolean _ignoreUpperCaseWords = false;
    private boolean _skipNumbers = false;
    private final HashSet _ignored = new HashSet();
    private final Map _replacements = new HashMap();

    public SpellChecker(OpenOfficeSpellDictionary dictionary) {
        _dictionary = dictionary;
    }

    public void setDictionary(OpenOfficeSpellDictionary dictionary) {
        _dictionary = dictionary;
    }

    public OpenOfficeSpellDictionary getDictionary() {
        return _dictionary;
    }

    /** When false, a word also passes if the dictionary holds it in lower case. */
    public void setCaseSensitive(boolean caseSensitive) {
        _caseSensitive = caseSensitive;
    }

    /** When true, words written all in capitals ("NASA") are not checked. */
    public void setIgnoreUpperCaseWords(boolean ignore) {
        _ignoreUpperCaseWords = ignore;
    }

    /** When true, words holding a digit ("mp3", "2006") are not checked. */
    public void setSkipNumbers(boolean skip) {
        _skipNumbers = skip;
    }

    /** The word is accepted wherever it appears for the rest of this checker's life. */
    public void addIgnore(String word) {
        _ignored.add(word);
    }

    /** Later occurrences of word are replaced by newWord without asking. */
    public void addReplace(String word, String newWord) {
        _replacements.put(word, newWord);
    }

    /**
     * Checks every word finder gives, telling listener of each problem, until the words run out or
     * a listener cancels the event. beginChecking and endChecking bracket the run.
     */
    public void check(WordFinder finder, SpellCheckListener listener) {
        SpellCheckEvent evt = new SpellCheckEvent(this, finder);
        listener.beginChecking(evt);
        String previous = null;
        while (!evt.isCanceled() && finder.hasNext()) {
            Word word = finder.next();
            if (word == null)
                break;
            String text = word.getText();
            if (text == null || text.length() == 0 || skip(text))
                continue;
            String replacement = (String) _replacements.get(text);
            if (replacement != null) {
                finder.replace(replacement);
                previous = replacement;
                continue;
            }
            if (previous != null && previous.equalsIgnoreCase(text))
                listener.repeatWordError(evt);
            else if (!isCorrect(text)) {
                if (_dictionary.isCorrect(text.toLowerCase()) || _dictionary.isCorrect(capitalized(text)))
                    listener.badCaseError(evt);
                else
                    listener.spellingError(evt);
            }
            previous = text;
        }
        listener.endChecking(evt);
    }

    private boolean skip(String text) {
        if (_ignored.contains(text))
            return true;
        boolean hasDigit = false;
        boolean hasLower = false;
        boolean hasLetter = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            hasDigit |= Character.isDigit(c);
            hasLetter |= Character.isLetter(c);
            hasLower |= Character.isLowerCase(c);
        }
        if (_skipNumbers && hasDigit)
            return true;
        return _ignoreUpperCaseWords && hasLetter && !hasLower;
    }

    private boolean isCorrect(String text) {
        if (_dictionary.isCorrect(text))
            return true;
        return !_caseSensitive && _dictionary.isCorrect(text.toLowerCase());
    }

    private static String capitalized(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }
}
