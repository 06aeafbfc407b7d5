/*
 * Nodes-merged event whose getEntities, from CMapVectorEvtInterface, returns the _vNodesMerged
 * field itself, so callers see that vector, or null if no sender set it.
 */
package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

public class CMapNodesMergedEvt
	extends CMapDSChangedEvt
	implements CMapVectorEvtInterface
{
	public CMapNodesMergedEvt()
	{
		super(null);
	}
	
	public CMapNodesMergedEvt(Module m)
	{
		super(m);
	}

	public CMapNodesMergedEvt(Module m, boolean eatEvent)
	{
		super(m, eatEvent);
	}
	
	@Override
	public Vector getEntities()
	{
		return _vNodesMerged;
	}
	
	public	Vector	_vNodesMerged;
}
