package nlk.event.listView;

import java.util.Vector;

import nlk.listView.gui.ListViewPanel;

/**
 * The selection of the panel's outline tree changed. The list holds the model nodes of the
 * selected tree nodes, each once, in selection order.
 */
public class OutlineSelectionChangedEvt extends ListViewPanelEvt
{
    /**
     * This extends ListViewPanelEvt directly, not NodeListSelectionChangedEvt, so a listener
     * testing for that type does not receive outline changes.
     */
    public OutlineSelectionChangedEvt(ListViewPanel source)
    {
        super(source);
    }

    /**
     * The selected nodes, as set by the panel (the same Vector, not a copy); null if none was set.
     */
    public Vector getList()
    {
        // The panel keeps ownership of this Vector. Copy it before changing it or keeping it past
        // the event.
        return _list;
    }

    public void setList(Vector list)
    {
        // The reference is stored, not copied.
        _list = list;
    }

    protected Vector _list = null;
}
