package nlk.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

/**
 * Prints a component over as many pages as it needs: the component, scaled, is laid over a grid
 * of pages (left to right, then top to bottom), and each page prints the part of it that falls on
 * the page's imageable area.
 */
public class JComponentVista
    implements Pageable, Printable
{
    /**
     * @param component the component to print, already sized (its size is what gets printed)
     * @param format the format of every page
     */
    public JComponentVista(JComponent component, PageFormat format)
    {
        _component = component;
        _format = format;
        // Works out the page grid for the component at its own size, so a new instance covers the
        // pages it needs unscaled.
        setScale(1.0, 1.0);
    }

    /**
     * Scales the component, keeping its proportions, so that it fits on a grid of at most
     * pagesWide by pagesHigh pages and fills it in one direction.
     */
    public void scaleToFit(int pagesWide, int pagesHigh)
    {
        Dimension size = _component.getSize();

        // A component not yet laid out has a zero size, so its preferred size is measured instead.
        if ( size.width <= 0 || size.height <= 0 ) {
            size = _component.getPreferredSize();
        }

        // Math.max(1, ...) keeps a zero-size component from dividing by zero. Two pages of
        // imageable width 468 over a 1000-wide component give scaleX 0.936.
        double scaleX = (pagesWide * _format.getImageableWidth()) / Math.max(1, size.width);
        double scaleY = (pagesHigh * _format.getImageableHeight()) / Math.max(1, size.height);
        // The smaller factor makes the component fit both ways while keeping its proportions.
        double scale = Math.min(scaleX, scaleY);

        setScale(scale, scale);
    }

    /**
     * Scales the component by the given factors and works out the grid of pages it then covers.
     */
    public void setScale(double scaleX, double scaleY)
    {
        _scaleX = scaleX;
        _scaleY = scaleY;

        Dimension size = _component.getSize();

        if ( size.width <= 0 || size.height <= 0 ) {
            size = _component.getPreferredSize();
        }

        double width = size.width * _scaleX;
        double height = size.height * _scaleY;

        // EPSILON keeps rounding from adding a page: a width of 936.0000001 over 468-wide pages
        // gives 2, not 3. Math.max keeps at least one page even for an empty component.
        _pagesWide = Math.max(1, (int) Math.ceil(width / _format.getImageableWidth() - EPSILON));
        _pagesHigh = Math.max(1, (int) Math.ceil(height / _format.getImageableHeight() - EPSILON));
    }

    public int getPagesWide()
    {
        return _pagesWide;
    }

    public int getPagesHigh()
    {
        return _pagesHigh;
    }

    @Override
    public int getNumberOfPages()
    {
        // The grid's columns times its rows, counted in the order print walks them.
        return _pagesWide * _pagesHigh;
    }

    @Override
    public PageFormat getPageFormat(int pageIndex)
        throws IndexOutOfBoundsException
    {
        checkPageIndex(pageIndex);
        return _format;
    }

    @Override
    public Printable getPrintable(int pageIndex)
        throws IndexOutOfBoundsException
    {
        checkPageIndex(pageIndex);
        return this;
    }

    /**
     * Prints page pageIndex: the part of the scaled component in column (pageIndex % pagesWide)
     * and row (pageIndex / pagesWide) of the grid.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
        throws PrinterException
    {
        // The print system calls again with the next index until it gets NO_SUCH_PAGE, which ends
        // the job.
        if ( pageIndex < 0 || pageIndex >= getNumberOfPages() ) {
            return NO_SUCH_PAGE;
        }

        // Pages run left to right, then down: with 3 pages wide, page 4 is column 1, row 1.
        int column = pageIndex % _pagesWide;
        int row = pageIndex / _pagesWide;

        double pageWidth = pageFormat.getImageableWidth();
        double pageHeight = pageFormat.getImageableHeight();

        // A copy of the graphics, so the clip, translation and scale stay off the caller's
        // graphics; it is disposed in finally.
        Graphics2D g2 = (Graphics2D) graphics.create();

        try
        {
            // The clip is set before the translation, so it is in page coordinates and covers just
            // the imageable area.
            g2.clip(new Rectangle2D.Double(pageFormat.getImageableX(), pageFormat.getImageableY(),
                                           pageWidth, pageHeight));
            // Moves the component so that the part at (column * pageWidth, row * pageHeight) lands
            // on the imageable origin. The scale comes after, so these offsets are in page units.
            g2.translate(pageFormat.getImageableX() - column * pageWidth,
                         pageFormat.getImageableY() - row * pageHeight);
            g2.scale(_scaleX, _scaleY);

            RepaintManager rm = RepaintManager.currentManager(_component);
            boolean wasDoubleBuffered = rm.isDoubleBufferingEnabled();

            // The component paints straight onto the printer's graphics rather than through an
            // offscreen buffer. The earlier setting is restored in finally, even when paint
            // throws.
            rm.setDoubleBufferingEnabled(false);
            try
            {
                _component.paint(g2);
            }
            finally
            {
                rm.setDoubleBufferingEnabled(wasDoubleBuffered);
            }
        }
        finally
        {
            g2.dispose();
        }

        return PAGE_EXISTS;
    }

    private void checkPageIndex(int pageIndex)
    {
        if ( pageIndex < 0 || pageIndex >= getNumberOfPages() ) {
            throw new IndexOutOfBoundsException("page " + pageIndex + " of " + getNumberOfPages());
        }
    }

    /** Keeps a component that fits a page exactly (up to rounding) on one page. */
    private static final double EPSILON = 1e-6;

    private JComponent _component;
    private PageFormat _format;
    private double _scaleX;
    private double _scaleY;
    private int _pagesWide;
    private int _pagesHigh;
}
