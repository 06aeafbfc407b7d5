package nlk.util.nodeTextHandlers.MathML;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.LocalStyleInfo;

/**
 * Lays out an mroot as two children, the index first and the base second, with a radical path
 * drawn to the left of and above the base.
 */
public class MLRoot extends AbstractMLNItemContainer
{
	public MLRoot()
	{
		setSize(2);
	}
	
	public String getMLTag() {return "mroot";}

	public AbstractMLItem parse(String tag, StringTokenizer stok, 
								AbstractMLItem parent)
	{
		MLRoot mroot = new MLRoot();
		// MathML writes the base before the index, so the parsed list arrives base first and is
		// swapped below; any count other than two fails the parse.
		Vector vMItems = MathMLUtils.parseMLItemList("/mroot>", 
													 stok, mroot);
		if (vMItems.size() != 2)
			return null;
		
		// Move the index to be first.
		Object obj = vMItems.elementAt(1);
		vMItems.removeElementAt(1);
		vMItems.insertElementAt(obj, 0);

		// Set the index to be drawn as a script.
		((AbstractMLItem)obj).setDrawAsScript(true);
		
		// Initialize receives the list already index first, which layoutItem, draw and the
		// selection code all depend on.
		if (!mroot.initialize(vMItems, parent))
			return null;
		
		return mroot;
	}
	
	//
	// Data members.
	//
	
	public GeneralPath _rootSymbol = new GeneralPath();
	protected Color _color = Color.black;
	protected float _thickness = 1;
	
	protected final static float SPACING 		= 3;
	protected final static float ROOT_SPACE_1 = 3;
	protected final static float ROOT_SPACE_2 = 2;
	protected final static float ROOT_SPACE_3 = 2;
	
	public void layoutItem(Vector vStyles)
	{
		// The offset turns this item's local cursor indices into the line-wide positions that
		// style ranges and selections are stated in.
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
		
		AbstractMLItem mlIndex = (AbstractMLItem)_vMLItems.elementAt(0);
		AbstractMLItem mlBase = (AbstractMLItem)_vMLItems.elementAt(1);
		
		if (vStyles != null && !vStyles.isEmpty())
		{
			// index1 and index2 mark the span a style or selection must cover to count as applying
			// to the whole root.
			int index1 = offset + _iIndices[0] + mlIndex.getNumCursorPositions();
			int index2 = offset + _iIndices[1] - 1;
			
			if (mlIndex instanceof MLText || mlIndex instanceof MLRow
				|| mlIndex instanceof MLNone)
			{
				// Text, row and none indexes take one position fewer at this boundary than other
				// item types do.
				index1--;
			}
			
			if (mlBase instanceof MLText || mlBase instanceof MLRow)
			{
				index2++;
			}
			
			LocalStyleInfo lsi = (LocalStyleInfo)vStyles.elementAt(0);
			Object[] styles = vStyles.toArray();
			for (int i=0; i<styles.length; i++)
			{
				lsi = (LocalStyleInfo)styles[i];
				// If it's nil, skip it
				if (lsi._attrib == null || lsi._value == null)
					continue;
				
				// Only size and foreground reach the radical itself; other attributes are left for
				// the children to handle in super.layoutItem.
				if (lsi._attrib == TextAttribute.SIZE || 
					lsi._attrib == TextAttribute.FOREGROUND)
				{
					// If the style info isn't for the whole item,
					// we don't want to apply it.
					
					if ((lsi._startIndex > index1 && lsi._startIndex != -99)
						 || (lsi._endIndex < index2 && lsi._endIndex != -99))
					{
						continue;
					}

					if (lsi._attrib == TextAttribute.FOREGROUND)
						_color = (Color)lsi._value;
					else
					{
						// The stroke follows the font size at one twenty-fourth of it, with a
						// floor of one; a size of 48 gives a thickness of 2, and 12 gives 1.
						_thickness = 
							(((Float)lsi._value).floatValue())/24;
						if (_thickness < 1)
							_thickness = 1;
					}
				}
			}			
		}
		
		// The children must be laid out first, because their bounds drive every size and position
		// computed below.
		super.layoutItem(vStyles);

		// The index slot is never narrower than 4; an index 10 wide and a base 20 wide give 13 + 3
		// + 20 + 3 = 39.
		_bounds.width = 
			((mlIndex.getBounds2D().width+SPACING) > 4 ?
			 (mlIndex.getBounds2D().width+SPACING) : 4) + ROOT_SPACE_1 + 
			mlBase.getBounds2D().width + ROOT_SPACE_1;
		_bounds.height = mlBase.getBounds2D().height+ROOT_SPACE_1; 
		
		// The radical's tick sits at 1/2.5 of the height above the bottom; the height grows if the
		// index resting on it would stick out past the top.
		float fTmp = (float)_bounds.height/2.5f;
		if ((mlIndex.getBounds2D().height + fTmp + SPACING) > _bounds.height)
			_bounds.height = mlIndex.getBounds2D().height + fTmp + SPACING;

		// Now, caculate some locations.
		_ptLocations[1].x = _bounds.width - mlBase.getBounds2D().width;
		// The base is aligned right and bottom, which leaves room above it for the overbar.
		_ptLocations[1].y = _bounds.height - mlBase.getBounds2D().height;
		_ptLocations[0].x = _ptLocations[1].x - SPACING-ROOT_SPACE_1
			- SPACING - mlIndex.getBounds2D().width;
		_ptLocations[0].y = _bounds.height - fTmp 
			- SPACING - mlIndex.getBounds2D().height;
		
		// Now create the symbol...
		_rootSymbol.reset();
		_rootSymbol.moveTo((float)(_ptLocations[1].x-ROOT_SPACE_1 -
										SPACING - ROOT_SPACE_2 - ROOT_SPACE_3), 
								(float)_bounds.height-fTmp);
		_rootSymbol.lineTo((float)(_ptLocations[1].x-ROOT_SPACE_1 -
										SPACING - ROOT_SPACE_2), (float)_bounds.height-fTmp);
		_rootSymbol.lineTo((float)_ptLocations[1].x-ROOT_SPACE_1-SPACING, (float)_bounds.height);
		_rootSymbol.lineTo((float)(_ptLocations[1].x - ROOT_SPACE_1), 
								(float)_ptLocations[1].y-ROOT_SPACE_1);
		_rootSymbol.lineTo((float)_bounds.width, (float)_ptLocations[1].y-ROOT_SPACE_1);
		
		// The baseline is taken from the base alone, so the index never changes vertical alignment
		// with neighbouring text.
		_baseline = _ptLocations[1].y + mlBase.getBaseline();
		_decent = _bounds.height - _baseline;
	}
	
	public void	setOverrideBlankLineHeight(double dHeight) {}
	public void	setOverrideLeading(double dLeading) {}

	public void draw(Graphics2D g)
	{
		Stroke st = g.getStroke();
		
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		AbstractMLItem mlIndex = (AbstractMLItem)_vMLItems.elementAt(0);
		AbstractMLItem mlBase = (AbstractMLItem)_vMLItems.elementAt(1);

		int index1 = offset + _iIndices[0]+mlIndex.getNumCursorPositions();
		int index2 = offset + _iIndices[1]-1;
		
		if (mlIndex instanceof MLText || mlIndex instanceof MLRow
			|| mlIndex instanceof MLNone)
		{
			index1--;
		}
		
		if (mlBase instanceof MLText || mlBase instanceof MLRow)
		{
			index2++;
		}
		
		// When the whole root is selected, a wider highlight stroke is drawn first so the normal
		// radical is painted over it.
		if (_iSelStart != -1 && _iSelStart <= index1 &&
			_iSelEnd >= index2) 
		{
			g.setStroke(new BasicStroke(_thickness*4));

			g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
			g.draw(_rootSymbol);
		}
		
		g.setStroke(st);

		super.draw(g);
				
		g.setColor(_color);
		g.setStroke(new BasicStroke(_thickness));
		g.draw(_rootSymbol);
		
		g.setStroke(st);
	}

	// API.
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<mroot> ");
		sb.append(((AbstractMLItem)_vMLItems.elementAt(1)).getText());
		sb.append(" ");
		// The text is written base first, as MathML expects, which reverses the internal order.
		sb.append(((AbstractMLItem)_vMLItems.elementAt(0)).getText());
		sb.append(" </mroot>");
		return sb.toString();
	}
	
	/**
	 * Returns 0 when nothing is selected, 1 for a partial selection and 2 for the whole root; a
	 * root whose index is a none must have the selection begin before its offset to count as
	 * whole.
	 */
	public int getSelectionType(int iStart, int iEnd)
	{
		Object[] items = _vMLItems.toArray();
		// The None item shouldn't be selectable...
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
		// Make sure iStart < iEnd, otherwise things will go BOOM.
		if (iStart > iEnd)
		{
			int iTmp = iStart;
			iStart = iEnd;
			iEnd = iTmp;
		}

		if (iEnd > offset && iStart < offset + _iLength-1)
		{
			if (iEnd >= offset +_iLength - 1)
			{
				if (!(items[0] instanceof MLNone) && iStart <= offset)
					return 2;
				else if (items[0] instanceof MLNone && iStart < offset)
					return 2;
			}
			
			return 1;
		}
		else
			return 0;
	}
	
	// Remove some of the content from this element, returning the
	// resulting string.  Return null if there is no input.
	public String remove(int iStart, int iEnd)
	{
		String sTmp = null;
		String sOne = null;
		
		// The loop runs over a snapshot because case 2 replaces entries in _vMLItems while it
		// iterates.
		Vector vTmp = (Vector)_vMLItems.clone();
		Object[] items = vTmp.toArray();
		AbstractMLItem mitem = null;

		int iNumAffected = 0;
		Vector vNew = new Vector(items.length);
		int iSelectionType = 0;
		
		for (int i=0; i<items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
			
			if (mitem instanceof MLNone)
			{
				sTmp = mitem.getText();
				vNew.add(sTmp);
			}
			else
			{
				iSelectionType = mitem.getSelectionType(iStart, iEnd);
				switch (iSelectionType)
				{
				case 1:
					// Only a portion of this element is selected.
					sTmp = ((AbstractMLItem)items[i]).remove(iStart, iEnd);
					if (sTmp != null)
					{
						vNew.add(sTmp);
						sOne = sTmp;
					}
					else // can't remove pos
					{
						// A child that returns null from remove is held in place in the rebuilt
						// markup by an empty none element.
						sTmp = "<none/>";
						vNew.add(sTmp);
					}
					iNumAffected++;
					break;
					
				case 2:
					// Replacing this item with blank text.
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
					
				case 0:
				default:
					// Children outside the selection still add a placeholder, so the rebuilt mroot
					// keeps exactly two slots.
					sTmp = "<mtext> </mtext>";
					vNew.add(sTmp);
				}
			}
		}
		
		// Build the new XML string for this element based on the
		// number of items that were actually affected.
		// No items; just return null.
		if (iNumAffected == 0)
			return null;
		// Just return the item.
		else if (iNumAffected == 1 && sOne != null) 
			return sOne;
		// Multiple items; build a root and return it.
		else 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<mroot> ");
			// vNew is in internal order with the index first; as in getSelectedText this output
			// is reversed to write the base first.
			for (int i=vNew.size()-1; i>=0; i--)
			{
				sb.append(vNew.elementAt(i));
				sb.append(" ");
			}
			sb.append("</mroot>");
			return sb.toString();
		}
	}
	
	// Return the selected content of this element as a string.
	// Return null if nothing is selected.
	public String getSelectedText()
	{
		String sTmp = null;
		String sOne = null;
		
		Object[] items = _vMLItems.toArray();
		
		AbstractMLItem mitem = null;
		
		int iNumAffected = 0;
		Vector vNew = new Vector(items.length);
		int iSelectionType = 0;
		
		for (int i=0; i<items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
			
			if (mitem instanceof MLNone)
			{
				sTmp = mitem.getText();
				vNew.add(sTmp);
			}
			else
			{
				iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);
				switch (iSelectionType)
				{
				case 1:
					// Only a portion of this element is selected.
					sTmp = ((AbstractMLItem)items[i]).getSelectedText();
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
					
				// A none index is passed through as text but never counted, so selecting only the
				// base of a sqrt returns the base alone.
				case 2:
					sTmp = mitem.getText();
					if (!(mitem instanceof MLNone))
					{
						sOne = sTmp;
						iNumAffected++;
					}
					vNew.add(sTmp);
					break;
					
				case 0:
				default:
					sTmp = "<mtext> </mtext>";
					vNew.add(sTmp);
				}
			}
		}
		
		// Build the new XML string for this element based on the
		// number of items that were actually affected.
		// No items; just return null.
		if (iNumAffected == 0)
			return null;
		// Just return the item.
		else if (iNumAffected == 1 && sOne != null) 
			return sOne;
		// Multiple items; build a root and return it.
		else 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<mroot> ");
			// Items are stored index first, so write them base first.
			for (int i=vNew.size()-1; i>=0; i--)
			{
				sb.append(vNew.elementAt(i));
				sb.append(" ");
			}
			sb.append("</mroot>");
			return sb.toString();
		}
	}
}
