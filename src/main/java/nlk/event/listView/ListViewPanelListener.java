package nlk.event.listView;

import java.util.EventListener;

/**
 * Listener of a ListViewPanel, registered with addListViewPanelListener. The panel calls it on
 * its own thread for every selection change and every concept or proposition typed in.
 */
public interface ListViewPanelListener extends EventListener
{
    /**
     * Called with each event of the panel.
     */
    public void eventDispatched(ListViewPanelEvt evt);
}
