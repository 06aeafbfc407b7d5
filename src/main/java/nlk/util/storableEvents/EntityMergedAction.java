/*
 * Records that the entities in the given Vector were merged into one resulting GraphicalEntity,
 * and keeps only that entity's id. The id is transient, so updateHashtable stores it under
 * entity_id when it is non-null, and updateTransients reads it back.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.GraphicalEntity;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class EntityMergedAction extends Action
{
	public EntityMergedAction(String actionId, String clientUserName, Vector vEntities, GraphicalEntity resultingEntity)
	{
		super(actionId, clientUserName, vEntities, TRANSIENT_VARIABLE_COUNT);

		// A null resultingEntity throws NullPointerException here, because getId is called on it
		// directly.
		_entityId = resultingEntity.getId();
	}

	public ObjectId getGraphicalEntityId(){ return _entityId; }

	public void updateHashtable()
	{
		super.updateHashtable();

		if (_entityId != null){ put(ENTITY_ID_KEY, _entityId); }
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		_entityId = (ObjectId)get(ENTITY_ID_KEY);
	}

	private transient ObjectId _entityId = null;

	private static final String ENTITY_ID_KEY = "entity_id";
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
}
