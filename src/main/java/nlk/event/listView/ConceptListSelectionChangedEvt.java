package nlk.event.listView;

import nlk.listView.gui.ListViewPanel;

/**
 * The selection of the panel's concept list changed; the list holds the selected concepts.
 */
public class ConceptListSelectionChangedEvt extends NodeListSelectionChangedEvt
{
    public ConceptListSelectionChangedEvt(ListViewPanel source)
    {
        // This is a separate type so a listener can tell the concept list apart from the linking
        // phrase list.
        super(source);
    }
}
