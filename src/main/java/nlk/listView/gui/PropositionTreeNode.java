package nlk.listView.gui;

import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.GraphicalNode;
import nlk.base.Node;

public class PropositionTreeNode extends DefaultMutableTreeNode
{
	/**
	 * This is the key under which each Node stores the vector of tree nodes that display it.
	 */
	static final String PROP_TREE_NODE_KEY = "PROP_TREE_NODE_KEY";
	
	public PropositionTreeNode(Node node)
	{
		_node = node;
		// Only the first graphical representation is used. The node must have at least one.
		_graphicalNode = (GraphicalNode)_node.getGraphicalRepRefs().nextElement();
		super.setUserObject(_node); // User object is the node itself, the label comes from toString()
	}
	
	public Node getNode()
	{
		return _node;
	}
	
	public GraphicalNode getGraphicalNode()
	{
		return _graphicalNode;
	}
	
	// This shall be returning content of node's label!
	public String toString()
	{		
		String lbl = _node.getLabel();
		lbl = lbl.trim(); // Delete leading and trailing spaces
		lbl = lbl.replaceAll("\\s+", " "); // From inner delete multiple spaces			
		
		return lbl;
	}
	
	protected Node _node;
	protected GraphicalNode _graphicalNode;
}
