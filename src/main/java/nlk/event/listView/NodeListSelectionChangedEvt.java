package nlk.event.listView;

import java.util.Vector;

import nlk.listView.gui.ListViewPanel;

/**
 * The selection of one of the panel's node lists changed. The list holds the selected nodes
 * (model nodes, not graphical ones), in selection order.
 */
public class NodeListSelectionChangedEvt extends ListViewPanelEvt
{
    public NodeListSelectionChangedEvt(ListViewPanel source)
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

    /**
     * This is protected so the concept and linking phrase subclasses share the same list.
     */
    protected Vector _list = null;
}
