/*
 * Receives callbacks from Swing's HTML parser and feeds words into its own SwingPageDescriptor.
 * Start and end tags adjust a running bitmask of the enclosing formatting tags and track the
 * outermost tag still open. Text callbacks are cleaned, lower-cased and split into phrases and
 * words, and each non-stop word goes to addWord with the current mask, position and phrase number.
 * The counters only grow, so one instance serves one document.
 */
package nlk.wsServer.common.parsers;

import java.util.StringTokenizer;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import nlk.stopwords.StopWords;
import nlk.wsServer.common.DictioUtil;

class SwingPageParser extends HTMLEditorKit.ParserCallback {
    public static final String INVALID_CHARS = "#*+-/=@%&?!|\\,;:'\"()[]{}<>" + "\n\r";
    public static final String PHRASE_SEPARATORS = ".";

    public SwingPageParser(DictioUtil du) {
        _dictioUtil = du;
        _pDescriptor = new SwingPageDescriptor(this, du);
    }

    /**
     * Adds the tag's bit to the mask. A formatting tag becomes _lastTagCode only when no tracked
     * tag is open, so inside <h1><b> the tracked tag stays H1.
     */
    public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos) {
        if (_debug)
            System.out.println("open tag : >> [" + pos + "]" + tag);
        int tagValue = SwingPageDescriptor.getTagValue(tag);
        _currentWordFlag += tagValue;
        if (_lastTagClosed) {
            if (tagValue != 0) {
                _lastTagCode = tagValue;
                _lastTagClosed = false;
            }
        }

    }

    /**
     * Subtracting on close keeps the mask equal to the sum of the open tags. The tracked tag is
     * released, and _lastTagCode returns to NORMAL, only when a tag with the same value closes.
     */
    public void handleEndTag(HTML.Tag tag, int pos) {
        int tagValue = SwingPageDescriptor.getTagValue(tag);
        _currentWordFlag -= tagValue;
        if (!_lastTagClosed) {
            _lastTagClosed = tagValue == _lastTagCode;
            if (_lastTagClosed)
                _lastTagCode = SwingPageDescriptor.NORMAL;
        }
    }

    /**
     * Overwrites the caller's array in place, turning every character that is not a letter or
     * digit into a space.
     */
    public void handleText(char[] data, int pos) {
        for (int i = 0; i < data.length; i++) {
            char c = data[i];
            String cInS = String.valueOf(c);

            if (!Character.isLetterOrDigit(c) || INVALID_CHARS.indexOf(cInS) >= 0)
                data[i] = ' ';
        }

        String text = new String(data).toLowerCase();
        StringTokenizer st = new StringTokenizer(text, PHRASE_SEPARATORS);

        while (st.hasMoreTokens()) {
            String phrase = st.nextToken();
            validateAndAddPhrase(phrase);
        }
    }

    /**
     * Stop words still advance the position counter, so positions keep their place in the text.
     * Each call, even for a phrase that holds only spaces, takes a new phrase number.
     */
    protected void validateAndAddPhrase(String phrase) {
        StringTokenizer st = new StringTokenizer(phrase, " ");

        while (st.hasMoreTokens()) {
            String word = st.nextToken();

            if (!StopWords.isStopWord(word)) {
                _pDescriptor.addWord(word, _currentWordFlag, _currentWordPosition, _currentPhraseIndex, _currentParagraphIndex);
            }
            _currentWordPosition++;
        }
        _currentPhraseIndex++;
    }

    public SwingPageDescriptor getPageDescriptor() {
        return _pDescriptor;
    }

    public DictioUtil getDictioUtil() {
        return _dictioUtil;
    }

    protected SwingPageDescriptor _pDescriptor = null;
    protected DictioUtil _dictioUtil = null;
    protected int _lastTagCode = SwingPageDescriptor.NORMAL;
    private int _currentWordFlag = SwingPageDescriptor.NORMAL;
    private int _currentWordPosition = 0;
    private int _currentPhraseIndex = 0;
    private int _currentParagraphIndex = 0;
    private boolean _lastTagClosed = true;
    private boolean _debug = false;
}
