package nlk.event.listView;

import java.util.Vector;

import nlk.listView.gui.ListViewPanel;

/**
 * The selection of the panel's proposition list changed. The list holds the selected
 * propositions, in selection order.
 */
public class PropositionListSelectionChangedEvt extends ListViewPanelEvt
{
    /**
     * This extends ListViewPanelEvt directly, not NodeListSelectionChangedEvt, so it has its own
     * list field and its own accessors.
     */
    public PropositionListSelectionChangedEvt(ListViewPanel source)
    {
        super(source);
    }

    /**
     * The selected propositions, as set by the panel (the same Vector, not a copy); null if none
     * was set.
     */
    public Vector getList()
    {
        return _list;
    }

    /**
     * The reference is stored, not copied.
     */
    public void setList(Vector list)
    {
        _list = list;
    }

    protected Vector _list = null;
}
