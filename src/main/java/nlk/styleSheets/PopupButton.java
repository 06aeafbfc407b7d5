/*
 * Opens an ImageGridButton in a popup menu just below this button on each click, and hides the
 * popup once the grid fires a pick.
 */
package nlk.styleSheets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A small button that pops up a grid of symbols (an ImageGridButton) below itself; picking a
 * symbol closes the popup.
 */
public class PopupButton extends JButton
{
   public PopupButton(ImageIcon face, ImageGridButton grid)
   {
      super(face);
      _grid = grid;
      _popup = new JPopupMenu();
      _popup.add(grid);
      setFocusPainted(false);
      setMargin(new java.awt.Insets(1, 1, 1, 1));
      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Showing at y equal to the button's height puts the popup's top edge at the button's
            // bottom edge.
            if (isEnabled())
               _popup.show(PopupButton.this, 0, getHeight());
         }
      });
      // The grid fires only for a press on a cell with a value, so a press elsewhere leaves the
      // popup open.
      grid.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            _popup.setVisible(false);
         }
      });
   }

   public ImageGridButton getGrid()
   {
      return _grid;
   }

   protected ImageGridButton _grid;
   protected JPopupMenu _popup;
}
