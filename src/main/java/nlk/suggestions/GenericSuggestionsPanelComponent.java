package nlk.suggestions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import nlk.base.ObjectId;
import nlk.event.suggestions.SuggestionAddedEvt;
import nlk.event.suggestions.SuggestionRemovedEvt;
import nlk.event.suggestions.SuggestionVectorAddedEvt;
import nlk.event.suggestions.SuggestionVectorRemovedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentInfoReqEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentMaximizedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentMinimizedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentOnOffEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentRefreshEvt;

/**
 * The GenericSuggestionsPanelComponent is the UI component which shows a list of Suggestions
 * in one of the SuggestionsPanel's panels.<p>
 * For a new component to be created a title, a type (used for distinguishing it from 
 * other components), a reference to its parent SuggestionsPanel and its owner module
 * must be provided.<p>
 * The component consists of a title panel (minimize button, title label, refresh, on/off and
 * info buttons) and a main panel holding the scrollable list of Suggestions, which is created
 * by subclasses through <code>createSuggestionsScrollPane()</code>.<p>
 * Adding or removing Suggestions, as well as pressing the title panel buttons, posts the
 * corresponding Module Event to the owner module.
 */
public abstract class GenericSuggestionsPanelComponent extends JPanel{
		
	
	//Public Methods
/************************************************************************************************************
 * Constructor Method
 *************************************************************************************************************/
	/** Constructs a new SuggestionsPanelComponent giving its owner module a title, a type to distinguish it from 
	 * other Suggestions List and a reference to the parent SuggestionsPanel.
	 * @param ownerMod Module where the user resource this Suggestions List is related comes from.
	 * @param title The String title that will appear in the Suggestions Panel
	 * @param type The particular type which identifies the List from other Suggestion Panels.
	 * @param parent The Parent SuggestionsPanel UI panel where this new component has been added
	 * @param unreadIcon Icon that will be displayed for the list items that are considered new and have not been read
	 * @param readIcon Icon that will be displayed for the list items that have been read.
	 * @param order The order where the List appears in the Suggestions Panel
	 */
	public GenericSuggestionsPanelComponent(core.base.Module ownerMod, String title, String type, SuggestionsPanel parent, 
										ImageIcon unreadIcon, ImageIcon readIcon, int order){
		
		// The fields are validated and set before initComponents, because building the title label
		// and calling the subclass's createSuggestionsScrollPane rely on them. The subclass method
		// therefore runs before the subclass's own field initializers.
		super();
		
		//Validate required objects
		if(ownerMod == null)	throw new NullPointerException("ownerMod");
		// The icons may be null; only these four references are required.
		if(title == null)		throw new NullPointerException("title");
		if(type == null)		throw new NullPointerException("type");
		if(parent == null)		throw new NullPointerException("parent");
		
		_ownerMod = ownerMod;
		_type = type;
		_title = title;
		_order = order;
		_parentSuggestionsPanel = parent;
		
		_readIcon = readIcon;
		_unreadIcon = unreadIcon;
		
		// This must stay the last step: it calls overridable methods that read the fields set
		// above.
		initComponents();
	}
	
	/** Gets the Suggestions that are displayed in this panel component.
	 * @return An array with the Suggestions in this panel component.
	 */
	public abstract Suggestion[] getSuggestionsAndTheirPosition();
	
/*************************************************************************************************************
 * SuggestionsList Abstract Methods
 *************************************************************************************************************/
	/** Creates the Scrollable Component where the whole List of Suggestions will be displayed. 
	 * This Component has to be an implementation of JScrollPane where a Suggestions List component should be added.
	 * @return A JScrollPane object to be used for the Panel Component
	 */
	protected abstract JScrollPane createSuggestionsScrollPane();
	
	/** Adds a single Suggestion to the displayed list. */
	protected abstract void addSuggestionToComponent(Suggestion suggestion);
	
	/** Adds a single Suggestion to the displayed list at the given position. */
	protected abstract void addSuggestionToComponent(Suggestion suggestion, int position);
	
	/** Adds a vector of Suggestions to the displayed list. */
	protected abstract void addVectorOfSuggestionsToComponent(Vector suggestionsVector);
	
	/** Removes a single Suggestion from the displayed list. */
	protected abstract void removeSuggestionFromComponent(Suggestion suggestion);
	
	/** Removes a vector of Suggestions from the displayed list. */
	protected abstract void removeVectorOfSuggestionsFromComponent(Vector suggestionsVector);
	
	/** Replaces the displayed list with the given vector of Suggestions. */
	protected abstract void setVectorOfSuggestionsToComponent(Vector suggestionsVector);
	
	/** Clears the selection of the displayed list. */
	protected abstract void deselectAllSuggestions();
	
	/** Repaints the displayed list, e.g. after the icons have changed. */
	protected abstract void updateSuggestionsScrollPaneView();
	
/*************************************************************************************************************
 * SuggestionsList Methods
 *************************************************************************************************************/
	/** Adds a new item (Suggestion) to the SuggestionsList with all the options specified.
	 * @param suggestionType The type of Suggestion item that is been added to the list
	 * @param suggestionText The String content of this Suggestion item
	 * @param suggestionDescription A description associated to this suggestion
	 */
	public void addSuggestionToList(String suggestionType, String suggestionText, String suggestionDescription){
		
		addSuggestionAndPostEvt(new Suggestion(this, suggestionType, suggestionText, suggestionDescription), true, -1);
		
	}
	
	/** Adds a new item (Suggestion) to the SuggestionsList with all the options specified.
	 * This method allows specifying the position within the Suggestions List where the item is added.
	 * @param suggestionType The type of Suggestion item that is been added to the list
	 * @param suggestionText The String content of this Suggestion item
	 * @param suggestionDescription A description associated to this suggestion
	 * @param position The position inside the Suggestions List where this Suggestion item should be added.
	 */
	public void addSuggestionToList(String suggestionType, String suggestionText, String suggestionDescription, int position){
		
		addSuggestionAndPostEvt(new Suggestion(this, suggestionType, suggestionText, suggestionDescription), true, position);
		
	}

	/** Adds a new item (Suggestion) to the SuggestionsList with all the options specified.
	 * @param suggestionType The type of Suggestion item that is been added to the list
	 * @param suggestionText The String content of this Suggestion item
	 * @param suggestionDescription A description associated to this suggestion
	 * @param unreadIcon The optional icon object which represents this suggestion when it has not been read.
	 * @param readIcon The optional icon object which represents this suggestion once it has been read.
	 */
	public void addSuggestionToList(String suggestionType, String suggestionText, String suggestionDescription,
									ImageIcon unreadIcon, ImageIcon readIcon){
		
		addSuggestionAndPostEvt(new Suggestion(this, suggestionType, suggestionText, suggestionDescription, 
							unreadIcon, readIcon), true, -1);
	}
	
	/** Adds a new item (Suggestion) to the SuggestionsList with all the options specified.
	 * This method allows specifying the position within the Suggestions List where the item is added.
	 * @param suggestionType The type of Suggestion item that is been added to the list
	 * @param suggestionText The String content of this Suggestion item
	 * @param suggestionDescription A description associated to this suggestion
	 * @param unreadIcon The optional icon object which represents this suggestion when it has not been read.
	 * @param readIcon The optional icon object which represents this suggestion once it has been read.
	 * @param position The position inside the Suggestions List where this Suggestion item should be added.
	 */
	public void addSuggestionToList(String suggestionType, String suggestionText, String suggestionDescription,
									ImageIcon unreadIcon, ImageIcon readIcon, int position){
		
		addSuggestionAndPostEvt(new Suggestion(this, suggestionType, suggestionText, suggestionDescription, 
							unreadIcon, readIcon), true, position);
	}
	
	/** Adds a new item (Suggestion) to the SuggestionsList with all the options specified.
	 * @param suggestion A Suggestion object which has been already instantiated.
	 */
	public void addSuggestionToList(Suggestion suggestion){
		
		addSuggestionAndPostEvt(suggestion, true, -1);
	}
	
	/** Adds a new item (Suggestion) to the SuggestionsList with all the options specified.
	 * This method allows specifying the position within the Suggestions List where the item is added.
	 * @param suggestion A Suggestion object which has been already instantiated.
	 * @param position The position inside the Suggestions List where this Suggestion item should be added.
	 */
	public void addSuggestionToList(Suggestion suggestion, int position){
		
		addSuggestionAndPostEvt(suggestion, true, position);
	}
	
	/** Adds a group (Vector) of Suggestions to the SuggestionList.<br>
	 * After adding, a <code>SuggestionVectorAddedEvt</code> Module Event is posted to the owner module.
	 * @param suggestionsVector The vector of Suggestion objects to be added.
	 */
	public void addVectorOfSuggestionsToList(Vector suggestionsVector){
		
		//Add List to the component
		addVectorOfSuggestionsToComponent(suggestionsVector);
		//Add to the internal vector
		Enumeration suggs = suggestionsVector.elements();
		while(suggs.hasMoreElements()){
			
			// Every element must be a non-null Suggestion: anything else throws here after the
			// display has already taken the whole vector, leaving the hashtable partly filled.
			Suggestion sAux = (Suggestion) suggs.nextElement();
			_suggestions.put(sAux.getSuggestionId(), sAux);
		}
		//Posts the event telling this module components has added a new list.
		SuggestionVectorAddedEvt evt = new SuggestionVectorAddedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), suggestionsVector);
		try{
			// The event carries the caller's vector object itself, so later changes to that vector
			// are seen by whoever holds the event.
			_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, evt);
		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while posting SuggestionVectorAddedEvt"); }
		
		
	}
	
	/** Sets the current content of the SuggestionsList to be the vector passed.<br>
	 * The current contents of the Suggestions List will be erased.
	 * No events will be posted related to the set or erasing of the current list.
	 * @param suggestionsVector The vector of Suggestion objects to set.
	 */
	public void setSuggestionsList(Vector suggestionsVector){
		
		//Set List to the component
		setVectorOfSuggestionsToComponent(suggestionsVector);
		//Add to the internal vector
		_suggestions.clear();
		Enumeration suggs = suggestionsVector.elements();
		while(suggs.hasMoreElements()){
			
			Suggestion sAux = (Suggestion) suggs.nextElement();
			_suggestions.put(sAux.getSuggestionId(), sAux);
		}
	}
		
	/** Removes all the Suggestions currently contained by the SuggestionsList from it.<br> 
	 * Afterwards a <code>SuggestionVectorRemovedEvt</code> Module Event with the removed Suggestions
	 * is posted to the owner module.
	 */
	public void removeAllSuggestionsFromList(){
		
		//Remove All Suggestions from list and create a vector for the event
		Vector newVector = new Vector();
		// A snapshot is copied into a new Vector first, so the event still holds the removed
		// Suggestions after the hashtable is cleared below.
		Enumeration elems = _suggestions.elements();
		
		while(elems.hasMoreElements()){
			
			Suggestion current = (Suggestion) elems.nextElement();
			newVector.add(current);
		}
		//Remove the List from the current component
		removeVectorOfSuggestionsFromComponent(newVector);
		//Clear internal vector
		_suggestions.clear();
		//Posts the event telling this module that SuggestionsList has been erased
		SuggestionVectorRemovedEvt evt = new SuggestionVectorRemovedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), newVector);
		try{
			_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, evt);
		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while posting SuggestionVectorRemovedEvt"); }
		
	}
		
	/** Removes the Suggestion with the corresponding ObjectId from the List.
	 * @param suggestionId
	 */
	public void removeSuggestionFromList(ObjectId suggestionId){
		
		// An id that is not in the hashtable makes get return null, and then nothing is removed.
		Suggestion suggestion = (Suggestion)_suggestions.get(suggestionId);
		if(suggestion != null) removeSuggestionAndPostEvt(suggestion, true);
	}
	
	/** Removes the Suggestion specified from the List.
	 * @param suggestion
	 */
	public void removeSuggestionFromList(Suggestion suggestion){
		
		removeSuggestionAndPostEvt(suggestion, true);
	}
	
	/** Removes the group (Vector) of Suggestions from the SuggestionList.<br>
	 * Afterwards a <code>SuggestionVectorRemovedEvt</code> Module Event is posted to the owner module.
	 * @param vectorOfSuggestions The vector of Suggestion objects to be removed.
	 */
	public void removeVectorOfSuggestionsFromList(Vector vectorOfSuggestions){
		
		//Remove List from the current component
		removeVectorOfSuggestionsFromComponent(vectorOfSuggestions);
		//Remove from the internal hashtable
		Enumeration suggs = vectorOfSuggestions.elements();
		while(suggs.hasMoreElements()){
			
			Suggestion sAux = (Suggestion) suggs.nextElement();
			// Null elements are skipped here, but they are still handed to the subclass and
			// carried in the event.
			if(sAux != null) _suggestions.remove(sAux.getSuggestionId());
		}
		//Posts the event telling this module components has removed a list
		SuggestionVectorRemovedEvt evt = new SuggestionVectorRemovedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), vectorOfSuggestions);
		try{
			_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, evt);
		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while posting SuggestionVectorRemovedEvt"); }
				
	}
	
	/*************************************************************************************************************
	 * ------------------------------------------------------------------------------------------------------*
	 * GETTERS AND SETTERS																					 *
	 * ------------------------------------------------------------------------------------------------------*
	 *************************************************************************************************************/
	
	/** Gets the title being displayed by this panel component.
	 * @return The Current Title in String format.
	 */
	public String getSuggestionsPanelComponentTitle(){ return _title; }
	
	/** Gets the type of panel component this is.
	 * @return The Current type in String format (used to id between Panel Component types).
	 */
	public String getSuggestionsPanelComponentType(){ return _type; }
	
	/** Gets the order that this Panel Component has in the SuggestionsPanel.
	 * @return
	 */
	public int getSuggestionsPanelComponentOrder(){ return _order; }
	
	/** Gets the parent SuggestionsPanel associated with this Component so far.
	 * @return A SuggestionsPanel
	 */
	public SuggestionsPanel getParentSuggestionsPanel(){ return _parentSuggestionsPanel; }
	
	/** Gets the boolean value that says wether this PanelComponent is expanded or not.
	 * @return A boolean value telling if the Panel component is expanded
	 */
	public boolean isSuggestionsPanelComponentExpanded(){ return _isExpanded; }
	
	/** Gets the boolean value that says wether this PanelComponent is on or not.
	 * @return A boolean value telling if the Panel component is on/off.
	 */
	public boolean isSuggestionsPanelComponentOn(){ return _isSuggestionsPanelComponentOn; }
	
	/** Sets the boolean value that says wether this PanelComponent is on or not.<br>
	 * If the state changes, the on/off action is performed and its event posted.
	 * @param state The new state that the component will take.
	 */
	public void setSuggestionsPanelComponentOn(boolean state){ 
		
		// onOffAction toggles rather than sets the state, so it is called only when the requested
		// state differs; calling this with the current state does nothing and posts no event.
		if(_isSuggestionsPanelComponentOn == state) return; else onOffAction(); 
	}
	
	/** Gets the Module reference associated with this panel component, wich determines who is the owner of this component.
	 * This reference is used when posting this module's related events.
	 * @return The Module reference associated to this SuggestionsPanelComponent.
	 */
	public core.base.Module getSuggestionsPanelComponentOwnerModule(){ return _ownerMod; }
	
	/** Gets the ImageIcon associated with the <b>UnRead</b> suggestions of this kind.
	 * @return The ImageIcon corresponding to <b>UnRead</b> Suggestions
	 */
	public ImageIcon getSuggestionsPanelComponentUnreadIcon(){ return _unreadIcon; };
	
	/** Gets the ImageIcon associated with the previously <b>Read</b> (but still displayed) Suggestions of this kind.
	 * @return The ImageIcon corresponding to <b>Read</b> Suggestions
	 */
	public ImageIcon getSuggestionsPanelComponentReadIcon(){ return _readIcon; };
	
	/** Sets the new ImageIcon for all <b>UnRead</b> Suggestions currently displayed in a SuggestionPanelComponent.
	 * All the Suggestions with the old ImageIcon will refresh their icon to show the new one. 
	 * @param newUnreadIcon The ImageIcon that will correspond to <b>UnRead</b> Suggestions
	 */
	public void setSuggestionsPanelComponentUnreadIcon(ImageIcon newUnreadIcon){ 
		
		// The stored icon is replaced and the subclass repaints; how the rows pick up the new icon
		// is decided by the subclass.
		_unreadIcon = newUnreadIcon;
		//Updates the Old icon with the new one in the Panel Component
		updateSuggestionsScrollPaneView();
	};
	
	/** Sets the new ImageIcon for all Read Suggestions currently displayed.
	 * All the Suggestions with the old ImageIcon will refresh their icon to show the new one. 
	 * @param newReadIcon The ImageIcon that will correspond to <b>Read</b> Suggestions
	 */
	public void setSuggestionsPanelComponentReadIcon(ImageIcon newReadIcon){ 
		
		_readIcon = newReadIcon;
		//Updates the Old icon with the new one in the Panel Component
		updateSuggestionsScrollPaneView();
	};
	
	/** Sets the title that will be available on component panel's Label.
	 * This title can be used as identification for the user. 
	 * @param newTitle The String title that will be displayed on the Panel Component's label.
	 */
	public void setSuggestionsPanelComponentTitle(String newTitle){
		
		// The title must stay non-null, the same rule the constructor enforces.
		if(newTitle == null) throw new NullPointerException("newTitle");
		
		_title = newTitle;
		_titleLabel.setText(_title);
	}
	
	/** Sets the boolean value to display new suggestions as unread Suggestions to the Suggestions PanelComponent 
	 * so that they appear with a mark that indicates this.
	 * @param displaysUnread TRUE if the new Suggestions that are added to this list will appear as unread ; FALSE if 
	 * they will stay marked as read.
	 */
	public void setDisplaysNewAsUnread(boolean displaysUnread){ _displaysUnread = displaysUnread; }
	
	/** Sets the boolean value to enable the Suggestions PanelComponent Suggestions to be drag and dropped.
	 * @param dragAndDroppable TRUE if this panel component should allow to drag and drop the Suggestions the user sees; 
	 * FALSE if drag and drop features should be disabled.
	 */
	public void setSuggestionsDragAndDroppable(boolean dragAndDroppable){ _dragAndDroppable = dragAndDroppable; }
	
	/** Gets the boolean value that indicates if this SuggestionsList is marking new Suggestions received as unread.
	 * @return TRUE if this SuggestionsList displays newly added Suggestions as unread items, FALSE otherwise.
	 */
	public boolean displaysUnreadSuggestions(){ return _displaysUnread; }
	
	/** Gets the internal hashtable which handles the content of the Panel Component, ie. the Suggestions added to it so far.
	 * @return The internal hashtable with the Suggestions of this panel component, keyed by their id.
	 */
	public Hashtable getSuggestionsPanelComponentSuggestions(){ return _suggestions; }
	
	/** Stops the switch updating icon thread if enabled.
	 * This method will be called to turn off the refresh button's threaded switch icon loop.
	 */
	public void stopSwitchRefreshIconThread(){ _runRefreshThread = false; }
	
	/** Starts the switch updating icon thread if not already running, without posting a refresh event.
	 * This method will be called to start the refresh button's switch icon loop in a separated thread.
	 */
	public void startSwitchRefreshIconThread(){ refreshAction(false); }
	
	/** Sets the new tooltip message for the Refresh button on this panel component.
	 * @param text The String to be displayed by the tooltip.
	 */
	public void setRefreshButtonToolTip(String text){

        _refreshButton.setToolTipText(text); 
        
	}
    
    /** 
    * Sets the new tooltip message for the On/Off button on this panel component.
    * @param text The String to be displayed by the tooltip when the button is enabled.
    */
    public void setOnOffButtonOnToolTip(String text){
        _onOffBtnOnTooltip = text;
        // The tooltip is applied at once, whatever the current on/off state; onOffAction picks the
        // stored tooltip that matches the state on the next toggle.
        _onOffButton.setToolTipText(text);
    }
    
    /** 
    * Sets the new tooltip message for the On/Off button on this panel component.
    * @param text The String to be displayed by the tooltip when the button is disabled.
    */
    public void setOnOffButtonOffToolTip(String text){
        _onOffBtnOffTooltip = text;
        // As with the on tooltip, this shows right away even if the component is currently on.
        _onOffButton.setToolTipText(text);
    }
    
	/**
	 * This method is used in similar custom subclasses of GenericSuggestionsPanelComponent,
	 * so that they can add components that they think are necessary.
	 */
	public void addAdditionalComponents(Component comp, GridBagConstraints gbc){
		// The component is added with the caller's GridBagConstraints; rows 0 and 1 are already
		// used by the title panel and the main panel.
		add(comp, gbc);
	}
	
/**************************************************************************************************************
 * SuggestionsPanelComponent Method
 ***************************************************************************************************************/
	
/*****************************************************************************************
 * Init Methods for InnerComponents
 *******************************************************************************************/
	
/** Initiates a single minimize button for the current panel component.
 * the minimize icon is used for the button.
 * a mouseClick on the button will call the minimizeAction() method.
 */	
	protected void initMinimizeButton(){
		
		// The resource path is relative to this class's package; if the image is missing,
		// getResource returns null and the ImageIcon constructor fails.
		ImageIcon icon = new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/MinimizeSugg.gif"));
		_minimizeButton = new JButton(icon);
		// The preferred size equals the icon size, and with no border or filled area the button
		// shows only the image.
		_minimizeButton.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		_minimizeButton.setBackground(_borderColor);
		_minimizeButton.setFocusPainted(false);
		_minimizeButton.setBorder(null);
		_minimizeButton.setContentAreaFilled(false);
		
		_minimizeButton.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				
				minimizeAction();
			}
		});
	}
	
	/** Initiates the Info button for this panel component.
	 * the info icon is used for the button.
	 * a mouseClick on the button will call the infoAction() method.
	 */
	protected void initInfoButton(){
		
		ImageIcon icon = new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/InfoSugg_Normal.gif"));
		_infoButton = new JButton(icon);
		_infoButton.setRolloverIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/InfoSugg_RollOver.gif")));
		_infoButton.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		_infoButton.setBorder(null);
		_infoButton.setBackground(_borderColor);
		_infoButton.setFocusPainted(false);
		_infoButton.setContentAreaFilled(false);
		
		_infoButton.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				
				infoAction();
			}
		});
		
		//The info button is hidden by default
		_infoButton.setVisible(false);
	}
	
/** Initiates the Refresh button for this panel component.
 * the refresh icon is used for the button.
 * a mouseClick on the button will call the refreshAction() method.
 * This method can be overriden by a subclass to add any other refresh functionality.
 */
	protected void initRefreshButton(){
		
		ImageIcon icon = new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/RefreshSugg1.gif"));
		_refreshButton = new JButton(icon);
		_refreshButton.setRolloverIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/RefreshSugg1_RollOver.gif")));
		_refreshButton.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		_refreshButton.setBackground(_borderColor);
		_refreshButton.setBorder(null);
		_refreshButton.setFocusPainted(false);
		_refreshButton.setContentAreaFilled(false);
		
		_refreshButton.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				
				// A user click posts the refresh event, but only when the animation is not already
				// running.
				refreshAction(true);
			}
		});
	}
	
/** Initiates the On/Off button for this panel component.<br>
 * the OnOff icon is used for the button.
 * a mouseClick on the button will call the onOffAction() method.
 */
	protected void initOnOffButton(){
		
		// The component starts off (_isSuggestionsPanelComponentOn is false), so the first icon is
		// the off image.
		ImageIcon icon = new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/OffSugg.gif"));
		_onOffButton = new JButton(icon);
		_onOffButton.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		_onOffButton.setBackground(_borderColor);
		_onOffButton.setFocusPainted(false);
		_onOffButton.setBorder(null);
		_onOffButton.setContentAreaFilled(false);
		
		_onOffButton.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				
				onOffAction();
			}
		});
	}
	
/** Initiates the utility buttons (info, refresh and on/off) for the current panel component.<br>
 * @return A JPanel container with all the Utility buttons that provide the panel component related
 * functionality.
 */
	protected JPanel initUtilButtons(){
		
		JPanel utilButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		initInfoButton();
		initRefreshButton();
		initOnOffButton();
		
		// The left-aligned FlowLayout with zero gaps keeps the buttons touching, in the order
		// refresh, on/off, info.
		utilButtonPanel.add(_refreshButton);
		utilButtonPanel.add(_onOffButton);
		utilButtonPanel.add(_infoButton);
		
		return utilButtonPanel;
	}
	
/** Initiates the Title label for the current panel component.
 * Its background is the border color, with no border.
 * the title of a Panel Component will appear on top of the panel component in the center 
 * of the component.
 */
	protected void initTitleLabel(){
		
		_titleLabel = new JLabel(_title);
		_titleLabel.setBackground(_borderColor);
		_titleLabel.setBorder(null);
	}
	
/** Creates the top border Panel Component for this component 
 * It is composed by several Utils panels with buttons and a central Label with the title of the
 * component.
 * @return A JPanel which contains the top border of the Panel Component
 */
	protected JPanel createTitlePanel(){
		
		//Creates the minimize button
		initMinimizeButton();
		
		//creates the button panel with refresh, on/off and info buttons
		JPanel utilButtonPanel = initUtilButtons();
		
		//initiates the label that displays the title of the Panel Component
		initTitleLabel();
			
		// The 3-pixel horizontal gap separates the minimize button, the title and the utility
		// buttons.
		JPanel titlePanel = new JPanel(new BorderLayout(3,0));
		titlePanel.setBackground(_borderColor);
		titlePanel.setBorder(BorderFactory.createLineBorder(_backgroundColor));
		
		titlePanel.add(_minimizeButton, BorderLayout.WEST);
		titlePanel.add(_titleLabel, BorderLayout.CENTER);
		titlePanel.add(utilButtonPanel, BorderLayout.EAST);
		
		return titlePanel;
	}
	
/** Creates the panel where the list of Suggestions is displayed and stores it in <code>_mainPanel</code>.
 */
	protected void createMainPanel(){
		
		//creates the Panel that contains the scrollable list
		_listScroll = createSuggestionsScrollPane();
		_mainPanel = new JPanel(new BorderLayout(0,0));
		_mainPanel.setBorder(null);
		_mainPanel.add(_listScroll, BorderLayout.CENTER);
		
	}
	
/***************************************************************************************************************
 * UI Initiation Methods
 ***************************************************************************************************************/
  /** This method is called from within the constructor to initialize the form. */
     private void initComponents() {
      setLayout(new GridBagLayout()); 
     
         //creates the top panel for the Panel Component with the buttons and the title
	     JPanel titlePanel = createTitlePanel();
	     // One column: the title at row 0 with weighty 0 keeps a fixed height, while the list at
	     // row 1 with weighty 1 takes all the extra height; both stretch across the width because
	     // of weightx 1 and fill BOTH.
	     GridBagConstraints gbc = new GridBagConstraints();
	     gbc.fill = GridBagConstraints.BOTH;
	     gbc.anchor = GridBagConstraints.NORTH;
	     gbc.weightx = 1;
	     gbc.weighty = 0;
	     
	     gbc.gridx = 0;
	     gbc.gridy = 0;
	     add(titlePanel, gbc);
	     	        
	     //creates the main Panel that will contain the list and adds it to the component
	     createMainPanel();
	     
	     // The same constraints object is reused; only weighty and gridy change for the list row.
	     gbc.weighty = 1;
	     gbc.gridy = 1;
	     add(_mainPanel, gbc);
        
     }
	
/***************************************************************************************************************
 * Private Methods
 ***************************************************************************************************************/

	
/*************************************************************************************************************
 * SuggestionsList Add/Remove Methods
 *************************************************************************************************************/	
	/** Adds a new item (Suggestion) to the SuggestionsList.
	 * @param suggestion A Suggestion object comprehending all the info about the new Suggestion added.
	 * @param single True if the Suggestion has been added as a single item, false otherwise
	 * @param position The position inside the Suggestions List where this Suggestion item should be added (-1 appends it).
	 */
	private void addSuggestionAndPostEvt(Suggestion suggestion, boolean single, int position){
		
		// A position of -1 means append; any other value goes to the subclass's positional add
		// with no range check here.
		if(position == -1) addSuggestionToComponent(suggestion); else addSuggestionToComponent(suggestion, position );
		
		//adds the Suggestion to the internal hashtable
		_suggestions.put(suggestion.getSuggestionId(), suggestion);
		// Every public add method passes true, so one SuggestionAddedEvt is posted per single add;
		// vector adds post their own single vector event instead.
		if(single){
			//Posts the event telling this module component has added a Suggestion
			SuggestionAddedEvt evt = new SuggestionAddedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), suggestion);
			try{
				// Failures while posting are printed and swallowed, so the Suggestion stays added
				// even if the owner module is never told.
				_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, evt);
			}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while posting SuggestionAddedEvt"); }
		}
	}
	
	/** Removes the Suggestion from the List.
	 * @param suggestion The suggestion object to be erased from the List.
	 * @param single True if the Suggestion has been selected as a single item, false otherwise.
	 */
	private void removeSuggestionAndPostEvt(Suggestion suggestion, boolean single){
		
		//Remove Suggestion from List
		removeSuggestionFromComponent(suggestion);
		
		//Remove Suggestion from the internal hashtable
		_suggestions.remove(suggestion.getSuggestionId());
		
		if(single){
			
			//Posts the event telling this module component has removed a Suggestion
			SuggestionRemovedEvt evt = new SuggestionRemovedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), suggestion);
			try{
				_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, evt);
			}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while posting SuggestionRemovedEvt"); }
		}
	}
	
/*************************************************************************************************************
 * Panel Component Button Listener methods
 *************************************************************************************************************/
	/** Toggles the panel component between its <em>Maximized</em> and <em>Minimized</em> states when the
	 * Minimize button is pushed. When minimized the mainPanel is removed; when maximized it is added again.
	 * The parent SuggestionsPanel is asked to redistribute the space, and a
	 * SuggestionsPanelComponentMinimizedEvt or SuggestionsPanelComponentMaximizedEvt is posted to the owner module.
	 */
	private void minimizeAction(){
	
		SuggestionsPanelComponentEvt suggEvt = null;
		
		// The expanded flag picks which way this click goes; each click reverses the state and
		// posts exactly one Minimized or Maximized event.
		if(_isExpanded){
		
			// Removing _mainPanel leaves only the title row at gridy 0, which has weighty 0, so
			// the component keeps just the title height.
			remove(_mainPanel);
			//ask the parent SuggestionsPanel to redistribute height among the other panel components.
			_parentSuggestionsPanel.distributeComponentPanelSpace(_type,true);
			_minimizeButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/MaximizeSugg.gif")));
			_isExpanded=false;
			suggEvt = new SuggestionsPanelComponentMinimizedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), this, _parentSuggestionsPanel.getSuggestionsPanelCMapWnd());
			
		}else{
			
			// These constraints have to match those used for _mainPanel in initComponents (row 1,
			// weighty 1) so that re-adding it gives back the same layout as before it was
			// minimized.
			GridBagConstraints gbc = new GridBagConstraints();
		     gbc.fill = GridBagConstraints.BOTH;
		     gbc.anchor = GridBagConstraints.NORTH;
		     gbc.weightx = 1;
		     gbc.weighty = 1;
		     
		     gbc.gridx = 0;
		     gbc.gridy = 1;
		     add(_mainPanel, gbc);
			//ask the parent SuggestionsPanel to redistribute height among the other panel components.
			_parentSuggestionsPanel.distributeComponentPanelSpace(_type,false);
			_minimizeButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/MinimizeSugg.gif")));
			_isExpanded=true;
			suggEvt = new SuggestionsPanelComponentMaximizedEvt(_parentSuggestionsPanel.getSuggestionsModRef(), this, _parentSuggestionsPanel.getSuggestionsPanelCMapWnd());
		}	
	
		try{
			// suggEvt is never null here, because one of the two branches above always assigns it.
			_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, suggEvt);
		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while trying to post SuggestionsPanelComponentMinimized or Maximized Evt"); }
	}
	

	/** This method creates an event (SuggestionsPanelComponentInfoReqEvt) and posts it thru the core
	 * to the Module owner of this component, when the Info button is pushed.
	 */
	private void infoAction(){
		
		SuggestionsPanelComponentInfoReqEvt infoEvt = new SuggestionsPanelComponentInfoReqEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), this);
		try{
			_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, infoEvt);
		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while trying to post SuggestionsPanelComponentInfoReqEvt"); }
	}
	
	/** Starts the thread that switches the refresh button's icon, unless it is already running, and
	 * optionally creates an event (SuggestionsPanelComponentRefreshEvt) and posts it thru the core
	 * to the Module owner of this component.
	 * @param postEvt true if the method called should post the event, false otherwise
	 */
	protected void refreshAction(boolean postEvt){		
	
		// Only one icon-switching thread runs at a time: while _runRefreshThread is true a further
		// refresh click neither starts another thread nor posts another refresh event, so the
		// owner module gets at most one SuggestionsPanelComponentRefreshEvt per running animation.
		if (!_runRefreshThread) {
		    
		    // The constructor of SwitchRefreshIconThread sets _runRefreshThread to true and starts
		    // itself, so creating the object is all that is needed to begin the animation.
		    _refreshIconThread = new SwitchRefreshIconThread();
		    
		    if (postEvt) {
		        
		        SuggestionsPanelComponentRefreshEvt refreshEvt = 
		            new SuggestionsPanelComponentRefreshEvt(_parentSuggestionsPanel.getSuggestionsModRef(), this, _parentSuggestionsPanel.getSuggestionsPanelCMapWnd());
		        
		        try {
		            
		            _parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, refreshEvt);
		        }
		        catch(Exception xcp) {  System.out.println("GenericSuggestionsPanelComponent :: Exception while trying to post SuggestionsPanelComponentRefreshEvt"); }
            }
		}
        
	}
	
/**This method creates an event (SuggestionsPanelComponentOnOffEvt) and posts it thru the core
 * to the Module owner of this component, when the On/Off button is pushed.
 * The panel component can be on two different states: <em>On</em>(activated), <em>Off</em>(not activated).
 * Each toggle switches the button's icon and tooltip.
 */
	protected void onOffAction(){
	
		// The flag is flipped before the event is built, so the SuggestionsPanelComponentOnOffEvt
		// always carries the new state.
		if(_isSuggestionsPanelComponentOn){
					
			_isSuggestionsPanelComponentOn = false;
			_onOffButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/OffSugg.gif")));
			// The tooltip follows the new state; if the matching tooltip setter was never called
			// this sets a null tooltip.
			_onOffButton.setToolTipText(_onOffBtnOffTooltip);
			
		}else{
			
			_isSuggestionsPanelComponentOn = true;
			_onOffButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/OnSugg.gif")));
			_onOffButton.setToolTipText(_onOffBtnOnTooltip);
		}	
		
		SuggestionsPanelComponentOnOffEvt onOffEvt = new SuggestionsPanelComponentOnOffEvt(_parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), this, _isSuggestionsPanelComponentOn);
		try{
			_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, onOffEvt);
		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while posting SuggestionsPanelComponentOnOffEvt"); }
	}
	
	/** This private class thread will switch the icon on the refresh button in order to notify user
	 * to wich panel component does the button applies.
	 */
	private class SwitchRefreshIconThread extends Thread{
		
		public SwitchRefreshIconThread(){
			
			// getName() here still returns the default thread name given when the Thread was
			// constructed, so it becomes part of the new name.
			setName("SwitchRefreshIconThread-[" + getName() + "]");
			// The flag is raised here, before start(), so a second refreshAction call made while
			// this thread is still starting sees it set and does not create another thread.
			_runRefreshThread = true;
			start();			
		}
		
		public void run(){
			
			//removes the rollover icon from the refresh button
        	_refreshButton.setRolloverIcon(null);
        	
        	// The loop exits only after stopSwitchRefreshIconThread clears the flag, and it can
        	// take up to one 250 ms sleep to notice; one full cycle swaps the icon twice, about
        	// every 500 ms.
        	while(_runRefreshThread){
        		
        		try{
        			
        			// These icon changes are made from this worker thread, not the Swing event
        			// thread.
        			_refreshButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/RefreshSugg2.gif")));
        			sleep(250);
        			_refreshButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/RefreshSugg1.gif")));
        			sleep(250);
        			
        		}catch(Exception xcp){ System.out.println("GenericSuggestionsPanelComponent :: Exception while setting SwitchIconThread to sleep"); }
        	}
        	
        	//sets back the original  icons
        	_refreshButton.setRolloverIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/RefreshSugg1_RollOver.gif")));
			// After the loop the normal icon and rollover icon are restored, so the button looks
			// as it did before the animation began.
			_refreshButton.setIcon(new ImageIcon(GenericSuggestionsPanelComponent.class.getResource("images/RefreshSugg1.gif")));
		}
	}
	
	/***************************************************************************************************************
	 * Instance Variables
	 ***************************************************************************************************************/
	
	//Protected Constants
	protected Color _borderColor = new Color(225, 231, 237);
	/**
	 * Used for the title panel's line border, while _borderColor fills the title row and its
	 * buttons.
	 */
	protected Color _backgroundColor = Color.white;
	
	//All Suggestions currently in this panel component, keyed by their id
	protected Hashtable _suggestions = new Hashtable();
	
	//The ImageIcon objects used to tell unread Suggestions from read ones
	protected ImageIcon _unreadIcon;
	protected ImageIcon _readIcon;
	
	//Basic properties for the components of this panel component
	protected core.base.Module _ownerMod;
	protected SuggestionsPanel _parentSuggestionsPanel;
	protected String _title;
	protected String _type;
	protected String _onOffBtnOnTooltip;
	protected String _onOffBtnOffTooltip;
	protected int _order;
	
	//Buttons for this panel component
	protected JButton _minimizeButton;
	protected JButton _infoButton;
	protected JButton _refreshButton;
	protected JButton _onOffButton;
	
	//This is the label which holds the title of the Panel Component
	protected JLabel _titleLabel;
	//This is the scroll pane that displays the Suggestions added to the panel component
	protected JScrollPane _listScroll;
	//This panel contains the list
	protected JPanel _mainPanel;
	
	protected DefaultListModel _listModel;
	
	/**
	 * Components start expanded, matching initComponents, which always adds _mainPanel.
	 */
	protected boolean _isExpanded = true;
	//Indicates if new suggestions received should appear by default as unread items.
	protected boolean _displaysUnread = true;
	//Indicates if the suggestionsPanelComponent accepts Drag And drop actions
	protected boolean _dragAndDroppable = false;
	
	//Indicates if this Suggestions Panel component is active (if it should receive information)
	protected boolean _isSuggestionsPanelComponentOn = false;

	//Thread that will switch the Icon on the refresh button
	private boolean _runRefreshThread = false;
	private SwitchRefreshIconThread _refreshIconThread = null;
		
}
