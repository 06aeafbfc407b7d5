package nlk.help;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JPanel;
import javax.swing.RepaintManager;

/**
 * A white panel that can print itself: doPrintActions asks the user for a printer and prints
 * the panel's whole content, scaled down to the page width when wider, over as many pages as
 * its height needs.
 */
public class JPanePrintable extends JPanel implements Printable
{
   public JPanePrintable()
   {
      super();
      setBackground(Color.white);
   }

   /**
    * Shows the print dialog and, when the user confirms, prints the panel.
    * @return true when the panel was sent to the printer.
    */
   public boolean doPrintActions()
   {
      PrinterJob job = PrinterJob.getPrinterJob();
      job.setPrintable(this);
      if (!job.printDialog())
         return false;
      try
      {
         job.print();
         return true;
      }
      catch (PrinterException xcp)
      {
         xcp.printStackTrace();
         return false;
      }
   }

   /**
    * Prints page pageIndex of the panel: the panel is scaled to the imageable width (never
    * enlarged) and cut into pages of the imageable height.
    */
   public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
   {
      Dimension size = getSize();
      // A panel that was never laid out has a zero size; its preferred size is printed instead.
      if (size.width <= 0 || size.height <= 0)
         size = getPreferredSize();
      // Never above 1, so the panel is only shrunk, and a zero width cannot divide by zero. An
      // 800-wide panel on a 468-point imageable width gives scale 0.585.
      double scale = Math.min(1.0, pf.getImageableWidth() / Math.max(1, size.width));
      // Page height in panel pixels. At scale 0.5, a 648-point imageable height covers 1296 panel
      // pixels.
      double pageHeight = pf.getImageableHeight() / scale;
      int pages = (int)Math.ceil(size.height / pageHeight);
      // Page 0 always exists, even when the computed page count is 0.
      if (pageIndex >= Math.max(1, pages))
         return NO_SUCH_PAGE;

      Graphics2D g2 = (Graphics2D)g;
      g2.translate(pf.getImageableX(), pf.getImageableY());
      g2.scale(scale, scale);
      // Shifts the panel up so that this page's slice starts at the top of the imageable area. The
      // clip then keeps only that slice.
      g2.translate(0, -pageIndex * pageHeight);
      g2.setClip(0, (int)(pageIndex * pageHeight), size.width, (int)Math.ceil(pageHeight));

      RepaintManager rm = RepaintManager.currentManager(this);
      boolean buffered = rm.isDoubleBufferingEnabled();
      // The panel paints straight into the printer graphics. The finally block restores the old
      // setting even when printing throws.
      rm.setDoubleBufferingEnabled(false);
      try
      {
         printAll(g2);
      }
      finally
      {
         rm.setDoubleBufferingEnabled(buffered);
      }
      return PAGE_EXISTS;
   }
}
