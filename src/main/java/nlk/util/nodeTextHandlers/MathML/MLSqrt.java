/*
 * Parses an msqrt element as a root with an empty placeholder index at position 0, reusing the
 * inherited root layout, drawing and selection.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;
import java.util.Vector;

public class MLSqrt extends MLRoot
{
	public String getMLTag() {return "msqrt";}

	public AbstractMLItem parse(String tag, StringTokenizer stok, 
								AbstractMLItem parent)
	{
		MLSqrt msqrt = new MLSqrt();
		Vector vMItems = MathMLUtils.parseMLItemList("/msqrt>", 
													 stok, msqrt);
		// Only one child, the base, is accepted; the index is supplied below.
		if (vMItems == null || vMItems.size() != 1)
			return null;
		
		// Insert the MLNone to be index0.
		MLNone none = new MLNone();
		none.initialize(null, msqrt);
		vMItems.insertElementAt(none, 0);

		if (!msqrt.initialize(vMItems, parent))
			return null;
		
		return msqrt;
	}

	/**
	 * Writes only the base, leaving out the placeholder index.
	 */
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<msqrt> ");
		sb.append(((AbstractMLItem)_vMLItems.elementAt(1)).getText());
		sb.append(" </msqrt>");
		return sb.toString();
	}
}
