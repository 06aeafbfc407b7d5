package nlk.util.nodeTextHandlers.MathML;

import java.util.StringTokenizer;
import java.util.Vector;

public class MLUnderOver extends AbstractMLNItemContainer { 

  //******************** constructor/initializers ********************
  
  public MLUnderOver() {
    // Always three slots, kept in the order over, base, under.
    setSize(3);
  }
    
  
  //******************** AbstractMLItem Methods ********************

  /**
   * Returns MathML tag of the class.
   * @return a string corresponding to the mathml tag
   */
  public String getMLTag() { return "munderover"; };
    
  /**
   * Parses the Math String and sets up strings
   * @param tag the actual tag encountered
   * @param stok the StringTokenizer for the MathSource
   * @param parent - the parent AbstractMathNode
   * @return AbstractMLItem - the parsed item
   */
  public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {

    MLUnderOver munderover = new MLUnderOver();
    // lets get any items between here and the end tag
    Vector vMItems = MathMLUtils.parseMLItemList("/munderover>", stok, munderover);

    // MathML lists base, under, over; anything other than three children is rejected.
    if(vMItems.size() != 3) // ERROR wrong number of children
      return null;
    
    // Move over script to prime location
    Object obj = vMItems.elementAt(2);
    // The over script, last in source order, is moved to index 0 so the vertical stacking order
    // matches the layout.
    vMItems.removeElementAt(2);
    vMItems.insertElementAt(obj, 0);
    
    // Must force over and under scripts to draw larger, simulating a sub of a
    // lower script or sup of higher script. But checking for scriptmin size
    // will take care of making the size of this smaller if nested.
    ((AbstractMLItem)vMItems.elementAt(0)).setDrawAsScript(true);
    ((AbstractMLItem)vMItems.elementAt(2)).setDrawAsScript(true);
  
    // Set the items
    if(!munderover.initialize(vMItems, parent)) 
      return null;   
 
    return munderover;
  }

  
  /**
   * Lays out all styling information for the resulting font displays.
   * @param vStyles array of styles
   */
  public void layoutItem(Vector vStyles) {
    
    super.layoutItem(vStyles);
    
    // These indices rely on the order set up in parse.
    AbstractMLItem over = (AbstractMLItem)_vMLItems.elementAt(0);
    AbstractMLItem base = (AbstractMLItem)_vMLItems.elementAt(1);
    AbstractMLItem under = (AbstractMLItem)_vMLItems.elementAt(2);
    double dSpacing = 4.0;
    
    // Lets determine new size rectangle
    _bounds.height = over.getBounds2D().height + dSpacing +
                           base.getBounds2D().height + dSpacing +
                           under.getBounds2D().height;
    // Width is the widest of the three items, and each is centered within it.
    _bounds.width = base.getBounds2D().width;
    
    if(over.getBounds2D().width > _bounds.width)
      _bounds.width = over.getBounds2D().width;
    if(under.getBounds2D().width > _bounds.width) // this may overlap head of next term
      _bounds.width = under.getBounds2D().width;
      
    // Translation information for drawing
    _ptLocations[0].x = (_bounds.width -  over.getBounds2D().width)/2;
    _ptLocations[0].y = 0;
        
    _ptLocations[1].x = (_bounds.width -  base.getBounds2D().width)/2;
    // The base starts below the over script plus one gap; the under script sits flush with the
    // bottom.
    _ptLocations[1].y = over.getBounds2D().height + dSpacing;
      
    _ptLocations[2].x = (_bounds.width -  under.getBounds2D().width)/2;
    _ptLocations[2].y = _bounds.height - under.getBounds2D().height; 
    
    
    // Get new _baseline and _decent from the base item's baseline
    _baseline = _ptLocations[1].y + base.getBaseline();
    _decent = _bounds.height - _baseline;
  }
  
  /**
   * Get the MathML (including child tags), string representation of this node.
   * @return String - the MathML text string for the AbstractMathNode, including the tags.
   */
  public String getText() {
    
    StringBuffer sb = new StringBuffer();
  
    sb.append("<munderover> "); 
    // get base        
    sb.append(((AbstractMLItem)_vMLItems.elementAt(1)).getText());  
    sb.append(" ");
    // get under script
    sb.append(((AbstractMLItem)_vMLItems.elementAt(2)).getText());  
    sb.append(" ");
    // get over script
    sb.append(((AbstractMLItem)_vMLItems.elementAt(0)).getText());  
    
    sb.append(" </munderover>");
    
    return sb.toString();
  }
    
  /**
   * Removes the DrawHandler slice between start and finish.
   * @param iStart starting position
   * @param iEnd ending position
   * @return a String representation of all intersecting items
   * @return null if no part of this node is selected
   */
  public String remove(int iStart, int iEnd) {

    String sTmp = null;
    String sOne = null;
    // Iterates a snapshot because case 2 replaces children in _vMLItems at the same index.
    Vector vTmp = (Vector)_vMLItems.clone();
    Object[] items = vTmp.toArray();
    AbstractMLItem mitem;
    int iNumAffected = 0;
    Vector vNew = new Vector(items.length);
    int iSelectionType = 0;
    
    // Do all 3 children
    for(int i = 0; i < items.length; i++) {
      mitem = (AbstractMLItem)items[i];
      iSelectionType = mitem.getSelectionType(iStart, iEnd);
      
      switch(iSelectionType) {
      case 1 : 
        sTmp = ((AbstractMLItem)items[i]).remove(iStart, iEnd);
        if(sTmp != null) {
          vNew.add(sTmp);
          sOne = sTmp;
        }
        else {
          // A partly selected child that returns nothing is kept as none so every slot still has
          // an entry.
          sTmp = "<none/>";
          vNew.add(sTmp);
        }
        iNumAffected++;
              break;
      case 2 : // replace with mtext and add the mtext formatted string
        // A fully selected child becomes empty mtext to keep three children; an MLNone is left
        // where it is.
        if(!(mitem instanceof MLNone)) {
          _vMLItems.removeElementAt(i);
          _vMLItems.insertElementAt(createMText(), i);
        }
        sTmp = mitem.getText();
        sOne = sTmp;
        vNew.add(sTmp);
        iNumAffected++;
        break;
      default:
        // Unselected children are written out as empty mtext, so the returned fragment still has
        // three slots.
        sTmp = "<mtext> </mtext>";
        vNew.add(sTmp);
        break;
      }
    }
    
    if(iNumAffected == 0) // nothing selected
          return null;
    // If exactly one child was affected, its text is returned on its own.
    if(iNumAffected == 1 && sOne != null) // a single affected child is returned without the munderover wrapper
      return sOne;
    
    // Lets make a string
    StringBuffer sb = new StringBuffer();
    
    sb.append("<munderover> ");
    
    // vNew is in internal order over, base, under, so it is written starting at the base to give
    // MathML order, as in getSelectedText.
    for(int i = 1; i <= vNew.size(); i++) {
      sb.append(vNew.elementAt(i % vNew.size()));
      sb.append(" ");
    }
    
    sb.append("</munderover>");
    
    return sb.toString();
  }
  
  /**
   * Returns a String representation of the selected text, if any
   * @return String representation
   * @return null if no text selected
   */
  public String getSelectedText() {
  
    String sTmp = null;
    String sOne = null;
    Object[] items = _vMLItems.toArray();
    AbstractMLItem mitem;
    int iNumAffected = 0;
    int iSelectionType = 0;
    
    Vector vNew = new Vector(items.length);
    // Do all 3 children
    for(int i = 0; i < items.length; i++) {
      mitem = (AbstractMLItem)items[i];
      iSelectionType = mitem.getSelectionType(_iSelStart, _iSelEnd);
      
      switch(iSelectionType) {
      case 1 : 
        sTmp = ((AbstractMLItem)items[i]).getSelectedText();
        if(sTmp != null) {
          vNew.add(sTmp);
          sOne = sTmp;
        }
        else {
          sTmp = "<none/>";
          vNew.add(sTmp);
        }
        iNumAffected++;
              break;
      case 2 : // add the mtext formatted string
        sTmp = mitem.getText();
        sOne = sTmp;
        vNew.add(sTmp);
        iNumAffected++;
        break;
      default:
        sTmp = "<mtext> </mtext>";
        vNew.add(sTmp);
        break;
      }
    }
    
    
    if(iNumAffected == 0) // nothing selected
          return null;
    if(iNumAffected == 1 && sOne != null) // a single affected child is returned without the munderover wrapper
      return sOne;
    
    // Lets make a string
    StringBuffer sb = new StringBuffer();
    
    sb.append("<munderover> ");
    // get base        
    sb.append(vNew.elementAt(1));  
    sb.append(" ");
    // get under script
    sb.append(vNew.elementAt(2));  
    sb.append(" ");
    // get over script
    sb.append(vNew.elementAt(0)); 
    sb.append(" ");
    sb.append("</munderover>");
    
    return sb.toString();
  }
  
  /**
   * Sets Override blank line height; ignored for munderover.
   * @param dHeight the new height of the line following the numerator
   */
  public void setOverrideBlankLineHeight(double dHeight) {
    return;
  }
  
  /**
   * Sets Override Leading; ignored for munderover.
   * @param dLeading the new leading
   */
  public void setOverrideLeading(double dLeading) {
    return;
  }
}
