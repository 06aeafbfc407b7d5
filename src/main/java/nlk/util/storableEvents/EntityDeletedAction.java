/*
 * Records that the entities in the given Vector were deleted; it adds no fields and passes a
 * transient count of zero.
 */
package nlk.util.storableEvents;

import java.util.Vector;

public class EntityDeletedAction extends Action
{
	public EntityDeletedAction(String actionId, String clientUserName, Vector vEntities)
	{
		super(actionId, clientUserName, vEntities, TRANSIENT_VARIABLE_COUNT);
	}

	private static final int TRANSIENT_VARIABLE_COUNT = 0;
	private static final long serialVersionUID = 3961542196370054909L;
}
