/*
 * Builds a table model with one row and three columns and puts the radio button renderer and
 * editor on column 2. Checks that the renderer selects its button for TRUE, and that a click on
 * the editor's unselected button ends the edit and writes TRUE into the model.
 */
package nlk.soup.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A radio button cell of the soup users table: drawn selected for true, and a click on the editor
 * stores true in the model.
 */
public class RadioButtonTableCellTest {

    @BeforeClass
    public static void headless() {
        // Set before any Swing component is created, because AWT reads headless mode when its
        // toolkit starts.
        System.setProperty("java.awt.headless", "true");
    }

    @Test
    public void clickStoresTrueAndRendererShowsIt() throws Exception {
        DefaultTableModel model = new DefaultTableModel(new Object[][] { { "ann", Boolean.TRUE, Boolean.FALSE } },
                                                        new Object[] { "user", "member", "visitor" });
        JTable table = new JTable(model);
        table.getColumnModel().getColumn(2).setCellRenderer(new RadioButtonTableCellRenderer());
        RadioButtonTableCellEditor editor = new RadioButtonTableCellEditor(table);
        table.getColumnModel().getColumn(2).setCellEditor(editor);

        // A separate renderer instance is asked directly for row 0, column 1, whose TRUE value
        // must be drawn as selected.
        JRadioButton shown = (JRadioButton) new RadioButtonTableCellRenderer()
            .getTableCellRendererComponent(table, Boolean.TRUE, false, false, 0, 1);
        assertTrue(shown.isSelected());

        assertTrue(table.editCellAt(0, 2));
        JRadioButton button = (JRadioButton) table.getEditorComponent();
        // Cell (0,2) starts as FALSE, so the editor's button starts unselected.
        assertFalse(button.isSelected());
        button.doClick();

        // No stopCellEditing call is made, so the click alone must end editing and commit the
        // value.
        assertFalse(table.isEditing());
        assertEquals(Boolean.TRUE, model.getValueAt(0, 2));
    }
}
