/*
 * Handles node text that is a MathML expression: it accepts text wrapped in a math element with
 * the MathML namespace, parses the inner markup into items held by the row it extends, and
 * rebuilds the wrapped markup from those items for getText and the selection.
 */
package nlk.util.nodeTextHandlers;

import java.util.StringTokenizer;
import java.util.Vector;

import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;
import nlk.util.nodeTextHandlers.MathML.MLRow;
import nlk.util.nodeTextHandlers.MathML.MathMLUtils;

public class MathMLDrawHandler extends MLRow {
    
    public DrawHandler getNewInstance() {
        return new MathMLDrawHandler();
    }
    
    public boolean canHandleText(String s) {
        //Syntax : <math>[.*](.*)</math>        
        return ((s!=null) && s.startsWith("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">") && s.endsWith("</math>"));        
    }    
    
    public void setCursorPos(int iPos) {
        super.setCursorPos(iPos);
    }
    
    public boolean initialize(Object obj, DrawHandler parent) {
        if(obj instanceof String) {
            if(canHandleText((String)obj)) {
                String sMathML = (String)obj;
                
                //remove the opening <math> tag; the parser stops at </math>
                String noEOLN = sMathML.substring("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">".length()).replace('\n',' ').replace('\r',' ').trim();
                
                // Splitting on '<' makes each token start just after a tag's opening bracket,
                // matching the end marker given to the parser without its '<'.
                StringTokenizer stok = new StringTokenizer(noEOLN, "<");
                //parse
                Vector vMLItems = MathMLUtils.parseMLItemList("/math>", stok, this);
                // A null list means parsing failed; returning false makes the factory drop this
                // instance and fall back to the plain text handler.
                if(vMLItems == null)
                    return false;
                //initialize with vector
                return super.initialize(vMLItems, parent);
            }
        }
        return false;
    }
    
    /**
     * Set once a removal covers the whole expression, so getText returns an empty string rather
     * than an empty math wrapper.
     */
    boolean bEmpty = false;
    public String getText() { 
        if(bEmpty)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
        sb.append(" ");
        Object[] items =  _vMLItems.toArray();
        for(int i = 0; i<items.length; i++) {
            sb.append(((AbstractMLItem)items[i]).getText());
            sb.append(" ");
        }
        sb.append(" ");
        sb.append("</math>");
        return sb.toString();
    }
    
    
    
    public String remove(int iStart, int iEnd) {
        // For example, with _iLength 12, remove(0, 12) or remove(0, 20) empties the expression,
        // while remove(1, 12) does not.
        if(iStart == 0 && iEnd >= _iLength)
            bEmpty = true;
        return super.remove(iStart, iEnd);
    }
    
    public String getSelectedText() {
        String sTmp = super.getSelectedText();
        if(sTmp==null)
            return null;
        StringBuffer sb = new StringBuffer();
        sb.append("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
        sb.append(" ");
        sb.append(sTmp);
        sb.append(" ");
        sb.append("</math>");
        return sb.toString();        
    }
}
