/*
 * Concept-drag event with no fields of its own; it carries the MouseEvent held by
 * CMapDraggingEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "dragging concept" event.
 */
public class CMapDraggingConceptEvt extends CMapDraggingEntityEvt
{
	/**
	 * Passes a null module upward.
	 */
	public CMapDraggingConceptEvt()
	{
		super( null );
	}

	public CMapDraggingConceptEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDraggingConceptEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
