package nlk.event.listView;

import nlk.listView.gui.ListViewPanel;

/**
 * A concept was typed into the panel. The panel sets the text after construction.
 */
public class ConceptCreatedEvt extends ListViewPanelEvt
{
    public ConceptCreatedEvt(ListViewPanel source)
    {
        // _conceptText stays null until the panel assigns it after construction.
        super(source);
    }

    /** The text of the new concept. */
    public String _conceptText = null;
}
