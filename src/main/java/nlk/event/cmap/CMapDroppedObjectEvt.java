package nlk.event.cmap;

import core.base.Module;

import java.awt.dnd.DropTargetDropEvent;

import nlk.base.GraphicalEntity;
import nlk.event.basic.DroppedObjectEvt;
import nlk.util.CMapComponent;

/**
 * An event to handle an object dropped on a map.
 */
public class CMapDroppedObjectEvt extends DroppedObjectEvt
{
	/**
	 * Leaves the parent state to its own no-argument constructor, and the target and component
	 * null.
	 */
	public CMapDroppedObjectEvt()
	{
	}

	/**
	 * Stores the target entity and component after the parent records the module and the drop
	 * event.
	 */
	public CMapDroppedObjectEvt( Module module, DropTargetDropEvent dtde, GraphicalEntity ge, CMapComponent cmc )
	{
		super( module, dtde );

		_ge = ge;
		_cmc = cmc;
	}

	/**
	 * Set to true after an object drop has been handled.
	 */
	public boolean _bWasHandledAlready = false;

	/**
	 * The GraphicalEntity that represents the target of the drop operation.
	 */
	public GraphicalEntity _ge;

	/**
	 * The CMapComponent that has the drop operation in action.
	 */
	public CMapComponent _cmc;
}
