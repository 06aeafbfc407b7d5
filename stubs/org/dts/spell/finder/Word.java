// Stand-in for the spell-checking library's word (org.dts.spell.finder.Word), written from its
// callers in this project: one word of the checked text and where it starts.
package org.dts.spell.finder;

public class Word {

    private final String _text;
    private final int _start;

    public Word(String text, int start) {
        _text = text;
        _start = start;
    }

    public String getText() {
        return _text;
    }

    public int getStart() {
        return _start;
    }

    public String toString() {
        return _text;
    }
}
