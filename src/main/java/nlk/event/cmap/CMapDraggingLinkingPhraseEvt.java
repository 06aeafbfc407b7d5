/*
 * Linking-phrase drag event with no fields of its own; it carries the MouseEvent held by
 * CMapDraggingEntityEvt.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "dragging linking phrase" event.
 */
public class CMapDraggingLinkingPhraseEvt extends CMapDraggingEntityEvt
{
	/**
	 * Gives the superclass a null module.
	 */
	public CMapDraggingLinkingPhraseEvt()
	{
		super( null );
	}

	public CMapDraggingLinkingPhraseEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDraggingLinkingPhraseEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
