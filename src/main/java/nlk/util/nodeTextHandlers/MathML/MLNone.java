package nlk.util.nodeTextHandlers.MathML;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.util.nodeTextHandlers.DrawHandler;

/**
 * Placeholder for an empty MathML slot. It has zero size, no children and draws nothing.
 */
public class MLNone extends AbstractMLNItemContainer {

	/**
	 * Gets closing segment of MathML tag of this container.
	 * @return "none"
	 */
	public String getMLTag() { return "none"; }
	
	/**
	 * Parse MLNone from stream.
	 */
	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {
		MLNone none = new MLNone();
		none.initialize(null, parent);
		return none;
	}
	

	public String getText() {
		return "<none/>";
	}
	
	/**
	 * Placeholder method to short-circuit procedures. Does nothing.
	 */
	public void draw(Graphics2D g) { }
	

	public boolean initialize(Object obj, DrawHandler parent) {
		// Resets every child structure to empty so layout and drawing have nothing to process.
		setSize(0);
		_parent = parent;
		
		_vMLItems = new Vector(0);
		_iIndices = new int[0];
		_ptLocations = new Point2D.Double[0];		
		_iLength = 0;

		_bounds.width = 0;
		_bounds.height = 0;

		return true;
	}
	
	/**
	 * Placeholder method to short-circuit procedures. Does nothing.
	 */
	public void layoutItems(Vector vStyles) { }
	
	public int getSelectionType(int iStart, int iEnd) {
		// An empty item covers the single position at its index within the parent. Reversed ranges
		// are swapped first.
		int offset = (_parent == null ? 0 : _parent.getIndexOfChild(this));
		if (iStart > iEnd) {
			int iTmp = iStart;
			iStart = iEnd;
			iEnd = iTmp;		
		}
		// 2: total selection, 0: no selection
		return iEnd > offset && iStart <= offset ? 2 : 0; 
	}
	
	/**
	 * MathML structures do not vertically center elements within themselves (within their bounds) 
	 * and as MathML in many cases is a series of nested structures, we do not want a header baseline 
	 * nor do we want any leading.
	 */
	public void setOverrideBlankLineHeight(double dHeight) {
	}
	public void setOverrideLeading(double dLeading) {
	}
}
