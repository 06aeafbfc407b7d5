package nlk.cmap;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nlk.base.GraphicalConceptMap;
import nlk.util.JComponentVista;
import nlk.util.SimpleCMapComp;

/**
 * The modal print preview of a map: the pages the map will be printed on (the map scaled to fit
 * the chosen number of pages wide and high), with Page Setup, the page counts, and OK (keep the
 * layout), Print (keep it and print) and Cancel. After the dialog closes iRetVal is 0 for Cancel,
 * 1 for OK and 2 for Print; getPageFormat, getPagesWide and getPagesHigh give the layout chosen.
 */
public class CMapPrintPreviewDLG extends CoreDialog
{
   public static final int CANCELED = 0;
   public static final int OK = 1;
   public static final int PRINT = 2;

   /** The printer resolution used to size the preview's pages, in dots per inch. */
   public static Integer getPrinterDPI()
   {
      return _printerDPI;
   }

   public static void setPrinterDPI(Integer dpi)
   {
      // A null or non-positive value leaves the current DPI in place.
      if (dpi != null && dpi.intValue() > 0)
         _printerDPI = dpi;
   }

   public CMapPrintPreviewDLG(CoreWnd parent, GraphicalConceptMap gcm, String title, PageFormat pf)
   {
      this(parent, gcm, title, pf, true);
   }

   /**
    * @param singleMap false when the preview stands for a batch of maps (printed with the same
    * layout), which the Print button then says.
    */
   public CMapPrintPreviewDLG(CoreWnd parent, GraphicalConceptMap gcm, String title, PageFormat pf, boolean singleMap)
   {
      super(parent, title, true);
      // A null page format is replaced by a new PageFormat.
      _pageFormat = (pf == null) ? new PageFormat() : pf;
      _map = new SimpleCMapComp(gcm);
      _map.drawHeadersAndFooters(true);
      _map.setSize(_map.getPreferredSize());

      _wide = new JSpinner(new SpinnerNumberModel(1, 1, 20, 1));
      _high = new JSpinner(new SpinnerNumberModel(1, 1, 20, 1));
      // Repainting is enough because paintComponent reads the spinners each time.
      ChangeListener relayout = new ChangeListener() {
         public void stateChanged(ChangeEvent e)
         {
            _preview.repaint();
         }
      };
      _wide.addChangeListener(relayout);
      _high.addChangeListener(relayout);

      JButton setup = new JButton(_i18n.getString("pageSetup"));
      setup.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            _pageFormat = PrinterJob.getPrinterJob().pageDialog(_pageFormat);
            _preview.repaint();
         }
      });
      JButton ok = new JButton(_i18n.getString("ok"));
      ok.addActionListener(closeWith(OK));
      JButton print = new JButton(_i18n.getString(singleMap ? "print" : "printAll"));
      print.addActionListener(closeWith(PRINT));
      JButton cancel = new JButton(_i18n.getString("cancel"));
      cancel.addActionListener(closeWith(CANCELED));

      JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
      top.add(setup);
      top.add(new JLabel(_i18n.getString("pagesWide")));
      top.add(_wide);
      top.add(new JLabel(_i18n.getString("pagesHigh")));
      top.add(_high);
      JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      bottom.add(print);
      bottom.add(ok);
      bottom.add(cancel);

      _preview = new PreviewPanel();
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(top, BorderLayout.NORTH);
      getContentPane().add(_preview, BorderLayout.CENTER);
      getContentPane().add(bottom, BorderLayout.SOUTH);
      pack();
      centerOnScreen();
   }

   private ActionListener closeWith(final int ret)
   {
      return new ActionListener() {
         public void actionPerformed(ActionEvent e)
         {
            // Set before hiding, because hiding returns control to whoever showed this modal
            // dialog, and that code then reads iRetVal.
            iRetVal = ret;
            setVisible(false);
         }
      };
   }

   /** Sets the number of pages the map is spread over. */
   public void setPageLayout(int pagesWide, int pagesHigh)
   {
      // Counts below 1 become 1.
      _wide.setValue(Integer.valueOf(Math.max(1, pagesWide)));
      _high.setValue(Integer.valueOf(Math.max(1, pagesHigh)));
   }

   public int getPagesWide()
   {
      return ((Integer)_wide.getValue()).intValue();
   }

   public int getPagesHigh()
   {
      return ((Integer)_high.getValue()).intValue();
   }

   public PageFormat getPageFormat()
   {
      return _pageFormat;
   }

   /** Draws the pages side by side, each with the part of the map printed on it. */
   class PreviewPanel extends JPanel
   {
      PreviewPanel()
      {
         setBackground(Color.gray);
         setPreferredSize(new Dimension(520, 420));
      }

      protected void paintComponent(Graphics g)
      {
         super.paintComponent(g);
         int wide = getPagesWide(), high = getPagesHigh();
         // Rebuilt on every paint so the current page counts and page format take effect.
         JComponentVista vista = new JComponentVista(_map, _pageFormat);
         vista.scaleToFit(wide, high);
         double pw = _pageFormat.getWidth(), ph = _pageFormat.getHeight();
         // Fits wide by high pages, with 10-unit gaps between them, into the panel less a 10-pixel
         // margin on each side. For example, one 612 by 792 page in a 520 by 420 panel gives
         // min(500/612, 400/792), about 0.505.
         double scale = Math.min((getWidth() - 20) / (pw * wide + 10 * (wide - 1)),
                                 (getHeight() - 20) / (ph * high + 10 * (high - 1)));
         // A panel smaller than its margins gives a zero or negative scale, so nothing is drawn.
         if (scale <= 0)
            return;
         for (int row = 0; row < high; row++)
         {
            for (int col = 0; col < wide; col++)
            {
               // Each page draws on its own copy of the graphics, so one page's translate, scale
               // and clip never carry into the next.
               Graphics2D g2 = (Graphics2D)g.create();
               g2.translate(10 + col * (pw + 10) * scale, 10 + row * (ph + 10) * scale);
               g2.scale(scale, scale);
               g2.setColor(Color.white);
               g2.fillRect(0, 0, (int)pw, (int)ph);
               // The clip comes after the white fill so that map parts beyond the page edge do not
               // spill onto neighbouring pages.
               g2.clipRect(0, 0, (int)pw, (int)ph);
               try
               {
                  // Pages are numbered row by row. With 3 pages wide, row 1, column 2 is page 5.
                  vista.print(g2, _pageFormat, row * wide + col);
               }
               catch (Exception xcp)
               {
                  // a page that cannot be drawn stays blank
               }
               g2.dispose();
            }
         }
      }
   }

   /** 0 Cancel, 1 OK, 2 Print (set when the dialog closes). */
   public int iRetVal = CANCELED;

   protected static Integer _printerDPI = Integer.valueOf(72);
   protected static I18N _i18n = new I18N("nlk.cmap.encodings.CMapPrintPreviewDLG");

   protected PageFormat _pageFormat;
   protected SimpleCMapComp _map;
   protected JSpinner _wide;
   protected JSpinner _high;
   protected PreviewPanel _preview;
}
