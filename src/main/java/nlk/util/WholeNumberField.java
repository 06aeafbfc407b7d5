package nlk.util;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that accepts only the digits of a whole number (see IntegerTextField), optionally
 * kept within a range set with setRange.
 */
public class WholeNumberField
    extends IntegerTextField
{
    /**
     * @param value the initial value
     * @param columns the number of columns preferred for display
     */
    public WholeNumberField(int value, int columns)
    {
        super(value, columns);
    }

    /**
     * Keeps the value within min..max: edits that would make it larger than max are refused, and
     * getValue/setValue bring a smaller value up to min (the field may be empty or hold fewer
     * digits while the user types).
     */
    public void setRange(int min, int max)
    {
        if ( min > max ) {
            throw new IllegalArgumentException("min " + min + " > max " + max);
        }

        _min = min;
        _max = max;
        _hasRange = true;

        ((AbstractDocument) getDocument()).setDocumentFilter(new RangeFilter());

        // super.getValue reads the unclamped value, so an out-of-range value is seen and
        // rewritten.
        int value = super.getValue();

        // Empty text is rewritten too, so the field shows a number within the range.
        if ( value < _min || value > _max || getText().length() == 0 ) {
            setValue(value);
        }
    }

    @Override
    public int getValue()
    {
        return clamp(super.getValue());
    }

    @Override
    public void setValue(int value)
    {
        super.setValue(clamp(value));
    }

    private int clamp(int value)
    {
        if ( ! _hasRange ) {
            return value;
        }
        // Without a range the value passes unchanged. With one, a value below min comes back as
        // min.
        return Math.max(_min, Math.min(_max, value));
    }

    /**
     * Drops anything but digits from an edit, and refuses one whose resulting text is a number larger than the range's maximum.
     */
    private class RangeFilter
        extends DocumentFilter
    {
        @Override
        public void insertString(FilterBypass fb, int offset, String str, AttributeSet attr)
            throws BadLocationException
        {
            // An insert is a replace of zero characters, so both edits take one path.
            replace(fb, offset, 0, str, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet attrs)
            throws BadLocationException
        {
            // With a filter set, the document's own digit check is bypassed, so it is done here.
            str = (str == null) ? "" : str.replaceAll("[^0-9]", "");

            String text = fb.getDocument().getText(0, fb.getDocument().getLength());
            // The text as it would read after the edit; only that can be compared with max.
            String newText = text.substring(0, offset) + (str == null ? "" : str) + text.substring(offset + length);

            // A refused edit leaves the text as it was.
            if ( isTooLarge(newText) ) {
                return;
            }
            fb.replace(offset, length, str, attrs);
        }

        private boolean isTooLarge(String text)
        {
            String digits = text.replaceAll("[^0-9]", "");

            // Empty text is allowed while typing; min is applied only by getValue and setValue.
            if ( digits.length() == 0 ) {
                return false;
            }
            try
            {
                // Parsed as a long, so a value above an int's range still compares without
                // overflow. Digits too many even for a long throw and count as too large.
                return Long.parseLong(digits) > _max;
            }
            catch ( NumberFormatException xcp )
            {
                return true;
            }
        }
    }

    private boolean _hasRange = false;
    private int _min;
    private int _max;
}
