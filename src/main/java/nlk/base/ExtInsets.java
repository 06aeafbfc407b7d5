package nlk.base;

import java.awt.Insets;
import java.io.Serializable;
import java.util.StringTokenizer;

public class ExtInsets extends Insets implements Serializable
{

	/**
	* ExtInsets constructor
	*
	* @param top
	* @param left
	* @param bottom
	* @param right
	*
	*/
	///A class used to add new functionality to the AWT Insets class
	public ExtInsets(int top, int left, int bottom, int right)
	{
		super(top, left, bottom, right);
	}

	public ExtInsets(Insets insets)
	{
		super(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * Expects the form "top:left:bottom:right", for example "1:2:3:4". Missing tokens throw
	 * NoSuchElementException and non-numeric ones throw NumberFormatException.
	 */
	public ExtInsets( String insets )
	{
		super(0,0,0,0);
		StringTokenizer st = new StringTokenizer( insets, ":" );
		this.top = Integer.parseInt(st.nextToken());
		this.left = Integer.parseInt(st.nextToken());
		this.bottom = Integer.parseInt(st.nextToken());
		this.right = Integer.parseInt(st.nextToken());
	}
	/**
	 * Produces the same colon form the String constructor parses, so a value can round-trip as
	 * text.
	 */
	public String toString()
	{
		return "" + top + ":" + left + ":" + bottom + ":" + right;
	}
	private static final long serialVersionUID = -4932234759466191135L;
}
