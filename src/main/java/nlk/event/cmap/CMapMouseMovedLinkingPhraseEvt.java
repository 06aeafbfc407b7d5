/*
 * Linking-phrase mouse-moved event that adds no state; its constructors forward to
 * CMapMouseMovedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseMovedLinkingPhraseEvt
	extends CMapMouseMovedEvt
{
	public CMapMouseMovedLinkingPhraseEvt()
	{
		super(null);
	}
	
	public CMapMouseMovedLinkingPhraseEvt(Module m)
	{
		super(m);
	}

	public CMapMouseMovedLinkingPhraseEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
