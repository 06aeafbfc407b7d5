package nlk.event.listView;

import java.util.EventObject;

import nlk.listView.gui.ListViewPanel;

/**
 * Base of the events a ListViewPanel sends to its ListViewPanelListeners; the source is the
 * panel.
 */
public class ListViewPanelEvt extends EventObject
{
    public ListViewPanelEvt(ListViewPanel source)
    {
        // EventObject throws IllegalArgumentException on a null source, so a panel is always
        // required.
        super(source);
    }

    /**
     * The panel that sent the event.
     */
    public ListViewPanel getSource()
    {
        // The cast holds because the only constructor takes a ListViewPanel as the source.
        return (ListViewPanel)super.getSource();
    }
}
