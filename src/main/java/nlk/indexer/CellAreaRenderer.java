/*
 * Renders each cell by returning its value, which must be a CellTextArea or the cast throws, after
 * coloring it by selection state and resizing the row to fit.
 */
package nlk.indexer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CellAreaRenderer extends DefaultTableCellRenderer 
{
	@Override
	public Component getTableCellRendererComponent(
	JTable table, 
	Object value,
	boolean isSelected, 
	boolean hasFocus, 
	int row, 
	int column) 
	{       
      if (!isSelected && !hasFocus) {
        ((CellTextArea)value).setForeground(table.getForeground());
        ((CellTextArea)value).setBackground(table.getBackground());
      }
      else 
      {        
        ((CellTextArea)value).setForeground(table.getSelectionForeground());
        ((CellTextArea)value).setBackground(table.getSelectionBackground());
      }
      
      // With the width fixed to the column and the height unbounded, the preferred height is the
      // height of the wrapped text; the row is resized only when that height differs.
      int width = table.getColumnModel().getColumn(column).getWidth();
      ((CellTextArea)value).setSize(width, Integer.MAX_VALUE);
      
      if (((CellTextArea)value).getPreferredSize().height != 
        table.getRowHeight(row)) 
      {        
        table.setRowHeight(row, ((CellTextArea)value).getPreferredSize().height);
      }

      return (CellTextArea)value;
    }
    
}
