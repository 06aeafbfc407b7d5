package nlk.util;

import java.util.EventObject;

/**
 * LayerManagerEvents are dispatched to LayerManagerListeners when a LayerComponent
 * is added to a LayerManagerComponent.
 */
public class LayerManagerEvent extends EventObject
{
	public LayerManagerEvent (Object source, boolean addLayer, LayerComponent lc)
	{	super (source);
		_addLayer = addLayer;
		_lc = lc;
	}

	/**
	 * True when the event reports an added layer.
	 */
	public boolean _addLayer = false;
	public LayerComponent _lc;
}
