/*
 * Paints a TitledBorder with anti-aliasing on for its text and shapes, using a copy of the
 * graphics context so the hints never reach the rest of the component's painting.
 */
package nlk.styleSheets;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * A titled border whose title is drawn with anti-aliased text.
 */
public class MyAATitledBorder extends TitledBorder
{
   public MyAATitledBorder(Border border, String title, int titleJustification, int titlePosition, Font titleFont)
   {
      super(border, title, titleJustification, titlePosition, titleFont);
   }

   public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
   {
      // The copy is disposed in the finally block even when the super call throws.
      Graphics2D g2 = (Graphics2D)g.create();
      try
      {
         g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         super.paintBorder(c, g2, x, y, width, height);
      }
      finally
      {
         g2.dispose();
      }
   }
}
