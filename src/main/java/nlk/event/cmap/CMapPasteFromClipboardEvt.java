/*
 * Paste-from-clipboard event under CMapEvt that adds no state; its constructors only forward and
 * pass null for no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapPasteFromClipboardEvt
	extends CMapEvt
{
	public CMapPasteFromClipboardEvt()
	{
		super(null);
	}
	
	public CMapPasteFromClipboardEvt(Module m)
	{
		super(m);
	}

	public CMapPasteFromClipboardEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
