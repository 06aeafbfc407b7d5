/*
 * Draws cells of the users table with the default rendering, switching every cell of a row to bold
 * when that row was added by the editor. The table's model must be a UsersTableModel, since the
 * renderer casts to it to read the row flag.
 */
package nlk.soup.editor.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import nlk.soup.utils.SoupUtils;

public class UsersTableCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus,
                                                   int row,
                                                   int column) {
        super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);

        if (((UsersTableModel)table
            .getModel())
            .getRowAt(row)
            .addedByEditor()) {
            setFont(SoupUtils.BOLD_LARGE_FONT);
        }
        else {
            setFont(SoupUtils.LARGE_FONT);
        }

        return this;
    }
}
