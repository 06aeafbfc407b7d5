/*
 * Records a layout change as before and after snapshots of canvas info, nodes and edges, and
 * passes Action no entity list. Only the two canvas-info vectors are transient: they are wrapped
 * in ExtVector, stored by updateHashtable and restored by updateTransients. The four node and edge
 * vectors are ordinary fields kept as given. All six arguments must be non-null.
 */
package nlk.util.storableEvents;

import java.util.Vector;

import nlk.base.ExtVector;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

public class EntityLayoutAction extends Action
{
	public EntityLayoutAction(String actionId, String clientUserName, Vector prevCanvasInfo, Vector newCanvasInfo, Vector prevNodes, Vector newNodes, Vector prevEdges, Vector newEdges)
	{
		super(actionId, clientUserName, new Vector(), TRANSIENT_VARIABLE_COUNT);

		if (prevCanvasInfo == null){ throw new NullPointerException("prevCanvasInfo"); }
		if (newCanvasInfo == null){ throw new NullPointerException("newCanvasInfo"); }
		if (prevNodes == null){ throw new NullPointerException("prevNodes"); }
		if (newNodes == null){ throw new NullPointerException("newNodes"); }
		if (prevEdges == null){ throw new NullPointerException("prevEdges"); }
		if (newEdges == null){ throw new NullPointerException("newEdges"); }

		// Canvas info is wrapped in ExtVector here, and the getters unwrap it with getVector, so
		// callers get a plain Vector back.
		_prevCanvasInfo = new ExtVector(prevCanvasInfo);
		_newCanvasInfo = new ExtVector(newCanvasInfo);
		_prevNodes = prevNodes;
		_newNodes = newNodes;
		_prevEdges = prevEdges;
		_newEdges = newEdges;
	}

	public Vector getPrevCanvasInfo(){ return _prevCanvasInfo.getVector(); }

	public Vector getNewCanvasInfo(){ return _newCanvasInfo.getVector(); }

	public Vector getPrevNodes(){ return _prevNodes; }

	public Vector getNewNodes(){ return _newNodes; }

	public Vector getPrevEdges(){ return _prevEdges; }

	public Vector getNewEdges(){ return _newEdges; }

	public void updateHashtable()
	{
		super.updateHashtable();

		put(PREV_CANVAS_INFO_KEY, _prevCanvasInfo);

		put(NEW_CANVAS_INFO_KEY, _newCanvasInfo);
	}

	/**
	 * Only the canvas info is restored here; the non-transient node and edge vectors are not
	 * touched and keep whatever value the object already holds.
	 */
	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		_prevCanvasInfo = (ExtVector) get(PREV_CANVAS_INFO_KEY);
		_newCanvasInfo = (ExtVector) get(NEW_CANVAS_INFO_KEY);
	}

	private transient ExtVector _prevCanvasInfo;
	private transient ExtVector _newCanvasInfo;
	private Vector _prevNodes;
	private Vector _newNodes;
	private Vector _prevEdges;
	private Vector _newEdges;

	private static final String PREV_CANVAS_INFO_KEY = "prev_canvas_info_nodes";
	private static final String NEW_CANVAS_INFO_KEY = "new_canvas_info_nodes";
	private static final int TRANSIENT_VARIABLE_COUNT = 2;
	private static final long serialVersionUID = 1535282757542679130L;
}
