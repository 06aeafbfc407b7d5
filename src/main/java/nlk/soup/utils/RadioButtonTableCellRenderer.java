package nlk.soup.utils;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Boolean table cell as a centred radio button, selected when the value is true. Any other
 * value shows an unselected button.
 */
public class RadioButtonTableCellRenderer extends JRadioButton implements TableCellRenderer {

    public RadioButtonTableCellRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
        // With no border painted, the cell shows only the button on the cell's background.
        setBorderPainted(false);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setForeground(table.getForeground());
            setBackground(table.getBackground());
        }
        // A null or non-Boolean value shows an unselected button.
        setSelected(Boolean.TRUE.equals(value));
        // The button is greyed out when the table is disabled.
        setEnabled(table.isEnabled());
        // The same component draws every cell, so each call must reset all of its state.
        return this;
    }
}
