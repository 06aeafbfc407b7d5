/*
 * Shows a panel's suggestions as rows of a drag-enabled list backed by a DefaultListModel. The
 * list sits in a GridBag panel inside a scroll pane whose vertical bar is always shown.
 * createSuggestionsScrollPane builds both the model and the list, so it must run before any add,
 * remove, set or deselect call. When a selection settles, each suggestion's own selected flag is
 * brought in line with the list, and every change is posted as a
 * SuggestionSelectionStateChangedEvt to the owning module. A mouse click on a row is passed to
 * that row's suggestion.
 */
package nlk.suggestions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.event.suggestions.SuggestionSelectionStateChangedEvt;

public class DefaultSuggestionsPanelComponent extends
			GenericSuggestionsPanelComponent {

	/**
	 * Null until createSuggestionsScrollPane runs; the remove, set, deselect and update methods
	 * dereference it.
	 */
	protected DNDList _suggestionsList;	

public DefaultSuggestionsPanelComponent(	core.base.Module ownerMod,
											String title,
											String type,
											SuggestionsPanel parent,
											ImageIcon unreadIcon,
											ImageIcon readIcon,
											int order){
	super(ownerMod, title, type, parent, unreadIcon, readIcon, order);	
}
/**
 * Puts each entry of _suggestions into the array slot matching its model index. Example: the model
 * holds B, A and _suggestions holds A, B, so the result is [B, A]. Every element of _suggestions
 * is expected to be in the model. A model row missing from _suggestions leaves its slot null.
 */
public Suggestion[] getSuggestionsAndTheirPosition(){
	Suggestion[] suggestionsInOrder = new Suggestion[_listModel.getSize()];
	for( Enumeration elems = _suggestions.elements(); elems.hasMoreElements(); ){
		Suggestion current = (Suggestion)elems.nextElement();
		suggestionsInOrder[ _listModel.indexOf(current) ] = current;
	}
	return suggestionsInOrder;
}
protected JScrollPane createSuggestionsScrollPane(){
	_listModel = new DefaultListModel();
	// The DNDList constructor installs its own empty model, which is replaced here by _listModel.
	// That constructor also walks up to the parent panel's side button, so the superclass must
	// already have set the parent panel.
	_suggestionsList = new DNDList(this);
	_suggestionsList.setModel(_listModel);
	_suggestionsList.setCellRenderer(new ExtListCellRenderer());
	_suggestionsList.setBackground(_backgroundColor);
	_suggestionsList.addListSelectionListener(
		new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e){
				// Only the settled event of a selection gesture is handled, so dragging across
				// rows syncs and posts once rather than for every row passed.
				if( ! e.getValueIsAdjusting() ){
					handleListValueChanged();
				}
			}
		}
	);
	_suggestionsList.addMouseListener(
		new MouseAdapter() {
			public void mouseClicked(MouseEvent e){
				// locationToIndex returns -1 only when there are no rows. A click below the last
				// row maps to the nearest row, so that suggestion still gets the click.
				if( _suggestionsList.locationToIndex(e.getPoint()) >= 0 ){
					((Suggestion)_listModel.getElementAt(_suggestionsList.locationToIndex(e.getPoint()))).handleClickOnSuggestion(e);
				}
			}
		}
	);

	// Wrap _suggestionsList in this panel so that it can grow as big as
	// needed to show all the suggestions.
	JPanel tmpPanel = new JPanel( new GridBagLayout() );
	tmpPanel.setBackground(_backgroundColor);
	tmpPanel.add(
		_suggestionsList,
		new GridBagConstraints(0, 0,
			1, 1,
			1.0, 1.0,
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(10, 17, 10, 5), 
			1, 
			1) );

	// tmpPanel now contains _suggestionsList; tmpPanel is added to a JScrollPane
	// to basicaly place a scrollBar there in case _suggestionsList grows bigger
	// than tmpPanel
	JScrollPane scroll = new JScrollPane(tmpPanel,
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	scroll.setBorder(null);
	scroll.getVerticalScrollBar().setBackground(_backgroundColor);
	scroll.getVerticalScrollBar().setSize(16, scroll.getVerticalScrollBar().getSize().height);

	return scroll;
}
protected void addSuggestionToComponent(Suggestion suggestion){
	_listModel.addElement(suggestion);

}
protected void addSuggestionToComponent(Suggestion suggestion, int position){
	// position must lie between 0 and the model size inclusive, or insertElementAt throws.
	_listModel.insertElementAt(suggestion, position);
}
protected void addVectorOfSuggestionsToComponent(Vector suggestions){
	for( Enumeration elems = suggestions.elements(); elems.hasMoreElements(); ){
		addSuggestionToComponent((Suggestion)elems.nextElement());
	}
}

protected void removeSuggestionFromComponent(Suggestion suggestion){
	if( suggestion.isSuggestionSelected() ){
		// Clearing the selection fires valueChanged while the suggestion is still in the model.
		// The handler therefore resets its flag and posts the deselection before removal. All
		// other rows are deselected too.
		_suggestionsList.setSelectedIndex(-1);
	}
	_listModel.removeElement(suggestion);
}

protected void removeVectorOfSuggestionsFromComponent(Vector suggestions){
	for( Enumeration elems = suggestions.elements(); elems.hasMoreElements(); ){
		removeSuggestionFromComponent((Suggestion)elems.nextElement());
	}
}

protected void setVectorOfSuggestionsToComponent(Vector vectorOfSuggestions){
	// A fresh model swaps all rows in one step. setModel also clears the list selection, so the
	// handler then runs against the new model.
	_listModel = new DefaultListModel();
	for( Enumeration en = vectorOfSuggestions.elements(); en.hasMoreElements(); ){
		_listModel.addElement(en.nextElement());
	}
	_suggestionsList.setModel(_listModel);
}

protected void deselectAllSuggestions(){
	_suggestionsList.setSelectedIndex(-1);
}
protected void updateSuggestionsScrollPaneView(){
	_suggestionsList.updateUI();
}
	private void handleListValueChanged(){
		// Only suggestions whose flag differs from the list are changed, so one event is posted
		// per flipped row. Example: with row 0 selected, clicking row 2 flips both, which posts a
		// deselect for row 0 and a select for row 2. indexOf finds the first match, so a
		// suggestion listed twice follows its first row.
		for( Enumeration elems = _listModel.elements(); elems.hasMoreElements(); ){
			Suggestion s = (Suggestion)elems.nextElement();
			boolean selectionState = _suggestionsList.isSelectedIndex(_listModel.indexOf(s));
			if( selectionState != s.isSuggestionSelected() ){
				s.setSuggestionSelected(selectionState);
				SuggestionSelectionStateChangedEvt e = new SuggestionSelectionStateChangedEvt( _parentSuggestionsPanel.getSuggestionsModRef(), _parentSuggestionsPanel.getSuggestionsPanelCMapWnd(), s, selectionState);
				try{
					// A posting failure is only printed; the flag already set stays, and the loop
					// goes on with the next row.
					_parentSuggestionsPanel.getSuggestionsModRef().getCoreRef().postModuleEvtToModule(_ownerMod, e);
				}
				catch(Exception xcp){
					System.out.println("DefaultSuggestionsPanelComponent :: Exception while posting SuggestionSelectionStateChangedEvt");
				}
			}
		}
	}
}
