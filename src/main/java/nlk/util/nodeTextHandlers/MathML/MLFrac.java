/*
 * Models a MathML fraction with exactly two children, the numerator first and the denominator
 * second. parse reads the optional beveled attribute, parses the children and hands them to
 * initialize. For a non-beveled fraction, layoutItem then derives the bounds, the child positions
 * and the rule path `_line` from the children's bounds, and draw paints that rule. getText
 * serializes the fraction back to markup. remove and getSelectedText classify each child against a
 * range and return either one child's text or an mfrac wrapper holding a piece for each child.
 */
package nlk.util.nodeTextHandlers.MathML;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.LocalStyleInfo;

public class MLFrac extends AbstractMLNItemContainer
{

	public MLFrac()
	{
		setSize(2);
	}

	public String getMLTag()
	{
		return "mfrac";
	}

	/**
	 * Attributes are read from `tag` after the element name, and the children come from `stok`.
	 * Returns null when `stok` is empty, when beveled has no value, or when the child count is not
	 * two. For example, ` beveled="true">` splits on '=', ' ' and '>' into `beveled` and `"true"`;
	 * the quotes stay in the token, so the comparison includes them.
	 */
	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent)
		{
		if (!stok.hasMoreTokens())
		{
			System.out.println("PARSE ERROR : MLFrac no tokens in tokenizer");
			return null;
		}

		String sTmp = "";
		Vector vMItems = null;
		StringTokenizer stok2 = null;

		MLFrac mfrac = new MLFrac();

		stok2 = new StringTokenizer(tag.substring(getMLTag().length()),"= >");
		while (stok2.hasMoreTokens())
		{
			sTmp = stok2.nextToken().trim();
			if (sTmp.equals("beveled"))
			{
				if (!stok2.hasMoreTokens())
				{
					System.out.println("PARSE ERROR : MLFrac invalid argument value");
					return null;
				}
				sTmp = stok2.nextToken().trim();
				if (sTmp.equalsIgnoreCase("\"true\""))
					mfrac._beveled = true;
			}
		}

		vMItems = MathMLUtils.parseMLItemList("/mfrac>", stok, mfrac);
		
		// A fraction needs exactly two children; any other count rejects the whole element.
		if (vMItems == null || vMItems.size() != 2)
			return null;
		else
		{
			mfrac.initialize(vMItems, parent);
			return mfrac;
		}
	}

	/**
	 * `_line` is in the fraction's local coordinates and is rebuilt by each non-beveled layout.
	 * `_color` and `_thickness` come from the style runs that span the fraction bar.
	 */
	public GeneralPath _line = new GeneralPath();
	protected Color _color = Color.black;
	protected float _thickness = 1.0f;
	public boolean _beveled = false;

	/**
	 * Has no effect on a fraction.
	 */
	public void setOverrideBlankLineHeight(double dHeight)
	{}

	public void setOverrideLeading(double dLeading)
	{}

	public void layoutItem(Vector vStyles)
	{
		super.layoutItem(vStyles);

		// `index1` and `index2` are the cursor positions on either side of the bar, in the
		// parent's position space. For example, with offset 10, `_iIndices` {0,3} and a numerator
		// with 3 positions, index1 = 13 and index2 = 12. An MLText numerator lowers index1 to 12,
		// and an MLText denominator raises index2 to 13.
		int offset = _parent == null ? 0 : _parent.getIndexOfChild(this);
		AbstractMLItem mOne = (AbstractMLItem) _vMLItems.elementAt(0);
		AbstractMLItem mTwo = (AbstractMLItem) _vMLItems.elementAt(1);
		int index1 = offset + _iIndices[0] + mOne.getNumCursorPositions();
		int index2 = offset + _iIndices[1] - 1;
		if (mOne instanceof MLText || mOne instanceof MLRow)
			index1--;
		if (mTwo instanceof MLText || mTwo instanceof MLRow)
			index2++;
		if (vStyles != null)
		{
			Object[] styles = vStyles.toArray();
			LocalStyleInfo lsi = null;
			for (int i = 0; i < styles.length; i++)
			{
				lsi = (LocalStyleInfo) styles[i];
				// A foreground or size run applies only if it starts at or before index1 and ends
				// at or after index2. The value -99 stands for an open start or end.
				if ((lsi._attrib == TextAttribute.FOREGROUND || lsi._attrib == TextAttribute.SIZE) && (lsi._startIndex <= index1 || lsi._startIndex == -99) && (lsi._endIndex >= index2 || lsi._endIndex == -99))
				{
					if (lsi._attrib == TextAttribute.FOREGROUND)
						_color = (Color) lsi._value;
					else
					{
						// The font size is scaled to a stroke width with a floor of 1, so size 48
						// gives 2.0 and size 12 gives 0.5, which is raised to 1. The width is used
						// only by the selection highlight in draw.
						_thickness = ((Float) lsi._value).floatValue() / 24;
						if(_thickness < 1)_thickness = 1;
					}
				}
			}
		}
		// The width is the wider child plus 5 and the height is both heights plus 7. The rule sits
		// 4 below the numerator, the children are centred, and the baseline is the top of the
		// denominator. For example, a 20x10 numerator over a 30x12 denominator gives width 35,
		// height 29, the rule at y 14, the numerator at x 7.5, the denominator at (2.5, 17) and a
		// descent of 12.
		if (!_beveled)
		{
			Rectangle2D.Double r2dTop = ((AbstractMLItem) _vMLItems.elementAt(0)).getBounds2D();
			Rectangle2D.Double r2dBtm = ((AbstractMLItem) _vMLItems.elementAt(1)).getBounds2D();
			_bounds.width = r2dTop.width;
			if (_bounds.width < r2dBtm.width)
				_bounds.width = r2dBtm.width;
			_bounds.width += 5;
			_bounds.height = r2dTop.height + r2dBtm.height + 7;
			_line.reset();
			_line.moveTo(0, (float) (r2dTop.height + 4));
			_line.lineTo((float) _bounds.width, (float) (r2dTop.height + 4));
			_ptLocations[0].x = (_bounds.width - r2dTop.width) / 2.0;
			_ptLocations[0].y = 0;
			_ptLocations[1].x = (_bounds.width - r2dBtm.width) / 2.0;
			_ptLocations[1].y = r2dTop.height + 7;			
			_baseline = _ptLocations[1].y;
			_decent = _bounds.height - _baseline;

		}
	}

	/**
	 * The highlight is drawn first so the children paint over it. The saved stroke is restored
	 * before the children and the rule are drawn, so the rule uses the caller's stroke in
	 * `_color`.
	 */
	public void draw(Graphics2D g)
	{
		int offset = _parent == null ? 0 : _parent.getIndexOfChild(this);
		Stroke st = g.getStroke();
		AbstractMLItem mOne = (AbstractMLItem) _vMLItems.elementAt(0);
		AbstractMLItem mTwo = (AbstractMLItem) _vMLItems.elementAt(1);
		int index1 = offset + _iIndices[0] + mOne.getNumCursorPositions();
		int index2 = offset + _iIndices[1] - 1;
		if (mOne instanceof MLText || mOne instanceof MLRow)
			index1--;
		if (mTwo instanceof MLText || mTwo instanceof MLRow)
			index2++;
		// The highlight is drawn only when the selection covers both positions next to the bar.
		if (_iSelStart != -1 && _iSelStart <= index1 && _iSelEnd >= index2)
		{
			g.setStroke(new BasicStroke(_thickness * 4));
			g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
			g.draw(_line);
		}

		g.setStroke(st);
		super.draw(g);
		g.setColor(_color);
		g.draw(_line);
	}

	/**
	 * For example, a beveled fraction of a and b gives `<mfrac beveled="true" > a b </mfrac>`.
	 */
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<mfrac");
		if (_beveled)
			sb.append(" beveled=\"true\" ");
		sb.append("> ");
		sb.append(((AbstractMLItem) _vMLItems.elementAt(0)).getText());
		sb.append(" ");
		sb.append(((AbstractMLItem) _vMLItems.elementAt(1)).getText());
		sb.append(" </mfrac>");

		return sb.toString();
	}

	public String remove(int iStart, int iEnd)
	{
		String sTmp = null;
		String sOne = null;
		Vector vTmp = (Vector) _vMLItems.clone();
		Object[] items = vTmp.toArray();
		AbstractMLItem mitem = null;
		int iNumAffected = 0;
		Vector vNew = new Vector(items.length);
		int iSelectionType = 0;
		for (int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem) items[i];
			iSelectionType = mitem.getSelectionType(iStart, iEnd);
			switch (iSelectionType)
			{
				case 1 :
					sTmp = ((AbstractMLItem) items[i]).remove(iStart, iEnd);
					if (sTmp != null)
					{
						vNew.add(sTmp);
						sOne = sTmp;
					}
					else
					{
						sTmp = "<none/>";
						vNew.add(sTmp);
					}
					iNumAffected++;
					break;
				case 2 :
					if (!(mitem instanceof MLNone))
					{
						_vMLItems.removeElementAt(i);
						_vMLItems.insertElementAt(createMText(), i);
					}
					sTmp = mitem.getText();
					sOne = sTmp;
					vNew.add(sTmp);
					iNumAffected++;
					break;
				default :
					sTmp = "<mtext> </mtext>";
					vNew.add(sTmp);
			}

		}
		// If exactly one child is affected and it yielded text, that text is returned alone; for
		// example, removing only the whole numerator returns just its markup. Otherwise every
		// piece, placeholders included, is wrapped in a new mfrac.
		if (iNumAffected == 0)
			return null;
		if (iNumAffected == 1)
		{
			if (sOne != null)
				return sOne;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<mfrac> ");
		for (int i = 0; i < vNew.size(); i++)
		{
			sb.append((String) vNew.elementAt(i));
			sb.append(" ");
		}
		sb.append("</mfrac>");

		return sb.toString();

	}

	/**
	 * Works like remove but over the current selection and without changing the children.
	 */
	public String getSelectedText()
	{

		String sTmp = null;
		String sOne = null;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;
		int iNumAffected = 0;
		int iSelectionType;
		Vector vNew = new Vector(items.length);
		for (int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem) items[i];
			iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);
			switch (iSelectionType)
			{
				case 1 :
					sTmp = ((AbstractMLItem) items[i]).getSelectedText();
					if (sTmp != null)
					{
						vNew.add(sTmp);
						sOne = sTmp;
					}
					else
					{
						sTmp = "<none/>";
						vNew.add(sTmp);
					}
					iNumAffected++;
					break;
				case 2 :
					sTmp = mitem.getText();
					sOne = sTmp;
					vNew.add(sTmp);
					iNumAffected++;
					break;
				default :
					sTmp = "<mtext> </mtext>";
					vNew.add(sTmp);
			}

		}
		if (iNumAffected == 0)
			return null;
		if (iNumAffected == 1)
		{
			if (sOne != null)
				return sOne;
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<mfrac> ");
		for (int i = 0; i < vNew.size(); i++)
		{
			sb.append((String) vNew.elementAt(i));
			sb.append(" ");
		}
		sb.append("</mfrac>");

		return sb.toString();
	}

}
