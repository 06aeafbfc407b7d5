/*
 * Base node for the folder browser's Swing tree. It holds an id, an optional parent id, an icon
 * and a label, plus display flags (pseudo-selection, focus, validity, drop target, loading) that
 * other code sets and reads. Every label goes through AccentComposer.composeAccents whenever it is
 * set. Validity is pushed down the whole subtree, so every descendant is assumed to be a ViewNode.
 * getChildRIs gathers the resource infos behind place, folder and resource children.
 */
package nlk.folderBrowser;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.util.AccentComposer;
import nlk.util.DropSelection;

public class ViewNode 
	extends DefaultMutableTreeNode
	implements DropSelection
{

/*-----------------------------------------------------------------------------------------*/
	public ViewNode()
	{
		// Leaves icon and label null, so toString returns null until setLabel is called.
		_id = new ObjectId();
	}

/*--------------------------------------------------------------------------------------------*/
	public ViewNode(ObjectId id)
	{
		// Unlike the icon-taking constructors, this one does not check the id for null.
		_id = id;
	}

/*--------------------------------------------------------------------------------------------*/
	public ViewNode(ImageIcon nodeIcon, String label)
	{
		// Constructors that take an icon reject null arguments at once with a NullPointerException
		// naming the argument.
		if (nodeIcon == null)
		throw new NullPointerException("nodeIcon");
		if (label == null)
			throw new NullPointerException("label");

		_nodeIcon = nodeIcon;
		_label = AccentComposer.composeAccents(label);
		_id = new ObjectId();	
		// Without an explicit parent id, getParentId returns null.
		_parentId = null;
	}
	
/*--------------------------------------------------------------------------------------------*/
	public ViewNode(ImageIcon nodeIcon, String label, ObjectId id)
	{
		if (nodeIcon == null)
			throw new NullPointerException("nodeIcon");
		if (label == null)
			throw new NullPointerException("label");
		if (id == null)
			throw new NullPointerException("id");

		_nodeIcon = nodeIcon;
		_label = AccentComposer.composeAccents(label);
		_id = id;
		_parentId = null;
	}

/*--------------------------------------------------------------------------------------------*/
	public ViewNode(ImageIcon nodeIcon, String label, ObjectId id, ObjectId parentId)
	{
		if (nodeIcon == null)
			throw new NullPointerException("nodeIcon");
		if (label == null)
			throw new NullPointerException("label");
		if (id == null)
			throw new NullPointerException("id");
		// This is the one constructor that demands a parent id, so getParentId is non-null for
		// nodes built through it.
		if (parentId == null)
			throw new NullPointerException("parentId");

		_nodeIcon = nodeIcon;
		_label = AccentComposer.composeAccents(label);
		_id = id;
		_parentId = parentId;
	}
	
/*--------------------------------------------------------------------------------------------*/
	public ImageIcon getIcon(boolean expanded)
	{
		// The expanded flag is not used here; the same icon is returned in both states.
		return _nodeIcon;
	}

/*-----------------------------------------------------------------------------------------*/
	public void setIcon(ImageIcon nodeIcon)
	{
		if (nodeIcon == null)
		throw new NullPointerException("nodeIcon");		
		
		_nodeIcon = nodeIcon;
	}

	public String getLabel()
	{
		return _label;
	}

/*-----------------------------------------------------------------------------------------*/
	public ObjectId getId()
	{
		return _id;
	}

/*-----------------------------------------------------------------------------------------*/
	public ObjectId getParentId()
	{
		return _parentId;
	}

/*--------------------------------------------------------------------------------------------*/
	public void setPseudoSelected(boolean sel)
	{
		_sel = sel;
	}

/*--------------------------------------------------------------------------------------------*/
	public boolean isPseudoSelected()
	{
		return _sel;
	}

/*--------------------------------------------------------------------------------------------*/
	public void setFocus(boolean focus)
	{
		_focus = focus;
	}

/*--------------------------------------------------------------------------------------------*/
	public boolean hasFocus(boolean focus)
	{
		// The argument is ignored; the stored focus flag is returned.
		return _focus;
	}

/*--------------------------------------------------------------------------------------------*/
	public void setValid(boolean valid)
	{
		_valid = valid;

		// Recurses through the whole subtree, so invalidating a folder also invalidates everything
		// under it; a non-ViewNode child would throw ClassCastException.
		Enumeration kids = children();
		while (kids.hasMoreElements())
		{
			ViewNode child = (ViewNode)kids.nextElement();
			child.setValid(valid);
		}
	}

/*--------------------------------------------------------------------------------------------*/
	public boolean isValid()
	{
		return _valid;
	}

/*--------------------------------------------------------------------------------------------*/
	public void setDropTarget(boolean isDropTarget)
	{
		_isDropTarget = isDropTarget;		
	}

/*--------------------------------------------------------------------------------------------*/
	public boolean isDropTarget()
	{
		return _isDropTarget;
	}

/*-----------------------------------------------------------------------------------------*/
	public void setLabel(String label)
	{
		// Like the constructors, it composes accents, so a label read back may differ in code
		// points from the one passed in.
		_label			= AccentComposer.composeAccents(label);
	}

/*-----------------------------------------------------------------------------------------*/
	public String toString()
	{
		// The label is what a default JTree renderer shows for this node.
		return _label;
	}

/*-----------------------------------------------------------------------------------------*/
	protected void sortChildren(Comparator comparator)
	{
    	// Sorts the inherited children vector in place. That vector is null until a child is
    	// inserted, so call this only on a node with children. No tree-model event is fired, so
    	// the caller must notify the model.
    	Collections.sort(children, comparator);
	}

/*-----------------------------------------------------------------------------------------*/
	public boolean isLoading()
	{
		return _loading;
	}

/*-----------------------------------------------------------------------------------------*/
	public void setLoading(boolean loading)
	{
		_loading = loading;
	}

/*-----------------------------------------------------------------------------------------*/
	public Vector getChildRIs()
	{
		// Children of other kinds are skipped, so the result can be shorter than getChildCount.
		Vector childRIs  = new Vector(); 

		int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			ViewNode child = (ViewNode)getChildAt(i);

			if (child instanceof PlaceNode)
			{
				// A place contributes the resource info of its root folder, and only when it has
				// place info.
				PlaceInfo pi = ((PlaceNode)child).getPlaceInfo();
				if (pi != null)
				{
					childRIs.add(pi.getRootFolderInfo());
				}
			}
			else if (child instanceof FolderNode)
			{
				childRIs.add(((FolderNode)child).getResourceInfo());
			}
			else if (child instanceof ResourceNode)
			{
				childRIs.add(((ResourceNode)child).getResourceInfo());
			}
		}

		return childRIs;
	}

/*--------------------------------------------------------------------------------------------*/
	protected boolean _loading 		= false;
	protected ImageIcon _nodeIcon;
	protected ObjectId _id;		
	protected ObjectId _parentId;
	protected String _label;
	protected boolean _valid 		= true;
	/**
	 * Holds one of the *_CHANGED codes below, starting at NOTHING_CHANGED.
	 */
	protected int _whatChanged 		= NOTHING_CHANGED;
	public static final int NOTHING_CHANGED = 0;
	protected boolean _isDropTarget = false;
	public static final int LABEL_CHANGED = 1;
	protected boolean _sel 			= false;
	protected boolean _focus 		= false;
} // ViewNode
