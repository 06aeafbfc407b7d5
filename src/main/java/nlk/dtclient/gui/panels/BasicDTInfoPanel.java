/*
 * Lays out a grid with one row per expiration field (label, whole-number field, "days"), then the
 * registration check box and a small note below, both spanning the width. Getters and setters read
 * and write the two fields and the box directly, the setters clamp negative day counts to 0, and
 * setEnabled passes the state on to all three inputs.
 */
package nlk.dtclient.gui.panels;

import core.util.I18N;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import nlk.dtclient.gui.components.IntegerTextField;

/**
 * The properties every discussion thread has: after how many days the thread expires, after how
 * many days its messages expire (0 means never, for both), and whether users must register before
 * they post.
 */
public class BasicDTInfoPanel extends JPanel {

    /**
     * Created by the first panel and then shared by every later one.
     */
    protected static I18N _I18N;

    protected IntegerTextField _dtExpiration;

    protected IntegerTextField _msgExpiration;

    protected JCheckBox _askForRegistration;

    public BasicDTInfoPanel(Font font) {
        super();
        if (_I18N == null)
            _I18N = new I18N("nlk.dtclient.encodings.BasicDTInfoPanel");

        setLayout(new GridBagLayout());
        // Two points smaller than the given font but at least 8, e.g. 12 gives 10 and 9 gives 8.
        Font small = new Font(font.getName(), font.getStyle(), Math.max(font.getSize() - 2, 8));

        // Both fields start at 0 with room for four characters.
        _dtExpiration = new IntegerTextField(_I18N, 0, 4);
        _msgExpiration = new IntegerTextField(_I18N, 0, 4);
        _askForRegistration = new JCheckBox(_I18N.getString("askForRegistration"));
        _askForRegistration.setFont(font);

        addRow(0, _I18N.getString("dtExpiration"), _dtExpiration, font, small);
        addRow(1, _I18N.getString("msgExpiration"), _msgExpiration, font, small);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 0, 0, 0);
        // Spanning all columns with weightx 1, the box takes the spare width and stays at the
        // left.
        gbc.weightx = 1;
        add(_askForRegistration, gbc);

        JLabel note = new JLabel(_I18N.getString("neverExpires"));
        note.setFont(small);
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(4, 0, 0, 0);
        add(note, gbc);
    }

    /**
     * Places label, field and "days" in columns 0 to 2 of the row; each row after the first gets a
     * 4-pixel gap above it.
     */
    private void addRow(int row, String text, IntegerTextField field, Font font, Font small) {
        JLabel label = new JLabel(text);
        label.setFont(font);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(row == 0 ? 0 : 4, 0, 0, 6);
        add(label, gbc);

        field.setFont(font);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(row == 0 ? 0 : 4, 0, 0, 6);
        add(field, gbc);

        JLabel days = new JLabel(_I18N.getString("days"));
        days.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = row;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(row == 0 ? 0 : 4, 0, 0, 0);
        // The last cell takes the extra width, which keeps the first two columns at their natural
        // size on the left.
        gbc.weightx = 1;
        add(days, gbc);
    }

    /** Called when the registration box is ticked or cleared. */
    public void addAskForRegistrationListener(ActionListener l) {
        _askForRegistration.addActionListener(l);
    }

    /** Days until the thread expires; 0 for never. */
    public int getDTExpirationTime() {
        return _dtExpiration.getValue();
    }

    public void setDTExpirationTime(int days) {
        // Negative values are stored as 0, so -3 reads back as 0, which means never.
        _dtExpiration.setValue(Math.max(days, 0));
    }

    /** Days a message is kept; 0 for ever. */
    public int getMessageExpirationTime() {
        return _msgExpiration.getValue();
    }

    public void setMessageExpirationTime(int days) {
        _msgExpiration.setValue(Math.max(days, 0));
    }

    /** Whether users must register before they post. */
    public boolean askForRegistration() {
        return _askForRegistration.isSelected();
    }

    public void setAskForRegistration(boolean ask) {
        _askForRegistration.setSelected(ask);
    }

    public void setEnabled(boolean enabled) {
        // JPanel.setEnabled does not reach child components, so each input is switched separately.
        super.setEnabled(enabled);
        _dtExpiration.setEnabled(enabled);
        _msgExpiration.setEnabled(enabled);
        _askForRegistration.setEnabled(enabled);
    }
}
