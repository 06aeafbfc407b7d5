package nlk.cmapSidePanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import nlk.cmap.CMapWnd;
import nlk.event.cmapSidePanel.CMapSidePanelButtonActivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonAddedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonDeactivatedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelButtonRemovedEvt;
import nlk.event.cmapSidePanel.CMapSidePanelHiddenEvt;
import nlk.event.cmapSidePanel.CMapSidePanelShownEvt;
import nlk.exception.DuplicateElementXcp;

/**
 * Default side panel component.  
 * 
 */
public class CMapSidePanel extends JPanel
{
	/*********************************************/
	/* Constructors and initializer methods      */
	 /*********************************************/
	 /** CMapSidePanel Constructor.
	  * 
	  * 	@param cmapWnd The CMapWnd this is tied to.
	  */
	 public CMapSidePanel (CMapWnd cmapWnd, CMapSidePanelMod sidePanelMod)
	 {
		super();
		if (cmapWnd == null)
		{
				throw new NullPointerException("cmapWnd");
		}

		if (sidePanelMod == null)
		{
				throw new NullPointerException("sidePanelMod");
		}
		
		// Both references must be set before initComponents, which reads the window height.
		_cmapWnd = cmapWnd;
		_sidePanelMod = sidePanelMod;
		
		/*The CMapSidePanel must use CMapSidePanelButton in order to function properly*/
		initComponents();
	    // _isShowing starts true and no button exists yet, so the split pane's right side is
	    // cleared right after construction; the first addSidePanelButton call puts this panel
	    // back.
	    if (_buttons.isEmpty()) hideSidePanel();
	 }
    
    
	/*********************************************/
	/* Functional methods                        */
	/*********************************************/
    /**Use this method to add a CMapSidePanelButton to this CMapSidePanel.
     * 
     * @param normalIcon is the icon to display when the button is not chosen.
     * @param rolloverIcon is the icon to display when the mouse rolls over the button.
     * @param pressedIcon is the icon to display when the button is chosen by the user.
     * @param tipText is the corresponding text to display in a tool tip when the mouse rolls over the button.
     * @param buttonType is the type of button that the button is.  Will be used as an identifier for future access.
     * @param component is the corresponding component to be displayed when the button is chosen.
     * @param order determines the relative order of the button to be displayed.  Lower values represent higher up in the display order.
     */
	public void addSidePanelButton(ImageIcon normalIcon, ImageIcon rolloverIcon, ImageIcon pressedIcon, String tipText, String buttonType, Component component, core.base.Module ownerMod, int order)throws DuplicateElementXcp{
	    //check to see if this is a duplicate side panel button
	    Object previouslyExistingButton = _buttons.get(buttonType);
	    // A buttonType already in the table is rejected with DuplicateElementXcp and nothing is
	    // changed. Hashtable.get throws NullPointerException on a null buttonType, so a null type
	    // never gets this far.
	    if(previouslyExistingButton == null){
	        if(normalIcon == null) throw new NullPointerException("At least the normal icon is needed to add a CMapSidePanelButton");
	        // Missing icons fall back in a chain: rollover uses normal, and pressed uses rollover,
	        // which may itself be the normal icon.
	        if(rolloverIcon == null) rolloverIcon = normalIcon;
	        if(pressedIcon == null) pressedIcon = rolloverIcon;
	        // The button constructor already adds its card to _componentPanel under buttonType, so
	        // buttonType is both the table key and the CardLayout card name.
	        CMapSidePanelButton newButton = new CMapSidePanelButton(this, normalIcon, rolloverIcon, pressedIcon, tipText, buttonType, component, ownerMod, order);
	        // Placement works only on _buttonPanel's children, so it does not depend on the button
	        // being in _buttons yet.
	        insertButtonIntoProperOrder(newButton);
	       	_buttons.put(buttonType, newButton);
	       	//post an event
	       	_sidePanelMod.postEventToModule(new CMapSidePanelButtonAddedEvt(_sidePanelMod, _cmapWnd, this, newButton), ownerMod);
	       	//make the panel show up again if its not showing
	       	if(!_isShowing) showSidePanel();
	    }
	    else throw new DuplicateElementXcp("There is a duplicate button type on addSidePanelButton: " + buttonType);
	}//end addSidePanelButton
	
	/* Removes the side panle button represented by the buttonType. */
	public void removeSidePanelButton(String buttonType){
	    CMapSidePanelButton buttonToRemove = (CMapSidePanelButton)_buttons.get(buttonType); 
	    if(buttonToRemove != null){
	        //need to remove the button from the hashtable and also remove the panels from the display
	        _buttons.remove(buttonType);
	        
	        //see if this button was active, and if so prepare to show a new button
	        if(!_buttons.isEmpty() && _currentActive != null && _currentActive.equalsIgnoreCase(buttonType)){
	            //activate the first button in the loop
	            CMapSidePanelButton newActive = (CMapSidePanelButton)_buttons.elements().nextElement();
	            if(newActive != null) sideButtonMouseClicked(newActive.getSideButtonType());
	        }
	        
	        //remove the panels from the display
	        _componentPanel.remove(buttonToRemove._mainPanel);
	        _buttonPanel.remove(buttonToRemove);
	        _buttonPanel.updateUI();
	        // If the last button was removed, _currentActive still names a type that is gone, and
	        // this resets it to null.
	        setCurrentView(_currentActive); //to update the UI properly
	        
	        //we will post an event that tells the world about the button being removed
	        _sidePanelMod.postEventToModule(new CMapSidePanelButtonRemovedEvt(_sidePanelMod, _cmapWnd, this, buttonToRemove), buttonToRemove.getSideButtonOwnerModule());
	        
	        //see if we need to hide the side panel
	        if(_buttons.isEmpty()) hideSidePanel();
	    }
	}
	
	/* Returns true if the Side Panel is out/expanded. */
	public boolean isExpanded(){
	    return _isExpanded;
	}
	
	/* This returns a CMapSidePanelButton that is represented by the buttonType parameter.  If no such buttonType is represented, then null is returned. */
	public CMapSidePanelButton getSidePanelButton(String buttonType){
	    return (CMapSidePanelButton)_buttons.get(buttonType);
	}

    /*********************************************/
    /* Getters and Setters. */
    /*********************************************/
    public CMapWnd getParentCMapWnd(){
        return _cmapWnd;
    }
    
    public void setParentCMapWnd(CMapWnd w){
        _cmapWnd = w;
    }
    
    /*********************************************/
    /*Protected methods (local)                  */
    /*********************************************/
    /** Use this method to change the view of the component to another.  The buttonType should the
     * same style String type that you used to add the button.
     * 
     */
    protected void setCurrentView(String buttonType){
       	 // check if the buttonType sent is valid, if only by if it exists in the _buttons
        if(buttonType != null && _buttons.containsKey(buttonType)){
            //we have to show the component here with the correct buttonType
            ((CardLayout)_componentPanel.getLayout()).show(_componentPanel, buttonType);
            _currentActive= buttonType;
       	 }
       	 else _currentActive = null;
    }
    
    /* Called when a button in the side panel is clicked.  This is a call for the side panel to switch its view. */
    protected void sideButtonMouseClicked(String type){
        // type must be a registered key. An unknown type gives null here and fails on the next
        // line.
        CMapSidePanelButton button = ((CMapSidePanelButton)_buttons.get(type));
        Component selectedComponent = button.getSideButtonComponent();
        int minWidth = (int)selectedComponent.getMinimumSize().getWidth();
        int prefWidth = (int)selectedComponent.getPreferredSize().getWidth();

        if(!_isExpanded){
            //there is no open window, so do the simple stuff
        	_currentlyShowing = selectedComponent;
        	expandPanels(true);
            setCurrentView(type);
            button.setIsDisplayed(true);
            //post event to the system
            _sidePanelMod.postEventToModule(new CMapSidePanelButtonActivatedEvt(_sidePanelMod, _cmapWnd, this, button), button.getSideButtonOwnerModule());
        }
        else{
            //first, check if the clicked button is already displayed
            if(!button.isSideButtonDisplayed()){
            	//do the switch work here
            	setCurrentView(type);
            	button.setIsDisplayed(true);
            	_currentlyShowing = selectedComponent;
            	//the panel is already shown, so we post a ButtonActivatedEvt
            	_sidePanelMod.postEventToModule(new CMapSidePanelButtonActivatedEvt(_sidePanelMod, _cmapWnd, this, button), button.getSideButtonOwnerModule());
            	//also, set any previously active buttons to inactive and post the corresponding event
            	Enumeration elems = _buttons.elements();
            	while(elems.hasMoreElements()){
            	    CMapSidePanelButton current = (CMapSidePanelButton)elems.nextElement();
            	    if(!current.getSideButtonType().equals(type) && current.isSideButtonDisplayed()){
            	        //for this one, we have to turn off the selected border stuff
            	    	current.setIsDisplayed(false);
            	    	//post event to the system
            	    	_sidePanelMod.postEventToModule(new CMapSidePanelButtonDeactivatedEvt(_sidePanelMod, _cmapWnd, this, current), current.getSideButtonOwnerModule());
            	    }
            	}
         	}
            else{
            	/*
            	Toggle. The user has clicked on the currently chosen option
            	So shrink the panel back and reset the button look.
            	*/
             	button.setIsDisplayed(false);
             	
            	//post the deactivation event for the clicked button
            	_sidePanelMod.postEventToModule(new CMapSidePanelButtonDeactivatedEvt(_sidePanelMod, _cmapWnd, this, button), button.getSideButtonOwnerModule());
           		// collapsePanels reads _currentlyShowing to work out how much to shrink the
           		// window, so it is cleared only afterwards.
           		collapsePanels(true);
           		_currentlyShowing = null;
        	}
        }
     }//end sideButtonMouseClicked
     
    /* Called when the mouse rolls over or off a button so that the icon can be changed.  This is a call for the button behavior to change. */
    protected void sideButtonMouseChanged(boolean entered, String type){
        CMapSidePanelButton button = ((CMapSidePanelButton)_buttons.get(type));
        // A displayed button keeps its pressed icon and selected border, so rollover never changes
        // it.
        if(!button.isSideButtonDisplayed()){
            if(entered){
                button._iconLabel.setIcon(button.getSideButtonRolloverIcon());
                button.setBorder(button._selectedBorder);
            }
            else{
                button._iconLabel.setIcon(button.getSideButtonNormalIcon());
                button.setBorder(button._emptyBorder);
            }
        }
     }//end sideButtonMouseChanged
     
    /* Called when a side button has happened and the side panel needs to be expanded.  Will use the currently displayed component it to determine the width. */
	protected void expandPanels(boolean normal){
	    //first, set flag
	    _isExpanded = true;
	    //FIRST determine the divider location
	    int divLocation = _cmapWnd.getSplitPane().getDividerLocation();
	    if(!normal){
	        //reuse the divider location remembered when the panel was collapsed
	        divLocation = _dividerLocation;
	    }
	    //Now determine how much space to provide for the new panel
	    //check to see if any element has a minimum size bigger than what we are giving the split pane
	    int initialCompare = DEFAULT_WIDTH;
	    if(!normal) initialCompare = _componentPanel.getSize().width;
	    int WIDTH_TO_USE;
	    // The width starts at DEFAULT_WIDTH, or the current panel width when restoring, and is
	    // raised to the component's minimum width if that is larger.
	    if(_currentlyShowing != null && (_currentlyShowing.getMinimumSize().width > initialCompare)){
	        WIDTH_TO_USE = _currentlyShowing.getMinimumSize().width;
	    }
	    else WIDTH_TO_USE = initialCompare; //component being showed has a smaller required size
	    
	    //one last check to see if we should use the component preferred size instead, but dont do it on resize
	    if(normal && _currentlyShowing != null && ((_currentlyShowing.getPreferredSize().width > 0) && (_currentlyShowing.getPreferredSize().width < 371))){
	        WIDTH_TO_USE = _currentlyShowing.getPreferredSize().width;
	    }
	    
	    //need to check to see if we have to ask for 'resize' privileges
	    boolean resizeNeeded = Toolkit.getDefaultToolkit().getScreenSize().width - (_cmapWnd.getSize().width + WIDTH_TO_USE) <= 100;
	    boolean resizeLocationNeeded = Toolkit.getDefaultToolkit().getScreenSize().width - (_cmapWnd.getLocation().x + _cmapWnd.getSize().width) <= 100;
	    // Remembered so collapsePanels shrinks the window only if this call widened it.
	    _resizeUsed = resizeNeeded | resizeLocationNeeded;
	    
	    //NEED TO RESIZE _componentPanel so that it has enough room to fill up its elements
	    _componentPanel.setSize(WIDTH_TO_USE, _cmapWnd.getSize().height);
	    
	    //now add the component panel to this side panel
	    add(_componentPanel, new GridBagConstraints(1, 0, 1, 1, 1000,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    
	    //NOW we need to resize the CMapWnd to ensure space for the new component
	    //first check for 'asking for resize' privileges
	    int newDivLocation = divLocation;
	    int newCMapWndWidth = _cmapWnd.getSize().width;
	    if(resizeNeeded | resizeLocationNeeded){
	        //need a larger space to ensure enough space for the Panel to be displayed too
	        //our first thought is to increase the CMapWnd size, but screen size wont allow that
	        	//the we need to shrink the EXISTING components inside the CMapWnd
			newDivLocation = newCMapWndWidth - WIDTH_TO_USE;
	    }
	    else{
	        //place new component after divider, and enlarge the CMapWnd size.
	        	newCMapWndWidth += WIDTH_TO_USE;
	    }
	    //now we set the size
	    _cmapWnd.setSize(newCMapWndWidth, _cmapWnd.getSize().height);
	    
	    //now set the split panel divider size to be small and active
	    _cmapWnd.getSplitPane().setDividerSize(3);
	    _cmapWnd.getSplitPane().setDividerLocation(newDivLocation);
	    //need to make note of the current width so that we can set/reset it properly when collapsing the panel
	    _currentWidth = WIDTH_TO_USE;
	    
	    //we want to post an event saying we just resized and/or showed the panel
	    _sidePanelMod.postEventToModule(new CMapSidePanelShownEvt(_sidePanelMod, _cmapWnd, this), null);
	}//end expandPanels()
     
	 /* Called when a side button has happened and the side panel needs to be collapsed.  This will simply set the panel width to its 'closed' state. */
	protected void collapsePanels(boolean normal){
	    //first set flag
	    _isExpanded = false;
	    _currentActive = null;
	    
	    //check to see if any element has a minimum size bigger than what we are giving the split pane
	    int WIDTH_TO_USE;
	    // Same width rules as expandPanels, with the preferred-width rule always applied, so the
	    // window shrinks by the amount a click expansion added.
	    if(_currentlyShowing != null && (_currentlyShowing.getMinimumSize().getWidth() > DEFAULT_WIDTH)) 
	        WIDTH_TO_USE = (int)_currentlyShowing.getMinimumSize().getWidth();
	    else WIDTH_TO_USE = DEFAULT_WIDTH; //component being showed has a smaller required size
	    
	    //one last check to see if we should use the component preferred size instead
	    if((_currentlyShowing != null) && ((0 < _currentlyShowing.getPreferredSize().getWidth()) && (_currentlyShowing.getPreferredSize().getWidth() < DEFAULT_WIDTH))){
	        WIDTH_TO_USE = (int)_currentlyShowing.getPreferredSize().getWidth();
	    }
	    
	    int componentPanelSize = WIDTH_TO_USE;
	    // Collapsing with normal false shrinks by the last expanded width and saves the divider
	    // location for expandPanels(false).
	    if(!normal){
	    	componentPanelSize = _currentWidth;
	    	_dividerLocation = _cmapWnd.getSplitPane().getDividerLocation();
	    }

	    //remove the component panel from this side panel
	    remove(_componentPanel);

	    //now just shrink the CMapSidePanel
	    this.setPreferredSize(new Dimension(_buttonPanelWidth, _cmapWnd.getSize().height));
	    
	    //now shrink the Form if we need to
	    if(!_resizeUsed) _cmapWnd.setSize(_cmapWnd.getSize().width-componentPanelSize, _cmapWnd.getSize().height);

	    //now set the split panel divider size to be not visible and inactive
	    _cmapWnd.getSplitPane().setDividerSize(0);
	    // Lets the split pane lay out again from the new preferred size.
	    _cmapWnd.getSplitPane().resetToPreferredSizes(); //get them back in order
	    
	    //we want to post an event saying we just collapsed the panel
	    _sidePanelMod.postEventToModule(new CMapSidePanelHiddenEvt(_sidePanelMod, _cmapWnd, this), null);
	}//end collapsePanels()
    
	/*********************************************/
	/*Private methods that help out here         */
	/*********************************************/
	 /**Initialize gui manually.*/
	private void initComponents()
	{
	    //set UI stuff (gui stuff)
		this.setLayout(new GridBagLayout());
	    // Buttons go in column 0. The CardLayout panel holds one card per button type and is added
	    // in column 1 only while expanded.
	    _buttonPanel = new JPanel(new GridBagLayout());	    
        setSize(_buttonPanelWidth, _cmapWnd.getSize().height);
	    _componentPanel = new JPanel(new CardLayout());
	    
	    //add the button panel to this frame
	    this.add(_buttonPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	    setVisible(true); //make sure we can see this thing
	}//initComponents()
	 
	/**
	This method will remove all visibility to this panel, for instance if there are no more sidePanelButtons Added.
	  */
	 private void hideSidePanel(){
	     _isShowing = false;
	     // Collapse before detaching, because collapsePanels still uses the split pane and the
	     // window size.
	     if(_isExpanded) collapsePanels(true);
	     _currentActive = null;
	     _cmapWnd.getSplitPane().setRightComponent(null);
	 }
	 
	/**
	This method will add visibility to this panel, for instance if there is atleast one sidePanelButton Added.
	  */
	 private void showSidePanel(){
	     _isShowing = true;
	     _cmapWnd.getSplitPane().setRightComponent(this);
	 }
	  
	  /* This looks at the buttons that are already displayed and properly finds
	   * and inserts the given button in its appropriate location according
	   * to the order attribute*/
	  private void insertButtonIntoProperOrder(CMapSidePanelButton button){
	      //find the proper place to put this item
	      int newComponentPosition = -1;
	      Component[] compsInOrder = _buttonPanel.getComponents();
	      int i;
	      for(i = 0; i < compsInOrder.length; i++){
	          // Every child of _buttonPanel must be a CMapSidePanelButton, or this cast fails.
	          if((((CMapSidePanelButton)compsInOrder[i]).getSideButtonOrder() > button.getSideButtonOrder())){
	              newComponentPosition = i;
	              break;
	          }
	      }
	      //check to see if we are going to put it at the end (i.e. greater than all existing)
	      newComponentPosition = (newComponentPosition == -1) ? compsInOrder.length : newComponentPosition;
	      
	      //we have to loop and continuously remove element until it cannot be removed anymore
	      Vector removedButtons = new Vector();
	      boolean stayInWhile = true;
	     int indicator = newComponentPosition;
	      CMapSidePanelButton buttonToBeRemoved = null;
	      try{
	          // Container.getComponent throws ArrayIndexOutOfBoundsException once the index
	          // reaches the component count, which ends the loop when nothing follows the
	          // position.
	          buttonToBeRemoved = (CMapSidePanelButton)_buttonPanel.getComponent(indicator);
	      }
	      catch(ArrayIndexOutOfBoundsException arrayXcp){
	          stayInWhile = false;
	      }
	      while(stayInWhile){
	          removedButtons.add(buttonToBeRemoved);
	          // Removing at a fixed index shifts the next button down into that index, so the
	          // whole tail is taken off.
	          _buttonPanel.remove(buttonToBeRemoved);
	          try{
	              buttonToBeRemoved = (CMapSidePanelButton)_buttonPanel.getComponent(indicator);
	          }
	          catch(ArrayIndexOutOfBoundsException arrayXcp){
	              stayInWhile = false;
	          }
	      }
	      
	      //now nothing follows the new position, so place our 'new' button in place && redraw
	      _buttonPanel.add(button, new GridBagConstraints(0,newComponentPosition,1,1,1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,new Insets(0,4,1,0), 0, 0));
	      _buttonPanel.updateUI();
	      
	      //now, we add the removed buttonToBeRemoved's back into the panel -- using recursion
	      while(!removedButtons.isEmpty()){
	          // Each removed button is reinserted in turn. It is at least as large as everything
	          // now in the panel, so it is appended with the next gridy.
	          insertButtonIntoProperOrder( (CMapSidePanelButton)removedButtons.firstElement());
	          removedButtons.remove(0);
	      }
	  }
	
	/*********************************************/
	/* Attributes                                */
	/*********************************************/
	public static final int DEFAULT_WIDTH = 371;
	
	//UI components
	protected JPanel _componentPanel;
	protected String _currentActive = null;
	//this is where the buttons go
	protected JPanel _buttonPanel;
	
	//References
	private CMapWnd _cmapWnd;
	private CMapSidePanelMod _sidePanelMod;

	private Hashtable _buttons = new Hashtable();
	
	private boolean _isExpanded = false;
	private boolean _isShowing = true;
	private boolean _resizeUsed;
	private int _currentWidth = 0;
	/**
	 * Matches the 24 by 24 size each button sets for itself.
	 */
	private int _buttonPanelWidth = 24;
	/**
	 * Stays -1 until collapsePanels(false) saves a real divider location.
	 */
	private int _dividerLocation = -1;
	private Component _currentlyShowing = null;
}
