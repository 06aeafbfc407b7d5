/*
 * Linking-phrase deselect request, a stateless subtype of CMapDeselectEntityEvt whose constructors
 * only forward.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "deselect linking phrase" event.
 */
public class CMapDeselectLinkingPhraseEvt extends CMapDeselectEntityEvt
{
	/**
	 * Hands a null module to the superclass.
	 */
	public CMapDeselectLinkingPhraseEvt()
	{
		super( null );
	}

	public CMapDeselectLinkingPhraseEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDeselectLinkingPhraseEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
