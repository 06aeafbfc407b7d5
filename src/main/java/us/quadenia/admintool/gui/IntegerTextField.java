package us.quadenia.admintool.gui;

/**
 * Text field of the admin tool's dialogs that takes whole numbers only (a port number, for
 * one); see nlk.util.IntegerTextField.
 */
public class IntegerTextField extends nlk.util.IntegerTextField
{
    /**
     * @param value the number shown at first
     * @param columns the number of columns preferred for display
     */
    public IntegerTextField(int value, int columns)
    {
        // Everything is inherited; this class only makes the field available in the admin tool's
        // package.
        super(value, columns);
    }
}
