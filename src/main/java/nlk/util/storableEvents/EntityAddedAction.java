/*
 * Records that the entities in the given Vector were added, together with one boolean flag from
 * the caller. The flag is transient, so updateHashtable stores it boxed under the transient_value
 * key and updateTransients restores it.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class EntityAddedAction extends Action
{
	public EntityAddedAction(String actionId, String clientUserName, Vector vEntities, boolean transientValue)
	{
		super(actionId, clientUserName, vEntities, TRANSIENT_VARIABLE_COUNT);

		_transientValue = transientValue;
	}

	public boolean getTransientValue(){ return _transientValue; }

	public void updateHashtable()
	{
		super.updateHashtable();

		put(TRANSIENT_VALUE_KEY, Boolean.valueOf(_transientValue));
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		// If get yields null for this key, unboxing throws NullPointerException, so the stored
		// values must come from updateHashtable.
		_transientValue = ((Boolean)get(TRANSIENT_VALUE_KEY)).booleanValue();
	}

	private transient boolean _transientValue;

	private static final String TRANSIENT_VALUE_KEY = "transient_value";
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
	private static final long serialVersionUID = 620589119543903101L;
}
