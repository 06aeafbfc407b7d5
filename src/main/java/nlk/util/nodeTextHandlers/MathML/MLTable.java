package nlk.util.nodeTextHandlers.MathML;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.util.nodeTextHandlers.DrawHandler;

/**
 * A table whose children must all be MLMtr rows; rows are stacked top to bottom and every column
 * takes the widest cell found in any row.
 */
public class MLTable extends MLBasicRow {
  
  // Separation in pixels between rows and between columns
  public static final double TABLE_SEPARATION_VALUE = 20.0;
  
  //******************** AbstractMLItem Methods ********************

  /**
   * Returns MathML tag of the class.
   * @return a string corresponding to the mathml tag
   */  
  public String getMLTag() { return "mtable"; };
  
  
  /**
   * Parses to string representation of the object, which includes MathML tags
   * @param tag the tag encountered
   * @param stok the StringTokenizer for the MathSource
   * @param parent - the parent AbstractMLItem
   * @return AbstractMLItem - the parsed item
   * @return null on failure
   */
  
  public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {
    
    // A fresh table is built for the result, so this instance acts only as a parser prototype and
    // is never filled itself.
    MLTable mtable = new MLTable();
    // lets get any items between here and the end tag
    Vector vMItems = MathMLUtils.parseMLItemList("/mtable>", stok, mtable);
    
    // Set the items
    if(!mtable.initialize(vMItems, parent)) 
      return null;   
    
    return mtable;

  }
  
  //******************** DrawHandler Methods ********************
  
  /**
   * Initialize the Object
   * @param obj initialization object (Vector)
   * @param parent container DrawHandler (must be AbstractMLItem)
   * @return true on success
   */
  public boolean initialize(Object obj, DrawHandler parent) {
    
    // A null parent is accepted, which marks a top-level table; any other parent must be an
    // AbstractMLItem.
    if(!(obj instanceof Vector) ||
       (parent != null && !(parent instanceof AbstractMLItem)))
        return false;

    Object[] elements;
    _parent = parent;
    _vMLItems = (Vector)obj;
    setSize(_vMLItems.size());
    // _iIndices[i] holds the cursor offset where row i starts, so cursor indices map across rows
    // in order.
    _iIndices = new int[_vMLItems.size()];
    _iLength = 0;
    
    // Set up all location points
    _ptLocations = new Point2D.Double[_vMLItems.size()];
    
    // Any non-row element fails the whole initialize, which leaves fields partly set, so callers
    // must discard the table on false.
    elements = _vMLItems.toArray();
    for(int i = 0; i < elements.length; i++) {
      // ensure that each element is an MLMtr
      if(!(elements[i] instanceof MLMtr))   
        return false;
      
      _ptLocations[i] = new Point2D.Double();
      // Running total of row cursor positions; for rows of 5 and 3 positions the indices are 0 and
      // 5 and _iLength ends at 8.
      _iIndices[i] = _iLength;
      _iLength += ((AbstractMLItem)elements[i]).getNumCursorPositions();
    }   
    
    return true;
  }
  
  /**
   * Layout all styling information
   * For resizing if the default table size is exceeded, 
   * we allow the columns to grow, and the rows to grow
   * so the cells are not elongated. (equivalent to vetically aligning all rows to top)
   * @param vStyles vector of any style objects.
   */
  public void layoutItem(Vector vStyles) {
    
    // lets get first row and the size of it
    // keep in mind the table could contain other tables or mrow
    Object[] items = _vMLItems.toArray();
    // The first row fixes the column count, so an empty table throws here and rows with more cells
    // than row 0 would overrun the array.
    MLMtr mtr = (MLMtr)items[0];
    
    _bounds.width = 0.0;
    _bounds.height = 0.0;
    
    // Add one for the max baseline and one for the max decent
    double[] daColWidthsAndMaxBaselineAndMaxDecent = new double[mtr.getSize() + 2]; 
    
    // Per-row max baselines and max decents
    double[] daMaxBaseLines = new double[items.length];
    double[] daMaxDecents = new double[items.length];
    
    int i;
    
    // First iteration to determine all maxBaselines, maxDecents, and colum widths for resizing
    for(i = 0; i < items.length; i++) {
      // Each row is laid out before its cell sizes are read, so the maxima reflect the current
      // styles.
      mtr = (MLMtr)items[i];
      mtr.layoutItem(vStyles); // adjust all member items
      // Go get all max data
      mtr.getMaxMtdBoundsInfo(daColWidthsAndMaxBaselineAndMaxDecent);
      // The max baseline and max decent of this row
      daMaxBaseLines[i] = daColWidthsAndMaxBaselineAndMaxDecent[daColWidthsAndMaxBaselineAndMaxDecent.length - 2];
      daMaxDecents[i] = daColWidthsAndMaxBaselineAndMaxDecent[daColWidthsAndMaxBaselineAndMaxDecent.length - 1];
      
      // reset baseline and decent slots so the next row starts fresh; column widths keep accumulating
      daColWidthsAndMaxBaselineAndMaxDecent[daColWidthsAndMaxBaselineAndMaxDecent.length - 2] = 0.0;
      daColWidthsAndMaxBaselineAndMaxDecent[daColWidthsAndMaxBaselineAndMaxDecent.length - 1] = 0.0;
    }
    
    // Second iteration to determine new bounds using data from first iteration
    for(i = 0; i < items.length; i++) {
    	// The width slots now hold maxima over all rows, which is why this pass must run only
    	// after the first loop finishes.
    	mtr = (MLMtr)items[i];
    	// Use this row's own max baseline and decent
    	daColWidthsAndMaxBaselineAndMaxDecent[daColWidthsAndMaxBaselineAndMaxDecent.length - 2] = daMaxBaseLines[i];
    	daColWidthsAndMaxBaselineAndMaxDecent[daColWidthsAndMaxBaselineAndMaxDecent.length - 1] = daMaxDecents[i];
    	
    	// A clone is passed so that writing the next row's baseline and decent into the shared
    	// array cannot change what an earlier row received.
    	mtr.setMtdInfo(daColWidthsAndMaxBaselineAndMaxDecent.clone()); // (resize step)
      
      // Now get new location and bounds data
      _ptLocations[i].x = 0.0;
      // Rows are placed at the accumulated height, so row i sits below the full height of every
      // row above it plus one separation each.
      _ptLocations[i].y = _bounds.height;    
      
      // Row height is its own baseline plus decent; with two rows of 10+4 and 12+3 the height
      // becomes 14+20+15 = 49 after the trailing separation is taken off.
      _bounds.height += daMaxBaseLines[i] + daMaxDecents[i] + MLTable.TABLE_SEPARATION_VALUE;
    }
    
    //above loop added extra separators so getRid of 'em in reality
    _bounds.height -= MLTable.TABLE_SEPARATION_VALUE;
    
    //get th tree bounds.width, when we add them all up, add their separations
   for(i = 0; i < daColWidthsAndMaxBaselineAndMaxDecent.length - 2; i++)
      _bounds.width += daColWidthsAndMaxBaselineAndMaxDecent[i] + MLTable.TABLE_SEPARATION_VALUE; 
    
   // With column widths 30 and 40 the width is 30+20+40 = 90 after this subtraction.
   _bounds.width -= MLTable.TABLE_SEPARATION_VALUE; // above loop added extra separators so get rid of 'em

   // Now adjust base & decent for the Table itself:
   // Note the table will simply be centered vertically on the baseline, shifted down by 8
   _baseline = (_bounds.height/2) + 8;
   // The baseline sits 8 pixels below half the height, so a 49-pixel table gets baseline 32.5 and
   // decent 16.5.
   _decent   = _bounds.height - _baseline;
    
  }
  
  /**
   * Removes the DrawHandler slice between start and finish.
   * @param iStart starting position
   * @param iEnd ending position
   * @return a String representation of all intersecting items
   * @return null if no part of this node is selected
   */
  public String remove(int iStart, int iEnd) {

    StringBuffer sb = new StringBuffer();
    String sTmp = null;
    // Iterates a snapshot because case 2 swaps rows in _vMLItems; the indices still line up since
    // each swap replaces a row one for one.
    Vector vTmp = (Vector)_vMLItems.clone();
    AbstractMLItem mitem;
    Object[] items = vTmp.toArray();
    int iNumAffected = 0;
    int iSelectionType = 0;
    
    // lets get number of columns
    int iNumColumns =  ((AbstractMLNItemContainer)items[0]).getSize();
    
    // For each table row
    for(int i = 0; i < items.length; i++) {
      mitem = (AbstractMLItem)items[i];
      // Get selection type
      iSelectionType = mitem.getSelectionType(iStart, iEnd);
      
      switch(iSelectionType) {
        // Partial selection: only the selected part of the row is removed and the row object
        // stays.
        case 1 : // remove from the row and count
          sTmp = ((AbstractMLItem)items[i]).remove(iStart, iEnd);
          if(sTmp != null) {
            sb.append(sTmp);
            sb.append(" ");
            iNumAffected++;
          } 
          break;
        // Fully selected row: its text is returned and the row is swapped for empty cells instead
        // of deleted, so the row count never shrinks.
        case 2 : 
          sTmp = ((AbstractMLItem)items[i]).remove(iStart, iEnd);
          if(sTmp != null) {
            sb.append(sTmp);
            sb.append(" ");
            iNumAffected++;
          }
          // Replace row with empty row
          _vMLItems.removeElementAt(i);
          _vMLItems.insertElementAt(createEmptyRow(iNumColumns), i);
          break;
      }
    }
    
    // Row start offsets and the total length are rebuilt after the removal
    initialize(_vMLItems, _parent);
    
    if(sb.length() == 0) // nothing selected
      return null;
    
    // Several fragments are wrapped in one mrow so the result is a single MathML item; a single
    // fragment is returned unwrapped.
    if(iNumAffected > 1) { // wrap in mrow if more then 1
      sb.insert(0, "<mrow> ");
      sb.append("</mrow>");
    }
    
    return sb.toString();
  }
  
  /**
   * This returns an empty row, needed when removing whole rows
   * @return MLMtr object
   */
  public MLMtr createEmptyRow(int iNumCols) {
    MLMtr mtr = new MLMtr();
    Vector v = new Vector();
    MLMtd mtd;
    MLText mtext;
    // Column
    for(int i = 0; i < iNumCols; i++) {
      // Each cell gets one empty MLText so it keeps a cursor position and draws as an empty edit
      // box.
      mtd = new MLMtd();
      v.add(mtd);
      mtext = new MLText();
      mtext.initialize("", mtd);
      Vector v2 = new Vector(1);
      v2.add(mtext);
      mtd.initialize(v2, mtr);
    }
    mtr.initialize(v, this);
  return mtr;
  }
  
  /**
   * Returns a String representation of the selected text, if any
   * @return String representation
   * @return null if no text selected
   */
  public String getSelectedText() {
    
    StringBuffer sb = new StringBuffer();
    String sTmp = null;
    Object[] items = _vMLItems.toArray();
    AbstractMLItem mitem;
    int iNumAffected = 0;
    int iSelectionType = 0;
    
    for(int i = 0; i < items.length; i++) {
      mitem = (AbstractMLItem)items[i];
      iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);
      
      switch(iSelectionType) {
        case 1 : // collect and count
          sTmp = ((AbstractMLItem)items[i]).getSelectedText();
          if(sTmp != null) {
            sb.append(sTmp);
            sb.append(" ");
            iNumAffected++;
          }
          break;
        // A fully selected row is collected the same way as a partial one; only remove treats the
        // two differently.
        case 2 :
          sTmp = ((AbstractMLItem)items[i]).getSelectedText();
          if(sTmp != null) {
            sb.append(sTmp);
            sb.append(" ");
            iNumAffected++;
          }
          break;
        case 0 : // MLNone object, no text
        case 3 : // inner children
          break;
      }
    }
    
    if(sb.length() == 0) // nothing selected
      return null;
    
    if(iNumAffected > 1) { // wrap in mrow if more then 1
      sb.insert(0, "<mrow> ");
      sb.append("</mrow>");
    }
    
    return sb.toString();
  }
  
  /**
   * Adds some text at the AbstractMathNode.CursorPosition cursor index.
   * Since this method may be used on removing selected text, argument bInsert
   * allows for insertion of text when appropriate. (i.e. no longer acting in 
   * overide mode)
   * @param text text to be added
   * @param index position to add text
   * @param bInsert if true, will insert at index (used for removing selected text)
   * @return int[] start, position, length, type (3 elements, negative is error code)
   * @return null on failure
   */  
  public int[] add(String text, int index, boolean bInsert) {
    
    Object[] items = _vMLItems.toArray();
    int[] retVal = null;
    // The first row that accepts the text wins; later rows are not tried.
    for(int i = 0; i < items.length; i++) {
      retVal = ((AbstractMLItem)items[i]).add(text, index, bInsert);
      if(retVal != null) {
        // Need to set return index to match to highest level
        retVal[0] +=_iIndices[i];
        retVal[1] += _iIndices[i];
        shiftIndexPositions(retVal[1], retVal[2]);
        break;
      }
    }
    
    return retVal;
  }
  
  /**
   * Draws the cursor if any
   * @param g2d graphics context
   */
  public void drawCursor(Graphics2D g2d) {
    
    if(!_bDrawAsTextEdit || !_bDrawCursor)
      return;
    
    //This is the offset into the text string for this element
    int offset = _parent == null ? 0 : _parent.getIndexOfChild(this);

    // The cursor is drawn only when it falls inside this table's span of positions.
    if(_iCursorPos < offset || _iCursorPos >= (offset + _iLength))
      return;

    // get the true cursor posiition.
    offset = _iCursorPos - offset;
    
    int iNumCursorPos = 0;
    Object[] items = _vMLItems.toArray();
    // MLNone entries are skipped; the first row whose range holds the offset draws the cursor.
    for(int i = 0; i < items.length; i++) {
    if(items[i] instanceof MLNone)
        continue;
    iNumCursorPos = ((AbstractMLItem)items[i]).getNumCursorPositions();
    if(offset >= _iIndices[i] && offset < _iIndices[i] + iNumCursorPos) {
      // The row's drawing origin is applied and undone afterward so the graphics transform is left
      // as it was.
      g2d.translate(_ptLocations[i].x, _ptLocations[i].y); 
      ((AbstractMLItem)items[i]).drawCursor(g2d);
      g2d.translate(-_ptLocations[i].x, -_ptLocations[i].y);
      
      return;
    }
    }
  }
  
  
}
