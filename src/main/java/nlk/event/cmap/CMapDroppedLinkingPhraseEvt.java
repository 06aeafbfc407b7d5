/*
 * Linking-phrase drop event adding no state to CMapDroppedEntityEvt, whose mouse event and drop
 * target it inherits.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "linking phrase dropped" event.
 */
public class CMapDroppedLinkingPhraseEvt extends CMapDroppedEntityEvt
{
	/**
	 * Forwards a null module to the superclass.
	 */
	public CMapDroppedLinkingPhraseEvt()
	{
		super( null );
	}

	public CMapDroppedLinkingPhraseEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDroppedLinkingPhraseEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
