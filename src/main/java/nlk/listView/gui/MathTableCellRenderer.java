package nlk.listView.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.util.nodeTextHandlers.TextDrawHandler;

/**
 * a specialized TableCellRenderer that renders contents of a table cell
 * as MathML or as a simple text label.
 */
public class MathTableCellRenderer extends DefaultTableCellRenderer {
    
    // ------------------------------------------------
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) 
    {   
        // ----- check if the stored value is a node having math -----
        Node node = (Node) value;
        // Only the first graphical representation is used; a node with none fails here.
        GraphicalNode gNode = (GraphicalNode) node.getGraphicalRepRefs().nextElement();
        
        // if the node uses a TextDrawHandler, then return a simple text label,
        // otherwise construct a MathDrawingComp to draw the math.
        if ( gNode.getDrawHandler() instanceof TextDrawHandler ) {
            
            // Whitespace is collapsed so a multi-line label fits the one-line cell.
            JLabel label = new JLabel(cleanup(node.getLabel()));
            if ( isSelected)
            {
                // A plain JLabel is transparent, so opacity is needed for the selection color to
                // show.
                label.setOpaque(true);
                label.setBackground(table.getSelectionBackground());
                label.setForeground(table.getSelectionForeground());
            }
            return label;
        } 
        
        // -- construct custom drawing anyway --
        MathDrawingComp mdc = new MathDrawingComp( gNode );
        // Rows only ever grow to fit math drawings; the check avoids a setRowHeight call, which
        // would trigger relayout, when the height is already right.
        int height = Math.max( mdc.getPreferredSize().height, table.getRowHeight(rowIndex) );
        if ( table.getRowHeight(rowIndex) != height )
            table.setRowHeight( rowIndex, height );
        return mdc;
        
    }
    
    // collapses whitespace (including newlines) in the label text
    // into single spaces and trims it.
    private static String cleanup( String str )
    {
        if ( str == null )
            return null;
        
        // For example "a\n  b " becomes "a b".
        str = str.replaceAll("\\s+"," ").trim();
        return str;
    }
}
