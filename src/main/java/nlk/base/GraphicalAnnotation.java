/*
 * Draws an Annotation's polylines and positioned strings, and makes them follow the GraphicalNode
 * it may be attached to. setAttachedNode records the node's position, and each drawEntity call
 * shifts the lines and strings by how far the node has moved since then, before drawing them.
 */
package nlk.base;

import java.awt.Point;
import java.util.Vector;

public class GraphicalAnnotation extends GraphicalEntity
{
	public GraphicalAnnotation()
	{
		super(TRANSIENT_VARIABLE_COUNT);
	}

	/**
	* Draws the annotation's lines and strings, moving them along with the attached node.
	*
	* @param dc
	*
	*/
	public void drawEntity(DrawingContext dc)
	{
		int xDiff = 0;
		int yDiff = 0;
		// The offset is measured from the position recorded at the last draw, and that record is
		// updated here, so each move is applied once. Example: recorded (10,20) with the node now
		// at (15,18) gives xDiff 5 and yDiff -2, and the record becomes (15,18).
		if(null!=_attachedGraphicalNode)
		{
			if(_attachedGraphicalNode.getX()!=_nodeOrgX)
				xDiff = _attachedGraphicalNode.getX() - _nodeOrgX;
			if(_attachedGraphicalNode.getY()!=_nodeOrgY)
				yDiff = _attachedGraphicalNode.getY() - _nodeOrgY;
			_nodeOrgX = _attachedGraphicalNode.getX();
			_nodeOrgY = _attachedGraphicalNode.getY();
		}

		//Draw lines
		Vector lines = this.getAnnotationRef().getLines();
		for(int i=0; i<lines.size(); i++)
		{
			Line temp = (Line)lines.elementAt(i);
			temp.updateLinePosition(xDiff, yDiff);
			// The points are copied into parallel x and y arrays because drawPolyline takes them
			// in that form.
			int xPoints[] = new int[temp._points.size()];
			int yPoints[] = new int[temp._points.size()];
			for(int j=0; j<temp._points.size(); j++)
			{
				xPoints[j] = ((Point) temp._points.elementAt(j)).x;
				yPoints[j] = ((Point) temp._points.elementAt(j)).y;
			}
			dc.graphics.setColor(temp._color);
			dc.graphics.drawPolyline(xPoints, yPoints, temp._points.size());
		}
		Vector strings = this.getAnnotationRef().getTextStrings();
		for(int j=0; j<strings.size(); j++)
		{
			PosString ps = (PosString) strings.elementAt(j);
			// Strings are moved in place, so the shift carries over to later draws.
			ps.setX(ps.getX() + xDiff);
			ps.setY(ps.getY() + yDiff);
			dc.graphics.drawString(ps._string, ps.getX(), ps.getY());
		}
	}

	public Annotation getAnnotationRef()
	{
		return (Annotation) super.getEntityRef();
	}

	/**
	* @param an
	*
	*/
	public void setAnnotationRef(Annotation an)
	{
		if(null == an) throw new NullPointerException("an");
		super.setEntityRef(an);
	}

	/**
	* @param gn
	*
	*/
	public void setAttachedNode(GraphicalNode gn)
	{
		this._attachedGraphicalNode = gn;
		// gn must not be null, as its position is read here to set the origin that drawEntity
		// measures moves from.
		this._nodeOrgX = gn.getX();
		this._nodeOrgY = gn.getY();
	}

	public GraphicalNode getAttachedNode()
	{
		return this._attachedGraphicalNode;
	}

	public boolean hasNodeAttached()
	{
		if(this._attachedGraphicalNode == null)
			return false;
		else
			return true;
	}

	private int _nodeOrgX;
	private int _nodeOrgY;
	private GraphicalNode _attachedGraphicalNode;
	private static final int TRANSIENT_VARIABLE_COUNT = 0;
}
