/*
 * Records that the direction of one connection, identified by an ObjectId, was changed; it passes
 * Action an empty Vector and keeps the id in an ordinary field.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ObjectId;

public class ConnectionDirectionModifiedAction extends Action
{
	public ConnectionDirectionModifiedAction(String actionId, String clientUserName, ObjectId entityId)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		_entityId = entityId;
	}

	public ObjectId getEntityId()
	{
		return _entityId;
	}

	/**
	 * Public and never stored by this class; it starts true on each new action.
	 */
	public boolean _biDirectionalValue = true;
	private ObjectId _entityId;
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
	private static final long serialVersionUID = 4835620197090658475L;
}
