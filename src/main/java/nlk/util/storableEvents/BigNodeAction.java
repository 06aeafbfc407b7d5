package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * <p>All BigNodeActions.</p>  
 */
public class BigNodeAction extends Action {
	
	/*-----------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------*/
	
	/**
	 * <p>Constructs a BigNodeAction for nodes added to or removed from a big node.</p>
	 * @param actionId the action identifier.
	 * @param clientUserName the user name of the client in which the original event is generated.
	 * @param nodeId the big node identifier.
	 * @param nodes the nodes effected.
	 */
	public BigNodeAction(
			String actionId, String clientUserName,
			ObjectId nodeId, Vector nodes)	{
		// Passes its own two stored fields so the base table is sized for both layers.
		super(	actionId, clientUserName, nodes,
				TRANSIENT_VARIABLE_COUNT);
		
		_nodeId = nodeId;
	}
	
	/**
	 * <p>Constructs a BigNodeAction for a change of the big node's expanded state.</p>
	 * @param actionId the action identifier.
	 * @param clientUserName the user name of the client in which the original event is generated.
	 * @param nodeId the big node identifier.
	 * @param nodeExpanded whether the big node is expanded.
	 */
	public BigNodeAction(
			String actionId, String clientUserName,
			ObjectId nodeId, boolean nodeExpanded)	{
		// Expanded-state changes affect no listed entities, so an empty vector is passed to
		// satisfy the non-null check.
		super(	actionId, clientUserName, new Vector(),
				TRANSIENT_VARIABLE_COUNT);
		
		_nodeId = nodeId;
		_nodeExpanded = nodeExpanded;
	}
	
	/*-----------------------------------------------------------------
	// Member Methods
	//---------------------------------------------------------------*/
	
	/**
	 * <p>Returns the big node identifier.</p>
	 * @return the big node identifier.
	 */
	public ObjectId getNodeId() {return _nodeId;}
	
	/**
	 * <p>Returns whether the big node is expanded.</p>
	 * @return true if the big node is expanded.
	 */
	public boolean isNodeExpanded() {return _nodeExpanded;}

	/** {@inheritDoc} */
	public void updateHashtable() {
		super.updateHashtable();
		// The node id is optional when stored and reads back as null if it was never set.
		if (_nodeId != null) {
			put(NODE_ID_KEY, _nodeId);
		}
		// Always stored, so restoring can unbox it without a null check.
		put(NODE_EXPANDED_KEY, _nodeExpanded);
	}

	/** {@inheritDoc} */
	public void updateTransients()
		throws EssentialFieldMissingXcp, IncompatibleVersionXcp,
		VersionMismatchXcp {
		super.updateTransients();
		_nodeId = (ObjectId) get(NODE_ID_KEY);
		// Throws a NullPointerException if the stored table lacks the expanded entry.
		_nodeExpanded = ((Boolean) get(
					NODE_EXPANDED_KEY)).booleanValue();
	}
	
	
	/*-----------------------------------------------------------------
	// Member Fields
	//---------------------------------------------------------------*/
	
	private transient ObjectId _nodeId;	
	private transient boolean _nodeExpanded;
	
	private static final String NODE_ID_KEY = "node_id";
	private static final String NODE_EXPANDED_KEY = "expanded";
	/**
	 * Must equal the number of keys this class adds; it shadows the base class's own count.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 2;
	private static final long serialVersionUID = -4545169423338152393L;
}
