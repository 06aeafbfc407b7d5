/*
 * Records that the entities in the given Vector were deselected; it adds no fields and passes a
 * transient count of zero.
 */
package nlk.util.storableEvents;

import java.util.Vector;

public class EntityDeselectedAction extends Action
{
	public EntityDeselectedAction(String actionId, String clientUserName, Vector vEntities)
	{
		super(actionId, clientUserName, vEntities, TRANSIENT_VARIABLE_COUNT);
	}

	private static final int TRANSIENT_VARIABLE_COUNT = 0;
	private static final long serialVersionUID = 1691183894875461877L;
}
