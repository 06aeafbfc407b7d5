/*
 * Holds one word occurrence: its text, its key from the stem table, its tag bitmask, its document
 * position and its phrase number. It also serves as its own Enumeration over the tags in its mask,
 * keeping the cursor in the instance.
 */
package nlk.wsServer.common.parsers;

import java.io.Serializable;
import java.util.Enumeration;

public class SwingWordDescriptor implements Enumeration, Serializable {
    public SwingWordDescriptor(String word, String key, int mode, int pos, int phrase) {
        _mode = mode;
        _indexInDoc = pos;
        _wordText = word;
        _key = key;
        _phraseIndex = phrase;
    }

    public boolean isInTitle() {
        return containsMode(SwingPageDescriptor.IN_TITLE);
    }

    public boolean isInH1() {
        return containsMode(SwingPageDescriptor.IN_H1);
    }

    public boolean isInH2() {
        return containsMode(SwingPageDescriptor.IN_H2);
    }

    public boolean isInH3() {
        return containsMode(SwingPageDescriptor.IN_H3);
    }

    public int getIndex() {
        return _indexInDoc;
    }

    public int getMode() {
        return _mode;
    }

    public int getPhraseIndex() {
        return _phraseIndex;
    }

    public String getText() {
        return _wordText;
    }

    public String getKey() {
        return _key;
    }

    /**
     * Resets the cursor and returns this object, so starting a new enumeration restarts any
     * enumeration already in progress.
     */
    public Enumeration getModes() {
        _modeForEnumeration = _mode;
        return this;
    }

    /**
     * Yields the first tag in _TAG_VALUES order whose bit is still set, then clears that bit; for
     * example, mode 18 yields H1, then B.
     */
    public Object nextElement() {
        int result = SwingPageDescriptor.NORMAL;
        int aux;
        for (int i = 0; i < SwingPageDescriptor._TAG_VALUES.length; i++) {
            aux = SwingPageDescriptor._TAG_VALUES[i];
            if ((_modeForEnumeration & aux) == aux) {
                result = aux;
                _modeForEnumeration -= aux;
                break;
            }
        }
        return SwingPageDescriptor.getTagFromValue(result);
    }

    public boolean hasMoreElements() {
        return _modeForEnumeration != 0;
    }

    /**
     * True when every bit of the given mode is set here, so mode NORMAL (0) always matches.
     */
    public boolean containsMode(int mode) {
        return (mode & _mode) == mode;
    }

    protected int _indexInDoc = -1;
    protected int _phraseIndex = -1;
    protected int _mode;
    protected String _wordText;
    protected String _key;
    private int _modeForEnumeration;
}
