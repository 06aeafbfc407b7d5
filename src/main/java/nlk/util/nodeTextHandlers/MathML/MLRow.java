/*
 * Parses an mrow element by reading child items from the token stream up to its closing tag and
 * attaching them to a new row.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;
import java.util.Vector;

public class MLRow extends MLBasicRow
{
	public String getMLTag() {return "mrow";}

	public AbstractMLItem parse(String tag, StringTokenizer stok, 
								AbstractMLItem parent)
	{
		MLRow mlrow = new MLRow();
		
		Vector vMItems = MathMLUtils.parseMLItemList("/mrow>", 
													 stok, mlrow);
		if (vMItems == null)
			return null;
		
		mlrow.initialize(vMItems, parent);
		return mlrow;
	}
}
