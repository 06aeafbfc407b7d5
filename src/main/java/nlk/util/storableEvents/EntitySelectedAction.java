/*
 * Records that the entities in the given Vector were selected; it adds no fields and passes a
 * transient count of zero.
 */
package nlk.util.storableEvents;

import java.util.Vector;

public class EntitySelectedAction extends Action
{
	public EntitySelectedAction(String actionId, String clientUserName, Vector vEntities)
	{
		super(actionId, clientUserName, vEntities, TRANSIENT_VARIABLE_COUNT);
	}

	private static final int TRANSIENT_VARIABLE_COUNT = 0;
	private static final long serialVersionUID = -2084319870921994830L;
}
