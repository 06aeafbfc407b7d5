package nlk.soup.utils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

/**
 * Edits a Boolean table cell with a radio button: clicking it selects the cell, so editing always
 * ends with Boolean.TRUE. The table model decides what else a selection changes (in the soup users
 * table, the other column of the row is cleared), so the whole table is repainted after each edit.
 */
public class RadioButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

    private final JRadioButton _button;

    private final JTable _table;

    public RadioButtonTableCellEditor(JTable table) {
        _table = table;
        _button = new JRadioButton();
        _button.setHorizontalAlignment(SwingConstants.CENTER);
        _button.addActionListener(this);
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Any value other than Boolean.TRUE, null included, starts the editor unselected.
        _button.setSelected(Boolean.TRUE.equals(value));
        _button.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return _button;
    }

    public Object getCellEditorValue() {
        return Boolean.valueOf(_button.isSelected());
    }

    /** A click selects the button and commits the value at once. */
    public void actionPerformed(ActionEvent e) {
        // A click on an already selected radio button would clear it, so it is selected again
        // before the edit is committed. getCellEditorValue then always returns TRUE.
        _button.setSelected(true);
        fireEditingStopped();
        // The model may have changed other cells of the row, so the whole table is repainted, not
        // just this cell.
        if (_table != null)
            _table.repaint();
    }
}
