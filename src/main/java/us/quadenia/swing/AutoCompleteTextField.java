package us.quadenia.swing;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * A text field that completes what is typed with the first entry of its dictionary (in
 * case-insensitive order) beginning with the typed text, ignoring case; the text then reads as
 * the entry is spelled. The completed tail is selected, so
 * typing on replaces it and deleting removes it. An entry added several times stays until it has
 * been removed as many times.
 */
public class AutoCompleteTextField extends JTextField
{
    public AutoCompleteTextField()
    {
        super();
    }

    public AutoCompleteTextField(int columns)
    {
        super(columns);
    }

    public void addDictionaryEntry(String entry)
    {
        synchronized (_dictionary) {
            Integer count = _dictionary.get(entry);
            // The map ignores case, so "Foo" and "foo" share one count, and the spelling added
            // first is the one kept.
            _dictionary.put(entry, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        }
    }

    public void removeDictionaryEntry(String entry)
    {
        synchronized (_dictionary) {
            Integer count = _dictionary.get(entry);
            if (count == null) {
                return;
            }
            if (count.intValue() <= 1) {
                _dictionary.remove(entry);
            }
            else {
                _dictionary.put(entry, Integer.valueOf(count.intValue() - 1));
            }
        }
    }

    /** The first dictionary entry beginning with prefix, ignoring case, or null. */
    protected String findCompletion(String prefix)
    {
        // An empty prefix would match the first entry, so it completes to nothing.
        if (prefix.length() == 0) {
            return null;
        }
        synchronized (_dictionary) {
            // In case-insensitive order the first key not below the prefix is the only candidate.
            // If it does not begin with the prefix, no later key does, hence the break. For
            // example, with Alpha and beta, "B" finds beta.
            for (Map.Entry<String, Integer> e : _dictionary.tailMap(prefix).entrySet()) {
                String entry = e.getKey();
                if (entry.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return entry;
                }
                break;
            }
        }
        return null;
    }

    protected Document createDefaultModel()
    {
        return new AutoCompleteDocument();
    }

    private class AutoCompleteDocument extends PlainDocument
    {
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
        {
            super.insertString(offs, str, a);
            // _completing stops the insert below from completing itself again.
            if (_completing || str == null || str.length() == 0) {
                return;
            }
            // Only typing at the end of the text is completed.
            int end = offs + str.length();
            // An insertion in the middle leaves the text as typed.
            if (end != getLength()) {
                return;
            }
            final String typed = getText(0, getLength());
            final String completion = findCompletion(typed);
            // A completion no longer than the typed text is an exact match, so there is nothing to
            // add.
            if (completion == null || completion.length() <= typed.length()) {
                return;
            }
            // The text becomes the entry as spelled in the dictionary.
            _completing = true;
            try {
                // The whole text is replaced so that it reads as the entry is spelled.
                super.remove(0, getLength());
                super.insertString(0, completion, a);
            }
            finally {
                _completing = false;
            }
            final int typedEnd = typed.length();
            final int completedEnd = getLength();
            // The caret is moved after the text component has handled the insertion.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // The caret is skipped if the document was replaced or its length changed
                    // before this ran.
                    if (getDocument() == AutoCompleteDocument.this && getDocumentLength() == completedEnd) {
                        // The caret is placed at the end and then moved back, which selects the
                        // added tail. For example, "be" completed to "beta" selects "ta" (offsets
                        // 2 to 4).
                        setCaretPosition(completedEnd);
                        moveCaretPosition(typedEnd);
                    }
                }
            });
        }

        private int getDocumentLength()
        {
            return getLength();
        }

        private boolean _completing = false;
    }

    /** Entries in case-insensitive order, each with the number of times it was added. */
    private final TreeMap<String, Integer> _dictionary = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
}
