package nlk.base;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;

public class ExtPoint extends Point implements Serializable
{

	/**
	* ExtPoint constructor
	*
	*/
	///ExtPoint is extension to AWT Point Class, which provides extra functionality
	public ExtPoint()
	{
		super();
	}

	/**
	* ExtPoint constructor
	*
	* @param X
	* @param Y
	*
	*/
	public ExtPoint(int X, int Y)	
	{
		super(X,Y);
	}

	/**
	* ExtPoint constructor
	*
	* @param p
	*
	*/
	public ExtPoint(Point2D p)
	{
		// Coordinates are truncated toward zero, for example 2.9 becomes 2 and -2.9 becomes -2.
		super((int) p.getX(),(int) p.getY());
	}

	/**
	 * Expects "x:y", for example "3:-4". Text without a colon fails in substring.
	 */
	public ExtPoint(String point)
	{
		super(
			Integer.parseInt(point.substring(0,point.indexOf(':'))),
			Integer.parseInt(point.substring(point.indexOf(':')+1,point.length()))
		);
	}

 
	public String toString()
	{
		return "" + x + ":" + y;
	}
	private static final long serialVersionUID = -848063302202615305L;
}
