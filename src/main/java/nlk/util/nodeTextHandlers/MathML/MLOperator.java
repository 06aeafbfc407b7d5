package nlk.util.nodeTextHandlers.MathML;

import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.LocalStyleInfo;
import nlk.util.nodeTextHandlers.TextDrawHandler;

/**
 * Single, non-editable operator character such as an integral sign, drawn larger than the
 * surrounding text.
 */
public class MLOperator extends TextDrawHandler implements AbstractMLItem {

	public MLOperator(String tag, String character) {
		_tag = tag;
		_char = character;
	}
	
	protected String _tag = "int";
	protected String _char = "&int;";
	
	public String getMLTag() { return _tag; }

	
	/**
	 * Get the text as a MathML string
	 * @return A MathML string representation of the values of this container.
	 */
	public String getText() {
		return "<" + _tag + "/>";
	}

	/**
	 * Create a new MathML operator character object with this object's tag and character.
	 * @param parent The containing object
	 */
	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {
		
		// A new instance is built from this object's tag and character. The tag and tokenizer
		// passed in are not read.
		MLOperator mo = new MLOperator(_tag, _char);
		mo.initialize(MathMLUtils.decodeSpecialCharacters(_char), parent);
		return mo;
	}
	
	/** 
	 * <p>This implementation of layoutItem(...) scales the text size by 1.8.</p>
	 */
	public void layoutItem(Vector vStyles) {
		// 12 pt is used when no size style covers this operator.
		float ptSize = 12f;
		if (vStyles != null && !vStyles.isEmpty()) {
			int offset = (_parent == null ? 0 : _parent.getIndexOfChild(this));
			LocalStyleInfo lsi = null;
			// The style vector is cloned before size entries are replaced, so the caller's styles
			// are left unchanged.
			vStyles = (Vector)vStyles.clone();
			Object[] styles = vStyles.toArray();
			for (int i = 0; i < styles.length; i++)	{
				lsi = (LocalStyleInfo)styles[i];
				// -99 marks an undefined start or end index
				if (lsi._attrib != null && lsi._value != null &&
						lsi._attrib == TextAttribute.SIZE && 
						(lsi._startIndex == -99 || lsi._startIndex < offset+1) &&
						(lsi._endIndex == -99 || lsi._endIndex > offset)) {
					LocalStyleInfo lsitmp = new LocalStyleInfo(lsi);
					ptSize = ((Float)lsi._value).floatValue();
					// The operator is drawn 1.8 times the covering size, so 10 pt text gives 18
					// pt.
					ptSize *= 1.8f;
					lsitmp._value = Float.valueOf(ptSize);
					vStyles.removeElementAt(i);
					vStyles.insertElementAt(lsitmp, i);
				}
			}
		}
		super.layoutItem(vStyles);
		Rectangle2D.Double r2d = super.getBounds2D();
		// The baseline is set at height / 1.3, for example 26 high gives baseline 20 and descent
		// 6.
		_baseline = r2d.height / 1.3;
		_decent = r2d.height - _baseline;
	}
	
	public double _baseline = 0d;
	public double _decent = 0d;
	
	public double getBaseline() {
		return _baseline;
	}
	
	public double getDecent() {
		return _decent;
	}
	
	/**
	 * Not implemented.
	 * @see nlk.util.nodeTextHandlers.DrawHandler#getNumCursorPositions()
	 */
	public int getNumCursorPositions() { return 0; }
	/**
	 * Not implemented.
	 * @see nlk.util.nodeTextHandlers.DrawHandler#add(java.lang.String, int, boolean)
	 */
	public int[] add(String text, int index, boolean bInsert) { return null; } 
	/**
	 * Not implemented.
	 * @see nlk.util.nodeTextHandlers.DrawHandler#remove(int, int)
	 */
	public String remove(int iStart, int iEnd) { return null; }
	

	public boolean isEditable() {
		return false;
	}
}
