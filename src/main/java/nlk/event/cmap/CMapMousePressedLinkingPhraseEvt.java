/*
 * Linking-phrase mouse-pressed event that adds no state; its constructors forward to
 * CMapMousePressedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedLinkingPhraseEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedLinkingPhraseEvt()
	{
		super(null);
	}
	
	public CMapMousePressedLinkingPhraseEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedLinkingPhraseEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
