package nlk.util.nodeTextHandlers.MathML;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.base.LocalStyleInfo;
import nlk.util.nodeTextHandlers.DrawHandler;

/**
 * Base class for MathML items that hold a list of child items. Cursor positions are laid out as
 * one flat run. Text and row children take their own positions. Other children get extra "special"
 * positions next to them, recorded in vSpecialCursorLocations, where the cursor sits between
 * items.
 */
public abstract class AbstractMLNItemContainer implements AbstractMLItem 
{
	public DrawHandler getNewInstance() { return null; }
	public boolean canHandleText(String s) { return false; }

	/**
	 * -1 (UNLIMITED_SIZE) means any number of children; any other value is the exact child count
	 * that initialize() demands.
	 */
	protected int _iSize = -1;
	protected void setSize(int iSize) { _iSize = iSize; }
	public boolean isSizeLimited() { return _iSize != -1; }
	/**
	 * This returns the current child count, not the limit stored in _iSize.
	 */
	protected int getSize() { return _vMLItems.size(); }
	
	protected boolean _bDrawnAsScript = false;

	public void setDrawAsScript(boolean bDrawAsScript) { _bDrawnAsScript = bDrawAsScript; }
	/**
	 * Script drawing is inherited, so any ancestor drawn as a script makes this container draw as
	 * one too.
	 */
	public boolean isDrawnAsScript() { return _bDrawnAsScript || (_parent != null && _parent.isDrawnAsScript()); }
	public boolean isEditable() { return true; } // always editable (containers of ML items never have static content )

	protected Vector vSpecialCursorLocations = new Vector(5);

	/**
	 * A cursor position that belongs to no child. mlAfter is the item that starts right after the
	 * position, mlBefore the item that ends right before it, and the matching *Index fields give
	 * their slots in _vMLItems. Both are null when the position stands in an empty list.
	 */
	public class SpecialCursorLocation
	{	
		public int iIndex = 0;
		public int mlBeforeIndex = -1;
		public AbstractMLItem mlBefore = null;	
		public int mlAfterIndex = -1;			
		public AbstractMLItem mlAfter = null;
	};

	public static final int UNLIMITED_SIZE = -1;

	/**
	 * Builds _iIndices (the first cursor position of each child, relative to this container),
	 * _iLength (the total number of positions) and the special cursor locations. It returns false,
	 * leaving _parent unset, when obj is not a Vector, when the parent is not an AbstractMLItem,
	 * when a child is not an AbstractMLItem, or when a limited container gets the wrong number of
	 * children.
	 */
	public boolean initialize(Object obj, DrawHandler parent) 
	{		
		if(!(obj instanceof Vector) || (parent != null && !(parent instanceof AbstractMLItem))) return false;
		
		_vMLItems = (Vector)obj;
		// A limited container such as a fraction must get exactly _iSize children, or
		// initialization fails.
		if(_iSize != -1 && _vMLItems.size() != _iSize) return false;
		_iIndices = new int[_vMLItems.size()];
		_iLength = 0;
		_ptLocations = new Point2D.Double[_vMLItems.size()];
		
		SpecialCursorLocation scl = new SpecialCursorLocation();
	
		Object[] items = _vMLItems.toArray();

		//The 2 MathML cases below could be consolidated into one case
		//However, to avoid having checks for each item
		//They remain separated
		if (_iSize == UNLIMITED_SIZE) //Case for unlimited MathML items
		{
			// This is true while the last child seen was not text or a row. It means a free cursor
			// slot is still owed before the next non-text item, so two such items in a row get a
			// slot between them.
			boolean bNeedCursorBefore = true;

			for(int i = 0; i < items.length; i++)
			{
				if(!(items[i] instanceof AbstractMLItem))
				{
					return false;
				}

				// MLNone takes no cursor positions. It shares the index of whatever comes next and
				// never becomes mlBefore/mlAfter.
				if(items[i] instanceof MLNone)
				{
					_iIndices[i] = _iLength;
					_ptLocations[i] = new Point2D.Double(); //For now, it's empty and harmless
					continue;
				}

				if(items[i] instanceof MLText  ||  items[i] instanceof MLRow)
				{
					_iIndices[i] = _iLength;
					_iLength = _iLength + ((AbstractMLItem)items[i]).getNumCursorPositions();
					bNeedCursorBefore = false;
				}
				else
				{
					// Example: a lone mfrac with 5 positions gets a slot at 0 (_iLength becomes
					// 1), its own index 1 (_iLength becomes 6), and, after the loop, a trailing
					// slot at 6, for a total length of 7.
					if(bNeedCursorBefore)
					{
						scl.iIndex = _iLength;
						scl.mlAfterIndex = i; 
						scl.mlAfter = (AbstractMLItem)items[i];
						vSpecialCursorLocations.add(scl); 
						scl = new SpecialCursorLocation();
						_iLength++;
					}
					
					_iIndices[i] = _iLength;
					// An operator's index is moved back one, so its first position overlaps the
					// slot just before it.
					if(items[i] instanceof MLOperator) _iIndices[i]--;

					_iLength = _iLength + ((AbstractMLItem)items[i]).getNumCursorPositions();
					bNeedCursorBefore = true;
				}

				scl.mlBeforeIndex = i; 
				scl.mlBefore = (AbstractMLItem)items[i];
				_ptLocations[i] = new Point2D.Double(); //For now, it's empty and harmless
			}

			// A trailing slot is added when the list ends on a non-text item, so the cursor can be
			// placed after it.
			if(bNeedCursorBefore)
			{
				scl.iIndex = _iLength;
				vSpecialCursorLocations.add(scl);
				_iLength++;
			}

			// An empty list, or one holding only MLNone children, still gets one position, so the
			// container can take the cursor and insertions.
			if(_iLength <= 0) //Some dummy MathML
			{
				scl.iIndex = _iLength;
				vSpecialCursorLocations.add(scl);
				_iLength = 1;
			}
		}
		else //Here is the case for limited number of MathML items (like 2 for exponent, 3 for mroot, 2 for mfrac, etc..)
		{
			for(int i = 0; i < items.length; i++)
			{
				if(!(items[i] instanceof AbstractMLItem))
				{
					return false;
				}

				if(items[i] instanceof MLNone)
				{
					_iIndices[i] = _iLength;					
					_ptLocations[i] = new Point2D.Double(); //For now, it's empty and harmless
					continue;
				}

				if(items[i] instanceof MLText  ||  items[i] instanceof MLRow)
				{
					_iIndices[i] = _iLength;
					_iLength = _iLength + ((AbstractMLItem)items[i]).getNumCursorPositions();
				}
				else
				{
					// Example: children [MLText with 3 positions, mfrac with 5]. The text sits at
					// index 0 and _iLength becomes 3. The mfrac gets a slot at 3 and its own index
					// 4, and _iLength becomes 4+5+1 = 10. Its closing slot is at 9.
					scl = new SpecialCursorLocation();
					scl.iIndex = _iLength;
					scl.mlAfterIndex = i;
					scl.mlAfter = (AbstractMLItem)items[i];
					vSpecialCursorLocations.add(scl);

					_iLength++;
					_iIndices[i] = _iLength;
					_iLength = _iLength + ((AbstractMLItem)items[i]).getNumCursorPositions() + 1; //1 because of the closing parenthesis

					scl = new SpecialCursorLocation();
					scl.iIndex = _iLength-1;
					scl.mlBeforeIndex = i;
					scl.mlBefore = (AbstractMLItem)items[i];
					vSpecialCursorLocations.add(scl);
				}
				
				_ptLocations[i] = new Point2D.Double(); //For now, it's empty and harmless
			}
		}

		_parent = parent;
		return true;
	}

	/**
	 * Debug string listing each child as (absolute index, number of positions), with nested
	 * containers recursed into.
	 */
	public String getIndexInfo()
	{
		int offset = _parent == null ? 0 : _parent.getIndexOfChild(this);

		StringBuffer sb = new StringBuffer();
		Object[] list = _vMLItems.toArray();

		sb.append(" { ");

		for(int i = 0; i < list.length; i++)
		{
			sb.append(" (" + (offset+_iIndices[i]) + ", " + ((AbstractMLItem)list[i]).getNumCursorPositions() +") ");

			if(list[i] instanceof AbstractMLNItemContainer)
			{
				sb.append(((AbstractMLNItemContainer)list[i]).getIndexInfo());
			}
		}
		
		sb.append(" } ");

		return sb.toString();
	}

	/**
	 * All children share this container's style vector, and they are laid out again whenever it
	 * changes.
	 */
	public void layoutItem(Vector vStyles)
	{
		_vLocalStyles = vStyles;

		Object[] list = _vMLItems.toArray();

		for(int i = 0; i < list.length; i++)
		{
			((AbstractMLItem)list[i]).layoutItem(_vLocalStyles);
		}
	}
	
	public Vector getStyles() { return _vLocalStyles; }

	//Properties
	public Vector _vMLItems = null;
	public int[] _iIndices = null;
	public Point2D.Double[] _ptLocations = null;
	public Vector _vLocalStyles = null;
	
	//Internal state
	protected DrawHandler _parent = null;
	protected boolean _bDrawAsTextEdit = false;
	protected boolean _bDrawCursor = false;
	protected int _iCursorPos = 0;
	protected int _iSelStart = -1, _iSelEnd = -1;
	protected int _iHorAlign = 2;

	protected Rectangle2D.Double _bounds = new Rectangle2D.Double();
	protected double _baseline = 0;
	protected double _decent = 0;

	protected int _iLength = 0;


	/**
	 * The result is absolute. The parent's offset is added by walking up the chain of parents, and
	 * -1 is returned when child is not held here.
	 */
	public int getIndexOfChild(DrawHandler child)
	{
		int offset = _parent == null ? 0 : _parent.getIndexOfChild(this);
		int index = _vMLItems.indexOf(child);

		if(index == -1) return -1;

		return offset + _iIndices[index];
	}

	/**
	 * Adds this container's absolute location to the child's relative one. The result is null when
	 * child is not held here. A null from the parent counts as the origin.
	 */
	public Point2D.Double getLocationOfChild(DrawHandler child)
	{
		int index = _vMLItems.indexOf(child);
		
		if(index != -1 && index < _ptLocations.length)
		{
			Point2D.Double offsetLoc = new Point2D.Double(0,0);

			if(_parent != null)
			{
				offsetLoc = _parent.getLocationOfChild(this);

				if(offsetLoc == null)
					offsetLoc = new Point2D.Double(0,0);
			}

			offsetLoc.x += _ptLocations[index].x;
			offsetLoc.y += _ptLocations[index].y;

			return offsetLoc;
		}
		
		return null;
	}

	public DrawHandler getParent() { return _parent; }
	public double getBaseline() { return _baseline; }
	public double getDecent() { return _decent; }
	public Rectangle2D.Double getBounds2D() { return (Rectangle2D.Double)_bounds.clone(); }

	/**
	 * A fully selected container is highlighted with a 3 px margin on every side before its
	 * children are painted on top.
	 */
	public void draw(Graphics2D g)
	{
		//do we need to indicate that the mitem is selected?
		if(_bDrawAsTextEdit && getSelectionType(_iSelStart, _iSelEnd) == 2) 
		{
			Rectangle2D.Double bnds = getBounds2D();

			bnds.x -= 3;	
			bnds.y -= 3;
			bnds.width += 6;
			bnds.height += 6;

			g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
			g.fill(bnds);
		}

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			if(_ptLocations[i] != null)
			{
				// Each child draws in its own coordinates, so the translation must be undone after
				// every child or later children drift.
				g.translate(_ptLocations[i].x, _ptLocations[i].y);
				((AbstractMLItem)items[i]).draw(g);
				g.translate(-_ptLocations[i].x, -_ptLocations[i].y);
			}
		}
	}
	
	public void setHorizontalAlignment(int iHorAlign)
	{
		_iHorAlign = iHorAlign;

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			((AbstractMLItem)items[i]).setHorizontalAlignment(iHorAlign);
		}
	}
	
	/**
	 * The stored range is normalized to start <= end, but children receive the arguments in the
	 * order given.
	 */
	public void setSelection(int iStart, int iEnd)
	{
		if(iStart < iEnd)
		{
			_iSelStart = iStart;
			_iSelEnd = iEnd;
		}
		else
		{
			_iSelStart = iEnd;
			_iSelEnd = iStart;
		}

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			((AbstractMLItem)items[i]).setSelection(iStart, iEnd);
		}
	}

	public void setDrawAsTextEdit(boolean bDrawAsTextEdit)
	{
		_bDrawAsTextEdit = bDrawAsTextEdit;

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			((AbstractMLItem)items[i]).setDrawAsTextEdit(bDrawAsTextEdit);
		}
	}

	public void setDrawCursor(boolean bDrawCursor)
	{
		_bDrawCursor = bDrawCursor;

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			((AbstractMLItem)items[i]).setDrawCursor(bDrawCursor);
		}
	}

	public int getCursorPos() { return _iCursorPos; }

	public void setCursorPos(int iPos)
	{
		_iCursorPos = iPos;

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			((AbstractMLItem)items[i]).setCursorPos(iPos);
		}
	}

	/**
	 * Positions are absolute, so the cursor is made relative to this container first. Special
	 * slots are checked before children, because an operator's first position overlaps its slot.
	 */
	public void drawCursor(Graphics2D g2d)
	{
		if(!_bDrawAsTextEdit) return;
		if(!_bDrawCursor) return;

		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
		offset = _iCursorPos - offset;

		if(offset < 0 || offset >= _iLength) return;

		//Check the special ML locations (around mfrac, msqrt, etc)
		Object[] items = vSpecialCursorLocations.toArray();
		SpecialCursorLocation scl = null;

		int i = 0;

		for(i = 0; i < items.length; i++)
		{
			scl = (SpecialCursorLocation)items[i];

			if(offset == scl.iIndex) 
			{
				Rectangle2D.Double bnds = getBounds2D(); //Let's take the Bounds of the whole thing
				Rectangle2D.Double cursor = null;

				// An empty-list slot draws the cursor across the whole bounds and draws no
				// underline.
				if(scl.mlAfter == null && scl.mlBefore == null) //This is for an unlimited list of child mitems, where you are between children (it's a "fake" insertion)
				{
					cursor = bnds;
					bnds = null;
				}
				else if(scl.mlAfter != null)
				{
					// In an unlimited list, the cursor spans the whole container height. In a
					// limited one, it spans only the neighbouring child.
					if(_iSize == UNLIMITED_SIZE) bnds = getBounds2D();
					else
					{
						bnds = scl.mlAfter.getBounds2D(); //Get the bounds over the ml behind you

						//Add the location of the ml behind you
						bnds.x += _ptLocations[scl.mlAfterIndex].x;
						bnds.y += _ptLocations[scl.mlAfterIndex].y;
					}

					cursor = (Rectangle2D.Double)bnds.clone();
					// The cursor sits 1 px left of the item that follows.
					cursor.x = _ptLocations[scl.mlAfterIndex].x - 1;
				}
				else
				{
					if(_iSize == UNLIMITED_SIZE) bnds = getBounds2D();
					else
					{
						bnds = scl.mlBefore.getBounds2D(); //Get the bounds over the ml before you

						//Add the location of the ml before you
						bnds.x += _ptLocations[scl.mlBeforeIndex].x;
						bnds.y += _ptLocations[scl.mlBeforeIndex].y;
					}

					cursor = (Rectangle2D.Double)bnds.clone();
					// The cursor sits 1 px right of the item that precedes.
					cursor.x += cursor.width + 1; //Position right after the ml before you
				}
				
				if(cursor != null)
				{
					cursor.width = 1;
					g2d.setColor(java.awt.Color.darkGray);
					g2d.draw(new java.awt.geom.Line2D.Double(cursor.x, cursor.y, cursor.x, cursor.y + cursor.height));
		
					if(bnds != null)
					{
						g2d.setColor(java.awt.Color.gray);
		
						// A gray line 2 px below the neighbouring item marks which item the cursor
						// is attached to.
						cursor.setFrame(bnds.x, bnds.y + bnds.height + 2, bnds.width, 1);
						g2d.draw(cursor);
					}
				}

				return;
			}
		}

		//If we're not at a special position, the search through children is next

		int iNumCursorPos = 0;
		items = _vMLItems.toArray();

		for (i = 0; i < items.length; i++) 
		{
			if(items[i] instanceof MLNone) continue;
			
			iNumCursorPos = ((AbstractMLItem)items[i]).getNumCursorPositions();

			if(offset >= _iIndices[i] && offset < _iIndices[i] + iNumCursorPos) 
			{
				g2d.translate(_ptLocations[i].x, _ptLocations[i].y);
				((AbstractMLItem)items[i]).drawCursor(g2d);
				g2d.translate(-_ptLocations[i].x, -_ptLocations[i].y);

				return;
			}
		}
	}

	/**
	 * Inserts text at absolute position index. The result is {new cursor position, start of
	 * insertion, number of positions added}, with [0] always equal to [1]+[2]. The result is null
	 * when the position is outside this container or the text is refused. bInsert is overridden to
	 * true.
	 */
	public int[] add(String text, int index, boolean bInsert)
	{
		//We always insert the new item
		bInsert = true;

		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);
		offset = index - offset;
		if(offset < 0 || offset >= _iLength) return null;
		
		int[] retVal = new int[3];

		String tmpStr = text.trim();

		// A full <math> document wrapper is stripped so that only its content is parsed.
		if(tmpStr.startsWith("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">") && tmpStr.endsWith("</math>"))
		{
			tmpStr = tmpStr.substring("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">".length());
			tmpStr = tmpStr.substring(0, tmpStr.length() - "</math>".length());
			text = tmpStr.trim();
			tmpStr = text;
		}

		boolean bIsMathML = MathMLUtils.isMathML(tmpStr);
		if(bIsMathML) text = tmpStr;

		int iNumCursorPos = 0;
		AbstractMLItem mitem = null;

		Object[] items = _vMLItems.toArray();

		for(int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];

			if(mitem instanceof MLNone) continue;
			
			iNumCursorPos = mitem.getNumCursorPositions();

			// Positions inside an editable child are handled first. Only positions that match no
			// child fall through to the special slots.
			if(mitem.isEditable() && offset >= _iIndices[i] && offset < _iIndices[i] + iNumCursorPos) 
			{
				if(mitem instanceof MLText && bIsMathML)
				{
					MLText mtext = (MLText)mitem;

					// An empty text child is replaced outright by the parsed MathML, which must be
					// exactly one item.
					if(mtext.isEmpty()) //If the mitem is empty, we'll replace it with the text
					{
						text = text.replace('\n', ' ').replace('\r', ' ').trim() + " </math>"; //Closing tag ends the item list parsing
						StringTokenizer stok = new StringTokenizer(text, "<");

						Vector vMLItems = MathMLUtils.parseMLItemList("/math>", stok, this);

						if(vMLItems != null && vMLItems.size() == 1)
						{
							AbstractMLItem newItem = (AbstractMLItem)vMLItems.firstElement();

							stretchStyleRegions(offset, newItem.getNumCursorPositions() - 2);
							shiftIndexPositions(_iIndices[i] + 1, newItem.getNumCursorPositions() - 1);

							retVal[1] = offset;
							retVal[2] = newItem.getNumCursorPositions() - 1;

							// A non-text item adds two more positions for its surrounding slots.
							if(!((newItem instanceof MLText) || (newItem instanceof MLRow))) 
							{
								retVal[2] += 2;
								shiftIndexPositions(_iIndices[i] + 1, 2);

								SpecialCursorLocation sclNew = new SpecialCursorLocation();
								sclNew.iIndex = _iIndices[i];
								sclNew.mlAfterIndex = i;
								sclNew.mlAfter = newItem;
								vSpecialCursorLocations.add(sclNew);

								_iIndices[i]++;

								sclNew = new SpecialCursorLocation();
								sclNew.iIndex = _iIndices[i] + newItem.getNumCursorPositions();
								sclNew.mlBeforeIndex = i;
								sclNew.mlBefore = newItem;
								vSpecialCursorLocations.add(sclNew);
							}
							
							retVal[0] = retVal[1] + retVal[2];
							
							// The item is replaced at the same slot, so _iIndices and the special
							// locations stay aligned with _vMLItems.
							_vMLItems.removeElementAt(i);
							_vMLItems.insertElementAt(newItem, i);

							//Let's format the new item
							newItem.layoutItem(_vLocalStyles);

						}
						else return null; //Let's ignore the new ML
					}
					else //Non-empty text
					{
						// A limited container cannot grow its child count. The text child is
						// therefore wrapped into an mrow at the same slot, and the insertion is
						// delegated to that row.
						if(_iSize != UNLIMITED_SIZE)
						{
							String s = mitem.getText();
							StringBuffer sb = new StringBuffer(s);
							sb.append(" </mrow>");

							StringTokenizer stok = new StringTokenizer(sb.toString(), "<");
							MLRow mrow = new MLRow();
							mrow = (MLRow)mrow.parse("mrow>", stok, this);

							if(mrow != null)
							{
								_vMLItems.removeElementAt(i);
								_vMLItems.insertElementAt(mrow, i);

								//Let's format the new item
								mrow.layoutItem(_vLocalStyles);

								retVal = mrow.add(text, index, bInsert);
								if(retVal == null) return null;
								retVal[0] += _iIndices[i];
								retVal[1] += _iIndices[i];
								shiftIndexPositions(retVal[1], retVal[2]); //Let's shift what's after the current item

							} //Else, we ignore the addition...
						}
						else //But if it's UNLIMITED_SIZE, we must just insert the mitem, without need to replace an empty mi
						{		
							//We must check if the addition is in the middle of the text
							boolean bSplitText = false;

							// A split is needed only when the offset lies strictly inside the
							// text, neither on its first position nor on its last.
							if(offset > _iIndices[i] && offset < _iIndices[i] + iNumCursorPos-1)
							{
								splitMLTextAt(i, offset-_iIndices[i]);  //Let's split the text in two
								bSplitText = true;
							} 

							retVal = insertMathMLBetweenItems(text, offset); //Let's insert the new stuff
							if(retVal == null) return null;

							if(bSplitText) retVal[2]++; //We increase it because of the parenthesis type indexing for MathML
						}
					}
				}
				else //Cool it's not a text ML, we can simply add onto the ML item
				{
					retVal = mitem.add(text, index, bInsert);
					if(retVal == null) return null;
					retVal[0] += _iIndices[i];
					retVal[1] += _iIndices[i];
					shiftIndexPositions(retVal[1], retVal[2]);
				}
				
				// Every successful path adds the inserted length to this container's total.
				_iLength+= retVal[2];
				return retVal;
			}
		}

		//If you get to this point, you're in a special ML location

		 //Check the special ML locations (around mfrac, msqrt, etc)
		items = vSpecialCursorLocations.toArray();
		SpecialCursorLocation scl = null;

		int i = 0;
		int mlIndex = 0;

		for(i = 0; i < items.length; i++)
		{
			scl = (SpecialCursorLocation)items[i];
			
			if(offset == scl.iIndex) 
			{	
	
				// Plain text typed at a special slot is escaped and wrapped in <mtext> so it can
				// be parsed as MathML.
				if(!bIsMathML) //If it's not MathML, we'll convert it to a MathML thing
				{
					StringBuffer sb = new StringBuffer();
					sb.append("<mtext> ");
					sb.append(MathMLUtils.encodeSpecialCharacters(text));
					sb.append(" </mtext>");

					text = sb.toString();
				}
				
				if(_iSize == UNLIMITED_SIZE)
				{
					retVal = insertMathMLBetweenItems(text, scl);
					if(retVal == null) return null;
				}
				else //If the item has a size that's limited (such as <msqrt>), we'll create an <mrow> item for it
				{
					// In a limited container, the neighbouring child is wrapped into an mrow, and
					// the insertion goes into that row. The +1/-1 adjustments account for the slot
					// position lying one before the child's own index.
					mitem = (scl.mlBefore == null) ? scl.mlAfter : scl.mlBefore;
					mlIndex = (scl.mlBefore == null) ? scl.mlAfterIndex : scl.mlBeforeIndex;

					String s = mitem.getText();
					StringBuffer sb = new StringBuffer(s);
					sb.append(" </mrow>");

					StringTokenizer stok = new StringTokenizer(sb.toString(), "<");
					MLRow mrow = new MLRow();
					mrow = (MLRow)mrow.parse("mrow>", stok, this);

					if(mrow != null)
					{
						_vMLItems.removeElementAt(mlIndex);
						_vMLItems.insertElementAt(mrow, mlIndex);

						//Let's format the new item
						mrow.layoutItem(_vLocalStyles);

						retVal = mrow.add(text, index+1, bInsert);
						retVal[0] += _iIndices[mlIndex] - 1;
						retVal[1] += _iIndices[mlIndex];
						shiftIndexPositions(retVal[1], retVal[2]); //Let's shift what's after the current item
					}
				} 

				_iLength += retVal[2];
				return retVal;
			}
		}

		return null; //Let's ignore additions that don't point to real MathML items
	}

	/**
	 * Moves local style ranges, which are absolute, to make room for iLen new positions at
	 * relative position iStart. Example, with offset 0, iStart 5 and iLen 2 (end 7): [8,10]
	 * becomes [10,12], [6,9] becomes [8,11], and [3,6] becomes [3,8].
	 */
	protected void stretchStyleRegions(int iStart, int iLen)
	{
		if(_vLocalStyles == null) return;

		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		Enumeration en = _vLocalStyles.elements();
		LocalStyleInfo lsi = null;

		iStart += offset;
		int end = iStart + iLen;
		int lsiLength, lsiDelta;

		while(en.hasMoreElements()) 
		{
			lsi = (LocalStyleInfo)en.nextElement();
			
			if(lsi._startIndex >= end)
			{
				lsi._startIndex += iLen;
				lsi._endIndex += iLen;
			}
			else if(lsi._startIndex > iStart)
			{
				lsiLength = lsi._endIndex - lsi._startIndex;
				lsiDelta = lsi._startIndex - iStart;

				lsi._startIndex = end + lsiDelta;
				lsi._endIndex = lsi._startIndex + lsiLength;
			}
			else if(lsi._endIndex > iStart)
			{
				lsi._endIndex += iLen;
			}
		}
	}

	/**
	 * Shifts every child index and special slot at or after iStart, counting iStart itself.
	 * Callers that must keep one index fixed have to restore it afterwards.
	 */
	protected void shiftIndexPositions(int iStart, int iLen)
	{		
		int i = 0;

		for(i = 0; i < _iIndices.length; i++)
		{
			if(_iIndices[i] >= iStart) _iIndices[i] += iLen;
		}

		SpecialCursorLocation scl = null;

		for(i = 0; i < vSpecialCursorLocations.size(); i++)
		{
			scl = (SpecialCursorLocation)vSpecialCursorLocations.elementAt(i);
			if(scl.iIndex >= iStart) scl.iIndex += iLen;
		}
	}
	
	/**
	 * Replaces the text child at itemIndex with two text children split at itemRelativeSplitPos,
	 * relative to the child. _iIndices grows by one so that it stays parallel to _vMLItems.
	 */
	protected void splitMLTextAt(int itemIndex, int itemRelativeSplitPos)
	{
		MLText mtext = (MLText)_vMLItems.elementAt(itemIndex);

		//As a MathML text, we'll surround it with <mtext> after cutting it
		stretchStyleRegions(_iIndices[itemIndex], 1); //Note we add one since we'll be adding two closing and opening tags (mtext)

		int[] newIndexArray = new int[_iIndices.length + 1];
		// The old entries are copied around a gap at itemIndex+1, which is filled below for the
		// second half.
		System.arraycopy(_iIndices, 0, newIndexArray, 0, itemIndex + 1);
		System.arraycopy(_iIndices, itemIndex + 1, newIndexArray, itemIndex + 2, _iIndices.length-(itemIndex + 1)); //+2 to skip the new one
		_iIndices = newIndexArray;

		//Now shift from our new text
		shiftIndexPositions(_iIndices[itemIndex] + 2, 1);

		//_iIndices[itemIndex] keeps the same
		_iIndices[itemIndex+1] = _iIndices[itemIndex] + itemRelativeSplitPos + 1; //+1 since we add "<mtext>"

		String s = mtext.getText();

		//Strip the surrounding <mtext> and </mtext> tags
		s = MathMLUtils.decodeSpecialCharacters(s.substring(7, s.length() - 8).trim());
		String sFirst  = MathMLUtils.encodeSpecialCharacters(s.substring(0, itemRelativeSplitPos)) + " </mtext>";
		String sSecond = MathMLUtils.encodeSpecialCharacters(s.substring(itemRelativeSplitPos)) + " </mtext>";

		MLText mlFirst  = (MLText)mtext.parse("mtext>", new StringTokenizer(sFirst, "<"), this);
		MLText mlSecond = (MLText)mtext.parse("mtext>", new StringTokenizer(sSecond, "<"), this);

		//Let's add the two mitems in the proper order (and remove the old one)
		_vMLItems.removeElementAt(itemIndex);
		// The second half is inserted first, so that inserting the first half at the same slot
		// pushes it after.
		_vMLItems.insertElementAt(mlSecond, itemIndex);
		_vMLItems.insertElementAt(mlFirst, itemIndex);

		//We've changed the items, so we must update the SpecialCursorLocations

		SpecialCursorLocation scl = null;

		for(int i = 0; i < vSpecialCursorLocations.size(); i++)
		{
			scl = (SpecialCursorLocation)vSpecialCursorLocations.elementAt(i);
		
			if(scl.mlAfterIndex == itemIndex)
			{
				scl.mlAfter = mlFirst;
			}
			else if(scl.mlAfterIndex > itemIndex)
			{
				scl.mlAfterIndex++;
			}

			// Slots that point at or past the split child move up one, to follow the extra child.
			if(scl.mlBeforeIndex >= itemIndex)
			{
				scl.mlBeforeIndex++;

				if(scl.mlBeforeIndex == itemIndex)
					scl.mlBefore = mlSecond;
			}
		}
		//Since we're going to paint, we must format the ml items
		mlFirst.layoutItem(_vLocalStyles);			
		mlSecond.layoutItem(_vLocalStyles);
	}

	protected int[] insertMathMLBetweenItems(String text, SpecialCursorLocation scl) 
	{
		return insertMathMLBetweenItems(text, scl.iIndex, scl.mlBeforeIndex, scl.mlAfterIndex);
	}

	/**
	 * Finds the neighbouring children around relativeIndex, skipping MLNone. indexBefore is the
	 * last child that starts before it, and indexAfter is the first child that starts at or after
	 * it. Either one stays -1 when there is no such child.
	 */
	protected int[] insertMathMLBetweenItems(String text, int relativeIndex)
	{
		int indexBefore = -1;
		int indexAfter = -1;
		int i = 0;

		Object[] items = _vMLItems.toArray();

		for(i = 0; i < items.length; i++)
		{
			if(items[i] instanceof MLNone) continue;

			if(_iIndices[i] < relativeIndex)
			{
				indexBefore = i;
			}

			if(_iIndices[i] >= relativeIndex)
			{
				indexAfter = i;
				break;
			}
		}

		return insertMathMLBetweenItems(text, relativeIndex, indexBefore, indexAfter);
	}
	
	/**
	 * Parses text as exactly one MathML item and inserts it between the two given children. It
	 * returns null when the parse yields anything other than a single item that is not MLNone. The
	 * positions added depend on whether each side is text or a row, since slots are only needed
	 * next to other kinds of item.
	 */
	protected int[] insertMathMLBetweenItems(String text, int relativeIndex, int indexBefore, int indexAfter) 
	{
		text = text.replace('\n', ' ').replace('\r', ' ').trim() + " </math>"; //Closing tag ends the item list parsing
		StringTokenizer stok = new StringTokenizer(text, "<");

		Vector vMLItems = MathMLUtils.parseMLItemList("/math>", stok, this);

		if(vMLItems == null || vMLItems.size() != 1) return null; //Let's refuse any parsings of multiple things

		AbstractMLItem newItem = (AbstractMLItem)vMLItems.firstElement();
		if(newItem instanceof MLNone) return null;
		
		int iNewItemLen = newItem.getNumCursorPositions();
		boolean bNewItemIsRowOrText = (newItem instanceof MLRow) || (newItem instanceof MLText);

		int[] retVal = new int[3];
		retVal[1] = relativeIndex;
		retVal[2] = iNewItemLen;

		AbstractMLItem mlBefore = (indexBefore == -1) ? null : (AbstractMLItem)_vMLItems.elementAt(indexBefore);
		AbstractMLItem mlAfter = (indexAfter == -1) ? null : (AbstractMLItem)_vMLItems.elementAt(indexAfter);
		boolean bBeforeIsRowOrText = (mlBefore == null) || (mlBefore instanceof MLRow) || (mlBefore instanceof MLText);
		boolean bAfterIsRowOrText = (mlAfter == null) || (mlAfter instanceof MLRow) || (mlAfter instanceof MLText);

		int[] iNewIndices = new int[_iIndices.length + 1];
		int iNewItemIndex = -1;
		System.arraycopy(_iIndices, 0, iNewIndices, 0, _iIndices.length);

		SpecialCursorLocation scl = null;

		//There's actually not items in there, we'll make one from the root
		if(mlBefore == null && mlAfter == null)
		{
			_vMLItems.clear();
			_vMLItems.add(newItem);
			vSpecialCursorLocations.clear();

			iNewItemIndex = 0;	
			iNewIndices = new int[1];
			
			int iNumCursorPos = iNewItemLen;

			if(bNewItemIsRowOrText)
			{
				iNewIndices[iNewItemIndex] = 0;
			}
			else //Else we do the exact same thing as normal - for a "forced" ml content
			{
				iNewIndices[iNewItemIndex] = 1;

				//Let's add special cursor positions before and after the newItem

				scl = new SpecialCursorLocation();
				scl.iIndex = 0;
				scl.mlAfter = newItem;
				scl.mlAfterIndex = 0;
				vSpecialCursorLocations.add(scl);

				scl = new SpecialCursorLocation();
				scl.iIndex = 1+iNewItemLen;
				scl.mlBefore = newItem;
				scl.mlBeforeIndex = 0;
				vSpecialCursorLocations.add(scl);

				iNumCursorPos+=2;
			}

			retVal[2] = iNumCursorPos - 1; //The new positions, slots included, replace the one dummy position
			retVal[0] = retVal[1] + retVal[2];

			stretchStyleRegions(0, iNumCursorPos);

			_iIndices = iNewIndices;
			return retVal;
		}

		/*#If there are items listed, they're all taken into consideration#

		 For example, inserting between text SOMETHING text, cases include

		 text_SOMETHING_text (no need for parenthesis)
		 (text)_SOMETHING_(text)
		 (operator)_SOMETHING_(text)
		 (text)_SOMETHING_(operator)
		 ...
		*/

		if(mlAfter == null) //We're appending to the ML list since we stand after (inbetween items nowhere..)
		{
			_vMLItems.add(newItem);

			iNewItemIndex = iNewIndices.length - 1;

			// An operator's index sits one before its first real position (see initialize), so an
			// extra 1 is added to reach the end of it.
			iNewIndices[iNewItemIndex] = _iIndices[indexBefore] + mlBefore.getNumCursorPositions() + (mlBefore instanceof MLOperator ? 1 : 0); 

			retVal[1] = iNewIndices[iNewItemIndex]; //Let's initialize at the next value

			if(!bNewItemIsRowOrText)
			{
				if(!bBeforeIsRowOrText)
				{
					iNewIndices[iNewItemIndex]++; 
				}
			}
			else if(!bBeforeIsRowOrText)
			{
				// A text item following a non-text one reuses that item's trailing slot, so one
				// position fewer is added.
				retVal[2]--;
			}
		}
		else if(mlBefore == null) //We're inserting at the beginning, the index is 0
		{
			_vMLItems.insertElementAt(newItem, 0);

			System.arraycopy(_iIndices, 0, iNewIndices, 1, _iIndices.length);

			iNewItemIndex= 0;
			iNewIndices[iNewItemIndex] = 0;
	
			retVal[1] = iNewIndices[iNewItemIndex]; //Only beginning now

			if(!bNewItemIsRowOrText)
			{
				iNewIndices[iNewItemIndex]++; //We'll add a position to the newly added item

				retVal[2]++; //Don't forget our initial operator
			}
			else if(!bAfterIsRowOrText) //Only applies when one side is a mitem and another is an mtext
			{
				retVal[2]--;
			}
		}
		else //It's inserted between, so shift everything etc
		{
			_vMLItems.insertElementAt(newItem, indexAfter);
			
			System.arraycopy(_iIndices, indexAfter, iNewIndices, indexAfter + 1, _iIndices.length-indexAfter); //Later, indexAfter will be shifted in size
			iNewItemIndex = indexAfter;

			if(!bNewItemIsRowOrText)
			{
				//By default, the iNewIndices is always inserted at indexAfter (it can be increased, and this is meant below)
				
				if(bBeforeIsRowOrText && bAfterIsRowOrText)
				{
					retVal[1] = _iIndices[indexAfter];
				}
				
				if(!bBeforeIsRowOrText && bAfterIsRowOrText) 
				{
					iNewIndices[iNewItemIndex]++; //A new index for the mtext that follows the new mitem
				}

				// Text, new item, text needs no extra slot. Any other neighbour pairing needs one.
				if(!bBeforeIsRowOrText || !bAfterIsRowOrText) //If text-operator-text it's inside parenthesis, so no need for adding a parenthesis
				{
					retVal[2]++; //Don't forget our initial operator
				}	
			}
			else if(!bBeforeIsRowOrText && !bAfterIsRowOrText)
			{
				retVal[2]--;
				iNewIndices[iNewItemIndex]--;
			} 
		}

		_iIndices = iNewIndices;
		// The new item's index is saved, because shiftIndexPositions would move it along with the
		// items after it.
		int newCursorPos = _iIndices[iNewItemIndex]; //We set these things up here, shiftIndexPositions() messes these up
		shiftIndexPositions(retVal[1], retVal[2]); //For all other indices, we'll shift
		_iIndices[iNewItemIndex] = newCursorPos;
		retVal[0] = retVal[1] + retVal[2];

		stretchStyleRegions(retVal[1], retVal[2]);

		//Since we're going to paint, we must format the ml items
		newItem.layoutItem(_vLocalStyles);

		return retVal;
	}

	/**
	 * The result is 0 when nothing is selected, 2 when every non-MLNone child is fully selected,
	 * and 1 for any mix or partial selection. It returns early as soon as a mix is seen.
	 */
	public int getSelectionType(int iStart, int iEnd)
	{
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;

		int iSelectionType = 0;
		boolean bOneFull = false;
		boolean bOneNot = false;

		for(int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
			if(mitem instanceof MLNone) continue; //Since MLNone's cursor is of negligible width..
			
			iSelectionType = mitem.getSelectionType(iStart, iEnd);

			//0: no selection, 1: partial selection, 2: complete selection
			switch (iSelectionType) {

				case 0:

					bOneNot = true;

					if(bOneFull) 
					{
						return 1;
					}

				break;

				case 2:

					bOneFull = true;

					if(bOneNot)
					{
						return 1;
					}

				break;

				case 1:

					return 1;
			}
		}

		if(bOneFull) return 2;

		return 0;
	}

	/**
	 * Removes the range and returns the removed MathML, or null when nothing was removed. Several
	 * affected items are returned wrapped in an <mrow>.
	 */
	public String remove(int iStart, int iEnd)
	{
		StringBuffer sb = new StringBuffer();
		String sTmp = null;
		// A copy is iterated because _vMLItems may be changed during the loop. A replacement in
		// place keeps the slot positions valid.
		Vector vTmp = (Vector)_vMLItems.clone();

		Object[] items = vTmp.toArray();
		AbstractMLItem mitem = null;

		Vector vToRemove = new Vector(2);
		int iNumAffected = 0;
		// Only unlimited lists may drop children. Limited ones replace a fully selected child with
		// empty text so that the child count stays at _iSize.
		boolean bRemove = _iSize == UNLIMITED_SIZE;

		int iSelectionType = 0;

		for(int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];

			iSelectionType = mitem.getSelectionType(iStart, iEnd);

			switch (iSelectionType) {

				case 1: //partial selection

					sTmp = ((AbstractMLItem)items[i]).remove(iStart, iEnd);

					if(sTmp != null) 
					{
						sb.append(sTmp);
						sb.append(" ");
						iNumAffected++;
					}

				break;

				case 2: //complete selection

					if(bRemove)
					{
						vToRemove.add(mitem);
					}
					else //If it's not an unlimited length container then do not remove any element from it (ex. fraction numerator)
					{
						if(!(mitem instanceof MLNone))
						{
							_vMLItems.removeElementAt(i);
							_vMLItems.insertElementAt(createMText(), i);
						}
					}
				
					sb.append(mitem.getText());
					sb.append(" ");
					iNumAffected++;

				break;
			}
		}

		if(!vToRemove.isEmpty())
		{
			_vMLItems.removeAll(vToRemove);

			// An emptied list gets one empty text child, so the container always keeps something
			// to place the cursor in.
			if(_vMLItems.isEmpty())
				_vMLItems.add(createMText());
		}

		if(sb.length() == 0) return null;

		if(iNumAffected > 1)
		{
			sb.insert(0, "<mrow> ");
			sb.append("</mrow>");
		}

		return sb.toString();
	}

	public MLText createMText() 
	{
		MLText mtext = new MLText();
		mtext.initialize("", this);
		return mtext;
	}

	public int getNumCursorPositions()
	{
		return _iLength;
	}

	public int getIndexOfLineStart(int iPos)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;

		for(i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
		
			if(iPos >= offset + _iIndices[i] && iPos < offset + _iIndices[i] +  mitem.getNumCursorPositions())
				return mitem.getIndexOfLineStart(iPos);
		}
		return offset;
	}

	public int getIndexOfLineEnd(int iPos)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;

		for(i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
		
			if(iPos >= offset + _iIndices[i] && iPos < offset + _iIndices[i] +  mitem.getNumCursorPositions())
				return mitem.getIndexOfLineEnd(iPos);
		}
		return offset;
	}

	/**
	 * When the child under iPos does not move the cursor, the cursor steps one position forward.
	 * It is bounded by the end of this container.
	 */
	public int getIndexOfNextElement(int iPos)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;
		int iRetVal = iPos;

		for(i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
		
			if(iPos >= offset + _iIndices[i] && iPos < offset + _iIndices[i] +  mitem.getNumCursorPositions())
			{
				iRetVal = mitem.getIndexOfNextElement(iPos);
				break;
			}
		}

		if(iRetVal == iPos && iRetVal < offset + getNumCursorPositions()) return iRetVal + 1;

		return iRetVal;
	}

	/**
	 * When the child does not move the cursor, the cursor steps back one. It never goes below 0.
	 */
	public int getIndexOfPrevElement(int iPos)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;
		int iRetVal = iPos;

		for(i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
		
			if(iPos >= offset + _iIndices[i] && iPos < offset + _iIndices[i] +  mitem.getNumCursorPositions())
			{
				iRetVal = mitem.getIndexOfPrevElement(iPos);
				break;
			}
		}

		if(iRetVal == iPos && iRetVal > 0) return iRetVal - 1;

		return iRetVal;
	}

	public int getIndexOfLineAbove(int iPos, double x)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;

		for(i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
		
			if(iPos >= offset + _iIndices[i] && iPos < offset + _iIndices[i] +  mitem.getNumCursorPositions())
				return mitem.getIndexOfLineAbove(iPos, x);
		}

		return offset;
	}

	public int getIndexOfLineBelow(int iPos, double x)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;

		for(i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];
		
			if(iPos >= offset + _iIndices[i] && iPos < offset + _iIndices[i] +  mitem.getNumCursorPositions())
				return mitem.getIndexOfLineBelow(iPos, x);
		}

		return offset;
	}

	/**
	 * The upper bound is inclusive, so the position right after a child still maps to that child.
	 */
	public Rectangle2D.Double getBoundsOfTextPos(int iPos)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] amitems = _vMLItems.toArray();
		AbstractMLItem mi = null;

		for(i = 0; i < amitems.length; i++)
		{
			if(iPos >= offset + _iIndices[i])
			{
				mi = (AbstractMLItem)amitems[i];

				if(iPos <= offset + _iIndices[i] +  mi.getNumCursorPositions())
					return mi.getBoundsOfTextPos(iPos);
			}
		}

		return null;
	}

	/**
	 * Returns the absolute cursor index nearest to pt. A child that contains pt wins at once.
	 * Otherwise the distance from pt to each box (0 inside) is compared, and 9999999 serves as the
	 * starting "no candidate" distance.
	 */
	public int getIndexAtPoint(Point2D pt)
	{
		Object[] items = _vMLItems.toArray();
		AbstractMLItem mi = null;
		AbstractMLItem miClosest = null;
		int i = 0;
		int index = -1;
		Rectangle2D.Double r2d = null;
		Point2D.Double p2D = null;
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		double dist = 0.0d;
		double closest = 9999999.0d;

		for (i = 0; i < items.length; i++) 
		{
			mi = (AbstractMLItem)items[i];

			if(mi instanceof MLNone) continue;

			r2d = mi.getBounds2D();
			p2D = getLocationOfChild(mi);

			// Child bounds are relative, so they are moved to the child's absolute location before
			// testing.
			r2d.x = p2D.x;
			r2d.y = p2D.y;

			if(r2d.contains(pt)) //If the item belongs, let's check for special ML
			{	
				index = mi.getIndexAtPoint(pt);
				if(index > -1) return index; //Found it

				miClosest = mi; //Found it
				break;
			}
			else //Otherwise, let's find the closest item as of now (for mtexts)
			{
				dist = 0.0d;

				if(pt.getX() < r2d.x)
				{
					dist += Math.pow(r2d.x - pt.getX(), 2);
				}
				else if(pt.getX() > r2d.x + r2d.width)
				{
					dist += Math.pow(pt.getX() - (r2d.x + r2d.width), 2);
				}
		
				if(pt.getY() < r2d.y)
				{
					dist += Math.pow(r2d.y - pt.getY(), 2);
				}
				else if(pt.getY() > r2d.y + r2d.height)
				{
					dist += Math.pow(pt.getY() - (r2d.y + r2d.height), 2);
				}
		
				dist = Math.sqrt(dist);
		
				if(dist < closest)
				{
					closest = dist;
					miClosest = mi;
				}
			}
		}

		//In any case, let's also check for special positions nearest next the closest
		items = vSpecialCursorLocations.toArray();
		SpecialCursorLocation scl = null;

		int isclCloserIndex = -1;

		// Special slots are 1 px wide and compete with the nearest child using the same closest
		// distance, so a slot wins only if it is strictly nearer.
		for(i = 0; i < items.length; i++)
		{
			r2d = null;
			scl = (SpecialCursorLocation)items[i];

			if(scl.mlAfter != null || scl.mlBefore != null)
			{
				if(scl.mlAfter != null)
				{
					if(_iSize == UNLIMITED_SIZE)
					{
						r2d = getBounds2D();
						r2d.width = 1;
					}
					else //In case of ML
					{
						r2d = scl.mlAfter.getBounds2D(); //Get the bounds over the ml behind you

						r2d.y += _ptLocations[scl.mlAfterIndex].y;
						r2d.width = 1;
					}

					r2d.x = _ptLocations[scl.mlAfterIndex].x -1;
				}
				else
				{	
					if(_iSize == UNLIMITED_SIZE)
					{
						r2d = getBounds2D();
						r2d.x += r2d.width;
						r2d.width = 1;
					}
					else //In case of ML
					{
						r2d = scl.mlBefore.getBounds2D(); //Get the bounds over the ml before you

						r2d.x += r2d.width + _ptLocations[scl.mlBeforeIndex].x + 1;
						r2d.y += _ptLocations[scl.mlBeforeIndex].y;
						r2d.width = 1;
					}
				}
					
				//Let's check for a possible click
			
				if(r2d != null)
				{
					if(r2d.contains(pt))
					{
						isclCloserIndex = scl.iIndex;
						break;
					}
					else
					{
						dist = 0.0d;
		
						if(pt.getX() < r2d.x)
						{
							dist += Math.pow(r2d.x - pt.getX(), 2);
						}
						else if(pt.getX() > r2d.x + r2d.width)
						{
							dist += Math.pow(pt.getX() - (r2d.x + r2d.width), 2);
						}
			
						if(pt.getY() < r2d.y)
						{
							dist += Math.pow(r2d.y - pt.getY(), 2);
						}
						else if(pt.getY() > r2d.y + r2d.height)
						{
							dist += Math.pow(pt.getY() - (r2d.y + r2d.height), 2);
						}
			
						dist = Math.sqrt(dist);
			
						if(dist < closest)
						{
							closest = dist;
							isclCloserIndex = scl.iIndex;
						}
					}
				}
			}
		}

		if(isclCloserIndex != -1)
		{
			return offset + isclCloserIndex;
		}

		if(miClosest == null) return -1;
		
		//And, let's check for any closer class members
		index = miClosest.getIndexAtPoint(pt);

		if(index > -1) return index; //Found it for sure	

		//Even in this case, if it's not over anything special, we check for a cursor position at the beginning or end of the item

		p2D = getLocationOfChild(mi);

		if(pt.getX() < p2D.x)
			return offset;
		else
			return offset + getNumCursorPositions() - 1;
	}

	public Point getCursorBoundsAt(int iPos)
	{
		int offset = (_parent == null) ? 0 : _parent.getIndexOfChild(this);

		int i;
		Object[] amitems = _vMLItems.toArray();
		AbstractMLItem mi = null;

		for(i = 0; i < amitems.length; i++)
		{
			if(iPos >= offset + _iIndices[i])
			{
				mi = (AbstractMLItem)amitems[i];

				if(iPos <= offset + _iIndices[i] +  mi.getNumCursorPositions())
					return mi.getCursorBoundsAt(iPos);
			}
		}

		return null;
	}

	/**
	 * Returns null when there is no selection. Otherwise it builds the same text as remove() would
	 * return, without changing anything.
	 */
	public String getSelectedText()
	{
		if(_iSelStart == -1 || _iSelEnd == -1) return null;

		StringBuffer sb = new StringBuffer();
		String sTmp = null;

		Object[] items = _vMLItems.toArray();
		AbstractMLItem mitem = null;

		int iNumAffected = 0;
		int iSelectionType = 0;

		for(int i = 0; i < items.length; i++)
		{
			mitem = (AbstractMLItem)items[i];

			iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);

			switch (iSelectionType) {

				case 1: //partial selection

					sTmp = ((AbstractMLItem)items[i]).getSelectedText();

					if(sTmp != null) 
					{
						sb.append(sTmp);
						sb.append(" ");
						iNumAffected++;
					}

				break;

				case 2: //complete selection
				
					sb.append(mitem.getText());
					sb.append(" ");
					iNumAffected++;
				
				break;
			}
		}

		if(sb.length() == 0) return null;

		if(iNumAffected > 1)
		{
			sb.insert(0, "<mrow> ");
			sb.append("</mrow>");
		}

		return sb.toString();
	}
}
