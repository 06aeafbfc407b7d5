/*
 * Shows an IdMap in a non-editable JTree inside a panel. TestRenderer displays String user objects
 * as labels and returns an IdMapCellRenderer user object itself as the cell component. The
 * TestEditor1 editor class is not installed on the tree by this panel.
 */
package nlk.indexer;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

public class IdMapPanel extends JPanel {
 
    IdMap _idm = null;
    JTree _tree = null;
 
    public IdMapPanel () {
    }
    
    public IdMapPanel (IdMap idm) {
	this();
	_idm = idm;
	// The tree is built once from the IdMap's root; changes made to the map later are not picked
	// up by this call.
	_tree = new JTree(idm.getRoot());
	add(_tree);
	_tree.setEditable(false);
        TestRenderer tr = new TestRenderer();
	// Installed after setEditable(false), so cells are only ever drawn, never edited.
	_tree.setCellRenderer(tr);
    }

    public IdMap getIdMap() {
        return _idm;
    }
    
    public JTree getTree() {
	return _tree;
    }

			// ****** NESTED CLASS ******* TestEditor1
			public class TestEditor1 implements TreeCellEditor {
			    
			    public void addCellEditorListener(CellEditorListener l) {
			    }
			    
			    public void cancelCellEditing() {
			    }
			    
			    public Object getCellEditorValue() {
				return this;
			    }
			    
			    public boolean isCellEditable(EventObject evt) {
				return false;
			    }
			    
			    public void removeCellEditorListener(CellEditorListener l) {
			    }
			    
			    public boolean shouldSelectCell(EventObject anEvent) {
				return true;
			    }
			    
			    public boolean stopCellEditing() {
				return false;
			    }
			    
			    /**
			     * Returns the node's user object when it is a JCheckBox and null otherwise; the
			     * cast throws if the value is not a DefaultMutableTreeNode.
			     */
			    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf,
									int row) {
				JComponent comp = null;
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				Object o = node.getUserObject();
				
				if (o instanceof JCheckBox) {
				    comp = (JCheckBox)o;
				}
				return comp;
			    }
			}
			
			// ****** NESTED CLASS ******* TestRenderer
			public class TestRenderer implements TreeCellRenderer {
			    protected transient Icon closedIcon;
			    protected transient Icon openIcon;
			    
			    /**
			     * Any non-String user object must be an IdMapCellRenderer or the cast throws, and
			     * a null user object fails at getClass. The same pane instance is returned each
			     * time its node is painted, and the selected and focus flags are not used, so
			     * selection does not change its look.
			     */
			    public Component getTreeCellRendererComponent(
									  JTree tree, Object value,
									  boolean selected, boolean expanded,
									  boolean leaf, int row, boolean hasFocus) 
			    {
				JComponent comp = null;
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				Object o = node.getUserObject();
				if (o instanceof String) {
				    comp = new JLabel((String) o);
				}
				else {
				    // the cell has the name and location
				    System.out.println("Cell is of type "+o.getClass().getName());
				    comp = (IdMapCellRenderer) o;
				}
				// Sets the background on every call, including on the shared IdMapCellRenderer
				// pane, from the look-and-feel's tree background colour.
				comp.setBackground(UIManager.getColor("Tree.textBackground"));
				return comp;
			    }
			    
			    public void setClosedIcon(Icon newIcon) 
			    {
				closedIcon = newIcon;
			    }
			    
			    public void setOpenIcon(Icon newIcon)
			    {
				openIcon = newIcon;
			    }
			}
	    }
