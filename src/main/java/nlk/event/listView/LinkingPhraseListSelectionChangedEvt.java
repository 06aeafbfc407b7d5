package nlk.event.listView;

import nlk.listView.gui.ListViewPanel;

/**
 * The selection of the panel's linking phrase list changed; the list holds the selected linking
 * phrases.
 */
public class LinkingPhraseListSelectionChangedEvt extends NodeListSelectionChangedEvt
{
    public LinkingPhraseListSelectionChangedEvt(ListViewPanel source)
    {
        // This shares getList and setList with the concept list event through
        // NodeListSelectionChangedEvt.
        super(source);
    }
}
