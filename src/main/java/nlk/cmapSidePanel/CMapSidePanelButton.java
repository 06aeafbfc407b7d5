package nlk.cmapSidePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**The main purpose to this class is as a panel to be added to the CMapSidePanel.  If this panel is added to a CMapSidePanel, then it will appear as a picture.  When pressed, the CMapSidePanelButton will cause the CMapSidePanelButton's CMapSidePanel to display the panel's Component.
 */
public class CMapSidePanelButton extends JPanel{

	/**Creates the button and adds its component card to the parent side panel.
	 */
	public CMapSidePanelButton(CMapSidePanel parentSidePanel, ImageIcon normalIcon, ImageIcon rolloverIcon, ImageIcon pressedIcon, String title, String type, Component component, core.base.Module ownerMod, int order){
		// Fields are assigned before the setup calls, because setupButton and constructComponent
		// read them.
		super(new BorderLayout());
		_parentSidePanel = parentSidePanel;
		_normalIcon = normalIcon;
		_rolloverIcon = rolloverIcon;
		_pressedIcon = pressedIcon;
		_title = title;
		_type = type;
		_component = component;
		_ownerMod = ownerMod;
		_order = order;

		// do button stuff --->
		setupButton();

		//Construct the main panel stuff
		constructComponent();
		
		// add mouse listener thing
		addButtonMouseListener();
		
	}//end constructor
	
	
	/**This method will set this button as active and expand its parent CMapSidePanel containing the board appropriate view.
	 */
	public void expandParentSidePanel(){
		// Only when not displayed, since a click on the displayed button would collapse the panel
		// instead.
		if(!_isDisplayed) _parentSidePanel.sideButtonMouseClicked(_type);
	}
	
	
	/**This method will collapse its parent CMapSidePanel if it is expanded.
	 */
	public void collapseParentSidePanel(){
		if(_parentSidePanel.isExpanded()) _parentSidePanel.collapsePanels(true);
	}
	
	
	/**Sets the already added component to a new one.
	 */
	public void setSideButtonComponent(Component newComponent){
	    //need to remove current component and place a new one there afterwards
	    _parentSidePanel._componentPanel.remove(_mainPanel);
	    _component = newComponent;
	    
	    //now recreate the book and redraw
	    constructComponent();
	    // Reapplies the active view so the card panel shows the right card after the swap.
	    // setCurrentView clears _currentActive when it is null.
	    if(_isDisplayed) _parentSidePanel.setCurrentView(_type); //need to recall this so that the swapped component is seen still
	    else _parentSidePanel.setCurrentView(_parentSidePanel._currentActive);
	    _parentSidePanel._componentPanel.updateUI();
	}
	
	/**Sets the CMapSidePanelButton's text that appears in a tool tip over the button.
	 */
	public void setSideButtonTipText(String newTipText){
	    _title = newTipText;
	    setToolTipText(newTipText);
	    //need to remove current component label and place a new one in it's place
	    _parentSidePanel._componentPanel.remove(_mainPanel);
	    
	    //now recreate the book with the new title and redraw
	    constructComponent();
	    if(_isDisplayed) _parentSidePanel.setCurrentView(_type); //need to recall this so that the swapped component label is seen
	}

	/**Sets the CMapSidePanelButton's pressed icon.
	 */
	public void setSideButtonPressedIcon(ImageIcon newPressedIcon){
		_pressedIcon = newPressedIcon;
		// The pressed icon is only visible while displayed. Otherwise it is used on the next
		// setIsDisplayed(true).
		if(_isDisplayed) _iconLabel.setIcon(newPressedIcon);
	}
	
	/**Sets the CMapSidePanelButton's icon for when mouse rolls over it.
	 */
	public void setSideButtonRolloverIcon(ImageIcon newRolloverIcon){
		// Not applied to the label now. It is used on the next mouse enter.
		_rolloverIcon = newRolloverIcon;
	}

	/**Sets the CMapSidePanelButton's icon for its normal look when not being used.
	 */
	public void setSideButtonNormalIcon(ImageIcon newNormalIcon){
		_normalIcon = newNormalIcon;
		_iconLabel.setIcon(newNormalIcon);
	}
	
	/**Get the CMapSidePanel this button belongs to.
	 */
	public CMapSidePanel getParentCMapSidePanel(){
	    return _parentSidePanel;
	}
	
	/**Get the CMapSidePanelButton's normal icon (default icon).
	 */
	public ImageIcon getSideButtonNormalIcon(){
		return _normalIcon;
	}
	
	/**Get the CMapSidePanelButton's rollover icon (i.e. icon active/seen when mouse rolls over button).
	 */
	public ImageIcon getSideButtonRolloverIcon(){
		return _rolloverIcon;
	}

	/**Get the CMapSidePanelButton's pressed icon.
	 */
	public ImageIcon getSideButtonPressedIcon(){
		return _pressedIcon;
	}

	/**The CMapSidePanelButton's text that appears in a tool tip over the button.
	 */
	public String getSideButtonTipText(){
		return _title;
	}
	
	/**The CMapSidePanelButton's type, which is mainly used as an identifier for internal comparisions and tracking occurrences.
	 */
	public String getSideButtonType(){
		return _type;
	}
	
	/**The CMapSidePanelButton's component, which is a component to be displayed when the button is chosen.
	 */
	public Component getSideButtonComponent(){
		return _component;
	}
	
	/**Returns the module that owns this SideButton component (and to whom events are posted once activated*/
	public core.base.Module getSideButtonOwnerModule(){
	    return _ownerMod;
	}
	
	/**Returns true if this CMapSidePanelButton is the active button being displayed.*/
	public boolean isSideButtonDisplayed(){
		return _isDisplayed;
	}
	 
	/**Returns the display order attribute for this CMapSidePanelButton.
	 */
	public int getSideButtonOrder(){
	    return _order;
	}
	
	/*********************************************/
	/* Protected methods                         */
	/*********************************************/
	/* This is a 'back-handed' method...this calls this method to turn off and on
	*  its own buttons, so don't expect the user to mess with this.
	*/
	protected void setIsDisplayed(boolean b){
		_isDisplayed = b;
		if(b){
			_iconLabel.setIcon(_pressedIcon);
			setBorder(_selectedBorder);
			setBackground(_backgroundColor);
		}else{
			_iconLabel.setIcon(_normalIcon);
			setBorder(_emptyBorder);
			// A null background makes the panel take its parent's background.
			setBackground(null);
		}
	}//end setIsDisplayed()
	
	
	/*********************************************/
	/* Private methods (local)                   */
	 /*********************************************/
    /* Main/major button initialization and construction method. */
	 private void setupButton(){
	    setToolTipText(_title);  
	    _iconLabel = new JLabel(_normalIcon);
	    
	    //place the default icon in this card button
	    add(_iconLabel, BorderLayout.CENTER);
	    setPreferredSize(new Dimension(24,24));
	    setMinimumSize(new Dimension(24,24));
	    _selectedBorder = new LineBorder(Color.white);
	    // Same insets as the one-pixel line border, so switching between the two borders does not
	    // shift the icon.
	    _emptyBorder = new EmptyBorder(_selectedBorder.getBorderInsets(this));
	    setBorder(_emptyBorder);
		setBackground(null);
	 }
	 
	 private void constructComponent(){
		// Each call builds a new card and adds it to the parent, so callers that rebuild must
		// remove the previous _mainPanel first.
		_mainPanel = new JPanel(new GridBagLayout());
		_mainPanel.setBackground(_backgroundColor);
		_mainPanel.setBorder(BorderFactory.createLineBorder(Color.white));
		// Add GUI components to panel (a label to show title and a button to close panel)
		JLabel mainLabel = new JLabel(_title);
		mainLabel.setBackground(_backgroundColor);
		// The image is looked up relative to this class's package.
		JButton closeButton = new JButton(new ImageIcon(CMapSidePanelButton.class.getResource("images/close_icon.gif")));
		closeButton.setBorder(BorderFactory.createLineBorder(_backgroundColor, 1));
		closeButton.setContentAreaFilled(false);
		closeButton.setBackground(_backgroundColor);
		closeButton.setFocusPainted(false);
		closeButton.addActionListener(
			new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// For the displayed button this acts as a second click and collapses the
					// panel.
					_parentSidePanel.sideButtonMouseClicked(_type);
				}//end actionPerformed()
			}//end ActionListener
		);
		
		// Add these two components to a label and set border
		JPanel titlePanel = new JPanel(new GridBagLayout());
		titlePanel.setBackground(_backgroundColor);
		titlePanel.add(mainLabel, new GridBagConstraints(0,0,1,1,1.0,1.0,GridBagConstraints.WEST, GridBagConstraints.NONE,new Insets(5,9,0,0), 0, 0));
		titlePanel.add(closeButton, new GridBagConstraints(1,0,1,1,1.0,1.0,GridBagConstraints.EAST, GridBagConstraints.NONE,new Insets(3,0,0,3), 0, 0));
		
		//Now add all these the main panel of this button
		_mainPanel.add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// weighty 100 against the title row's 1.0 gives the component nearly all extra height.
		_mainPanel.add(_component, new GridBagConstraints(0, 1, 1, 1, 1.0, 100.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,new Insets(5,8,8,8), 0, 0));
	    
		//now add this main panel to the Card parent panel
		 _parentSidePanel._componentPanel.add(_type, _mainPanel);
	 }//end constructComponent
	 
	 //this adds a mouse listener to the buttons
	 private void addButtonMouseListener(){
	    addMouseListener(
	        new MouseAdapter()
	        {
	            /* This method's purpose is only interested in when the mouse enters this
	             * widget.
	             */
	            public void mouseEntered(MouseEvent e)
	            {
	            	_parentSidePanel.sideButtonMouseChanged(true, _type);
	            }
	
	            /* The role of mouseExited on mouse is to un-highlight the button widget*/
	            public void mouseExited(MouseEvent e)
	            {
	            	_parentSidePanel.sideButtonMouseChanged(false, _type);
	            	// Leaving clears the flag, so a press that is released outside does not count
	            	// as a click.
	            	_isPressed = false;
	            }
	            
	            /* Sets the ready to be pressed boolean*/
	            public void mousePressed(MouseEvent e)
	            {
	            	_isPressed = true;
	            }
	
	            /**A button is clicked in the form.  This is the main routine to activate the button picked
	             * and make sure the other buttons become !active.
	             */
	            public void mouseReleased(MouseEvent e)
	            {
	                // Only a press and release without leaving the button activates it.
	                if(_isPressed)
	                	_parentSidePanel.sideButtonMouseClicked(_type);
	                
	                _isPressed = false;
	            }//end mouseReleased
	        } //end MouseAdapter
	    );
	 }//End addButtonMouseListener
	 
	/*********************************************/
	/* Private attributes                        */
	/*********************************************/
	 private boolean _isPressed = false;
	 
	 //References
	 private CMapSidePanel _parentSidePanel;
	 
	 //Components
	 protected JPanel _mainPanel;
	 protected JLabel _iconLabel;
	 private Color _backgroundColor = new Color(225,231,237);

	 private int _order;
	 private ImageIcon _normalIcon, _rolloverIcon, _pressedIcon;
	 private String _title;
	 private String _type;
	 private Component _component;
	 private core.base.Module _ownerMod;
	 private boolean _isDisplayed = false;
	 protected Border _selectedBorder, _emptyBorder;
}
