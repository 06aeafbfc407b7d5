package nlk.util;

import core.util.I18N;

import java.awt.Toolkit;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Text field for exclusively inputting whole numbers.  It uses
 * a PlainDocument to make it so non-digit characters are not allowed
 * to be entered.
 */
public class IntegerTextField extends JTextField
{
    private Toolkit _toolkit = Toolkit.getDefaultToolkit();
    private NumberFormat _integerFormatter;

    /**
     * @param value The default value
     * @param columns the number of columns preferred for display
     */
    public IntegerTextField(int value, int columns)
    {
        super(columns);

        _integerFormatter = NumberFormat.getNumberInstance();
        // Parsing stops at a decimal separator, so "12.7" reads as 12.
        _integerFormatter.setParseIntegerOnly(true);

        setValue(value); 
    }


    /**
     * @param columns the number of columns preferred for display     
     * @param value The default value
     *
     * @param i18n the I18N whose default locale is used to parse the digits
     */
    public IntegerTextField(I18N i18n, int value, int columns)
    {
    	super(columns);

        _integerFormatter = NumberFormat.getNumberInstance(i18n.getDefaultLocale());
        _integerFormatter.setParseIntegerOnly(true);

        setValue(value);
    }


    public int getValue() {
        int retVal = 0;
        try {
            retVal = _integerFormatter.parse(getText()).intValue();
        } catch (ParseException e) {
            // unparseable text, such as an empty field, yields 0
        }
        return retVal;
    }
  
    public void setValue(int value) {
        setText(String.valueOf(value));
    }
  
    protected Document createDefaultModel() {
        return new WholeNumberDocument();
    }

    protected class WholeNumberDocument extends PlainDocument
    {
        /**
         * Non-digits are dropped. A digit is kept only if the whole resulting text survives a
         * parse and Integer.toString unchanged.
         */
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
             // Decide whether we should do the insertion
            char[] source = str.toCharArray();
            char[] result = new char[source.length];

            int j= 0;
            boolean stop= false;
            for (int i= 0; (!stop) && (i < result.length); i++) {
                if (Character.isDigit(source[i])) {
                    result[j++] = source[i];

                    try {
                        String valueStr = IntegerTextField.this.getText().substring(0, offs) + new String(result, 0, j) + IntegerTextField.this.getText(offs, getLength() - offs);
                        String valueStr2 = Integer.toString(_integerFormatter.parse(valueStr).intValue());

                        // A mismatch rejects this digit and every later one. Inserting "0" before
                        // "5" gives "05", which reads back as "5", so it is refused. Text past the
                        // int range also fails the comparison.
                        if (!valueStr.equals(valueStr2)) {
                            j--;
                            stop= true;
                        }
                    } catch (Exception xcp) {
                    	xcp.printStackTrace();
                    	// A parse failure drops only this digit, and the scan continues.
                    	j--;
                    }
                }
            }
            
           super.insertString(offs, new String(result, 0, j), a);
        }
    }
}
