/*
 * Concept mouse-pressed event that adds no state; its constructors forward to CMapMousePressedEvt,
 * with null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMousePressedConceptEvt
	extends CMapMousePressedEvt
{
	public CMapMousePressedConceptEvt()
	{
		super(null);
	}
	
	public CMapMousePressedConceptEvt(Module m)
	{
		super(m);
	}

	public CMapMousePressedConceptEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
