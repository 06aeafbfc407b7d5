/*
 * Background mouse-pressed event that adds no state; its constructors forward to
 * CMapMousePressedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedBackgroundEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedBackgroundEvt()
	{
		super(null);
	}
	
	public CMapMousePressedBackgroundEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedBackgroundEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
