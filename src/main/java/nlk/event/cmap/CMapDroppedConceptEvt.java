/*
 * Concept-drop event that adds nothing to CMapDroppedEntityEvt, so it carries that class's mouse
 * event and drop target.
 */
package nlk.event.cmap;

import core.base.Module;

/** 
 * A "concept dropped" event.
 */
public class CMapDroppedConceptEvt extends CMapDroppedEntityEvt
{
	/**
	 * Passes a null module.
	 */
	public CMapDroppedConceptEvt()
	{
		super( null );
	}

	public CMapDroppedConceptEvt( Module modulePtr )
	{
		super( modulePtr );
	}

	public CMapDroppedConceptEvt( Module modulePtr, boolean doPrivateReply )
	{
		super( modulePtr, doPrivateReply );
	}
}
