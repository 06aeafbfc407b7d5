package nlk.util.nodeTextHandlers.MathML;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.util.nodeTextHandlers.DrawHandler;

/**
 * Holds no content and draws nothing; a bounds 1 wide and 5 high keeps a space visible to layout,
 * and the newline form is kept for round-tripping.
 */
public class MLSpace implements AbstractMLItem
{
	public AbstractMLItem parse(String tag, StringTokenizer stok, 
								AbstractMLItem parent)
	{
		MLSpace mspace = new MLSpace();
		// Only this exact token text marks a line break, so any other attribute form or spacing
		// parses as a plain space.
		mspace._bIsNewLine = tag.equals("mspace linebreak=\"newline\"/>");
		mspace.initialize(null, parent);
		return mspace;
	}
	
	public boolean isNewLine() {return _bIsNewLine;}
	
	protected DrawHandler _parent = null;
	protected boolean _bDrawAsTextEdit = false;
	protected boolean _bDrawCursor = false;
	protected int _iCursorPos = 0;
	protected int _iSelStart = -1;
	protected int _iSelEnd = -1;
	protected Rectangle2D.Double _bounds = 
			new Rectangle2D.Double(0,0,1,5);
	protected int _iLength = 0;
	protected boolean _bIsNewLine = false;
	protected boolean _bDrawnAsScript = false;
	
	
	public void setDrawAsScript(boolean bDrawAsScript) {_bDrawnAsScript = bDrawAsScript;}
	/**
	 * Inherits script status from its parent, so a space inside a drawn-as-script index also
	 * counts as script.
	 */
	public boolean isDrawnAsScript() {return _bDrawnAsScript||(_parent != null && _parent.isDrawnAsScript());}

	public boolean isEditable() {return false;}
	public String getText() 
	{
		StringBuffer sb = new StringBuffer();
		if (_bIsNewLine)
			sb.append("<mspace linebreak=\"newline\"/>");
		else
			sb.append("<mspace/>");
		
		return sb.toString();
	}
	public void draw(Graphics2D g) {}
	
	public String getMLTag() {return "mspace";}
	public boolean initialize(Object obj, DrawHandler parent)
	{
		// Initialization fails unless the parent is itself an ML item; the object argument is
		// ignored.
		if (parent instanceof AbstractMLItem)
		{
			_parent = parent;
			return true;
		}
		else
			return false;
	}

	protected Vector _vLocalStyles = null;	
	
	/**
	 * Styles are only stored for getStyles; they never change the fixed bounds.
	 */
	public void layoutItem(Vector vStyles) {_vLocalStyles = vStyles;}
	public Vector getStyles() {return _vLocalStyles;}
	
	/**
	 * Set the horizontal alignment of the elements managed by this 
	 * handler.
	 */
	public void setHorizontalAlignment(int iHorAlign) {}
	
	/**
	 * Set the selection range for this element.  Set start and end to 
	 * be -1 to remove the selection.
	 */
	public void setSelection(int iStart, int iEnd) 
	{
		_iSelStart = iStart;
		_iSelEnd = iEnd;		
	}
	
	/**
	 * Tell this DrawHandler if it should be drawn with the textedit
	 * cursor.  This is different from the regular drawing cursor.
	 */
	public void setDrawAsTextEdit(boolean bDrawAsTextEdit)
	{
		_bDrawAsTextEdit = bDrawAsTextEdit;
	}
	
	/**
	 * Tell this DrawHandler if it should be drawn with the drawing 
	 * cursor.  This is intended to be used mostly with the MLPage.
	 */
	public void setDrawCursor(boolean bDrawCursor) {_bDrawCursor = bDrawCursor;}
	
	/**
	 * For DrawHandlers that manage editable objects (ones that first had 
	 * isEditable() called on them and received true), this function will set
	 * the cursor to the index in the text.
	 */
	public void setCursorPos(int iPos) {_iCursorPos = iPos;}

	/**
	 * For DrawHandlers that manage editable objects (ones that first had 
	 * isEditable() called on them and received true), this function will 
	 * return the index in the text where the cursor is.
	 */
	public int getCursorPos() {return _iCursorPos;}
	
	/**
	 * This element is drawn as an edit cursor, not just a text cursor,
	 * this is intended to be used with the MLTextBox.
	 */
	public void drawCursor(Graphics2D g2d) {}
	
	/**
	 * This method is called on editable objects; if the object is not 
	 * editable, then this should be null, not 0 for array size.
	 * This method should return the array of any modifications of the styles
	 * that it does, or null if none were done.  The way this array is arranged
	 * is the changes in the 0th and 1st position relate to the first
	 * char that is changed, the 2nd and 3rd relate to the second char
	 * that is changed, etc.
	 * 
	 * This function should be implemented such that this method is for
	 * inserting a stream of characters; it may not be implemented
	 * to account for the possibility of the input object being a non-editable
	 * object (such as an equation).
	 */
	public int[] add(String text, int index, boolean bInsert) 
	{
		return null;
	}
	
	public String remove(int iStart, int iEnd) {return null;}
	
	// A space takes a single cursor position.
	public int getNumCursorPositions() {return 1;}

	// Get the index of the start of the line that this position is in.
	// For non-textedit items, just return 0.
	public int getIndexOfLineStart(int iPos) {return 0;}
	
	// Get the index of end of the line that this position is in.
	// For non-textedit items, just return 0.
	public int getIndexOfLineEnd(int iPos) {return 0;}

	// Return the index of the next element when moving in the direction left-to-right.
	// return -1 if there are none.  For non-editable objects, return 0.
	public int getIndexOfNextElement(int iPos) {return 0;}

	// Return the index of the next element when moving in the direction right-to-left.
	// return -1 if there are none.  For non-editable objects, return 0.
	public int getIndexOfPrevElement(int iPos) {return 0;}

	// Find the index of the character that is the closest to the passed in position
	// on the line above.  If there isn't a line above, return -99; return 0 for
	// non-editable objects.
	public int getIndexOfLineAbove(int iPos, double x) {return 0;}

	// Find the index of the character that is the closest to the passed in position
	// on the line below.  If there isn't a line below, return -99; return 0 for
	// non-editable objects.
	public int getIndexOfLineBelow(int iPos, double x) {return 0;}
	
	public Rectangle2D.Double getBoundsOfTextPos(int iPos) {return null;}
	
	/**
	 * This function will return, if possible, the index of the insertion
	 * point into the text that the passed in point represents.  If it 
	 * does not match, return -1
	 */
	public int getIndexAtPoint(Point2D pt) {return 0;}

	public Point getCursorBoundsAt(int iPos) {return null;}
	
	// Get the index that the passed in child should be inserted at to
	// be displayed in the proper order.
	public int getIndexOfChild(DrawHandler child) {return 0;}
	
	// Get the location of the passed in child.
	public Point2D.Double getLocationOfChild(DrawHandler child) {return null;}
	
	public DrawHandler getParent() {return _parent;}
	
	public String getSelectedText() {return getText();}
	
	// Return the baseline to be consistent with the height of a StringDrawHandler
	public double getBaseline() {return 3;}
	// Return the descent to be consistent with the height of a StringDrawHandler
	public double getDecent() {return 2;}
	
	/**
	 * Returns a clone so callers cannot change the stored bounds.
	 */
	public Rectangle2D.Double getBounds2D() {return (Rectangle2D.Double)_bounds.clone();}
	
	public DrawHandler getNewInstance() {return null;}
	
	// Return true if the passed in text can be handled by this DrawHandler
	// in its current state (e.g., the MLItemHandler should only handle
	// <mnone>...</mnone> when passed as a text string).
	public boolean canHandleText(String sContents) {return false;}
		
	/**
	 * Get the type of selection that this element has.  The ranges passed in
	 * are the start and end ranges for the entire MLine.  Therefore, the
	 * element must find its own ranges relative to that.
	 */
	public int getSelectionType(int iStart, int iEnd)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
		// Make sure iStart < iEnd, otherwise things will go BOOM.
		if (iStart > iEnd)
		{
			int iTmp = iStart;
			iStart = iEnd;
			iEnd = iTmp;
		}

		// Returns 0 when the range misses the single position, 2 when it covers it fully and 1
		// otherwise; the arguments are swapped first so the range is always ordered.
		if (iEnd > offset && iStart < offset + getNumCursorPositions()) 
		{
			if (iStart > offset || iEnd < offset + getNumCursorPositions())
				return 1;
			else
				return 2;
		}
		else
			return 0;
	}
	
	public void setOverrideBlankLineHeight(double dHeight) {}
	public void	setOverrideLeading(double dLeading) {}
}
