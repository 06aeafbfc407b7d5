/*
 * A button that shows the selected choice's icon next to a shared down-arrow image and, when
 * clicked, opens a popup listing the other choices. defaultConstructor builds the borders, loads
 * the arrow once into a static field and calls setSelected, which stores index and value and has
 * recomputeIcon paint a composite icon. Clicking a popup entry turns its action command back into
 * an index, updates the selection and passes a "ValueChanged" event to the listeners kept in
 * _aListeners. The overridden addActionListener fills that list, while Swing's own listener list
 * holds only this object.
 */
package nlk.util;

import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class IconPickerButton extends JButton implements ActionListener
{
    public IconPickerButton(IconButtonInfo[] buttonInfos, int initialValue)
	{
	defaultConstructor( buttonInfos, initialValue, null);
    }

    public IconPickerButton(IconButtonInfo[] buttonInfos, int initialValue, ImageIcon noSelectionIcon)
	{
	defaultConstructor( buttonInfos, initialValue, noSelectionIcon);
    }

	//
	// shared constructor implementation (used by the two public constructors)
	//
	
	protected void defaultConstructor(IconButtonInfo[] buttonInfos, int initialValue, ImageIcon noSelectionIcon)
	{
	// Both colours start as the current background, so the roll-over handlers in fixUpButton
	// change only the border unless these fields are reassigned.
	_cDefault = this.getBackground();
	_cSelection = this.getBackground();
		
	// A bevel border is 2 pixels deep, so the 4-pixel empty border matches the bevel-plus-2
	// borders and switching between them does not shift the content.
	_baseBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	_rollOverBorder = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED),
											BorderFactory.createEmptyBorder(2, 2, 2, 2));
	_selectedBorder = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),
											BorderFactory.createEmptyBorder(2, 2, 2, 2));
	
	// use a static image for the arrow picker.
	// allows for LAF-dependent button colours.
	if ( _arrowBtn == null )
	    try
		{
		// The arrow is static and loaded only while still null, so instances share it; if loading
		// fails it stays null, recomputeIcon leaves out the arrow, and the next construction tries
		// again.
		_arrowBtn = ImageLoader.getImageAsImageIcon(this, "toolbar/arrowPopDownMenu.gif");
		}
	catch (Exception xcp)
		{
		xcp.printStackTrace();
		}

	_buttonInfos = buttonInfos;
	_noSelectionIcon = noSelectionIcon;
	_aListeners = new Vector(2);

	// Must come after _buttonInfos and _noSelectionIcon are set, because recomputeIcon reads both;
	// an out-of-range initialValue such as -1 selects nothing and shows _noSelectionIcon.
	this.setSelected(initialValue);
	
		// Register with the base class; value changes are passed on to those who
		// have added themselves to this instance.
		
	super.addActionListener(this);
	}



	//
	// ActionListener impl (actors on ourselvse)
	//

    public void actionPerformed(ActionEvent ae)
	{
	// dismiss any existing popup
	if (_popup != null)
	    {
	    // A click while a popup is open hides it, and a fresh popup is built below.
	    _popup.setVisible(false);
	    _popup = null;
	    }
	
    	// One listener serves every popup entry and tells them apart by action command.
    	ActionListener al = new ActionListener()
	    {
	    public void actionPerformed(ActionEvent ae)
			{
			if (_popup != null && _popup.isVisible())
			    {
			    _popup.setVisible(false);
			    _popup = null;
			    }

			AbstractButton mi = (AbstractButton) ae.getSource();
			// The command is the entry's index into _buttonInfos, so the selection maps back
			// correctly even though the popup leaves out the current choice.
			int iIndex = Integer.parseInt( mi.getActionCommand() );
			
			setSelected(iIndex);

			// call out.
			if (! _aListeners.isEmpty() )
				{
				// Listeners see this button as source and "ValueChanged" as command, with the
				// original click's time and modifiers.
				ActionEvent ae2 = new ActionEvent(IconPickerButton.this, ActionEvent.ACTION_PERFORMED, "ValueChanged", ae.getWhen(), ae.getModifiers());
				fireValueChanged(ae2);
				}
			}
	    };
	
	
	_popup = new JPopupMenu();

	ImageIcon popupIcon = null;
	boolean bFoundOne = false;
	
	// One row per choice, minus one when something is selected; for example, four choices with one
	// selected give three rows.
	JPanel bPopupItems = new JPanel( new GridLayout(_buttonInfos.length - (_selectedValue == null ? 0 : 1), 1) );
	_popup.add(bPopupItems);

	int i = 0;
	int iPos = 0;
	
	for (i = 0; i < _buttonInfos.length; i++)
	    {
	    try
	    	{
		    // Choices are compared by the toString of their values, so the current one is left
		    // out; an entry whose value is null throws here and is skipped by the catch.
		    if ( null == _selectedValue || ! _buttonInfos[i].value.toString().equals(_selectedValue.toString()) )
			{
            	// The popup uses buttonIcon when an entry has no separate popupIcon.
            	popupIcon = _buttonInfos[i].popupIcon;
	            if (popupIcon == null)
            	{
            	    popupIcon = _buttonInfos[i].buttonIcon;
	            }
	
	            JButton mi = new JButton(_buttonInfos[i].text, popupIcon);
	            fixUpButton(mi, _buttonInfos[i].toolTip);
				mi.setActionCommand(Integer.toString(i));
			    mi.addActionListener(al);
				bPopupItems.add(mi);
				iPos++;
				bFoundOne = true;
			}
	        }
	    catch (Exception xcp)
		{	// do nothing--any exception in the loop above implies that there
			// was extra junk in a string or something, and we would prefer to keep
			// serving up the other items in the list...
		}
	    }

	if (bFoundOne)
	    {
	    Dimension dc = this.getSize();
	
		// Opens directly below the button, aligned with its left edge.
		_popup.show(this, 0, dc.height);

        // dismiss the popup when the window is moved
        Window wind = SwingUtilities.getWindowAncestor(this);
        // Each opened popup adds one listener to the window, and that listener removes itself the
        // first time the window moves.
        wind.addComponentListener( new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                //use the event for everything to avoid synchronizing on "this"
                e.getComponent().removeComponentListener(this);

                if ( _popup != null )
                {
                    _popup.setVisible(false);
                    _popup = null;
                }
            }
        } );
        }
	else
	    {
	    // With no other choice to offer, nothing is shown and no popup is kept.
	    _popup = null;
	    }
        }
    //
    // ActionListener plumbing
    //
    // synchronized on "this"

    public synchronized void addActionListener(ActionListener al)
	{
	_aListeners.add(al);
	}

    public synchronized void removeActionListener(ActionListener al)
	{
	_aListeners.remove(al);
	}

    public void fireValueChanged(ActionEvent ae)
	{
	// Listeners are called in the order they were added.
	Enumeration en = _aListeners.elements();
	while (en.hasMoreElements())
		{
		ActionListener al = (ActionListener) en.nextElement();
		al.actionPerformed(ae);
		}
	}

	//
	// public interface
	//

    public void setSelected(int iIndex)
	{
	// Any index outside 0 to length-1, such as -1, clears both the index and the value.
	if (iIndex >= 0 && iIndex < _buttonInfos.length)
	    {
	    _selectedIndex = iIndex;
	    _selectedValue = _buttonInfos[iIndex].value;
	    }
	else
	    {
	    _selectedIndex = -1;
	    _selectedValue = null;
	    }

	recomputeIcon();
	}

    public void setSelectedValue(Object newValue)
    {
        // The value is kept even when no entry's string form matches; then the index stays -1 and
        // the no-selection icon shows, while getSelectedValue still returns newValue.
        _selectedValue = newValue;
        _selectedIndex = -1;
        
        if ( newValue != null )
        {
            for ( int i = 0 ; i < _buttonInfos.length ; i++ )
            {
                if ( _buttonInfos[ i ].value.toString().equals(newValue.toString()) )
                {
                    _selectedIndex = i;
                    break;
                }
            }
        }
        
        recomputeIcon();
    }
    
    /**
     * Returns the associated value of item that is
     * currently selected.
     */
    public Object getSelectedValue()
    {
        return _selectedValue;
    }

    protected void recomputeIcon()
	{
	// recompute our icon
	
	ImageIcon _image = null;
	
	if (_selectedIndex >= 0 && _selectedIndex < _buttonInfos.length)
		{
		_image = _buttonInfos[_selectedIndex].buttonIcon;
		}
	else
		{
		_image = _noSelectionIcon;
		}

	// default sizes
	Dimension dImage = new Dimension(20, 20);
	// Without an image, the image area is 20x20 and the whole icon 28 wide before the arrow and
	// padding are added.
	Dimension dIcon = new Dimension(28, 20);

	if (_image != null)
		{
		dImage.width = _image.getIconWidth();
		dImage.height = _image.getIconHeight();

		dIcon.height = dImage.height;
		dIcon.width = dImage.width + 8;
		}

	if (_arrowBtn != null)
		{
		// The arrow width replaces the 8-pixel allowance; for example, a 16x16 image with a 7-wide
		// arrow gives 16+2+7=25, then 29x20 after the 4-pixel padding below.
		dIcon.width = dImage.width + 2 + _arrowBtn.getIconWidth();
		if ( _arrowBtn.getIconHeight() > dImage.height )
			{	// unlikely scenario!
			dIcon.height = _arrowBtn.getIconHeight();
			}
		}

	dIcon.width += 4;
	dIcon.height += 4;

	// don't worry about icon max w,h yet
	BufferedImage bi = new BufferedImage( dIcon.width, dIcon.height, BufferedImage.TYPE_INT_ARGB );
	Graphics g = bi.createGraphics();

	// dry the palette!
	Color bkc = this.getBackground();
	
	// Alpha 0 makes the fill fully transparent, so only the drawn images show over the background
	// the look and feel paints.
	g.setColor( new Color( bkc.getRed(), bkc.getGreen(), bkc.getBlue(), 0) );
	g.fillRect(0, 0, dIcon.width, dIcon.height);
	
	int xImage = 2;
	int yImage = 0;
	
	// draw the main image first
	if (_image != null)
		{
		// Centres the image vertically; a 16-high image in a 20-high icon starts at y 2.
		yImage = (int)((dIcon.height - dImage.height) / 2.0);

		g.fillRect(xImage, yImage, dImage.width, dImage.height);
		g.drawImage( _image.getImage(), xImage, yImage, null);
		}
	if (_arrowBtn != null)
		{
		// The arrow starts 2 pixels past the image area, which is still 20 wide when there is no
		// image.
		xImage += 2 + dImage.width;
		yImage = (int)(( dIcon.height - _arrowBtn.getIconHeight() ) / 2.0);
		
		g.drawImage( _arrowBtn.getImage(), xImage, yImage, null);
		}

	// set our new Icon
	ImageIcon newIcon = new ImageIcon(bi);
	setIcon(newIcon);
	

	// set the default tooltip text
	if ( _selectedIndex >= 0 && _buttonInfos[_selectedIndex].toolTip != null )
		{
		setToolTipText( _buttonInfos[_selectedIndex].toolTip );
		}
	else
		{
		setToolTipText(null);
		}
	}
	
	
	//
	// members
	//

    protected Object _selectedValue = null;
    protected int _selectedIndex = -1;
	protected ImageIcon _noSelectionIcon = null;
	protected IconButtonInfo[] _buttonInfos;
	
	protected JPopupMenu _popup = null;
	
	/**
	 * transient leaves the listener list out of Java serialization.
	 */
	transient Vector _aListeners;

	// downward arrow image
	public static ImageIcon _arrowBtn = null;
    
    
	/**
	 * Fix up the button's default settings
	 * 
	 */
	public void fixUpButton(AbstractButton btn, String toolTip) 
		{

		btn.setMargin( new Insets(0, 0, 0, 0) );
		
		btn.setBorder( _baseBorder );
		btn.setFocusPainted( false );
		btn.setContentAreaFilled( false );

		btn.setToolTipText( toolTip );
		
		btn.setIconTextGap( 5 );
		btn.setHorizontalAlignment( SwingConstants.LEFT );

		// don't automatically perform popup of "subscreen"
		btn.setModel( new DefaultButtonModel()
			{
			public boolean isPressed()
				{
				return false;
				}
			}
			);
		
		// roll-over and selection borders
		btn.addMouseListener(new MouseAdapter() 
			{
			// An enabled button gets the selection background with a lowered border if selected
			// and a raised one if not; a disabled button keeps the plain look.
			public void mouseEntered(MouseEvent me) 
				{
				AbstractButton ab = (AbstractButton)me.getSource();
				if (ab.isEnabled()) 
					{
					ab.setBackground( _cSelection );
					if (ab.isSelected()) 
						{
						ab.setBorder( _selectedBorder );
						}
					else 
						{
						ab.setBorder( _rollOverBorder );
						}
					}
				else 
					{
					ab.setBackground( _cDefault );
					ab.setBorder( _baseBorder );
					}
				}
	
			public void mouseExited(MouseEvent me) 
				{
				AbstractButton ab = (AbstractButton)me.getSource();
				// On exit only an enabled, selected button keeps the lowered look; all others go
				// back to the base border and default background.
				if (ab.isEnabled() && ab.isSelected()) 
					{
					ab.setBackground( _cSelection );
					ab.setBorder( _selectedBorder );
					}
				else 
					{
					ab.setBackground( _cDefault );
					ab.setBorder( _baseBorder );
					}
				}
	    	});
		}


	protected Border _baseBorder = null;
	protected Border _rollOverBorder = null;
	protected Border _selectedBorder = null;
	
	protected ActionListener _actionListener = null;

	protected Color _cSelection = null;
	protected Color _cDefault = null;
	}
