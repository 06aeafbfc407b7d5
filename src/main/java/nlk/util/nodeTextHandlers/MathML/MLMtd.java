/*
 * Represents a table cell that lays out like a row; parse collects the children up to the closing
 * `/mtd>` and returns null if initialize rejects them.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;
import java.util.Vector;

public class MLMtd extends MLRow
{

	public String getMLTag()
	{
		return "mtd";
	}

	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent)
	{
		Vector vMItems = null;

		MLMtd mtd = new MLMtd();

		vMItems = MathMLUtils.parseMLItemList("/mtd>", stok, mtd);

		if (!mtd.initialize(vMItems, parent))
			return null;
		else
			return mtd;

	}

}
