package nlk.suggestions;

import core.util.SysUtils;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import nlk.base.ObjectId;
import nlk.cmap.CMapWnd;
import nlk.event.suggestions.SuggestionClickedEvt;
import nlk.event.suggestions.SuggestionDoubleClickedEvt;
import nlk.event.suggestions.SuggestionEvt;
import nlk.event.suggestions.SuggestionRightClickedEvt;

/**
 * This class encapsulates the suggestion in CMaps, Instances of this class are contained in a 
 * SuggestionsPanel, wrapped inside a SuggestionsPanelComponent.
 * It's basically a container.
 */

public class Suggestion {

	/**
	 * The description may be null, but the parent panel component, type and text must not be,
	 * because the setters and icon getters dereference the parent and the text setter rejects
	 * null.
	 */
	public Suggestion( GenericSuggestionsPanelComponent parentPanelComp, String suggestionType, String suggestionText, String suggestionDescription ) {
		
		if ( parentPanelComp == null ) {
			throw new NullPointerException( "parentPanelComp" );
		}
		
		if ( suggestionType == null ) {
			
			throw new NullPointerException( "suggestionType" );
			
		}
		
		if ( suggestionText == null ) {
			
			throw new NullPointerException( "suggestionText" );
			
		}
		
		// Each suggestion gets a fresh ObjectId, so two suggestions with equal text and type are
		// still told apart by id.
		this._suggestionId = new ObjectId();
		this._suggestionType = suggestionType;
		this._parentSuggestionsPanelComponent = parentPanelComp;		
		this._suggestionText = suggestionText;
		this._suggestionDescription = suggestionDescription;

	}
	
	
	
	/**
	 * Icons left null here fall back to the parent panel component's icons when the getters are
	 * read.
	 */
	public Suggestion( GenericSuggestionsPanelComponent parentPanelComp, String suggestionType, String suggestionText, String suggestionDescription, ImageIcon unreadIcon, ImageIcon readIcon ) {
		
		this( parentPanelComp, suggestionType, suggestionText, suggestionDescription );
		
		this._unreadIcon = unreadIcon;
		this._readIcon = readIcon;
				
	}
	
/**
 * This always returns null
 */	
	
	public Component getComponentToDisplay() {
		
		return null;
		
	}
	
/**
 * This changes the text for this suggestion
 */	
	
	public void setSuggestionText( String newSuggestionText ) {
		
		if ( newSuggestionText == null ) {
			
			throw new NullPointerException( "newSuggestionText" );
			
		}
		
		this._suggestionText = newSuggestionText;
		
		// The parent component is repainted after each visible change so the new text shows
		// without a separate refresh.
		this._parentSuggestionsPanelComponent.updateUI();
		
	}
	
	
	/**
	 * Unlike the text and icon setters, this does not repaint the parent component; the default
	 * relevance is 0.7.
	 */
	public void setSuggestionRelevance( double newRelevance ) {
		
		this._relevance = newRelevance;
		
	}
	
/**
 * This changes the description for this same suggestion
 */	
	
	public void setSuggestionDescription( String newSuggestionDescription ) {
		
		this._suggestionDescription = newSuggestionDescription;
		
		this._parentSuggestionsPanelComponent.updateUI();
		
	}
	
/**
 * This flags a suggestion as read, or unread
 */	
	
	public void setSuggestionUnreadState( boolean isUnread ) {
		
		// This only stores the flag and does not repaint; setSuggestionSelected is the path that
		// repaints on a read change.
		this._isUnread = isUnread;
		
	}
	
/**
 * This sets the icon displayed for the read state
 */	
	
	public void setSuggestionReadIcon( ImageIcon newReadIcon ) {
		
		this._readIcon = newReadIcon;
		
		this._parentSuggestionsPanelComponent.updateUI();
		
	}
	
/**
 * This sets the icon displayed for the unread state
 */	
	
	public void setSuggestionUnreadIcon( ImageIcon newUnreadIcon ) {
		
		this._unreadIcon = newUnreadIcon;
		
		this._parentSuggestionsPanelComponent.updateUI();
		
	}
	
/**
 * This object allows the suggestion to reference any other object inside the original implemenation
 * for this it's up to the user to link this properly
 */	
	
	public void setSuggestionObject( Object suggestionObject ) {
		
		this._suggestionObject = suggestionObject;
		
	}
	
/**
 * This turns on or off the ability to drag and drop this suggestion
 */
	
	public void setSuggestionDragAndDroppable( boolean dragAndDroppable ) {
		
		this._dragAndDroppable = dragAndDroppable;
		
	}
	
/**
 * This will return the CMapWnd that was linked to the suggestion panel where this suggestion
 * is residing
 */	
	
	public CMapWnd getRelatedCMapWnd() {
		
		// This reaches through the parent component to its panel, so it fails if the panel
		// component has no parent panel set.
		return this._parentSuggestionsPanelComponent.getParentSuggestionsPanel().getSuggestionsPanelCMapWnd();
		
	}

/**
 * This returns true if this suggestion is unread, otherwise false
 */	
	
	public boolean isSuggestionUnread() {
		
		return this._isUnread;
		
	}
	
/**
 * This returns true if this suggestion has been selected, otherwise false
 */	
	
	public boolean isSuggestionSelected() {
		
		return this._isSelected;
		
	}
	
/**
 * This returns true if this suggestion is drag and droppable
 */	
	
	public boolean isSuggestionDragAndDroppable() {
		
		return this._dragAndDroppable;
		
	}
	
/**
 * This returns the id of this suggestion
 */	
	
	public ObjectId getSuggestionId() {
		
		return this._suggestionId;
		
	}
	
/**
 * This returns the type of this suggestion
 */	
	
	public String getSuggestionType() {
		
		return this._suggestionType;
		
	}
	
/**
 * This returns the text of this suggestion
 */	
	
	public String getSuggestionText() {
		
		return this._suggestionText;
		
	}
	
/**
 * This returns the relevance of this suggestion
 */	
	
	public double getSuggestionRelevance() {
		
		return this._relevance;
		
	}

/**
 * This returns the description of this suggestion
 */	
	
	public String getSuggestionDescription() {
		
		return this._suggestionDescription;
		
	}

/**
 * This gets the object referenced by the suggestion
 */	
	
	public Object getSuggestionObject() {
		
		return this._suggestionObject;
		
	}
	
/**
 * This will return the suggestions panel component owning this suggestions
 */	
	
	public GenericSuggestionsPanelComponent getParentSuggestionsPanelComponent() {
		
		return this._parentSuggestionsPanelComponent;
		
	}
	
	
/**
 * This will select or deselect a suggestion, if it's selected,
 * the state will be set as read
 */	
	
	public void setSuggestionSelected( boolean selectionState ) {
		
		this._isSelected = selectionState;
		
		// Selecting marks the suggestion read only once, and the repaint happens only when the
		// state actually changed; deselecting never sets it back to unread.
		if ( ( selectionState ) && ( this._isUnread ) ) {
			
			this._isUnread = false;
			
			this._parentSuggestionsPanelComponent.updateUI();
			
		}		
		
	}
	
/**
 * This handles the clicks on the suggestion, by posting the matching event (click, double click, right click )
 * to the module owning the parent suggestions panel component
 */	
	
	public void handleClickOnSuggestion( MouseEvent e ) {
		
		SuggestionsPanel panel = this._parentSuggestionsPanelComponent.getParentSuggestionsPanel();
		
		SuggestionEvt evt = null;
		
		// The right click is tested first, so a right double click still posts a right click
		// event.
		if ( SysUtils.isRightClick( e ) ) {
			
			evt = new SuggestionRightClickedEvt( panel.getSuggestionsModRef(), panel.getSuggestionsPanelCMapWnd(), this );
			
		} else if ( e.getClickCount() < 2 ) {
			
			evt = new SuggestionClickedEvt( panel.getSuggestionsModRef(), panel.getSuggestionsPanelCMapWnd(), this );
			
		} else if ( e.getClickCount() == 2 ) {
			
			// A count above 2, such as a triple click, matches no branch and posts no event.
			evt = new SuggestionDoubleClickedEvt( panel.getSuggestionsModRef(), panel.getSuggestionsPanelCMapWnd(), this );
			
		}
		
		if ( evt != null ) {
			
			try {
				// The event goes only to the module owning the parent panel component, not to
				// every module, and a posting failure is only printed.
				panel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule( this._parentSuggestionsPanelComponent.getSuggestionsPanelComponentOwnerModule(), evt );
			} catch( Exception xcp ) {
				
				System.out.println( "Suggestion :: Exception while posting click events on the suggestion" );
				
			}
			
		}
		
	}
	
/**
 * This returns the icon for the unread state, using the one set on this suggestion and falling
 * back to the one of the parent suggestions panel component when none is set
 */
	
	protected ImageIcon getSuggestionUnreadIcon() {
		
		// A null icon here means use the panel component's default, so setting an icon back to
		// null restores the fallback.
		if ( this._unreadIcon == null ) {
			
			return this._parentSuggestionsPanelComponent.getSuggestionsPanelComponentUnreadIcon();
			
		}
		
		return this._unreadIcon;
		
	}

/**
 * This returns the icon for the read state, using the one set on this suggestion and falling
 * back to the one of the parent suggestions panel component when none is set
 */
	
	protected ImageIcon getSuggestionReadIcon() {
		
		if ( this._readIcon == null ) {
			
			return this._parentSuggestionsPanelComponent.getSuggestionsPanelComponentReadIcon();
			
		}
		
		return this._readIcon;
		
	}
	
	protected ObjectId _suggestionId;
	protected GenericSuggestionsPanelComponent _parentSuggestionsPanelComponent;	
	protected String _suggestionText, _suggestionDescription, _suggestionType;

	/**
	 * New suggestions start unread, unselected, with relevance 0.7, and can be dragged.
	 */
	protected double _relevance = 0.7;	
	protected boolean _isUnread = true, _isSelected = false;
	protected ImageIcon _unreadIcon = null, _readIcon = null;
	protected Object _suggestionObject = null;
	
	protected boolean _dragAndDroppable = true;
	
}
