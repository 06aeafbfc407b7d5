package nlk.base;

import java.awt.Color;
import java.awt.Point;
import java.io.Serializable;
import java.util.Vector;

/**
 * A free-hand line of an annotation: the points of a polyline and its colour.
 */
public class Line implements Serializable
{
	public Line(Color color)
	{
		_color = color;
	}

	public void addPoint(Point p)
	{
		// The Point itself is stored, not a copy.
		if (p == null)
			throw new NullPointerException("p");
		_points.addElement(p);
	}

	/**
	 * Moves every point by the given offset (the annotation follows its node).
	 */
	public void updateLinePosition(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
			return;
		// translate changes the stored Point objects, so anyone still holding a Point passed to
		// addPoint sees it move as well.
		for (int i = 0; i < _points.size(); i++)
			((Point) _points.elementAt(i)).translate(dx, dy);
	}

	/** Points of the polyline, in drawing order. */
	public Vector _points = new Vector();

	public Color _color;

	private static final long serialVersionUID = 1L;
}
