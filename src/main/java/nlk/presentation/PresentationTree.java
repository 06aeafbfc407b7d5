/*
 * Shows a presentation as a two-level Swing tree: the root holds one node per Slide, and each
 * slide node holds one node per graphical entity whose id that slide lists, looked up through the
 * focused concept-map component. The public commands (addSlide, insertIntoSlides, updateSlides,
 * removeNodes) change the Presentation and Slide objects at once. They then queue the matching
 * tree-model edits on the Swing event thread through InsertNodeRunnable and RemoveNodeRunnable,
 * and end by calling postPresModified on the module. Drag and drop inside the tree reorders slides
 * or moves entities between slides: dragGestureRecognized stores the source parent and the ordered
 * moved nodes in _vDnDContents, drop reads them back, and dragDropEnd clears them. Slide names are
 * edited in place through a custom editor and listener that write the new name back to the Slide.
 */
package nlk.presentation;

import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import nlk.annotate.AnnotateEntity;
import nlk.annotate.AnnotateGraphicalEntity;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalLinkingPhrase;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

/**
 * The tree is its own drop target, drag source listener and drag gesture listener. The nodes being
 * dragged travel through the _vDnDContents field, not through the transferable.
 */
public class PresentationTree extends JTree implements DropTargetListener, DragSourceListener, DragGestureListener
{
  /**
   * Set by setSelectedPresentation. The slide commands and drop edit it directly, so that call has
   * to come before them.
   */
  protected Presentation _currentPres;
  protected PresentationMod _module;
  /**
   * Used to open the context popup and, when it implements CMapComponentWndInterface, to reach the
   * concept-map component in focus.
   */
  protected CoreWnd _cwnd;

  public PresentationTree(PresentationMod presMod, CoreWnd cwnd)
  {
	  super();
	
	  setUI(new SimpleTreeUI());
	  setInvokesStopCellEditing(true);//this will save the changes that you made to a cell when you stop editing it
	  _module = presMod;
	  _cwnd = cwnd;
	
	  _cmc = null;
	  // _cmc stays null when the window lacks that interface. setSelectedPresentation and every
	  // slide command read entities through _cmc.
	  if ((_cwnd != null)&&(_cwnd instanceof CMapComponentWndInterface))
		  _cmc = ((CMapComponentWndInterface)_cwnd).getCMapComponentInFocus();
	
	  // The root only carries a localized placeholder text, which is seen only while the root is
	  // visible, that is, while there are no slides.
	  _rootNode = new PresTreeNode(_module._i18n.getString("EmptyPresentation"));
	
	  _treeModel = new DefaultTreeModel(_rootNode);
	  setModel (_treeModel);
	  setShowsRootHandles(true);
	  setExpandsSelectedPaths(false);
	  setScrollsOnExpand(true);
	  // With the Metal look and feel, this client property asks for no connecting lines between
	  // nodes.
	  putClientProperty( "JTree.lineStyle", "None" );
	
	  this.addMouseListener(new treeMouseListener());
		
	  LayoutTreeCellRenderer cellRenderer = new LayoutTreeCellRenderer(); //create a custom cell renderer
	  // This icon is the renderer's default. getTreeCellRendererComponent replaces it for each row
	  // according to the node's user object.
	  cellRenderer.setIcon(_slideIcon);//set the slide icon as default
	
	  setCellRenderer(cellRenderer); //set the custom cell renderer
	  // Field initializers such as _thisTree = this and _cmc = null run right after super()
	  // returns, so they are already set here even though they are declared near the end of the
	  // class.
	  setCellEditor(new LayoutTreeCellEditor(_thisTree,cellRenderer)); //set the custom cell editor
	  setEditable(true);
	  
	  // Swing's built-in transfer handling is switched off, so only the AWT DropTarget and the
	  // gesture recognizer set up below handle drag and drop.
	  setTransferHandler(null);
	  setDragEnabled(false);
	
	  setDropTarget(new DropTarget(this,this));
	  DragSource ds = DragSource.getDefaultDragSource();
	  // A drag that starts on this tree with a copy or move gesture calls dragGestureRecognized.
	  ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

	}


  public void setSelectedPresentation(Presentation pres)
  {
	  Enumeration slides, oids;
	  Slide slide = null;
	  oids = null;
	  GraphicalEntity ge = null;
	  PresTreeNode slideNode = null, geNode = null;
	
	  // Rebuilds the tree from scratch. Each Slide enumerates ObjectIds, and each id is turned
	  // into its entity through _cmc, so _cmc must be non-null whenever a slide has elements.
	  _rootNode.removeAllChildren();
	  for (slides = pres.elements(); slides.hasMoreElements();)
	  {
	  	  slide = (Slide)slides.nextElement();
	  	  slideNode = new PresTreeNode(slide);
	  	  _rootNode.add(slideNode);
	  	  for (oids = slide.elements(); oids.hasMoreElements();)
	  	  {
	  		  ge = _cmc.getGraphicalEntity((ObjectId)oids.nextElement());
	  		  geNode = new PresTreeNode(ge);
	  		  slideNode.add(geNode);
	  	  }
	  }
	 
	  // The root is shown only for a presentation with no slides, so an empty presentation still
	  // displays its placeholder text.
	  if (_rootNode.isLeaf())
	  setRootVisible(true);
	  else
		  setRootVisible(false);
	  // The nodes above were added directly rather than through the model, so a reload is needed
	  // to tell the JTree the structure changed.
	  _treeModel.reload(_rootNode);
	  _thisTree.setSelectionRow(-1);
	  _thisTree.expandPath(new TreePath(_rootNode.getPath()));
	
	  _currentPres = pres;
  }

  /**
   * Creates a slide that copies the entities of the selected slide and then adds the selected map
   * entities.
   */
  public Slide addSlidePlus()
  {
	  return(addSlide(true));
  }
  /**
   * Creates a slide holding only the entities selected in the concept map.
   */
  public Slide addSlide()
  {
	  return(addSlide(false));
  }
 
  /**
   * Places the new slide right after the selected slide with the highest index, or at the end when
   * no slide is selected. For example, with four slides and slides 1 and 2 selected, addIndex ends
   * at 2 and the new slide goes in at index 3, both in the Presentation and in the tree.
   */
  public Slide addSlide(boolean bUseSelectedSlide)
  {
	  Slide slide  = new Slide();
	  slide.setName(_module._i18n.getString("Default_Slide_Name"));
	  PresTreeNode slideNode = new PresTreeNode(slide);
	  PresTreeNode selectedSlideNode = null;
	
	  //find last selected slide node as place to add the new Slide
	  int addIndex = -1;
	  Enumeration en = _rootNode.children();
	  PresTreeNode child;
	  while (en.hasMoreElements())
	  {
		  child = (PresTreeNode)en.nextElement();
		  // Only top-level slide nodes are tested, so a selected entity node does not choose the
		  // insert position.
		  if (isPathSelected(new TreePath(child.getPath()) )) 
		  {
	 		  if ((_rootNode.getIndex(child))>addIndex)
	 		  {
	 			  selectedSlideNode = child;
	 			  addIndex = _rootNode.getIndex(child);
	 		  }
		  }
	  }	 
	  Enumeration ges = null;
	  GraphicalEntity ge = null;
	  PresTreeNode geNode = null;
	  // The entities of the selected slide are copied first, so the contains check below skips any
	  // map-selected entity that was already copied.
	  if (bUseSelectedSlide && (selectedSlideNode != null))
	  {
		  Enumeration enGes = selectedSlideNode.children();
		  while (enGes.hasMoreElements())
		  {
			  ge = (GraphicalEntity)((DefaultMutableTreeNode)enGes.nextElement()).getUserObject();
			  geNode = new PresTreeNode(ge);
			  slideNode.add(geNode);
			  slide.add(ge.getId());
		  }
	  }
	
	  ges = _cmc.getSelectedGraphicalEntitys();
	  while (ges.hasMoreElements())
	  {
		  ge = (GraphicalEntity)ges.nextElement();
		  // Entities that isValidSlideElement does not accept are skipped.
		  if (!isValidSlideElement(ge))
			  continue;
		  if (slide.contains(ge.getId()))
			  continue;
		  // add to slide - no dups
		  geNode = new PresTreeNode(ge);
		  slideNode.add(geNode);
		  slide.add(ge.getId());
	  }
	
	  try {
		  // The tree index and the Presentation index are assumed to line up. When the selected
		  // slide is the last one, insertAt receives size(), which places the slide at the end.
		  if ((addIndex != -1) && (addIndex < _currentPres.size()))
		  {
			  _currentPres.insertAt(slide, addIndex+1);
			  // The tree change is queued and happens after this method returns. Passing true
			  // expands the new slide node, and run() then selects it.
			  SwingUtilities.invokeLater(new InsertNodeRunnable(slideNode, _rootNode, addIndex+1, true));
		  }
		  else
		  {
			  _currentPres.add(slide);
			  // The child count is read now, before any queued insert runs. InsertNodeRunnable
			  // moves any index that is out of range to the end anyway.
			  SwingUtilities.invokeLater(new InsertNodeRunnable(slideNode, _rootNode, _rootNode.getChildCount(), true));
		  }
	  }
	  catch (Exception xcp)
	  {
		  xcp.printStackTrace();
	  }
	  _thisTree.setRootVisible(false);	//now we have at least one slide, so we don't need the root visible
	
	  _module.postPresModified(_cmc);		
	  return (slide);
  }

  /**
   * 
   * insertIntoSlides
   * Insert all selected graphical elements into all selected slides. Returns a Hashtable
   * by slide id, of vectors containing the ids of the graphical elements added to each selected slide.
   * Only inserts if the slide does not already contain that graphical element (based on the
   * id).
   * 
   * @return   null if nothing is selected in this presentation tree for operation
   * 			otherwise a Hashtable with elements as described above
   * 
   */
  public Hashtable insertIntoSlides()
  {
  	TreePath tps[] = getSelectionPaths();
  	if ((tps == null) || (tps.length < 1))
  		return (null);
  	
  	DefaultMutableTreeNode node = null;
  	Vector vSelectedNodes = new Vector(tps.length);
  	int i = 0;

  	// Only selected slide nodes are kept. Selected entity nodes are ignored, and the method
  	// returns null when no slide is selected.
  	for (i = 0; i < tps.length; ++i)
	{
		node = (DefaultMutableTreeNode)tps[i].getLastPathComponent();
		if (node.getUserObject() instanceof Slide)
			vSelectedNodes.add(node);
	}
	if (vSelectedNodes.isEmpty())
	  return (null);	

	Enumeration enGes = _cmc.getSelectedGraphicalEntitys();
	Enumeration enSlideNodes = null;
	Slide slide = null;
	PresTreeNode geNode = null;
	GraphicalEntity ge = null;
	Vector vAdded = null;
	Hashtable htAdded = new Hashtable(vSelectedNodes.size());

	// Each selected map entity is added to each selected slide that lacks its id. Example: with
	// entities A and B selected and slides S1 (already holding A) and S2 selected, the result maps
	// S1 to [B] and S2 to [A, B]. A slide that gains nothing gets no key, so the table can be
	// empty but non-null.
	while (enGes.hasMoreElements())
	{
		ge = (GraphicalEntity)enGes.nextElement();
		if (!isValidSlideElement(ge))
			continue;
  		enSlideNodes = vSelectedNodes.elements();
		while (enSlideNodes.hasMoreElements())
		{
			node = (DefaultMutableTreeNode)enSlideNodes.nextElement();
			slide = (Slide)node.getUserObject();
			if (slide.contains(ge.getId()))
				continue;
			vAdded = (Vector)htAdded.get(slide.getId());
			if (vAdded == null)
			{
				vAdded = new Vector(5); 
				htAdded.put(slide.getId(), vAdded);
			}
			vAdded.add(ge.getId());
			slide.add(ge.getId());
			geNode = new PresTreeNode(ge);
			// The index is the child count read when the insert is queued. The Slide data is
			// updated at once, while the tree catches up later on the event thread.
			SwingUtilities.invokeLater(new InsertNodeRunnable(geNode, node, node.getChildCount(), false));
		}
	}
	_module.postPresModified(_cmc);		
	return (htAdded);
  }
 
  /**
   * updateSlide
   * Updates all selected slides with all selected graphical elements. Deletes all elements in
   * the selected slides before inserting the selected elements, if any selected slides exist.
   * Returns a Hashtable of Vectors indexed by Slide id. Each Vector contains the ids of the elements 
   * deleted from the associated Slide. 
   * @return	null - if nothing selected
   * 		Hashtable - indexed by Slide Id of all Vectors containing the deleted graphical
   * 			element ids from each slide
   * 
   */
  public Hashtable updateSlides()
  {
 	TreePath tps[] = getSelectionPaths();
  	if ((tps == null) || (tps.length < 1))
  		return (null);
  	
  	DefaultMutableTreeNode node = null;
  	Vector vSelectedNodes = new Vector(tps.length);
  	Vector vRemoved = null;
  	Vector vNodesToRemove = new Vector(11);
  	Slide slide = null;
  	Hashtable htRemoved = new Hashtable(vSelectedNodes.size());  	
  	Enumeration enGes = _cmc.getSelectedGraphicalEntitys();
  	int i = 0;
  	DefaultMutableTreeNode child = null;
  	// First pass: for each selected slide node, record its children's ids for the result, collect
  	// the child nodes for later removal, and empty the Slide data at once. Every selected slide
  	// gets an entry, even if its vector is empty.
  	for (i = 0; i < tps.length; ++i)
	{
		node = (DefaultMutableTreeNode)tps[i].getLastPathComponent();
		if (node.getUserObject() instanceof Slide)
		{
			vSelectedNodes.add(node);
			vRemoved = new Vector(node.getChildCount());
			// enGes is reused here for the children, which is why the map selection is fetched
			// again further down.
			enGes = node.children();
			while (enGes.hasMoreElements())
			{
				child = (DefaultMutableTreeNode)enGes.nextElement();
				vNodesToRemove.add(child);
				vRemoved.add(((GraphicalEntity)child.getUserObject()).getId());
			}
			slide = (Slide)node.getUserObject();
			slide.removeAll();
			htRemoved.put(((Slide)node.getUserObject()).getId(), vRemoved);
		}
	}
	if (vSelectedNodes.isEmpty())
	  return (null);	
	// Second pass: every valid selected map entity is added to every selected slide. The slides
	// were just emptied, so no duplicate check is needed across slides.
	enGes = _cmc.getSelectedGraphicalEntitys();
	Enumeration enSlideNodes = null;
	PresTreeNode geNode = null;
	GraphicalEntity ge = null;
	while (enGes.hasMoreElements())
	{
	  ge = (GraphicalEntity)enGes.nextElement();
	  if (!isValidSlideElement(ge))
		continue;
	  enSlideNodes = vSelectedNodes.elements();
	  while (enSlideNodes.hasMoreElements())
	  {
		node = (DefaultMutableTreeNode)enSlideNodes.nextElement();
		((Slide)node.getUserObject()).add(ge.getId());
		geNode = new PresTreeNode(ge);
		// An index of -1 is moved to the end by InsertNodeRunnable.
		SwingUtilities.invokeLater(new InsertNodeRunnable(geNode, node, -1, false));
	  }
	}
	// The old nodes are removed after the inserts that were already queued, because invokeLater
	// runs tasks in order. The old nodes were collected in the first pass, so the new nodes are
	// not among them.
	enGes = vNodesToRemove.elements();
	while (enGes.hasMoreElements())
	{
		child = (DefaultMutableTreeNode)enGes.nextElement();
		SwingUtilities.invokeLater(new RemoveNodeRunnable(child));
	}
	_module.postPresModified(_cmc);
	return (htRemoved);
  }
 
  /**
   * removeNodes
   * Remove selected nodes from the presentation. If a graphical element, it is removed
   * from a slide; if a slide it is removed from the presentation. Returns a Vector of the 
   * removed slide and graphical elements. For deleted slides, a Slide is included. For deleted
   * graphical elements from slides, an array of {slide id, graphical element id} is 
   * included (the slide id is of the slide from which the graphical element was deleted).
   * @return		Vector of nodes removed from either the tree or a slide
   * 
   * 
   */
  public Vector removeNodes()
  {
  	TreePath tps[] = getSelectionPaths();
  	if ((tps == null) || (tps.length <= 0))
  		return (new Vector(0));
  	Vector vRemoved = new Vector(tps.length);
  	DefaultMutableTreeNode node = null;
  	Serializable ser = null;
  	int i = 0;
  	// First pass handles slide nodes: each Slide is removed from the Presentation and its node
  	// removal is queued. The returned vector lists removed Slides first, then slide and entity id
  	// pairs.
  	for (i = 0; i < tps.length; ++i)
	{
  		node = (DefaultMutableTreeNode)tps[i].getLastPathComponent();
  		if (node.getUserObject() instanceof Slide)
  		{
			ser = (Serializable)node.getUserObject();
  			_currentPres.remove(ser);
			SwingUtilities.invokeLater(new RemoveNodeRunnable(node));
			vRemoved.add(node.getUserObject());
  		}
	}
  	GraphicalEntity ge = null;
  	Slide slide = null;
  	DefaultMutableTreeNode slideNode = null;
  	// Second pass handles entity nodes: the entity id is removed from the Slide of its parent
  	// node, and an array of slide id and entity id is recorded.
  	for (i = 0; i < tps.length; ++i)
	{
		node = (DefaultMutableTreeNode)tps[i].getLastPathComponent();
  		if (node.getUserObject() instanceof GraphicalEntity)
		{
			slideNode = (DefaultMutableTreeNode)node.getParent();
			if (_rootNode.isNodeDescendant(slideNode))		// it will be if we've not removed it
			{
				SwingUtilities.invokeLater(new RemoveNodeRunnable(node));
				if (slideNode.getUserObject() instanceof Slide)
				{
					ge = (GraphicalEntity)node.getUserObject();
					ObjectId ids[] = new ObjectId[2];
					ids[0] = ((Slide)slideNode.getUserObject()).getId();
					ids[1] = ge.getId();
					slide = (Slide)slideNode.getUserObject();
					ser = (Serializable)ge.getId();
					slide.remove(ser);
					vRemoved.add(ids);
				}
			}
		}
	}
  	_module.postPresModified(_cmc);
  	return(vRemoved);
  }
  
  /**
   * isValidSlideElement
   * Returns true if the given object (which can be an object under the root of a slide) should be
   * able to be added to a Slide
   * @param obj	Object to check
   * @return		true if OK, false otherwise
   */
  public boolean isValidSlideElement(Object obj)
  {
		if (obj instanceof Slide)
			return (true);
		if (obj instanceof GraphicalNode)
			return (true);
  		if (obj instanceof GraphicalConnection)
  			return (true);
  		if (obj instanceof AnnotateGraphicalEntity)
  			return (true);
		return (false);
	}

  
  
  /**
   * startEditingNode
   * Put the selected node in edit mode if it's a slide
   */
  public void startEditingNode()
  {
  	TreePath tp = getSelectionPath();
  	PresTreeNode slideNode = null;
  	// The selection path is expected to be non-null here.
  	if (!(tp.getLastPathComponent() instanceof PresTreeNode))
  		return;
  	slideNode = (PresTreeNode)tp.getLastPathComponent();
  	// The editor only handles slides, so when an entity is selected the selection moves to its
  	// parent slide and that slide's name is edited.
  	if (slideNode.getUserObject() instanceof GraphicalEntity)
  	{
  		slideNode = (PresTreeNode)slideNode.getParent();
  		tp = new TreePath(slideNode.getPath());
  		setSelectionPath(tp);
  	}
  	startEditingAtPath(getSelectionPath());
  }

  public void dragGestureRecognized(DragGestureEvent dgEvt)
  {
    	Point pt = dgEvt.getDragOrigin();
	// The drag moves the selected nodes that share a parent path with the node under the drag
	// origin. Other selected nodes are left out.
	TreePath tpMp = _thisTree.getPathForLocation(pt.x,pt.y);
	TreePath tps[] = _thisTree.getSelectionPaths();
	if ((tpMp == null) || (tps == null))
		return;
	
	DefaultMutableTreeNode node = null;
	try 
	{
		node = (DefaultMutableTreeNode)tpMp.getLastPathComponent();
	}
	catch (Exception e) {}
	if (node == null)
		return;
	
	DefaultMutableTreeNode parent = (DefaultMutableTreeNode)tpMp.getParentPath().getLastPathComponent();
	Vector vToMove = new Vector(tps.length);	// to maintain the order for when we re-add
	Vector vToMoveIndex = new Vector(tps.length);
	_vDnDContents = new Vector(5);
	// Index 0 holds the source parent node and index 1 holds the ordered vector of nodes to move.
	// drop reads both by position.
	_vDnDContents.add(parent);			// save parent node
	_vDnDContents.add(vToMove);			// save list of nodes
	int i = 0, c = 0;
	Integer childIndex = null, iTmp = null;
	boolean bAdded = false;
	
	for (i = 0; i < tps.length; ++i)
	{
		// Each match is placed by insertion sort on its child index. For example, selected indexes
		// 4, 1 and 3 end up as 1, 3, 4, so the nodes are re-added in their original order.
		if (tps[i].getParentPath() == tpMp.getParentPath())
		{
			node = (DefaultMutableTreeNode)tps[i].getLastPathComponent();
			childIndex = parent.getIndex(node);
			bAdded = false;
			for (c = 0; c < vToMove.size(); ++c)
			{
				iTmp = (Integer)vToMoveIndex.elementAt(c);
				if (iTmp.intValue() > childIndex.intValue())
				{
					vToMoveIndex.insertElementAt(childIndex, c);
					vToMove.insertElementAt(node, c);
					bAdded = true;
					break;
				}
			}
			if (!bAdded)
			{
				vToMoveIndex.add(childIndex);
				vToMove.add(node);
			}
		}
	}
	if (vToMove.isEmpty())
	{
		_vDnDContents = null;
		// make sure there's something to move before calling startDrag() so we 
		// don't get an Exception
		return;
	}
	
	// The transferable only carries PRES_TRANS_FLAVOR. drop checks the flavor and takes the nodes
	// from _vDnDContents.
	PresTransferable trans = new PresTransferable();
	try 
	{
		dgEvt.startDrag(null, trans, this);
	} 
	catch (Exception xcp) 
	{
		xcp.printStackTrace();
	}
    }
    
    ////DragSourceListener methods
    public void dragDropEnd(DragSourceDropEvent dsdEvt)	{ _vDnDContents = null;	}
    /**
     * Passing a null cursor lets the DragSourceContext pick its default cursor for the current
     * action. Otherwise the move-drop cursor is shown.
     */
    public void dragEnter(DragSourceDragEvent dsdEvt) 	
    {
		if ((_vDnDContents != null) && ((dsdEvt.getSource() != this) 
							|| ((dsdEvt.getUserAction() != DnDConstants.ACTION_COPY)&&(dsdEvt.getUserAction() != DnDConstants.ACTION_MOVE))))
		dsdEvt.getDragSourceContext().setCursor(null);
		else
		  dsdEvt.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
    }

    /**
     * Leaving the tree puts the default cursor back.
     */
    public void dragExit(DragSourceEvent dsEvt) 			{ dsEvt.getDragSourceContext().setCursor(null); }
    public void dragOver(DragSourceDragEvent dsdEvt) 	{ }
    public void dropActionChanged (DragSourceDragEvent dsdEvt) {}

    //DropTargetListener methods
    public void drop(DropTargetDropEvent dtdEvt)
    {
    	// Drops from another application, or drops with no drag started by this tree, are refused.
    	if ((!dtdEvt.isLocalTransfer()) || (_vDnDContents == null))
    	{
    		dtdEvt.rejectDrop();
    		return;
    	}
    	Transferable trans = dtdEvt.getTransferable();
    	if ((trans == null) || !trans.isDataFlavorSupported(PRES_TRANS_FLAVOR))
    	{
    		dtdEvt.rejectDrop();
    		return;
    	}

    		    	Point pt = dtdEvt.getLocation();
			TreePath tp = _thisTree.getPathForLocation(pt.x,pt.y);
			// Dropping on an entity row retargets the drop to that entity's slide, because
			// entities can only live under slides.
			if ((tp != null) && (tp.getParentPath().getLastPathComponent() != _rootNode))
				tp = tp.getParentPath();		//SIDEEFFECT if not dropping directly on a slide, set the tp to the parent of the node below the loc as we don't have any element or connections on the top level
			// Dropping below the last row targets the last slide.
			if (tp == null)
			{
				tp = new TreePath(((DefaultMutableTreeNode)_rootNode.getLastChild()).getPath());
				if (tp == null)
				{
					dtdEvt.rejectDrop();	// don't let people drop on empty spot
					return;
				}
			}
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
		
			Slide slide = null;
			GraphicalEntity ge = null;
			Vector vMoving = (Vector)_vDnDContents.elementAt(1);
	
			if ((node == _vDnDContents.elementAt(0)) || vMoving.contains(node))	//we're not moving it here so don't do anything:
																						//	we're dropping the node at the same level so we would not move it so get out now
			{
				dtdEvt.rejectDrop();
				return;
			}
	
			DefaultMutableTreeNode parent = node;
			Enumeration enNodes = vMoving.elements();
			StorableList list = null;
			Serializable ser = null;
			// Each moved item is taken out of its owning list: the Presentation for a slide, or
			// the parent Slide (by id) for an entity. getParent still gives the original parent
			// here, because the tree removal is only queued.
			while (enNodes.hasMoreElements())
			{
				node = (DefaultMutableTreeNode)enNodes.nextElement();
				list = (node.getParent() == _rootNode ? (StorableList)_currentPres:(StorableList)((DefaultMutableTreeNode)node.getParent()).getUserObject());
				ser = (Serializable)node.getUserObject();
				if (ser instanceof GraphicalEntity)
					ser = ((GraphicalEntity)ser).getId();
				list.remove(ser);
				SwingUtilities.invokeLater(new RemoveNodeRunnable(node));
			}

			enNodes = vMoving.elements();
			// For slides, the target index comes from the tree while the moved slides are still in
			// it, and the Presentation has already lost them. Moving D onto B in A,B,C,D gives
			// index 1, and the result is A,D,B,C. Moving A onto C gives index 2, and the result is
			// B,C,A,D. Each queued removal runs before its insert, so the tree ends up in the same
			// order.
			if (_vDnDContents.elementAt(0) == _rootNode)		// last parent was the root so we must be adding slides
			{
				int index = _rootNode.getIndex(parent);
				while (enNodes.hasMoreElements())
				{
					node = (DefaultMutableTreeNode)enNodes.nextElement();
					slide = (Slide)node.getUserObject();
					// An index past the end of the Presentation appends the slide.
					if (index > _currentPres.size())
						_currentPres.add(slide);
					else
						_currentPres.insertAt(slide, index);
					// The node is still in the tree at this point, so isExpanded reports its
					// current state and the node keeps that state when it is re-inserted.
					SwingUtilities.invokeLater(new InsertNodeRunnable(node, _rootNode, index, _thisTree.isExpanded(new TreePath(node.getPath()))));
					++index;
				}
			}
			else										// adding graphical elements/connections to slides
			{
				// For entities, an id the target slide already holds is not added again. That
				// entity only leaves its source slide.
				slide = (Slide)parent.getUserObject();
				while (enNodes.hasMoreElements())
				{
					node = (DefaultMutableTreeNode)enNodes.nextElement();
					
					ge = (GraphicalEntity)node.getUserObject();
					if (!slide.contains(ge.getId()))
					{
						slide.add(ge.getId());
						SwingUtilities.invokeLater(new InsertNodeRunnable(node, parent, parent.getChildCount(),false));
					}
				}
			}
			// The drop is accepted with whatever action the user chose, and completion is reported
			// before the module is notified.
			dtdEvt.acceptDrop(dtdEvt.getDropAction());
			dtdEvt.dropComplete(true);
			_module.postPresModified(_cmc);
    }
 
 
    public void dragEnter(DropTargetDragEvent dtdEvt) 	{}
    public void dragExit(DropTargetEvent dtdEvt) 		{}
    /**
     * Dragging over the tree is accepted only while a drag started by this tree is in progress.
     */
    public void dragOver(DropTargetDragEvent dtdEvt) 	
    {
		if (_vDnDContents == null)
			dtdEvt.rejectDrag();
		else
	    	dtdEvt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }
    public void dropActionChanged(DropTargetDragEvent dtdEvt) {}

  protected CMapComponent _cmc = null;
  protected PresentationTree _thisTree = this;
  protected DefaultTreeModel _treeModel;
  protected PresTreeNode _rootNode;
  protected DropTarget TreeTarget;
  /**
   * Null unless a drag from this tree is in progress. It is set in dragGestureRecognized and
   * cleared in dragDropEnd, or when nothing qualifies to be moved.
   */
  protected Vector _vDnDContents = null;
  protected boolean bDragging;

  /**
   * The icons are loaded once for the class and shared by the renderer and the editor.
   */
  protected static final ImageIcon _slideIcon = 			PresentationBuilderPanel.loadImageIcon("slide.gif");
  protected static final ImageIcon _conceptIcon = 		PresentationBuilderPanel.loadImageIcon("concept.gif");
  protected static final ImageIcon _linkingPhraseIcon = PresentationBuilderPanel.loadImageIcon("linking.gif");
  protected static final ImageIcon _connectionIcon = 	PresentationBuilderPanel.loadImageIcon("connection.gif");
  protected static final ImageIcon _annotationIcon =	PresentationBuilderPanel.loadImageIcon("annotation.jpg");

  private class treeMouseListener extends MouseAdapter
  {
		 public void mousePressed(MouseEvent event)
		 {
		 	// Clicks do nothing while the tree is not editable.
		 	if (!_thisTree.isEditable())
		 		return;
			TreePath tp = getPathForLocation(event.getX(), event.getY());
			if (!SysUtils.isRightClick(event))
			{
			  // A plain click on empty space without the multi-select modifier clears the
			  // selection.
			  if ((tp == null)&&(!SysUtils.isMultiSelect(event)))
				setSelectionRow(-1);
			  return;
			}
			// A right click on a row that is not selected selects it first, so the popup commands
			// act on that row. A right click inside a multi-selection keeps that selection.
			if (!isPathSelected(tp))
				setSelectionPath(tp);
			_module._core.createPopup(_cwnd, null, "PresentationPopup", event.getComponent(), event.getX(), event.getY());
			}
  }

	/**
	 * The fonts are derived once from the first renderer font and shared by all rows: bold for
	 * selected rows, plain for the rest.
	 */
	protected static Font _SelectedFont = null;
	protected static Font _RegularFont = null;
		
  // This is a custom cell renderer for a tree node
  protected class LayoutTreeCellRenderer extends DefaultTreeCellRenderer
  {
		public LayoutTreeCellRenderer() 
		{
		}
	
		public Component getTreeCellRendererComponent(JTree tree,  Object value,  boolean sel,  boolean expanded,  boolean leaf,  int row,  boolean hasFocus)
		{
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)value;
			Object obj = treeNode.getUserObject();
			String lbl = treeNode.toString();
			// Slide rows are prefixed with their 1-based position, so the third slide named Intro
			// reads "3 Intro". The number is recomputed on each paint, so reordering renumbers the
			// rows.
			if ((obj != null)&&(obj instanceof Slide)&&(treeNode.getParent()!=null))
			{
				int index = treeNode.getParent().getIndex(treeNode) ;
				if (index >= 0)
				{
					++index;	// 0-based->1-based
					lbl = index + " " + lbl;
				}
			}
		
			super.getTreeCellRendererComponent(tree, lbl, sel,
			expanded, leaf, row,hasFocus);
			// Every row has a fixed size of 230 by 20 pixels.
			Dimension d = new Dimension(230,20);
			setSize(d);
			setPreferredSize(d);
			setMinimumSize(d);
			// The selection colors match an unselected row, so the bold font is the only thing
			// that marks a selected row.
			setBorderSelectionColor(Color.WHITE);
			setBackgroundSelectionColor(Color.WHITE);
			setTextSelectionColor(Color.BLACK);
			if (_SelectedFont == null)
			{
				Font f = getFont();
				_SelectedFont = new Font(f.getName(), Font.BOLD, f.getSize());
				_RegularFont = new Font(f.getName(), Font.PLAIN, f.getSize());
			}
			if (sel)
				setFont(_SelectedFont);
			else
				setFont(_RegularFont);	
			// The root and nodes with no user object get no icon. Other nodes get an icon
			// according to the user object's type.
			if ( obj == null || treeNode.equals(_rootNode))
			setIcon(null);
			else if ((obj != null)&&(obj instanceof Slide))
			setIcon(_slideIcon);
			else if (obj instanceof GraphicalConcept)
			setIcon(_conceptIcon);
			else if (obj instanceof GraphicalLinkingPhrase)
			setIcon(_linkingPhraseIcon);
			else if (obj instanceof GraphicalConnection)
			setIcon(_connectionIcon);
			else if (obj instanceof AnnotateGraphicalEntity)
			setIcon(_annotationIcon);
			else
			{
			System.out.println("Unknown Object Type setting Icon to Null");
			setIcon(null);
			}
			return this;
		}
	}
 
  protected class LayoutTreeCellEditor extends DefaultTreeCellEditor
  {
	protected LayoutTreeCellEditorListener _listener;

	public LayoutTreeCellEditor(JTree tree,DefaultTreeCellRenderer renderer)
	{
	    super(tree,renderer);
	    editingIcon = _slideIcon;
	    _listener = new LayoutTreeCellEditorListener();
	    addCellEditorListener(_listener);
	}

	/**
	 * Only slide nodes get an editor, seeded with the slide name. The node is handed to the
	 * listener so editingStopped knows which Slide to rename.
	 */
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
	{
		if (((DefaultMutableTreeNode)value).getUserObject() instanceof Slide)
		{
		    Slide slide = (Slide)((DefaultMutableTreeNode)value).getUserObject();
		    Component c = super.getTreeCellEditorComponent(tree, slide.getName(), isSelected, expanded, leaf, row);
			
		    editingIcon = _slideIcon;
		    _listener.setNode((PresTreeNode)value);
		    return c;
	}
		return null;
  }

    /**
     * A mouse event on a non-slide row is not editable. A click away from every row causes a
     * NullPointerException that is caught, and the decision then falls to the superclass.
     */
    public boolean isCellEditable(EventObject eventObj)
    {
    	try{
		if (eventObj instanceof MouseEvent)
  		{
  			TreePath tp = _thisTree.getPathForLocation(((MouseEvent)eventObj).getX(), ((MouseEvent)eventObj).getY());
  			if (!(((DefaultMutableTreeNode)tp.getLastPathComponent()).getUserObject() instanceof Slide))
  				return (false);
  		}
  	}
  	catch (NullPointerException e) {}
		return (super.isCellEditable(eventObj));
    }

  }

  protected class LayoutTreeCellEditorListener implements CellEditorListener
  {
		protected PresTreeNode _EditSlideNode;
		protected Slide _slide;
		
		public void editingStopped(ChangeEvent event)
		{
			if (_EditSlideNode == null)
				return;
			// Listeners added to a DefaultTreeCellEditor are registered on its real editor, a
			// DefaultCellEditor, and that editor is the event source.
			DefaultCellEditor dce = (DefaultCellEditor)event.getSource();
			String nName = (String)dce.getCellEditorValue();

			Enumeration enSlides = _rootNode.children();
			PresTreeNode slideNode = null;
		
			while (enSlides.hasMoreElements())
			{
				slideNode = (PresTreeNode)enSlides.nextElement();
				if (slideNode == _EditSlideNode)
					;
			}	
			// The new name is stored on the Slide. nodeChanged makes the row repaint and resize
			// for the new label.
			_slide.setName(nName);
			_EditSlideNode.setUserObject(_slide);
			_treeModel.nodeChanged(_EditSlideNode);
			
			// Clearing the fields makes a later editingStopped without a new setNode call do
			// nothing.
			_EditSlideNode = null;
			_slide = null;
		}
	   	public void setNode(PresTreeNode editSlideNode)	
	    {   
	    	_EditSlideNode = editSlideNode;   
	    	_slide = (Slide)_EditSlideNode.getUserObject();
	    }
		public void editingCanceled(ChangeEvent event)	{ _EditSlideNode = null; }
  }

	public class PresTreeNode extends DefaultMutableTreeNode
	{
		public PresTreeNode(Object obj) { super(obj); }
		/**
		 * Nodes show their node label, a connection shows "first -> second" from its two node
		 * labels, an annotation shows its text, and a slide shows its name. Anything else, such as
		 * the root's string, uses its own toString.
		 */
		public String toString()
		{
			if (userObject instanceof GraphicalNode)
				return (((GraphicalNode)userObject).getNodeLabel());
			if (userObject instanceof GraphicalConnection)
			{
				GraphicalConnection gc = (GraphicalConnection)userObject;
				return(gc.getFirstGraphicalNodeRef().getNodeLabel()+ " -> " + gc.getSecondGraphicalNodeRef().getNodeLabel());
			}
			if (userObject instanceof AnnotateGraphicalEntity)
			{
				AnnotateEntity ae = (AnnotateEntity)((AnnotateGraphicalEntity)userObject).getEntityRef();
				return (ae.getAnnotationText());
			}
			if (userObject instanceof Slide)
				return (((Slide)userObject).getName());
			return(userObject.toString());
		}
	}


   public class PresTransferable implements Transferable
    {
    	public DataFlavor[] getTransferDataFlavors() { return _flavors; }

    	public boolean isDataFlavorSupported(DataFlavor flavor)   {    	    for (int i = 0; i < _flavors.length; ++i)	    if (_flavors[i].equals(flavor))     {	    	return(true);	}	    return(false);	}

  		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException	{		if (!isDataFlavorSupported(flavor)) 					throw new UnsupportedFlavorException(flavor);	    return("Hello");	}

		protected DataFlavor[] _flavors = {PRES_TRANS_FLAVOR};
    }
    
    /**
     * This flavor uses Vector as its representation class, which gives the serialized-object MIME
     * type. It exists only so that drop can recognize drags from this tree.
     */
    public static final DataFlavor PRES_TRANS_FLAVOR = new DataFlavor(Vector.class, "PRES_TRANS_FLAVOR");
    
	/**
	 * Queued with invokeLater so that tree-model changes happen on the event thread, after the
	 * data change has been made.
	 */
	public class InsertNodeRunnable implements Runnable
	{
		private DefaultMutableTreeNode _node;
		private MutableTreeNode _parent;
		private int _index;
		
		public InsertNodeRunnable(DefaultMutableTreeNode node, MutableTreeNode parent, int index, boolean bExpand)
		{
			_node = node;
			_parent = parent;
			_index = index;
			_bExpand = bExpand;
		}

		public void run()
		{
			// An index that is negative or larger than the child count means the node is appended.
			if ((_index > _parent.getChildCount())||(_index < 0))
			_index = _parent.getChildCount();
			_treeModel.insertNodeInto(_node, _parent, _index);
			int iChildCount = _parent.getChildCount();
			if (iChildCount <= 1)// the first child needs a full reload
			_treeModel.reload ();// to make the JTree refresh
			if (_bExpand)
			expandPath(new TreePath(_node.getPath()) );
			// After inserting an entity, the selection moves to its slide. After inserting a
			// slide, the new slide is selected.
			if (_node.getUserObject() instanceof GraphicalEntity)
				_node = (PresTreeNode)_node.getParent();
			TreePath tp = new TreePath(_node.getPath());
			setSelectionPath(tp);
		}
		
		private boolean _bExpand = false;
	}

	public class RemoveNodeRunnable implements Runnable
	{
		private MutableTreeNode _node;
		
		public RemoveNodeRunnable(MutableTreeNode node) { _node = node; }
		
		/**
		 * removeNodeFromParent fires the model events. When the last slide is gone, the root is
		 * shown again so its placeholder text appears.
		 */
		public void run()
		{
		  _treeModel.removeNodeFromParent(_node);
		  if (_rootNode.getChildCount() <= 0)
		  	_thisTree.setRootVisible(true);//no slides left, so show the root
		}
	}

}
