package nlk.suggestions;

import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanelButton;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentCreatedEvt;
import nlk.event.suggestionsPanelComponent.SuggestionsPanelComponentDestroyedEvt;
import nlk.exception.DuplicateElementXcp;

//=============================================================================
/**
 * | This class represents the side panel window that appears within the
 * | CmapWnd.
 * <p>
 * The SuggestionsPanel holds GenericSuggestionsPanelComponents, keyed by
 * their type, and lays them out vertically ordered by their panel order.
 */
//=============================================================================

public class SuggestionsPanel extends JPanel
{
	//-------------------------------------------------------------------------
	//  CONSTANTS
	//-------------------------------------------------------------------------

	/**
	 * Constant value that represents the type of this SuggestionsPanel for
	 * the purpose of quick identification.
         */
        public static final String _SUGGESTIONS_TYPE = "SuggestionsType";

	//-------------------------------------------------------------------------
	//  PUBLIC INSTANCE METHODS
	//-------------------------------------------------------------------------


        /**
         * Modifies: this<br>
         * Effects:  Creates a new SuggestionsPanel whose parent cmapWnd is the
	 *           param cmapWnd and whose SuggestionsMod is the
	 *           param suggestionsMod.
         */
        public SuggestionsPanel(SuggestionsMod suggestionsMod, CMapWnd cmapWnd)
        {
		//throw new null pointer exception if suggestions module is null
		if(suggestionsMod == null)
		{
			throw new NullPointerException("suggestionsMod");
		}
		//throw new null pointer exception if parent CmapWnd is null
		if(cmapWnd == null)
		{
			throw new NullPointerException("cmapWnd");
		}
        	_suggestionsMod = suggestionsMod;
		_cmapWnd = cmapWnd;
		initComponents();
        }


	/**
         * Modifies: this<br>
	 * Effects:  Adds a DefaultSuggestionsPanelComponent with the given
	 *           owner module, title, type and order and no read/unread
	 *           icons.
	 * <p>
	 * The methods throws DuplicateElementXcp if a SuggestionsPanelComponent
	 * has already been added that has the same SuggestionsPanelComponentType
	 * passed in through the "type" parameter.
         */
	public void addSuggestionsPanelComponent(core.base.Module ownerMod,
	                                                 String panelTitle,
					                 String type,
							 int panelOrder)
	                                         throws DuplicateElementXcp
	{
		try
		{
			// The full overload runs with both icons null. A DuplicateElementXcp from it reaches
			// the caller unchanged, and nothing is added.
			addSuggestionsPanelComponent(ownerMod,
			                             panelTitle,
			                             type,
			                             null,
			                             null,
			                             panelOrder);
		}
		catch(DuplicateElementXcp dupXcp)
		{
			throw dupXcp;
		}
	}

	/**
         * Modifies: this<br>
	 * Effects:  Creates a DefaultSuggestionsPanelComponent with the given
	 *           owner module, title, type, icons and order, adds it to
	 *           this SuggestionsPanel and posts a
	 *           SuggestionsPanelComponentCreatedEvt to the owner module.
	 * <p>
	 * The methods throws DuplicateElementXcp if a SuggestionsPanelComponent
	 * has already been added that has the same SuggestionsPanelComponentType
	 * passed in through the "type" parameter.
         */
	public void addSuggestionsPanelComponent(core.base.Module ownerMod,
	                                                 String panelTitle,
					                 String suggComponentType,
							 ImageIcon unreadStateIcon,
							 ImageIcon readStateIcon,
							 int panelOrder)
	                                         throws DuplicateElementXcp
	{
		// Hashtable.get throws NullPointerException for a null key, so a null type fails here
		// before anything is added.
		if(_suggestionsPanelComponents.get(suggComponentType) == null)
		{
			GenericSuggestionsPanelComponent newComponent = null;
			//create the new SuggestionsPanelComponent, initializing
			//its title in the UI plus its parent SuggestionsPanel
			newComponent = 
				new DefaultSuggestionsPanelComponent(ownerMod,
				                                     panelTitle,
				                                     suggComponentType,
								     this,
								     unreadStateIcon,
								     readStateIcon,
								     panelOrder);
			// The grid constraints given at insertion are only a starting point;
			// distributeAllComponentsPanelSpace overwrites fill, anchor and weighty below.
			insertPanelIntoProperOrder(newComponent);
			//put the new SuggestionsPanelComponent into the
			//list of all SuggestionsPanelComponents, using its
			//given type as the table key
			_suggestionsPanelComponents.put(suggComponentType,
			                                newComponent);
			try
			{
				SuggestionsPanelComponentCreatedEvt currentEvt = 
					new SuggestionsPanelComponentCreatedEvt(_suggestionsMod,
					                                        newComponent,
										_cmapWnd);
				// Any exception while creating or posting the event is only printed to the
				// console. The component stays added and laid out either way.
				_suggestionsMod.getCoreRef().
					postModuleEvtToModule(ownerMod,
					                      currentEvt);
			}
			catch(Exception xcp)
			{
				System.out.println("SuggestionsPanel :: Exception while trying to post SuggestionsPanelComponentCreatedEvt");
			}
			
			// This must run after the table put, because distributeComponentPanelSpace finds
			// components by type through the table. It also re-evaluates which component is last
			// and anchored to the bottom.
			distributeAllComponentsPanelSpace();
		}
		else
		{
			throw new DuplicateElementXcp("A " +
			                              "GenericSuggestionsPanelComponent " +
						      "with that type has already " +
						      "been added: " + 
						      suggComponentType);
		}
	}
	/**
         * Modifies: this
	 * Effects:  Adds the given SuggestionsPanelComponent to this
	 *           SuggestionsPanel under the given type and posts a
	 *           SuggestionsPanelComponentCreatedEvt to the component's
	 *           owner module.  If a SuggestionsPanelComponent with that
	 *           type has already been added, this method throws a
	 *           DuplicateElementXcp.
         */
	public void addSuggestionsPanelComponent(String suggComponentType,
	                                         GenericSuggestionsPanelComponent componentToAdd)
						 throws DuplicateElementXcp
	{
		// A null type throws NullPointerException from Hashtable.get. The key given here only
		// names the table entry; the layout updates look components up by
		// getSuggestionsPanelComponentType(), so a component stored under a different key never
		// gets its constraints adjusted.
		if(_suggestionsPanelComponents.get(suggComponentType) == null)
		{
			//insert the SuggestionsPanelComponent into the panel
			insertPanelIntoProperOrder(componentToAdd);
			//put the new SuggestionsPanelComponent into the
			//list of all SuggestionsPanelComponents, using its
			//given type as the table key
			_suggestionsPanelComponents.put(suggComponentType,
			                                componentToAdd);
			try
			{
				SuggestionsPanelComponentCreatedEvt currentEvt = 
					new SuggestionsPanelComponentCreatedEvt(_suggestionsMod,
					                                        componentToAdd,
										_cmapWnd);
				// The event goes to the owner module reported by the component itself, since this
				// overload takes no module parameter.
				_suggestionsMod.getCoreRef().
					postModuleEvtToModule(componentToAdd.
					                        getSuggestionsPanelComponentOwnerModule(),
					                      currentEvt);
			}
			catch(Exception xcp)
			{
				System.out.println("SuggestionsPanel :: Exception while trying to post SuggestionsPanelComponentCreatedEvt");
			}
			
			distributeAllComponentsPanelSpace();
		}
		else
		{
			throw new DuplicateElementXcp("A " +
			                              "GenericSuggestionsPanelComponent " +
						      "with that type has already " +
						      "been added: " + 
						      suggComponentType);
		}
	}

	/**
         * Modifies: this
         * Effects: If a SuggestionsPanelComponent with a
	 *          SuggestionsPanelComponentType that matches the String param
	 *          "type" has been added to this SuggestionsPanel, then it is
	 *          removed.
         */
	public void removeSuggestionsPanelComponent(String type)
	{
		GenericSuggestionsPanelComponent panelToRemove = null;
		panelToRemove = 
			(GenericSuggestionsPanelComponent) 
			_suggestionsPanelComponents.get(type);
		// An unknown type is ignored: no event is posted and the layout is left unchanged.
		if(panelToRemove != null)
		{
			//remove the SuggestionsPanelComponent from the table of
			//contained SuggestionsPanelComponents
			_suggestionsPanelComponents.remove(type);
			//remove the SuggestionsPanelComponent from the JPanel
			//tree
			_componentPanel.remove(panelToRemove);
			//update the JPanel display so that the removal of the 
			//SuggestionsPanelComponent is visible
			_componentPanel.updateUI();
			try
			{
				SuggestionsPanelComponentDestroyedEvt currentEvt = 
					new SuggestionsPanelComponentDestroyedEvt(_suggestionsMod,
						                                  panelToRemove,
										  _cmapWnd);
				// The destroyed event is posted after the component is already out of the table
				// and the panel. A failure here is only printed to the console.
				_suggestionsMod.getCoreRef().
					postModuleEvtToModule(panelToRemove.
					                        getSuggestionsPanelComponentOwnerModule(),
					                      currentEvt);
			}
			catch(Exception xcp)
			{
				System.out.println("SuggestionsPanel :: Exception while trying to post SuggestionsPanelComponentDestroyedEvt");
			}
			//redistribute the space among the remaining
			//SuggestionsPanelComponents
			distributeAllComponentsPanelSpace();
		}
	}

	/**
	 * Modifies: Nothing.
	 * Effects:  Returns the CMapWnd that contains this 
	 *           SuggestionsPanel.
	 */
	public CMapWnd getSuggestionsPanelCMapWnd()
	{
		return _cmapWnd;
	}

	/**
	 * Modifies: Nothing.
	 * Effects:  Returns the CMapSidePanelButton that represents the
	 *           SuggestionsPanel.
	 */
	public CMapSidePanelButton getParentCMapSidePanelButton()
	{
		return _parentSidePanelButton;
	}


        /**
         * Modifies: Nothing.
         * Effects: Overridden method, returns the preferred size of the
         *          SuggestionsPanel.
         */
        public Dimension getPreferredSize()
        {
                // Only the width of 300 is a real preference. A height of 0 leaves the vertical
                // size to the enclosing layout.
                return new Dimension(300, 0);
        }

	/**
	 * Modifies: Nothing<br>
	 * Effects:  Returns the SuggestionsPanelComponent whose 
	 *           SuggestionsPanelComponentType String is equal to the
	 *           paramter String "type".  If a SuggestionsPanelComponent 
	 *           that matches the type has not been added yet, then this
	 *           method returns null.
	 */
	public GenericSuggestionsPanelComponent getSuggestionsPanelComponent(String type)
	{
		return (GenericSuggestionsPanelComponent) _suggestionsPanelComponents.get(type);
	}

	/**
	 * Modifies: Nothing<br>
	 * Effects:  Grabs the SuggestionsModule ref that is the parent of this
	 *           SuggestionsPanel.
	 */
	public SuggestionsMod getSuggestionsModRef()
	{
		return _suggestionsMod;
	}

	/**
	 * Modifies: the parent CMapSidePanelButton's icon.<br>
	 * Effects:  Sets the icon that represents this SuggestionsPanel to the
	 *           an image that represents that this SuggestionsPanel has
	 *           unread SuggestionsPanelComponents contained in it.  The param
	 *           String represents the SuggestionsPanelComponent that has
	 *           contributed to the unread status.
	 */
	public void setSuggestionsPanelIconAsUnread(String suggestionPanelComponentType)
	{
		//switch the SuggestionsPanel's parent side bar button to the
		//unread icons if no component was requesting unread yet
		if(_componentsRequestingUnread.isEmpty())
		{
			// The icons switch only on the move from no requests to the first one; later requests
			// from other types just join the list. This needs _parentSidePanelButton set first,
			// otherwise getParentCMapSidePanelButton returns null and this throws
			// NullPointerException.
			getParentCMapSidePanelButton().
				setSideButtonNormalIcon(new ImageIcon(SuggestionsPanel.class.
					getResource("images/suggestions_new.gif")));
			getParentCMapSidePanelButton().
				setSideButtonPressedIcon(new ImageIcon(SuggestionsPanel.class.
					getResource("images/suggestions_open_new.gif")));
			getParentCMapSidePanelButton().
				setSideButtonRolloverIcon(new ImageIcon(SuggestionsPanel.class.
					getResource("images/suggestions_rollover_new.gif")));
		}
		// Each type is listed at most once, so a single read call per type clears it, however many
		// unread calls it made.
		if(!_componentsRequestingUnread.contains(suggestionPanelComponentType))
		{
			//add the SuggestionsPanelComponent that requested the unread
			//status to the list so that we know which
			//SuggestionsPanelComponents must be marked as read 
			//before this SuggestionsPanel can be marked as read
			_componentsRequestingUnread.addElement(suggestionPanelComponentType);
		}
	}

	/**
	 * Modifies: the parent CMapSidePanelButton's icon.<br>
	 * Effects:  Sets the icon that represents this SuggestionsPanel to the
	 *           an image that represents that this SuggestionsPanel has no
	 *           unread SuggestionsPanelComponents contained in it.  The param
	 *           String represents the SuggestionsPanelComponent that has now
	 *           been read.  Once all SuggestionsPanelComponents that have
	 *           requested the unread status have been read, the actual
	 *           changing of the parent SidePanelButton's icon will occur.
	 */
	public void setSuggestionsPanelIconAsRead(String suggestionPanelComponentType)
	{
		//mark the SuggestionsPanelComponent as having been read
		_componentsRequestingUnread.remove(suggestionPanelComponentType);
		// Vector.remove of an unlisted type changes nothing. If the list is then empty, the normal
		// icons are set again even when they already show.
		if(_componentsRequestingUnread.isEmpty())
		{
			//set the SuggestionsPanel's parent side bar button to
			//be the normal appearing button if there is no 
			//SuggestionsPanelComponent left that needs to be read
			getParentCMapSidePanelButton().
				setSideButtonNormalIcon(new ImageIcon(SuggestionsPanel.class.
					getResource("images/suggestions_normal.gif")));
			getParentCMapSidePanelButton().
				setSideButtonPressedIcon(new ImageIcon(SuggestionsPanel.class.
					getResource("images/suggestions_open.gif")));
			getParentCMapSidePanelButton().
				setSideButtonRolloverIcon(new ImageIcon(SuggestionsPanel.class.
					getResource("images/suggestions_rollover.gif")));
		}
	}

	/**
	 * Modifies: this<br>
	 * Effects:  Sets the CMapWnd that contains this SuggestionsPanel.
	 */
	public void setParentCMapWnd(CMapWnd w)
	{
		// Unlike the constructor, this accepts null. Events created afterwards carry whatever
		// window is set here.
		_cmapWnd = w;
	}

	/**
	 * Modifies: Nothing<br>
	 * Effects:  Returns the table of all the SuggestionsPanelComponent this
	 *           SuggestionsPanel currently holds, keyed by their type.
	 */
	protected Hashtable getSuggestionsPanelComponents()
	{
		// The live table is returned, so changes made through it skip the layout update and the
		// created and destroyed events.
		return _suggestionsPanelComponents;
	}

	/**
	 * Modifies: _parentSidePanelButton<br>
	 * Effects:  Sets the parent CMapSidePanelButton for this SuggestionsPanel.
	 *           This method should be called as soon as the parent 
	 *           CMapSidePanelButton has been instantiated, since any methods
	 *           within this SuggestionsPanel may need its parent to be set.
	 */
	protected void setParentSidePanelButton(CMapSidePanelButton parentSidePanelButton)
	{
		if(parentSidePanelButton == null)
		{
			// A null button is rejected here because the unread and read icon methods call the
			// button without a check.
			throw new NullPointerException("parentSidePanelButton");
		}
		_parentSidePanelButton = parentSidePanelButton;
	}

	//-------------------------------------------------------------------------
	//  PROTECTED INSTANCE METHODS
	//-------------------------------------------------------------------------

	/**
	 * Modifies: this<br>
	 * Effects:  This method distributes the height of the component panel
	 *           among the SuggestionsPanelComponents by calling method
	 *           distributeComponentPanelSpace() for each of them with the
	 *           negation of its expanded state.
	 */
	protected void distributeAllComponentsPanelSpace()
	{
		// This must run after every add and remove, because the bottom anchor depends on which
		// component is currently last in _componentPanel.
		Component[] comps = _componentPanel.getComponents();
		for(int i=0;i<comps.length;i++)
		{
			// The argument is the negation of the expanded state. An expanded component takes the
			// fill-both branch with weighty 100, and a collapsed one takes the horizontal branch
			// with weighty 0.
			GenericSuggestionsPanelComponent current = 
				(GenericSuggestionsPanelComponent) comps[i];
			//distribute the panel space for the current
			//SuggestionsPanelComponent
			distributeComponentPanelSpace(current.getSuggestionsPanelComponentType(),
			                              !current.isSuggestionsPanelComponentExpanded());
		}
	}

	/**
	 * Modifies: this<br>
	 * Effects:  Adjusts the layout constraints of the SuggestionsPanelComponent
	 *           of the given type.  If isExpanded is true, the component is
	 *           only stretched horizontally and gets no extra height;
	 *           otherwise it fills the available space of the component
	 *           panel.
	 */                                      
	protected void distributeComponentPanelSpace(String type, 
	                                             boolean isExpanded)
	{
		// GridBagLayout.getConstraints returns a copy, so the changes below take effect only
		// through the setConstraints call after them.
		GenericSuggestionsPanelComponent comp = 
			(GenericSuggestionsPanelComponent) 
			_suggestionsPanelComponents.get(type);
		if(comp != null)
		{
			//grab the current constraints for the 
			//SuggestionsPanelComponent in question
			GridBagConstraints compgbc = 
				((GridBagLayout)_componentPanel.getLayout()).
					getConstraints(comp);
			if(isExpanded)
			{
				//stretch horizontally only, anchored to the
				//top, without taking extra vertical space
				compgbc.fill = GridBagConstraints.HORIZONTAL;
				compgbc.anchor = GridBagConstraints.NORTH;
				// With weighty 0 this component gets none of the extra vertical height.
				// GridBagLayout shares that height by weighty, so two components at 100 each split
				// it evenly.
				compgbc.weighty = 0;
				//the last SuggestionsPanelComponent in the view
				//anchors to the bottom instead
				if(_componentPanel.getComponent(_componentPanel.getComponentCount() -1).equals(comp))
				{
					// Only the current last child is anchored to the bottom. Other components in
					// this branch stay anchored to the top.
					compgbc.anchor = GridBagConstraints.SOUTH;
				}
			}
			else
			{
				//fill the available space of the panel
				compgbc.fill = GridBagConstraints.BOTH;
				compgbc.anchor = GridBagConstraints.CENTER;
				compgbc.weighty = 100;
			}
			//set the new constraints to the 
			//SuggestionsPanelComponent
			((GridBagLayout)_componentPanel.getLayout()).
				setConstraints(comp, compgbc);
			//update the JPanel display so that the change
			//of the SuggestionsPanelComponent is visible
			_componentPanel.updateUI();			
		}
	}

	//-------------------------------------------------------------------------
	//  PRIVATE INSTANCE METHODS
	//-------------------------------------------------------------------------

    private void insertPanelIntoProperOrder(GenericSuggestionsPanelComponent newComponent)
    {
        // Components stay in ascending panel order. A new component goes before the first one
        // whose order is strictly greater, so equal orders keep their insertion order. Example:
        // with orders 1, 3 and 5, a new 4 gets position 2, and a new 3 also gets position 2, after
        // the existing 3.
        int newComponentPosition = -1;
        Component[] compsInOrder = _componentPanel.getComponents();
        //first we must find the spot within the grid bag layout that we must add the
        //new panel component into, so that they are all sorted in increasing numerical
        //order
        for(int i=0;i<compsInOrder.length;i++)
        {
            // The cast assumes _componentPanel holds only GenericSuggestionsPanelComponents; any
            // other child raises ClassCastException here and in distributeAllComponentsPanelSpace.
            if(((GenericSuggestionsPanelComponent) compsInOrder[i]).
                getSuggestionsPanelComponentOrder() > newComponent.
                        getSuggestionsPanelComponentOrder())
            {
                newComponentPosition = i;
                break;
            }
        }
        //if the position hasn't changed from a -1, then we have been
        //unable to find a SuggestionPanelComponent that has a larger panel
        //order constant, so we just stick it at the end
        newComponentPosition = (newComponentPosition == -1? compsInOrder.length : newComponentPosition);
        //create a vector which will hold all the SuggestionPanelComponents
        //that we have to remove from the panel in order to fix the order
        //we will need to remove and then re-add them, so we need to hold
        //the ones we remove
        Vector removedComponents = new Vector();
        //now create a variable which will hold the component to remove
        //and the disturbing position int
        int indicator = newComponentPosition;
        // Every component from the insertion position to the end comes off the panel, so the new
        // component takes that grid row with gridy equal to its child index. The removed ones are
        // re-added behind it.
        boolean stayInWhile = true;
        GenericSuggestionsPanelComponent panelToBeRemoved = null;
        try
        {
            // Container.getComponent throws ArrayIndexOutOfBoundsException for an index past the
            // last child. That means nothing follows the insertion point, and the removal loop is
            // skipped.
            panelToBeRemoved = (GenericSuggestionsPanelComponent) _componentPanel.getComponent(indicator);
        }
        catch(ArrayIndexOutOfBoundsException arrayXcp)
        {
            stayInWhile = false;
        }
        //now, keep removing SuggestionPanelComponents from the panel, placing them
        //in the removed components vector for later re-addition, while the indication
        //position is still occupied by a SuggestionPanelComponent
        for(;stayInWhile;)
        {
            removedComponents.add(panelToBeRemoved);
            // Removing a child shifts the later ones down by one, so indicator stays fixed and
            // always names the next component to take off.
            _componentPanel.remove(panelToBeRemoved);
            try
            {
                panelToBeRemoved = (GenericSuggestionsPanelComponent) _componentPanel.getComponent(indicator);
            }
            catch(ArrayIndexOutOfBoundsException arrayXcp)
            {
                stayInWhile = false;
            }
        }
        //add the new panel in it's place
        _componentPanel.add(newComponent,
                new GridBagConstraints(0, newComponentPosition, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        //refresh the panel's display
        _componentPanel.updateUI();
        //and re-add all the removed components.  Once
        //added in the proper order, the remaining
        //SuggestionPanelComponents can be added in the
        //correct order
        for(;!removedComponents.isEmpty();)
        {
            // Each removed component goes back through the same search. Its order is greater than
            // that of every component now present, so it lands at the end and removes nothing,
            // which keeps the recursion one level deep. Example: after 4 is placed at row 2, the
            // removed 5 finds no greater order and goes to row 3.
            insertPanelIntoProperOrder((GenericSuggestionsPanelComponent) removedComponents.firstElement());
            removedComponents.remove(0);
        }
    }
	private void initComponents()
	{
		setLayout(new BorderLayout(10,10));
		setBackground(_backgroundColor);
		// Together with getPreferredSize, the panel asks for 300 pixels of width and accepts down
		// to 250.
		setMinimumSize(new Dimension(250, 0));

		// This must exist before any add or remove call. The constructor runs initComponents last,
		// after both null checks have passed.
		_componentPanel = new JPanel(new GridBagLayout());
		_componentPanel.setBackground(Color.white);

		add(_componentPanel, BorderLayout.CENTER);
	}

	//-------------------------------------------------------------------------
	//  PRIVATE INSTANCE FIELDS
	//-------------------------------------------------------------------------
	/**
	 * The table of all the SuggestionsPanelComponents that the 
	 * SuggestionsPanel currently holds.  SuggestionsPanelComponents
	 * are keyed by their SuggestionsPanelComponentType String, which
	 * MUST be unique to other SuggestionsPanelComponents so that this
	 * table works.
	 */
	private Hashtable _suggestionsPanelComponents = new Hashtable();
	/**
	 * The types of the SuggestionsPanelComponents that have requested
	 * that this SuggestionsPanel be displayed as unread.  Only once this
	 * list is empty again is the SuggestionsPanel displayed as read.
	 */
	private Vector _componentsRequestingUnread = new Vector();
	/**
	 * The main Suggestions module ref that owns this SuggestionsPanel.
	 */
	private SuggestionsMod _suggestionsMod;
	/**
	 * The main CMapWnd that owns this SuggestionsPanel.
	 */
	private CMapWnd _cmapWnd;
	/**
	 * The side panel button of the CMapWnd which represents this side
	 * panel.
	 */
	private CMapSidePanelButton _parentSidePanelButton;
	/**
	 * | An I18N instance
	 */
	private I18N _i18n;
	/**
	 * The color for the SuggestionsPanel background, which is a very light blue.
	 */
	private Color _backgroundColor = new Color(225, 231, 237);

	//===================================================================
	// DATAMEMBERS - GUI components
	//===================================================================
	/**
	 * The JPanel that contains all the SuggestionsPanelComponents.
	 */
	private JPanel _componentPanel;
}
