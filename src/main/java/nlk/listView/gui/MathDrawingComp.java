/*
 * Wraps a graphical node so its draw handler can paint it as a Swing component; the size comes
 * from the handler's 2D bounds, and painting sets an antialiasing hint before handing the graphics
 * to the handler.
 */
package nlk.listView.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import nlk.base.GraphicalNode;

public class MathDrawingComp extends JComponent 
{
    private RenderingHints _renderHints;
    private GraphicalNode _gn;
    
    /** creates a new instance of MathDrawingComp */
    public MathDrawingComp( GraphicalNode gn ) 
    {
        _gn = gn;
        _renderHints = new RenderingHints( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    }
    
    public Dimension getMinimumSize()
    {
        // Bounds are rounded up so a fractional size is not clipped: a width of 40.2 becomes 41.
        return new Dimension(
                (int) Math.ceil(_gn.getDrawHandler().getBounds2D().width),
                (int) Math.ceil(_gn.getDrawHandler().getBounds2D().height) );
    }
    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }
    public void paintComponent( Graphics g )
    {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHints( _renderHints );
        _gn.getDrawHandler().draw( g2d );
    }
    
    /**
     * Overriding paint draws the node directly, skipping the border and child painting that
     * JComponent's paint would do.
     */
    public void paint( Graphics g )
    {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHints( _renderHints  );
        _gn.getDrawHandler().draw( g2d );
    }
}
