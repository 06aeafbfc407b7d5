/*
 * A button whose icon shows an image over a swatch of the current color, followed by a drop-down
 * arrow. A click opens a SimpleColorChooser popup below the button; the chooser's result becomes
 * the new color, the icon is redrawn, and a "ColorChosen" event goes to the listeners added
 * through addActionListener. The button registers itself as its own Swing click listener, while
 * other listeners sit in a separate list and hear only about chosen colors, not clicks.
 */
package nlk.util;

import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import nlk.base.ExtColor;

public class ColorPickerButton extends JButton implements ActionListener
{
    public ColorPickerButton( ImageIcon img )
    {
        this( img, null );
    }
    
    public ColorPickerButton( ImageIcon img, ExtColor initialColor )
    {
        // The arrow icon is static and shared; if loading fails it stays null, the next
        // constructor tries again, and icons drawn meanwhile have no arrow.
        if ( _arrowBtn == null )
        {
            try
			{
                _arrowBtn = ImageLoader.getImageAsImageIcon(this, "toolbar/arrowPopDownMenu.gif");
			}
			catch ( Exception xcp )
			{
                xcp.printStackTrace();
			}
        }
        _aListeners = new Vector(2);
        _currentColor = initialColor;
        _image = img;
        recomputeIcon();
        
        // super.addActionListener bypasses the override below, so the button itself goes into
        // Swing's click listeners and not into _aListeners.
        super.addActionListener( this );
        
    }

    public void actionPerformed( ActionEvent ae )
    {
        SimpleColorChooser scc = new SimpleColorChooser( _currentColor );
        scc.addActionListener( 
            new ActionListener()
            {
                public void actionPerformed( ActionEvent ae2 )
                {
                    ExtColor newColor = null;
                    String ac = ae2.getActionCommand();
                    // "NO_FILL_CHOSEN" means no fill: the parent's background is taken but marked
                    // transparent, so recomputeIcon draws no swatch and the node is left unfilled.
                    if (!ac.equalsIgnoreCase("NO_FILL_CHOSEN")) 
                        {
                        // take its color
                        newColor = new ExtColor( ((SimpleColorChooser)ae2.getSource()).
                                                    getSelectedColor() );
                        } else
                        { 
                         // leave only the frame visible/select to eliminate filling the node 
                         // using a transparent color  
                        newColor = new ExtColor(getParent().getBackground());
			            newColor.setTransparent(true);
                        }
                    // setColor runs even with no listeners so the icon shows the choice; the event
                    // is built only when someone listens, with this button as source and the
                    // chooser event's time and modifiers.
                    setColor( newColor );
                    // inform the world about the newColor
                    if ( ! _aListeners.isEmpty()  )
                    {
                        
                        ActionEvent ae3 = new ActionEvent( 
                                            ColorPickerButton.this, 
                                            ActionEvent.ACTION_PERFORMED, 
                                            "ColorChosen", ae2.getWhen(), ae2.getModifiers()
                                            );
                        fireColorChanged( ae3 );
                    }
                }
                
            }
        );
        Dimension d = getSize();
        // Places the popup at the button's lower-left corner, just below it.
        scc.showInPopup( this, 0, d.height );
        
    }
    

    public synchronized void addActionListener( ActionListener al )
    {
        _aListeners.add( al );
    }
    public synchronized void removeActionListener( ActionListener al )
    {
        _aListeners.remove( al );
    }
    /**
     * Listeners are called in the order they were added, on the calling thread.
     */
    public void fireColorChanged( ActionEvent ae )
    {
        Enumeration en = _aListeners.elements();
        
        while (en.hasMoreElements())
        {
            ActionListener al = (ActionListener)en.nextElement();
            al.actionPerformed( ae );
        }
    }
    public void setColor( ExtColor newColor )
    {
        _currentColor = newColor;
        recomputeIcon();
    }
    public void setImage( ImageIcon img )
    {
        _image = img;
        recomputeIcon();
    }

    // draws the image on the current color, followed by the drop-down arrow
    protected void recomputeIcon()
    {
        // Without an image the swatch is 32x32. Example with a 16x16 image and a 7x4 arrow: the
        // width is 16+2+7=25 and the height 16, plus a 4-pixel margin gives 29x20; the swatch sits
        // at (2, 2) and the arrow at x=2+2+16=20, y=(20-4)/2=8.
        Dimension dImage = new Dimension( 32, 32 );
        Dimension dIcon = new Dimension( 42, 32 );

        if ( _image != null )
        {
            dImage.width = _image.getIconWidth();
            dImage.height = _image.getIconHeight();
            dIcon.height = dImage.height;
            dIcon.width = dImage.width + 8;
        }

        if ( _arrowBtn != null )
        {
            dIcon.width = dImage.width+2+_arrowBtn.getIconWidth();
            if ( _arrowBtn.getIconHeight() > dImage.height )
                dIcon.height = _arrowBtn.getIconHeight();
        }
        dIcon.width+=4;
        dIcon.height+=4;
            
        BufferedImage bi = new BufferedImage( dIcon.width, dIcon.height, BufferedImage.TYPE_INT_ARGB );
        Graphics g = bi.createGraphics();
        
        Color bkc = getBackground();
        // Alpha 0 makes the margin transparent, and the swatch too when the color is null or
        // transparent, so only the image shows there.
        bkc = new Color( bkc.getRed(), bkc.getGreen(), bkc.getBlue(), 
            0);
        
        g.setColor( bkc );
        g.fillRect( 0,0,dIcon.width, dIcon.height);
            
        if ( (_currentColor != null) && !_currentColor.isTransparent())
            g.setColor( _currentColor );
        else
            g.setColor( bkc );
        
        int xImage = 2;
        int yImage = (int)( (dIcon.height-dImage.height)/2.0 );
        g.fillRect( xImage, yImage, dImage.width, dImage.height);
        if ( _image != null )
        {
            g.drawImage( _image.getImage(), xImage, yImage, null  );
        }
        
        if ( _arrowBtn != null )
        {
            xImage +=2+dImage.width;
            yImage = (int) ( (dIcon.height - _arrowBtn.getIconHeight())/2.0);
            g.drawImage( _arrowBtn.getImage(), xImage, yImage, null );
        }
        
        ImageIcon newIcon = new ImageIcon(bi );
        setIcon( newIcon );
    }
    
    /**
     * Assigning these fields directly does not redraw the icon; setColor and setImage call
     * recomputeIcon.
     */
    public ExtColor _currentColor = null;
    public ImageIcon _image = null;
    /**
     * Being transient, the list is not restored with a deserialized button and is then null.
     */
    transient Vector _aListeners;      // ActionListener
    
    static public ImageIcon _arrowBtn = null;
}
