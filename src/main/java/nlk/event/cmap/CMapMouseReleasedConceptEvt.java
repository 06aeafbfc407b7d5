/*
 * Concept mouse-released event that adds no state; its constructors forward to
 * CMapMouseReleasedEvt and pass null when given no module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapMouseReleasedConceptEvt
	extends CMapMouseReleasedEvt
{
	public CMapMouseReleasedConceptEvt()
	{
		super(null);
	}
	
	public CMapMouseReleasedConceptEvt(Module m)
	{
		super(m);
	}

	public CMapMouseReleasedConceptEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
}
