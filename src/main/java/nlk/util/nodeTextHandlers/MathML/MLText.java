package nlk.util.nodeTextHandlers.MathML;

import core.util.graphics.CoreGraphicsUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

import nlk.util.nodeTextHandlers.TextDrawHandler;

/**
 * This class handles the MathML string literal
 */

public class MLText extends TextDrawHandler implements AbstractMLItem {
  
  /**
   * Returns MathML tag of the class.
   * @return a string corresponding to the mathml tag
   */
  public String getMLTag() { return "mtext"; };
    
  /**
   * Parses the text up to the closing mtext tag.
   * @param tag the tag encountered
   * @param stok the StringTokenizer for the MathSource
   * @param parent - the parent AbstractMLItem
   * @return AbstractMLItem - the parsed item
   * @return null if the tag is malformed or the close tag is not found
   */
  public AbstractMLItem parse(String tag, StringTokenizer stok, AbstractMLItem parent) {
    
    // Check for valid tag
    int iTmp = tag.indexOf('>');
        
    // Text after the first '>' is the start of the content; a tag with no '>' is rejected.
    if(iTmp == -1 || iTmp+1 > tag.length()) {
      System.out.println("PARSE ERROR : MLText invalid tag - " + tag);
      return null; // malformed
    }
    
    StringBuffer text = new StringBuffer();
    String sTmp = tag.substring(iTmp+1).trim();
    
    // Tokens are joined with no separator, so whitespace between tokens is lost, and "a b" reads
    // back as "ab".
    while (!sTmp.equals("/mtext>") && stok.hasMoreTokens()) { // accumulate our whitespace separated tokens.
      text.append(sTmp);
      sTmp = stok.nextToken().trim();
    }
    
    // Running out of tokens before the close tag fails the parse rather than keeping partial text.
    if (!sTmp.equals("/mtext>")) {
      System.out.println("PARSE ERROR : MLText End /mtext not found");
      return null;
    }
    
    MLText mltext = new MLText();
    mltext.initialize(MathMLUtils.decodeSpecialCharacters(text.toString()), parent);
    
    return mltext;
  }

  // Draw these in mtd nodes
   protected boolean _bDrawEditBorder = false;
   protected static final Color EDIT_FILL_COLOR = new Color(210, 210, 210);
   protected static final Color EDIT_BORDER_COLOR = new Color(100, 100, 100);
   protected static final Color EMPTY_FILL_COLOR = new Color(240, 240, 240);
   protected static final Color EMPTY_BORDER_COLOR = new Color(120, 120, 120);
   
  /**
   * Draw the MathNode text
   * @param g graphics context
   */
  public void draw(Graphics2D g) {    
    String s = super.getText();    
        
    // A fully selected item gets its selection fill grown 3 pixels on each side.
    if(this._bDrawAsTextEdit && getSelectionType(_iSelStart, _iSelEnd) == 2) {
        Rectangle2D.Double bnds = getBounds2D();
        bnds.x -= 3;
        bnds.y -= 3;
        bnds.width += 6;
        bnds.height += 6;
        
        g.setColor(CoreGraphicsUtils.SELECTION_COLOR);
        g.fill(bnds);
    }
    
    // Is this a super or sub script or a table column 
    // that is empty we draw a border around it...
    if(this._bDrawAsTextEdit && s.length() <= 0 && this._parent instanceof AbstractMLNItemContainer &&
       (((AbstractMLNItemContainer)_parent).isSizeLimited() || _parent instanceof MLMtd)) {
      // Empty script or table-cell text gets an outline so there is a visible target to type into.
      Rectangle2D.Double bnds = getBounds2D();
      if(_bDrawEditBorder) {
        bnds.x -= 2;
        bnds.y -= 2;
        bnds.width += 4;
        bnds.height += 4;
      }else {
        bnds.x -= 1;
        bnds.width += 2;
      }
      g.setColor(EMPTY_BORDER_COLOR);
      g.draw(bnds);
      
    }
    
    super.draw(g);
  
  }

  /**
   * Get the MathML (including child tags), string representation of this node.
   * @return String - the MathML text string for the
   * AbstractMathNode, including the tags.
   */
  public String getText() {
    
    StringBuffer sb = new StringBuffer();
    
    sb.append("<mtext> ");
    // Content is encoded so that characters special to MathML survive a later parse.
    sb.append(MathMLUtils.encodeSpecialCharacters(super.getText()));
    sb.append(" </mtext>");
    
    return sb.toString();
  }
  
  /**
   * Removes text between two cursor positions
   * @param iStart starting position
   * @param iEnd ending position
   * @return String representation
   */
  public String remove(int iStart, int iEnd) {
    
    StringBuffer sb = new StringBuffer();    
    
    // The removed piece is wrapped even when empty, so this never returns null.
    String sTmp = super.remove(iStart, iEnd);
    
    sb.append("<mtext> ");
    sb.append(MathMLUtils.encodeSpecialCharacters(sTmp));
    sb.append(" </mtext>");

    return sb.toString();
  }
  
  /**
   * Returns a String representation of the selected text, if any
   * @return String representation
   * @return null if no text selected
   */
  public String getSelectedText() {
  
    String sTmp = super.getSelectedText();
    
    if(sTmp == null)    
      return null;  
    
    StringBuffer sb = new StringBuffer();
    
    sb.append("<mtext> ");
    sb.append(MathMLUtils.encodeSpecialCharacters(sTmp));
    sb.append(" </mtext>");
    
    return sb.toString();
  }
  
  /**
   * Returns if item is empty
   * @return true if empty
   * Subclasses should override as needed
   */
  public boolean isEmpty() {
    
    // Uses the raw text, not the tagged form from getText, which is never empty.
    return super.getText().length() <= 0 ? true : false;
  }
  
}
