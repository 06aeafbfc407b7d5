/*
 * Records a change to one control point of a graphical entity: the point's index, an optional node
 * connection point, its x and y coordinates and the entity itself. All five values are transient,
 * so default Java serialization skips them. updateHashtable therefore copies them into the
 * inherited key-value store under the string keys below, and updateTransients reads them back, so
 * both methods must use the same keys. The constructor rejects a null entity.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class ControlPointAction extends Action
{
	public ControlPointAction(String actionId, String clientUserName, int ctrlPt, int nodeConnectionPoint, int x, int y, Object graphicalEntity)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (graphicalEntity == null){ throw new NullPointerException("graphicalEntity"); }

		_controlPoint = ctrlPt;
		_nodeConnectionPoint = nodeConnectionPoint;
		_xValue = x;
		_yValue = y;
		_graphicalEntity = graphicalEntity;
	}

	public int getCtrlPt(){ return _controlPoint; }

	public int getNodeConnectionPt(){ return _nodeConnectionPoint; }

	public int getX(){ return _xValue; }

	public int getY(){ return _yValue; }

	public Object getGraphicalEntity(){ return _graphicalEntity; }

	/**
	 * Calls super first so the base values are stored, then boxes each int; the entity is written
	 * only when non-null.
	 */
	public void updateHashtable()
	{
		super.updateHashtable();

		if (_graphicalEntity != null){ put(GRAPHICAL_ENTITY_KEY, _graphicalEntity); }

		put(CONTROL_POINT_KEY, Integer.valueOf(_controlPoint));

		put(NODE_CONNECTION_POINT_KEY, Integer.valueOf(_nodeConnectionPoint));

		put(X_VALUE_KEY, Integer.valueOf(_xValue));

		put(Y_VALUE_KEY, Integer.valueOf(_yValue));
	}

	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		// Control point, x and y are required: if get yields null for any of them, unboxing throws
		// NullPointerException.
		_controlPoint = ((Integer)get(CONTROL_POINT_KEY)).intValue();

		Integer I = (Integer) get(NODE_CONNECTION_POINT_KEY);
		// Only the node connection point may be absent; it then falls back to -1, the value the
		// field starts with.
		if (I == null)
		{
			_nodeConnectionPoint = -1;
		}
		else
		{
			_nodeConnectionPoint = I.intValue();
		}


		_xValue = ((Integer)get(X_VALUE_KEY)).intValue();
		_yValue = ((Integer)get(Y_VALUE_KEY)).intValue();

		_graphicalEntity = get(GRAPHICAL_ENTITY_KEY);
	}

	private transient int _controlPoint;
	private transient int _nodeConnectionPoint = -1;
	private transient int _xValue;
	private transient int _yValue;
	private transient Object _graphicalEntity;

	private static final String CONTROL_POINT_KEY = "control_point";
	private static final String NODE_CONNECTION_POINT_KEY = "node_connection_point";
	private static final String X_VALUE_KEY = "x_value";
	private static final String Y_VALUE_KEY = "y_value";
	private static final String GRAPHICAL_ENTITY_KEY = "graphical_entity";

	/**
	 * Matches the five transient fields above.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 5;
	private static final long serialVersionUID = 1769186654290190993L;
}
