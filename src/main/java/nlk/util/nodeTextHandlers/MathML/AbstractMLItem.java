package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;

import nlk.util.nodeTextHandlers.DrawHandler;

/**
 * One MathML element (mrow, mfrac, mi, mo, ...) as a nested DrawHandler. MathMLUtils keeps one
 * instance of each kind and asks it to parse the elements with its tag.
 */
public interface AbstractMLItem
    extends DrawHandler
{
    /**
     * Parses one element whose opening tag text (after the '&lt;') is tag, reading its contents
     * and its closing tag from stok, and returns the new item under parent; null when the element
     * is malformed.
     */
    public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent);

    /** The element's MathML tag name ("mrow", "mfrac", ...). */
    public String getMLTag();
}
