package nlk.util;

/**
 * A window that shows concept maps through CMapComponents. Modules reach the map of such a window
 * (CMapWnd is one) through the component that currently has the focus.
 */
public interface CMapComponentWndInterface
{
	/**
	 * @return the CMapComponent the user is working in, or null when the window holds none yet
	 */
	public CMapComponent getCMapComponentInFocus();

	/**
	 * @return the layer manager that stacks the window's layers, the map component being its
	 * event layer, or null when the map component was set without one
	 */
	public LayerManagerComponent getLayerManagerComponent();
}
