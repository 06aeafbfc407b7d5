package nlk.styleSheets;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button showing an image of a grid of symbols (rows by columns of values). A click picks the
 * cell under the mouse and fires an action whose command is "&lt;command&gt;:&lt;value of the
 * cell&gt;" (the TextPanel uses the font name as command and the symbol or template as value).
 */
public class ImageGridButton extends JButton
{
   public ImageGridButton(ImageIcon gridImage, String command, String[][] values)
   {
      super(gridImage);
      _command = command;
      _values = values;
      setBorder(BorderFactory.createEmptyBorder());
      setMargin(new Insets(0, 0, 0, 0));
      setContentAreaFilled(false);
      setFocusPainted(false);
      // The button is fixed at the image's size so that the pixel-to-cell mapping in rowAt and
      // colAt matches the picture.
      Dimension d = new Dimension(gridImage.getIconWidth(), gridImage.getIconHeight());
      setPreferredSize(d);
      setMinimumSize(new Dimension(d));
      setMaximumSize(new Dimension(d));
      addMouseListener(new MouseAdapter() {
         // The cell is recorded on press, because the action fires later, on release.
         // fireActionPerformed uses the cell from the last press.
         public void mousePressed(MouseEvent e)
         {
            _lastRow = rowAt(e.getY());
            _lastCol = colAt(e.getX());
         }
      });
   }

   /** The value of the cell at row/col, or null outside the grid. */
   public String getValueAt(int row, int col)
   {
      // Rows may differ in length, so the column is checked against this row's own length.
      if (row < 0 || row >= _values.length || col < 0 || col >= _values[row].length)
         return null;
      return _values[row][col];
   }

   int rowAt(int y)
   {
      int rows = _values.length;
      int h = (getIcon() == null) ? getHeight() : getIcon().getIconHeight();
      if (rows == 0 || h <= 0)
         return -1;
      // Scales y to a row. With 3 rows in a 48-pixel image, y=20 gives 20*3/48=1. The result is
      // clamped to 0..rows-1 for presses at or past the edges.
      return Math.min(rows - 1, Math.max(0, y * rows / h));
   }

   int colAt(int x)
   {
      // Columns are counted from the longest row. In a shorter row, the width past its last value
      // maps to a column that getValueAt returns null for.
      int cols = 0;
      for (int i = 0; i < _values.length; i++)
         cols = Math.max(cols, _values[i].length);
      int w = (getIcon() == null) ? getWidth() : getIcon().getIconWidth();
      if (cols == 0 || w <= 0)
         return -1;
      return Math.min(cols - 1, Math.max(0, x * cols / w));
   }

   /** Fires "command:value" for the cell last pressed; a press outside any cell fires nothing. */
   protected void fireActionPerformed(ActionEvent event)
   {
      // Before any press both indices are -1, and getValueAt returns null.
      String value = getValueAt(_lastRow, _lastCol);
      if (value == null)
         return;
      // The new event keeps the time and modifiers of the click.
      ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, _command + ":" + value,
                                      event.getWhen(), event.getModifiers());
      // Listeners are called here instead of through super, so they never get the bare command.
      ActionListener[] ls = getActionListeners();
      for (int i = 0; i < ls.length; i++)
         ls[i].actionPerformed(e);
   }

   protected String _command;
   protected String[][] _values;
   protected int _lastRow = -1;
   protected int _lastCol = -1;
}
