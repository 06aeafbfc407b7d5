/*
 * Records that one entity was replaced by another, and keeps both ids. They are transient, so
 * updateHashtable stores them under old_entity_id and new_entity_id, and updateTransients casts
 * them back to ObjectId. The constructor rejects either id if it is null.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class EntityReplacedAction extends Action
{
	public EntityReplacedAction(String actionId, String clientUserName, ObjectId oldEntityId, ObjectId newEntityId)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (oldEntityId == null){ throw new NullPointerException("oldEntityId"); }
		if (newEntityId == null){ throw new NullPointerException("newEntityId"); }

		_oldEntityId = oldEntityId;
		_newEntityId = newEntityId;
	}

	public ObjectId getOldEntityId(){ return _oldEntityId; }

	public ObjectId getNewEntityId(){ return _newEntityId; }

	public void updateHashtable()
	{
		super.updateHashtable();

		// Written without a null test, since the constructor ensures both ids are set on a newly
		// built action.
		put(OLD_ENTITY_ID_KEY, _oldEntityId);

		put(NEW_ENTITY_ID_KEY, _newEntityId);
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		// Each value is cast to ObjectId, so anything else stored under these keys throws
		// ClassCastException.
		_oldEntityId = (ObjectId)get(OLD_ENTITY_ID_KEY);
		_newEntityId = (ObjectId)get(NEW_ENTITY_ID_KEY);
	}

	private transient ObjectId _oldEntityId;
	private transient ObjectId _newEntityId;

	private static final String OLD_ENTITY_ID_KEY = "old_entity_id";
	private static final String NEW_ENTITY_ID_KEY = "new_entity_id";
	private static final int TRANSIENT_VARIABLE_COUNT = 2;
	private static final long serialVersionUID = 4038335086721825551L;
}
