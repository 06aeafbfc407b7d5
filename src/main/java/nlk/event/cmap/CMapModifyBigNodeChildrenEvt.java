package nlk.event.cmap;

import nlk.base.GraphicalNode;

public class CMapModifyBigNodeChildrenEvt extends CMapModifyEntityEvt {

	public CMapModifyBigNodeChildrenEvt() {
		super(null);
	}

	public CMapModifyBigNodeChildrenEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapModifyBigNodeChildrenEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Defaults to 0 when the producer picks no group type.
	 */
	public int _groupType = 0;// indicates the group type to add the children nodes to
	/**
	 * Starts at -1 until the producer assigns a starting position.
	 */
	public int _groupOrderStartingPosition = -1;// position in group where nodes should be referenced from (relatively to a group type).
	/**
	 * Null until the producer assigns the big node.
	 */
	public GraphicalNode _geBigNode;// the big node these children should be added to
}
