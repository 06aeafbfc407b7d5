package nlk.util.storableEvents;

import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.drawing.DrawingUpdateEvent;
import nlk.util.CMapComponent;

/**
 * Turns the events that report a change of a map into storable Actions (to record them: map
 * history, collaboration), and Actions back into the request events that make the same change
 * on a map component (to replay them). A handler returns null for what it does not record or
 * replay. Action.setUndoActions uses the first half to turn undo events into actions.
 */
public interface StorableEventHandler
{
	//------------------------------------------------------------------ event -> action

	EntityAddedAction handleCMapEntityAddedEvt(CMapEntityAddedEvt e);

	EntityDeletedAction handleCMapEntityDeletedEvt(CMapEntityDeletedEvt e);

	EntityModifiedAction handleCMapEntityModifiedEvt(CMapEntityModifiedEvt e);

	/**
	 * Takes the same event class as handleCMapEntityModifiedEvt but is a separate entry point for
	 * style changes. Both give an EntityModifiedAction, which handleEntityModifiedAction replays.
	 */
	EntityModifiedAction handleCMapEntityStylesModifiedEvt(CMapEntityModifiedEvt e);

	EntityReplacedAction handleCMapEntityReplacedEvt(CMapEntityReplacedEvt e);

	EntitySelectedAction handleCMapEntitySelectedEvt(CMapEntitySelectedEvt e);

	EntityDeselectedAction handleCMapEntityDeselectedEvt(CMapEntityDeselectedEvt e);

	ControlPointAction handleCMapEntityCtrlPtModifiedEvt(CMapEntityCtrlPtModifiedEvt e);

	/**
	 * Changes to a big node's children and to its expanded state both become a BigNodeAction, and
	 * handleBigNodeAction replays both.
	 */
	BigNodeAction handleCMapBigNodeChildrenModifiedEvt(CMapBigNodeChildrenModifiedEvt e);

	BigNodeAction handleCMapBigNodeExpandedStateChangedEvt(CMapBigNodeExpandedStateChangedEvt e);

	EntityLayoutAction handleCMapModifiedLayoutEvt(CMapModifiedLayoutEvt e);

	ConnectionDirectionModifiedAction handleCMapConnectionDirectionModifiedEvt(CMapConnectionDirectionModifiedEvt e);

	/**
	 * The resulting action is replayed by handleEntityDrawingAction, which applies it directly
	 * instead of returning an event.
	 */
	EntityDrawingAction handleDrawingEvt(DrawingUpdateEvent e);

	//------------------------------------------------------------------ action -> event

	CMapEvt handleEntityAddedAction(EntityAddedAction action, CMapComponent cmc);

	/**
	 * Each method in this half returns the request event that makes the change on cmc, or null
	 * when the action is not replayed.
	 */
	CMapEvt handleEntityDeletedAction(EntityDeletedAction action, CMapComponent cmc);

	CMapEvt handleEntityModifiedAction(EntityModifiedAction action, CMapComponent cmc);

	CMapEvt handleEntityReplacedAction(EntityReplacedAction action, CMapComponent cmc);

	CMapEvt handleEntitySelectedAction(EntitySelectedAction action, CMapComponent cmc);

	CMapEvt handleEntityDeselectedAction(EntityDeselectedAction action, CMapComponent cmc);

	CMapEvt handleControlPointAction(ControlPointAction action, CMapComponent cmc);

	CMapEvt handleBigNodeAction(BigNodeAction action, CMapComponent cmc);

	CMapEvt handleEntityLayoutAction(EntityLayoutAction action, CMapComponent cmc);

	CMapEvt handleConnectionDirectionModifiedAction(ConnectionDirectionModifiedAction action, CMapComponent cmc);

	/** Drawing actions are applied directly, with no event. */
	void handleEntityDrawingAction(EntityDrawingAction action, CMapComponent cmc);
}
