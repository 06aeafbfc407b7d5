/*
 * A text pane for table cells that can show an icon at its start.
 */
package nlk.indexer;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;

public class CellTextArea extends JTextPane 
{
  public CellTextArea()
  {
    super();
  }
  
  public CellTextArea(DefaultStyledDocument dsd)
  {
    super(dsd);
  } 
  
  public CellTextArea(DefaultStyledDocument dsd, Icon icon)
  {
    super(dsd);    

    // Selecting the first character lets insertComponent replace it with the icon label, for
    // example one of the leading spaces that CellTextDSD inserts.
    this.setCaretPosition(0);
    this.moveCaretPosition(1);    
    JLabel iconLabel = new JLabel(icon);
    iconLabel.setAlignmentY(0.8F);
    this.insertComponent(iconLabel);
    
    this.setMargin(new Insets(3, 3, 10, 3));
  }
}
