/*
 * Records that the whole concept map was replaced by the given ConceptMap, which must be non-null.
 * The map is transient: updateHashtable stores it under the cmap key, and updateTransients casts
 * it back.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class ReplaceCMapAction extends Action
{
	public ReplaceCMapAction(String actionId, String clientUserName, ConceptMap cmap)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (cmap == null){ throw new NullPointerException("cmap"); }

		_cmap = cmap;
	}

	public ConceptMap getConceptMap(){ return _cmap; }

	public void updateHashtable()
	{
		super.updateHashtable();

		// Stored without a null test, since the constructor ensures the map is set on a new
		// action.
		put(CMAP_KEY, _cmap);
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		_cmap = (ConceptMap)get(CMAP_KEY);
	}

	private transient ConceptMap _cmap;

	private static final String CMAP_KEY = "cmap";
	private static final int TRANSIENT_VARIABLE_COUNT = 1;
	private static final long serialVersionUID = -8430785018674773745L;
}
