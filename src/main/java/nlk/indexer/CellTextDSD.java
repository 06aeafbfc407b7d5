/*
 * Builds the styled text of a table cell: three spaces reserved for a score icon, then the bold
 * name, then an optional italic location and an optional plain description, each on its own line,
 * all in the FONT_TAHOMA_11 family at size 11.
 */
package nlk.indexer;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import nlk.util.GeneralUtils;

public class CellTextDSD extends DefaultStyledDocument 
{
  public CellTextDSD(String name, Float score)
  {
    this(name, null, null, score);
  }

  public CellTextDSD(String name, String desc, String loc, Float score)
  {
    super();
 
    SimpleAttributeSet nameFontAttr = new SimpleAttributeSet();
    SimpleAttributeSet locFontAttr = new SimpleAttributeSet();    
    SimpleAttributeSet descFontAttr = new SimpleAttributeSet();    
    
    // A null name fails here, before any text is inserted.
    if (name == null) throw new NullPointerException("name");
    StyleConstants.setFontFamily(nameFontAttr, GeneralUtils.FONT_TAHOMA_11.getFamily());
    StyleConstants.setFontSize(nameFontAttr, 11);    
    StyleConstants.setBold(nameFontAttr, true);         

    StyleConstants.setFontFamily(locFontAttr, GeneralUtils.FONT_TAHOMA_11.getFamily());
    StyleConstants.setFontSize(locFontAttr, 11);        
    StyleConstants.setItalic(locFontAttr, true);

    StyleConstants.setFontFamily(descFontAttr, GeneralUtils.FONT_TAHOMA_11.getFamily());
    StyleConstants.setFontSize(descFontAttr, 11);

    try 
    {
      //score icon
      this.insertString(0, "   ", descFontAttr);

      this.insertString(this.getLength(), name, nameFontAttr);
      
      // A null or empty location or description is skipped, so no blank line is added.
      if (loc != null && loc.length() != 0)
        this.insertString(this.getLength(), "\n" + loc, locFontAttr);

      if (desc != null && desc.length() != 0)
        this.insertString(this.getLength(), "\n" + desc, descFontAttr);
    } 
    catch (BadLocationException xcp) 
    {
      // An exception here is only printed, and the document keeps whatever was inserted before it.
      System.out.println("Error creating DSD " + xcp);
    }
  }
}
