// Stand-in for the spell-checking library's word source (org.dts.spell.finder.WordFinder), written
// from its callers in this project: SpellChecker.check walks the words of a text through it.
package org.dts.spell.finder;

public interface WordFinder {

    boolean hasNext();

    Word next();

    Word current();

    /** Replaces the current word in the text. */
    void replace(String newWord);
}
