/*
 * Modify-entity event carrying a Vector of nodes in _vNodesToMerge, which stays null until the
 * sender fills it.
 */
package nlk.event.cmap;

import java.util.Vector;

public class CMapMergeNodesEvt extends CMapModifyEntityEvt {

	public Vector _vNodesToMerge;// indicates the nodes to merge

	public CMapMergeNodesEvt() {
		super(null);
	}

	public CMapMergeNodesEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapMergeNodesEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
