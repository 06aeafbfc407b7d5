package nlk.listView.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.Proposition;
import nlk.util.nodeTextHandlers.TextDrawHandler;

/**
 * Shows a concept map as a tree with an invisible root. A map node may appear as several tree
 * nodes, one under each parent, and the tree nodes for each map node are kept in a control vector
 * stored on that node.
 */
public class PropositionTree extends JTree implements TreeExpansionListener
{
	DefaultTreeModel _model;
	
	public PropositionTree(DefaultTreeModel model)
	{
		super(model);
						
		_model = model;
		
		setRowHeight(0); // Row height is taken from the renderer
		setCellRenderer(new PropTreeCellRenderer()); // Removes icons, sets fonts and draws non-text nodes
		setDoubleBuffered(true);
		setRootVisible(false);
		setShowsRootHandles(true);
		setScrollsOnExpand(false); // This property is set to true by default and we don't want this functionality
	}
	
	// Following 2 methods come from TreeExpansionListener
	public synchronized void treeExpanded(TreeExpansionEvent evt)
	{		
		// Each expansion fills in the grandchildren of the expanded node, so a child shows its
		// expand handle before the user opens it.
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
		Enumeration en = treeNode.children(); // With only one level, we get only 1 level of children nodes
		while (en.hasMoreElements())
		{
			PropositionTreeNode ptnAux = (PropositionTreeNode)en.nextElement();
			addChildren(ptnAux,true); // Add children of current node
		}			
	}
	
	public synchronized void treeCollapsed(TreeExpansionEvent evt)
	{		
	}
	
	public synchronized void initialize(ConceptMap cmap)
	{
		log("initialize");
		
		// Returns the concepts with no incoming connections. If every concept has a parent, it
		// returns only the first concept, and an empty map gives no roots.
		Vector rootNodes = getRootNodes(cmap); // ConceptMaps may have more than one root
		DefaultMutableTreeNode treeRootNode = (DefaultMutableTreeNode)_model.getRoot();
		
		Enumeration en = rootNodes.elements();
		while (en.hasMoreElements())
		{
			Node node = (Node)en.nextElement();
			PropositionTreeNode ptn = new PropositionTreeNode(node);
			addChildNode(treeRootNode, ptn);
			addToControlVector(ptn);
		}
		
		// Children are added one level at a time, so only the immediate children of the roots and
		// their own children exist before the expansion listener is registered.
		expandChildren(treeRootNode); // Expand immediate children of root nodes
		
		en = treeRootNode.children(); // With only one level, we get only level 1 nodes
		while (en.hasMoreElements())
		{
			PropositionTreeNode ptn = (PropositionTreeNode)en.nextElement();
			addChildren(ptn,true); // Add childs to each root children nodes
		}
		
		// The listener is added only after the initial build, so expanding rows during setup does
		// not also trigger lazy child loading.
		addTreeExpansionListener(this);
		expandLevel(5); // Number of levels expanded initially
		
		scrollRectToVisible(new Rectangle(0,0,0,0)); // With this, the JTree stays on the top of the JTree, especially if the tree gets longer
	}
	
	public synchronized void addProposition (Proposition prop)
	{
		Node[] nodes = prop.getNodes();
		for (int i = 0; i < nodes.length; i++)
		{
			addNode(nodes[i]);
		}
	}
	
	public synchronized void removeProposition(Proposition prop)
	{
		Node[] nodes = prop.getNodes();
		
		// The control vectors are captured up front because removing and re-adding nodes in the
		// loop below changes what they hold.
		Vector[] controlVectors = new Vector[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			controlVectors[i] = getControlVector(nodes[i]);
		}
		
		// A leaf is removed only when it is the first node of the proposition or sits under a tree
		// node of the node before it in the proposition. Leaves of the same map node under other
		// parents stay in place.
		for (int i = nodes.length-1; i >= 0 ; i--) // Go from last to first node so we'd have roots of propositions on first place
		{
			Node node = nodes[i];			
			Vector ctrlVectorAux = getControlVector(node);
			
			Enumeration en = ((Vector)ctrlVectorAux.clone()).elements(); // Iterate over a copy, the vector is modified in the loop
			while (en.hasMoreElements())
			{
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)en.nextElement();
				if (treeNode.getChildCount() == 0) // It's leaf
				{					
					if (i == 0 || (i > 0 && controlVectors[i-1].contains(treeNode.getParent()))) // It's true root node or is child of another proposition's node so can be safely removed
					{
						_model.removeNodeFromParent(treeNode);						
						ctrlVectorAux.remove(treeNode);
						
						// Re-adding the node puts it back under any other parents it still has, or
						// under the root if it has none.
						addNode(node); // This is from last node of proposition so it will find only ancestors mostly and add them
					}
				}
			}
		}
	}
	
	// Adds node to the tree
	public synchronized void addNode (Node node)
	{	
		// Both vectors start empty, so a fresh walk visits every reachable node and ignores no
		// parents.
		addNode(node, new Vector(), new Vector());
		
		Vector parentList = new Vector();
		Enumeration en = node.getIncomingConnectionRefs();		
		while (en.hasMoreElements())
		{
			Connection conn = (Connection)en.nextElement();
			Node parentNode = conn.getFirstNodeRef();
			// Two connections from the same parent give only one entry in the parent list.
			if (!parentList.contains(parentNode)) // To prevent same node being of the list twice
			{
				parentList.add(parentNode);
			}			
		}
		
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)_model.getRoot();
		Vector toRemove = new Vector();
		Enumeration ptNodes = getControlVector(node).elements();
		while (ptNodes.hasMoreElements())
		{
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)ptNodes.nextElement();
			// A node that now has parents must not also stay under the invisible root.
			if (tn.getParent() == root && !parentList.isEmpty()) // Nested under root but has parent concepts, so remove it from root
			{
				_model.removeNodeFromParent(tn);
				toRemove.add(tn);
			}
		}
		
		getControlVector(node).removeAll(toRemove); // Update the vector
	}
	
	// Recursive method which adds nodes to tree
	protected synchronized void addNode (Node node, Vector visitedNodes, Vector parentsToIgnore)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)_model.getRoot();
		PropositionTreeNode ptNode = null;
		
		Vector vControlNode = getControlVector(node);
		
		// If we visited this node already, return so we don't add the progeny more times then necessary
		if (visitedNodes.contains(node))
		{
			return;
		}
		else // New node, clone vector and add this node to it so we wouldn't visit it again through recursion
		{
			// The vector is cloned, not changed in place, so that nodes visited in one sibling
			// branch are not treated as visited in another.
			visitedNodes = (Vector)visitedNodes.clone();
			visitedNodes.add(node);
		}
		
		Enumeration conns = node.getIncomingConnectionRefs();
		
		// If it doesn't have incoming arcs and it's not already already child of the root, nest it under the root
		if (!conns.hasMoreElements())
		{
			if (!isAlreadyChild(root, node))
			{
				ptNode = new PropositionTreeNode(node);
				addChildNode(root,ptNode);
				vControlNode.add(ptNode); // Add it aftwards to control vector
				
				scrollPathToVisible(new TreePath(ptNode.getPath()));

				
			}			
		}
		else
		{
			// If was nested under root and now it has parents, just move it
			boolean wasRootChild = false;
			
			// The move below applies only when the node has exactly one tree node and that tree
			// node is a direct child of the root.
			if (vControlNode.size() == 1) // If we have only one node belonging to this label in the tre
			{
				ptNode = (PropositionTreeNode)vControlNode.get(0);
				if (root.isNodeChild(ptNode)) // And that node is a child of root
				{
					wasRootChild = true;
				}
			}
					
			// Add this node to every parent
			while (conns.hasMoreElements())
			{				
				Connection conn = (Connection)conns.nextElement();
				Node parentNode = conn.getFirstNodeRef();	
											
				Vector vAux = getControlVector(parentNode);					
							
				// If we don't know this node, add it to the tree first
				if (vAux.isEmpty())
				{
					// The recursive call fills vAux, the same vector that the loop below reads.
					addNode(parentNode, visitedNodes, new Vector());
				}						
				
				// Add this proposition node into every of the parent's node in the tree
				for (int i = 0; i < vAux.size(); i++)
				{
					// Newly added parent node in the tree
					PropositionTreeNode ptParent = (PropositionTreeNode)vAux.elementAt(i); 								
									
					// This is ancestor for parent, so ignore it
					if (parentsToIgnore.contains(ptParent))
					{
						continue;
					}
					
					// Node is already root's child, so move the whole node to the parent and immediately return
					if (wasRootChild)
					{
						// Move the node to second parent so we wouldn't have unneccesary nodes
						setNewParent(ptNode, ptParent);
						// The moved subtree is placed under the first parent that is not ignored,
						// and the method returns. Other parents and children are not processed in
						// this call.
						return;
					}	
					
					// If we don't have this node already as a child, add it to the tree
					// Otherwise skip it and continue to add others
					if (!isAlreadyChild(ptParent, node))
					{
						ptNode = new PropositionTreeNode(node);
						addChildNode(ptParent, ptNode);
						vControlNode.add(ptNode); // Add it aftwards to control vector
							
						scrollPathToVisible(new TreePath(ptNode.getPath()));							
					}					
				}
			}
			
			// Adding progeny nodes
			// Conns changed, we will fetch outgoing connections for this node
			conns = node.getOutgoingConnectionRefs();
			
			while (conns.hasMoreElements())
			{
				Connection conn = (Connection)conns.nextElement();
				Node childNode = conn.getSecondNodeRef();
				
				// Tree nodes of this node under which the child node is already an ancestor are ignored
				// when adding the child node, so it isn't nested under its own descendant
				
				boolean isAncestor = false;
								
				// Tree nodes of this node that already have the child above them are ignored, so
				// the child is never nested under its own descendant.
				Vector ignoreList = new Vector();
				for (int i = 0; i < vControlNode.size(); i++)
				{
					PropositionTreeNode ptn = (PropositionTreeNode)vControlNode.get(i);					
					isAncestor = isAncestor(ptn, childNode);
					if (isAncestor)
					{
						ignoreList.add(ptn);
					}
				}
				addNode(childNode, visitedNodes, ignoreList);
			}
		}
	}
	
	// Remove a node from the tree
	public synchronized void removeNode (Node node)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)_model.getRoot();
		
		Vector vAux = getControlVector(node);
		Vector vCopy = (Vector)vAux.clone(); // Iterate over a copy, the vector is modified in the loop
		for (int i = 0; i < vCopy.size(); i++)
		{
			PropositionTreeNode ptn = (PropositionTreeNode)vCopy.get(i);
			
			Enumeration en = Collections.enumeration(Collections.list(ptn.children())); // Copy, children are moved in the loop
			while (en.hasMoreElements())
			{
				PropositionTreeNode ptnAux = (PropositionTreeNode)en.nextElement();
				Node nodeAux = ptnAux.getNode();
				
				// Count incoming connections, up to 2
				Enumeration enAux = nodeAux.getIncomingConnectionRefs();
				int counter = 0;
				// Counting stops at two, because the code only needs to know whether the child has
				// more than one parent.
				for (counter = 0; counter < 2; counter++)
				{
					if (!enAux.hasMoreElements())
					{
						break;
					}
					enAux.nextElement();
				}

				// Nested under more than 1 parent, or already a child of the root of tree, so leave it
				// Otherwise move it under root
				try
				{
					if (counter == 2 || isAlreadyChild(root, ptnAux.getNode()))
					{
						continue;
					}
					else
					{
						// A child with a single parent would otherwise disappear along with its
						// parent, so it is moved under the root.
						setNewParent(ptnAux,root);	
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}	
			}
			
			try
			{
				_model.removeNodeFromParent(ptn);	
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// This also clears the control vector entries for the whole subtree below the removed
			// node.
			removeFromControlVector(ptn);
		}
		
		// Clear the vector of the node
		vAux.clear();
	}
	
	// If nodes text changed, we have to move them to proper position under their parents
	public synchronized void nodeTextChanged(Node node, String oldText)
	{
		Enumeration en = getControlVector(node).elements();
		while (en.hasMoreElements())
		{
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)en.nextElement();
			DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)treeNode.getParent();
			// The node is removed and inserted again under the same parent, so it lands in its new
			// alphabetical position.
			setNewParent(treeNode,parentNode);
		}
	}
	
	private void expandLevel(int levelNumber)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)_model.getRoot();
		expandChildren(root,levelNumber);
	}
	
	// Method which check whether given node is ancestor of the node represented by tree node given
	private boolean isAncestor(PropositionTreeNode treeNode, Node possibleAncestor)
	{
		// Walks up the tree until it reaches a tree node that is not a PropositionTreeNode, which
		// here is the invisible root.
		TreeNode parentTN = treeNode.getParent();
		if (parentTN instanceof PropositionTreeNode)
		{
			PropositionTreeNode ptnParent = (PropositionTreeNode)parentTN;
			
			if (ptnParent.getNode() == possibleAncestor)
			{
				return true;
			}
			else
			{
				return isAncestor(ptnParent,possibleAncestor);
			}
		}
		return false;
	}
	
	private void addToControlVector(PropositionTreeNode ptn)
	{
		Node node = ptn.getNode();
		getControlVector(node).add(ptn);
	}
	
	private void removeFromControlVector(PropositionTreeNode ptn)
	{
		Node node = ptn.getNode();
		getControlVector(node).remove(ptn);
					
		Enumeration en = ptn.children();
		while (en.hasMoreElements())
		{
			ptn = (PropositionTreeNode)en.nextElement();
			removeFromControlVector(ptn);
		}		
	}
	
	private void setNewParent(DefaultMutableTreeNode node, DefaultMutableTreeNode newParent)
	{
		// Visible descendants are collected before the move, because removing the node from the
		// model collapses its paths.
		Vector expandedPaths = getVisibleChildren(node);
		_model.removeNodeFromParent(node);
		addChildNode(newParent,node);
		
		Enumeration en = expandedPaths.elements();
		while (en.hasMoreElements())
		{
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode)en.nextElement();
			TreePath tp = new TreePath(tn.getPath());
			// scrollPathToVisible expands the parents of each path, so this restores the expansion
			// state the subtree had before the move.
			scrollPathToVisible(tp);
		}	
		
		TreePath tp = new TreePath(node.getPath());
		scrollPathToVisible(tp);
	}
	
	private Vector getVisibleChildren(DefaultMutableTreeNode node)
	{
		Vector vAux = new Vector();
		TreePath tp = new TreePath(node.getPath());
		if (isVisible(tp))
		{
			vAux.add(node);
		}
		
		Enumeration en = node.children();
		while(en.hasMoreElements())
		{
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)en.nextElement();
			tp = new TreePath(childNode.getPath());
			if (isVisible(tp))
			{
				vAux.add(childNode);
				if (!childNode.isLeaf())
				{
					vAux.addAll(getVisibleChildren(childNode));
				}
			}
		}
		return vAux;
	}
	
	private boolean isAlreadyChild(DefaultMutableTreeNode parent, Node child)
	{
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++)
		{
			PropositionTreeNode ptn = (PropositionTreeNode)parent.getChildAt(i);
			if (ptn.getNode() == child)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With recursive set to true, this adds children and grandchildren, which is two levels. Each
	 * added node is registered in its control vector.
	 */
	private void addChildren(PropositionTreeNode ptn, boolean recursive)
	{
		Node node = ptn.getNode();
		Enumeration en = node.getOutgoingConnectionRefs();
		
		while (en.hasMoreElements())
		{
			Connection conn = (Connection)en.nextElement();
			Node childNode = conn.getSecondNodeRef();
			
			// Already a child, so continue
			if (containsInChildren(ptn, childNode))
			{
				continue;
			}
			
			// If is belongs to conceptt and concept being compared is ancestor, no need to add it
			if (isAncestor(ptn, childNode) && ptn.getNode() instanceof Concept)
			{
				continue;
			}
			
			PropositionTreeNode childPTN = new PropositionTreeNode(childNode);
			addToControlVector(childPTN);
			addChildNode(ptn, childPTN);
			
			// Check if we also need to add even progeny of the node being currently checked
			if (recursive)
			{
				addChildren(childPTN, false);
			}
		}
	}
	
	private boolean containsInChildren (TreeNode treeNode, Node childNode)
	{
		Enumeration en = treeNode.children();
		while (en.hasMoreElements())
		{
			PropositionTreeNode ptnAux = (PropositionTreeNode)en.nextElement();
			if (ptnAux.getNode() == childNode)
			{
				return true;
			}
		}
		return false;
	}
	
	private void expandChildren(DefaultMutableTreeNode node)
	{
		Enumeration en = node.children();
		while (en.hasMoreElements())
		{
			DefaultMutableTreeNode nodeAux = (DefaultMutableTreeNode)en.nextElement();
			scrollPathToVisible(new TreePath(nodeAux.getPath()));
		}
	}
	
	/**
	 * A level of 0 still expands the direct children. For example, expandLevel(5) reaches six
	 * levels below the root.
	 */
	private void expandChildren(DefaultMutableTreeNode node, int level)
	{
		Enumeration en = node.children();
		while (en.hasMoreElements())
		{
			DefaultMutableTreeNode nodeAux = (DefaultMutableTreeNode)en.nextElement();
			scrollPathToVisible(new TreePath(nodeAux.getPath()));
			
			if (level > 0)
			{
				expandChildren(nodeAux,level - 1);
			}
		}
	}
	
	protected Vector getRootNodes(ConceptMap cmap)
	{
		Vector nodes = new Vector();
		Enumeration en = cmap.getConceptRefs();
		while (en.hasMoreElements())
		{
			Concept conc = (Concept)en.nextElement();
			if (!conc.getIncomingConnectionRefs().hasMoreElements() && !nodes.contains(conc))
			{
				nodes.add(conc);
			}
		}
		
		// If not found any root, just get the first one... if exists
		if (nodes.isEmpty())
		{
			en = cmap.getConceptRefs();
			if (en.hasMoreElements())
			{
				nodes.add(en.nextElement());
			}
		}
		return nodes;
	}
	
	private void addChildNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child)
	{
		int index = 0;
		String newChildLabel = child.toString();
		// The new child is inserted before the first sibling whose label sorts after it, ignoring
		// case. For example, "beta" goes between "Alpha" and "Gamma", and an equal label goes
		// after its existing match.
		Comparator comp = String.CASE_INSENSITIVE_ORDER; // Enumerate based on alphabet
		
		for (index = 0; index < parent.getChildCount(); index++)
		{
			String childLabel = parent.getChildAt(index).toString();
			
			if (comp.compare(newChildLabel,childLabel) < 0)
			{
				break;
			}
		}
		
		_model.insertNodeInto(child, parent, index);
	}
	
	private Vector getControlVector(Node node)
	{
		Object key = PropositionTreeNode.PROP_TREE_NODE_KEY;
		Vector vAux = (Vector)node.getTrans(key);
		
		if (vAux == null)
		{
			// The vector is created on first use and stored on the node, so later calls share the
			// same instance.
			vAux = new Vector(5,5);
			node.putTrans(key, vAux);
		}
		
		return vAux;
	}
	
	private void log (String str)
	{
		System.out.println("[PropositionTree] " + str);
	}
	
	// Renderer that removes default icons for PropositionTreeNodes + changes fonts for concept & link nodes
	class PropTreeCellRenderer extends DefaultTreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree, 
		Object value,
		boolean isSelected,
		boolean expanded,
		boolean leaf, 
		int row,
		boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree,value,isSelected,expanded,leaf,row,hasFocus);
			setIcon(null); // Remove default icons
			
			// We changed font for Node object, bold for concepts and plain for anything else
			if (_boldFont == null)
			{
				_boldFont = getFont().deriveFont(Font.BOLD);
			}
			
			if (_plainFont == null)
			{
				_plainFont = getFont().deriveFont(Font.PLAIN);
			}
						
			if (value instanceof PropositionTreeNode)
			{
				PropositionTreeNode ptn = (PropositionTreeNode)value;
				Node node = ptn.getNode();				
				GraphicalNode gNode = ptn.getGraphicalNode();				
				
				if (gNode.getDrawHandler() instanceof TextDrawHandler)
				{
					if (ptn.getNode() instanceof Concept)
					{
						setFont(_boldFont);
					}
					else
					{
						setFont(_plainFont);
					}					
				}
				else
				{
					// A node not drawn as text is shown by its own component in place of this
					// label.
					return new MathDrawingComp(gNode);
				}				
			}

			return this;
		}
		
		private String cleanup(String str)
		{
			if (str == null)
			{
				return null;
			}
			
			str = str.replaceAll("\\s+",  " "); // We get rid of unnecessary spaces
			str = str.trim(); // Leading and trailing spaces
			
			return str;
		}
		
		private Font _boldFont = null;
		private Font _plainFont = null;		
	}
}
