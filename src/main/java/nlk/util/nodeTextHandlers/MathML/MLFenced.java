/*
 * Wraps a row of MathML items between an optional opening and closing delimiter, each drawn as a
 * vector path scaled to the row's height. parse reads the two characters from the tag's attributes
 * and the children up to the end tag. layoutItem lays out the row, picks each delimiter's colour
 * and stroke width from the styles covering its text position, then computeFenceShapes builds the
 * paths and widens the bounds. The content box (_bounds) sits inside the fenced box
 * (_boundsFenced), offset by the open fence's width and a 3-unit top pad, and draw,
 * getLocationOfChild and drawCursor all translate by that offset.
 */
package nlk.util.nodeTextHandlers.MathML;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.LocalStyleInfo;
import nlk.util.nodeTextHandlers.DrawHandler;

public class MLFenced extends MLBasicRow 
{

    public String getMLTag() 
    {
        return "mfenced";
    }

    /**
     * The tag text after the element name is split on '=', spaces and '>', so open="(" yields the
     * tokens open and "(". A quoted value of length 2 is empty and leaves that side as ' '. A
     * longer value is decoded, and the first character after the quote is kept. Returns null when
     * the tokenizer is empty, a value is not quoted, or the child list fails to parse.
     */
    public AbstractMLItem parse(String tag, StringTokenizer tokenizer, AbstractMLItem parent)
    {
        String token = ("");
        if(tokenizer.hasMoreTokens() == false)
        {
            System.out.println("PARSE ERROR : MLFenced no tokens in tokenizer");
            return null;
        }
        StringTokenizer argTokenizer = (null);
        MLFenced fenced = (new MLFenced());
        argTokenizer = new StringTokenizer(tag.substring(getMLTag().length()), "= >");
        do
        {
            if(!argTokenizer.hasMoreTokens())
                break;
            token = argTokenizer.nextToken().trim();
            if(token.equals("open"))
            {
                token = argTokenizer.nextToken().trim();
                if(token.length() < 2 || !token.startsWith("\"") || !token.endsWith("\""))
                {
                    System.out.println("PARSE ERROR : MLFenced invalid open character");
                    return null;
                }
                if(token.length() > 2)
                {
                    token = (MathMLUtils.decodeSpecialCharacters(token));
                    fenced._openChar = token.charAt(1);
                }
                continue;
            }
            if(token.equals("close"))
            {
                token = argTokenizer.nextToken().trim();
                if(token.length() < 2 || !token.startsWith("\"") || !token.endsWith("\""))
                {
                    System.out.println("PARSE ERROR : MLFenced invalid close character");
                    return null;
                }
                if(token.length() > 2)
                {
                    token = (MathMLUtils.decodeSpecialCharacters(token));
                    fenced._closeChar = token.charAt(1);
                }
            }
        } while(true);
        // Children are read from the shared tokenizer up to the closing mfenced tag, with the new
        // item as their parent.
        Vector items = (MathMLUtils.parseMLItemList("/mfenced>", tokenizer, fenced));
        if(items == null)
            return null;
        fenced.initialize(items, parent);
        return fenced;
    }

    /**
     * Rebuilds the open and close attributes into _mlArgs before the row writes the tag. A ' ' is
     * written as empty quotes, which parse reads back as ' '.
     */
    public String getText()
    {
        StringBuffer buffer = (new StringBuffer());
        buffer.append("open=\"");
        if(_openChar != ' ')
            buffer.append(MathMLUtils.encodeSpecialCharacters("" + _openChar));
        buffer.append("\" close=\"");
        if(_closeChar != ' ')
            buffer.append(MathMLUtils.encodeSpecialCharacters("" + _closeChar));
        buffer.append("\"");
        _mlArgs = (buffer.toString());
        return super.getText();
    }

    public MLFenced()
    {
        _openChar = (' ');
        _closeChar = (' ');
        _openFence = (null);
        _closeFence = (null);
        _dOpenFenceSpace = (1.0D);
        _dCloseFenceSpace = (1.0D);
        _openColor = (Color.black);
        _closeColor = (Color.black);
        _openThickness = (1.0F);
        _closeThickness = (1.0F);
        _bSpecialBounds = (false);
        _boundsFenced = (new Rectangle2D.Double());
    }

    /**
     * The open fence belongs to this item's index in its parent, and the close fence to the last
     * index of its span, offset + _iLength - 1. Each fence takes FOREGROUND and SIZE styles whose
     * range covers its index, and a later match overrides an earlier one. Size becomes a stroke
     * width of size / 24, never below 1, so 36 gives 1.5 and 12 gives 1.
     */
    public void layoutItem(Vector styles)
    {
        super.layoutItem(styles);
        int offset = (_parent != null ? _parent.getIndexOfChild(this) : 0);
        if(styles != null)
        {
            Object styleArray[] = styles.toArray();
            LocalStyleInfo style = (null);
            // -99 marks an open-ended style range
            for(int j = (0);j < styleArray.length;j++)
            {
                style = (LocalStyleInfo)styleArray[j];
                if((style._attrib != TextAttribute.FOREGROUND && style._attrib != TextAttribute.SIZE) || (style._startIndex > offset && style._startIndex != -99) || (style._endIndex < offset && style._endIndex != -99))
                    continue;
                if(style._attrib == TextAttribute.FOREGROUND)
                    _openColor = (Color)style._value;
                else
                {
                    _openThickness = (float)style._value / 24F;
                    if(_openThickness < 1.0F)
                        _openThickness = (1.0F);
                }
            }

            for(int k = (0);k < styleArray.length;k++)
            {
                style = (LocalStyleInfo)styleArray[k];
                if((style._attrib != TextAttribute.FOREGROUND && style._attrib != TextAttribute.SIZE) || (style._startIndex > offset + _iLength - 1 && style._startIndex != -99) || (style._endIndex < offset + _iLength - 1 && style._endIndex != -99))
                    continue;
                if(style._attrib == TextAttribute.FOREGROUND)
                    _closeColor = (Color)style._value;
                else
                {
                    _closeThickness = (float)style._value / 24F;
                    if(_closeThickness < 1.0F)
                        _closeThickness = (1.0F);
                }
            }

        }
        // This must follow the row layout, because the paths depend on its height and the call
        // shifts _bounds and the baseline.
        computeFenceShapes();
    }

    /**
     * A fence whose index lies in the selection is highlighted with a stroke four times its width.
     * In text-edit mode, the padded whole-item box is filled when getSelectionType returns 2. Then
     * the children are drawn at their row offsets inside _bounds and the fence outlines are drawn
     * last. The stroke in effect on entry is restored before the children are drawn and again at
     * the end.
     */
    public void draw(Graphics2D g)
    {
        Stroke stroke = (g.getStroke());
        int offset = (_parent != null ? _parent.getIndexOfChild(this) : 0);
        Rectangle2D fenceBounds = (null);
        // The open fence is highlighted when the selection starts before offset and ends at or
        // after it. The close fence is highlighted when the selection starts before offset +
        // _iLength and ends at or after that index.
        if(_openFence != null && _iSelStart != -1 && (_iSelStart > offset - 1 || _iSelEnd < offset) == false)
        {
            fenceBounds = (_openFence.getBounds2D());
            g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
            g.setStroke(new BasicStroke(_openThickness * 4F));
            g.draw(fenceBounds);
            g.fill(fenceBounds);
        }
        if(_closeFence != null && _iSelStart != -1 && (_iSelStart >= offset + _iLength || _iSelEnd < offset + _iLength) == false)
        {
            // Fence paths are built at x = 0, so the close fence is moved past the content and its
            // gap, then moved back.
            g.translate(_bounds.x + _bounds.width + _dCloseFenceSpace, 0D);
            fenceBounds = (_closeFence.getBounds2D());
            g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
            g.setStroke(new BasicStroke(_closeThickness * 4F));
            g.draw(fenceBounds);
            g.fill(fenceBounds);
            g.translate(-_bounds.x - _bounds.width - _dCloseFenceSpace, 0D);
        }
        if(_bDrawAsTextEdit && getSelectionType(_iSelStart, _iSelEnd) == 2)
        {
            Rectangle2D.Double selBounds = (getBounds2D());
            selBounds.x = (selBounds.x - 3D);
            selBounds.y = (selBounds.y - 3D);
            selBounds.width = (selBounds.width + 6D);
            selBounds.height = (selBounds.height + 6D);
            g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
            g.fill(selBounds);
        }
        g.setStroke(stroke);
        g.translate(_bounds.x, _bounds.y);
        Object items[] = _vMLItems.toArray();
        for(int j = (0);j < items.length;j++)
        {
            g.translate(_ptLocations[j].x, _ptLocations[j].y);
            ((AbstractMLItem)items[j]).draw(g);
            g.translate(-_ptLocations[j].x, -_ptLocations[j].y);
        }

        g.translate(-_bounds.x, -_bounds.y);
        if(_openFence != null)
        {
            g.setColor(_openColor);
            g.setStroke(new BasicStroke(_openThickness));
            g.draw(_openFence);
        }
        if(_closeFence != null)
        {
            g.translate(_bounds.x + _bounds.width + _dCloseFenceSpace, 0D);
            g.setColor(_closeColor);
            g.setStroke(new BasicStroke(_closeThickness));
            g.draw(_closeFence);
            g.translate(-_bounds.x - _bounds.width - _dCloseFenceSpace, 0D);
        }
        g.setStroke(stroke);
    }

    /**
     * Ends given backwards are swapped first. Returns 0 when the selection misses the item.
     * Returns 2 when it starts before offset and ends after the last index, with equality allowed
     * on a side that has no fence. Otherwise it returns 1. With offset 4 and _iLength 5 the last
     * index is 8: 3..9 gives 2, 5..7 gives 1 and 9..10 gives 0.
     */
    public int getSelectionType(int start, int end)
    {
        _vMLItems.toArray();
        int offset = (_parent != null ? _parent.getIndexOfChild(this) : 0);
        if(start > end)
        {
            int tmp = (start);
            start = (end);
            end = (tmp);
        }
        if(end <= offset || start >= (offset + _iLength) - 1)
            return 0;
        int last = (offset + _iLength - 1);
        if((start < offset || _openChar == ' ' && start == offset) && (end > last || _closeChar == ' ' && end == last))
            return 2;
        else
            return 1;
    }

    /**
     * While the parent class draws the cursor, getBounds2D reports the bare content box at the
     * origin and the graphics are shifted to the content. This lines the cursor up with the
     * children rather than the fenced box.
     */
    public void drawCursor(Graphics2D g2d)
    {
        _bSpecialBounds = (true);
        g2d.translate(_bounds.x, _bounds.y);
        super.drawCursor(g2d);
        g2d.translate(-_bounds.x, -_bounds.y);
        _bSpecialBounds = (false);
    }

    /**
     * Normally this returns a copy of the fenced bounds, so callers such as draw can enlarge it
     * without changing the stored box.
     */
    public Rectangle2D.Double getBounds2D()
    {
        if(_bSpecialBounds)
            return new Rectangle2D.Double(0D, 0D, _bounds.width, _bounds.height);
        else
            return (Rectangle2D.Double)_boundsFenced.clone();
    }

    /**
     * Row positions are relative to the content, so the content's offset inside the fences is
     * added.
     */
    public Point2D.Double getLocationOfChild(DrawHandler child)
    {
        Point2D.Double location = (super.getLocationOfChild(child));
        if(location == null)
            return null;
        location.x = (location.x + _bounds.x);
        location.y = (location.y + _bounds.y);
        return location;
    }


    /**
     * The fenced width is the content width plus, for each present fence, its path width and gap.
     * The gap is 2, or 3 for the listed characters. The content is pushed right by the open
     * fence's width plus gap. Unless the only child is itself fenced, the content also moves down
     * 3, the height grows by 6 and the baseline by 3. For example, content 20 high gives paths 26
     * high and a fenced height of 26.
     */
    private void computeFenceShapes()
    {
        boolean nestedFenced = (false);
        double fenceHeight = (_bounds.height);
        // a single nested fence already carries the vertical padding
        if(_vMLItems.size() == 1 && (_vMLItems.firstElement() instanceof MLFenced))
        {
            // The inner item's height already includes its 6 units of padding, which the outer
            // paths would otherwise add again.
            fenceHeight -= 6D;
            nestedFenced = (true);
        }
        _boundsFenced.x = (0D);
        _boundsFenced.y = (0D);
        _boundsFenced.width = (_bounds.width);
        _boundsFenced.height = (_bounds.height);
        _dOpenFenceSpace = (2D);
        _dCloseFenceSpace = (2D);
        _openFence = (generateCharShape(_openChar, fenceHeight, _openThickness));
        _closeFence = (generateCharShape(_closeChar, fenceHeight, _closeThickness));
        Rectangle2D fenceBounds = (null);
        if(_openFence != null)
        {
            if(")>]}|\u2016\u2309\u230B".indexOf(_openChar) != -1)
                _dOpenFenceSpace = (3D);
            fenceBounds = (_openFence.getBounds2D());
            _boundsFenced.width = (_boundsFenced.width + (fenceBounds.getWidth() + _dOpenFenceSpace));
            _bounds.x = (fenceBounds.getWidth() + _dOpenFenceSpace);
        }
        if(_closeFence != null)
        {
            if("(<[{|\u2016\u2308\u230A".indexOf(_closeChar) != -1)
                _dCloseFenceSpace = (3D);
            fenceBounds = (_closeFence.getBounds2D());
            _boundsFenced.width = (_boundsFenced.width + (fenceBounds.getWidth() + _dCloseFenceSpace));
        }
        if(!nestedFenced && (_closeFence != null || _openFence != null))
        {
            _bounds.y = (_bounds.y + 3D);
            _boundsFenced.height = (_boundsFenced.height + 6D);
            _baseline = (_baseline + 3D);
        }
        _decent = (_boundsFenced.height - _baseline);
    }

    /**
     * Returns null for any character outside the accepted list, including ' ', so that side gets
     * no path and no width. Paths start at y = 0 and span the fence height plus 3 above and below.
     * Plain glyphs are 3 wide, < and > are 4, and braces are 6 with their stem at x = 3.
     */
    private Shape generateCharShape(char ch, double fenceHeight, float thickness)
    {
        if("()<>[]{}|\u2016\u2308\u2309\u230A\u230B".indexOf(ch) == -1)
            return null;
        GeneralPath path = (new GeneralPath());
        float height = (float)(3D + fenceHeight + 3D);
        float width = (3F);
        float halfWidth = (1.5F);
        switch(ch)
        {
        // Parentheses curve over their first and last 5 units, with a straight side between.
        case 40: // '('
            float curveEnd = (5F);
            float curveStart = (height - curveEnd);
            path.moveTo(width, 0.0F);
            path.quadTo(0.0F, curveEnd - 3F, 0.0F, curveEnd);
            path.lineTo(0.0F, curveStart);
            path.quadTo(0.0F, curveStart + 3F, width, height);
            break;

        case 41: // ')'
            float rightCurveEnd = (5F);
            float rightCurveStart = (height - rightCurveEnd);
            path.moveTo(0.0F, 0.0F);
            path.quadTo(width, rightCurveEnd - 3F, width, rightCurveEnd);
            path.lineTo(width, rightCurveStart);
            path.quadTo(width, rightCurveStart + 3F, 0.0F, height);
            break;

        case 60: // '<'
            path.moveTo(4F, 0.0F);
            path.lineTo(0.0F, height / 2F);
            path.lineTo(4F, height);
            break;

        case 62: // '>'
            path.moveTo(0.0F, 0.0F);
            path.lineTo(4F, height / 2F);
            path.lineTo(0.0F, height);
            break;

        case 91: // '['
            path.moveTo(width, 0.0F);
            path.lineTo(0.0F, 0.0F);
            path.lineTo(0.0F, height);
            path.lineTo(width, height);
            break;

        case 93: // ']'
            path.moveTo(0.0F, 0.0F);
            path.lineTo(width, 0.0F);
            path.lineTo(width, height);
            path.lineTo(0.0F, height);
            break;

        // The brace bends out to x = 0 at mid-height, over a 6-unit span centred there.
        case 123: // '{'
            halfWidth = (width);
            width *= 2.0F;
            float topEnd = (5F);
            float bottomStart = (height - topEnd);
            float midTop = (height / 2F - 3F);
            float midBottom = (midTop + 3F + 3F);
            path.moveTo(width, 0.0F);
            path.quadTo(halfWidth, topEnd - 3F, halfWidth, topEnd);
            path.lineTo(halfWidth, midTop);
            path.quadTo(halfWidth, midTop + 3F, 0.0F, midTop + 3F);
            path.quadTo(halfWidth, midBottom - 3F, halfWidth, midBottom);
            path.lineTo(halfWidth, bottomStart);
            path.quadTo(halfWidth, bottomStart + 3F, width, height);
            break;

        case 125: // '}'
            halfWidth = (width);
            width *= 2.0F;
            float rightTopEnd = (5F);
            float rightBottomStart = (height - rightTopEnd);
            float rightMidTop = (height / 2F - 3F);
            float rightMidBottom = (rightMidTop + 3F + 3F);
            path.moveTo(0.0F, 0.0F);
            path.quadTo(halfWidth, rightTopEnd - 3F, halfWidth, rightTopEnd);
            path.lineTo(halfWidth, rightMidTop);
            path.quadTo(halfWidth, rightMidTop + 3F, width, rightMidTop + 3F);
            path.quadTo(halfWidth, rightMidBottom - 3F, halfWidth, rightMidBottom);
            path.lineTo(halfWidth, rightBottomStart);
            path.quadTo(halfWidth, rightBottomStart + 3F, 0.0F, height);
            break;

        case 124: // '|'
            path.moveTo(0.0F, 0.0F);
            path.lineTo(0.0F, height);
            break;

        case 8214: 
            path.moveTo(0.0F, 0.0F);
            path.lineTo(0.0F, height);
            path.moveTo(width, 0.0F);
            path.lineTo(width, height);
            break;

        case 8968: 
            path.moveTo(width, 0.0F);
            path.lineTo(0.0F, 0.0F);
            path.lineTo(0.0F, height);
            break;

        case 8969: 
            path.moveTo(0.0F, 0.0F);
            path.lineTo(width, 0.0F);
            path.lineTo(width, height);
            break;

        case 8970: 
            path.moveTo(0.0F, 0.0F);
            path.lineTo(0.0F, height);
            path.lineTo(width, height);
            break;

        case 8971: 
            path.moveTo(width, 0.0F);
            path.lineTo(width, height);
            path.lineTo(0.0F, height);
            break;
        }
        return path;
    }

    /**
     * Delimiter outlines in local coordinates starting at x = 0, or null when that side has no
     * fence.
     */
    protected Shape _openFence;
    protected Shape _closeFence;
    protected double _dOpenFenceSpace;
    protected double _dCloseFenceSpace;
    protected Color _openColor;
    protected Color _closeColor;
    protected float _openThickness;
    protected float _closeThickness;
    /**
     * When true, getBounds2D returns the content box at the origin instead of the fenced box; it
     * is set only while drawCursor runs.
     */
    public boolean _bSpecialBounds;
    /**
     * Outer box including the fences and padding, returned by getBounds2D.
     */
    protected Rectangle2D.Double _boundsFenced;
    protected static final String VALID_FENCE_CHARS = "()<>[]{}|\u2016\u2308\u2309\u230A\u230B";
    protected static final String OPEN_CHARS_NEED_SPACE = ")>]}|\u2016\u2309\u230B";
    protected static final String CLOSE_CHARS_NEED_SPACE = "(<[{|\u2016\u2308\u230A";
    protected static final float FENCE_SIZE_INCREASE = 3F;
    /**
     * A ' ' means no fence on that side; parse and getText treat it as an empty attribute.
     */
    public char _openChar;
    public char _closeChar;

}
