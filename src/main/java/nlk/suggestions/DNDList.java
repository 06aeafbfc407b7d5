package nlk.suggestions;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import nlk.cmap.CMapWnd;
import nlk.event.suggestions.SuggestionDragStartedEvt;
import nlk.util.CMapListener;
import nlk.util.DragOverListener;

/**
 * List of suggestions that starts move drags of suggestions. During a drag over a concept map it
 * accepts only suggestion flavors.
 */
public class DNDList extends JList implements DragOverListener,
												DragSourceListener,
												DragGestureListener,
												AncestorListener {

	private DragSource _dragSource = null;
	private DefaultSuggestionsPanelComponent _parentSuggestionsPanelComponent = null; 

	public DNDList(DefaultSuggestionsPanelComponent parent) {
		super();
		_parentSuggestionsPanelComponent = parent;
		// The owning panel component later replaces this model with its shared list model.
		setModel(new DefaultListModel() );
		// Set up the drag source
		_dragSource = new DragSource();
		// Only move gestures are recognized. This list is the gesture listener and, once startDrag
		// runs, the drag source listener too.
		_dragSource.createDefaultDragGestureRecognizer(this,
			DnDConstants.ACTION_MOVE, // specifies valid actions
			this	// DragGestureListener
			);
		// DSPanelComp * ----* DSPanel * -- 1 * CMapSidePanelButton
		_parentSuggestionsPanelComponent.getParentSuggestionsPanel().getParentCMapSidePanelButton().addAncestorListener(this);
		// add this as a DragOverListener
		CMapListener.addDragOverListener(this);
	}

	public void ancestorAdded(AncestorEvent event){
	}
	/**
	 * Undoes both registrations made in the constructor. ancestorAdded does not register again, so
	 * a list removed and re-added stays unregistered.
	 */
	public void ancestorRemoved(AncestorEvent event){
		System.out.println("DNDList ancestor removed");
		//remove this as a DragOverListener;
		CMapListener.removeDragOverListener(this);
		// remove this as an AncestorListener
		_parentSuggestionsPanelComponent.getParentSuggestionsPanel().getParentCMapSidePanelButton().removeAncestorListener(this);
	}
	public void ancestorMoved(AncestorEvent event){
	}

	/**
	* DragGestureListener interface method.
	*
	* @param event DragGestureEvent object
	*/
	public void dragGestureRecognized(DragGestureEvent event){
		// -1 only when the list is empty; otherwise this is the nearest cell, so a press below the
		// last row picks the last suggestion.
		int index = locationToIndex(event.getDragOrigin());
		if( index < 0 ){
			return;
		}
		Suggestion draggedSuggestion = (Suggestion)getModel().getElementAt(index);	
		if( draggedSuggestion == null ){
			return;
		}
		// Both the panel component and the suggestion itself must allow dragging, or the gesture
		// is ignored.
		if( _parentSuggestionsPanelComponent._dragAndDroppable && draggedSuggestion.isSuggestionDragAndDroppable() ){
			_dragSource.startDrag(event, DragSource.DefaultMoveDrop, new TransferableSuggestion(draggedSuggestion), this);
			CMapWnd cmw = _parentSuggestionsPanelComponent.getParentSuggestionsPanel().getSuggestionsPanelCMapWnd();
			// Posted after the drag has started, and only to the module owning the suggestion's
			// panel component. A posting failure is logged and does not cancel the drag.
			SuggestionDragStartedEvt evt = new SuggestionDragStartedEvt(_parentSuggestionsPanelComponent._ownerMod, cmw, draggedSuggestion);
			try{
				core.base.Module ownerMod = draggedSuggestion.getParentSuggestionsPanelComponent().getSuggestionsPanelComponentOwnerModule();
				_parentSuggestionsPanelComponent._parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(ownerMod, evt);
			}
			catch(Exception xcp){
				System.out.println("DNDList :: Exception trying to post SuggestionDragStartedEvt");
			}
		}
	}

	/**
	* DragOverListener interface method.
	*
	* @param evt DropTargetDragEvent object
	* @return Integer indicating the permisable drag action of this component
	*/
	public int getDropAction(DropTargetDragEvent evt){
		// A move is offered if either suggestion flavor is present; every other drag gets
		// ACTION_NONE.
		List flavors = evt.getCurrentDataFlavorsAsList();
		if( (! flavors.contains(TransferableSuggestion._suggestionFlavor))  && 
			(! flavors.contains(TransferableSuggestion._transferableSuggestionFlavor)) ){
			return DnDConstants.ACTION_NONE;
		}
		return DnDConstants.ACTION_MOVE;
	}

	/**
	* DragSourceListener interface method.
	*
	* @param event DragSourceDropEvent object
	*/
	public void dragDropEnd(DragSourceDropEvent event){
	}

	/**
	* DragSourceListener interface method.
	*
	* @param event DragSourceDragEvent object
	*/
	public void dragEnter(DragSourceDragEvent event){
	}

	/**
	* DragSourceListener interface method.
	*
	* @param event DragSourceEvent object
	*/
	public void dragExit(DragSourceEvent event){
	}

	/**
	* DragSourceListener interface method.
	*
	* @param event DragSourceDragEvent object
	*/
	public void dragOver(DragSourceDragEvent event){
	}

	/**
	* DragSourceListener interface method.
	*
	* @param event DragSourceDragEvent object
	*/
	public void dropActionChanged(DragSourceDragEvent event){
	}
}
