/*
 * Linking-phrase mouse-released event that adds no state; its constructors forward to
 * CMapMouseReleasedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedLinkingPhraseEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedLinkingPhraseEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedLinkingPhraseEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedLinkingPhraseEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
