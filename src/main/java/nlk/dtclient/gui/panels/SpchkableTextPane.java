package nlk.dtclient.gui.panels;

import java.util.Locale;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.Document;

import nlk.spchker.Spchkable;
import nlk.spellChecker.SpellCheckable;

import org.dts.spell.finder.Word;

/**
 * A modified version of <code>JTextPane</code> that is <code>Spchkable</code> and
 * <code>SpellCheckable</code>.
 */
public class SpchkableTextPane extends JTextPane
    implements Spchkable, SpellCheckable {
    private static final boolean DEBUG = false;
    private int _docLength;
    private int _currWordStartIndex;
    private int _currWordEndIndex;
    private String _currWord;
    private Document _document;
    // Spchkable methods

    /**
     * Returns the number of strings to be spell checked.
     *
     * @return The number of strings.
     */
    public int getNumStrings() {
        return 1;
    }

    /**
     * Gets a string from the <code>JTextPane</code>.
     *
     * @param ns the number of the string to get, starting from zero to
     * <code>getNumStrings</code>.
     */
    public String getString(int ns) {
        if (ns == 0) {
            return this.getText();
        } else {
            return "";
        }
    }

    /**
     * Called for every word found misspelt in a string.
     *
     * @param ns the number of the string to be spell checked.
     * @param vtokens possible corrections or substitutions.
     * @param ntoken the number of the current token
     * (word) being checked.
     * @param action the action requested by the user regarding this
     * misspelt word.
     * @param newWord the replacement word.
     */
    public void checked(int ns, Vector vtokens, int ntoken, char action,
                        String newWord) {
        // Nothing to do
    }

    public void setString(int ns, String newText) {
        if (ns == 0) {
            this.setText(newText);
        }
    }

    /*
     * SpellCheckable
     */
    public Locale getLocale() {
        return null;
    }

    /**
     * <code>SpellCheckable</code> method
     */
    public void startChecking() {
        _document          = getDocument();
        _currWordStartIndex = 0;
        _currWordEndIndex   = 0;
        _docLength         = _document.getLength();
    }

    /**
     * <code>SpellCheckable</code> method
     */
    public void endChecking() {
    }

    /**
     * <code>SpellCheckable</code> method
     */
    public boolean hasNext() {
        if (_docLength == 0) {
            return false;
        }

        StringBuffer sb     = new StringBuffer();
        int          a      = _currWordEndIndex;
        String       strAux = null;

        try {
            for (; a < _docLength; a++) {
                strAux = _document.getText(a, 1);

                // StartOfWord
                if ("\t\n\r!\"#$%&()*+,-./:;<=>?@[\\]^_`{|}~ \u000b".indexOf(strAux)
                    < 0) { // if not a delimiter, it starts a word.
                    sb.append(strAux);

                    break;
                }
            }

            int i = a + 1;

            for (; i < _docLength; i++) {
                strAux = _document.getText(i, 1);

                // EndOfWord
                if ("\t\n\r!\"#$%&()*+,-./:;<=>?@[\\]^_`{|}~ \u000b".indexOf(strAux)
                    < 0) { // if not a delimiter, it's part of the word.
                    sb.append(strAux);
                } else {
                    break;
                }
            }

            _currWord           = sb.toString();
            _currWordStartIndex = a;
            _currWordEndIndex   = i;

            return !"".equals(_currWord);
        } catch (Exception x) {
            x.printStackTrace();

            return false;
        }
    }

    /**
     * <code>SpellCheckable</code> method
     */
    public Word next() {
        return new Word(_currWord, 0);
    }

    /**
     * <code>SpellCheckable</code> method
     */
    public void replace(String newStr) {
        try {
            _document.remove(_currWordStartIndex,
                             _currWordEndIndex - _currWordStartIndex);
            _document.insertString(_currWordStartIndex, newStr, null);
            // Keep the scan position and length in step with the edited text
            _currWordEndIndex = _currWordStartIndex
                                + (newStr == null ? 0 : newStr.length());
            _docLength = _document.getLength();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Word current() {
        return new Word(_currWord, 0);
    }

    public void ignore() {
    }

    public void ignoreAll() {
    }

    /*
     * Highlights current word
     */
    public void highlightCurrent() {
        this.setCaretPosition(_currWordStartIndex);
        this.moveCaretPosition(_currWordEndIndex);
        requestFocus();
    }

    /*
     * Grammar checking method
     */
    public String getCurrentWord() {
        return _currWord;
    }

    public String getCurrentWordContext() {
        return _currWord;
    }

    /*
     * End of Grammar checking method
     */

    /**
     * Debug logging hook; does nothing.
     *
     * @param msg the message to print.
     */
    private void log(String msg) {
    }
}
