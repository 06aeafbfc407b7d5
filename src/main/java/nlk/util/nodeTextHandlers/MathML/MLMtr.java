/*
 * Represents a table row whose children must all be MLMtd cells. initialize records where each
 * cell starts in the row's cursor space and the row's total length. layoutItem lays out only the
 * cells. Sizing comes from the shared array that getMaxMtdBoundsInfo fills with column widths and
 * the largest baseline and descent, and that setMtdInfo then applies. remove, getSelectedText, add
 * and drawCursor use `_iIndices` to map row positions onto cells.
 */
package nlk.util.nodeTextHandlers.MathML;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.util.nodeTextHandlers.DrawHandler;

public class MLMtr extends MLBasicRow
{

	public String getMLTag()
	{
		return "mtr";
	}

	public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent)
		{
		Vector vMItems = null;

		MLMtr mtr = new MLMtr();

		vMItems = MathMLUtils.parseMLItemList("/mtr>", stok, mtr);

		if (!mtr.initialize(vMItems, parent))
			return null;
		else
			return mtr;
	}

	/**
	 * Returns false if any child is not an MLMtd, although the fields set before that check have
	 * already been overwritten. For example, cells with 3 and 5 positions give `_iIndices` {0,3}
	 * and `_iLength` 8.
	 */
	public boolean initialize(Object obj, DrawHandler parent)
	{
		if (!(obj instanceof Vector) || !(parent == null || parent instanceof AbstractMLItem))
			return false;

		_parent = parent;
		_vMLItems = (Vector) obj;
		setSize(_vMLItems.size());
		_iIndices = new int[_vMLItems.size()];
		_iLength = 0;
		_ptLocations = new Point2D.Double[_vMLItems.size()];
		Object[] elements = _vMLItems.toArray();
		for (int i = 0; i < elements.length; i++)
		{
			if (!(elements[i] instanceof MLMtd))
				return false;
			_ptLocations[i] = new Point2D.Double();
			_iIndices[i] = _iLength;
			_iLength += ((AbstractMLItem) elements[i]).getNumCursorPositions();
		}

		return true;
	}
	
	/**
	 * `mtdInfo` holds one width per cell, then the largest baseline in the second-to-last slot and
	 * the largest descent in the last slot. It needs at least the cell count plus two entries.
	 * Values only grow, so calling this on each row in turn accumulates the maxima.
	 */
	protected void getMaxMtdBoundsInfo(double[] mtdInfo)
	{
		Object[] items = _vMLItems.toArray();
		for(int i = 0; i < items.length; i++)
		{
			if(mtdInfo[i] < ((MLMtd)items[i]).getBounds2D().width)
				mtdInfo[i] = ((MLMtd)items[i]).getBounds2D().width;
			if(mtdInfo[mtdInfo.length - 2] < ((MLMtd)items[i]).getBaseline())
				mtdInfo[mtdInfo.length - 2] = ((MLMtd)items[i]).getBaseline();
			if(mtdInfo[mtdInfo.length - 1] < ((MLMtd)items[i]).getDecent())
				mtdInfo[mtdInfo.length - 1] = ((MLMtd)items[i]).getDecent();
		}
	}

	/**
	 * The row's own bounds are not set here; they come from setMtdInfo.
	 */
	public void layoutItem(Vector vStyles)
	{
		Object[] items = _vMLItems.toArray();
		for(int i = 0; i < items.length; i++)
		{
			((AbstractMLItem)items[i]).layoutItem(vStyles);
		}
	}
	
	/**
	 * Each cell is centred in its column width and aligned to the shared baseline, and columns are
	 * 20 apart. For example, widths {30,50} with a second cell 40 wide put that cell at x 55 and
	 * give a row width of 30+20+50+20-20 = 120.
	 */
	protected void setMtdInfo(double[] _mtdInfo)
	{
		if(_mtdInfo == null)return;
		_baseline = _mtdInfo[_mtdInfo.length - 2];
		_decent = _mtdInfo[_mtdInfo.length - 1];
		Object[] items = _vMLItems.toArray();
		_bounds.height = _baseline + _decent;
		_bounds.width = 0;
		MLMtd mtd = null;
		for(int i = 0; i < items.length; i++)
		{
			mtd = ((MLMtd)items[i]);
			_ptLocations[i].x = _bounds.width + (_mtdInfo[i] - mtd.getBounds2D().width) / 2.0;
			_ptLocations[i].y = _baseline - mtd.getBaseline();
			_bounds.width += _mtdInfo[i]+20;
		}
		// Drops the gap added after the last column.
		_bounds.width -= 20;
	}

	/**
	 * Both selection types delegate the removal to the cell, and type 2 also replaces the cell
	 * with an empty one. When more than one cell yields text, the pieces are wrapped in an mrow.
	 */
	public String remove(int iStart, int iEnd)
	{
		StringBuffer sb = new StringBuffer();

		String sTmp = null;
		Vector vTmp = (Vector) _vMLItems.clone();
		Object[] items = vTmp.toArray();
		AbstractMLItem mitem = null;
		int iSelectionType = 0;
		int iNumAffected = 0;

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
						sb.append(sTmp);
						sb.append(" ");
						iNumAffected++;
					}
					break;
				case 2 :	
					sTmp = ((AbstractMLItem) items[i]).remove(iStart, iEnd);
					if (sTmp != null)
					{
						sb.append(sTmp);
						sb.append(" ");
						iNumAffected++;
					}
					_vMLItems.removeElementAt(i);
					_vMLItems.insertElementAt(createEmptyCell(), i);
					break;
				default :
					break;
			}
		}
		// Cell start offsets and the row length are rebuilt after the removal
		initialize(_vMLItems, _parent);
		if (sb.length() == 0)
			return null;

		if (iNumAffected > 1)
		{
			sb.insert(0, "<mrow> ");
			sb.append("</mrow>");
		}

		return sb.toString();
	}
	
	/**
	 * Builds a cell holding one empty MLText, with this row as its parent.
	 */
	public MLMtd createEmptyCell()
	{
		MLMtd mtd = new MLMtd();
		MLText mtext = new MLText();
		mtext.initialize("", mtd);
		Vector v = new Vector(1);
		v.add(mtext);
		mtd.initialize(v, this);
		return mtd;
	}

	/**
	 * Cells of type 1 and type 2 are handled alike here, and no cells are changed.
	 */
	public String getSelectedText()
	{
		StringBuffer sb = new StringBuffer();
		String sTmp = null;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;
		int iSelectionType = 0;
		int iNumAffected = 0;
		for (int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem) items[i];
			iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);
			switch (iSelectionType)
			{
				case 2 :
				case 1 :
					sTmp = ((AbstractMLItem) items[i]).getSelectedText();
					if (sTmp != null)
					{
						sb.append(sTmp);
						sb.append(" ");
						iNumAffected++;
					}
					break;
				default :
					break;
			}
		}
		if (sb.length() == 0)
			return null;

		if (iNumAffected > 1)
		{
			sb.insert(0, "<mrow> ");
			sb.append("</mrow>");
		}

		return sb.toString();
	}

	/**
	 * Offers the text to each cell in order with the same `index`, and the first non-null result
	 * wins. Its first two entries are moved from cell-local to row positions by adding the cell's
	 * start, and then shiftIndexPositions is called. Returns null if no cell accepted the text.
	 */
	public int[] add(String text, int index, boolean bInsert)
	{
		Object[] items = _vMLItems.toArray();
		int[] retVal = null;
		for (int i = 0; i < items.length; i++)
		{
			retVal = ((AbstractMLItem) items[i]).add(text, index, bInsert);
			if (retVal != null)
			{
				retVal[0] += _iIndices[i];
				retVal[1] += _iIndices[i];
				shiftIndexPositions(retVal[1], retVal[2]);
				break;
			}
		}
		return retVal;

	}

	/**
	 * The cursor is drawn only if it falls in this row. It is converted to a row-local offset and
	 * the cell containing it is found, skipping MLNone cells. For example, with row offset 10,
	 * cursor 14 and `_iIndices` {0,3} where cell 0 has 3 positions, the local offset is 4 and cell
	 * 1 is chosen. The graphics are translated to that cell and then restored.
	 */
	public void drawCursor(Graphics2D g2d)
	{
		if (_bDrawAsTextEdit && _bDrawCursor)
		{
			int offset = _parent == null ? 0 : _parent.getIndexOfChild(this);
			if (_iCursorPos >= offset && _iCursorPos < offset + _iLength)
			{
				offset = _iCursorPos - offset;
				int iNumCursorPos = 0;
				Object[] items = _vMLItems.toArray();
				for (int i = 0; i < items.length; i++)
				{
					if (items[i] instanceof MLNone)
						continue;
					iNumCursorPos = ((AbstractMLItem) items[i]).getNumCursorPositions();
					if (offset >= _iIndices[i] && offset < _iIndices[i] + iNumCursorPos)
					{
						g2d.translate(_ptLocations[i].x, _ptLocations[i].y);
						((AbstractMLItem) items[i]).drawCursor(g2d);
						g2d.translate(-_ptLocations[i].x, -_ptLocations[i].y);
						break;
					}
				}

			}
		}
	}

}
