// Stand-in for the spell-checking library's event (org.dts.spell.event.SpellCheckEvent), written
// from its callers in this project.
package org.dts.spell.event;

import org.dts.spell.SpellChecker;
import org.dts.spell.finder.Word;
import org.dts.spell.finder.WordFinder;

public class SpellCheckEvent {

    private final SpellChecker _checker;
    private final WordFinder _finder;
    private volatile boolean _canceled = false;

    public SpellCheckEvent(SpellChecker checker, WordFinder finder) {
        _checker = checker;
        _finder = finder;
    }

    public SpellChecker getSpellChecker() {
        return _checker;
    }

    public WordFinder getWordFinder() {
        return _finder;
    }

    public Word getCurrentWord() {
        return _finder.current();
    }

    /** Stops the check run this event belongs to after the current word. */
    public void cancel() {
        _canceled = true;
    }

    public boolean isCanceled() {
        return _canceled;
    }
}
