/*
 * Lays out a horizontal row of MathML items and writes the row back to markup. The row is broken
 * into lines wherever a newline space item appears. layoutItem fills _vLines with one record per
 * line and writes each child's offset into _ptLocations, which follows the order of _vMLItems.
 * recomputeAlignment reuses those records to redo only the x offsets, so it must run after
 * layoutItem, and _ptLocations must hold a point for every child.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.awt.geom.Point2D;
import java.util.StringTokenizer;
import java.util.Vector;

public class MLBasicRow extends AbstractMLNItemContainer
{

    public MLBasicRow()
    {
    }

    public String getMLTag() 
    {
        return "mrow";
    }

    /**
     * Returns null; a plain row is never built from markup here.
     */
    public AbstractMLItem parse(String tag, StringTokenizer tokenizer, AbstractMLItem parent)
    {
        return null;
    }

    /**
     * Each child is measured, then placed left to right with a 2-unit gap after it. Its y starts
     * at the height of the lines above and is then lowered so its baseline meets the line's
     * tallest baseline. For example, one line with widths 10 and 20 gives x offsets 0 and 12, a
     * line width of 34 and a row width of 32, and baselines 5 and 8 move the first item down by 3.
     */
    public void layoutItem(Vector styles)
    {
        Object items[] = _vMLItems.toArray();
        double lineHeight = (0.0D);
        int lineStart = (0);
        boolean multiLine = (false);
        _vLines.clear();
        _bounds.height = (0.0D);
        _bounds.width = (0.0D);
        AbstractMLItem item = (null);
        MLRowLineInfo lineInfo = (new MLRowLineInfo());
        int k = (0);
        do
        {
            if(k >= items.length)
                break;
            item = (AbstractMLItem)items[k];
            item.layoutItem(styles);
            // The item is added before the newline test, so a newline ends up as the last entry of
            // the line it closes. recomputeAlignment relies on every child sitting in exactly one
            // line, in order.
            lineInfo._vMLItems.add(item);
            _ptLocations[k].x = (lineInfo._dWidth);
            _ptLocations[k].y = (_bounds.height);
            if(item instanceof MLSpace)
            {
                MLSpace space = (MLSpace)item;
                if(space.isNewLine())
                {
                    // close the current line and align its items on the line's baseline
                    multiLine = (true);
                    _vLines.add(lineInfo);
                    // The loop stops before k, so the newline item itself is not shifted and adds
                    // no width, baseline or descent to the line.
                    for(int j = (lineStart);j < k;j++)
                        _ptLocations[j].y = (_ptLocations[j].y + (lineInfo._dMaxBaseline - ((AbstractMLItem)items[j]).getBaseline()));

                    lineHeight = (lineInfo._dMaxBaseline + lineInfo._dMaxDecent);
                    _bounds.height = (_bounds.height + lineHeight);
                    if(_bounds.width < lineInfo._dWidth)
                        _bounds.width = (lineInfo._dWidth);
                    lineInfo = (new MLRowLineInfo());
                    lineStart = (k + 1);
                    k++;
                } else
                {
                    if(lineInfo._dMaxBaseline < item.getBaseline())
                        lineInfo._dMaxBaseline = (item.getBaseline());
                    if(lineInfo._dMaxDecent < item.getDecent())
                        lineInfo._dMaxDecent = (item.getDecent());
                    lineInfo._dWidth = (lineInfo._dWidth + (item.getBounds2D().width + 2.0D));
                    k++;
                }
            } else
            {
                if(lineInfo._dMaxBaseline < item.getBaseline())
                    lineInfo._dMaxBaseline = (item.getBaseline());
                if(lineInfo._dMaxDecent < item.getDecent())
                    lineInfo._dMaxDecent = (item.getDecent());
                lineInfo._dWidth = (lineInfo._dWidth + (item.getBounds2D().width + 2.0D));
                k++;
            }
            continue;
        } while(true);
        _decent = (0.0D);
        _baseline = (0.0D);
        // This is skipped when the row is empty or ends in a newline, so no empty trailing line is
        // recorded.
        if(!lineInfo._vMLItems.isEmpty())
        {
            _vLines.add(lineInfo);
            for(int i = (lineStart);i < k;i++)
                _ptLocations[i].y = (_ptLocations[i].y + (lineInfo._dMaxBaseline - ((AbstractMLItem)items[i]).getBaseline()));

            lineHeight = (lineInfo._dMaxBaseline + lineInfo._dMaxDecent);
            _bounds.height = (_bounds.height + lineHeight);
            if(_bounds.width < lineInfo._dWidth)
                _bounds.width = (lineInfo._dWidth);
            _bounds.width = (_bounds.width - 2D);
        }
        // A single line keeps its own tallest baseline. With several lines the baseline is half
        // the total height plus 8, and the descent is whatever height is left below it.
        if(multiLine)
            _baseline = (_bounds.height / 2D + 8D);
        else
            _baseline = (lineInfo._dMaxBaseline);
        _decent = (_bounds.height - _baseline);
    }

    /**
     * Walks the lines in order with one running index into _ptLocations; y offsets and bounds stay
     * as layoutItem left them.
     */
    public void recomputeAlignment()
    {
        MLRowLineInfo lineInfo = (null);
        Object lines[] = _vLines.toArray();
        Object lineItems[] = (null);
        int itemIndex = (0);
        double x = (0.0D);
        for(int j = (0);j < lines.length;j++)
        {
            lineInfo = (MLRowLineInfo)lines[j];
            lineItems = lineInfo._vMLItems.toArray();
            x = (0);
            switch(_iHorAlign)
            {
            // Case 1 centres each line in the row width, case 3 pushes it to the right edge, and
            // any other value starts it at 0. For a row 50 wide, a 30-wide line starts at 10 or at
            // 20.
            case 1:
                x = (_bounds.width - lineInfo._dWidth) / 2D;
                break;

            case 3:
                x = (_bounds.width - lineInfo._dWidth);
                break;

            case 2:
            default:
                x = (0);
                break;
            }
            for(int k = (0);k < lineItems.length;k++)
            {
                _ptLocations[itemIndex++].x = (x);
                x = (x + (((AbstractMLItem)lineItems[k]).getBounds2D().width + 2D));
            }

        }

    }

    public String getText()
    {
        StringBuffer buffer = (new StringBuffer());
        buffer.append("<");
        buffer.append(getMLTag());
        if(_mlArgs != null)
        {
            buffer.append(" ");
            buffer.append(_mlArgs);
        }
        buffer.append("> ");
        Object items[] = _vMLItems.toArray();
        for(int i = (0);i < items.length;i++)
        {
            buffer.append(((AbstractMLItem)items[i]).getText());
            buffer.append(" ");
        }

        // An empty row gets one blank mtext child so the element still has content.
        if(items.length == 0)
            buffer.append("<mtext> </mtext> ");
        buffer.append("</");
        buffer.append(getMLTag());
        buffer.append(">");
        return buffer.toString();
    }

    public void setOverrideLeading(double leading)
    {
    }

    public void setOverrideBlankLineHeight(double height)
    {
    }

    /**
     * Extra attribute text placed in the open tag; subclasses set it before calling getText.
     */
    protected String _mlArgs = (null);
    protected Vector _vLines = (new Vector(2));

    /**
     * Totals for one laid-out line: the summed width including gaps, the tallest baseline and
     * descent, and the line's items in order.
     */
    public class MLRowLineInfo
    {

        Point2D.Double _ptLoc = (new Point2D.Double());
        double _dWidth = (0);
        double _dMaxBaseline = (0);
        double _dMaxDecent = (0);
        Vector _vMLItems = (new Vector(3));

        public MLRowLineInfo()
        {
        }
    }

}
