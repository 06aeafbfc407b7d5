package nlk.cmapEventLog;

import core.base.Core;

import java.util.Vector;

import nlk.annotate.AnnotateGraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.event.cmap.CMapBigNodeChildrenModifiedEvt;
import nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapConnectionDirectionModifiedEvt;
import nlk.event.cmap.CMapEntityAddedEvt;
import nlk.event.cmap.CMapEntityCtrlPtModifiedEvt;
import nlk.event.cmap.CMapEntityDeletedEvt;
import nlk.event.cmap.CMapEntityDeselectedEvt;
import nlk.event.cmap.CMapEntityLocationModifiedEvt;
import nlk.event.cmap.CMapEntityModifiedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapEntitySelectedEvt;
import nlk.event.cmap.CMapEntityStylesModifiedEvt;
import nlk.event.cmap.CMapEntityTextModifiedEvt;
import nlk.event.cmap.CMapModifiedLayoutEvt;
import nlk.event.cmap.CMapNodesMergedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeselectedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesLocationModifiedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesSelectedEvt;
import nlk.mapHistory.MapHistory;
import nlk.mapHistory.MapHistoryStorableEventHandler;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityAddedAction;
import nlk.util.storableEvents.EntityDeselectedAction;
import nlk.util.storableEvents.EntitySelectedAction;

/**
 * Translates the event that reports a change of a map into the Action a tape records; the
 * opposite of ActionEventTranslator. The map-changing events are translated as the map history
 * records them (MapHistoryStorableEventHandler: entities as ids, a user name, the undo actions),
 * added entities as copies in the id form (CloneAndConvertToIDs, references to other objects
 * replaced by their ids); selections become selection actions of the entity ids ("601", "602").
 * Events of any other kind give null: nothing to record.
 */
public class EventActionTranslator
{
	/**
	 * @param evt the event that reports the change
	 * @param core the core the map lives in (to name the user when the event names none)
	 * @return the action, or null when the event is not recorded
	 */
	public Action getAction(CMapChangedEvt evt, Core core)
	{
		// No event gives no action.
		if (evt == null)
			return null;
		Object e = evt;
		// Selections are handled before the handler is fetched, so they never create one.
		if (e instanceof CMapEntitySelectedEvt)
			return getSelectedAction((CMapEntitySelectedEvt) e);
		if (e instanceof CMapEntityDeselectedEvt)
			return getDeselectedAction((CMapEntityDeselectedEvt) e);

		// Made once and kept for as long as the same core is passed in.
		MapHistoryStorableEventHandler handler = getHandler(core);

		if (e instanceof CMapEntityAddedEvt)
			return handler.handleCMapEntityAddedEvt((CMapEntityAddedEvt) e);
		if (e instanceof CMapEntityDeletedEvt)
			return handler.handleCMapEntityDeletedEvt((CMapEntityDeletedEvt) e);
		if (e instanceof CMapEntityReplacedEvt)
			return handler.handleCMapEntityReplacedEvt((CMapEntityReplacedEvt) e);
		if (e instanceof CMapNodesMergedEvt)
			return handler.handleCMapNodesMergedEvt((CMapNodesMergedEvt) e);
		if (e instanceof CMapEntityCtrlPtModifiedEvt)
			return handler.handleCMapEntityCtrlPtModifiedEvt((CMapEntityCtrlPtModifiedEvt) e);
		if (e instanceof CMapBigNodeChildrenModifiedEvt)
			return handler.handleCMapBigNodeChildrenModifiedEvt((CMapBigNodeChildrenModifiedEvt) e);
		if (e instanceof CMapBigNodeExpandedStateChangedEvt)
			return handler.handleCMapBigNodeExpandedStateChangedEvt((CMapBigNodeExpandedStateChangedEvt) e);
		if (e instanceof CMapModifiedLayoutEvt)
			return handler.handleCMapModifiedLayoutEvt((CMapModifiedLayoutEvt) e);
		if (e instanceof CMapConnectionDirectionModifiedEvt)
			return handler.handleCMapConnectionDirectionModifiedEvt((CMapConnectionDirectionModifiedEvt) e);
		// Tested last, so any kind above that is also a CMapEntityModifiedEvt takes its own
		// handler; other modifications give null.
		if (e instanceof CMapEntityModifiedEvt && isRecordedModification(e))
			return handler.handleCMapEntityModifiedEvt((CMapEntityModifiedEvt) e);
		return null;
	}

	/**
	 * The modifications that have an action: text, styles, and moves of nodes and notes.
	 */
	private static boolean isRecordedModification(Object e)
	{
		if (e instanceof CMapEntityTextModifiedEvt || e instanceof CMapEntityStylesModifiedEvt
				|| e instanceof CMapVectorOfEntitiesLocationModifiedEvt)
			return true;
		// Moves of anything but nodes and annotations are not recorded.
		if (e instanceof CMapEntityLocationModifiedEvt) {
			Object ge = ((CMapEntityLocationModifiedEvt) e)._ge;
			return ge instanceof GraphicalNode || ge instanceof AnnotateGraphicalEntity;
		}
		return false;
	}

	private static EntitySelectedAction getSelectedAction(CMapEntitySelectedEvt e)
	{
		// With no entity the action is still made, with an empty id list.
		Vector ids = new Vector();
		Object o = e;
		if (o instanceof CMapVectorOfEntitiesSelectedEvt)
			ids = toIds(((CMapVectorOfEntitiesSelectedEvt) o)._vEntities);
		else if (e._ge != null)
			ids.add(e._ge.getId());
		EntitySelectedAction action = new EntitySelectedAction("601", e._name, ids);
		// The event's action id goes along, so the recorded action can be matched to its event.
		action.setEventId(e._actionId);
		return action;
	}

	private static EntityDeselectedAction getDeselectedAction(CMapEntityDeselectedEvt e)
	{
		Vector ids = new Vector();
		Object o = e;
		if (o instanceof CMapVectorOfEntitiesDeselectedEvt)
			ids = toIds(((CMapVectorOfEntitiesDeselectedEvt) o)._vEntities);
		else if (e._ge != null)
			ids.add(e._ge.getId());
		EntityDeselectedAction action = new EntityDeselectedAction("602", e._name, ids);
		action.setEventId(e._actionId);
		return action;
	}

	/**
	 * Graphical entities replaced by their ids (ids stay as they are).
	 */
	private static Vector toIds(Vector entities)
	{
		Vector ids = new Vector();
		if (entities == null)
			return ids;
		for (int i = 0; i < entities.size(); i++) {
			Object o = entities.elementAt(i);
			// Null elements are dropped; anything that is not an entity is taken to be an id
			// already.
			if (o instanceof nlk.base.GraphicalEntity)
				ids.add(((nlk.base.GraphicalEntity) o).getId());
			else if (o != null)
				ids.add(o);
		}
		return ids;
	}

	/**
	 * Synchronized so that concurrent calls build only one handler; a different core replaces it.
	 */
	private synchronized MapHistoryStorableEventHandler getHandler(Core core)
	{
		if (_handler == null || _core != core) {
			_handler = new MapHistoryStorableEventHandler(CMapEventLogMod.getModuleInstance(), core) {
				// Added entities (and those of the adds that undo a deletion) go in the id form, as
				// CollaborationStorableEventHandler sends them: the map history's copies refer to
				// this map again, and a sent action would carry the whole map with them.
				public EntityAddedAction handleCMapEntityAddedEvt(CMapEntityAddedEvt e)
				{
					EntityAddedAction action = new EntityAddedAction("001", getUserIDFromEvt(e),
							e._cmapComp.CloneAndConvertToIDs(MapHistory.getEntities(e)), e._bTransient);
					action.setEventId(e._actionId);
					action.setUndoActions(e._undoEvents, this);
					return action;
				}
			};
			_core = core;
		}
		return _handler;
	}

	private MapHistoryStorableEventHandler _handler;
	private Core _core;
}
