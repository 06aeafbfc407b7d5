package nlk.dtclient.gui.components;

import core.util.I18N;

/**
 * The discussion thread client's whole-number field; it is nlk.util.IntegerTextField, which
 * accepts only digits and reads them in the bundle's locale.
 */
public class IntegerTextField extends nlk.util.IntegerTextField {

    public IntegerTextField(int value, int columns) {
        super(value, columns);
    }

    /**
     * value is the starting number and columns the field's width. i18n gives the bundle whose
     * locale reads the digits.
     */
    public IntegerTextField(I18N i18n, int value, int columns) {
        super(i18n, value, columns);
    }
}
